/*
 * Draws three live sample traces as scrolling line strips with fixed-function OpenGL ES through
 * GLSurfaceView. A producer supplies a queue of short samples via setQueue. Each running frame,
 * updateVertices pulls eighteen samples through drainQueue and turns them into the y values of
 * three seven-point strips. drawGrid then draws those strips at scrollX, after drawScrollingBar
 * paints a black block at scrollXAlt; both move six steps per frame and wrap. needsReload clears
 * the screen and redraws the three labels; setRunning, onSurfaceChanged and a 30-frame poll of
 * DisplayGlyphs settings set it.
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
 * Holds the geometry, scroll positions and cached display settings that carry from one frame to
 * the next on the render thread.
 */
public class GlRenderer implements GLSurfaceView.Renderer {
    /**
     * Message code sent to GLViewNew.msg in the frame where phase equals 5.
     */
    public static final int N = 28672;
    private GLJNILIB nativeLib;
    /**
     * Set in onSurfaceChanged from the surface shape, and multiplied into every sample's height.
     */
    private float aspect;
    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;
    private float[] vertices;
    private int[] textureIds = new int[1];
    /**
     * Read inside drainQueue's loops, so clearing it also ends a wait on an empty queue; volatile
     * makes a change from another thread visible to the render thread.
     */
    private volatile boolean running;
    private ConcurrentLinkedQueue<Short> pendingIndices;
    private float scrollX;
    private float scrollXAlt;
    private int width;
    private int height;
    private String[] labels;

    private final float spacing = 0.4F;
    /**
     * Horizontal distance between neighbouring points; targetStep takes the polled value, and
     * updateVertices calls updateStep while the two differ.
     */
    private float step = DisplayGlyphs.getLineWidth();
    private float targetStep = DisplayGlyphs.getLineWidth();
    /**
     * scaleX is the vertical gain of the first trace and scaleY that of the other two; the Cache
     * copies are compared in the 30-frame poll.
     */
    private float scaleX = DisplayGlyphs.getShadowScale();
    private float scaleXCache = DisplayGlyphs.getShadowScale();
    private float scaleY = DisplayGlyphs.getGlowSize();
    private float scaleYCache = DisplayGlyphs.getGlowSize();
    /**
     * Subtracted from every y value, so each trace sits 0.55 higher.
     */
    private final float offset = -0.55F;

    /**
     * Eighteen samples interleaved by channel at row * 3 + col, so channel c occupies c, c + 3,
     * ... c + 15.
     */
    private short[] indexBuf = new short[18];

    /**
     * The last sample of each channel from the previous frame, used as the first point so each
     * strip joins the one drawn before it.
     */
    private short[] indexHead = new short[]{0, 0, 0};

    private float colorR = 1.0F;
    private float colorG = 1.0F;
    private float colorB = 0.2F;
    private float colorA = 1.0F;


    /**
     * Two triangles spanning x from -10.5 to -9 and y from -6 to 6, drawn by drawBorder.
     */
    private float[] quadVerts = new float[]{
            -0.5F * 21.0F, 6.0F,
            -0.5F * 18.0F, 6.0F,
            -0.5F * 18.0F, -6.0F,
            -0.5F * 21.0F, 6.0F,
            -0.5F * 18.0F, -6.0F,
            -0.5F * 21.0F, -6.0F
    };

    /**
     * Field initializers run in order, so step already holds its value here; the rectangle is
     * twelve steps wide and updateStep rebuilds it.
     */
    private float[] bgVerts = new float[]{
            -step * 6.0F, 6.0F,
            step * 6.0F, 6.0F,
            step * 6.0F, -6.0F,
            -step * 6.0F, 6.0F,
            step * 6.0F, -6.0F,
            -step * 6.0F, -6.0F
    };

    private int cachedMode = 0;

    {
        // Twenty-one (x, y) pairs forming three strips of seven points from -3 step to +3 step, so
        // each strip is six steps wide. That equals the per-frame scroll, so consecutive frames
        // join end to end. updateVertices rewrites the y values.
        vertices = new float[]{
                -step * 3.0F, 0.0F,
                -step * 2.0F, 0.0F,
                -step, 0.0F,
                0.0F, 0.0F,
                step, 0.0F,
                step * 2.0F, 0.0F,
                step * 3.0F, 0.0F,
                -step * 3.0F, 0.0F,
                -step * 2.0F, 0.0F,
                -step, 0.0F,
                0.0F, 0.0F,
                step, 0.0F,
                step * 2.0F, 0.0F,
                step * 3.0F, 0.0F,
                -step * 3.0F, 0.0F,
                -step * 2.0F, 0.0F,
                -step, 0.0F,
                0.0F, 0.0F,
                step, 0.0F,
                step * 2.0F, 0.0F,
                step * 3.0F, 0.0F
        };
    }

