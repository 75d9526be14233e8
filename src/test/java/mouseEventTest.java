/*
 * Drives the mouseEvent_ plugin end to end. Each test builds a two-slice stack from a '#' mask and
 * a flat grey picture, shows it, redirects System.out into a buffer and runs the plugin. It then
 * dispatches synthetic presses at image coordinates and checks the RGB pixels and logged lines.
 * The tests expect the curve in green, a preview route in red and committed routes in blue; @After
 * restores System.out and closes the window.
 */
import static org.junit.Assert.*;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.ImageCanvas;
import ij.process.ByteProcessor;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;

/** Runs the plugin through ImageJ on a shown stack and clicks its canvas; needs a display (xvfb-run). */
public class mouseEventTest {
	/**
	 * Colours are 24-bit values compared after the alpha byte is masked off; SHIFT and CTRL are
	 * extended modifier masks passed straight to MouseEvent.
	 */
	static final int GREEN = 0x00ff00, RED = 0xff0000, BLUE = 0x0000ff, SHIFT = InputEvent.SHIFT_DOWN_MASK, CTRL = InputEvent.CTRL_DOWN_MASK;
	final PrintStream out = System.out;
	final ByteArrayOutputStream log = new ByteArrayOutputStream();
	ImagePlus imp;

	/** Slice 1 holds the curve given as rows of '#', slice 2 a flat picture of 50; the plugin runs as Plugins > mouseEvent runs it. */
	void start(String... rows) {
		// Width comes from the first row, so every row should have that length.
		ByteProcessor curve = new ByteProcessor(rows[0].length(), rows.length);
		for (int y = 0; y < rows.length; y++)
			for (int x = 0; x < rows[y].length(); x++)
				if (rows[y].charAt(x) == '#') curve.set(x, y, 255);
		start(curve);
	}

	void start(ByteProcessor curve) {
		ByteProcessor picture = new ByteProcessor(curve.getWidth(), curve.getHeight());
		// Every pixel becomes 50, which shows as grey 0x323232 (0x32 = 50) once the image is RGB.
		picture.add(50);
		ImageStack stack = new ImageStack(curve.getWidth(), curve.getHeight());
		stack.addSlice(curve);
		stack.addSlice(picture);
		imp = new ImagePlus("curve", stack);
		imp.show();
		// Redirected only after show, so the buffer holds just the plugin's output; autoflush
		// makes it readable right after each click.
		System.setOut(new PrintStream(log, true));
		IJ.runPlugIn(imp, "mouseEvent_", "");
	}

	@After
	public void close() {
		System.setOut(out);
		// Clearing the flag stops close() from asking to save the changed image.
		imp.changes = false;
		imp.close();
	}

