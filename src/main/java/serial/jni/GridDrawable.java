/*
 * Paints a grid into an ARGB_8888 bitmap and wraps it as a Drawable. createDrawable stores the
 * size and colours, derives the cell size from the width, then calls drawGrid. drawGrid fills the
 * background, draws a line on every fifth row and column, puts a dot at each other intersection,
 * and stores the drawable that createDrawable returns.
 */
package serial.jni;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class GridDrawable {
	private int width, height;
	private int backgroundColor = 0xFF000000;
	private int gridColor = Color.rgb(111, 110, 110);
	private float cellSize = 5.245f;

	private Drawable drawable;

	public Drawable createDrawable(int width, int height, int backgroundColor,
			int gridColor) {
		// A non-positive width selects 768×869, overwriting the height too.
		if (width <= 0) {
			width = 768;
			height = 869;
		}
		this.width = width;
		this.height = height;
		this.backgroundColor = backgroundColor;
		this.gridColor = gridColor;
		// A width of 768 gives 768 × 2.8 / 512.5 ≈ 4.196 px per cell.
		cellSize = width * 2.8000002f / 512.5f;
		drawGrid();
		return drawable;
	}

	public void drawGrid() {
		Bitmap bitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(backgroundColor);

		Paint paint = new Paint();
		paint.setStrokeWidth(1.0f);
		paint.setColor(gridColor);

		for (int y = 0; y < height / cellSize; y++) {
			float floatY = y * cellSize;
			if (y % 5 == 0)
				canvas.drawLine(0, floatY, width, floatY, paint);

			for (int x = 0; x < width / cellSize; x++) {
				float floatX = x * cellSize;
				if (x % 5 == 0 && y == 0)
					canvas.drawLine(floatX, floatY, floatX, height, paint);
				else if (x % 5 != 0 && y % 5 != 0)
					canvas.drawPoint(floatX, floatY, paint);
			}
		}
		canvas.save();
		canvas.restore();
		drawable = new BitmapDrawable(bitmap);
	}

}