    /**
     * Incremented once per running frame and reset to 0 in onSurfaceChanged; drawing starts only
     * after it passes 5.
     */
    private int phase;
    private final int modeCount = 5;

    /**
     * One label per trace, drawn by the reload path in onDrawFrame.
     */
    public GlRenderer() {
        labels = new String[]{"X", "Y", "Z"};
    }


    // Fills six rows of three samples, waiting on the queue while it is empty.
    private void drainQueue() {
        // row advances only after a batch of three is taken, so the loop ends with six full rows
        // unless running turns false or the queue is null.
        for (int row = 0; row < 2 * 3 && running; ) {
            ConcurrentLinkedQueue queue;

            // An empty queue leaves row unchanged, so the loop spins until samples arrive or
            // running is cleared.
            if ((queue = pendingIndices) == null || queue.isEmpty()) {
                // With no queue set, indexBuf keeps last frame's samples.
                if (pendingIndices == null) break;

            } else {
                for (int col = 0; col < 3 && running; col++) {
                    Short value;

                    // A null poll at a column above 0 retries that column, since the decrement
                    // cancels the loop's increment.
                    if ((value = pendingIndices.poll()) != null) indexBuf[row * 3 + col] = value.shortValue();
                    else if (col > 0) col--;
                }
                row++;
            }
        }

    }


    /**
     * This builds a texture from the label bitmap and draws it as a 4-vertex triangle strip with
     * 3-component vertices at z -5.1. A new texture name is generated on every call into
     * textureIds[0] and deleted once drawn. The bitmap is recycled only after glFinish, once it
     * has been uploaded.
     */
    public void drawTexturedQuad(GL10 gl, float[] vertices, String label, int segmentIndex) {
        Bitmap bitmap = DisplayGlyphs.renderLargeLabel(label, segmentIndex);
        gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glGenTextures(1, textureIds, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glLoadIdentity();
        // Direct buffers in native byte order are what the GL pointer calls read; both are rebuilt
        // on each call.
        ByteBuffer byteBuf = ByteBuffer.allocateDirect(4 * vertices.length);
        byteBuf.order(ByteOrder.nativeOrder());
        this.vertexBuffer = byteBuf.asFloatBuffer();
        this.vertexBuffer.put(vertices);
        this.vertexBuffer.position(0);
        byteBuf = ByteBuffer.allocateDirect(DisplayGlyphs.texCoords.length * 4);
        byteBuf.order(ByteOrder.nativeOrder());
        this.texCoordBuffer = byteBuf.asFloatBuffer();
        this.texCoordBuffer.put(DisplayGlyphs.texCoords);
        this.texCoordBuffer.position(0);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glTranslatef(0f, 0.0F, -5.1F);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, this.vertexBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, this.texCoordBuffer);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glFinish();
        gl.glDeleteTextures(1, textureIds, 0);
        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
    }

    private boolean qualcommGpu;
    private boolean useQcomExt;

    private Boolean needsReload = true;

    private Boolean imaginationGpu = false;