	void click(int x, int y, int modifiers) {
		ImageCanvas canvas = imp.getCanvas();
		// Only the bare BUTTON3 mask counts as a right click; every other modifier set presses
		// button 1.
		int button = modifiers == InputEvent.BUTTON3_DOWN_MASK ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1;
		// screenX and screenY turn image coordinates into canvas coordinates under the current
		// zoom.
		canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), modifiers, canvas.screenX(x), canvas.screenY(y), 1, false, button));
	}

	int rgb(int x, int y) {
		return imp.getProcessor().get(x, y) & 0xffffff;
	}

	/** Asserts the colour of pixels x0..x1 of row y. */
	void assertRow(int color, int y, int x0, int x1) {
		for (int x = x0; x <= x1; x++) assertEquals("pixel " + x + "," + y, color, rgb(x, y));
	}

	int count(int color) {
		int n = 0;
		// The int[] cast holds only once the plugin has turned the image into RGB.
		for (int p : (int[]) imp.getProcessor().getPixels()) if ((p & 0xffffff) == color) n++;
		return n;
	}

	String[] lines() {
		// trim drops the trailing newline, so the split has no empty last element.
		return log.toString().trim().split("\\R");
	}

	@Test
	public void prepareShowsPictureWithCurveInGreen() {
		start("....", ".##.", "....");
		assertEquals(1, imp.getStackSize());
		assertEquals(ImagePlus.COLOR_RGB, imp.getType());
		assertRow(GREEN, 1, 1, 2);
		assertRow(0x323232, 0, 0, 3);
	}

	@Test
	public void runListensToTheCanvas() {
		start("....", ".##.");
		// Index 1, because the canvas's own listener takes index 0.
		assertTrue(imp.getCanvas().getMouseListeners()[1] instanceof mouseEvent_);
		assertTrue(imp.getCanvas().getMouseMotionListeners()[1] instanceof mouseEvent_);
	}

	@Test
	public void leftClickSnapsAndPreviewsTheRouteInRed() {
		start("..........", "..........", "..########", "..........");
		// Row 0 lies off the curve, and one click alone previews nothing.
		click(2, 0, 0);
		assertTrue(log.toString().contains("set initial path"));
		assertRow(GREEN, 2, 2, 9);
		// The end at (6,3) lies below the curve, yet the route runs along row 2 from x=2 to x=6.
		click(6, 3, 0);
		assertRow(RED, 2, 2, 6);
		assertRow(GREEN, 2, 7, 9);
		click(4, 1, 0);
		assertRow(RED, 2, 2, 4);
		assertRow(GREEN, 2, 5, 9);
	}

	@Test
	public void shiftClickCommitsThePreviewInBlue() {
		start("..........", "..######..");
		click(3, 1, SHIFT);
		assertRow(GREEN, 1, 2, 7);
		click(2, 1, 0);
		click(5, 1, 0);
		click(9, 0, SHIFT);
		assertEquals("Mouse pressed: 9,0 [ Shift ]", lines()[lines().length - 1]);
		assertRow(BLUE, 1, 2, 5);
		assertRow(GREEN, 1, 6, 7);
	}

	@Test
	public void ctrlShiftClickTurnsTheLastCommitBackIntoThePreview() {
		start("..........", "..######..");
		click(3, 1, CTRL | SHIFT);
		assertRow(GREEN, 1, 2, 7);
		click(2, 1, 0);
		click(5, 1, 0);
		// Commits 2..5, then 5..7; the last commit, undone, comes back red, including the shared
		// pixel 5.
		click(5, 1, SHIFT);
		click(7, 1, 0);
		click(7, 1, SHIFT);
		click(7, 1, CTRL | SHIFT);
		assertRow(BLUE, 1, 2, 4);
		assertRow(RED, 1, 5, 7);
	}

	double ctrlClickLength(int x0, int y0, int x1, int y1) {
		// Start, end, commit, then a ctrl-click logs the length that the caller parses.
		click(x0, y0, 0);
		click(x1, y1, 0);
		click(x1, y1, SHIFT);
		click(x1, y1, CTRL);
		return Double.parseDouble(lines()[lines().length - 1]);
	}

	@Test
	public void ctrlClickLogsTheSmoothedCommittedLength() {
		ByteProcessor staircase = new ByteProcessor(21, 13);
		staircase.setValue(255);
		staircase.drawLine(2, 2, 18, 10);
		start(staircase);
		// The diagonal has Euclidean length hypot(16,8) ≈ 17.89, and 17.89 / 3.06 ≈ 5.85; the wide
		// tolerance allows for smoothing of the staircase.
		assertEquals(Math.hypot(16, 8) / 3.06, ctrlClickLength(2, 2, 18, 10), 0.05);
		// @After closes only the last image, so the first one is closed here.
		close();
		start("............", ".##########.");
		assertEquals(9 / 3.06, ctrlClickLength(1, 1, 10, 1), 1e-9);
		assertEquals(9 / 3.06, ctrlClickLength(10, 1, 10, 1), 1e-9); // a route to the end itself adds nothing
	}

	@Test
	public void rightClickLogs() {
		start("....", ".##.");
		click(1, 1, InputEvent.BUTTON3_DOWN_MASK);
		assertEquals("right click today!!", lines()[lines().length - 1]);
	}

	@Test
	public void leftClickTakesTheShortestRoute() {
		// The lower route costs 1 + √2 + 3 ≈ 5.41 and the upper 4√2 ≈ 5.66, so red should take the
		// lower one.
		start(".#...", "#.#..", "#..#.", ".####");
		click(0, 1, 0);
		click(4, 3, 0);
		assertEquals(RED, rgb(0, 2));
		assertRow(RED, 3, 1, 4);
		assertEquals(GREEN, rgb(1, 0));
		assertEquals(GREEN, rgb(2, 1));
		assertEquals(GREEN, rgb(3, 2));
	}

	@Test
	public void leftClickOnAnUnjoinedPieceLeavesNoPreview() {
		// The pieces at x=1..4 and x=8..9 do not touch.
		start("...........", ".####...##.");
		click(1, 1, 0);
		click(3, 1, 0);
		click(9, 1, 0);
		assertEquals(0, count(RED));
		click(9, 1, SHIFT);
		assertEquals(1, count(BLUE)); // the start point alone
		click(4, 1, 0);
		assertRow(RED, 1, 1, 4);
	}

	@Test
	public void secondRunOnTheSameImageKeepsTheFirstListeners() {
		start("..........", "..######..");
		// Cloned so the second run can be shown to leave the pixels as they were.
		int[] pixels = ((int[]) imp.getProcessor().getPixels()).clone();
		IJ.runPlugIn(imp, "mouseEvent_", "");
		assertTrue(log.toString().contains("Already listening to this image"));
		assertArrayEquals(pixels, (int[]) imp.getProcessor().getPixels());
		click(2, 1, 0);
		// The -1 limit keeps trailing empties, so parts minus one counts exact occurrences; one
		// means only one listener answered.
		assertEquals(1, log.toString().split("Left click", -1).length - 1);
	}
}
