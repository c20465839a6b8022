/*
 * Renders a scrolling waveform trail with OpenGL ES 1.x through the GLSurfaceView.Renderer
 * callbacks. Sample values arrive through a shared ConcurrentLinkedQueue of shorts set by
 * setPointQueue. On each onDrawFrame while running, two samples are polled and turned into one
 * CircleGenerator, scaled by trailScale and aspectScale, and every trail entry is then drawn as a
 * line strip. A parallel Boolean flag queue tells the frame to empty the trail. Display settings
 * come from DisplayGlyphs at construction and are rechecked every 30 frames; a change sets
 * needsClear, so the next drawn frame clears the buffers and redraws the label texture.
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
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GlWaveRenderer implements GLSurfaceView.Renderer {

	/**
	 * Message code sent to GLViewVectorXY.msg when frameTick equals warmupFrames; drawing of the
	 * trail starts on the frame after that.
	 */
	public static final int MSG_FRAME = 28672;

	private int[] texIds = new int[1];
	private GLJNILIB glJni;
	private int viewWidth;
	private int viewHeight;
	private String label = "---"; // 标签文字
	private boolean qualcomm;
	/**
	 * Set by onSurfaceChanged from the renderer string: true for the first list of names, false
	 * for the second, and unchanged otherwise. Together with qualcomm it decides whether
	 * onDrawFrame calls setStartQcom, and on its own it decides whether setEndQcom is called.
	 */
	private boolean qcom = false;
	/**
	 * When true, the next drawn frame clears color and depth and draws the label texture before
	 * the trail. It is set by setRunning(true), by onSurfaceChanged and onSurfaceCreated, and by
	 * the 30-frame settings check.
	 */
	private Boolean needsClear = true;
	private Boolean imaginationGpu = false;

	// ====== 缓存状态，渲染帧间比较用的 ======
	private int cachedCursorX = DisplayGlyphs.getCursorX();
	private float cachedScrollSpeed;
	private int frameCounter = 0; // 每 30 帧检查一次缓存变化
	private int cachedCursorY = 0;
	private boolean cachedReady = false;
	private float cachedTrailScale;
	private float cachedScale;
	private int cachedMode = 0;
	// ------------------------------------------------
	private float startX;
	private float scrollX;
	private final float defaultSpeed = 0.4f;

	// ====== 几何顶点（静态矩形 / 滚动扫描线）======
	private float[] staticVertices;
	private float scrollSpeed;
	private float[] scrollVertices;

	// ====== 波形点缓冲区 ======
	private final int queueSize = 500;      // 波形点队列容量
	/**
	 * emitTrailPoint writes slots readIndex and readIndex + 1 and builds each new trail point from
	 * those two slots.
	 */
	private short[] pointBuffer; // 波形点暂存缓冲区
	private int readIndex = 0;
	private int prevReadIndex = 0;

	// ====== Android 队列 ======
	private ConcurrentLinkedQueue<Short> pointQueue;

	/**
	 * Holds one entry per emitted sample pair. It is created in onSurfaceCreated, grows by one on
	 * each running frame that finds data, and is emptied only when flagBool is set.
	 */
	private Vector<CircleGenerator> trail;

	private float colorR = 1.0f;
	private float colorG = 1.0f;
	private float colorB = 0.2f;
	private float colorA = 1.0f;
	private ConcurrentLinkedQueue<Boolean> flagQueue;
	/**
	 * Declared volatile, so a value written by setRunning from another thread is visible to
	 * onDrawFrame and to the polling loop in emitTrailPoint.
	 */
	private volatile boolean running; // 是否正在绘制
	private float trailScale;
	private float trailScaleSave;
	/**
	 * Set in onSurfaceChanged from the view's width and height, and multiplies every sample
	 * coordinate in emitTrailPoint.
	 */
	private float aspectScale;

	/**
	 * Seeds scrollSpeed, trailScale and trailScaleSave from DisplayGlyphs, together with their
	 * cached copies. As a result, the 30-frame check in onDrawFrame sees those three as changed
	 * only if DisplayGlyphs reports new values later.
	 */
	public GlWaveRenderer() {
		// 从 DisplayGlyphs 读取初始显示参数
		scrollSpeed = DisplayGlyphs.getLineWidth();
		cachedScrollSpeed = DisplayGlyphs.getLineWidth();
		trailScale = DisplayGlyphs.getShadowScale();
		cachedTrailScale = DisplayGlyphs.getShadowScale();
		trailScaleSave = DisplayGlyphs.getGlowSize();
		cachedScale = DisplayGlyphs.getGlowSize();
		// 初始化静态矩形顶点（两个三角形）
		staticVertices = new float[] { -10.5f, 4.0f, 10.5f, 4.0f, 10.5f,
				-6.0f,
				-10.5f, 4.0f, 10.5f,
				-6.0f, -10.5f, -6.0f };

		// 初始化滚动扫描线顶点（X 方向按 scrollSpeed 缩放）
		scrollVertices = new float[] { -6.0f * scrollSpeed, 6.0f, 6.0f * scrollSpeed,
				6.0f, 6.0f * scrollSpeed,
				-6.0f,
				-6.0f * scrollSpeed, 6.0f, 6.0f * scrollSpeed,
				-6.0f,
				-6.0f * scrollSpeed, -6.0f };

		pointBuffer = new short[queueSize];
	}

	// ====== 传入 Android 队列 ======
	public void setPointQueue(ConcurrentLinkedQueue<Short> queue) {
		this.pointQueue = queue;
	}

	public void setFlagQueue(ConcurrentLinkedQueue<Boolean> queue) {
		this.flagQueue = queue;
	}

	/**
	 * Starting sets needsClear, so the first drawn frame clears and redraws the label. Stopping
	 * clears it, and both read indices go back to 0 either way.
	 */
	public void setRunning(boolean running) {
		this.running = running;
		needsClear = running;
		this.readIndex = 0;
		this.prevReadIndex = 0;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * 从点队列读取 2 个值放入缓冲区，
	 * 生成一个 CircleGenerator 加入 trail（由 drawTrail 批量绘制）。
	 */
	private void emitTrailPoint() {
		// Without a queue, or with an empty one, nothing is added this frame, so the trail grows
		// only when samples are waiting.
		if (pointQueue == null || pointQueue.isEmpty()) return;
		// The loop ends early if running turns false. A null poll on the second slot decrements i,
		// so the same slot is polled again until a value arrives. A null on the first slot leaves
		// the earlier value in place.
		for(int i = 0;i < 2 && running;i++){
			int offset = readIndex + i;
			Short dat = pointQueue.poll();
			if(dat != null) {
				pointBuffer[offset] = dat;
			}else if (i > 0) {
				i--;
			}
		}
		// Each coordinate is sample * trailScale * aspectScale * 5 + 1.2. For example, sample 10
		// with trailScale 0.01 and aspectScale 1.0 gives 10*0.01*1*5+1.2 = 1.7.
		CircleGenerator generator = new CircleGenerator(
				pointBuffer[readIndex] * trailScale * aspectScale * 5.0f + 1.2f,
				pointBuffer[readIndex + 1] * trailScale * aspectScale * 5.0f + 1.2f,
				0.05f);
		// trail must already exist; GLSurfaceView calls onSurfaceCreated, which creates it, before
		// any onDrawFrame.
		trail.add(generator);
		// 提前消费旗标，下一帧 drawTrail 时清除轨迹
		if (flagQueue != null) {
			// A null or FALSE poll overwrites flagBool with false. A TRUE therefore takes effect
			// only if drawTrail runs before the next emit, which does not happen during the warmup
			// frames.
			flagBool = Boolean.TRUE.equals(flagQueue.poll());
		}
	}

	int colorA2 = 0;
	private int frameTick;
	private final int warmupFrames = 5;
	private boolean flagBool = false;

	/**
	 * Called once per onDrawFrame. frameTick counts only frames where running was true, and
	 * onDrawFrame uses that count for its warmup test.
	 */
	public void updateFrame() {

		if (running) {
			emitTrailPoint();
			frameTick++;
		}
		prevReadIndex = readIndex;
	}

	/**
	 * Copies cachedScrollSpeed into scrollSpeed and rewrites only the even (X) entries; the odd
	 * (Y) entries stay at ±6.0.
	 */
	public void updateVertices() {
		scrollSpeed = cachedScrollSpeed;
		// 仅更新 X 缩放
		scrollVertices[0] = -6.0f * scrollSpeed; // 左上
		scrollVertices[2] = 6.0f * scrollSpeed; // 右上
		scrollVertices[4] = 6.0f * scrollSpeed; // 右下
		scrollVertices[6] = -6.0f * scrollSpeed; // 左上 2
		scrollVertices[8] = 6.0f * scrollSpeed; // 右下 2
		scrollVertices[10] = -6.0f * scrollSpeed; // 左下
	}

	/**
	 * A new texture name is generated on every call and deleted once drawn, and the bitmap is
	 * recycled after glFinish so GL has finished reading it first.
	 */
	public void drawTexture(GL10 gl, float[] vertices, String label, int labelIndex) {
		Bitmap bitmap = DisplayGlyphs.renderCompactLabel(label, labelIndex);
		gl.glColor4f(1f, 1f, 1f, 1f);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glGenTextures(1, texIds, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texIds[0]);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glLoadIdentity();
		// Each vertex is read as 3 floats and 4 vertices are drawn as a triangle strip. The
		// vertices array therefore needs at least 12 floats, and DisplayGlyphs.texCoords at least
		// 8.
		ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);
		vbb.order(ByteOrder.nativeOrder());
		vertexBuffer = vbb.asFloatBuffer();
		vertexBuffer.put(vertices);
		vertexBuffer.position(0);

		ByteBuffer vbb2 = ByteBuffer.allocateDirect(DisplayGlyphs.texCoords.length * 4);
		vbb2.order(ByteOrder.nativeOrder());
		texCoordBuffer = vbb2.asFloatBuffer();
		texCoordBuffer.put(DisplayGlyphs.texCoords);
		texCoordBuffer.position(0);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		// z = -5.1 is slightly farther than the -5.0 used by the other draws, so geometry drawn
		// later at -5.0 passes the LEQUAL depth test over the label.
		gl.glTranslatef(0, 0.f, -5.1f);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);

		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glFinish();
		gl.glDeleteTextures(1, texIds, 0);
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	private FloatBuffer vertexBuffer;
	private FloatBuffer texCoordBuffer;

	/**
	 * 设置轨迹线颜色
	 */
	public void setColor(float r, float g, float b, float a) {
		// The new color takes effect on the next drawTrail, which applies it with glColor4f.
		colorR = r;
		colorG = g;
		colorB = b;
		colorA = a;
	}

	/**
	 * drawStatic(GL10)
	 * -----------------
	 * 功能：绘制静态矩形（两个三角形构成）。
	 * 顶点：staticVertices，6 个点（2 个三角形）。
	 */
	public void drawStatic(GL10 gl) {
		// staticVertices are read as 2D pairs, so the 12 floats give 6 vertices, drawn as two
		// triangles in color 0,0,0,0.
		gl.glLoadIdentity();
		gl.glTranslatef(0.0f, 0.0f, -5.0f);
		gl.glRotatef(0.0f, 1.0f, 0.0f, 0.0f);
		gl.glColor4f(0.0f, 0.0f, 0.0f, 0.0f);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0,
				DisplayGlyphs.toFloatBuffer(staticVertices));
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDrawArrays(GL10.GL_TRIANGLES, 0, 3);
		gl.glDrawArrays(GL10.GL_TRIANGLES, 3, 3);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glFinish();
	}

	/**
	 * drawScroll(GL10)
	 * ----------------
	 * 功能：绘制从左向右滚动的扫描竖线。
	 * scrollX 每帧增加 scrollSpeed*6.0，到达右边界后从左边界重置。
	 */
	public void drawScroll(GL10 gl) {
		gl.glLoadIdentity();
		gl.glTranslatef(scrollX, 0.0f, -5.0f);
		gl.glRotatef(0.0f, 1.0f, 0.0f, 0.0f);
		gl.glColor4f(0.0f, 0.0f, 0.0f, 0.0f);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0,
				DisplayGlyphs.toFloatBuffer(scrollVertices));
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDrawArrays(GL10.GL_TRIANGLES, 0, 3);
		gl.glDrawArrays(GL10.GL_TRIANGLES, 3, 3);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glFinish();

		// With scrollSpeed 0.5, each call moves scrollX by 3.0. From the -10.5 set in
		// onSurfaceChanged it goes -7.5, -4.5, and so on. After 7 steps it reaches 10.5, which is
		// at least 10.12, so it is reset to -9.0 before the next draw.
		scrollX += scrollSpeed * 6.0f;
		if (scrollX >= 10.12f) {
			scrollX = -9.0f;
		}
	}

	/**
	 * onSurfaceChanged(GL10 gl, int width, int height)
	 * ------------------------------------------------
	 * 功能：SurfaceView 尺寸或配置变更回调，检测 GPU Vendor。
	 * 处理：
	 * 1. Vendor 名称判断：Qualcomm / ARM / NVIDIA / Intel / Imagination。
	 * 2. Qualcomm 具体型号（Adreno 系列）判断是否启用 setStartQcom。
	 * 3. 部分厂商调用 GLJNILIB.setPreserveAttrib。
	 * 4. 调整投影矩阵 glFrustumf。
	 */
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// initGl clears the buffers and re-applies the GL state first, because this callback also
		// runs on every resize.
		initGl(gl);
		String vendor = gl.glGetString(GL10.GL_VENDOR);
		// glGetString results are compared exactly, and qcom changes only when the renderer string
		// matches an entry in one of the two lists.
		if (vendor.equals("Qualcomm")) {
			qualcomm = true;
			String renderer = gl.glGetString(GL10.GL_RENDERER);
			if (renderer.equals("Adreno (TM) 305") || renderer.equals("Adreno (TM) 306")
					|| renderer.equals("Adreno (TM) 320")
					|| renderer.equals("Adreno (TM) 330")
					|| renderer.equals("Adreno (TM) 302")
					|| renderer.equals("Adreno (TM) 304")
					|| renderer.equals("Adreno (TM) 308")) {
				qcom = true;
			} else if (renderer.equals("Adreno (TM) 405")
					|| renderer.equals("Adreno (TM) 406")
					|| renderer.equals("Adreno (TM) 418")
					|| renderer.equals("Adreno (TM) 420")
					|| renderer.equals("Adreno (TM) 430")
					|| renderer.equals("Adreno (TM) 505")
					|| renderer.equals("Adreno (TM) 506")
					|| renderer.equals("Adreno (TM) 510")
					|| renderer.equals("Adreno (TM) 530")
					|| renderer.equals("Adreno (TM) 540")) {
				qcom = false;
			}
		} else {
			qualcomm = false;
		}
		// Every vendor listed gets the same preserve call. Imagination additionally records
		// imaginationGpu.
		if (vendor.equals("ARM") || vendor.equals("NVIDIA Corporation") ||
				vendor.equals("Qualcomm") || vendor.equals("Intel") || vendor.contains("Nexell")) {
			GLJNILIB.setPreserveAttrib();
		} else if (vendor.equals("Imagination Technologies")) {
			GLJNILIB.setPreserveAttrib();
			imaginationGpu = true;
		}

		viewWidth = width;
		viewHeight = height;
		// 按宽高比计算波形点坐标缩放系数
		if (((float)height) / width < 1.0f) {
			aspectScale = 1.708f;
			aspectScale = aspectScale * (width * 1340.0f) / (height * 2048.0f);
		} else {
			aspectScale = 1.0f;
			aspectScale = aspectScale * (width * 1852.0f) / (height * 1536.0f);
		}
		Log.e("w+h", width + "+" + height);
		// Resets the scroll positions, forces the first drawn frame to clear, and sets frameTick
		// to 0 below, which restarts the 5-frame warmup so MSG_FRAME is sent again.
		startX = -9.0f;
		scrollX = -10.5f;
		needsClear = true;
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// The near plane at 1 and far plane at 10 bracket the z = -5.0 and -5.1 translations used
		// by every draw; x spans ±2.05 and y spans ±1.
		gl.glFrustumf(-2.05f, 2.05f, -1.0f, 1.0f, 1.0f, 10.0f);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		frameTick = 0;
	}

	/**
	 * onSurfaceCreated(GL10 gl, EGLConfig config)
	 * -------------------------------------------
	 * 功能：GL 表面创建回调。
	 * 这里设置 GL 初始参数并重新创建 trail 容器。
	 */
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		needsClear = true;
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		Log.e("MyRenderer", "onSurfaceCreated");
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
		gl.glShadeModel(GL10.GL_SMOOTH);
		gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
		gl.glClearDepthf(1.0f);
		gl.glLineWidth(1.75f);
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glDepthFunc(GL10.GL_LEQUAL);
		gl.glEnable(GL10.GL_LINE_SMOOTH);
		gl.glHint(GL10.GL_LINE_SMOOTH_HINT, GL10.GL_NICEST);
		// Recreating trail here drops all points from an earlier surface.
		trail = new Vector<CircleGenerator>();
	}

	// ====== GL 初始参数（开启深度测试、线平滑等）======
	public void initGl(GL10 gl) {
		// Applies the same state as onSurfaceCreated, without resetting trail; it is called at the
		// start of onSurfaceChanged.
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		Log.e("MyRenderer", "onSet");
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
		gl.glShadeModel(GL10.GL_SMOOTH);
		gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
		gl.glClearDepthf(1.0f);
		gl.glLineWidth(1.75f);
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glDepthFunc(GL10.GL_LEQUAL);
		gl.glEnable(GL10.GL_LINE_SMOOTH);
		gl.glHint(GL10.GL_LINE_SMOOTH_HINT, GL10.GL_NICEST);
	}

	public void drawTrail(GL10 gl) {
		// emitTrailPoint adds its point before setting flagBool, so the point added in the same
		// frame is cleared too.
		if(flagBool) {
			flagBool = false;
			trail.clear();
		}
		gl.glLoadIdentity();
		gl.glTranslatef(-1.5f, 0.0f, -5.0f);
		gl.glRotatef(0.0f, 1.0f, 0.0f, 0.0f);
		gl.glColor4f(colorR, colorG, colorB, colorA);
		// Every entry is redrawn on every frame, so the cost grows with the trail until the next
		// clear. Each entry draws 45 vertices of its getPoints array as a line strip, offset by
		// -1.5 in X.
		for (int i = 0; i < trail.size(); i++) {
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0,
					DisplayGlyphs.toFloatBuffer(trail.get(i).getPoints()));
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glDrawArrays(GL10.GL_LINE_STRIP, 0, 45);
		}
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glFinish();
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// While stopped, nothing advances, including frameTick and the 30-frame counter.
		if(!running) return;
		if(qualcomm && qcom)
			GLJNILIB.setStartQcom(0, 0, viewWidth, viewHeight);
		updateFrame();   // 读取新的波形点并计帧
		// Frames 1 to 5 draw nothing. On frame 5 the handler is notified once, and from frame 6 on
		// the trail is drawn.
		if (frameTick > warmupFrames) { // 跳过前 5 帧
			// The buffers are cleared and the label redrawn only when needsClear is set; on other
			// frames the trail is drawn without glClear.
			if(needsClear) {
				gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
				drawTexture(gl, DisplayGlyphs.quadSpan14, label,0);
				needsClear = false;
			}
			drawTrail(gl);
		} else if (frameTick == warmupFrames) {
			Log.e("MyRenderer", "" + frameTick );
			// 通知 UI
			Handler h = GLViewVectorXY.msg;
			if(h != null) {
				h.obtainMessage(MSG_FRAME).sendToTarget();
			}
		}
		if(qcom) {
			GLJNILIB.setEndQcom();
		}
		// 每 30 帧检测一次显示属性是否变化，变化则触发清屏
		frameCounter++;
		// cachedCursorX is updated whether or not a change was found. The other cached values
		// update only on change.
		if (frameCounter == 30) {
			int cursorX = DisplayGlyphs.getCursorX();
			int cursorY = DisplayGlyphs.getCursorY();
			float speed = DisplayGlyphs.getLineWidth();
			float shadowScale = DisplayGlyphs.getShadowScale();
			float glowSize = DisplayGlyphs.getGlowSize();
			boolean ready = DisplayGlyphs.isReady();
			int mode = DisplayGlyphs.getMode();
			// If any of the seven values differs, needsClear is set and the new shadow scale and
			// glow size go straight into trailScale and trailScaleSave. The new speed reaches
			// scrollSpeed only through updateVertices.
			if (cachedCursorX != cursorX || cachedScrollSpeed != speed
					|| cachedTrailScale != shadowScale || cachedScale != glowSize
					|| cachedCursorY != cursorY || cachedReady != ready || cachedMode != mode) {
				needsClear = true;
				trailScale = cachedTrailScale = shadowScale;
				trailScaleSave = cachedScale = glowSize;
				cachedScrollSpeed = speed;
				cachedCursorY = cursorY;
				cachedReady = ready;
				cachedMode = mode;
			}
			cachedCursorX = cursorX;
			frameCounter = 0;
		}
	}
}
