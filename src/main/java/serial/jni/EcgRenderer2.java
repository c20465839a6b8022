/*
 * Draws scrolling multi-lead ECG traces with OpenGL ES 1.x fixed-function calls, as a GLSurfaceView
 * renderer. Samples arrive through a ConcurrentLinkedQueue of shorts given to setSampleQueue. Each
 * onDrawFrame pulls 108 of them (6 time steps of 18 leads) in processSamples, turns them into the y
 * values of one 7-point line strip per lead in updateWaveformFull, and draws that segment at a
 * horizontal offset that moves on every frame. onDrawFrame clears the screen only when needsRedraw
 * is set, so older segments stay visible, and a black band drawn just ahead of the newest segment
 * covers the previous sweep. Display settings are polled from DisplayGlyphs on every frame; a
 * change forces a clear and a label redraw, and a speed change rescales every x coordinate through
 * resetWaveBuffers. setSampleQueue and setRunning(true) must come before anything is drawn, and
 * onSurfaceChanged sets the projection, the vertical gain, the start offsets and the warm-up count.
 */
package serial.jni;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Handler;
import android.util.Log;

import com.example.gltest.GLJNILIB;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * queue and running are written by setSampleQueue and setRunning and reread on every pass of the
 * wait loop in processSamples. That is what lets setRunning(false) or a null queue end that wait;
 * all other fields are used from the Renderer callbacks.
 */
public class EcgRenderer2 implements GLSurfaceView.Renderer {
	
	// Message sent to GLView.msg once the warm-up frames are done
	public static final int MESSAGE_WHAT = 0x7000;
	
	private GLJNILIB mGLJniLib;
	/**
	 * Surface size in pixels from onSurfaceChanged, used to derive the vertical gain and passed to
	 * GLJNILIB.setStartQcom as the frame rectangle.
	 */
	private int mWidth, mHeight;
	
	// GPU flags detected in onSurfaceChanged
	private boolean isQualcomm;
	/**
	 * Set true only for the renderer strings in the first list in onSurfaceChanged; it gates the
	 * GLJNILIB.setStartQcom and setEndQcom pair around each frame. A Qualcomm renderer in neither
	 * list leaves it at its previous value.
	 */
	private boolean useExtension;
	
	// Set when the lead labels have to be redrawn
	private Boolean needsRedraw = true;
	
	// Display settings last read from DisplayGlyphs
	private int changeVideo = DisplayGlyphs.getCursorX();
	/**
	 * Holds the last getCursorY value, but it is refreshed only inside the change block of
	 * onDrawFrame, so a change of that setting alone neither triggers a redraw nor updates this
	 * field.
	 */
	private int changeAmpl = 0;
	/**
	 * Last DisplayGlyphs.isReady value; a flip in either direction counts as a setting change and
	 * forces a clear and a label redraw.
	 */
	private boolean isVideo = false;

	// Move parameters	
	private float offsetX1; 		// Upper wave move parameter
	/**
	 * After every label redraw this starts at -8.6 while offsetX1 starts at -9.0, and both move by
	 * the same 6*speed step, so the black band it positions runs 0.4 ahead of the newest trace
	 * segment.
	 */
	private float offsetX2; 		// Label move parameter
	/**
	 * Lower column start and wrap target: begins at 1.3 and returns there on reaching 10.0, which
	 * keeps the second column in the right half of the screen.
	 */
	private float offsetX3; 		// Lower wave move parameter
	/**
	 * Starts at 1.7, which is 0.4 right of offsetX3 and the same gap as offsetX2 to offsetX1.
	 */
	private float offsetX4; 		// Lower label move parameter

	private final float lineSpacing = 0.275F;

	/**
	 * Horizontal spacing between the samples of one segment. A 7-point strip spans 6*speed, and
	 * every offset moves by that same 6*speed per frame, so segments join end to end. Only
	 * resetWaveBuffers changes it, by copying pendingSpeed.
	 */
	private float speed = DisplayGlyphs.getLineWidth();
	/**
	 * Latest getLineWidth value from onDrawFrame. When it differs from speed at the end of an
	 * update method, resetWaveBuffers adopts it and rescales the x values.
	 */
	private float pendingSpeed = DisplayGlyphs.getLineWidth();

	/**
	 * Vertical gain for leads 0-5. Each y is sample * ampL * aspectRatio plus the lead's baseline.
	 */
	private float ampL = DisplayGlyphs.getShadowScale();
	/**
	 * Last getShadowScale value seen, compared on every frame to detect a change; it equals ampL
	 * once the change block has run.
	 */
	private float changeAmplX = DisplayGlyphs.getShadowScale();
	/**
	 * Vertical gain for leads 6 and up, applied the same way as ampL.
	 */
	private float ampH = DisplayGlyphs.getGlowSize();
	/**
	 * Last getGlowSize value seen; it is the change-detection twin of ampH.
	 */
	private float changeAmplY = DisplayGlyphs.getGlowSize();
	
	// Vertical shift of the traces in the 6 and 12 row layouts
	private final float labelOffset = 0.275F + 0.125F;
	// Vertical shift of the traces in the 18 row layout
	private final float smallOffset = 0.05F;

	// Six rows of 18 samples
	private short[] waveform = new short[108];
	
	// Last sample of each lead from the previous frame
	private short[] leadSamples = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Two triangles that form one rectangle, x -10.5 to -9 and y -6 to 6 in model space, drawn
	 * black by drawFixedLabels. The ±6 height goes past the ±5 visible at z -5, so the shape
	 * covers the full screen height.
	 */
	private float[] leftMarker = { -10.5F, 6.0F, -9.0F, 6.0F, -9.0F, -6.0F,
			-10.5F, 6.0F, -9.0F, -6.0F, -10.5F, -6.0F };
	/**
	 * Black band drawn by drawScrollLabels and drawLabelRow: two triangles making a rectangle
	 * 12*speed wide and 12 tall, centred on its offset. It is built from speed during
	 * construction, which is why speed is declared above it. Example with speed 0.1: the band is
	 * 1.2 wide while the trace moves 0.6 per frame. Only its even (x) entries depend on speed.
	 */
	private float[] pointer = {
			-6.0F * speed, 6.0F, 6.0F * speed, 6.0F, 6.0F * speed,
			-6.0F, -6.0F * speed, 6.0F, 6.0F * speed,
			-6.0F, -6.0F * speed, -6.0F };

	private float offsetX5; 		// Single wave
	private float offsetX6; 		// Single label

	// Lead shown as the single wave
	private int labelMode = 0;
	/**
	 * The same band as pointer, but limited to y -3.5 to 6; drawLabelTrack uses it for the two
	 * upper columns.
	 */
	private float[] pointerA = {
			-6.0F * speed, 6.0F, 6.0F * speed, 6.0F, 6.0F * speed,
			-3.5F, -6.0F * speed, 6.0F, 6.0F * speed,
			-3.5F, -6.0F * speed, -3.5F };

	/**
	 * Complementary band for y -6 to -3.5, used by drawLabelTrack only when halfIndex is 2.
	 */
	private float[] pointerB = {
			-6.0F * speed, -3.5F, 6.0F * speed, -3.5F, 6.0F * speed,
			-6.0F, -6.0F * speed, -3.5F, 6.0F * speed,
			-6.0F, -6.0F * speed, -6.0F };

	// Single wave line, 7 points
	private float[] cursorVerts = {
			-3.0F * speed, 0.0F, -2.0F * speed, 0.0F, -speed, 0.0F, 0.0F, 0.0F,
			speed, 0.0F, 2.0F * speed, 0.0F, 3.0F * speed, 0.0F };
	
	// 18 lead lines, 7 points each
	private float[] waveVerts = {
			-3.0F * speed, 0.0F, -2.0F * speed, 0.0F, -speed, 0.0F, 0.0F, 0.0F, speed, 0.0F, 2.0F * speed, 0.0F, 3.0F * speed, 0.0F,
			-3.0F * speed, 0.0F, -2.0F * speed, 0.0F, -speed, 0.0F, 0.0F, 0.0F, speed, 0.0F, 2.0F * speed, 0.0F, 3.0F * speed, 0.0F,
			-3.0F * speed, 0.0F, -2.0F * speed, 0.0F, -speed, 0.0F, 0.0F, 0.0F, speed, 0.0F, 2.0F * speed, 0.0F, 3.0F * speed, 0.0F,
			-3.0F * speed, 0.0F, -2.0F * speed, 0.0F, -speed, 0.0F, 0.0F, 0.0F, speed, 0.0F, 2.0F * speed, 0.0F, 3.0F * speed, 0.0F,
			-3.0F * speed, 0.0F, -2.0F * speed, 0.0F, -speed, 0.0F, 0.0F, 0.0F, speed, 0.0F, 2.0F * speed, 0.0F, 3.0F * speed, 0.0F,
			-3.0F * speed, 0.0F, -2.0F * speed, 0.0F, -speed, 0.0F, 0.0F, 0.0F, speed, 0.0F, 2.0F * speed, 0.0F, 3.0F * speed, 0.0F,
			-3.0F * speed, 0.0F, -2.0F * speed, 0.0F, -speed, 0.0F, 0.0F, 0.0F, speed, 0.0F, 2.0F * speed, 0.0F, 3.0F * speed, 0.0F,
			-3.0F * speed, 0.0F, -2.0F * speed, 0.0F, -speed, 0.0F, 0.0F, 0.0F, speed, 0.0F, 2.0F * speed, 0.0F, 3.0F * speed, 0.0F,
			-3.0F * speed, 0.0F, -2.0F * speed, 0.0F, -speed, 0.0F, 0.0F, 0.0F, speed, 0.0F, 2.0F * speed, 0.0F, 3.0F * speed, 0.0F,
			-3.0F * speed, 0.0F, -2.0F * speed, 0.0F, -speed, 0.0F, 0.0F, 0.0F, speed, 0.0F, 2.0F * speed, 0.0F, 3.0F * speed, 0.0F,
			-3.0F * speed, 0.0F, -2.0F * speed, 0.0F, -speed, 0.0F, 0.0F, 0.0F, speed, 0.0F, 2.0F * speed, 0.0F, 3.0F * speed, 0.0F,
			-3.0F * speed, 0.0F, -2.0F * speed, 0.0F, -speed, 0.0F, 0.0F, 0.0F, speed, 0.0F, 2.0F * speed, 0.0F, 3.0F * speed, 0.0F,
			-3.0F * speed, 0.0F, -2.0F * speed, 0.0F, -speed, 0.0F, 0.0F, 0.0F, speed, 0.0F, 2.0F * speed, 0.0F, 3.0F * speed, 0.0F,
			-3.0F * speed, 0.0F, -2.0F * speed, 0.0F, -speed, 0.0F, 0.0F, 0.0F, speed, 0.0F, 2.0F * speed, 0.0F, 3.0F * speed, 0.0F,
			-3.0F * speed, 0.0F, -2.0F * speed, 0.0F, -speed, 0.0F, 0.0F, 0.0F, speed, 0.0F, 2.0F * speed, 0.0F, 3.0F * speed, 0.0F,
			-3.0F * speed, 0.0F, -2.0F * speed, 0.0F, -speed, 0.0F, 0.0F, 0.0F, speed, 0.0F, 2.0F * speed, 0.0F, 3.0F * speed, 0.0F,
			-3.0F * speed, 0.0F, -2.0F * speed, 0.0F, -speed, 0.0F, 0.0F, 0.0F, speed, 0.0F, 2.0F * speed, 0.0F, 3.0F * speed, 0.0F,
			-3.0F * speed, 0.0F, -2.0F * speed, 0.0F, -speed, 0.0F, 0.0F, 0.0F, speed, 0.0F, 2.0F * speed, 0.0F, 3.0F * speed, 0.0F };

	/**
	 * One-slot array that glGenTextures writes into.
	 */
	private int[] textures = new int[1];

