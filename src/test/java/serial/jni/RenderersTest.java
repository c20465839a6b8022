/*
 * Each renderer is driven the way the GL thread would drive it: surface created, surface changed,
 * then frames, all on a RecordingGl. The checks then look at the recorded draws: label quads are
 * triangle strips, traces and circles are line strips, and each renderer posts a message to a
 * main-looper Handler. Every queue holds the same sequence from sample(), so assertTraces can
 * recompute each expected point from its sample index. The DisplayGlyphs levels are static and
 * read at assert time, so they are set back to their defaults around every test.
 */
package serial.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.IntFunction;

import javax.microedition.khronos.opengles.GL10;

/** The renderers' frames, called as the GL thread would, on a GL10 that records the draws. */
@RunWith(RobolectricTestRunner.class)
public class RenderersTest {
	/**
	 * The surface is wider than it is tall, so it is landscape, and with these sizes LANDSCAPE
	 * works out to 1.708 * 1,072,000 / 983,040, about 1.8626.
	 */
	private static final int WIDTH = 800;
	private static final int HEIGHT = 480;
	/** The gain every renderer but EcgRenderer gives a landscape surface. */
	private static final float LANDSCAPE = 1.708f * (WIDTH * 1340.0f) / (HEIGHT * 2048.0f);

	/**
	 * JUnit 4 builds a new test instance for each test, so every test starts with a fresh recorder
	 * whose texture count can be checked at the end.
	 */
	private final RecordingGl rec = new RecordingGl();
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Nothing here runs the main looper, so a posted message stays queued and hasMessages can see
	 * it.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * This runs both before and after each test, so a level changed by one test cannot shift the
	 * expected gains or spacing of a later test.
	 */
	@Before
	@After
	public void defaultSettings() {
		DisplayGlyphs.setLineWidthLevel(2);
		DisplayGlyphs.setShadowLevel(1);
	}

	@After
	public void labelTexturesAreDeleted() {
		// Requires the recorder's texture count to be back at zero once the test has finished.
		assertEquals(0, rec.textures);
	}

	private static short sample(int i) {
		// For i >= 0, (i * 37) % 401 falls in 0..400, so a sample falls in -200..200; for example
		// i = 0 gives -200, i = 1 gives -163 and i = 11 gives 407 % 401 - 200 = -194.
		return (short) ((i * 37) % 401 - 200);
	}

	private static ConcurrentLinkedQueue<Short> samples(int count) {
		// Position i in the queue holds sample(i), and the index arithmetic in assertTraces
		// depends on that order.
		ConcurrentLinkedQueue<Short> queue = new ConcurrentLinkedQueue<>();
		for (int i = 0; i < count; i++) {
			queue.offer(sample(i));
		}
		return queue;
	}

	/**
	 * Surface set up, then frames 1 to 5: no trace, the labels on the first from the given quads,
	 * and what posted on the fifth.
	 */
	private void warmUp(GLSurfaceView.Renderer renderer, int what, float[]... labels) {
		renderer.onSurfaceCreated(rec.gl, null);
		renderer.onSurfaceChanged(rec.gl, WIDTH, HEIGHT);
		for (int frame = 1; frame <= 5; frame++) {
			// The handler is checked empty before each of the five frames, so the message must
			// first be posted during the fifth frame.
			assertFalse(handler.hasMessages(what));
			rec.frame(renderer);
			// Only frame 1 may draw labels; from frame 2 on the empty array requires no triangle
			// strips at all.
			assertLabels(frame == 1 ? labels : new float[0][]);
			assertTrue(rec.of(GL10.GL_LINE_STRIP).isEmpty());
		}
		assertTrue(handler.hasMessages(what));
	}

	/**
	 * The frame's strips, one per lead, of 7 points (j - 3) * spacing apart: point 0 is the last
	 * sample of the frame before, points 1 to 6 this frame's six rows, each at sample * scale *
	 * aspect + the lead's baseline.
	 */
	private void assertTraces(int leads, int frame, float spacing, float aspect,
			IntFunction<Float> scale, IntFunction<Float> baseline) {
		List<RecordingGl.Draw> strips = rec.of(GL10.GL_LINE_STRIP);
		assertEquals(leads, strips.size());
		// Each frame uses six rows of one sample per lead, with the leads interleaved, and the
		// warm-up frames use their rows too; with 15 leads, frame 6 starts at 5 * 6 * 15 = 450, so
		// lead 0 draws indices 435, 450, 465 and so on.
		int first = (frame - 1) * 6 * leads;
		for (int k = 0; k < leads; k++) {
			float[][] points = strips.get(k).points;
			assertEquals(7, points.length);
			for (int j = 0; j < 7; j++) {
				int index = j == 0 ? first - leads + k : first + (j - 1) * leads + k;
				// Points run from -3 * spacing to +3 * spacing; with spacing 0.014 that is -0.042
				// to 0.042.
				assertEquals((j - 3) * spacing, points[j][0], 1e-5);
				assertEquals("lead " + k + " point " + j,
						sample(index) * scale.apply(k) * aspect + baseline.apply(k), points[j][1], 1e-4);
			}
		}
	}

