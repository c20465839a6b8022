package serial.jni;

import android.opengl.GLSurfaceView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Test-side stand-in for the GPU: a GL10 that keeps each draw with the vertex array it reads and
 * the x of the last translate, counts the texture names alive, and answers glGetString with a
 * vendor and a renderer.
 */
class RecordingGl implements InvocationHandler {

	static class Draw {
		final int mode;
		final float[][] points;
		final float x;

		Draw(int mode, float[][] points, float x) {
			this.mode = mode;
			this.points = points;
			this.x = x;
		}
	}

	final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] { GL10.class }, this);
	final List<Draw> draws = new ArrayList<>();
	private float[] pointer = new float[0];
	private int size = 2;
	private float x;
	int textures;

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		switch (method.getName()) {
		case "glVertexPointer":
			size = (Integer) args[0];
			FloatBuffer buffer = ((FloatBuffer) args[3]).duplicate();
			buffer.position(0);
			pointer = new float[buffer.remaining()];
			buffer.get(pointer);
			break;
		case "glDrawArrays":
			int first = (Integer) args[1];
			float[][] points = new float[(Integer) args[2]][];
			for (int i = 0; i < points.length; i++) {
				points[i] = new float[size];
				System.arraycopy(pointer, (first + i) * size, points[i], 0, size);
			}
			draws.add(new Draw((Integer) args[0], points, x));
			break;
		case "glLoadIdentity":
			x = 0;
			break;
		case "glTranslatef":
			x = (Float) args[0];
			break;
		case "glGenTextures":
			textures += (Integer) args[0];
			break;
		case "glDeleteTextures":
			textures -= (Integer) args[0];
			break;
		case "glGetString":
			return (Integer) args[0] == GL10.GL_VENDOR ? "ARM" : "Mali-G52";
		default:
			break;
		}
		return method.getReturnType() == boolean.class ? Boolean.FALSE
				: method.getReturnType() == int.class ? Integer.valueOf(0) : null;
	}

	/** Draws one frame as the GL thread would, forgetting the draws of earlier frames. */
	void frame(GLSurfaceView.Renderer renderer) {
		draws.clear();
		renderer.onDrawFrame(gl);
	}

	/** The frame's draws of one mode. */
	List<Draw> of(int mode) {
		List<Draw> out = new ArrayList<>();
		for (Draw d : draws) {
			if (d.mode == mode) {
				out.add(d);
			}
		}
		return out;
	}
}