	/**
	 * Label strings for the 18 lead slots. Index k names the strip that starts at vertex 7k in
	 * waveVerts, and k is also the labelIndex passed to DisplayGlyphs.renderLabel.
	 */
	private String[] leads = {
		"\u2160", "\u2161", "\u2162", "aVR", "aVL", "aVF",
		"V1", "V2", "V3", "V4", "V5", "V6",
		"V3R", "V4R", "V5R", "V7", "V8", "V9"
	};
	/**
	 * Counts update calls made while running and is reset to 0 in onSurfaceChanged; onDrawFrame
	 * compares it with warmupFrames to decide when tracing starts.
	 */
	private int frameCount = 0;
	// Frames to wait before the traces are drawn
	private final int warmupFrames = 5;

	/**
	 * Rebuilt on every drawLabel call from that label's corner array, which holds three floats per
	 * corner.
	 */
	private FloatBuffer vertexBuffer;
	/**
	 * Rebuilt on every drawLabel call from DisplayGlyphs.texCoords, with two floats per
	 * corner.
	 */
	private FloatBuffer textureBuffer;

	/**
	 * Trace colour set by setColor and applied by drawTrace, drawLeadRow, drawLeadPair and
	 * drawLeadSweep. The label and band methods set their own colours.
	 */
	private float r = 1.0f, g = 1.0f, b = 0.2f, a = 1.0f;

	/**
	 * Not the plain screen ratio: onSurfaceChanged turns it into a per-device vertical gain that
	 * multiplies every sample before the baseline is added.
	 */
	private float aspectRatio;
	/**
	 * Sample source filled elsewhere. processSamples takes 108 values per frame in order, as 6
	 * groups of 18, and value j of each group goes to lead slot j.
	 */
	private ConcurrentLinkedQueue<Short> queue;
	/**
	 * Gate for drawing and for reading samples: onDrawFrame returns at once while it is false, and
	 * processSamples stops waiting as soon as it turns false.
	 */
	private volatile boolean running;
	
	/**
	 * Used only during the warm-up frames. An interrupt cuts the wait short and is only printed.
	 */
	private void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fills waveform so that waveform[i*18 + j] is lead j at time step i, for i from 0 to 5. A row
	 * starts only when the queue is non-empty. Inside a row, a null poll (the queue ran dry) steps
	 * j back and retries the same slot, so the GL thread spins until data arrives or running turns
	 * false. At j == 0 a null poll is not retried, and that slot keeps the previous frame's value.
	 */
	private void processSamples() {
		// Fill six rows of 18 samples, waiting for the queue while running
		int i = 0;
		while (i < 6 && running) {
			ConcurrentLinkedQueue<Short> sampleQueue = queue;
			if (sampleQueue != null && !sampleQueue.isEmpty()) {
				// If running turns false partway through a row, the rest of that row keeps the
				// previous samples, and the outer loop then ends.
				for (int j = 0; j < 18 && running; j++) {
					Short sample = sampleQueue.poll();
					if (sample != null)
						waveform[ (i * 18) + j ] = sample;
					else if (j > 0)
						j--;
				}
				i++;
				continue;
			}
			// With an empty but non-null queue nothing advances i, so the outer loop spins without
			// sleeping until data appears, running turns false or the queue becomes null.
			if (queue == null)
				break;
		}
	}
	
	/**
	 * Fields take their starting values from DisplayGlyphs at construction; setSampleQueue and
	 * setRunning(true) are still needed before frames draw anything.
	 */
	public EcgRenderer2() {
	}

	/**
	 * Per-frame sequence: poll the display settings, redraw labels after a change, read and
	 * convert one block of samples, then either count down the warm-up or draw the black band
	 * followed by the traces. The band must come before the traces, because with equal depth the
	 * later draw wins and the band could otherwise cover part of the newest segment.
	 */
	@Override
	public void onDrawFrame(GL10 gl) {
		if (!running)
			return;
		
		// Settings are read from DisplayGlyphs statics on every frame, so a change made elsewhere
		// takes effect on the next frame without any call into this renderer.
		int cursorX = DisplayGlyphs.getCursorX();
		int cursorY = DisplayGlyphs.getCursorY();
		float lineWidth = DisplayGlyphs.getLineWidth();
		float shadowScale = DisplayGlyphs.getShadowScale();
		float glowSize = DisplayGlyphs.getGlowSize();
		boolean isReady = DisplayGlyphs.isReady();
		int mode = DisplayGlyphs.getMode();

		// Any difference from the last-seen values sets needsRedraw, which clears the screen and
		// redraws the labels below. Example: a speed setting going from 0.1 to 0.2 is stored in
		// pendingSpeed here, but speed and the x coordinates change only when updateWaveformFull
		// calls resetWaveBuffers.
		if (pendingSpeed != lineWidth || changeAmplX != shadowScale || changeAmplY != glowSize
				|| isVideo != isReady || labelMode != mode){
			needsRedraw = true;
			changeAmplX = shadowScale;
			ampL = changeAmplX;
			changeAmplY = glowSize;
			ampH = changeAmplY;
			pendingSpeed = lineWidth;
			changeAmpl = cursorY;
			isVideo = isReady;
			labelMode = mode;
		}
		// Refreshed on every frame, but it only chooses between the two branches below, and they
		// run identical steps, so it does not change what is drawn.
		changeVideo = cursorX;

		// setStartQcom receives the full surface rectangle; the matching setEndQcom runs after all
		// drawing at the end of this method.
		if (isQualcomm && useExtension)
			GLJNILIB.setStartQcom(0, 0, mWidth, mHeight);

		if (changeVideo != 0) {
			// Full repaint after a setting change, a surface change or setRunning(true). The clear
			// wipes the old sweep, the offsets restart at the left, and all 18 labels are drawn
			// once; they stay on screen because later frames do not clear.
			if (needsRedraw) {
				// Clear screen and depth buffer
				gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
	
				Log.e("LeadChange", "<->" + changeVideo);
				// offsetX1 restarts at -9 and offsetX2 at -8.6, which puts the band centre 0.4
				// ahead of the first segment centre. The other offsets keep their current
				// positions.
				offsetX1 = -9.0F;
				offsetX2 = -8.6F;
	
				// The labelIndex argument runs from 0 to 17 in step with the leads index.
				this.drawLabel( gl, DisplayGlyphs.labelVertsI, leads[0], 0 );
				this.drawLabel( gl, DisplayGlyphs.labelVertsII, leads[1], 1 );
				this.drawLabel( gl, DisplayGlyphs.labelVertsIII, leads[2], 2 );
				this.drawLabel( gl, DisplayGlyphs.labelVertsAvr, leads[3], 3 );
				this.drawLabel( gl, DisplayGlyphs.labelVertsAvl, leads[4], 4 );
				this.drawLabel( gl, DisplayGlyphs.labelVertsAvf, leads[5], 5 );
				this.drawLabel( gl, DisplayGlyphs.labelVertsV1, leads[6], 6 );
				this.drawLabel( gl, DisplayGlyphs.labelVertsV2, leads[7], 7 );
				this.drawLabel( gl, DisplayGlyphs.labelVertsV3, leads[8], 8 );
				this.drawLabel( gl, DisplayGlyphs.labelVertsV4, leads[9], 9 );
				this.drawLabel( gl, DisplayGlyphs.labelVertsV5, leads[10], 10 );
				this.drawLabel( gl, DisplayGlyphs.labelVertsV6, leads[11], 11 );
				this.drawLabel( gl, DisplayGlyphs.labelVertsV3r, leads[12], 12 );
				this.drawLabel( gl, DisplayGlyphs.labelVertsV4r, leads[13], 13 );
				this.drawLabel( gl, DisplayGlyphs.labelVertsV5r, leads[14], 14 );
				this.drawLabel( gl, DisplayGlyphs.labelVertsV7, leads[15], 15 );
				this.drawLabel( gl, DisplayGlyphs.labelVertsV8, leads[16], 16 );
				this.drawLabel( gl, DisplayGlyphs.labelVertsV9, leads[17], 17 );
				needsRedraw = false;
			}
	
			// Runs during warm-up as well, so the samples read in those frames are consumed and
			// move leadSamples forward but are never drawn.
			updateWaveformFull();
			// The counter has already been incremented by updateWaveformFull, so the first frame
			// sees 1. Frames 1 to 4 sleep 5 ms, frame 5 posts MESSAGE_WHAT and draws nothing, and
			// frame 6 onward draws.
			if (frameCount <= warmupFrames) {
				if (frameCount == warmupFrames)
				{
					Log.e("MyRenderer", "" + frameCount);
					// GLView.msg is read when the message is sent. If it is null the message is
					// skipped and never retried, because the counter moves past warmupFrames on
					// the next frame.
					Handler handler = GLView.msg;
					if (handler != null)
						handler.obtainMessage(EcgRenderer2.MESSAGE_WHAT).sendToTarget();
				}
				else
					sleep(5);
			}
			else {
				// Band first, then traces, both at z -5: with the LEQUAL depth test the later draw
				// replaces the earlier one where they overlap.
				drawScrollLabels(gl);
				drawTrace(gl);
			}
		}
		else {
			// Same sequence as the branch above, including the label redraw, warm-up handling and
			// band-then-trace order.
			if (needsRedraw) {
				// Clear screen and depth buffer
				gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
	
				Log.e("LeadChange", "<->" + changeVideo);
				offsetX1 = -9.0F;
				offsetX2 = -8.6F;
	
				this.drawLabel( gl, DisplayGlyphs.labelVertsI, leads[0], 0 );
				this.drawLabel( gl, DisplayGlyphs.labelVertsII, leads[1], 1 );
				this.drawLabel( gl, DisplayGlyphs.labelVertsIII, leads[2], 2 );
				this.drawLabel( gl, DisplayGlyphs.labelVertsAvr, leads[3], 3 );
				this.drawLabel( gl, DisplayGlyphs.labelVertsAvl, leads[4], 4 );
				this.drawLabel( gl, DisplayGlyphs.labelVertsAvf, leads[5], 5 );
				this.drawLabel( gl, DisplayGlyphs.labelVertsV1, leads[6], 6 );
				this.drawLabel( gl, DisplayGlyphs.labelVertsV2, leads[7], 7 );
				this.drawLabel( gl, DisplayGlyphs.labelVertsV3, leads[8], 8 );
				this.drawLabel( gl, DisplayGlyphs.labelVertsV4, leads[9], 9 );
				this.drawLabel( gl, DisplayGlyphs.labelVertsV5, leads[10], 10 );
				this.drawLabel( gl, DisplayGlyphs.labelVertsV6, leads[11], 11 );
				this.drawLabel( gl, DisplayGlyphs.labelVertsV3r, leads[12], 12 );
				this.drawLabel( gl, DisplayGlyphs.labelVertsV4r, leads[13], 13 );
				this.drawLabel( gl, DisplayGlyphs.labelVertsV5r, leads[14], 14 );
				this.drawLabel( gl, DisplayGlyphs.labelVertsV7, leads[15], 15 );
				this.drawLabel( gl, DisplayGlyphs.labelVertsV8, leads[16], 16 );
				this.drawLabel( gl, DisplayGlyphs.labelVertsV9, leads[17], 17 );
				needsRedraw = false;
			}
	
			updateWaveformFull();
			if (frameCount <= warmupFrames) {
				if (frameCount == warmupFrames)
				{
					Log.e("MyRenderer", "" + frameCount);
					Handler handler = GLView.msg;
					if (handler != null)
						handler.obtainMessage(EcgRenderer2.MESSAGE_WHAT).sendToTarget();
				}
				else
					sleep(5);
			}
			else {
				drawScrollLabels(gl);
				drawTrace(gl);
			}
		}

		// Closes the frame opened by GLJNILIB.setStartQcom at the top of this method.
		if (useExtension) {
			GLJNILIB.setEndQcom();
		}
	}
	
	
	/**
	 * Draws one text label as a textured quad. It renders str to a bitmap, uploads it into a newly
	 * generated texture, and draws the four corners in vertices (x, y, z each) as a triangle strip
	 * at z -5.1, just behind the traces at -5.0. The modelview matrix is reset inside, so the
	 * result does not depend on earlier transforms.
	 */
	public void drawLabel(GL10 gl, float[] vertices, String str, int labelIndex ) {
		// label on number and unit
		Bitmap bmp = DisplayGlyphs.renderLabel( str, labelIndex ); 
		// White, so the texture colours come through unchanged under the default modulate texture
		// mode.
		gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
		
		// load texture
		gl.glEnable(GL10.GL_TEXTURE_2D);
		// A new texture name is generated on every call into the single slot in textures, and
		// deleted once the label is drawn.
		gl.glGenTextures(1, textures, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
		// Uploads level 0 from the bitmap; GL takes its own copy of the pixels here, which is what
		// allows the recycle at the end.
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
				GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
				GL10.GL_LINEAR);
		gl.glLoadIdentity();
		
		// init vertex buffer
		ByteBuffer vertexByteBuffer = ByteBuffer.allocateDirect(vertices.length * 4); // each float takes 4 bytes
		// Native byte order is needed because GL reads the direct buffer memory as native floats.
		vertexByteBuffer.order(ByteOrder.nativeOrder());
		vertexBuffer = vertexByteBuffer.asFloatBuffer();
		vertexBuffer.put(vertices);
		// Rewinds so GL starts reading at the first corner.
		vertexBuffer.position(0);
		
		// init texture buffer
		ByteBuffer textureVertexByteBuffer = ByteBuffer.allocateDirect(DisplayGlyphs.texCoords.length * 4);
		textureVertexByteBuffer.order(ByteOrder.nativeOrder());
		textureBuffer = textureVertexByteBuffer.asFloatBuffer();
		textureBuffer.put(DisplayGlyphs.texCoords);
		textureBuffer.position(0);
		
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		// The translation sets only the depth; x and y come from the corner values in vertices.
		gl.glTranslatef(0.0f, 0.0f, -5.1f);
		// Size 3, because label arrays carry x, y and z per vertex, unlike the 2-component trace
		// arrays.
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);
		// Four vertices as a strip make two triangles, one quad. texCoords must list the four
		// matching corners in the same order.
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisable(GL10.GL_TEXTURE_2D);
		