	private static IntFunction<Float> gains(int firstGlowLead) {
		// Leads below firstGlowLead are expected at the shadow scale and the rest at the glow
		// size, read at the moment of the check.
		return k -> k < firstGlowLead ? DisplayGlyphs.getShadowScale() : DisplayGlyphs.getGlowSize();
	}

	private void assertLabels(float[]... quads) {
		List<RecordingGl.Draw> labels = rec.of(GL10.GL_TRIANGLE_STRIP);
		assertEquals(quads.length, labels.size());
		for (int i = 0; i < quads.length; i++) {
			float[] drawn = new float[12];
			for (int c = 0; c < 4; c++) {
				// The x, y and z of each strip's first four points are flattened into 12 floats
				// and compared exactly, in draw order.
				System.arraycopy(labels.get(i).points[c], 0, drawn, 3 * c, 3);
			}
			assertArrayEquals(quads[i], drawn, 0f);
		}
	}

	@Test
	public void ecgRendererDraws15LeadsAndFollowsTheLineWidth() {
		EcgRenderer renderer = new EcgRenderer();
		new GLSurfaceView(context).setRenderer(renderer);
		// warmUp's message check looks at this handler, which is set here through GLView's static
		// field.
		GLView.msg = handler;
		// 720 samples are 8 frames of 6 rows by 15 leads, enough for frames 1 to 8 exactly.
		renderer.setSampleQueue(samples(90 * 8));
		renderer.setRunning(true);
		warmUp(renderer, EcgRenderer.MSG_REFRESH, DisplayGlyphs.quadU14, DisplayGlyphs.quadU12,
				DisplayGlyphs.quadU10, DisplayGlyphs.quadU8, DisplayGlyphs.quadU6, DisplayGlyphs.quadU4,
				DisplayGlyphs.quadU2, DisplayGlyphs.quadU0, DisplayGlyphs.quadUNeg2, DisplayGlyphs.quadUNeg4,
				DisplayGlyphs.quadUNeg6, DisplayGlyphs.quadUNeg8, DisplayGlyphs.quadUNeg10,
				DisplayGlyphs.quadUNeg12, DisplayGlyphs.quadUNeg14);

		// Lead 0 sits at 14 * 0.325 - 0.05 = 4.5 and lead 14 at -4.6, in the same top-to-bottom
		// order as the labels from U14 down to UNeg14.
		IntFunction<Float> baseline = k -> (14 - 2 * k) * 0.325f - 0.05f;
		for (int frame = 6; frame <= 7; frame++) {
			rec.frame(renderer);
			// EcgRenderer gets an aspect of 1.0, not LANDSCAPE.
			assertTraces(15, frame, 0.014f, 1.0f, gains(6), baseline);
		}
		// After level 3, the next frame redraws all 15 labels and doubles the point spacing to
		// 0.028.
		DisplayGlyphs.setLineWidthLevel(3);
		rec.frame(renderer);
		assertEquals(15, rec.of(GL10.GL_TRIANGLE_STRIP).size());
		assertTraces(15, 8, 0.028f, 1.0f, gains(6), baseline);
	}

	@Test
	public void glViewDraws18LeadsAndRelabelsOnAShadowLevel() {
		GLView view = new GLView(context, null);
		// 864 samples are 8 frames of 6 rows by 18 leads.
		view.setEcgDataBuf(samples(108 * 8));
		view.setMsg(handler);
		view.startRenderer();
		EcgRenderer2 renderer = ReflectionHelpers.getField(view, "renderer");
		warmUp(renderer, EcgRenderer2.MESSAGE_WHAT, DisplayGlyphs.labelVertsI, DisplayGlyphs.labelVertsII,
				DisplayGlyphs.labelVertsIII, DisplayGlyphs.labelVertsAvr, DisplayGlyphs.labelVertsAvl,
				DisplayGlyphs.labelVertsAvf, DisplayGlyphs.labelVertsV1, DisplayGlyphs.labelVertsV2,
				DisplayGlyphs.labelVertsV3, DisplayGlyphs.labelVertsV4, DisplayGlyphs.labelVertsV5,
				DisplayGlyphs.labelVertsV6, DisplayGlyphs.labelVertsV3r, DisplayGlyphs.labelVertsV4r,
				DisplayGlyphs.labelVertsV5r, DisplayGlyphs.labelVertsV7, DisplayGlyphs.labelVertsV8,
				DisplayGlyphs.labelVertsV9);

		// Lead 0 sits at 4.625 and each lead below it is 0.55 lower, down to -4.725 for lead 17.
		IntFunction<Float> baseline = k -> 4.675f - 0.55f * k - 0.05f;
		for (int frame = 6; frame <= 7; frame++) {
			rec.frame(renderer);
			assertTraces(18, frame, 0.014f, LANDSCAPE, gains(6), baseline);
		}
		// A new shadow level redraws all 18 labels but leaves the spacing at 0.014.
		DisplayGlyphs.setShadowLevel(2);
		rec.frame(renderer);
		assertEquals(18, rec.of(GL10.GL_TRIANGLE_STRIP).size());
		assertTraces(18, 8, 0.014f, LANDSCAPE, gains(6), baseline);

		// This queue holds one frame, 108 samples, and its first poll sets the view's buffer to
		// null; the frame must still draw all 18 strips.
		view.setEcgDataBuf(new ConcurrentLinkedQueue<Short>(samples(108)) {
			@Override
			public Short poll() {
				view.setEcgDataBuf(null); // as the UI thread may while a row is read
				return super.poll();
			}
		});
		rec.frame(renderer);
		assertEquals(18, rec.of(GL10.GL_LINE_STRIP).size());
		view.stopRenderer();
	}