    public void onDrawFrame(GL10 gl) {
        if (!running) return;
        // The frame is wrapped in setStartQcom and setEndQcom only when the renderer checks in
        // onSurfaceChanged selected it.
        if (this.qualcommGpu && this.useQcomExt) GLJNILIB.setStartQcom(0, 0, this.width, this.height);
        // Reload path: clears the buffers, resets both scroll positions to their restart values
        // and draws the three labels with segment indices 1, 5 and 9.
        if (this.needsReload) {
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
            Log.e("LeadChange", "<->" + cachedCursorX);

            scrollX = -9.0f;
            scrollXAlt = -8.6f;

            drawTexturedQuad(gl, DisplayGlyphs.quadTop9, labels[0], 1);
            drawTexturedQuad(gl, DisplayGlyphs.quadTop1, labels[1], 5);
            drawTexturedQuad(gl, DisplayGlyphs.quadTopNeg7, labels[2], 9);

            this.needsReload = false;
        }

        updateVertices();
        // phase was just incremented in updateVertices, so traces appear from the sixth running
        // frame, and the frame before sends the message instead.
        if (phase > 5) {
            drawScrollingBar(gl);
            drawGrid(gl);
        } else if (phase == 5) {
            Log.e("MyRenderer", "" + phase);
            Handler handler;
            // The message is skipped when no handler is set.
            if ((handler = GLViewNew.msg) != null) {
                handler.obtainMessage(N).sendToTarget();
            }
        }

        if (this.useQcomExt) GLJNILIB.setEndQcom();
        this.frameCounter += 1;

        // Every 30 frames the DisplayGlyphs settings are read, and any difference from the cached
        // values triggers a reload and updates the caches. A new line width reaches the geometry
        // through updateStep on the next updateVertices.
        if (this.frameCounter == 30) {

            int curCursorX = DisplayGlyphs.getCursorX();
            float curLine = DisplayGlyphs.getLineWidth();
            float curShadow = DisplayGlyphs.getShadowScale();
            float curGlow = DisplayGlyphs.getGlowSize();
            boolean curReady = DisplayGlyphs.isReady();
            int curMode = DisplayGlyphs.getMode();

            if (this.cachedCursorX != curCursorX || this.targetStep != curLine || this.scaleXCache != curShadow
                    || this.scaleYCache != curGlow || this.cachedReady != curReady
                    || this.cachedMode != curMode) {
                this.needsReload = true;
                this.scaleXCache = curShadow;
                this.scaleX = this.scaleXCache;
                this.scaleYCache = curGlow;
                this.scaleY = this.scaleYCache;

                this.targetStep = curLine;
                this.cachedReady = curReady;

                this.cachedMode = curMode;
            }

            // cachedCursorX is updated even when nothing changed, and resetting frameCounter restarts
            // the 30-frame window.
            this.cachedCursorX = curCursorX;
            this.frameCounter = 0;
        }

    }

    private int cachedCursorX = DisplayGlyphs.getCursorX();

    private int frameCounter = 0;

    private boolean cachedReady = false;

    /**
     * Each y is base + sample * gain * aspect + 0.55, with bases 2.8, -0.4 and -3.6. Example:
     * sample 10, scaleX 0.01 and aspect 1 give 2.8 + 0.1 + 0.55 = 3.45 on the top trace. A zero
     * sample sits at 3.35, 0.15 or -3.05.
     */
    public void updateVertices() {
        if (running) {
            drainQueue();
            phase += 1;
        }

        // Local copies give all 21 points the same gain and aspect during this frame.
        float curScaleX = this.scaleX;
        float curAspect = this.aspect;
        float curScaleY = this.scaleY;


        vertices[1] = 2.8F + indexHead[0] * curScaleX * curAspect - offset;
        vertices[3] = 2.8F + indexBuf[0] * curScaleX * curAspect - offset;
        vertices[5] = 2.8F + indexBuf[3] * curScaleX * curAspect - offset;
        vertices[7] = 2.8F + indexBuf[6] * curScaleX * curAspect - offset;
        vertices[9] = 2.8F + indexBuf[9] * curScaleX * curAspect - offset;
        vertices[11] = 2.8F + indexBuf[12] * curScaleX * curAspect - offset;
        vertices[13] = 2.8F + indexBuf[15] * curScaleX * curAspect - offset;

        vertices[15] = -0.4F + indexHead[1] * curScaleY * curAspect - offset;
        vertices[17] = -0.4F + indexBuf[1] * curScaleY * curAspect - offset;
        vertices[19] = -0.4F + indexBuf[4] * curScaleY * curAspect - offset;
        vertices[21] = -0.4F + indexBuf[7] * curScaleY * curAspect - offset;
        vertices[23] = -0.4F + indexBuf[10] * curScaleY * curAspect - offset;
        vertices[25] = -0.4F + indexBuf[13] * curScaleY * curAspect - offset;
        vertices[27] = -0.4F + indexBuf[16] * curScaleY * curAspect - offset;

        vertices[29] = -3.6000001F + indexHead[2] * curScaleY * curAspect - offset;
        vertices[31] = -3.6000001F + indexBuf[2] * curScaleY * curAspect - offset;
        vertices[33] = -3.6000001F + indexBuf[5] * curScaleY * curAspect - offset;
        vertices[35] = -3.6000001F + indexBuf[8] * curScaleY * curAspect - offset;
        vertices[37] = -3.6000001F + indexBuf[11] * curScaleY * curAspect - offset;
        vertices[39] = -3.6000001F + indexBuf[14] * curScaleY * curAspect - offset;
        vertices[41] = -3.6000001F + indexBuf[17] * curScaleY * curAspect - offset;

        // The last column becomes next frame's first point.
        indexHead[0] = indexBuf[15];
        indexHead[1] = indexBuf[16];
        indexHead[2] = indexBuf[17];
        // New x spacing is applied after the y values, so this frame already draws with it.
        if (this.targetStep != this.step) {
            updateStep();
        }
    }

