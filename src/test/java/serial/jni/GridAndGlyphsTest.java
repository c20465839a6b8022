package serial.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GridAndGlyphsTest {
	private static final int GRID = Color.rgb(111, 110, 110);

	@Test
	public void backgroundIsAGridWithLinesEveryFifthCell() {
		GLViewVectorXY view = new GLViewVectorXY(RuntimeEnvironment.getApplication(), null);
		view.surfaceChanged(view.getHolder(), 0, 800, 600);
		view.setBackground(Color.BLACK, GRID);
		Bitmap grid = ((BitmapDrawable) view.getBackground()).getBitmap();
		assertEquals(800, grid.getWidth());
		assertEquals(600, grid.getHeight());

		float cell = 800 * 2.8000002f / 512.5f;
		int between = Math.round(2.5f * cell);
		assertEquals(Color.BLACK, grid.getPixel(between, between));
		// Full lines on rows and columns 0, 5, 10, ...; single dots at the other crossings.
		for (int y : new int[] { between, 300, 500 }) {
			assertTrue(lit(grid, 5 * cell, y));
			assertEquals(Color.BLACK, grid.getPixel((int) (3 * cell), y));
		}
		assertTrue(lit(grid, between, 10 * cell));
		assertTrue(lit(grid, 3 * cell, 2 * cell));
	}

	/** Whether the grid colour shows at a point drawn at (x, y), which may fall between pixels. */
	private static boolean lit(Bitmap grid, float x, float y) {
		int brightest = 0;
		for (int px = (int) x; px <= (int) x + 1; px++) {
			for (int py = (int) y; py <= (int) y + 1; py++) {
				brightest = Math.max(brightest, Color.red(grid.getPixel(px, py)));
			}
		}
		return brightest >= 50;
	}

	@Test
	public void levelsMapAsDocumentedAndOthersAreIgnored() {
		float[] widths = { 0.007f, 0.014f, 0.028f, 0.0028f, 0.0056f };
		for (int level = 1; level <= 5; level++) {
			DisplayGlyphs.setLineWidthLevel(level);
			assertEquals(widths[level - 1], DisplayGlyphs.getLineWidth(), 1e-9);
		}
		DisplayGlyphs.setLineWidthLevel(6);
		assertEquals(0.0056f, DisplayGlyphs.getLineWidth(), 1e-9);

		float unit = 0.000555f;
		float[][] shadowAndGlow = { { 1, 1 }, { 2, 2 }, { 4, 4 }, { 0.5f, 0.5f }, { 2, 1 }, { 4, 2 } };
		for (int level = 1; level <= 6; level++) {
			DisplayGlyphs.setShadowLevel(level);
			assertEquals(unit * shadowAndGlow[level - 1][0], DisplayGlyphs.getShadowScale(), 1e-9);
			assertEquals(unit * shadowAndGlow[level - 1][1], DisplayGlyphs.getGlowSize(), 1e-9);
		}
		DisplayGlyphs.setShadowLevel(0);
		assertEquals(unit * 4, DisplayGlyphs.getShadowScale(), 1e-9);
		DisplayGlyphs.setLineWidthLevel(2);
		DisplayGlyphs.setShadowLevel(1);
	}

	/** The most opaque pixel of a label. */
	private static int ink(Bitmap label) {
		int best = 0;
		for (int x = 0; x < label.getWidth(); x++) {
			for (int y = 0; y < label.getHeight(); y++) {
				if (Color.alpha(label.getPixel(x, y)) > Color.alpha(best)) {
					best = label.getPixel(x, y);
				}
			}
		}
		return best;
	}

	@Test
	public void aLitFlagColoursItsLabel() {
		int plain = ink(DisplayGlyphs.renderLabel("V1", 6));
		assertTrue(Color.green(plain) > 200 && Color.blue(plain) < 50);
		DisplayGlyphs.toggleLitFlag(6);
		int lit = ink(DisplayGlyphs.renderLabel("V1", 6));
		DisplayGlyphs.toggleLitFlag(6);
		assertTrue(Color.blue(lit) > 200 && Color.red(lit) > 100);
		int other = ink(DisplayGlyphs.renderLabel("V2", 7));
		assertTrue(Color.blue(other) < 50);
	}

	@Test
	public void circlePointsLieOnTheCircle() {
		CircleGenerator circle = new CircleGenerator(1.5f, -2f, 0.05f);
		float[] points = circle.getPoints();
		assertEquals(45, circle.getPointCount());
		for (int i = 0; i < circle.getPointCount(); i++) {
			double dx = points[2 * i] - 1.5, dy = points[2 * i + 1] + 2;
			assertEquals(0.05, Math.hypot(dx, dy), 1e-5);
		}
	}
}