	@Test
	public void glViewKeepsItsBand04AheadOfTheTraceAcrossTheWrap() {
		GLView view = new GLView(context, null);
		// 240 frames of 108 samples each, so the trace has data for every frame of the loop.
		view.setEcgDataBuf(samples(108 * 240));
		view.startRenderer();
		EcgRenderer2 renderer = ReflectionHelpers.getField(view, "renderer");
		renderer.onSurfaceCreated(rec.gl, null);
		renderer.onSurfaceChanged(rec.gl, WIDTH, HEIGHT);
		for (int frame = 1; frame <= 240; frame++) {
			rec.frame(renderer);
			if (frame > 5) {
				float band = rec.of(GL10.GL_TRIANGLES).get(0).x;
				// From frame 6 on, the first triangles draw must sit 0.4 to the right of the first
				// trace, within 0.001.
				assertEquals("frame " + frame, 0.4f, band - rec.of(GL10.GL_LINE_STRIP).get(0).x, 1e-3);
			}
		}
		view.stopRenderer();
	}

	@Test
	public void glViewNewDrawsXYZUnderTheirLabels() {
		GLViewNew view = new GLViewNew(context, null);
		// 126 samples are 7 frames of 6 rows by 3 leads.
		view.setEcgDataBuf(samples(18 * 7));
		view.setMsg(handler);
		view.startRenderer();
		GlRenderer renderer = ReflectionHelpers.getField(view, "renderer");
		warmUp(renderer, GlRenderer.N, DisplayGlyphs.quadTop9, DisplayGlyphs.quadTop1, DisplayGlyphs.quadTopNeg7);

		// These work out to 3.35, 0.15 and -3.05; gains(1) puts only lead 0 at the shadow scale.
		float[] baselines = { 2.8f + 0.55f, -0.4f + 0.55f, -3.6f + 0.55f };
		for (int frame = 6; frame <= 7; frame++) {
			rec.frame(renderer);
			assertTraces(3, frame, 0.014f, LANDSCAPE, gains(1), k -> baselines[k]);
		}
		view.stopRenderer();
	}

	@Test
	public void vectorViewTrailsCirclesUntilAFlagClearsThem() {
		GLViewVectorXY view = new GLViewVectorXY(context, null);
		// Twenty samples are ten points, each taken as an x and a y sample; of the nine flags only
		// the eighth is true.
		view.setEcgDataBuf(samples(2 * 10));
		ConcurrentLinkedQueue<Boolean> flags = new ConcurrentLinkedQueue<>();
		for (int frame = 1; frame <= 9; frame++) {
			flags.offer(frame == 8);
		}
		view.setEcgDataRPosBuf(flags);
		view.setMsg(handler);
		view.startRenderer();
		GlWaveRenderer renderer = ReflectionHelpers.getField(view, "renderer");
		warmUp(renderer, GlWaveRenderer.MSG_FRAME);

		// Circle coordinates get the shadow scale, the landscape gain and a factor of 5.
		float scale = DisplayGlyphs.getShadowScale() * LANDSCAPE * 5.0f;
		// Frame 10 reads its point with the flag queue empty: no flag, no clear.
		for (int frame = 6; frame <= 10; frame++) {
			rec.frame(renderer);
			assertEquals(frame == 6 ? 1 : 0, rec.of(GL10.GL_TRIANGLE_STRIP).size());
			List<RecordingGl.Draw> circles = rec.of(GL10.GL_LINE_STRIP);
			// The expected trail: frame 6 draws point 1, frame 7 points 1 and 2, frame 8 nothing,
			// and frames 9 and 10 start again from point 9.
			int firstPoint = frame >= 9 ? 9 : 1;
			assertEquals(frame == 8 ? 0 : frame - firstPoint + 1, circles.size());
			for (int c = 0; c < circles.size(); c++) {
				int point = firstPoint + c;
				float[] start = circles.get(c).points[0];
				// Point p begins at x = sample(2p - 2) * scale + 1.25 and y = sample(2p - 1) *
				// scale + 1.2, and each circle has 45 vertices.
				assertEquals(sample(2 * point - 2) * scale + 1.2f + 0.05f, start[0], 1e-4);
				assertEquals(sample(2 * point - 1) * scale + 1.2f, start[1], 1e-4);
				assertEquals(45, circles.get(c).points.length);
			}
		}
		view.stopRenderer();
	}
}