    /**
     * These values colour only the traces drawn by drawGrid.
     */
    public void setColor(float r, float g, float b, float a) {
        this.colorR = r;
        this.colorG = g;
        this.colorB = b;
        this.colorA = a;
    }

    /**
     * Draws the three strips as separate line strips starting at vertices 0, 7 and 14, so the
     * traces are not joined to each other.
     */
    public void drawGrid(GL10 gl) {
        gl.glLoadIdentity();
        gl.glTranslatef(this.scrollX, 0.0F, -5.0F);
        gl.glRotatef(0.0F, 1.0F, 0.0F, 0.0F);
        gl.glColor4f(this.colorR, this.colorG, this.colorB, this.colorA);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, DisplayGlyphs.toFloatBuffer(this.vertices));
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDrawArrays(GL10.GL_LINE_STRIP, 0, 7);
        gl.glDrawArrays(GL10.GL_LINE_STRIP, 7, 7);
        gl.glDrawArrays(GL10.GL_LINE_STRIP, 14, 7);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glFinish();
        // Example with step 0.4: scrollX takes -9, -6.6, ... 7.8, then 10.2 reaches the limit and
        // restarts at -9, giving eight positions per sweep.
        this.scrollX += 6.0F * this.step;
        if (this.scrollX >= 10.12F) this.scrollX = -9.0f;
    }

    /**
     * Paints quadVerts in black after a -10.5 shift in x.
     */
    public void drawBorder(GL10 gl) {
        gl.glLoadIdentity();
        gl.glTranslatef(-5.25F * 2, 0.0F, -5.0F);
        gl.glRotatef(0.0F, 1.0F, 0.0F, 0.0F);
        gl.glColor4f(0.0F, 0.0F, 0.0F, 0.0F);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, DisplayGlyphs.toFloatBuffer(this.quadVerts));
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDrawArrays(GL10.GL_TRIANGLES, 0, 3);
        gl.glDrawArrays(GL10.GL_TRIANGLES, 3, 3);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glFinish();
    }


    /**
     * The color buffer is cleared only on reload, so this black rectangle, drawn before the traces
     * at the same depth, removes older trace where the new one goes.
     */
    public void drawScrollingBar(GL10 gl) {
        gl.glLoadIdentity();
        gl.glTranslatef(this.scrollXAlt, 0.0F, -5.0F);
        gl.glRotatef(0.0F, 1.0F, 0.0F, 0.0F);
        gl.glColor4f(0.0F, 0.0F, 0.0F, 0.0F);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, DisplayGlyphs.toFloatBuffer(this.bgVerts));
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDrawArrays(GL10.GL_TRIANGLES, 0, 3);
        gl.glDrawArrays(GL10.GL_TRIANGLES, 3, 3);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glFinish();
        // This must advance by the same amount as scrollX so the bar keeps a fixed distance ahead
        // of the trace; it wraps 0.4 past scrollX's wrap to 0.4 past its restart, so both wrap in
        // the same frame. onSurfaceChanged starts it at -10.5.
        this.scrollXAlt += this.step * 6.0F;
        if (this.scrollXAlt >= 10.52F) this.scrollXAlt = -8.6f;
    }

    /**
     * Resets GL state, reads the GPU vendor and renderer strings to choose the native calls used
     * per frame, derives aspect from the surface size and sets the projection.
     */
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        initGlState(gl);
        String vendor = gl.glGetString(GL10.GL_VENDOR);
        if (vendor.equals("Qualcomm")) {
            this.qualcommGpu = true;
            String renderer = gl.glGetString(GL10.GL_RENDERER);
            // Older Adreno models use the Qualcomm tiling extension, newer ones do not.
            if (!(renderer.equals("Adreno (TM) 305") || renderer.equals("Adreno (TM) 306") || renderer.equals("Adreno (TM) 320")
                    || renderer.equals("Adreno (TM) 330") || renderer.equals("Adreno (TM) 302") || renderer.equals("Adreno (TM) 304")
                    || renderer.equals("Adreno (TM) 308"))) {
                // A listed renderer turns useQcomExt off; any renderer missing from both lists
                // leaves the previous value.
                if ((renderer.equals("Adreno (TM) 405") || renderer.equals("Adreno (TM) 406")
                        || renderer.equals("Adreno (TM) 418") || renderer.equals("Adreno (TM) 420")
                        || renderer.equals("Adreno (TM) 430") || renderer.equals("Adreno (TM) 505")
                        || renderer.equals("Adreno (TM) 506") || renderer.equals("Adreno (TM) 510")
                        || renderer.equals("Adreno (TM) 530") || renderer.equals("Adreno (TM) 540")))
                    this.useQcomExt = false;
            } else {
                this.useQcomExt = true;
            }
        } else {
            this.qualcommGpu = false;
        }

        // These vendors get setPreserveAttrib; the last branch also records imaginationGpu.
        if (vendor.equals("ARM") || vendor.equals("NVIDIA Corporation") || vendor.equals("Qualcomm")
                || vendor.equals("Intel") || vendor.contains("Nexell")) GLJNILIB.setPreserveAttrib();
        else if (vendor.equals("Imagination Technologies")) {
            GLJNILIB.setPreserveAttrib();
            this.imaginationGpu = true;
        }

        this.width = width;
        this.height = height;
        // Example: 1920 x 1080 is wider than tall, so aspect = 1.708 * 1920 * 1340 / (1080 *
        // 2048), about 1.99; 1080 x 1920 gives 1080 * 1852 / (1920 * 1536), about 0.68.
        if ((float) height / (float) width < 1.0F) {
            aspect = 1.708f;
            aspect = aspect * (width * 1340.0F) / (height * 2048.0F);
        } else {
            aspect = 1f;
            aspect = aspect * (width * 1852.0F) / (height * 1536.0F);
        }

        Log.e("w+h", width + "+" + height);
        scrollX = -9.0f;
        scrollXAlt = -5.25f * 2;
        this.needsReload = true;
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // At z = -5 this frustum shows x from -10.25 to 10.25 and y from -5 to 5, which holds the
        // scroll range used by drawGrid and drawScrollingBar.
        gl.glFrustumf(-2.05F, 2.05F, -1.0F, 1.0F, 1.0F, 10.0F);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        // Restarts the warm-up, so traces reappear only after the first frames and the message is
        // sent again.
        this.phase = 0;
    }


    /**
     * GL_LEQUAL lets later draws at equal depth replace earlier ones, which the bar and traces at
     * z -5 rely on.
     */
    public void onSurfaceCreated(GL10 gl, EGLConfig configuration) {
        this.needsReload = true;
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        Log.e("MyRenderer", "onSurfaceCreated");
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
        gl.glShadeModel(GL10.GL_SMOOTH);
        gl.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
        gl.glClearDepthf(1.0F);
        gl.glLineWidth(1.75F);
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glDepthFunc(GL10.GL_LEQUAL);
        gl.glEnable(GL10.GL_LINE_SMOOTH);
        gl.glHint(GL10.GL_LINE_SMOOTH_HINT, GL10.GL_NICEST);
    }


    /**
     * Same settings as onSurfaceCreated, applied again on every surface change.
     */
    public void initGlState(GL10 gl) {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        Log.e("MyRenderer", "onSet");
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
        gl.glShadeModel(GL10.GL_SMOOTH);
        gl.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
        gl.glClearDepthf(1.0F);
        gl.glLineWidth(1.75F);
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glDepthFunc(GL10.GL_LEQUAL);
        gl.glEnable(GL10.GL_LINE_SMOOTH);
        gl.glHint(GL10.GL_LINE_SMOOTH_HINT, GL10.GL_NICEST);
    }


    /**
     * Each pass of the loop covers one strip of 14 floats and rewrites its x values; idx + 6, the
     * centre point, stays at 0.
     */
    public void updateStep() {
        this.step = this.targetStep;
        for (int idx = 0; idx < this.vertices.length; idx += 7 * 2) {
            this.vertices[idx] = this.step * -3.0F;
            this.vertices[idx + 2] = this.step * -2.0F;
            this.vertices[idx + 4] = -this.step;
            this.vertices[idx + 8] = this.step;
            this.vertices[idx + 10] = this.step * 2.0F;
            this.vertices[idx + 12] = this.step * 3.0F;
        }
        this.bgVerts[0] = this.step * -6.0F;
        this.bgVerts[2] = this.step * 6.0F;
        this.bgVerts[4] = this.step * 6.0F;
        this.bgVerts[6] = this.step * -6.0F;
        this.bgVerts[8] = this.step * 6.0F;
        this.bgVerts[10] = this.step * -6.0F;
    }

    /**
     * Until a queue is set, drainQueue returns without reading samples.
     */
    public void setQueue(ConcurrentLinkedQueue<Short> queue) {
        this.pendingIndices = queue;
    }

    /**
     * Enabling also requests a reload so the labels are redrawn; disabling clears a pending
     * reload.
     */
    public void setRunning(boolean enabled) {
        this.running = enabled;
        this.needsReload = enabled;
    }
}
