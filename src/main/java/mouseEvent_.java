/*
 * Lets the user trace and measure routes along a curve given by the non-zero pixels of an image,
 * as an ImageJ filter. Setup turns the first slice's non-zero pixels into curve points linked to
 * their eight neighbours, shows the second slice in RGB with those points painted green, and run
 * hooks the canvas mouse listeners once per image. Plain left clicks pick the nearest curve point:
 * the first one starts the route, and later ones draw in red a pending shortest path from the end
 * of the last committed segment. Shift commits the pending segment in blue, ctrl+shift turns the
 * last committed one back into the pending one, and ctrl smooths the points and logs the summed
 * length divided by sperm.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.ImageCanvas;
import ij.gui.ImageWindow;
import ij.plugin.filter.PlugInFilter;
import ij.process.Blitter;
import ij.process.ByteProcessor;
import ij.process.ImageConverter;
import ij.process.ImageProcessor;

import java.awt.Event;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.PriorityQueue;
import java.util.Vector;

public class mouseEvent_ implements	PlugInFilter, MouseListener, MouseMotionListener {
	
	/**
	 * A route being grown along the curve: p is its current end, dist is the length summed over
	 * the points' p positions, index is the position of p in curve, and path holds every point
	 * from the start to p in order.
	 */
	class PathDist {
		PointPixel p;
		double dist;
		int index;
		ArrayList<PointPixel> path;
		
		PathDist(PointPixel point, double d, int i) {
			p = point;
			dist = d;
			index = i;
			path = new ArrayList<PointPixel>();
			path.add(point);
		}
		
		/**
		 * Copies the route list so that branches built from one queue entry don't share a list; p
		 * is cloned here, but addPoint replaces it with the shared curve instance right after, and
		 * the identity checks in getShortestPath depend on that.
		 */
		PathDist(PathDist pd) {
			p = pd.p.clone();
			dist = pd.dist;
			index = pd.index;
			path = new ArrayList<PointPixel>(pd.path);
		}
		
		public PathDist clone() {
			return new PathDist(this);
		}
		
		/**
		 * Extends the route by one step: on unsmoothed points an orthogonal step adds 1 and a
		 * diagonal one about 1.414, so (0,0)→(1,0)→(2,1) ends with dist 2.414.
		 */
		public void addPoint(PointPixel pp, int ind) {
			dist += p.p.distance(pp.p);
			p = pp;
			index = ind;
			path.add(pp);
		}
	}
	
	/**
	 * Pairs a position p, which smoothPoints2D moves in place, with the fixed raster coordinate
	 * pixel as {x, y}, used for indexing and painting; equality is by identity, so indexOf and the
	 * HashSet match only the very same object.
	 */
	class PointPixel {
		Point2D p;
		int[] pixel;
		
		PointPixel(Point2D point, int[] pix) {
			p = point;
			pixel = pix;
		}
		
		PointPixel(PointPixel pp) {
			p = (Point2D) pp.p.clone();
			pixel = pp.pixel.clone();
		}
		
		public PointPixel clone() {
			return new PointPixel(this);
		}
	}
	
	/**
	 * Orders routes by ascending length, so the PriorityQueue in getShortestPath polls the
	 * shortest open route first.
	 */
	class SortByDist implements Comparator<PathDist> {
	    @Override
	    public int compare(PathDist a, PathDist b) {
	    	if (a.dist < b.dist) return -1;
	    	if (a.dist > b.dist) return 1;
	    	return 0;
	    }
	}
	
	/**
	 * Divisor applied to the summed length before a ctrl+click logs it.
	 */
	private double sperm = 3.06;
	protected ImagePlus img;
	protected ImagePlus output;
	protected ImageCanvas canvas;
	/**
	 * Curve points in the order createCurve found them, column by column (x outer, y inner).
	 */
	protected ArrayList<PointPixel> curve;
	/**
	 * Entry i holds the curve indices of the active neighbours of curve point i, up to eight; each
	 * link is stored from both sides.
	 */
	protected ArrayList<ArrayList<Integer>> adjacencyList; //NOT adjacencyMap
	/**
	 * Committed segments in order; the first is the single start point, and each later one begins
	 * at the end point of the one before.
	 */
	protected ArrayList<PathDist> path;
	protected ArrayList<ArrayList<int[]>> pathPixels;
	/**
	 * Pending segment shown in red, or null; each plain left click replaces it, and shift+click
	 * moves it into path.
	 */
	protected PathDist tempPath = null;
	/**
	 * Static, so shared by every instance: ids of images whose canvas already has these listeners.
	 */
	static Vector images = new Vector();
	private int width, height;
	
    public int setup (String arg, ImagePlus img) {
    	this.img = img;
    	// An image already being listened to skips the slice handling below, so its stack isn't
    	// cut again and run only logs a message.
    	if (images.contains(img.getID())) return DOES_RGB|DOES_STACKS;
    	width = img.getWidth();
    	height = img.getHeight();
    	path = new ArrayList<PathDist>();
    	IJ.register(mouseEvent_.class);
    	
    	//Reads in the second slice of the image. Overwrites original image with output.
    	byte[] originalPixels = (byte[]) img.getStack().getPixels(2);
    	ImageProcessor original_ip = new ByteProcessor(width, height, originalPixels);
		output = new ImagePlus("Path", original_ip);
		ImageConverter output_conv = new ImageConverter(output);
        output_conv.convertToRGB();
		ImageProcessor output_ip = output.getProcessor();
	    // Removing the second slice leaves the first slice as the processor, which createCurve
	    // reads as byte pixels; after the RGB conversion its byte[] cast would fail.
	    ImageStack currStack = img.getImageStack();
        currStack.deleteSlice(2);
        img.setStack(currStack);
        createCurve(img.getProcessor());
        ImageConverter imgConv = new ImageConverter(img);
        imgConv.convertToRGB();
        ImageProcessor ip = img.getProcessor();
        // The display now shows the second slice in colour, and curve pixels are painted over it
        // at index x + width*y.
        ip.copyBits(output_ip, 0, 0, Blitter.COPY);
        int[] pixels = (int[]) ip.getPixels();
        for (PointPixel pp : curve) {
        	pixels[pp.pixel[0]+width*pp.pixel[1]] = 0xff00; // green
        }
        img.updateAndDraw();
        
        return DOES_RGB|DOES_STACKS;
    }

    public void run (ImageProcessor ip) {
    	Integer id = new Integer(img.getID());
    	if (images.contains(id)) {
    		IJ.log("Already listening to this image");
    		return;
    	}
		ImageWindow win = img.getWindow();
		canvas = win.getCanvas();
		canvas.addMouseListener(this);
		canvas.addMouseMotionListener(this);
		images.addElement(id);
    }

    /** Handle mouse pressed events. */
    public void mousePressed(MouseEvent e) {
 		int x=e.getX(), y=e.getY();
 		// Converts the click position on the canvas to image coordinates, taking zoom and
 		// scrolling into account.
 		int ox=canvas.offScreenX(x), oy=canvas.offScreenY(y);
 		img.getProcessor();
 		
 		//handle right click
        if((e.getModifiers() & Event.META_MASK)!=0) {
        	IJ.log("right click today!!");
        }
        
        //handle shift+left click
        else if ((e.getModifiers() & Event.CTRL_MASK) == 0 && (e.getModifiers() & Event.SHIFT_MASK) != 0) {
        	IJ.log("Mouse pressed: "+ox+","+oy+modifiers(e.getModifiers()));
        	finalizeLastPath();
        	img.updateAndDraw();
        }
        
        //handle ctrl+left click
        else if ((e.getModifiers() & Event.CTRL_MASK) != 0 && (e.getModifiers() & Event.SHIFT_MASK) == 0) {
        	// Measures only committed segments and leaves the pending red one out; each call
        	// smooths curve positions again in place, so later clicks and shortest paths use the
        	// moved p values.
        	Double length = computePathDist(path, curve, adjacencyList);
        	IJ.log(Double.toString(length / sperm));
        }
        
        //handle ctrl+shift+left click
        else if ((e.getModifiers() & Event.CTRL_MASK) != 0 && (e.getModifiers() & Event.SHIFT_MASK) != 0) {
        	// Popping also works on the single start entry, which leaves path empty so that the
        	// next plain click starts a new route.
        	if (path.size() > 0) {
        		undoLastPath();
        	}
        }
        
        //handle just left click
        else {
        	IJ.log("Left click");
	        PointPixel closestPoint = getClosestPoint(curve, ox, oy);
	        int closestX, closestY;
	        closestX = closestPoint.pixel[0];
	        closestY = closestPoint.pixel[1];
	        IJ.log(Integer.toString(closestX));
	        IJ.log(Integer.toString(closestY));
	        // The first click only sets the start point; no segment is drawn.
	        if (path.size() == 0) {
	        	int indexInCurve = curve.indexOf(closestPoint);
	        	PathDist currPath = new PathDist(closestPoint, 0, indexInCurve);
	        	path.add(currPath);
	        	IJ.log("set initial path");
	        }
	        else {
	        	IJ.log("undo path");
	        	// The old pending segment is erased first, so each click replaces the red segment
	        	// instead of adding another.
	        	undoLastTempPath();
	        	IJ.log("new path");
	        	tempPath(closestPoint);
	        }
        	img.updateAndDraw();
        }
    }


	public void mouseReleased(MouseEvent e) {
		
	}

	public void mouseDragged(MouseEvent e) {
 		return;
	}

	/**
	 * Builds a label for the log: 0 gives an empty string, SHIFT|CTRL gives " [ Shift Control ]",
	 * and non-zero flags with none of these four bits give " [no modifiers]".
	 */
	public static String modifiers(int flags) {
		String s = " [ ";
		if (flags == 0) return "";
		if ((flags & Event.SHIFT_MASK)!=0) s += "Shift ";
		if ((flags & Event.CTRL_MASK)!=0) s += "Control ";
		if ((flags & Event.META_MASK)!=0) s += "Meta (right button) ";
		if ((flags & Event.ALT_MASK)!=0) s += "Alt ";
		s += "]";
		if (s.equals(" [ ]")) s = " [no modifiers]";
		return s;
	}

	public void mouseExited(MouseEvent e) {}

    public void mouseClicked(MouseEvent e) {}

	public void mouseEntered(MouseEvent e) {}

    public void mouseMoved(MouseEvent e) {}
    
    /**
     * Stores in curve and adjacencyList the non-zero pixels of an 8-bit processor, each linked to
     * its active 8-neighbours.
     */
    public void createCurve(ImageProcessor ip) {
    	int width = ip.getWidth(), height = ip.getHeight();
    	byte[] pixels = (byte[]) ip.getPixels();
    	// create the returned array of points and assign each point a number
    	int[] pixelToPointMap = new int[pixels.length]; //pixel num to num in "points" of respective image processor
    	// -1 marks a background pixel; the second pass uses it to skip pixels and neighbours that
    	// are not on the curve.
    	Arrays.fill(pixelToPointMap, -1);
    	ArrayList<PointPixel> points = new ArrayList<PointPixel>();
    	int iter = 0;
    	for (int x = 0; x < width; x++) {
    		for (int y = 0; y < height; y++) {
    			if (pixels[x+y*width] != 0) {
    				int[] pixel = new int[2];
    				pixel[0] = x;
    				pixel[1] = y;
    				pixelToPointMap[x+y*width] = iter++;
    				points.add(new PointPixel(new Point2D.Double(x, y), pixel));
    			}
    		}
    	}
    	// create list to help find connectivity. Points connectivity to neighbors.
    	int[][] conn = new int[][] {{-1, -1}, {-1, 0}, {-1, 1}, {0, -1}, {0, 1}, {1, -1}, {1, 0}, {1, 1}};
    	int[] currConn;
    	int xnew, ynew, adjPointNum, pointNum;
    	ArrayList<ArrayList<Integer>> adjList = new ArrayList<ArrayList<Integer>>(points.size());
    	for (int i = 0; i < points.size(); i++) {
    		adjList.add(new ArrayList<Integer>());
    	}
    	// check each pixel and add connections if any active neighbors are found
    	for (int x = 0; x < width; x++) {
    		for (int y = 0; y < height; y++) {
    			for (int i = 0; i < conn.length; i++) {
    				// A background pixel skips all eight offsets.
    				pointNum = pixelToPointMap[x+y*width];
    				if (pointNum < 0) {
    					continue;
    				}
    				currConn = conn[i];
    				xnew = x + currConn[0];
    				ynew = y + currConn[1];
    				// exclude connections where x or y out of bounds or where neighbor is not active
    				if (!(xnew < 0 || xnew >= width || ynew < 0 || ynew >= height || pixelToPointMap[xnew+ynew*width] < 0)) {
    					adjPointNum = pixelToPointMap[xnew+ynew*width];
    					// The scan reaches both ends of every link, so points at (3,4) and (4,5)
    					// each list the other once.
    					adjList.get(pointNum).add(adjPointNum);
    				}
    			}
    		}
    	}
    	this.curve = points;
    	this.adjacencyList = adjList;
    }
    
    // alternates a shrinking and an inflating step on points with exactly two neighbors
    public void smoothPoints2D(ArrayList<PointPixel> points, ArrayList<ArrayList<Integer>> adjList) {
    	double lambda = 0.5, k = 0.001;
    	int iterations = 100;
    	for (int j = 0; j < iterations; j++) {
    		for (int i = 0; i < points.size(); i++) {
	    		Point2D point = points.get(i).p;
	    		ArrayList<Integer> adjPoints = adjList.get(i);
	    		// Curve ends and spots with more than two neighbours stay fixed.
	    		if (adjPoints.size() == 2) {
		    		Point2D p1 = points.get(adjPoints.get(0)).p;
		    		Point2D p2 = points.get(adjPoints.get(1)).p;
		    		Point2D midPoint2D = new Point2D.Double((p1.getX()+p2.getX())/2.0, (p1.getY()+p2.getY())/2.0);
		    		double l;
		    		if (j % 2 == 0) {
		    			l = lambda;
		    		}
		    		else {
		    			// With lambda 0.5 and k 0.001 this factor is 1/(0.001 - 2) ≈ -0.50025: the
		    			// even step halves a point's distance to its neighbours' midpoint and the
		    			// odd step grows it by about 1.5, leaving about 0.75 of it if the
		    			// neighbours stay put.
		    			l = 1.0 / (k - 1/lambda);
		    		}
		    		double newx = (1.0-l) * point.getX() + l * midPoint2D.getX();
		    		double newy = (1.0-l) * point.getY() + l * midPoint2D.getY();
		    		// Points move in place during the sweep, so points later in the same pass
		    		// already see their neighbours' new positions.
		    		point.setLocation(newx, newy);
	    		}
	    	}
    	}
    }
    
    /**
     * Scans the p positions linearly, which are smoothed once ctrl+click has run; on equal
     * distances the earliest point in the list wins, because only a strictly smaller distance
     * replaces it; an empty list gives null.
     */
    public PointPixel getClosestPoint(ArrayList<PointPixel> points, int x, int y) {
    	PointPixel closestPoint = null;
    	Double closestDistance = Double.POSITIVE_INFINITY;
    	for (PointPixel point : points) {
    		Point2D currPoint2D = point.p;
    		Double diffX = currPoint2D.getX() - x;
    		Double diffY = currPoint2D.getY() - y;
    		Double currDistance = Math.sqrt(diffX * diffX + diffY * diffY);
    		if (currDistance < closestDistance) {
    			closestDistance = currDistance;
    			closestPoint = point;
    		}
    	}
    	return closestPoint;
    }
    
    /**
     * Runs Dijkstra over adjacencyList from the end of the last committed segment to nextPoint;
     * each queue entry carries its own copy of the route, and null comes back when nextPoint is on
     * a separate piece of the curve.
     */
    public PathDist getShortestPath(PointPixel nextPoint) {
    	//perform Dijkstra's
    	PathDist lastPoint = path.get(path.size()-1);
    	// Clicking the current end gives a zero-length segment that holds just that point.
    	if (lastPoint.p == nextPoint) {
    		return new PathDist(lastPoint.p, 0, lastPoint.index);
    	}
    	int ind = curve.indexOf(lastPoint.p);
		PriorityQueue<PathDist> pathEnds = new PriorityQueue<PathDist>(new SortByDist());
		pathEnds.add(new PathDist(lastPoint.p, 0, ind));
		PathDist pd;
		PathDist newPath;
		PointPixel newPP;
		int index;
		// A point is settled when it is taken from the queue, so the first route to the target
		// taken from the queue is a shortest one.
		HashSet<PointPixel> addedPoints = new HashSet<PointPixel>();
 		while (true) {
 			pd = pathEnds.poll();
 			if (pd == null) {
 				System.out.println("F");
 				return null;
 			}
 			if (pd.p == nextPoint) return pd;
 			// Queue entries for a point that was already expanded are dropped here, which lets the
 			// queue hold several routes to the same point.
 			if (!addedPoints.add(pd.p)) continue;
 			index = pd.index;
 			for (Integer pointNum : adjacencyList.get(index)) {
 				newPath = pd.clone();
 				newPP = curve.get(pointNum);
 				if (addedPoints.contains(newPP)) continue;
 				newPath.addPoint(newPP, pointNum);
 				pathEnds.add(newPath);
 			}
 		}
    }
    
    /**
     * Stores the result as pending even when it is null, then paints its points red; a null result
     * draws nothing.
     */
    public void tempPath(PointPixel nextPoint) {
    	ImageProcessor ip = img.getProcessor();
    	int[] image = (int[])ip.getPixels();
    	PathDist nextPath = getShortestPath(nextPoint);
    	tempPath = nextPath;
    	if (nextPath == null) return;
		int r = 0xff0000; int g = 0; int b = 0;
		for (PointPixel pp : nextPath.path) {
			int[] pixel = pp.pixel;
			image[pixel[0]+width*pixel[1]] = r+g+b;
		}
    }
    
    /**
     * Paints the pending segment back to the curve's green, then repaints every committed segment
     * blue, since the pending one starts on a committed pixel and may run over others; tempPath
     * itself is not cleared.
     */
    public void undoLastTempPath() {
    	ImageProcessor ip = img.getProcessor();
    	int[] image = (int[])ip.getPixels();
    	int r = 0; int g = 0xff00; int b = 0;
    	if (tempPath != null) {
			for (PointPixel pp : tempPath.path) {
				int[] pixel = pp.pixel;
				image[pixel[0]+width*pixel[1]] = r+g+b;
			}
		}
		else return;
		r = 0; g = 0; b = 255;
		for (PathDist lastPath : path) {
    		for (PointPixel pp : lastPath.path) {
    			int[] pixel = pp.pixel;
    			image[pixel[0]+width*pixel[1]] = r+g+b;
    		}
    	}
    }
    
    /**
     * Commits the pending segment: paints it blue, appends it to path and clears tempPath, so the
     * next segment starts from its end; without a pending segment this does nothing.
     */
    public void finalizeLastPath() {
    	ImageProcessor ip = img.getProcessor();
    	int[] image = (int[])ip.getPixels();
		int r = 0; int g = 0; int b = 255;
		if (tempPath != null) {
			for (PointPixel pp : tempPath.path) {
				int[] pixel = pp.pixel;
				image[pixel[0]+width*pixel[1]] = r+g+b;
			}
			path.add(tempPath);
			tempPath = null;
		}
		else return;
    }
    
    /**
     * Paints any pending segment green and drops it, then pops the last committed segment into
     * tempPath, repaints the rest blue and the popped one red, so a shift+click can commit it
     * again; needs a non-empty path.
     */
    public void undoLastPath() {
    	ImageProcessor ip = img.getProcessor();
    	int[] image = (int[])ip.getPixels();
		int[] pixel;
		int r = 0; int g = 0; int b = 255;
		if (tempPath != null) {
			for (PointPixel pp : tempPath.path) {
				pixel = pp.pixel;
				image[pixel[0]+width*pixel[1]] = 0xff00;
			}
		}
    	tempPath = path.get(path.size()-1);
    	path.remove(path.size()-1);
    	for (PathDist lastPath : path) {
    		for (PointPixel pp : lastPath.path) {
    			pixel = pp.pixel;
    			image[pixel[0]+width*pixel[1]] = r+g+b;
    		}
    	}
    	r = 0xff0000; g = 0; b = 0;
    	for (PointPixel pp : tempPath.path) {
    		pixel = pp.pixel;
    		image[pixel[0]+width*pixel[1]] = r+g+b;
    	}
    }
    
    /**
     * Smooths the given points in place, then sums the straight distances between consecutive
     * points of each segment; each segment starts at the previous one's end, so the sum leaves no
     * gaps at the joins.
     */
    public double computePathDist(ArrayList<PathDist> paths, ArrayList<PointPixel> points, ArrayList<ArrayList<Integer>> adjList) {
    	double length = 0;
    	smoothPoints2D(points, adjList);
    	for (PathDist path : paths) {
    		ArrayList<PointPixel> plist = path.path;
    		for (int i = 0; i < plist.size()-1; i++) {
    			length += plist.get(i).p.distance(plist.get(i+1).p);
    		}
    		// Prints the running total after each segment, not that segment's own length.
    		System.out.println(length);
    	}
    	return length;
    }
}
