package serial.jni;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;

import java.util.concurrent.ConcurrentLinkedQueue;

public class GLViewNew extends GLSurfaceView {

	private GlRenderer renderer;
	private RenderThread renderThread;
	/**
	 * Per view, and volatile because RenderThread reads it while the UI thread sets it.
	 */
	private volatile boolean rendering = false;
	private GridDrawable background = new GridDrawable();
	private int viewWidth, viewHeight;

	public GLViewNew(Context context, AttributeSet attrs) {
		super(context, attrs);
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		renderer = new GlRenderer();
		setRenderer(renderer);
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	public static Handler msg;
	public void setMsg(Handler msg){
		GLViewNew.msg=msg;
	}

    public void setRendererColor(final float red,final float green,
            final float blue, final float alfa) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.setColor(red, green, blue, alfa);
            }
        });
    }


	public void startRenderer() {
		if (rendering) {
			return;
		}
		rendering = true;
		// A Thread can be started only once; stopRenderer clears the reference so the next start
		// creates a fresh thread.
		if (renderThread == null) {
			renderThread = new RenderThread();
		}

		renderer.setRunning(true);
		// If surfaceDestroyed cleared renderThread while rendering stayed true, a later start
		// returns early and no thread runs.
		renderThread.start();
	}

	public void stopRenderer() {

		if (rendering == false) {
			return;
		}
		rendering = false;

		renderer.setRunning(false);
		if (renderThread != null && renderThread.isAlive()) {
			// Interrupting only cuts a sleep short; the loop ends because rendering is now false.
			renderThread.interrupt();
			renderThread = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		renderer.setColor(1.0f, 1.0f, 0.2f, 1.0f);
		Log.e("GLViewNew","onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		stopRenderer();
		Log.e("GLViewNew","onPause");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		super.surfaceDestroyed(holder);
		renderThread = null;
		Log.e("GLViewNew","surfaceDestroyed");
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		super.surfaceChanged(holder, format, width, height);
		viewWidth = width;
		viewHeight = height;

		Log.e("GLViewNew", viewWidth+"+"+viewHeight+"");
	}

	public void setBackground(int backgroundColor, int gridColor) {
		// Uses the size from the last surfaceChanged; before that, both sizes are 0.
		setBackgroundDrawable(background.createDrawable(viewWidth, viewHeight,
				backgroundColor, gridColor));
	}

	public void setEcgDataBuf(ConcurrentLinkedQueue<Short> dataBuf) {
		renderer.setQueue(dataBuf);
	}

	class RenderThread extends Thread {
		@Override
		public void run() {
			android.os.Process
					.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);

			boolean done = false;
			// 首次渲染前等待2秒
			try {
				// Waits 2 seconds before the first render request.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			while (!done) {
				if (rendering) {
					GLViewNew.this.requestRender();
					try {
						// Requests a frame about every 20 ms, close to 50 frames per second, while
						// the surface renders only on request.
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					done = true;
				}
			}
		}
	}

}
