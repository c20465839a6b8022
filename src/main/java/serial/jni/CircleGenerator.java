package serial.jni;

/**
 * 方法获取圆点数组
 */
public class CircleGenerator {
    private float[] points;
    private final int pointCount = 90; 

    public CircleGenerator(float centerX, float centerY, float radius) {
        points = new float[pointCount]; 
        int index = 0;
        // Runs 45 times; stepAngle advances 16 degrees per step, so the points span 720 degrees,
        // two full turns.
        for (int stepAngle = 0; stepAngle < 720; stepAngle += 16) {
        	// Example: stepAngle = 16 stores x at index 2 and y at index 3.
        	index=stepAngle/8;
        	points[index] = (float) (centerX + radius * Math.cos(toRadians(stepAngle)));
            points[index+1] = (float) (centerY + radius * Math.sin(toRadians(stepAngle)));
        }
    }

    /**
     * 角度转弧度
     */
    private float toRadians(float v) {
		return (float) (v * Math.PI / 180);
	}

	public float[] getPoints() {
        return points;
    }

	public int getPointCount() {
		// The array holds x,y pairs, so this returns 45 points.
		return pointCount/2;
	}
}
