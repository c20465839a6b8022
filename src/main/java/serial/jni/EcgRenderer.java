/*
 * Draws 15 scrolling waveform strips with text labels on an OpenGL ES 1.x surface, fed by 16-bit
 * samples from a shared queue. On each frame, onDrawFrame compares the current DisplayGlyphs
 * settings with cached copies, redraws the labels when they change, then calls updateWaveform,
 * which blocks in fillSamples until six rows of 15 samples are polled and turns them into 2D
 * vertices. drawSweepMarker then draws a black block ahead of the write position, and drawWaves
 * draws the new segment, each advancing its own x offset. setSampleQueue and setRunning must be
 * called before anything is drawn, and onSurfaceChanged resets the sweep positions and the
 * start-up frame counter.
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

public class EcgRenderer implements GLSurfaceView.Renderer {
	/**
	 * Set by setting changes, surface callbacks and setRunning, and cleared once all 15 labels are
	 * drawn, so the screen is cleared and relabelled once per change rather than every frame.
	 */
	private Boolean needsRedraw = true;
	/**
	 * Holds the latest DisplayGlyphs.getCursorX() value, and onDrawFrame branches on whether it is
	 * zero.
	 */
	private int leadState = DisplayGlyphs.getCursorX();
	private GLJNILIB nativeLib; 
	/**
	 * Message code posted to GLView.msg once, when frameCount reaches refreshInterval.
	 */
	public static final int MSG_REFRESH = 0x7000;
	// 有没有高通GPU
	private boolean qualcommGpu;
	// 是否使用高通GPU 
	private boolean qcomEnabled;
	/**
	 * Cached copy of DisplayGlyphs.isReady(), so that a change in it also forces a redraw.
	 */
	private boolean displayFlag = false;  
	/**
	 * Current x translation of the waveform segment, which steps by 6*gridSpacing per frame and
	 * wraps from 10.12 or more back to -9.0.
	 */
	private float sweepX;
	/**
	 * Current x translation of the blanking block drawn before each segment; it steps and wraps
	 * like sweepX but is reset to -8.6 on redraw, so it starts 0.4 units ahead of the waves.
	 */
	private float sweepOffset;
	/**
	 * Vertical distance per lead step: lead k sits at (14 - 2k) * 0.325, so lead 0 is at 4.55 and
	 * lead 14 at -4.55.
	 */
	private final float lineSpacing = 0.325f;
	/**
	 * gridSpacing is the applied horizontal unit and targetGridSpacing the value last read from
	 * DisplayGlyphs; updateWaveform copies target into gridSpacing through updateSpacing when they
	 * differ.
	 */
	private float gridSpacing = DisplayGlyphs.getLineWidth();
	private float targetGridSpacing = DisplayGlyphs.getLineWidth();
	/**
	 * Amplitude scale used for leads 0 to 5; xScale and its target are always set together in
	 * onDrawFrame.
	 */
	private float xScale = DisplayGlyphs.getShadowScale();  
	private float targetXScale = DisplayGlyphs.getShadowScale(); 
	/**
	 * Amplitude scale used for leads 6 to 14.
	 */
	private float yScale = DisplayGlyphs.getGlowSize(); 
	private float targetYScale = DisplayGlyphs.getGlowSize(); 
	/**
	 * Constant subtracted from every y value, shifting all strips down by 0.05.
	 */
	private final float yPadding = 0.05f;
	/**
	 * Six rows of 15 values, row r holding one sample per lead at index 15*r + lead, so each lead
	 * gets six new points per frame.
	 */
	private short[] samples = new short[90]; 
	private final int samplesPerRow = 15;
	/**
	 * Last row of the previous frame, one per lead; it becomes point 0 of the next segment so
	 * consecutive segments join.
	 */
	private short[] lastRowSamples = new short[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }; 
	private int viewWidth;
	private int viewHeight; 
	/**
	 * Two triangles covering x from -10.5 to -9.0 and y from -6 to 6, used only by
	 * drawCalibration.
	 */
	private float[] leftMarker = new float[] { -10.5f, 6.0f,
			-9.0f, 6.0f, -9.0f, -6.0f,
			-10.5f, 6.0f, -9.0f, -6.0f,
			-10.5f, -6.0f };
  /**
   * Built in the constructor from gridSpacing: a 12*gridSpacing wide quad (two triangles) spanning
   * y from -6 to 6.
   */
  private float[] sweepMarker;
	/**
	 * 15 leads times 7 points times (x, y) gives 210 floats; lead k starts at index 14k, with x at
	 * even and y at odd offsets.
	 */
	private float[] waveVertices;
	/**
	 * Receives the texture name generated for each label in drawLabel; it is reused and
	 * overwritten on every call.
	 */
	private int[] textureIds = new int[1];
	private FloatBuffer vertexBuffer;
	private FloatBuffer texCoordBuffer;
	/**
	 * Indexed by the same number passed to DisplayGlyphs.renderLabel, one label per strip in
	 * top-to-bottom order.
	 */
	private String leadLabels[] = new String[] { "Ⅰ", "Ⅱ", "Ⅲ", "aVR", "aVL",
			"aVF", "V1", "V2", "V3", "V4", "V5", "V6", "V3R", "V4R", "V5R" };
	/**
	 * Counts calls of updateWaveform while running; reset to 0 in onSurfaceChanged, it gates the
	 * start-up frames in onDrawFrame.
	 */
	private int frameCount;
	/**
	 * Serves both as the number of start-up frames and as the sleep in milliseconds during them.
	 */
	private final int refreshInterval = 5;
	/**
	 * Waveform colour applied in drawWaves; setColor replaces all four parts.
	 */
	private float colorRed = 1.0f;
	private float colorGreen = 1.0f;
	private float colorBlue = .2f;
	private float colorAlpha = 1.0f;
	/**
	 * Extra y multiplier for every sample; onSurfaceChanged leaves it at 1.0.
	 */
	private float aspectScale;
	/**
	 * Supplied through setSampleQueue; the concurrent queue type lets a producer on another thread
	 * add while the GL thread polls.
	 */
	private ConcurrentLinkedQueue<Short> sampleQueue;
	/**
	 * When false, onDrawFrame returns at once and fillSamples stops waiting.
	 */
	private volatile boolean running;
	/**
	 * Sleeps the GL thread for s milliseconds; an interrupt is printed and then ignored, so the
	 * frame continues.
	 */
	private void pause(int s) {
		try {
			Thread.sleep(s);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills samples row by row from the queue, spinning while the queue is empty and running is
	 * true, and returns early only if running goes false or the queue is null.
	 */
	private void fillSamples() {
		Short value;
		int i = 0;
		// Waits until each row of samples has been taken from the queue
		while ((i < 90 / samplesPerRow) && running) {
			if (sampleQueue != null && !sampleQueue.isEmpty()) {
				// A failed poll at j > 0 steps j back so the same slot is retried, but a failed
				// poll at j == 0 moves on and leaves that slot holding its previous value.
				for (int j = 0; (j < samplesPerRow) && running; j++) {
					if ((value = sampleQueue.poll()) != null) {
						samples[samplesPerRow * i + j] = value;
					} else if (j > 0) {
						j--;
					}
				}
				// A row counts as taken only after its inner loop ends, so six passes fill all 90
				// slots when the queue keeps up.
				i++;
				continue;
			}
			// With no queue set, the outer loop would spin forever, so it ends here and samples
			// keeps its old values.
			if (sampleQueue == null)
				break;
		}

	}

	/**
	 * Renders labelText to a bitmap, uploads it into a newly generated texture and draws it as a
	 * four-vertex triangle strip with three floats per vertex at z = -5.1, just behind the waves
	 * at -5.0. The texture is deleted once drawn.
	 */
	public void drawLabel(GL10 gl, float[] vertices, String labelText, int index) 
	{
		Bitmap textBitmap = DisplayGlyphs.renderLabel(labelText, index);  
		// White modulation, so the texture's own colours show unchanged.
		gl.glColor4f(1, 1, 1, 1); 
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glGenTextures(1, textureIds, 0);  
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, textBitmap, 0);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		// Resets the modelview so the label position comes only from the vertex array and the
		// translate below.
		gl.glLoadIdentity();   
		// Direct buffer in native byte order, four bytes per float, as GL expects for client-side
		// arrays.
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(vertices.length * 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		vertexBuffer = byteBuffer.asFloatBuffer();
		vertexBuffer.put(vertices);
		vertexBuffer.position(0);
		ByteBuffer byteBuffer2 = ByteBuffer
				.allocateDirect(DisplayGlyphs.texCoords.length * 4);
		byteBuffer2.order(ByteOrder.nativeOrder());
		texCoordBuffer = byteBuffer2.asFloatBuffer();
		texCoordBuffer.put(DisplayGlyphs.texCoords);
		texCoordBuffer.position(0);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glTranslatef(0, 0, -5.1f);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisable(GL10.GL_TEXTURE_2D); 
		// Waits for GL to finish with the texture before the bitmap that filled it is recycled.
		gl.glFinish(); 
		gl.glDeleteTextures(1, textureIds, 0);
		if (textBitmap != null && !textBitmap.isRecycled()) {
			textBitmap.recycle();
		}
	}
 
	/**
	 * Runs once per frame on the GL thread: it refreshes cached settings, optionally wraps the
	 * frame in the native start/end calls, redraws labels when needed, and then either waits
	 * through start-up frames or draws the next waveform segment.
	 */
	public void onDrawFrame(GL10 gl) {
		if (!running) {
			return;
		} 
		int cursorX = DisplayGlyphs.getCursorX();
		float lineWidth = DisplayGlyphs.getLineWidth();
		float shadowScale = DisplayGlyphs.getShadowScale(); 
		float glowSize = DisplayGlyphs.getGlowSize();
		boolean ready = DisplayGlyphs.isReady();     
		// Any change in line width, either scale or readiness marks a full redraw; xScale and
		// yScale take effect at once, while the new grid spacing waits for updateWaveform.
		if ((targetGridSpacing != lineWidth) || (targetXScale != shadowScale) || 
				(targetYScale != glowSize) || (displayFlag != ready)) {
			needsRedraw = true;
			targetXScale = shadowScale;
			xScale = targetXScale;
			targetYScale = glowSize;
			yScale = targetYScale;
			targetGridSpacing = lineWidth;
			displayFlag = ready;
		}  
		leadState = cursorX;									  
		// Both flags are set in onSurfaceChanged from the GL vendor and renderer strings; the
		// native call is given the full viewport size.
		if (qualcommGpu && qcomEnabled) {                              
	          GLJNILIB.setStartQcom(0, 0, viewWidth, viewHeight);                  
		} 
		// Branches on the cursor value read above; each branch clears, relabels, pulls samples and
		// then draws or waits.
		if (leadState != 0) {     
			if (needsRedraw) {
				gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
				Log.e("LeadChange", "<->" + leadState);
				// Redraw restarts the waves at -9.0 and the blanking block at -8.6.
				sweepX = -9.0f;
				sweepOffset = -8.6f;  
				drawLabel(gl, DisplayGlyphs.quadU14, leadLabels[0], 0);
				drawLabel(gl, DisplayGlyphs.quadU12, leadLabels[1], 1);
				drawLabel(gl, DisplayGlyphs.quadU10, leadLabels[2], 2);
				drawLabel(gl, DisplayGlyphs.quadU8, leadLabels[3], 3);
				drawLabel(gl, DisplayGlyphs.quadU6, leadLabels[4], 4);
				drawLabel(gl, DisplayGlyphs.quadU4, leadLabels[5], 5);
				drawLabel(gl, DisplayGlyphs.quadU2, leadLabels[6], 6);
				drawLabel(gl, DisplayGlyphs.quadU0, leadLabels[7], 7);
				drawLabel(gl, DisplayGlyphs.quadUNeg2, leadLabels[8], 8);
				drawLabel(gl, DisplayGlyphs.quadUNeg4, leadLabels[9], 9);
				drawLabel(gl, DisplayGlyphs.quadUNeg6, leadLabels[10], 10);
				drawLabel(gl, DisplayGlyphs.quadUNeg8, leadLabels[11], 11);
				drawLabel(gl, DisplayGlyphs.quadUNeg10, leadLabels[12], 12);
				drawLabel(gl, DisplayGlyphs.quadUNeg12, leadLabels[13], 13);
				drawLabel(gl, DisplayGlyphs.quadUNeg14, leadLabels[14], 14);
				needsRedraw = false;
			}		 
			// Blocks until a frame's samples arrive and increments frameCount, so the start-up
			// check below sees the count after this call.
			updateWaveform();
			// With refreshInterval 5, counts 1 to 4 sleep 5 ms without drawing, count 5 posts
			// MSG_REFRESH once, and from 6 onward every frame draws the marker and the waves.
			if (frameCount <= refreshInterval) {  
				  if (frameCount ==refreshInterval)
				  {
					  Log.e("MyRenderer", frameCount+"");
					  Handler handler = GLView.msg;
					  if(handler!=null)
					  handler.obtainMessage(MSG_REFRESH).sendToTarget();
				  } 
				  else 
				  { 
					pause(refreshInterval);
				  }
			} else { 
				// The black block goes down first so it clears the area ahead before the new
				// segment is drawn.
				drawSweepMarker(gl); 
				drawWaves(gl); 
			}
		}     else {
				if (needsRedraw) {
					gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
					Log.e("LeadChange", "<->" + leadState);
					sweepX = -9.0f;
					sweepOffset = -8.6f; 
					drawLabel(gl, DisplayGlyphs.quadU14, leadLabels[0], 0);
					drawLabel(gl, DisplayGlyphs.quadU12, leadLabels[1], 1);
					drawLabel(gl, DisplayGlyphs.quadU10, leadLabels[2], 2);
					drawLabel(gl, DisplayGlyphs.quadU8, leadLabels[3], 3);
					drawLabel(gl, DisplayGlyphs.quadU6, leadLabels[4], 4);
					drawLabel(gl, DisplayGlyphs.quadU4, leadLabels[5], 5);
					drawLabel(gl, DisplayGlyphs.quadU2, leadLabels[6], 6);
					drawLabel(gl, DisplayGlyphs.quadU0, leadLabels[7], 7);
					drawLabel(gl, DisplayGlyphs.quadUNeg2, leadLabels[8], 8);
					drawLabel(gl, DisplayGlyphs.quadUNeg4, leadLabels[9], 9);
					drawLabel(gl, DisplayGlyphs.quadUNeg6, leadLabels[10], 10);
					drawLabel(gl, DisplayGlyphs.quadUNeg8, leadLabels[11], 11);
					drawLabel(gl, DisplayGlyphs.quadUNeg10, leadLabels[12], 12);
					drawLabel(gl, DisplayGlyphs.quadUNeg12, leadLabels[13], 13);
					drawLabel(gl, DisplayGlyphs.quadUNeg14, leadLabels[14], 14);
					needsRedraw = false;
				}		 
				// Same start-up gating and drawing as in the non-zero branch.
				updateWaveform();
				if (frameCount <= refreshInterval) {  
					  if (frameCount ==refreshInterval)
					  {
						  Log.e("MyRenderer", frameCount+"");
						  Handler handler = GLView.msg;
						  if(handler!=null)
						  handler.obtainMessage(MSG_REFRESH).sendToTarget();
					  } 
					  else 
					  { 
						pause(refreshInterval);
					  }
				} else { 
					drawSweepMarker(gl);
					drawWaves(gl); 
				} 
		 }  
	     // Closes the native bracket; unlike the start call it checks only qcomEnabled.
	     if (qcomEnabled) {
				GLJNILIB.setEndQcom();
		} 
	}
	
	/**
	 * Converts the new samples into the y values of all 15 strips; point 0 of each strip uses the
	 * previous frame's last sample, and points 1 to 6 use rows 0 to 5.
	 */
	public void updateWaveform() {
		// Holds the same array as lastRowSamples, so it must be read before the copy at the end of
		// this method overwrites it.
		short[] oldSamples = lastRowSamples;
		if (running) {
			fillSamples();
			frameCount++;
		}
		// Lead 0, y = sample * xScale * aspectScale + 4.55 - 0.05; a zero sample lands at 4.5.
		waveVertices[1] = ((oldSamples[0] * xScale) * aspectScale) + 14*lineSpacing  - yPadding;
		waveVertices[3] = ((samples[0] * xScale) * aspectScale) + 14*lineSpacing - yPadding;
		waveVertices[5] = ((samples[samplesPerRow * 1] * xScale) * aspectScale) + 14*lineSpacing - yPadding;
		waveVertices[7] = ((samples[samplesPerRow * 2] * xScale) * aspectScale) + 14*lineSpacing - yPadding;
		waveVertices[9] = ((samples[samplesPerRow * 3] * xScale) * aspectScale) + 14*lineSpacing - yPadding;
		waveVertices[11] = ((samples[samplesPerRow * 4] * xScale) * aspectScale) + 14*lineSpacing - yPadding;
		waveVertices[13] = ((samples[samplesPerRow * 5] * xScale) * aspectScale) + 14*lineSpacing - yPadding;

		waveVertices[15] = ((oldSamples[1] * xScale) * aspectScale) + 12*lineSpacing - yPadding;
		waveVertices[17] = ((samples[samplesPerRow * 0 + 1] * xScale) * aspectScale) + 12*lineSpacing - yPadding;
		waveVertices[19] = ((samples[samplesPerRow * 1 + 1] * xScale) * aspectScale) + 12*lineSpacing - yPadding;
		waveVertices[21] = ((samples[samplesPerRow * 2 + 1] * xScale) * aspectScale) + 12*lineSpacing - yPadding;
		waveVertices[23] = ((samples[samplesPerRow * 3 + 1] * xScale) * aspectScale) + 12*lineSpacing - yPadding;
		waveVertices[25] = ((samples[samplesPerRow * 4 + 1] * xScale) * aspectScale) + 12*lineSpacing - yPadding;
		waveVertices[27] = ((samples[samplesPerRow * 5 + 1] * xScale) * aspectScale) + 12*lineSpacing - yPadding;

		waveVertices[29] = ((oldSamples[2] * xScale) * aspectScale) + 10*lineSpacing - yPadding;
		waveVertices[31] = ((samples[samplesPerRow * 0 + 2] * xScale) * aspectScale) + 10*lineSpacing - yPadding;
		waveVertices[33] = ((samples[samplesPerRow * 1 + 2] * xScale) * aspectScale) + 10*lineSpacing - yPadding;
		waveVertices[35] = ((samples[samplesPerRow * 2 + 2] * xScale) * aspectScale) + 10*lineSpacing - yPadding;
		waveVertices[37] = ((samples[samplesPerRow * 3 + 2] * xScale) * aspectScale) + 10*lineSpacing - yPadding;
		waveVertices[39] = ((samples[samplesPerRow * 4 + 2] * xScale) * aspectScale) + 10*lineSpacing - yPadding;
		waveVertices[41] = ((samples[samplesPerRow * 5 + 2] * xScale) * aspectScale) + 10*lineSpacing - yPadding;

		waveVertices[43] = ((oldSamples[3] * xScale) * aspectScale) + 8*lineSpacing - yPadding;
		waveVertices[45] = ((samples[samplesPerRow * 0 + 3] * xScale) * aspectScale) + 8*lineSpacing - yPadding;
		waveVertices[47] = ((samples[samplesPerRow * 1 + 3] * xScale) * aspectScale) + 8*lineSpacing - yPadding;
		waveVertices[49] = ((samples[samplesPerRow * 2 + 3] * xScale) * aspectScale) + 8*lineSpacing - yPadding;
		waveVertices[51] = ((samples[samplesPerRow * 3 + 3] * xScale) * aspectScale) + 8*lineSpacing - yPadding;
		waveVertices[53] = ((samples[samplesPerRow * 4 + 3] * xScale) * aspectScale) + 8*lineSpacing - yPadding;
		waveVertices[55] = ((samples[samplesPerRow * 5 + 3] * xScale) * aspectScale) + 8*lineSpacing - yPadding;

		waveVertices[57] = ((oldSamples[4] * xScale) * aspectScale) + 6*lineSpacing - yPadding;
		waveVertices[59] = ((samples[samplesPerRow * 0 + 4] * xScale) * aspectScale) + 6*lineSpacing - yPadding;
		waveVertices[61] = ((samples[samplesPerRow * 1 + 4] * xScale) * aspectScale) + 6*lineSpacing - yPadding;
		waveVertices[63] = ((samples[samplesPerRow * 2 + 4] * xScale) * aspectScale) + 6*lineSpacing - yPadding;
		waveVertices[65] = ((samples[samplesPerRow * 3 + 4] * xScale) * aspectScale) + 6*lineSpacing - yPadding;
		waveVertices[67] = ((samples[samplesPerRow * 4 + 4] * xScale) * aspectScale) + 6*lineSpacing - yPadding;
		waveVertices[69] = ((samples[samplesPerRow * 5 + 4] * xScale) * aspectScale) + 6*lineSpacing - yPadding;

		waveVertices[71] = ((oldSamples[5] * xScale) * aspectScale) + 4*lineSpacing  - yPadding;
		waveVertices[73] = ((samples[samplesPerRow * 0 + 5] * xScale) * aspectScale) + 4*lineSpacing - yPadding;
		waveVertices[75] = ((samples[samplesPerRow * 1 + 5] * xScale) * aspectScale) + 4*lineSpacing - yPadding;
		waveVertices[77] = ((samples[samplesPerRow * 2 + 5] * xScale) * aspectScale) + 4*lineSpacing - yPadding;
		waveVertices[79] = ((samples[samplesPerRow * 3 + 5] * xScale) * aspectScale) + 4*lineSpacing - yPadding;
		waveVertices[81] = ((samples[samplesPerRow * 4 + 5] * xScale) * aspectScale) + 4*lineSpacing - yPadding;
		waveVertices[83] = ((samples[samplesPerRow * 5 + 5] * xScale) * aspectScale) + 4*lineSpacing - yPadding;

		// From lead 6 onward the amplitude scale switches from xScale to yScale.
		waveVertices[85] = ((oldSamples[6] * yScale) * aspectScale) + 2*lineSpacing - yPadding;
		waveVertices[87] = ((samples[samplesPerRow * 0 + 6] * yScale) * aspectScale) + 2*lineSpacing - yPadding;
		waveVertices[89] = ((samples[samplesPerRow * 1 + 6] * yScale) * aspectScale) + 2*lineSpacing - yPadding;
		waveVertices[91] = ((samples[samplesPerRow * 2 + 6] * yScale) * aspectScale) + 2*lineSpacing - yPadding;
		waveVertices[93] = ((samples[samplesPerRow * 3 + 6] * yScale) * aspectScale) + 2*lineSpacing - yPadding;
		waveVertices[95] = ((samples[samplesPerRow * 4 + 6] * yScale) * aspectScale) + 2*lineSpacing - yPadding;
		waveVertices[97] = ((samples[samplesPerRow * 5 + 6] * yScale) * aspectScale) + 2*lineSpacing - yPadding;

		// Lead 7 sits on the zero line, so a zero sample gives y = -0.05.
		waveVertices[99] = ((oldSamples[7] * yScale) * aspectScale) + 0*lineSpacing - yPadding;
		waveVertices[101] = ((samples[samplesPerRow * 0 + 7] * yScale) * aspectScale) + 0*lineSpacing - yPadding;
		waveVertices[103] = ((samples[samplesPerRow * 1 + 7] * yScale) * aspectScale) + 0*lineSpacing - yPadding;
		waveVertices[105] = ((samples[samplesPerRow * 2 + 7] * yScale) * aspectScale) + 0*lineSpacing - yPadding;
		waveVertices[107] = ((samples[samplesPerRow * 3 + 7] * yScale) * aspectScale) + 0*lineSpacing - yPadding;
		waveVertices[109] = ((samples[samplesPerRow * 4 + 7] * yScale) * aspectScale) + 0*lineSpacing - yPadding;
		waveVertices[111] = ((samples[samplesPerRow * 5 + 7] * yScale) * aspectScale) + 0*lineSpacing - yPadding;

		// Below the middle the offset turns negative: lead 8 with a zero sample gives -0.65 - 0.05
		// = -0.7.
		waveVertices[113] = ((oldSamples[8] * yScale) * aspectScale) - 2*lineSpacing - yPadding;
		waveVertices[115] = ((samples[samplesPerRow * 0 + 8] * yScale) * aspectScale) - 2*lineSpacing - yPadding;
		waveVertices[117] = ((samples[samplesPerRow * 1 + 8] * yScale) * aspectScale) - 2*lineSpacing - yPadding;
		waveVertices[119] = ((samples[samplesPerRow * 2 + 8] * yScale) * aspectScale) - 2*lineSpacing - yPadding;
		waveVertices[121] = ((samples[samplesPerRow * 3 + 8] * yScale) * aspectScale) - 2*lineSpacing - yPadding;
		waveVertices[123] = ((samples[samplesPerRow * 4 + 8] * yScale) * aspectScale) - 2*lineSpacing - yPadding;
		waveVertices[125] = ((samples[samplesPerRow * 5 + 8] * yScale) * aspectScale) - 2*lineSpacing - yPadding;

		waveVertices[127] = ((oldSamples[9] * yScale) * aspectScale) - 4*lineSpacing - yPadding;
		waveVertices[129] = ((samples[samplesPerRow * 0 + 9] * yScale) * aspectScale) - 4*lineSpacing - yPadding;
		waveVertices[131] = ((samples[samplesPerRow * 1 + 9] * yScale) * aspectScale) - 4*lineSpacing - yPadding;
		waveVertices[133] = ((samples[samplesPerRow * 2 + 9] * yScale) * aspectScale) - 4*lineSpacing - yPadding;
		waveVertices[135] = ((samples[samplesPerRow * 3 + 9] * yScale) * aspectScale) - 4*lineSpacing - yPadding;
		waveVertices[137] = ((samples[samplesPerRow * 4 + 9] * yScale) * aspectScale) - 4*lineSpacing - yPadding;
		waveVertices[139] = ((samples[samplesPerRow * 5 + 9] * yScale) * aspectScale) - 4*lineSpacing - yPadding;

		waveVertices[141] = ((oldSamples[10] * yScale) * aspectScale) - 6*lineSpacing - yPadding;
		waveVertices[143] = ((samples[samplesPerRow * 0 + 10] * yScale) * aspectScale) - 6*lineSpacing - yPadding;
		waveVertices[145] = ((samples[samplesPerRow * 1 + 10] * yScale) * aspectScale) - 6*lineSpacing - yPadding;
		waveVertices[147] = ((samples[samplesPerRow * 2 + 10] * yScale) * aspectScale) - 6*lineSpacing - yPadding;
		waveVertices[149] = ((samples[samplesPerRow * 3 + 10] * yScale) * aspectScale) - 6*lineSpacing - yPadding;
		waveVertices[151] = ((samples[samplesPerRow * 4 + 10] * yScale) * aspectScale) - 6*lineSpacing - yPadding;
		waveVertices[153] = ((samples[samplesPerRow * 5 + 10] * yScale) * aspectScale) - 6*lineSpacing - yPadding;

		waveVertices[155] = ((oldSamples[11] * yScale) * aspectScale) - 8*lineSpacing - yPadding;
		waveVertices[157] = ((samples[samplesPerRow * 0 + 11] * yScale) * aspectScale) - 8*lineSpacing - yPadding;
		waveVertices[159] = ((samples[samplesPerRow * 1 + 11] * yScale) * aspectScale) - 8*lineSpacing - yPadding;
		waveVertices[161] = ((samples[samplesPerRow * 2 + 11] * yScale) * aspectScale) - 8*lineSpacing - yPadding;
		waveVertices[163] = ((samples[samplesPerRow * 3 + 11] * yScale) * aspectScale) - 8*lineSpacing - yPadding;
		waveVertices[165] = ((samples[samplesPerRow * 4 + 11] * yScale) * aspectScale) - 8*lineSpacing - yPadding;
		waveVertices[167] = ((samples[samplesPerRow * 5 + 11] * yScale) * aspectScale) - 8*lineSpacing - yPadding;

		waveVertices[169] = ((oldSamples[12] * yScale) * aspectScale) - 10*lineSpacing - yPadding;
		waveVertices[171] = ((samples[samplesPerRow * 0 + 12] * yScale) * aspectScale) - 10*lineSpacing - yPadding;
		waveVertices[173] = ((samples[samplesPerRow * 1 + 12] * yScale) * aspectScale) - 10*lineSpacing - yPadding;
		waveVertices[175] = ((samples[samplesPerRow * 2 + 12] * yScale) * aspectScale) - 10*lineSpacing - yPadding;
		waveVertices[177] = ((samples[samplesPerRow * 3 + 12] * yScale) * aspectScale) - 10*lineSpacing - yPadding;
		waveVertices[179] = ((samples[samplesPerRow * 4 + 12] * yScale) * aspectScale) - 10*lineSpacing - yPadding;
		waveVertices[181] = ((samples[samplesPerRow * 5 + 12] * yScale) * aspectScale) - 10*lineSpacing - yPadding;

		waveVertices[183] = ((oldSamples[13] * yScale) * aspectScale) - 12*lineSpacing - yPadding;
		waveVertices[185] = ((samples[samplesPerRow * 0 + 13] * yScale) * aspectScale) - 12*lineSpacing - yPadding;
		waveVertices[187] = ((samples[samplesPerRow * 1 + 13] * yScale) * aspectScale) - 12*lineSpacing - yPadding;
		waveVertices[189] = ((samples[samplesPerRow * 2 + 13] * yScale) * aspectScale) - 12*lineSpacing - yPadding;
		waveVertices[191] = ((samples[samplesPerRow * 3 + 13] * yScale) * aspectScale) - 12*lineSpacing - yPadding;
		waveVertices[193] = ((samples[samplesPerRow * 4 + 13] * yScale) * aspectScale) - 12*lineSpacing - yPadding;
		waveVertices[195] = ((samples[samplesPerRow * 5 + 13] * yScale) * aspectScale) - 12*lineSpacing - yPadding;

		// Lead 14, the lowest strip: a zero sample gives -4.55 - 0.05 = -4.6.
		waveVertices[197] = ((oldSamples[14] * yScale) * aspectScale) - 14*lineSpacing - yPadding;
		waveVertices[199] = ((samples[samplesPerRow * 0 + 14] * yScale) * aspectScale) - 14*lineSpacing - yPadding;
		waveVertices[201] = ((samples[samplesPerRow * 1 + 14] * yScale) * aspectScale) - 14*lineSpacing - yPadding;
		waveVertices[203] = ((samples[samplesPerRow * 2 + 14] * yScale) * aspectScale) - 14*lineSpacing - yPadding;
		waveVertices[205] = ((samples[samplesPerRow * 3 + 14] * yScale) * aspectScale) - 14*lineSpacing - yPadding;
		waveVertices[207] = ((samples[samplesPerRow * 4 + 14] * yScale) * aspectScale) - 14*lineSpacing - yPadding;
		waveVertices[209] = ((samples[samplesPerRow * 5 + 14] * yScale) * aspectScale) - 14*lineSpacing - yPadding;

		// Keeps row 5 of each lead for the next call's point 0; since each segment spans -3 to +3
		// grid units and drawWaves advances 6 units, that point coincides with this frame's last
		// point.
		lastRowSamples[0] = samples[(samplesPerRow * 5) + 0];
		lastRowSamples[1] = samples[(samplesPerRow * 5) + 1];
		lastRowSamples[2] = samples[(samplesPerRow * 5) + 2];
		lastRowSamples[3] = samples[(samplesPerRow * 5) + 3];
		lastRowSamples[4] = samples[(samplesPerRow * 5) + 4];
		lastRowSamples[5] = samples[(samplesPerRow * 5) + 5];
		lastRowSamples[6] = samples[(samplesPerRow * 5) + 6];
		lastRowSamples[7] = samples[(samplesPerRow * 5) + 7];
		lastRowSamples[8] = samples[(samplesPerRow * 5) + 8];
		lastRowSamples[9] = samples[(samplesPerRow * 5) + 9];
		lastRowSamples[10] = samples[(samplesPerRow * 5) + 10];
		lastRowSamples[11] = samples[(samplesPerRow * 5) + 11];
		lastRowSamples[12] = samples[(samplesPerRow * 5) + 12];
		lastRowSamples[13] = samples[(samplesPerRow * 5) + 13];
		lastRowSamples[14] = samples[(samplesPerRow * 5) + 14];

		// Grid spacing changes apply here, after the y values are written and before drawing, so
		// the next draw uses the new x layout.
		if (targetGridSpacing != gridSpacing) 
		{
			updateSpacing();
		}
	}

	
	/**
	 * Sets the RGBA colour used by drawWaves from the next frame on; labels and black blocks are
	 * not affected.
	 */
	public void setColor(float r, float g, float b, float a) 
	{
		colorRed = r;
		colorGreen = g;
		colorBlue = b;
		colorAlpha = a;
	} 
	
	/**
	 * Field initialisers run before this body, so gridSpacing already holds
	 * DisplayGlyphs.getLineWidth() when the marker and x coordinates are built.
	 */
	public EcgRenderer() { 
		sweepMarker = new float[] { -6*gridSpacing, 6.0f,
				6*gridSpacing, 6.0f, 6*gridSpacing, -6.0f,
				-6*gridSpacing, 6.0f, 6*gridSpacing, -6.0f,
				-6*gridSpacing, -6.0f };
		// 15 leads of 7 points each; x steps from -3 to 3 grid units, y starts at 0
		waveVertices = new float[210];
		// i moves 14 floats per lead over all 210 entries; offset 6, the middle point, is left at
		// its default 0.0, which is the x value 0 * gridSpacing.
		for (int i = 0; i < (samplesPerRow * 7) * 2; i += 14) 
		{
			waveVertices[(i + 0)] = -3*gridSpacing;
			waveVertices[(i + 2)] = -2*gridSpacing;
			waveVertices[(i + 4)] = -gridSpacing;
			waveVertices[(i + 8)] = gridSpacing;
			waveVertices[(i + 10)] = 2*gridSpacing;
			waveVertices[(i + 12)] = 3*gridSpacing;
		}
	}

	/**
	 * Draws the 15 strips as separate 7-vertex line strips from one buffer starting at vertices 0,
	 * 7, ... 98, translated to sweepX at z = -5, and then moves sweepX on.
	 */
	public void drawWaves(GL10 gl) { 
		gl.glLoadIdentity();
		gl.glTranslatef(sweepX, 0.0f, -5.0f);
		gl.glRotatef(0, 1, 0, 0);
		gl.glColor4f(colorRed, colorGreen, colorBlue, colorAlpha); 
		FloatBuffer floatBuffer = DisplayGlyphs.toFloatBuffer(waveVertices); 
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, floatBuffer);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDrawArrays(GL10.GL_LINE_STRIP, 0, 7);
		gl.glDrawArrays(GL10.GL_LINE_STRIP, 7, 7);
		gl.glDrawArrays(GL10.GL_LINE_STRIP, 14, 7);
		gl.glDrawArrays(GL10.GL_LINE_STRIP, 21, 7);
		gl.glDrawArrays(GL10.GL_LINE_STRIP, 28, 7);
		gl.glDrawArrays(GL10.GL_LINE_STRIP, 35, 7);
		gl.glDrawArrays(GL10.GL_LINE_STRIP, 42, 7);
		gl.glDrawArrays(GL10.GL_LINE_STRIP, 49, 7);
		gl.glDrawArrays(GL10.GL_LINE_STRIP, 56, 7);
		gl.glDrawArrays(GL10.GL_LINE_STRIP, 63, 7);
		gl.glDrawArrays(GL10.GL_LINE_STRIP, 70, 7);
		gl.glDrawArrays(GL10.GL_LINE_STRIP, 77, 7);
		gl.glDrawArrays(GL10.GL_LINE_STRIP, 84, 7);
		gl.glDrawArrays(GL10.GL_LINE_STRIP, 91, 7);
		gl.glDrawArrays(GL10.GL_LINE_STRIP, 98, 7); 
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glFinish();
		// Example with gridSpacing 0.1: sweepX goes -9.0, -8.4, -7.8 and so on, and once it
		// reaches 10.12 or more it returns to -9.0.
		sweepX += (gridSpacing * 6.0f);
		if (sweepX >= 10.12f) {
			sweepX = -9.0f;
		} 
	}

	/**
	 * Draws leftMarker as two black triangles translated to x = -10.5, in the colour the surface
	 * is cleared to.
	 */
	public void drawCalibration(GL10 gl) {
		gl.glLoadIdentity();
		gl.glTranslatef(-10.5f, 0.0f, -5.0f);
		gl.glRotatef(0.0f, 1.0f, 0.0f, 0.0f);
		gl.glColor4f(0.0f, 0.0f, 0.0f, 0.0f);
		FloatBuffer floatBuffer = DisplayGlyphs.toFloatBuffer(leftMarker); 
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, floatBuffer);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDrawArrays(GL10.GL_TRIANGLES, 0, 3);
		gl.glDrawArrays(GL10.GL_TRIANGLES, 3, 3);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY); 
		gl.glFinish();
	}

	/**
	 * Draws the 12-grid-unit black block at sweepOffset, wiping whatever an earlier pass left
	 * there, and advances it by the same step as the waves.
	 */
	public void drawSweepMarker(GL10 gl) {
		gl.glLoadIdentity();
		gl.glTranslatef(sweepOffset, 0.0f, -5.0f);
		gl.glRotatef(0, 1, 0, 0);
		gl.glColor4f(0.0f, 0.0f, 0.0f, 0.0f);
		FloatBuffer floatBuffer = DisplayGlyphs.toFloatBuffer(sweepMarker);  
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, floatBuffer);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDrawArrays(GL10.GL_TRIANGLES, 0, 3);
		gl.glDrawArrays(GL10.GL_TRIANGLES, 3, 3);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY); 
		gl.glFinish();
		// Uses the same step as sweepX and wraps 0.4 past its wrap to 0.4 past its restart, so the
		// block keeps its 0.4 lead over the waveform across the wrap.
		sweepOffset += (gridSpacing * 6.0f);
		if (sweepOffset >= 10.52f) {
			sweepOffset = -8.6f;
		}
	}

	/**
	 * Re-applies GL state, sets the GPU flags from the driver strings, sizes the viewport and
	 * projection, and resets the sweep, the redraw flag and the start-up frame counter.
	 */
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		setupGl(gl);   
		String gpuName = gl.glGetString(GL10.GL_VENDOR);
		// qcomEnabled changes only for renderer strings in the two lists below; any other string
		// keeps its earlier value.
		if(gpuName.equals("Qualcomm"))
    	{
    		qualcommGpu = true;
    		String qcomGlVer = gl.glGetString(GL10.GL_RENDERER);
     	    if (qcomGlVer.equals("Adreno (TM) 305")||qcomGlVer.equals("Adreno (TM) 306")||qcomGlVer.equals("Adreno (TM) 320")
			||qcomGlVer.equals("Adreno (TM) 330")||qcomGlVer.equals("Adreno (TM) 302")||qcomGlVer.equals("Adreno (TM) 304")
			||qcomGlVer.equals("Adreno (TM) 308")) 
    	    {
			  qcomEnabled =true;
			}
    	    else if(qcomGlVer.equals("Adreno (TM) 405")||qcomGlVer.equals("Adreno (TM) 406")||qcomGlVer.equals("Adreno (TM) 418")
			||qcomGlVer.equals("Adreno (TM) 420")||qcomGlVer.equals("Adreno (TM) 430")||qcomGlVer.equals("Adreno (TM) 505")
			||qcomGlVer.equals("Adreno (TM) 506")||qcomGlVer.equals("Adreno (TM) 510")||qcomGlVer.equals("Adreno (TM) 530")
			||qcomGlVer.equals("Adreno (TM) 540"))
    	    {
      		qcomEnabled =false;
    		}
    	  }
    	else
    	{
    		qualcommGpu = false;
    	}
		// For the listed vendor names, the native setPreserveAttrib call is made on every surface
		// change.
		if (gpuName.equals("ARM") || gpuName.equals("NVIDIA Corporation")
				|| gpuName.equals("Qualcomm") || gpuName.equals("Intel")
				|| gpuName.contains("Nexell")
				|| gpuName.equals("Imagination Technologies")) 
		{
			GLJNILIB.setPreserveAttrib();
		}  
		viewWidth = width;
		viewHeight = height; 
	    // Picks the width-to-height ratio by orientation, a ratio below 1 meaning the surface is
	    // wider than tall.
	    if (((float) height) / ((float) width) < 1.0f) 
	    { 
	    	aspectScale = 1.708f;  
	    	aspectScale*=(width*1340f)/(height*2048f);
	    } 
	    else
	    {
	    	aspectScale = 1.0f; 
	    	aspectScale*=(width*1852f)/(height*1536f); 
	    } 
	    aspectScale =1.0f;
		Log.e("w+h", width+"+"+height);  
		sweepX = -9.0f;
		// After a surface change the block starts at -10.5, farther left than the -8.6 used on a
		// redraw.
		sweepOffset = -10.5f; 
		needsRedraw = true;
		gl.glViewport(0, 0, width, height);  
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// Viewing volume: at the drawing depth z = -5 the visible area is ±2.05*5 = ±10.25 in x
		// and ±5 in y, which contains the 10.12 wrap point and the strips at ±4.55.
		gl.glFrustumf(-2.05f, 2.05f, -1.0f, 1.0f, 1.0f, 10.0f); 
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		// Restarts the start-up frames, so after every surface change 5 frames pass before waves
		// are drawn.
		frameCount = 0;
	}

	/**
	 * Sets fixed GL state: black clear colour, depth test with LEQUAL, smooth 1.75-wide lines;
	 * onSurfaceChanged repeats this through setupGl.
	 */
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {  
		needsRedraw = true;
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		 Log.e("MyRenderer","onSurfaceCreated"); 
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
		gl.glShadeModel(GL10.GL_SMOOTH);
		gl.glClearColor(0, 0, 0, 0);
		gl.glClearDepthf(1.0f);
		gl.glLineWidth(1.75f);
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glDepthFunc(GL10.GL_LEQUAL);
		gl.glEnable(GL10.GL_LINE_SMOOTH);
		gl.glHint(GL10.GL_LINE_SMOOTH_HINT, GL10.GL_NICEST);  
	}

	/**
	 * Clears the buffers and re-applies the same GL state as onSurfaceCreated, so it can be called
	 * again when the surface changes.
	 */
	public void setupGl(GL10 gl) {
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		Log.e("MyRenderer","onSet");  
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
		gl.glShadeModel(GL10.GL_SMOOTH);
		gl.glClearColor(0, 0, 0, 0);
		gl.glClearDepthf(1.0f);
		gl.glLineWidth(1.75f);
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glDepthFunc(GL10.GL_LEQUAL);
		gl.glEnable(GL10.GL_LINE_SMOOTH);
		gl.glHint(GL10.GL_LINE_SMOOTH_HINT, GL10.GL_NICEST);  
	}

	/**
	 * Applies targetGridSpacing: rewrites the x coordinates of every strip and the width of the
	 * blanking block; y values and the middle x of 0 are left alone.
	 */
	public void updateSpacing() 
	{
		gridSpacing = targetGridSpacing;
		for (int i = 0; i < (samplesPerRow * 7) * 2; i += 14) 
		{
			waveVertices[(i + 0)] = -3*gridSpacing;
			waveVertices[(i + 2)] = -2*gridSpacing;
			waveVertices[(i + 4)] = -gridSpacing;
			waveVertices[(i + 8)] = gridSpacing;
			waveVertices[(i + 10)] = 2*gridSpacing;
			waveVertices[(i + 12)] = 3*gridSpacing;
		}
		sweepMarker[0] = -6*gridSpacing;
		sweepMarker[2] = 6*gridSpacing;
		sweepMarker[4] = 6*gridSpacing;
		sweepMarker[6] = -6*gridSpacing;
		sweepMarker[8] = 6*gridSpacing;
		sweepMarker[10] = -6*gridSpacing;
	}

	/**
	 * The queue polled by fillSamples; until it is set, fillSamples returns without touching
	 * samples.
	 */
	public void setSampleQueue(ConcurrentLinkedQueue<Short> sampleQueue) {
		this.sampleQueue = sampleQueue;
	}

	/**
	 * Turning running on also forces a full relabel on the next frame, and turning it off clears
	 * the flag while onDrawFrame returns early.
	 */
	public void setRunning(boolean running) {
		this.running = running;
		needsRedraw = running;
	}
 }