		// Blocks until GL has finished the upload and the draw, before the bitmap is recycled.
		gl.glFinish();
		gl.glDeleteTextures(1, textures, 0);
		
		// Frees the bitmap's pixel memory now that the texture holds its own copy.
		if (bmp != null && !bmp.isRecycled()) {
			bmp.recycle();
		}
	}
	
	/**
	 * Turns one block of samples into the y values of all 18 strips in waveVerts. Strip k (floats
	 * 14k to 14k+13) gets leadSamples[k] as its first point, then waveform[k], waveform[k+18] and
	 * so on up to waveform[k+90]. Each strip therefore starts on the last sample of the previous
	 * frame and joins the segment drawn before it. Only odd (y) entries are written; the x values
	 * stay as resetWaveBuffers left them.
	 */
	public void updateWaveformFull() { // 18 rows
		// Read data to waveform[]
		if (running) {
			processSamples();
			frameCount++;
		}

		// y = sample * gain * aspectRatio + baseline - smallOffset, with baselines stepping down
		// by 0.55 from 4.675 to -4.675 over the 18 leads. Example: sample 100, ampL 0.001 and
		// aspectRatio 1.0 give 0.1 + 4.675 - 0.05 = 4.725.
		waveVerts[1] = leadSamples[0] * ampL * aspectRatio + 4.675F - smallOffset;
		waveVerts[3] = waveform[0] * ampL * aspectRatio + 4.675F - smallOffset;
		waveVerts[5] = waveform[18] * ampL * aspectRatio + 4.675F - smallOffset;
		waveVerts[7] = waveform[36] * ampL * aspectRatio + 4.675F - smallOffset;
		waveVerts[9] = waveform[54] * ampL * aspectRatio + 4.675F - smallOffset;
		waveVerts[11] = waveform[72] * ampL * aspectRatio + 4.675F - smallOffset;
		waveVerts[13] = waveform[90] * ampL * aspectRatio + 4.675F - smallOffset;
		waveVerts[15] = leadSamples[1] * ampL * aspectRatio + 4.125F - smallOffset;
		waveVerts[17] = waveform[1] * ampL * aspectRatio + 4.125F - smallOffset;
		waveVerts[19] = waveform[19] * ampL * aspectRatio + 4.125F - smallOffset;
		waveVerts[21] = waveform[37] * ampL * aspectRatio + 4.125F - smallOffset;
		waveVerts[23] = waveform[55] * ampL * aspectRatio + 4.125F - smallOffset;
		waveVerts[25] = waveform[73] * ampL * aspectRatio + 4.125F - smallOffset;
		waveVerts[27] = waveform[91] * ampL * aspectRatio + 4.125F - smallOffset;
		waveVerts[29] = leadSamples[2] * ampL * aspectRatio + 3.575F - smallOffset;
		waveVerts[31] = waveform[2] * ampL * aspectRatio + 3.575F - smallOffset;
		waveVerts[33] = waveform[20] * ampL * aspectRatio + 3.575F - smallOffset;
		waveVerts[35] = waveform[38] * ampL * aspectRatio + 3.575F - smallOffset;
		waveVerts[37] = waveform[56] * ampL * aspectRatio + 3.575F - smallOffset;
		waveVerts[39] = waveform[74] * ampL * aspectRatio + 3.575F - smallOffset;
		waveVerts[41] = waveform[92] * ampL * aspectRatio + 3.575F - smallOffset;
		waveVerts[43] = leadSamples[3] * ampL * aspectRatio + 3.025F - smallOffset;
		waveVerts[45] = waveform[3] * ampL * aspectRatio + 3.025F - smallOffset;
		waveVerts[47] = waveform[21] * ampL * aspectRatio + 3.025F - smallOffset;
		waveVerts[49] = waveform[39] * ampL * aspectRatio + 3.025F - smallOffset;
		waveVerts[51] = waveform[57] * ampL * aspectRatio + 3.025F - smallOffset;
		waveVerts[53] = waveform[75] * ampL * aspectRatio + 3.025F - smallOffset;
		waveVerts[55] = waveform[93] * ampL * aspectRatio + 3.025F - smallOffset;
		waveVerts[57] = leadSamples[4] * ampL * aspectRatio + 2.4750001F - smallOffset;
		waveVerts[59] = waveform[4] * ampL * aspectRatio + 2.4750001F - smallOffset;
		waveVerts[61] = waveform[22] * ampL * aspectRatio + 2.4750001F - smallOffset;
		waveVerts[63] = waveform[40] * ampL * aspectRatio + 2.4750001F - smallOffset;
		waveVerts[65] = waveform[58] * ampL * aspectRatio + 2.4750001F - smallOffset;
		waveVerts[67] = waveform[76] * ampL * aspectRatio + 2.4750001F - smallOffset;
		waveVerts[69] = waveform[94] * ampL * aspectRatio + 2.4750001F - smallOffset;
		waveVerts[71] = leadSamples[5] * ampL * aspectRatio + 1.9250001F - smallOffset;
		waveVerts[73] = waveform[5] * ampL * aspectRatio + 1.9250001F - smallOffset;
		waveVerts[75] = waveform[23] * ampL * aspectRatio + 1.9250001F - smallOffset;
		waveVerts[77] = waveform[41] * ampL * aspectRatio + 1.9250001F - smallOffset;
		waveVerts[79] = waveform[59] * ampL * aspectRatio + 1.9250001F - smallOffset;
		waveVerts[81] = waveform[77] * ampL * aspectRatio + 1.9250001F - smallOffset;
		waveVerts[83] = waveform[95] * ampL * aspectRatio + 1.9250001F - smallOffset;
		// From strip 6 on, the gain switches from ampL to ampH.
		waveVerts[85] = leadSamples[6] * ampH * aspectRatio + 1.375F - smallOffset;
		waveVerts[87] = waveform[6] * ampH * aspectRatio + 1.375F - smallOffset;
		waveVerts[89] = waveform[24] * ampH * aspectRatio + 1.375F - smallOffset;
		waveVerts[91] = waveform[42] * ampH * aspectRatio + 1.375F - smallOffset;
		waveVerts[93] = waveform[60] * ampH * aspectRatio + 1.375F - smallOffset;
		waveVerts[95] = waveform[78] * ampH * aspectRatio + 1.375F - smallOffset;
		waveVerts[97] = waveform[96] * ampH * aspectRatio + 1.375F - smallOffset;
		waveVerts[99] = leadSamples[7] * ampH * aspectRatio + 0.82500005F - smallOffset;
		waveVerts[101] = waveform[7] * ampH * aspectRatio + 0.82500005F - smallOffset;
		waveVerts[103] = waveform[25] * ampH * aspectRatio + 0.82500005F - smallOffset;
		waveVerts[105] = waveform[43] * ampH * aspectRatio + 0.82500005F - smallOffset;
		waveVerts[107] = waveform[61] * ampH * aspectRatio + 0.82500005F - smallOffset;
		waveVerts[109] = waveform[79] * ampH * aspectRatio + 0.82500005F - smallOffset;
		waveVerts[111] = waveform[97] * ampH * aspectRatio + 0.82500005F - smallOffset;
		waveVerts[113] = leadSamples[8] * ampH * aspectRatio + 0.275F - smallOffset;
		waveVerts[115] = waveform[8] * ampH * aspectRatio + 0.275F - smallOffset;
		waveVerts[117] = waveform[26] * ampH * aspectRatio + 0.275F - smallOffset;
		waveVerts[119] = waveform[44] * ampH * aspectRatio + 0.275F - smallOffset;
		waveVerts[121] = waveform[62] * ampH * aspectRatio + 0.275F - smallOffset;
		waveVerts[123] = waveform[80] * ampH * aspectRatio + 0.275F - smallOffset;
		waveVerts[125] = waveform[98] * ampH * aspectRatio + 0.275F - smallOffset;
		waveVerts[127] = leadSamples[9] * ampH * aspectRatio - 0.275F - smallOffset;
		waveVerts[129] = waveform[9] * ampH * aspectRatio - 0.275F - smallOffset;
		waveVerts[131] = waveform[27] * ampH * aspectRatio - 0.275F - smallOffset;
		waveVerts[133] = waveform[45] * ampH * aspectRatio - 0.275F - smallOffset;
		waveVerts[135] = waveform[63] * ampH * aspectRatio - 0.275F - smallOffset;
		waveVerts[137] = waveform[81] * ampH * aspectRatio - 0.275F - smallOffset;
		waveVerts[139] = waveform[99] * ampH * aspectRatio - 0.275F - smallOffset;
		waveVerts[141] = leadSamples[10] * ampH * aspectRatio - 0.82500005F - smallOffset;
		waveVerts[143] = waveform[10] * ampH * aspectRatio - 0.82500005F - smallOffset;
		waveVerts[145] = waveform[28] * ampH * aspectRatio - 0.82500005F - smallOffset;
		waveVerts[147] = waveform[46] * ampH * aspectRatio - 0.82500005F - smallOffset;
		waveVerts[149] = waveform[64] * ampH * aspectRatio - 0.82500005F - smallOffset;
		waveVerts[151] = waveform[82] * ampH * aspectRatio - 0.82500005F - smallOffset;
		waveVerts[153] = waveform[100] * ampH * aspectRatio - 0.82500005F - smallOffset;
		waveVerts[155] = leadSamples[11] * ampH * aspectRatio - 1.375F - smallOffset;
		waveVerts[157] = waveform[11] * ampH * aspectRatio - 1.375F - smallOffset;
		waveVerts[159] = waveform[29] * ampH * aspectRatio - 1.375F - smallOffset;
		waveVerts[161] = waveform[47] * ampH * aspectRatio - 1.375F - smallOffset;
		waveVerts[163] = waveform[65] * ampH * aspectRatio - 1.375F - smallOffset;
		waveVerts[165] = waveform[83] * ampH * aspectRatio - 1.375F - smallOffset;
		waveVerts[167] = waveform[101] * ampH * aspectRatio - 1.375F - smallOffset;
		waveVerts[169] = leadSamples[12] * ampH * aspectRatio - 1.9250001F - smallOffset;
		waveVerts[171] = waveform[12] * ampH * aspectRatio - 1.9250001F - smallOffset;
		waveVerts[173] = waveform[30] * ampH * aspectRatio - 1.9250001F - smallOffset;
		waveVerts[175] = waveform[48] * ampH * aspectRatio - 1.9250001F - smallOffset;
		waveVerts[177] = waveform[66] * ampH * aspectRatio - 1.9250001F - smallOffset;
		waveVerts[179] = waveform[84] * ampH * aspectRatio - 1.9250001F - smallOffset;
		waveVerts[181] = waveform[102] * ampH * aspectRatio - 1.9250001F - smallOffset;
		waveVerts[183] = leadSamples[13] * ampH * aspectRatio - 2.4750001F - smallOffset;
		waveVerts[185] = waveform[13] * ampH * aspectRatio - 2.4750001F - smallOffset;
		waveVerts[187] = waveform[31] * ampH * aspectRatio - 2.4750001F - smallOffset;
		waveVerts[189] = waveform[49] * ampH * aspectRatio - 2.4750001F - smallOffset;
		waveVerts[191] = waveform[67] * ampH * aspectRatio - 2.4750001F - smallOffset;
		waveVerts[193] = waveform[85] * ampH * aspectRatio - 2.4750001F - smallOffset;
		waveVerts[195] = waveform[103] * ampH * aspectRatio - 2.4750001F - smallOffset;
		waveVerts[197] = leadSamples[14] * ampH * aspectRatio - 3.025F - smallOffset;
		waveVerts[199] = waveform[14] * ampH * aspectRatio - 3.025F - smallOffset;
		waveVerts[201] = waveform[32] * ampH * aspectRatio - 3.025F - smallOffset;
		waveVerts[203] = waveform[50] * ampH * aspectRatio - 3.025F - smallOffset;
		waveVerts[205] = waveform[68] * ampH * aspectRatio - 3.025F - smallOffset;
		waveVerts[207] = waveform[86] * ampH * aspectRatio - 3.025F - smallOffset;
		waveVerts[209] = waveform[104] * ampH * aspectRatio - 3.025F - smallOffset;
		waveVerts[211] = leadSamples[15] * ampH * aspectRatio - 3.575F - smallOffset;
		waveVerts[213] = waveform[15] * ampH * aspectRatio - 3.575F - smallOffset;
		waveVerts[215] = waveform[33] * ampH * aspectRatio - 3.575F - smallOffset;
		waveVerts[217] = waveform[51] * ampH * aspectRatio - 3.575F - smallOffset;
		waveVerts[219] = waveform[69] * ampH * aspectRatio - 3.575F - smallOffset;
		waveVerts[221] = waveform[87] * ampH * aspectRatio - 3.575F - smallOffset;
		waveVerts[223] = waveform[105] * ampH * aspectRatio - 3.575F - smallOffset;
		waveVerts[225] = leadSamples[16] * ampH * aspectRatio - 4.125F - smallOffset;
		waveVerts[227] = waveform[16] * ampH * aspectRatio - 4.125F - smallOffset;
		waveVerts[229] = waveform[34] * ampH * aspectRatio - 4.125F - smallOffset;
		waveVerts[231] = waveform[52] * ampH * aspectRatio - 4.125F - smallOffset;
		waveVerts[233] = waveform[70] * ampH * aspectRatio - 4.125F - smallOffset;
		waveVerts[235] = waveform[88] * ampH * aspectRatio - 4.125F - smallOffset;
		waveVerts[237] = waveform[106] * ampH * aspectRatio - 4.125F - smallOffset;
		waveVerts[239] = leadSamples[17] * ampH * aspectRatio - 4.675F - smallOffset;
		waveVerts[241] = waveform[17] * ampH * aspectRatio - 4.675F - smallOffset;
		waveVerts[243] = waveform[35] * ampH * aspectRatio - 4.675F - smallOffset;
		waveVerts[245] = waveform[53] * ampH * aspectRatio - 4.675F - smallOffset;
		waveVerts[247] = waveform[71] * ampH * aspectRatio - 4.675F - smallOffset;
		waveVerts[249] = waveform[89] * ampH * aspectRatio - 4.675F - smallOffset;
		waveVerts[251] = waveform[107] * ampH * aspectRatio - 4.675F - smallOffset;
		
		// The last time step, waveform[90..107], is kept as the start point of each lead's next
		// strip. These copies must come after the y values above, which still read the old
		// leadSamples.
		leadSamples[0] = waveform[90];
		leadSamples[1] = waveform[91];
		leadSamples[2] = waveform[92];
		leadSamples[3] = waveform[93];
		leadSamples[4] = waveform[94];
		leadSamples[5] = waveform[95];
		leadSamples[6] = waveform[96];
		leadSamples[7] = waveform[97];
		leadSamples[8] = waveform[98];
		leadSamples[9] = waveform[99];
		leadSamples[10] = waveform[100];
		leadSamples[11] = waveform[101];
		leadSamples[12] = waveform[102];
		leadSamples[13] = waveform[103];
		leadSamples[14] = waveform[104];
		leadSamples[15] = waveform[105];
		leadSamples[16] = waveform[106];
		leadSamples[17] = waveform[107];
		// A pending speed change is applied after the y values are built and before this frame's
		// drawTrace, so the new spacing and the new offset step both take effect from this frame.
		if (pendingSpeed != speed)
			resetWaveBuffers();
	}
	
	/**
	 * Two-column layout with 12 strips. Strip k takes leadSamples[k] and then waveform[k],
	 * waveform[k+12] and so on up to waveform[k+60]: it treats waveform as six time steps of 12
	 * and reads only entries 0 to 71. It does not read the queue itself, so waveform must already
	 * hold the block.
	 */
	public void updateWaveformHalf() { // 12 leads in two columns
		if (running) {
			frameCount++;
		}

		// Example: the top baseline is 3.025 - 0.4 = 2.625, so a zero sample sits exactly there.
		// Baselines step down by 1.1 to -2.475, and each gets the same labelOffset subtracted.
		waveVerts[1] = leadSamples[0] * ampL * aspectRatio + 3.025F - labelOffset;
		waveVerts[3] = waveform[0] * ampL * aspectRatio + 3.025F - labelOffset;
		waveVerts[5] = waveform[12] * ampL * aspectRatio + 3.025F - labelOffset;
		waveVerts[7] = waveform[24] * ampL * aspectRatio + 3.025F - labelOffset;
		waveVerts[9] = waveform[36] * ampL * aspectRatio + 3.025F - labelOffset;
		waveVerts[11] = waveform[48] * ampL * aspectRatio + 3.025F - labelOffset;
		waveVerts[13] = waveform[60] * ampL * aspectRatio + 3.025F - labelOffset;
		waveVerts[15] = leadSamples[1] * ampL * aspectRatio + 1.9250001F - labelOffset;
		waveVerts[17] = waveform[1] * ampL * aspectRatio + 1.9250001F - labelOffset;
		waveVerts[19] = waveform[13] * ampL * aspectRatio + 1.9250001F - labelOffset;
		waveVerts[21] = waveform[25] * ampL * aspectRatio + 1.9250001F - labelOffset;
		waveVerts[23] = waveform[37] * ampL * aspectRatio + 1.9250001F - labelOffset;
		waveVerts[25] = waveform[49] * ampL * aspectRatio + 1.9250001F - labelOffset;
		waveVerts[27] = waveform[61] * ampL * aspectRatio + 1.9250001F - labelOffset;
		waveVerts[29] = leadSamples[2] * ampL * aspectRatio + 0.82500005F - labelOffset;
		waveVerts[31] = waveform[2] * ampL * aspectRatio + 0.82500005F - labelOffset;
		waveVerts[33] = waveform[14] * ampL * aspectRatio + 0.82500005F - labelOffset;
		waveVerts[35] = waveform[26] * ampL * aspectRatio + 0.82500005F - labelOffset;
		waveVerts[37] = waveform[38] * ampL * aspectRatio + 0.82500005F - labelOffset;
		waveVerts[39] = waveform[50] * ampL * aspectRatio + 0.82500005F - labelOffset;
		waveVerts[41] = waveform[62] * ampL * aspectRatio + 0.82500005F - labelOffset;
		waveVerts[43] = leadSamples[3] * ampL * aspectRatio - 0.275F - labelOffset;
		waveVerts[45] = waveform[3] * ampL * aspectRatio - 0.275F - labelOffset;
		waveVerts[47] = waveform[15] * ampL * aspectRatio - 0.275F - labelOffset;
		waveVerts[49] = waveform[27] * ampL * aspectRatio - 0.275F - labelOffset;
		waveVerts[51] = waveform[39] * ampL * aspectRatio - 0.275F - labelOffset;
		waveVerts[53] = waveform[51] * ampL * aspectRatio - 0.275F - labelOffset;
		waveVerts[55] = waveform[63] * ampL * aspectRatio - 0.275F - labelOffset;
		waveVerts[57] = leadSamples[4] * ampL * aspectRatio - 1.375F - labelOffset;
		waveVerts[59] = waveform[4] * ampL * aspectRatio - 1.375F - labelOffset;
		waveVerts[61] = waveform[16] * ampL * aspectRatio - 1.375F - labelOffset;
		waveVerts[63] = waveform[28] * ampL * aspectRatio - 1.375F - labelOffset;
		waveVerts[65] = waveform[40] * ampL * aspectRatio - 1.375F - labelOffset;
		waveVerts[67] = waveform[52] * ampL * aspectRatio - 1.375F - labelOffset;
		waveVerts[69] = waveform[64] * ampL * aspectRatio - 1.375F - labelOffset;
		waveVerts[71] = leadSamples[5] * ampL * aspectRatio - 2.4750001F - labelOffset;
		waveVerts[73] = waveform[5] * ampL * aspectRatio - 2.4750001F - labelOffset;
		waveVerts[75] = waveform[17] * ampL * aspectRatio - 2.4750001F - labelOffset;
		waveVerts[77] = waveform[29] * ampL * aspectRatio - 2.4750001F - labelOffset;
		waveVerts[79] = waveform[41] * ampL * aspectRatio - 2.4750001F - labelOffset;
		waveVerts[81] = waveform[53] * ampL * aspectRatio - 2.4750001F - labelOffset;
		waveVerts[83] = waveform[65] * ampL * aspectRatio - 2.4750001F - labelOffset;
		// Leads 6 to 11 reuse the baselines of leads 0 to 5 and switch to ampH. They sit side by
		// side with the first group, shifted by offsetX3 in drawLeadRow and drawLeadPair, rather
		// than stacked below it.
		waveVerts[85] = leadSamples[6] * ampH * aspectRatio + 3.025F - labelOffset;
		waveVerts[87] = waveform[6] * ampH * aspectRatio + 3.025F - labelOffset;
		waveVerts[89] = waveform[18] * ampH * aspectRatio + 3.025F - labelOffset;
		waveVerts[91] = waveform[30] * ampH * aspectRatio + 3.025F - labelOffset;
		waveVerts[93] = waveform[42] * ampH * aspectRatio + 3.025F - labelOffset;
		waveVerts[95] = waveform[54] * ampH * aspectRatio + 3.025F - labelOffset;
		waveVerts[97] = waveform[66] * ampH * aspectRatio + 3.025F - labelOffset;
		waveVerts[99] = leadSamples[7] * ampH * aspectRatio + 1.9250001F - labelOffset;
		waveVerts[101] = waveform[7] * ampH * aspectRatio + 1.9250001F - labelOffset;
		waveVerts[103] = waveform[19] * ampH * aspectRatio + 1.9250001F - labelOffset;
		waveVerts[105] = waveform[31] * ampH * aspectRatio + 1.9250001F - labelOffset;
		waveVerts[107] = waveform[43] * ampH * aspectRatio + 1.9250001F - labelOffset;
		waveVerts[109] = waveform[55] * ampH * aspectRatio + 1.9250001F - labelOffset;
		waveVerts[111] = waveform[67] * ampH * aspectRatio + 1.9250001F - labelOffset;
		waveVerts[113] = leadSamples[8] * ampH * aspectRatio + 0.82500005F - labelOffset;
		waveVerts[115] = waveform[8] * ampH * aspectRatio + 0.82500005F - labelOffset;
		waveVerts[117] = waveform[20] * ampH * aspectRatio + 0.82500005F - labelOffset;
		waveVerts[119] = waveform[32] * ampH * aspectRatio + 0.82500005F - labelOffset;
		waveVerts[121] = waveform[44] * ampH * aspectRatio + 0.82500005F - labelOffset;
		waveVerts[123] = waveform[56] * ampH * aspectRatio + 0.82500005F - labelOffset;
		waveVerts[125] = waveform[68] * ampH * aspectRatio + 0.82500005F - labelOffset;
		waveVerts[127] = leadSamples[9] * ampH * aspectRatio - 0.275F - labelOffset;
		waveVerts[129] = waveform[9] * ampH * aspectRatio - 0.275F - labelOffset;
		waveVerts[131] = waveform[21] * ampH * aspectRatio - 0.275F - labelOffset;
		waveVerts[133] = waveform[33] * ampH * aspectRatio - 0.275F - labelOffset;
		waveVerts[135] = waveform[45] * ampH * aspectRatio - 0.275F - labelOffset;
		waveVerts[137] = waveform[57] * ampH * aspectRatio - 0.275F - labelOffset;
		waveVerts[139] = waveform[69] * ampH * aspectRatio - 0.275F - labelOffset;
		waveVerts[141] = leadSamples[10] * ampH * aspectRatio - 1.375F - labelOffset;
		waveVerts[143] = waveform[10] * ampH * aspectRatio - 1.375F - labelOffset;
		waveVerts[145] = waveform[22] * ampH * aspectRatio - 1.375F - labelOffset;
		waveVerts[147] = waveform[34] * ampH * aspectRatio - 1.375F - labelOffset;
		waveVerts[149] = waveform[46] * ampH * aspectRatio - 1.375F - labelOffset;
		waveVerts[151] = waveform[58] * ampH * aspectRatio - 1.375F - labelOffset;
		waveVerts[153] = waveform[70] * ampH * aspectRatio - 1.375F - labelOffset;
		waveVerts[155] = leadSamples[11] * ampH * aspectRatio - 2.4750001F - labelOffset;
		waveVerts[157] = waveform[11] * ampH * aspectRatio - 2.4750001F - labelOffset;
		waveVerts[159] = waveform[23] * ampH * aspectRatio - 2.4750001F - labelOffset;
		waveVerts[161] = waveform[35] * ampH * aspectRatio - 2.4750001F - labelOffset;
		waveVerts[163] = waveform[47] * ampH * aspectRatio - 2.4750001F - labelOffset;
		waveVerts[165] = waveform[59] * ampH * aspectRatio - 2.4750001F - labelOffset;
		waveVerts[167] = waveform[71] * ampH * aspectRatio - 2.4750001F - labelOffset;
		
		// The last time step of the 12-lead block, waveform[60..71], becomes the next start point;
		// slots 12 to 17 of leadSamples are left unchanged.
		leadSamples[0] = waveform[60];
		leadSamples[1] = waveform[61];
		leadSamples[2] = waveform[62];
		leadSamples[3] = waveform[63];
		leadSamples[4] = waveform[64];
		leadSamples[5] = waveform[65];
		leadSamples[6] = waveform[66];
		leadSamples[7] = waveform[67];
		leadSamples[8] = waveform[68];
		leadSamples[9] = waveform[69];
		leadSamples[10] = waveform[70];
		leadSamples[11] = waveform[71];
		if (pendingSpeed != speed)
			resetWaveBuffers();
	}

	/**
	 * Same 12-lead mapping as updateWaveformHalf, but the baselines are 0.9625 apart (3.025 down
	 * to -1.7875). That leaves room for a single-lead strip in cursorVerts at baseline -2.75 -
	 * labelOffset = -3.15.
	 */
	public void updateWaveformMid() { // 12 leads plus a single lead strip
		if (running) {
			frameCount++;
		}

		waveVerts[1] = leadSamples[0] * ampL * aspectRatio + 3.025F - labelOffset;
		waveVerts[3] = waveform[0] * ampL * aspectRatio + 3.025F - labelOffset;
		waveVerts[5] = waveform[12] * ampL * aspectRatio + 3.025F - labelOffset;
		waveVerts[7] = waveform[24] * ampL * aspectRatio + 3.025F - labelOffset;
		waveVerts[9] = waveform[36] * ampL * aspectRatio + 3.025F - labelOffset;
		waveVerts[11] = waveform[48] * ampL * aspectRatio + 3.025F - labelOffset;
		waveVerts[13] = waveform[60] * ampL * aspectRatio + 3.025F - labelOffset;
		waveVerts[15] = leadSamples[1] * ampL * aspectRatio + 2.0625F - labelOffset;
		waveVerts[17] = waveform[1] * ampL * aspectRatio + 2.0625F - labelOffset;
		waveVerts[19] = waveform[13] * ampL * aspectRatio + 2.0625F - labelOffset;
		waveVerts[21] = waveform[25] * ampL * aspectRatio + 2.0625F - labelOffset;
		waveVerts[23] = waveform[37] * ampL * aspectRatio + 2.0625F - labelOffset;
		waveVerts[25] = waveform[49] * ampL * aspectRatio + 2.0625F - labelOffset;
		waveVerts[27] = waveform[61] * ampL * aspectRatio + 2.0625F - labelOffset;
		waveVerts[29] = leadSamples[2] * ampL * aspectRatio + 1.1F - labelOffset;
		waveVerts[31] = waveform[2] * ampL * aspectRatio + 1.1F - labelOffset;
		waveVerts[33] = waveform[14] * ampL * aspectRatio + 1.1F - labelOffset;
		waveVerts[35] = waveform[26] * ampL * aspectRatio + 1.1F - labelOffset;
		waveVerts[37] = waveform[38] * ampL * aspectRatio + 1.1F - labelOffset;
		waveVerts[39] = waveform[50] * ampL * aspectRatio + 1.1F - labelOffset;
		waveVerts[41] = waveform[62] * ampL * aspectRatio + 1.1F - labelOffset;
		waveVerts[43] = leadSamples[3] * ampL * aspectRatio + 0.1375F - labelOffset;
		waveVerts[45] = waveform[3] * ampL * aspectRatio + 0.1375F - labelOffset;
		waveVerts[47] = waveform[15] * ampL * aspectRatio + 0.1375F - labelOffset;
		waveVerts[49] = waveform[27] * ampL * aspectRatio + 0.1375F - labelOffset;
		waveVerts[51] = waveform[39] * ampL * aspectRatio + 0.1375F - labelOffset;
		waveVerts[53] = waveform[51] * ampL * aspectRatio + 0.1375F - labelOffset;
		waveVerts[55] = waveform[63] * ampL * aspectRatio + 0.1375F - labelOffset;
		waveVerts[57] = leadSamples[4] * ampL * aspectRatio - 0.82500005F - labelOffset;
		waveVerts[59] = waveform[4] * ampL * aspectRatio - 0.82500005F - labelOffset;
		waveVerts[61] = waveform[16] * ampL * aspectRatio - 0.82500005F - labelOffset;
		waveVerts[63] = waveform[28] * ampL * aspectRatio - 0.82500005F - labelOffset;
		waveVerts[65] = waveform[40] * ampL * aspectRatio - 0.82500005F - labelOffset;
		waveVerts[67] = waveform[52] * ampL * aspectRatio - 0.82500005F - labelOffset;
		waveVerts[69] = waveform[64] * ampL * aspectRatio - 0.82500005F - labelOffset;
		waveVerts[71] = leadSamples[5] * ampL * aspectRatio - 1.7875F - labelOffset;
		waveVerts[73] = waveform[5] * ampL * aspectRatio - 1.7875F - labelOffset;
		waveVerts[75] = waveform[17] * ampL * aspectRatio - 1.7875F - labelOffset;
		waveVerts[77] = waveform[29] * ampL * aspectRatio - 1.7875F - labelOffset;
		waveVerts[79] = waveform[41] * ampL * aspectRatio - 1.7875F - labelOffset;
		waveVerts[81] = waveform[53] * ampL * aspectRatio - 1.7875F - labelOffset;
		waveVerts[83] = waveform[65] * ampL * aspectRatio - 1.7875F - labelOffset;
		waveVerts[85] = leadSamples[6] * ampH * aspectRatio + 3.025F - labelOffset;
		waveVerts[87] = waveform[6] * ampH * aspectRatio + 3.025F - labelOffset;
		waveVerts[89] = waveform[18] * ampH * aspectRatio + 3.025F - labelOffset;
		waveVerts[91] = waveform[30] * ampH * aspectRatio + 3.025F - labelOffset;
		waveVerts[93] = waveform[42] * ampH * aspectRatio + 3.025F - labelOffset;
		waveVerts[95] = waveform[54] * ampH * aspectRatio + 3.025F - labelOffset;
		waveVerts[97] = waveform[66] * ampH * aspectRatio + 3.025F - labelOffset;
		waveVerts[99] = leadSamples[7] * ampH * aspectRatio + 2.0625F - labelOffset;
		waveVerts[101] = waveform[7] * ampH * aspectRatio + 2.0625F - labelOffset;
		waveVerts[103] = waveform[19] * ampH * aspectRatio + 2.0625F - labelOffset;
		waveVerts[105] = waveform[31] * ampH * aspectRatio + 2.0625F - labelOffset;
		waveVerts[107] = waveform[43] * ampH * aspectRatio + 2.0625F - labelOffset;
		waveVerts[109] = waveform[55] * ampH * aspectRatio + 2.0625F - labelOffset;
		waveVerts[111] = waveform[67] * ampH * aspectRatio + 2.0625F - labelOffset;
		waveVerts[113] = leadSamples[8] * ampH * aspectRatio + 1.1F - labelOffset;
		waveVerts[115] = waveform[8] * ampH * aspectRatio + 1.1F - labelOffset;
		waveVerts[117] = waveform[20] * ampH * aspectRatio + 1.1F - labelOffset;
		waveVerts[119] = waveform[32] * ampH * aspectRatio + 1.1F - labelOffset;
		waveVerts[121] = waveform[44] * ampH * aspectRatio + 1.1F - labelOffset;
		waveVerts[123] = waveform[56] * ampH * aspectRatio + 1.1F - labelOffset;
		waveVerts[125] = waveform[68] * ampH * aspectRatio + 1.1F - labelOffset;
		waveVerts[127] = leadSamples[9] * ampH * aspectRatio + 0.1375F - labelOffset;
		waveVerts[129] = waveform[9] * ampH * aspectRatio + 0.1375F - labelOffset;
		waveVerts[131] = waveform[21] * ampH * aspectRatio + 0.1375F - labelOffset;
		waveVerts[133] = waveform[33] * ampH * aspectRatio + 0.1375F - labelOffset;
		waveVerts[135] = waveform[45] * ampH * aspectRatio + 0.1375F - labelOffset;
		waveVerts[137] = waveform[57] * ampH * aspectRatio + 0.1375F - labelOffset;
		waveVerts[139] = waveform[69] * ampH * aspectRatio + 0.1375F - labelOffset;
		waveVerts[141] = leadSamples[10] * ampH * aspectRatio - 0.82500005F - labelOffset;
		waveVerts[143] = waveform[10] * ampH * aspectRatio - 0.82500005F - labelOffset;
		waveVerts[145] = waveform[22] * ampH * aspectRatio - 0.82500005F - labelOffset;
		waveVerts[147] = waveform[34] * ampH * aspectRatio - 0.82500005F - labelOffset;
		waveVerts[149] = waveform[46] * ampH * aspectRatio - 0.82500005F - labelOffset;
		waveVerts[151] = waveform[58] * ampH * aspectRatio - 0.82500005F - labelOffset;
		waveVerts[153] = waveform[70] * ampH * aspectRatio - 0.82500005F - labelOffset;
		waveVerts[155] = leadSamples[11] * ampH * aspectRatio - 1.7875F - labelOffset;
		waveVerts[157] = waveform[11] * ampH * aspectRatio - 1.7875F - labelOffset;
		waveVerts[159] = waveform[23] * ampH * aspectRatio - 1.7875F - labelOffset;
		waveVerts[161] = waveform[35] * ampH * aspectRatio - 1.7875F - labelOffset;
		waveVerts[163] = waveform[47] * ampH * aspectRatio - 1.7875F - labelOffset;
		waveVerts[165] = waveform[59] * ampH * aspectRatio - 1.7875F - labelOffset;
		waveVerts[167] = waveform[71] * ampH * aspectRatio - 1.7875F - labelOffset;
		// single lead strip below the 12 leads
		cursorVerts[1] = leadSamples[labelMode] * ampL * aspectRatio - 2.75F - labelOffset;
		// labelMode, from DisplayGlyphs.getMode, picks the repeated lead, and ampL is used
		// whatever lead is picked. leadSamples is read before the copies below overwrite it, so
		// this strip also joins its previous segment. A value above 17 makes the leadSamples read
		// throw.
		cursorVerts[3] = waveform[labelMode] * ampL * aspectRatio - 2.75F - labelOffset;
		cursorVerts[5] = waveform[labelMode + 12] * ampL * aspectRatio - 2.75F - labelOffset;
		cursorVerts[7] = waveform[labelMode + 24] * ampL * aspectRatio - 2.75F - labelOffset;
		cursorVerts[9] = waveform[labelMode + 36] * ampL * aspectRatio - 2.75F - labelOffset;
		cursorVerts[11] = waveform[labelMode + 48] * ampL * aspectRatio - 2.75F - labelOffset;
		cursorVerts[13] = waveform[labelMode + 60] * ampL * aspectRatio - 2.75F - labelOffset;

		leadSamples[0] = waveform[60];
		leadSamples[1] = waveform[61];
		leadSamples[2] = waveform[62];
		leadSamples[3] = waveform[63];
		leadSamples[4] = waveform[64];
		leadSamples[5] = waveform[65];
		leadSamples[6] = waveform[66];
		leadSamples[7] = waveform[67];
		leadSamples[8] = waveform[68];
		leadSamples[9] = waveform[69];
		leadSamples[10] = waveform[70];
		leadSamples[11] = waveform[71];

		if (pendingSpeed != speed)
			resetWaveBuffers();
	}

	/**
	 * Produces exactly the same waveVerts y values and leadSamples update as updateWaveformHalf;
	 * the index mapping and baselines are described there.
	 */
	public void updateWaveformLower() { // 12 leads in two columns
		if (running) {
			frameCount++;
		}

		waveVerts[1] = leadSamples[0] * ampL * aspectRatio + 3.025F - labelOffset;
		waveVerts[3] = waveform[0] * ampL * aspectRatio + 3.025F - labelOffset;
		waveVerts[5] = waveform[12] * ampL * aspectRatio + 3.025F - labelOffset;
		waveVerts[7] = waveform[24] * ampL * aspectRatio + 3.025F - labelOffset;
		waveVerts[9] = waveform[36] * ampL * aspectRatio + 3.025F - labelOffset;
		waveVerts[11] = waveform[48] * ampL * aspectRatio + 3.025F - labelOffset;
		waveVerts[13] = waveform[60] * ampL * aspectRatio + 3.025F - labelOffset;
		waveVerts[15] = leadSamples[1] * ampL * aspectRatio + 1.9250001F - labelOffset;
		waveVerts[17] = waveform[1] * ampL * aspectRatio + 1.9250001F - labelOffset;
		waveVerts[19] = waveform[13] * ampL * aspectRatio + 1.9250001F - labelOffset;
		waveVerts[21] = waveform[25] * ampL * aspectRatio + 1.9250001F - labelOffset;
		waveVerts[23] = waveform[37] * ampL * aspectRatio + 1.9250001F - labelOffset;
		waveVerts[25] = waveform[49] * ampL * aspectRatio + 1.9250001F - labelOffset;
		waveVerts[27] = waveform[61] * ampL * aspectRatio + 1.9250001F - labelOffset;
		waveVerts[29] = leadSamples[2] * ampL * aspectRatio + 0.82500005F - labelOffset;
		waveVerts[31] = waveform[2] * ampL * aspectRatio + 0.82500005F - labelOffset;
		waveVerts[33] = waveform[14] * ampL * aspectRatio + 0.82500005F - labelOffset;
		waveVerts[35] = waveform[26] * ampL * aspectRatio + 0.82500005F - labelOffset;
		waveVerts[37] = waveform[38] * ampL * aspectRatio + 0.82500005F - labelOffset;
		waveVerts[39] = waveform[50] * ampL * aspectRatio + 0.82500005F - labelOffset;
		waveVerts[41] = waveform[62] * ampL * aspectRatio + 0.82500005F - labelOffset;
		waveVerts[43] = leadSamples[3] * ampL * aspectRatio - 0.275F - labelOffset;
		waveVerts[45] = waveform[3] * ampL * aspectRatio - 0.275F - labelOffset;
		waveVerts[47] = waveform[15] * ampL * aspectRatio - 0.275F - labelOffset;
		waveVerts[49] = waveform[27] * ampL * aspectRatio - 0.275F - labelOffset;
		waveVerts[51] = waveform[39] * ampL * aspectRatio - 0.275F - labelOffset;
		waveVerts[53] = waveform[51] * ampL * aspectRatio - 0.275F - labelOffset;
		waveVerts[55] = waveform[63] * ampL * aspectRatio - 0.275F - labelOffset;
		waveVerts[57] = leadSamples[4] * ampL * aspectRatio - 1.375F - labelOffset;
		waveVerts[59] = waveform[4] * ampL * aspectRatio - 1.375F - labelOffset;
		waveVerts[61] = waveform[16] * ampL * aspectRatio - 1.375F - labelOffset;
		waveVerts[63] = waveform[28] * ampL * aspectRatio - 1.375F - labelOffset;
		waveVerts[65] = waveform[40] * ampL * aspectRatio - 1.375F - labelOffset;
		waveVerts[67] = waveform[52] * ampL * aspectRatio - 1.375F - labelOffset;
		waveVerts[69] = waveform[64] * ampL * aspectRatio - 1.375F - labelOffset;
		waveVerts[71] = leadSamples[5] * ampL * aspectRatio - 2.4750001F - labelOffset;
		waveVerts[73] = waveform[5] * ampL * aspectRatio - 2.4750001F - labelOffset;
		waveVerts[75] = waveform[17] * ampL * aspectRatio - 2.4750001F - labelOffset;
		waveVerts[77] = waveform[29] * ampL * aspectRatio - 2.4750001F - labelOffset;
		waveVerts[79] = waveform[41] * ampL * aspectRatio - 2.4750001F - labelOffset;
		waveVerts[81] = waveform[53] * ampL * aspectRatio - 2.4750001F - labelOffset;
		waveVerts[83] = waveform[65] * ampL * aspectRatio - 2.4750001F - labelOffset;
		waveVerts[85] = leadSamples[6] * ampH * aspectRatio + 3.025F - labelOffset;
		waveVerts[87] = waveform[6] * ampH * aspectRatio + 3.025F - labelOffset;
		waveVerts[89] = waveform[18] * ampH * aspectRatio + 3.025F - labelOffset;
		waveVerts[91] = waveform[30] * ampH * aspectRatio + 3.025F - labelOffset;
		waveVerts[93] = waveform[42] * ampH * aspectRatio + 3.025F - labelOffset;
		waveVerts[95] = waveform[54] * ampH * aspectRatio + 3.025F - labelOffset;
		waveVerts[97] = waveform[66] * ampH * aspectRatio + 3.025F - labelOffset;
		waveVerts[99] = leadSamples[7] * ampH * aspectRatio + 1.9250001F - labelOffset;
		waveVerts[101] = waveform[7] * ampH * aspectRatio + 1.9250001F - labelOffset;
		waveVerts[103] = waveform[19] * ampH * aspectRatio + 1.9250001F - labelOffset;
		waveVerts[105] = waveform[31] * ampH * aspectRatio + 1.9250001F - labelOffset;
		waveVerts[107] = waveform[43] * ampH * aspectRatio + 1.9250001F - labelOffset;
		waveVerts[109] = waveform[55] * ampH * aspectRatio + 1.9250001F - labelOffset;
		waveVerts[111] = waveform[67] * ampH * aspectRatio + 1.9250001F - labelOffset;
		waveVerts[113] = leadSamples[8] * ampH * aspectRatio + 0.82500005F - labelOffset;
		waveVerts[115] = waveform[8] * ampH * aspectRatio + 0.82500005F - labelOffset;
		waveVerts[117] = waveform[20] * ampH * aspectRatio + 0.82500005F - labelOffset;
		waveVerts[119] = waveform[32] * ampH * aspectRatio + 0.82500005F - labelOffset;
		waveVerts[121] = waveform[44] * ampH * aspectRatio + 0.82500005F - labelOffset;
		waveVerts[123] = waveform[56] * ampH * aspectRatio + 0.82500005F - labelOffset;
		waveVerts[125] = waveform[68] * ampH * aspectRatio + 0.82500005F - labelOffset;
		waveVerts[127] = leadSamples[9] * ampH * aspectRatio - 0.275F - labelOffset;
		waveVerts[129] = waveform[9] * ampH * aspectRatio - 0.275F - labelOffset;
		waveVerts[131] = waveform[21] * ampH * aspectRatio - 0.275F - labelOffset;
		waveVerts[133] = waveform[33] * ampH * aspectRatio - 0.275F - labelOffset;
		waveVerts[135] = waveform[45] * ampH * aspectRatio - 0.275F - labelOffset;
		waveVerts[137] = waveform[57] * ampH * aspectRatio - 0.275F - labelOffset;
		waveVerts[139] = waveform[69] * ampH * aspectRatio - 0.275F - labelOffset;
		waveVerts[141] = leadSamples[10] * ampH * aspectRatio - 1.375F - labelOffset;
		waveVerts[143] = waveform[10] * ampH * aspectRatio - 1.375F - labelOffset;
		waveVerts[145] = waveform[22] * ampH * aspectRatio - 1.375F - labelOffset;
		waveVerts[147] = waveform[34] * ampH * aspectRatio - 1.375F - labelOffset;
		waveVerts[149] = waveform[46] * ampH * aspectRatio - 1.375F - labelOffset;
		waveVerts[151] = waveform[58] * ampH * aspectRatio - 1.375F - labelOffset;
		waveVerts[153] = waveform[70] * ampH * aspectRatio - 1.375F - labelOffset;
		waveVerts[155] = leadSamples[11] * ampH * aspectRatio - 2.4750001F - labelOffset;
		waveVerts[157] = waveform[11] * ampH * aspectRatio - 2.4750001F - labelOffset;
		waveVerts[159] = waveform[23] * ampH * aspectRatio - 2.4750001F - labelOffset;
		waveVerts[161] = waveform[35] * ampH * aspectRatio - 2.4750001F - labelOffset;
		waveVerts[163] = waveform[47] * ampH * aspectRatio - 2.4750001F - labelOffset;
		waveVerts[165] = waveform[59] * ampH * aspectRatio - 2.4750001F - labelOffset;
		waveVerts[167] = waveform[71] * ampH * aspectRatio - 2.4750001F - labelOffset;

		leadSamples[0] = waveform[60];
		leadSamples[1] = waveform[61];
		leadSamples[2] = waveform[62];
		leadSamples[3] = waveform[63];
		leadSamples[4] = waveform[64];
		leadSamples[5] = waveform[65];
		leadSamples[6] = waveform[66];
		leadSamples[7] = waveform[67];
		leadSamples[8] = waveform[68];
		leadSamples[9] = waveform[69];
		leadSamples[10] = waveform[70];
		leadSamples[11] = waveform[71];
		
		if (pendingSpeed != speed)
			resetWaveBuffers();
	}


	/**
	 * Takes effect on the next trace draw. Segments already on screen keep their old colour,
	 * because frames are not cleared.
	 */
	public void setColor(float r, float g, float b, float a) {
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = a;
	}

	/**
	 * Draws one 7-point segment of all 18 leads at offsetX1, then moves the offset on by one
	 * segment width. Example with speed 0.1: positions -9.0, -8.4 and so on up to 9.6 are drawn,
	 * which is 32 segments and 192 new samples per lead. The step to 10.2 passes 10.12, so the
	 * sweep restarts at -9.0.
	 */
	public void drawTrace(GL10 gl) {
		// Resets the modelview so the translate below is absolute rather than added to the
		// previous draw's translation.
		gl.glLoadIdentity();

		// offsetX1 moves the whole 18-strip block sideways. Its z of -5 is in front of the labels
		// at -5.1, so traces are drawn over labels where they overlap.
		gl.glTranslatef(offsetX1, 0.0f, -5.0f);

		gl.glRotatef(0, 1, 0, 0);

		gl.glColor4f(r, g, b, a);

		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, DisplayGlyphs.toFloatBuffer(waveVerts));
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

		// Strip k starts at vertex 7k; the 18 strips use all 126 vertices, which is 252 floats.
		gl.glDrawArrays(GL10.GL_LINE_STRIP, 0, 7); // lead I
		gl.glDrawArrays(GL10.GL_LINE_STRIP, 7, 7); // lead II

		gl.glDrawArrays(GL10.GL_LINE_STRIP, 14, 7); // lead III
		gl.glDrawArrays(GL10.GL_LINE_STRIP, 21, 7); // lead aVR

		gl.glDrawArrays(GL10.GL_LINE_STRIP, 28, 7); // lead aVL
		gl.glDrawArrays(GL10.GL_LINE_STRIP, 35, 7); // lead aVF
				
		gl.glDrawArrays(GL10.GL_LINE_STRIP, 42, 7); // lead V1

		gl.glDrawArrays(GL10.GL_LINE_STRIP, 49, 7); // lead V2
		gl.glDrawArrays(GL10.GL_LINE_STRIP, 56, 7); // lead V3

		gl.glDrawArrays(GL10.GL_LINE_STRIP, 63, 7); // lead V4
		gl.glDrawArrays(GL10.GL_LINE_STRIP, 70, 7); // lead V5

		gl.glDrawArrays(GL10.GL_LINE_STRIP, 77, 7); // lead V6
		gl.glDrawArrays(GL10.GL_LINE_STRIP, 84, 7); // lead V3R

		gl.glDrawArrays(GL10.GL_LINE_STRIP, 91, 7); // lead V4R
		gl.glDrawArrays(GL10.GL_LINE_STRIP, 98, 7); // lead V5R

		gl.glDrawArrays(GL10.GL_LINE_STRIP, 105, 7); // lead V7
		gl.glDrawArrays(GL10.GL_LINE_STRIP, 112, 7); // lead V8

		gl.glDrawArrays(GL10.GL_LINE_STRIP, 119, 7); // lead V9

		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);

		gl.glFinish();
		// Moves by exactly one segment width (6*speed), so the next segment's first point, taken
		// from leadSamples, lands on this segment's last point.
		offsetX1 = offsetX1 + speed * 6.0F;
		if (offsetX1 >= 10.12F)
			offsetX1 = -9.0F;
	}

	/*
	 * drawLeadRow( gl Boolean isUpper ) draw wavelets
	 */
	public void drawLeadRow(GL10 gl, Boolean isUpper) {
		// Two-column variant: leads 0 to 5 scroll in the left half with offsetX1 (from -9 up to
		// -0.3), and leads 6 to 11 in the right half with offsetX3 (from 1.3 up to 10.0). Each
		// call draws and moves one column only. Example with speed 0.1: each half takes 15
		// segments before it wraps.
		gl.glLoadIdentity();

		if (isUpper)
			gl.glTranslatef(offsetX1, 0.0f, -5.0f);
		else
			gl.glTranslatef(offsetX3, 0.0f, -5.0f);

		gl.glRotatef(0, 1, 0, 0);

		gl.glColor4f(r, g, b, a);

		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, DisplayGlyphs.toFloatBuffer(waveVerts));
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

		if (isUpper) {
			gl.glDrawArrays(GL10.GL_LINE_STRIP, 0, 7); // lead I
			gl.glDrawArrays(GL10.GL_LINE_STRIP, 7, 7); // lead II
	
			gl.glDrawArrays(GL10.GL_LINE_STRIP, 14, 7); // lead III
			gl.glDrawArrays(GL10.GL_LINE_STRIP, 21, 7); // lead aVR
	
			gl.glDrawArrays(GL10.GL_LINE_STRIP, 28, 7); // lead aVL
			gl.glDrawArrays(GL10.GL_LINE_STRIP, 35, 7); // lead aVF
		} else {
			gl.glDrawArrays(GL10.GL_LINE_STRIP, 42, 7); // lead V1
	
			gl.glDrawArrays(GL10.GL_LINE_STRIP, 49, 7); // lead V2
			gl.glDrawArrays(GL10.GL_LINE_STRIP, 56, 7); // lead V3
	
			gl.glDrawArrays(GL10.GL_LINE_STRIP, 63, 7); // lead V4
			gl.glDrawArrays(GL10.GL_LINE_STRIP, 70, 7); // lead V5
	
			gl.glDrawArrays(GL10.GL_LINE_STRIP, 77, 7); // lead V6
		}
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);

		gl.glFinish();
		if (isUpper) {
			offsetX1 = offsetX1 + speed * 6.0F;
			if (offsetX1 >= -0.3F)
				offsetX1 = -9.0F;
		}
		else {
			offsetX3 = offsetX3 + speed * 6.0F;
			if (offsetX3 >= 10.0F)
				offsetX3 = 1.3F;
		}
	}

	/*
	 * drawLeadPair( gl int halfIndex ) draw upper or lower wavelets, or the single lead strip
	 */
	public void drawLeadPair(GL10 gl, int halfIndex) {
		// halfIndex 0 and 1 behave like the upper and lower columns of drawLeadRow. halfIndex 2
		// draws the single-lead strip from cursorVerts in blue, sweeping the full width with
		// offsetX5 from -9 until it reaches 10.0. Any other value draws nothing and moves no
		// offset. Both float buffers are built on every call, whichever one is used.
		gl.glLoadIdentity();


		gl.glRotatef(0, 1, 0, 0);

		gl.glColor4f(r, g, b, a);

		FloatBuffer waveBuffer = DisplayGlyphs.toFloatBuffer(waveVerts);
		FloatBuffer cursorBuffer = DisplayGlyphs.toFloatBuffer(cursorVerts);

		if (halfIndex == 0) {
			gl.glTranslatef(offsetX1, 0.0f, -5.0f);
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, waveBuffer);
		} else if (halfIndex == 1) {
			gl.glTranslatef(offsetX3, 0.0f, -5.0f);
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, waveBuffer);
		} else if (halfIndex == 2) {
			gl.glColor4f(0.0F, 0.0F, 1.0F, 1.0F); // blue for the single lead
			gl.glTranslatef(offsetX5, 0.0f, -5.0f);
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, cursorBuffer);
		}

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

		if (halfIndex == 0) {
			gl.glDrawArrays(GL10.GL_LINE_STRIP, 0, 7); // lead I
			gl.glDrawArrays(GL10.GL_LINE_STRIP, 7, 7); // lead II
	
			gl.glDrawArrays(GL10.GL_LINE_STRIP, 14, 7); // lead III
			gl.glDrawArrays(GL10.GL_LINE_STRIP, 21, 7); // lead aVR
	
			gl.glDrawArrays(GL10.GL_LINE_STRIP, 28, 7); // lead aVL
			gl.glDrawArrays(GL10.GL_LINE_STRIP, 35, 7); // lead aVF
		} else if (halfIndex == 1) {
			gl.glDrawArrays(GL10.GL_LINE_STRIP, 42, 7); // lead V1

			gl.glDrawArrays(GL10.GL_LINE_STRIP, 49, 7); // lead V2
			gl.glDrawArrays(GL10.GL_LINE_STRIP, 56, 7); // lead V3

			gl.glDrawArrays(GL10.GL_LINE_STRIP, 63, 7); // lead V4
			gl.glDrawArrays(GL10.GL_LINE_STRIP, 70, 7); // lead V5

			gl.glDrawArrays(GL10.GL_LINE_STRIP, 77, 7); // lead V6
		} else if (halfIndex == 2) {
			gl.glDrawArrays(GL10.GL_LINE_STRIP, 0, 7);
		}

		gl.glColor4f(0.0F, 1.0F, 0.0F, 1.0F);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);

		gl.glFinish();
		if (halfIndex == 0) {
			offsetX1 = offsetX1 + speed * 6.0F;
			if (offsetX1 >= -0.3F)
				offsetX1 = -9.0F;
		}
		else if (halfIndex == 1) {
			offsetX3 = offsetX3 + speed * 6.0F;
			if (offsetX3 >= 10.0F)
				offsetX3 = 1.3F;
		} else if (halfIndex == 2) {
			offsetX5 = offsetX5 + speed * 6.0F;
			if (offsetX5 >= 10.0F)
				offsetX5 = -9.0F;
		}
	}

	/*
	 * drawLeadSweep( gl int halfIndex ) draw full sweep
	 */
	public void drawLeadSweep(GL10 gl, int halfIndex) {
		// Full-width sweep of one group of six leads: halfIndex 0 draws leads 0 to 5, and any
		// other value draws leads 6 to 11. Both use offsetX1 with the same -9 to 10.12 wrap as
		// drawTrace, so calling it for both groups in one frame moves offsetX1 twice.
		gl.glLoadIdentity();

		gl.glTranslatef(offsetX1, 0.0f, -5.0f);

		gl.glRotatef(0, 1, 0, 0);

		gl.glColor4f(r, g, b, a);

		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, DisplayGlyphs.toFloatBuffer(waveVerts));
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

		if (halfIndex == 0) {
			gl.glDrawArrays(GL10.GL_LINE_STRIP, 0, 7); // lead I
			gl.glDrawArrays(GL10.GL_LINE_STRIP, 7, 7); // lead II
	
			gl.glDrawArrays(GL10.GL_LINE_STRIP, 14, 7); // lead III
			gl.glDrawArrays(GL10.GL_LINE_STRIP, 21, 7); // lead aVR
	
			gl.glDrawArrays(GL10.GL_LINE_STRIP, 28, 7); // lead aVL
			gl.glDrawArrays(GL10.GL_LINE_STRIP, 35, 7); // lead aVF
		} else {
			gl.glDrawArrays(GL10.GL_LINE_STRIP, 42, 7); // lead V1
	
			gl.glDrawArrays(GL10.GL_LINE_STRIP, 49, 7); // lead V2
			gl.glDrawArrays(GL10.GL_LINE_STRIP, 56, 7); // lead V3
	
			gl.glDrawArrays(GL10.GL_LINE_STRIP, 63, 7); // lead V4
			gl.glDrawArrays(GL10.GL_LINE_STRIP, 70, 7); // lead V5
	
			gl.glDrawArrays(GL10.GL_LINE_STRIP, 77, 7); // lead V6
		}
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);

		gl.glFinish();

		offsetX1 = offsetX1 + speed * 6.0F;
		if (offsetX1 >= 10.12F)
			offsetX1 = -9.0F;
	}
	
	/**
	 * Draws the leftMarker rectangle in black at a fixed translation of -10.5. It moves no offset, so
	 * repeated calls paint the same place.
	 */
	public void drawFixedLabels(GL10 gl) {
		gl.glLoadIdentity();

		gl.glTranslatef(-10.5f, 0.0f, -5.0f);

		gl.glRotatef(0, 1, 0, 0);

		gl.glColor4f(0, 0, 0, 0);

		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, DisplayGlyphs.toFloatBuffer(leftMarker));
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDrawArrays(GL10.GL_TRIANGLES, 0, 3);
		gl.glDrawArrays(GL10.GL_TRIANGLES, 3, 3);

		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);

		gl.glFinish();

	}

	/**
	 * Paints the black pointer band centred on offsetX2 and moves offsetX2 in step with offsetX1;
	 * it wraps 0.4 past the trace's wrap to 0.4 past its restart, so both wrap in the same frame.
	 * Because frames are not cleared, this band covers the previous sweep's trace just ahead of
	 * the new segment. With speed 0.1 the band spans offsetX2 ± 0.6 and the segment spans offsetX1
	 * ± 0.3. With the 0.4 lead, the band starts 0.2 right of the segment centre.
	 */
	public void drawScrollLabels(GL10 gl) {
		gl.glLoadIdentity();

		gl.glTranslatef(offsetX2, 0.0f, -5.0f);

		gl.glRotatef(0, 1, 0, 0);

		gl.glColor4f(0, 0, 0, 0);

		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, DisplayGlyphs.toFloatBuffer(pointer));
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDrawArrays(GL10.GL_TRIANGLES, 0, 3);
		gl.glDrawArrays(GL10.GL_TRIANGLES, 3, 3);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);

		gl.glFinish();

		offsetX2 = offsetX2 + speed * 6.0F;
		if (offsetX2 >= 10.52F)
			offsetX2 = -8.6F;
	}
	
	/*
	 * drawLabelRow( gl boolean isUpper )
	 * round trip for label row
	 */
	public void drawLabelRow(GL10 gl, boolean isUpper) {
		// Band counterpart of drawLeadRow. offsetX2 serves the left column and wraps at 0.1 back
		// to -8.6; offsetX4 serves the right column and wraps at 10.4 back to 1.7, each 0.4 ahead
		// of its column's wrap and restart. Each call moves only the chosen offset, so it keeps
		// pace with the matching drawLeadRow column only when both are called once per frame.
		gl.glLoadIdentity();

		if (isUpper)
			gl.glTranslatef(offsetX2, 0.0f, -5.0f);
		else
			gl.glTranslatef(offsetX4, 0.0f, -5.0f);

		gl.glRotatef(0, 1, 0, 0);

		gl.glColor4f(0, 0, 0, 0);

		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, DisplayGlyphs.toFloatBuffer(pointer));
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDrawArrays(GL10.GL_TRIANGLES, 0, 3);
		gl.glDrawArrays(GL10.GL_TRIANGLES, 3, 3);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);

		gl.glFinish();

		if (isUpper) {
			offsetX2 = offsetX2 + speed * 6.0F;
			if (offsetX2 >= 0.1F)
				offsetX2 = -8.6F;
		} else {
			offsetX4 = offsetX4 + speed * 6.0F;
			if (offsetX4 >= 10.4F)
				offsetX4 = 1.7F;  
		}
	}

	/*
	 * drawLabelTrack( gl int halfIndex ) label cover for the upper, lower or single row
	 */
	public void drawLabelTrack(GL10 gl, int halfIndex) {
		// Band counterpart of drawLeadPair. halfIndex 0 and 1 draw pointerA at offsetX2 or
		// offsetX4; halfIndex 2 draws pointerB at offsetX6, so the lower strip is covered apart
		// from the columns above it. offsetX6 starts 0.4 ahead of offsetX5 (-8.6 against -9.0),
		// the same gap as the other pairs.
		gl.glLoadIdentity();

		gl.glRotatef(0, 1, 0, 0);

		gl.glColor4f(0, 0, 0, 0);
		
		FloatBuffer pa = DisplayGlyphs.toFloatBuffer(pointerA);
		FloatBuffer pb = DisplayGlyphs.toFloatBuffer(pointerB);

		// Vertex arrays are enabled before a pointer is chosen; the draw calls below use whichever
		// buffer the branch set.
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		
		if (halfIndex == 0) {
			gl.glTranslatef(offsetX2, 0.0f, -5.0f);
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, pa);
		} else if (halfIndex == 1) {
			gl.glTranslatef(offsetX4, 0.0f, -5.0f);
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, pa);
		} else if (halfIndex == 2) {
			gl.glTranslatef(offsetX6, 0.0f, -5.0f);
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, pb);
		}
		
		gl.glDrawArrays(GL10.GL_TRIANGLES, 0, 3);
		gl.glDrawArrays(GL10.GL_TRIANGLES, 3, 3);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);

		gl.glFinish();

		if (halfIndex == 0) {
			offsetX2 = offsetX2 + speed * 6.0F;
			if (offsetX2 >= 0.1F)
				offsetX2 = -8.6F;
		} else if (halfIndex == 1) {
			offsetX4 = offsetX4 + speed * 6.0F;
			if (offsetX4 >= 10.4F)
				offsetX4 = 1.7F;  
		} else if (halfIndex == 2) {
			offsetX6 = offsetX6 + speed * 6.0F;
			if (offsetX6 >= 10.4F)
				offsetX6 = -8.6F;
		}
	}

	/**
	 * Runs on every size change, including the first one after creation. It resets the GL state,
	 * detects the GPU, derives the vertical gain, puts every offset at its start, sets the
	 * projection and restarts the warm-up. Setting needsRedraw makes the next drawn frame clear the
	 * screen and redraw the labels.
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		initGl(gl);
        // Vendor and renderer strings are compared exactly, except the Nexell check, which uses
        // contains.
        String vendor = gl.glGetString(GL10.GL_VENDOR);

        if (vendor.equals("Qualcomm")) {
            isQualcomm = true;
            String renderer = gl.glGetString(GL10.GL_RENDERER);
            // The first list turns useExtension on and the second turns it off; the comparison is
            // exact, so any other spelling matches neither.
            if (renderer.equals("Adreno (TM) 305") ||
                    renderer.equals("Adreno (TM) 306") ||
                    renderer.equals("Adreno (TM) 320") ||
                    renderer.equals("Adreno (TM) 330") ||
                    renderer.equals("Adreno (TM) 302") ||
                    renderer.equals("Adreno (TM) 304") ||
                    renderer.equals("Adreno (TM) 308"))
                useExtension = true;
            else if (renderer.equals("Adreno (TM) 405") ||
                    renderer.equals("Adreno (TM) 406") ||
                    renderer.equals("Adreno (TM) 418") ||
                    renderer.equals("Adreno (TM) 420") ||
                    renderer.equals("Adreno (TM) 430") ||
                    renderer.equals("Adreno (TM) 505") ||
                    renderer.equals("Adreno (TM) 506") ||
                    renderer.equals("Adreno (TM) 510") ||
                    renderer.equals("Adreno (TM) 530") ||
                    renderer.equals("Adreno (TM) 540"))
                useExtension = false;
        } else
            isQualcomm = false;
        // Runs on every surface change, not only the first, for these vendor strings; other
        // vendors skip the call.
        if (vendor.equals("ARM") || vendor.equals("NVIDIA Corporation") ||
                vendor.equals("Qualcomm") || vendor.equals("Intel") ||
                vendor.contains("Nexell") || vendor.equals("Imagination Technologies"))
            GLJNILIB.setPreserveAttrib();

        mWidth = width;
        mHeight = height;
        // A height-to-width ratio below 1 means a landscape surface.
        aspectRatio = ( (float) mHeight ) / ( (float) mWidth );
        // Landscape example at 1920x1080: 1.708 * (1920*1340) / (1080*2048) = 1.708 * 1.1632,
        // about 1.987. The result scales every sample's height, so a wider surface draws taller
        // traces. A height of 0 makes this infinite, because float division does not throw.
        if (aspectRatio < 1.0F) { // Landscape Mode
            aspectRatio = 1.708F;
            aspectRatio = aspectRatio * ( (float) mWidth * 1340.0F ) / ( (float) mHeight * 2048.0f );
        }
        else { // Portrait Mode
        	// Portrait example at 1080x1920: 1.0 * (1080*1852) / (1920*1536) gives about 0.678.
        	aspectRatio = 1.0F;
        	aspectRatio = aspectRatio * ( (float) mWidth * 1852.0F ) / ( (float) mHeight * 1536.0f );
        }
        
        Log.e("w+h", ""+mWidth+"+"+mHeight);

		offsetX1 = -9.0F; // upper trace
		// The -10.5 set here does not survive: the label redraw in onDrawFrame, forced by needsRedraw
		// below, moves offsetX2 to -8.6 before any band is drawn.
		offsetX2 = -10.5F; // labels
		offsetX3 = 1.3F; // lower trace
		offsetX4 = 1.7F; // lower labels
		offsetX5 = -9.0F; // single wave
		offsetX6 = -8.6F; // single label

		needsRedraw = true;
		gl.glViewport(0, 0, width, height);

		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();

		// The visible area grows with distance. At z -5 the half-width is 2.05*5 = 10.25 and the
		// half-height 1*5 = 5, so a sweep from -9 to just under 10.12 and baselines within ±4.675
		// stay on screen.
		gl.glFrustumf(-2.05f, 2.05f, -1.0f, 1.0f, 1.0f, 10.0f);

		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		
		// Restarting the counter makes the next frames go through the warm-up again before tracing
		// resumes.
		frameCount = 0;
	}

	/**
	 * Sets the GL state once per new context. onSurfaceChanged applies the same settings again
	 * through initGl, so a change here must be made there too.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		needsRedraw = true;
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		Log.e("MyRenderer", "onSurfaceCreated");
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
		gl.glShadeModel(GL10.GL_SMOOTH);
		gl.glClearColor(0.0f, 0.0f, 0.0f, 0);
		gl.glClearDepthf(1.0f);
		// Width in pixels for every trace line strip.
		gl.glLineWidth( 1.75F ); 
		
		// With LEQUAL, a later draw at the same depth replaces an earlier one, which the
		// band-then-trace order relies on.
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glDepthFunc(GL10.GL_LEQUAL);
		
		gl.glEnable(GL10.GL_LINE_SMOOTH);
		gl.glHint(GL10.GL_LINE_SMOOTH_HINT, GL10.GL_NICEST);
	}

	/**
	 * Applies the same state as onSurfaceCreated and clears the screen at every surface change.
	 */
	public void initGl(GL10 gl) {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		Log.e("MyRenderer", "onSet");
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
		gl.glShadeModel(GL10.GL_SMOOTH);
		gl.glClearColor(0.0f, 0.0f, 0.0f, 0); // background black
		gl.glClearDepthf(1.0f); // depth buffer
		gl.glLineWidth( 1.75F ); 
		
		gl.glEnable(GL10.GL_DEPTH_TEST); 
		gl.glDepthFunc(GL10.GL_LEQUAL);
		gl.glEnable(GL10.GL_LINE_SMOOTH);
		gl.glHint(GL10.GL_LINE_SMOOTH_HINT, GL10.GL_NICEST);
	}

	// Rescale the x coordinates of all vertex arrays to the new speed
	public void resetWaveBuffers() {
		// speed changes only here, so the x coordinates and the offset step in the draw methods
		// always use the same value.
		speed = pendingSpeed;
		// Steps through the 18 strips of 14 floats each, 252 in all. The odd indices are y values
		// and are left alone, and i+6, the middle point's x, stays 0 at any speed. Example with
		// speed 0.2: a strip's x values become -0.6, -0.4, -0.2, 0, 0.2, 0.4 and 0.6.
		for (int i = 0; i < 252; i = i + 14) {
			waveVerts[i] = -3.0F * speed;
			waveVerts[i + 2] = -2.0F * speed;
			waveVerts[i + 4] = -speed;
			waveVerts[i + 8] = speed;
			waveVerts[i + 10] = 2.0F * speed;
			waveVerts[i + 12] = 3.0F * speed;
		}

		cursorVerts[0] = -3.0F * speed;
		cursorVerts[2] = -2.0F * speed;
		cursorVerts[4] = -speed;
		cursorVerts[8] = speed;
		cursorVerts[10] = 2.0F * speed;
		cursorVerts[12] = 3.0F * speed;
	
		// Only the even (x) entries of the three band arrays are rescaled; their y extents stay
		// fixed.
		pointer[0] = -6.0F * speed;
		pointer[2] = 6.0F * speed;
		pointer[4] = 6.0F * speed;
		pointer[6] = -6.0F * speed;
		pointer[8] = 6.0F * speed;
		pointer[10] = -6.0F * speed;
		
		pointerA[0] = -6.0F * speed;
		pointerA[2] = 6.0F * speed;
		pointerA[4] = 6.0F * speed;
		pointerA[6] = -6.0F * speed;
		pointerA[8] = 6.0F * speed;
		pointerA[10] = -6.0F * speed;
		
		pointerB[0] = -6.0F * speed;
		pointerB[2] = 6.0F * speed;
		pointerB[4] = 6.0F * speed;
		pointerB[6] = -6.0F * speed;
		pointerB[8] = 6.0F * speed;
		pointerB[10] = -6.0F * speed;

	}
	
	/**
	 * processSamples rereads this field on each pass, so a new queue is used from its next row,
	 * and null makes it stop waiting before the next row.
	 */
	public void setSampleQueue(ConcurrentLinkedQueue<Short> queue) {
		this.queue = queue;
	}
	
	/**
	 * Turning on also sets needsRedraw, so the first frame clears and redraws the labels. Turning off
	 * makes onDrawFrame return at once and ends any wait in processSamples.
	 */
	public void setRunning(boolean value) {
		running = value;
		needsRedraw = value;
	}
}
