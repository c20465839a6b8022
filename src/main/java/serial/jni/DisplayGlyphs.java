/*
 * Holds the fixed geometry and a few shared settings for drawing text labels as textured quads,
 * and paints those labels into bitmaps. Each static float array gives the four (x, y, z) corners
 * of a flat rectangle, computed once from a few metric fields when the class is initialized.
 * toFloatBuffer turns any such array into a direct buffer in native byte order. The four render
 * methods each paint a string into a new bitmap, and three of them pick its colour from litFlags,
 * which toggleLitFlag flips. The remaining members are static setters and getters for line width,
 * shadow and glow sizes, a mode, a ready flag and a cursor position.
 */
package serial.jni;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Only static members are declared, so each array and setting exists once and is shared by every
 * caller. The public arrays are mutable, so a write into one changes it for every reader.
 */
public class DisplayGlyphs
{
	/**
	 * Multiplies the v value of the two lower corners in texCoords. It is read once when texCoords
	 * is built, so a later change would not alter that array.
	 */
	private static float unitScale = 1f;

	// Base metrics for glyph layout
	private static float cellWidth = 0.41f;
	/**
	 * Each quad built from these metrics spans y from k * cellWidth - cellGap up to that value
	 * plus cellDepth. Rows whose k differ by 2 are therefore 0.82 apart, each strip is 0.6 tall,
	 * and 0.22 is left between strips.
	 */
	private static float cellGap = 0.65f;
	private static float cellDepth = 0.6f;
	/**
	 * Both origin values serve as x coordinates in the quadTop arrays: originX for the left
	 * corners and originY for the right ones, giving strips from -10.4 to -9.4, one unit wide.
	 */
	private static float originX = -10.4f;
	private static float originY = -9.4f;

	// Quad vertex arrays: four (x, y, z) corners each

	public static float[] quadTop11 = new float[]
		   {
		originX, (11.0f * cellWidth - cellGap), 0.0f,
		originY, (11.0f * cellWidth - cellGap), 0.0f,
		originX, (11.0f * cellWidth - cellGap + cellDepth), 0.0f,
		originY, (11.0f * cellWidth - cellGap + cellDepth), 0.0f
		   };

	/**
	 * Corners go left-bottom, right-bottom, left-top, right-top, the order every array here
	 * follows and the order texCoords pairs with. For k = 9 the strip runs from y = 3.69 - 0.65 =
	 * 3.04 to 3.64.
	 */
	public static float[] quadTop9 = new float[]
		   {
		originX, (9.0f * cellWidth - cellGap), 0.0f,
		originY, (9.0f * cellWidth - cellGap), 0.0f,
		originX, (9.0f * cellWidth - cellGap + cellDepth), 0.0f,
		originY, (9.0f * cellWidth - cellGap + cellDepth), 0.0f
		   };

	public static float[] quadTop7 = new float[]
		   {
		originX, (7.0f * cellWidth - cellGap), 0.0f,
		originY, (7.0f * cellWidth - cellGap), 0.0f,
		originX, (7.0f * cellWidth - cellGap + cellDepth), 0.0f,
		originY, (7.0f * cellWidth - cellGap + cellDepth), 0.0f
		   };

	public static float[] quadTop5 = new float[]
		   {
		originX, (5.0f * cellWidth - cellGap), 0.0f,
		originY, (5.0f * cellWidth - cellGap), 0.0f,
		originX, (5.0f * cellWidth - cellGap + cellDepth), 0.0f,
		originY, (5.0f * cellWidth - cellGap + cellDepth), 0.0f
		   };

	public static float[] quadTop3 = new float[]
		   {
		   	originX, (3.0f * cellWidth - cellGap), 0.0f,
		   	originY, (3.0f * cellWidth - cellGap), 0.0f,
		   	originX, (3.0f * cellWidth - cellGap + cellDepth), 0.0f,
		   	originY, (3.0f * cellWidth - cellGap + cellDepth), 0.0f
		   };

	/**
	 * With k = 1 the strip straddles zero, running from y = 0.41 - 0.65 = -0.24 to 0.36. The extra
	 * parentheses do not change the value.
	 */
	public static float[] quadTop1 = new float[]
		   {
		   	originX, ((1.0f * cellWidth - cellGap)), 0.0f,
		   	originY, ((1.0f * cellWidth - cellGap)), 0.0f,
		   	originX, ((1.0f * cellWidth - cellGap + cellDepth)), 0.0f,
		   	originY, (1.0f * cellWidth - cellGap + cellDepth), 0.0f
		   };

	/**
	 * k = -1 gives y from -0.41 - 0.65 = -1.06 to -0.46, so the gap to quadTop1 is the same 0.22
	 * as between the positive rows.
	 */
	public static float[] quadTopNeg1 = new float[]
		   {
		   	originX, ((-1.0f * cellWidth - cellGap)), 0.0f,
		   	originY, ((-1.0f * cellWidth - cellGap)), 0.0f,
		   	originX, ((-1.0f * cellWidth - cellGap + cellDepth)), 0.0f,
		   	originY, ((-1.0f * cellWidth - cellGap + cellDepth)), 0.0f
		   };

	public static float[] quadTopNeg3 = new float[]
		   {
		   	originX, (-3.0f * cellWidth - cellGap), 0.0f,
		   	originY, (-3.0f * cellWidth - cellGap), 0.0f,
		   	originX, (-3.0f * cellWidth - cellGap + cellDepth), 0.0f,
		   	originY, (-3.0f * cellWidth - cellGap + cellDepth), 0.0f
		   };

	public static float[] quadTopNeg5 = new float[]
		   {
		   	originX, (-5.0f * cellWidth - cellGap), 0.0f,
		   	originY, (-5.0f * cellWidth - cellGap), 0.0f,
		   	originX, (-5.0f * cellWidth - cellGap + cellDepth), 0.0f,
		   	originY, (-5.0f * cellWidth - cellGap + cellDepth), 0.0f
		   };

	public static float[] quadTopNeg7 = new float[]
		   {
		   	originX, (-7.0f * cellWidth - cellGap), 0.0f,
		   	originY, (-7.0f * cellWidth - cellGap), 0.0f,
		   	originX, (-7.0f * cellWidth - cellGap + cellDepth), 0.0f,
		   	originY, (-7.0f * cellWidth - cellGap + cellDepth), 0.0f
		   };

	public static float[] quadTopNeg9 = new float[]
		   {
		   	originX, (-9.0f * cellWidth - cellGap), 0.0f,
		   	originY, (-9.0f * cellWidth - cellGap), 0.0f,
		   	originX, (-9.0f * cellWidth - cellGap + cellDepth), 0.0f,
		   	originY, (-9.0f * cellWidth - cellGap + cellDepth), 0.0f
		   };

	/**
	 * Last strip of this family. With k running from 11 down to -11 in steps of 2 there are twelve
	 * strips, covering y from -5.16 (bottom of this one) to 4.46 (top of quadTop11).
	 */
	public static float[] quadTopNeg11 = new float[]
		   {
		   	originX, (-11.0f * cellWidth - cellGap), 0.0f,
		   	originY, (-11.0f * cellWidth - cellGap), 0.0f,
		   	originX, (-11.0f * cellWidth - cellGap + cellDepth), 0.0f,
		   	originY, (-11.0f * cellWidth - cellGap + cellDepth), 0.0f
		   };

	/**
	 * The quadBottom arrays use literal x values rather than originX. This one ends at -9.4 (1.1
	 * wide), while the other quadBottom arrays end at -9.3 (1.2 wide). Their rows use every second
	 * k of the quadTop set, so they are 1.64 apart.
	 */
	public static float[] quadBottom11 = new float[]
		   {
		   -10.5f, (11.0f * cellWidth - cellGap), 0.0f,
		   -9.4f, (11.0f * cellWidth - cellGap), 0.0f,
		   -10.5f, (11.0f * cellWidth - cellGap + cellDepth), 0.0f,
		   -9.4f, (11.0f * cellWidth - cellGap + cellDepth), 0.0f
		   };

	public static float[] quadBottom7 = new float[]
		   {
		   -10.5f, (7.0f * cellWidth - cellGap), 0.0f,
		   -9.3f, (7.0f * cellWidth - cellGap), 0.0f,
		   -10.5f, (7.0f * cellWidth - cellGap + cellDepth), 0.0f,
		   -9.3f, (7.0f * cellWidth - cellGap + cellDepth), 0.0f
		   };

	public static float[] quadBottom3 = new float[]
		   {
		   -10.5f, (3.0f * cellWidth - cellGap), 0.0f,
		   -9.3f, (3.0f * cellWidth - cellGap), 0.0f,
		   -10.5f, (3.0f * cellWidth - cellGap + cellDepth), 0.0f,
		   -9.3f, (3.0f * cellWidth - cellGap + cellDepth), 0.0f
		   };

	public static float[] quadBottomNeg1 = new float[]
		   {
		   -10.5f, ((-1.0f * cellWidth - cellGap)), 0.0f,
		   -9.3f, ((-1.0f * cellWidth - cellGap)), 0.0f,
		   -10.5f, ((-1.0f * cellWidth - cellGap + cellDepth)), 0.0f,
		   -9.3f, ((-1.0f * cellWidth - cellGap + cellDepth)), 0.0f
		   };

	public static float[] quadBottomNeg5 = new float[]
		   {
		   -10.5f, (-5.0f * cellWidth - cellGap), 0.0f,
		   -9.3f, (-5.0f * cellWidth - cellGap), 0.0f,
		   -10.5f, (-5.0f * cellWidth - cellGap + cellDepth), 0.0f,
		   -9.3f, (-5.0f * cellWidth - cellGap + cellDepth), 0.0f
		   };

	public static float[] quadBottomNeg9 = new float[]
		   {
		   -10.5f, (-9.0f * cellWidth - cellGap), 0.0f,
		   -9.3f, (-9.0f * cellWidth - cellGap), 0.0f,
		   -10.5f, (-9.0f * cellWidth - cellGap + cellDepth), 0.0f,
		   -9.3f, (-9.0f * cellWidth - cellGap + cellDepth), 0.0f
		   };

	/**
	 * The quadSlant arrays share the quadBottom rows but sit to the right, from x = 0.04 to 1.06
	 * (1.02 wide). At k = 11 the y range is 3.86 to 4.46.
	 */
	public static float[] quadSlant11 = new float[]
		   {
		   	0.04f, (11.0f * cellWidth - cellGap), 0.0f,
		   	1.06f, (11.0f * cellWidth - cellGap), 0.0f,
		   	0.04f, (11.0f * cellWidth - cellGap + cellDepth), 0.0f,
		   	1.06f, (11.0f * cellWidth - cellGap + cellDepth), 0.0f
		   };

	public static float[] quadSlant7 = new float[]
		   {
		   	0.04f, (7.0f * cellWidth - cellGap), 0.0f,
		   	1.06f, (7.0f * cellWidth - cellGap), 0.0f,
		   	0.04f, (7.0f * cellWidth - cellGap + cellDepth), 0.0f,
		   	1.06f, (7.0f * cellWidth - cellGap + cellDepth), 0.0f
		   };

	public static float[] quadSlant3 = new float[]
		   {
		   0.04f, (3.0f * cellWidth - cellGap), 0.0f,
		   1.06f, (3.0f * cellWidth - cellGap), 0.0f,
		   0.04f, (3.0f * cellWidth - cellGap + cellDepth), 0.0f,
		   1.06f, (3.0f * cellWidth - cellGap + cellDepth), 0.0f
		   };

	public static float[] quadSlantNeg1 = new float[]
		   {
		   0.04f, ((-1.0f * cellWidth - cellGap)), 0.0f,
		   1.06f, ((-1.0f * cellWidth - cellGap)), 0.0f,
		   0.04f, ((-1.0f * cellWidth - cellGap + cellDepth)), 0.0f,
		   1.06f, ((-1.0f * cellWidth - cellGap + cellDepth)), 0.0f
		   };

	public static float[] quadSlantNeg5 = new float[]
		   {
		   0.04f, (-5.0f * cellWidth - cellGap), 0.0f,
		   1.06f, (-5.0f * cellWidth - cellGap), 0.0f,
		   0.04f, (-5.0f * cellWidth - cellGap + cellDepth), 0.0f,
		   1.06f, (-5.0f * cellWidth - cellGap + cellDepth), 0.0f
		   };

	public static float[] quadSlantNeg9 = new float[]
		   {
		   0.04f, (-9.0f * cellWidth - cellGap), 0.0f,
		   1.06f, (-9.0f * cellWidth - cellGap), 0.0f,
		   0.04f, (-9.0f * cellWidth - cellGap + cellDepth), 0.0f,
		   1.06f, (-9.0f * cellWidth - cellGap + cellDepth), 0.0f
		   };

	/**
	 * Holds the same twelve values as quadBottom11 but is a separate array, so writing into one
	 * leaves the other unchanged.
	 */
	public static float[] quadLow11 = new float[]
		   {
		   -10.5f, (11.0f * cellWidth - cellGap), 0.0f,
		   -9.4f, (11.0f * cellWidth - cellGap), 0.0f,
		   -10.5f, (11.0f * cellWidth - cellGap + cellDepth), 0.0f,
		   -9.4f, (11.0f * cellWidth - cellGap + cellDepth), 0.0f
		   };

	/**
	 * The quadLow arrays step k by 3.5 (11, 7.5, 4, 0.5, -3, -6.5, -10), putting rows 1.435 apart.
	 * Here y runs from 3.075 - 0.65 = 2.425 to 3.025.
	 */
	public static float[] quadLow7Half = new float[]
		   {
		   -10.5f, (7.5f * cellWidth - cellGap), 0.0f,
		   -9.3f, (7.5f * cellWidth - cellGap), 0.0f,
		   -10.5f, (7.5f * cellWidth - cellGap + cellDepth), 0.0f,
		   -9.3f, (7.5f * cellWidth - cellGap + cellDepth), 0.0f
		   };

	public static float[] quadLow4 = new float[]
		   {
		   -10.5f, (4.0f * cellWidth - cellGap), 0.0f,
		   -9.3f, (4.0f * cellWidth - cellGap), 0.0f,
		   -10.5f, (4.0f * cellWidth - cellGap + cellDepth), 0.0f,
		   -9.3f, (4.0f * cellWidth - cellGap + cellDepth), 0.0f
		   };

	/**
	 * k = 0.5 gives y from 0.205 - 0.65 = -0.445 to 0.155, the only quadLow row that crosses zero.
	 */
	public static float[] quadLow0Half = new float[]
		   {
		   -10.5f, (0.5f * cellWidth - cellGap), 0.0f,
		   -9.3f, (0.5f * cellWidth - cellGap), 0.0f,
		   -10.5f, (0.5f * cellWidth - cellGap + cellDepth), 0.0f,
		   -9.3f, (0.5f * cellWidth - cellGap + cellDepth), 0.0f
		   };

	public static float[] quadLowNeg3 = new float[]
		   {
		   -10.5f, (-3.0f * cellWidth - cellGap), 0.0f,
		   -9.3f, (-3.0f * cellWidth - cellGap), 0.0f,
		   -10.5f, (-3.0f * cellWidth - cellGap + cellDepth), 0.0f,
		   -9.3f, (-3.0f * cellWidth - cellGap + cellDepth), 0.0f
		   };

	public static float[] quadLowNeg6Half = new float[]
		   {
		   -10.5f, (-6.5f * cellWidth - cellGap), 0.0f,
		   -9.3f, (-6.5f * cellWidth - cellGap), 0.0f,
		   -10.5f, (-6.5f * cellWidth - cellGap + cellDepth), 0.0f,
		   -9.3f, (-6.5f * cellWidth - cellGap + cellDepth), 0.0f
		   };

	/**
	 * Same values as quadSlant11 but kept as its own array. The quadSlant arrays after it reuse
	 * the 3.5 step, so each sits at the same height as a quadLow row.
	 */
	public static float[] quadSlant11Alt = new float[]
		   {
		   0.04f, (11.0f * cellWidth - cellGap), 0.0f,
		   1.06f, (11.0f * cellWidth - cellGap), 0.0f,
		   0.04f, (11.0f * cellWidth - cellGap + cellDepth), 0.0f,
		   1.06f, (11.0f * cellWidth - cellGap + cellDepth), 0.0f
		   };

	public static float[] quadSlant7Half = new float[]
		   {
		   0.04f, (7.5f * cellWidth - cellGap), 0.0f,
		   1.06f, (7.5f * cellWidth - cellGap), 0.0f,
		   0.04f, (7.5f * cellWidth - cellGap + cellDepth), 0.0f,
		   1.06f, (7.5f * cellWidth - cellGap + cellDepth), 0.0f
		   };

	public static float[] quadSlant4 = new float[]
		   {
		   0.04f, (4.0f * cellWidth - cellGap), 0.0f,
		   1.06f, (4.0f * cellWidth - cellGap), 0.0f,
		   0.04f, (4.0f * cellWidth - cellGap + cellDepth), 0.0f,
		   1.06f, (4.0f * cellWidth - cellGap + cellDepth), 0.0f
		   };

	public static float[] quadSlant0Half = new float[]
		   {
		   0.04f, (0.5f * cellWidth - cellGap), 0.0f,
		   1.06f, (0.5f * cellWidth - cellGap), 0.0f,
		   0.04f, (0.5f * cellWidth - cellGap + cellDepth), 0.0f,
		   1.06f, (0.5f * cellWidth - cellGap + cellDepth), 0.0f
		   };

	public static float[] quadSlantNeg3 = new float[]
		   {
		   0.04f, (-3.0f * cellWidth - cellGap), 0.0f,
		   1.06f, (-3.0f * cellWidth - cellGap), 0.0f,
		   0.04f, (-3.0f * cellWidth - cellGap + cellDepth), 0.0f,
		   1.06f, (-3.0f * cellWidth - cellGap + cellDepth), 0.0f
		   };

	public static float[] quadSlantNeg6Half = new float[]
		   {
		   0.04f, (-6.5f * cellWidth - cellGap), 0.0f,
		   1.06f, (-6.5f * cellWidth - cellGap), 0.0f,
		   0.04f, (-6.5f * cellWidth - cellGap + cellDepth), 0.0f,
		   1.06f, (-6.5f * cellWidth - cellGap + cellDepth), 0.0f
		   };

	/**
	 * Lowest quadLow row: y from -4.1 - 0.65 = -4.75 to -4.15, with the same -10.5 to -9.3 x span
	 * as the other half-step rows.
	 */
	public static float[] quadLowNeg10 = new float[]
		   {
		   -10.5f, (-10.0f * cellWidth - cellGap), 0.0f,
		   -9.3f, (-10.0f * cellWidth - cellGap), 0.0f,
		   -10.5f, (-10.0f * cellWidth - cellGap + cellDepth), 0.0f,
		   -9.3f, (-10.0f * cellWidth - cellGap + cellDepth), 0.0f
		   };

	/**
	 * Texture coordinates for the four quad corners, in the same corner order as the vertex
	 * arrays. u is 0 on the left corners and 1 on the right. v is 1 (times unitScale) on the two
	 * lower corners and 0 on the two upper ones, so v runs opposite to y.
	 */
	public static float[] texCoords = new float[] { 0.0f, (1.0f * unitScale), 1.0f, (1.0f * unitScale), 0.0f, 0.0f, 1.0f, 0.0f };

	/**
	 * Another copy of the quadLow11 values in a separate array. It begins a k = 11, 7, 3, -1, -5,
	 * -9 row set whose y ranges match those of the quadBottom arrays.
	 */
	public static float[] quadLow11Alt = new float[]
		   {
		   	-10.5f, (11.0f * cellWidth - cellGap), 0.0f,
		   	-9.4f, (11.0f * cellWidth - cellGap), 0.0f,
		   	-10.5f, (11.0f * cellWidth - cellGap + cellDepth), 0.0f,
		   	-9.4f, (11.0f * cellWidth - cellGap + cellDepth), 0.0f
		   };

	public static float[] quadLow7Alt = new float[]
		   {
		   	-10.5f, (7.0f * cellWidth - cellGap), 0.0f,
		   	-9.3f, (7.0f * cellWidth - cellGap), 0.0f,
		   	-10.5f, (7.0f * cellWidth - cellGap + cellDepth), 0.0f,
		   	-9.3f, (7.0f * cellWidth - cellGap + cellDepth), 0.0f
		   };

	public static float[] quadLow3 = new float[]
		   {
		   -10.5f, (3.0f * cellWidth - cellGap), 0.0f,
		   -9.3f, (3.0f * cellWidth - cellGap), 0.0f,
		   -10.5f, (3.0f * cellWidth - cellGap + cellDepth), 0.0f,
		   -9.3f, (3.0f * cellWidth - cellGap + cellDepth), 0.0f
		   };

	public static float[] quadLowNeg1 = new float[]
		   {
		   -10.5f, ((-1.0f * cellWidth - cellGap)), 0.0f,
		   -9.3f, ((-1.0f * cellWidth - cellGap)), 0.0f,
		   -10.5f, ((-1.0f * cellWidth - cellGap + cellDepth)), 0.0f,
		   -9.3f, ((-1.0f * cellWidth - cellGap + cellDepth)), 0.0f
		   };

	public static float[] quadLowNeg5 = new float[]
		   {
		   -10.5f, (-5.0f * cellWidth - cellGap), 0.0f,
		   -9.3f, (-5.0f * cellWidth - cellGap), 0.0f,
		   -10.5f, (-5.0f * cellWidth - cellGap + cellDepth), 0.0f,
		   -9.3f, (-5.0f * cellWidth - cellGap + cellDepth), 0.0f
		   };

	public static float[] quadLowNeg9 = new float[]
		   {
		   -10.5f, (-9.0f * cellWidth - cellGap), 0.0f,
		   -9.3f, (-9.0f * cellWidth - cellGap), 0.0f,
		   -10.5f, (-9.0f * cellWidth - cellGap + cellDepth), 0.0f,
		   -9.3f, (-9.0f * cellWidth - cellGap + cellDepth), 0.0f
		   };

	/**
	 * Same ordering rule as the cell metrics: these must stay above the labelVerts and quadU arrays
	 * that read them.
	 */
	private static float stepBig = 0.28f;
	/**
	 * Height of every labelVerts and quadU strip, so those strips are 0.25 tall rather than the
	 * 0.6 of cellDepth.
	 */
	private static float stepSmall = 0.25f;
	/**
	 * Shifts every label strip down by 0.18, so the strip for multiplier m starts at m * step -
	 * 0.18.
	 */
	private static float offsetSmall = 0.18f;

	/**
	 * Label strips sit at x from -10.5 to -9.5 and step the multiplier by 2, putting them 0.56
	 * apart in y. Here 0.28 * 17 - 0.18 = 4.58, up to 4.83.
	 */
	public static float[] labelVertsI = new float[]
		   {
		   	-10.5f, (stepBig * 17.0f - offsetSmall), 0.0f,
		   	-9.5f, (stepBig * 17.0f - offsetSmall), 0.0f,
		   	-10.5f, (stepBig * 17.0f - offsetSmall + stepSmall), 0.0f,
		   	-9.5f, (stepBig * 17.0f - offsetSmall + stepSmall), 0.0f
		   };

	public static float[] labelVertsII = new float[]
		   {
		   	-10.5f, (stepBig * 15.0f - offsetSmall), 0.0f,
		   	-9.5f, (stepBig * 15.0f - offsetSmall), 0.0f,
		   	-10.5f, (stepBig * 15.0f - offsetSmall + stepSmall), 0.0f,
		   	-9.5f, (stepBig * 15.0f - offsetSmall + stepSmall), 0.0f
		   };

	public static float[] labelVertsIII = new float[]
		   {
		   	-10.5f, (stepBig * 13.0f - offsetSmall), 0.0f,
		   	-9.5f, (stepBig * 13.0f - offsetSmall), 0.0f,
		   	-10.5f, (stepBig * 13.0f - offsetSmall + stepSmall), 0.0f,
		   	-9.5f, (stepBig * 13.0f - offsetSmall + stepSmall), 0.0f
		   };

	public static float[] labelVertsAvr = new float[]
		   {
		   	-10.5f, (stepBig * 11.0f - offsetSmall), 0.0f,
		   	-9.5f, (stepBig * 11.0f - offsetSmall), 0.0f,
		   	-10.5f, (stepBig * 11.0f - offsetSmall + stepSmall), 0.0f,
		   	-9.5f, (stepBig * 11.0f - offsetSmall + stepSmall), 0.0f
		   };

	public static float[] labelVertsAvl = new float[]
		   {
		   	-10.5f, (stepBig * 9.0f - offsetSmall), 0.0f,
		   	-9.5f, (stepBig * 9.0f - offsetSmall), 0.0f,
		   	-10.5f, (stepBig * 9.0f - offsetSmall + stepSmall), 0.0f,
		   	-9.5f, (stepBig * 9.0f - offsetSmall + stepSmall), 0.0f
		   };

	public static float[] labelVertsAvf = new float[]
		   {
		   	-10.5f, (stepBig * 7.0f - offsetSmall), 0.0f,
		   	-9.5f, (stepBig * 7.0f - offsetSmall), 0.0f,
		   	-10.5f, (stepBig * 7.0f - offsetSmall + stepSmall), 0.0f,
		   	-9.5f, (stepBig * 7.0f - offsetSmall + stepSmall), 0.0f
		   };

	public static float[] labelVertsV1 = new float[]
		   {
		   	-10.5f, (stepBig * 5.0f - offsetSmall), 0.0f,
		   	-9.5f, (stepBig * 5.0f - offsetSmall), 0.0f,
		   	-10.5f, (stepBig * 5.0f - offsetSmall + stepSmall), 0.0f,
		   	-9.5f, (stepBig * 5.0f - offsetSmall + stepSmall), 0.0f
		   };

	public static float[] labelVertsV2 = new float[]
		   {
		   	-10.5f, (stepBig * 3.0f - offsetSmall), 0.0f,
		   	-9.5f, (stepBig * 3.0f - offsetSmall), 0.0f,
		   	-10.5f, (stepBig * 3.0f - offsetSmall + stepSmall), 0.0f,
		   	-9.5f, (stepBig * 3.0f - offsetSmall + stepSmall), 0.0f
		   };

	/**
	 * Multiplier 1 places this strip at 0.28 - 0.18 = 0.10 to 0.35, the last label strip entirely
	 * above y = 0.
	 */
	public static float[] labelVertsV3 = new float[]
		   {
		   	-10.5f, (stepBig * 1.0f - offsetSmall), 0.0f,
		   	-9.5f, (stepBig * 1.0f - offsetSmall), 0.0f,
		   	-10.5f, (stepBig * 1.0f - offsetSmall + stepSmall), 0.0f,
		   	-9.5f, (stepBig * 1.0f - offsetSmall + stepSmall), 0.0f
		   };

	/**
	 * Writes -stepBig * 1.0 where the arrays after it write stepBig * -n. Both forms give -0.28,
	 * so this strip spans -0.46 to -0.21 and keeps the 0.56 spacing.
	 */
	public static float[] labelVertsV4 = new float[]
		   {
		   	-10.5f, (-stepBig * 1.0f - offsetSmall), 0.0f,
		   	-9.5f, (-stepBig * 1.0f - offsetSmall), 0.0f,
		   	-10.5f, (-stepBig * 1.0f - offsetSmall + stepSmall), 0.0f,
		   	-9.5f, (-stepBig * 1.0f - offsetSmall + stepSmall), 0.0f
		   };

	public static float[] labelVertsV5 = new float[]
		   {
		   	-10.5f, (stepBig * -3.0f - offsetSmall), 0.0f,
		   	-9.5f, (stepBig * -3.0f - offsetSmall), 0.0f,
		   	-10.5f, (stepBig * -3.0f - offsetSmall + stepSmall), 0.0f,
		   	-9.5f, (stepBig * -3.0f - offsetSmall + stepSmall), 0.0f
		   };

	public static float[] labelVertsV6 = new float[]
		   {
		   	-10.5f, (stepBig * -5.0f - offsetSmall), 0.0f,
		   	-9.5f, (stepBig * -5.0f - offsetSmall), 0.0f,
		   	-10.5f, (stepBig * -5.0f - offsetSmall + stepSmall), 0.0f,
		   	-9.5f, (stepBig * -5.0f - offsetSmall + stepSmall), 0.0f
		   };

	/**
	 * Continues the same spacing below V6: 0.28 * -7 - 0.18 = -2.14 to -1.89.
	 */
	public static float[] labelVertsV3r = new float[]
		   {
		   	-10.5f, (stepBig * -7.0f - offsetSmall), 0.0f,
		   	-9.5f, (stepBig * -7.0f - offsetSmall), 0.0f,
		   	-10.5f, (stepBig * -7.0f - offsetSmall + stepSmall), 0.0f,
		   	-9.5f, (stepBig * -7.0f - offsetSmall + stepSmall), 0.0f
		   };

	public static float[] labelVertsV4r = new float[]
		   {
		   	-10.5f, (stepBig * -9.0f - offsetSmall), 0.0f,
		   	-9.5f, (stepBig * -9.0f - offsetSmall), 0.0f,
		   	-10.5f, (stepBig * -9.0f - offsetSmall + stepSmall), 0.0f,
		   	-9.5f, (stepBig * -9.0f - offsetSmall + stepSmall), 0.0f
		   };

	public static float[] labelVertsV5r = new float[]
		   {
		   	-10.5f, (stepBig * -11.0f - offsetSmall), 0.0f,
		   	-9.5f, (stepBig * -11.0f - offsetSmall), 0.0f,
		   	-10.5f, (stepBig * -11.0f - offsetSmall + stepSmall), 0.0f,
		   	-9.5f, (stepBig * -11.0f - offsetSmall + stepSmall), 0.0f
		   };

	public static float[] labelVertsV7 = new float[]
		   {
		   	-10.5f, (stepBig * -13.0f - offsetSmall), 0.0f,
		   	-9.5f, (stepBig * -13.0f - offsetSmall), 0.0f,
		   	-10.5f, (stepBig * -13.0f - offsetSmall + stepSmall), 0.0f,
		   	-9.5f, (stepBig * -13.0f - offsetSmall + stepSmall), 0.0f
		   };

	public static float[] labelVertsV8 = new float[]
		   {
		   	-10.5f, (stepBig * -15.0f - offsetSmall), 0.0f,
		   	-9.5f, (stepBig * -15.0f - offsetSmall), 0.0f,
		   	-10.5f, (stepBig * -15.0f - offsetSmall + stepSmall), 0.0f,
		   	-9.5f, (stepBig * -15.0f - offsetSmall + stepSmall), 0.0f
		   };

	/**
	 * Bottom label strip, from 0.28 * -17 - 0.18 = -4.94 to -4.69. The labelVerts run has eighteen
	 * arrays (multipliers 17 down to -17 in steps of 2), the same count as the entries in
	 * litFlags.
	 */
	public static float[] labelVertsV9 = new float[]
		   {
		   	-10.5f, (stepBig * -17.0f - offsetSmall), 0.0f,
		   	-9.5f, (stepBig * -17.0f - offsetSmall), 0.0f,
		   	-10.5f, (stepBig * -17.0f - offsetSmall + stepSmall), 0.0f,
		   	-9.5f, (stepBig * -17.0f - offsetSmall + stepSmall), 0.0f
		   };

	/**
	 * Larger quad: x runs from originX (-10.4) to originY + 2 (-7.4), three units wide. y runs
	 * from 3.69 - 1.3 = 2.39 to 2.39 + 0.6 + 2 = 4.99, because cellGap is doubled and 2 is added
	 * to the height.
	 */
	public static float[] quadSpan14 = new float[]
		   {
		   	originX, (9.0f * cellWidth - cellGap * 2), 0.0f,
		   	originY + 2, (9.0f * cellWidth - cellGap * 2), 0.0f,
		   	originX, (9.0f * cellWidth - cellGap * 2 + cellDepth + 2), 0.0f,
		   	originY + 2, (9.0f * cellWidth - cellGap * 2 + cellDepth + 2), 0.0f
		   };

	/**
	 * Row step for the quadU arrays. It must stay above them, because Java rejects a static
	 * initializer that reads a field declared further down by its simple name.
	 */
	private static float stepMid = 0.325f;
	/**
	 * The quadU strips use multipliers 14 down to -14 in steps of 2, so they are 0.65 apart. Here
	 * 0.325 * 14 - 0.18 = 4.37, up to 4.62.
	 */
	public static float[] quadU14 = new float[]
		   {
		   	-10.5f, (stepMid * 14.0f - offsetSmall), 0.0f,
		   	-9.5f, (stepMid * 14.0f - offsetSmall), 0.0f,
		   	-10.5f, (stepMid * 14.0f - offsetSmall + stepSmall), 0.0f,
		   	-9.5f, (stepMid * 14.0f - offsetSmall + stepSmall), 0.0f
		   };

	public static float[] quadU12 = new float[]
		   {
		   	-10.5f, (stepMid * 12.0f - offsetSmall), 0.0f,
		   	-9.5f, (stepMid * 12.0f - offsetSmall), 0.0f,
		   	-10.5f, (stepMid * 12.0f - offsetSmall + stepSmall), 0.0f,
		   	-9.5f, (stepMid * 12.0f - offsetSmall + stepSmall), 0.0f
		   };

	public static float[] quadU10 = new float[]
		   {
		   	-10.5f, (stepMid * 10.0f - offsetSmall), 0.0f,
		   	-9.5f, (stepMid * 10.0f - offsetSmall), 0.0f,
		   	-10.5f, (stepMid * 10.0f - offsetSmall + stepSmall), 0.0f,
		   	-9.5f, (stepMid * 10.0f - offsetSmall + stepSmall), 0.0f
		   };

	public static float[] quadU8 = new float[]
		   {
		   	-10.5f, (stepMid * 8.0f - offsetSmall), 0.0f,
		   	-9.5f, (stepMid * 8.0f - offsetSmall), 0.0f,
		   	-10.5f, (stepMid * 8.0f - offsetSmall + stepSmall), 0.0f,
		   	-9.5f, (stepMid * 8.0f - offsetSmall + stepSmall), 0.0f
		   };

	public static float[] quadU6 = new float[]
		   {
		   	-10.5f, (stepMid * 6.0f - offsetSmall), 0.0f,
		   	-9.5f, (stepMid * 6.0f - offsetSmall), 0.0f,
		   	-10.5f, (stepMid * 6.0f - offsetSmall + stepSmall), 0.0f,
		   	-9.5f, (stepMid * 6.0f - offsetSmall + stepSmall), 0.0f
		   };

	public static float[] quadU4 = new float[]
		   {
		   	-10.5f, (stepMid * 4.0f - offsetSmall), 0.0f,
		   	-9.5f, (stepMid * 4.0f - offsetSmall), 0.0f,
		   	-10.5f, (stepMid * 4.0f - offsetSmall + stepSmall), 0.0f,
		   	-9.5f, (stepMid * 4.0f - offsetSmall + stepSmall), 0.0f
		   };

	public static float[] quadU2 = new float[]
		   {
		   	-10.5f, (stepMid * 2.0f - offsetSmall), 0.0f,
		   	-9.5f, (stepMid * 2.0f - offsetSmall), 0.0f,
		   	-10.5f, (stepMid * 2.0f - offsetSmall + stepSmall), 0.0f,
		   	-9.5f, (stepMid * 2.0f - offsetSmall + stepSmall), 0.0f
		   };

	/**
	 * Multiplier 0 leaves only the offset, so y runs from -0.18 to 0.07.
	 */
	public static float[] quadU0 = new float[]
		   {
		   	-10.5f, (stepMid * 0.0f - offsetSmall), 0.0f,
		   	-9.5f, (stepMid * 0.0f - offsetSmall), 0.0f,
		   	-10.5f, (stepMid * 0.0f - offsetSmall + stepSmall), 0.0f,
		   	-9.5f, (stepMid * 0.0f - offsetSmall + stepSmall), 0.0f
		   };

	public static float[] quadUNeg2 = new float[]
		   {
		   	-10.5f, (stepMid * -2.0f - offsetSmall), 0.0f,
		   	-9.5f, (stepMid * -2.0f - offsetSmall), 0.0f,
		   	-10.5f, (stepMid * -2.0f - offsetSmall + stepSmall), 0.0f,
		   	-9.5f, (stepMid * -2.0f - offsetSmall + stepSmall), 0.0f
		   };

	public static float[] quadUNeg4 = new float[]
		   {
		   	-10.5f, (stepMid * -4.0f - offsetSmall), 0.0f,
		   	-9.5f, (stepMid * -4.0f - offsetSmall), 0.0f,
		   	-10.5f, (stepMid * -4.0f - offsetSmall + stepSmall), 0.0f,
		   	-9.5f, (stepMid * -4.0f - offsetSmall + stepSmall), 0.0f
		   };

	public static float[] quadUNeg6 = new float[]
		   {
		   	-10.5f, (stepMid * -6.0f - offsetSmall), 0.0f,
		   	-9.5f, (stepMid * -6.0f - offsetSmall), 0.0f,
		   	-10.5f, (stepMid * -6.0f - offsetSmall + stepSmall), 0.0f,
		   	-9.5f, (stepMid * -6.0f - offsetSmall + stepSmall), 0.0f
		   };

	public static float[] quadUNeg8 = new float[]
		   {
		   	-10.5f, (stepMid * -8.0f - offsetSmall), 0.0f,
		   	-9.5f, (stepMid * -8.0f - offsetSmall), 0.0f,
		   	-10.5f, (stepMid * -8.0f - offsetSmall + stepSmall), 0.0f,
		   	-9.5f, (stepMid * -8.0f - offsetSmall + stepSmall), 0.0f
		   };

	public static float[] quadUNeg10 = new float[]
		   {
		   	-10.5f, (stepMid * -10.0f - offsetSmall), 0.0f,
		   	-9.5f, (stepMid * -10.0f - offsetSmall), 0.0f,
		   	-10.5f, (stepMid * -10.0f - offsetSmall + stepSmall), 0.0f,
		   	-9.5f, (stepMid * -10.0f - offsetSmall + stepSmall), 0.0f
		   };

	public static float[] quadUNeg12 = new float[]
		   {
		   	-10.5f, (stepMid * -12.0f - offsetSmall), 0.0f,
		   	-9.5f, (stepMid * -12.0f - offsetSmall), 0.0f,
		   	-10.5f, (stepMid * -12.0f - offsetSmall + stepSmall), 0.0f,
		   	-9.5f, (stepMid * -12.0f - offsetSmall + stepSmall), 0.0f
		   };

	/**
	 * Last of the fifteen quadU strips: 0.325 * -14 - 0.18 = -4.73, up to -4.48.
	 */
	public static float[] quadUNeg14 = new float[]
		   {
		   	-10.5f, (stepMid * -14.0f - offsetSmall), 0.0f,
		   	-9.5f, (stepMid * -14.0f - offsetSmall), 0.0f,
		   	-10.5f, (stepMid * -14.0f - offsetSmall + stepSmall), 0.0f,
		   	-9.5f, (stepMid * -14.0f - offsetSmall + stepSmall), 0.0f
		   };



	// -----------------------------------------------------------------------
	// Line width level control
	// -----------------------------------------------------------------------

	private static final float tolerance28 = 0.0028000001f;
	private static final float tolerance56 = 0.0056000003f;
	private static final float tolerance7 = 0.007f;
	private static final float tolerance14 = 0.014f;
	private static final float tolerance28Alt = 0.028f;

	/**
	 * Unit for every shadow and glow size below. The final fields copy its value once during class
	 * initialization, so it must stay declared above them, and a later write to it would not reach
	 * them.
	 */
	private static float baseUnit = 0.000555f;

	/**
	 * Starts at the level 2 value, so getLineWidth returns 0.014 until setLineWidthLevel is called
	 * with a level from 1 to 5.
	 */
	private static float lineWidth = tolerance14;

	/**
	 * Maps a level to a stored width. Level 1 gives 0.007, 2 gives 0.014 and 3 gives 0.028, each
	 * double the last. Levels 4 and 5 give 0.0028 and 0.0056, both below level 1.
	 */
	public static void setLineWidthLevel(int level)
	{
		// There is no default branch, so a level outside 1 to 5 (including 0 or a negative value)
		// leaves the current width unchanged.
		switch (level)
		{
			case 1:
				lineWidth = tolerance7;
				break;
			case 2:
				lineWidth = tolerance14;
				break;
			case 3:
				lineWidth = tolerance28Alt;
				break;
			case 4:
				lineWidth = tolerance28;
				break;
			case 5:
				lineWidth = tolerance56;
				break;
		}
	}

	/**
	 * Returns the width chosen by the last accepted level, or the 0.014 default.
	 */
	public static float getLineWidth()
	{
		return lineWidth;
	}

	// -----------------------------------------------------------------------
	// Shadow and glow scale control
	// -----------------------------------------------------------------------

	private static float shadowScale = baseUnit;
	/**
	 * Fixed multiples of baseUnit (0.000555): A is 1x, B is 2x = 0.00111, C is 4x = 0.00222 and D
	 * is 0.5x = 0.0002775.
	 */
	private static final float levelAUnit = baseUnit;
	private static final float levelBUnit = baseUnit * 2.0f;
	private static final float levelCUnit = baseUnit * 4.0f;
	private static final float levelDUnit = baseUnit * 0.5f;

	/**
	 * Starts equal to baseUnit, as shadowScale does, which matches what setShadowLevel(1) would
	 * set.
	 */
	private static float glowSize = baseUnit;
	private static final float glowHalf = baseUnit * 0.5f;
	private static final float glowUnit = baseUnit;
	private static final float glowDouble = baseUnit * 2.0f;
	private static final float glowQuad = baseUnit * 4.0f;

	/**
	 * Sets both values together. Levels 1 to 4 scale shadow and glow alike (1x, 2x, 4x and 0.5x of
	 * baseUnit). Levels 5 and 6 give the shadow twice the glow's factor; for example, level 6
	 * yields 0.00222 and 0.00111. Any other level changes neither value.
	 */
	public static void setShadowLevel(int level)
	{
		switch (level)
		{
			case 1:
				shadowScale = levelAUnit;
				glowSize = glowUnit;
				break;
			case 2:
				shadowScale = levelBUnit;
				glowSize = glowDouble;
				break;
			case 3:
				shadowScale = levelCUnit;
				glowSize = glowQuad;
				break;
			case 4:
				shadowScale = levelDUnit;
				glowSize = glowHalf;
				break;
			case 5:
				shadowScale = levelBUnit;
				glowSize = glowUnit;
				break;
			case 6:
				shadowScale = levelCUnit;
				glowSize = glowDouble;
				break;
		}
	}

	/**
	 * Returns the shadow size from the last accepted level, or baseUnit if no level has been
	 * applied. getGlowSize below works the same way for the glow value.
	 */
	public static float getShadowScale()
	{
		return shadowScale;
	}

	public static float getGlowSize()
	{
		return glowSize;
	}

	// -----------------------------------------------------------------------
	// Utility methods
	// -----------------------------------------------------------------------

	public static FloatBuffer toFloatBuffer(float data[])
	{
		// Allocates four bytes per float in a direct buffer, which native code can read in place.
		// An empty array yields an empty buffer, and a null array throws NullPointerException on
		// data.length.
		ByteBuffer temp = ByteBuffer.allocateDirect(data.length * 4);
		// A new ByteBuffer is big-endian by default. Switching to the platform order lets native
		// readers see the floats as the CPU stores them.
		temp.order(ByteOrder.nativeOrder());
		// The float view shares the direct memory and takes the byte order in effect when it is
		// created, which is why the order is set first.
		FloatBuffer transFormed = temp.asFloatBuffer();
		transFormed.put(data);
		// put leaves the position at the end. Resetting it to 0 lets a reader see all data.length
		// floats; without the reset the buffer would appear to have nothing remaining.
		transFormed.position(0);
		return transFormed;
	}

	/**
	 * Paints the string in bold-italic monospace green at size 24 onto a new 48 by 48 ARGB_8888
	 * bitmap and returns it. Nothing is kept in this class, so each call allocates a fresh bitmap
	 * for the caller.
	 */
	public static Bitmap renderIcon(String strip)
	{
		int size = 48;
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.TRANSPARENT);
		Paint paint = new Paint();
		Typeface font = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD_ITALIC);
		paint.setAntiAlias(true);
		paint.setColor(Color.GREEN);
		paint.setTypeface(font);
		paint.setTextSize(24);
		// The y value of 35 is the text baseline, not its top. Glyphs drawn past the bitmap's
		// edges are clipped.
		canvas.drawText(strip, 2, 35, paint);
		return bitmap;
	}
	/**
	 * Plain value kept for setMode and getMode. It starts at 0, and nothing else in this class
	 * reads it.
	 */
	private static int mode = 0;


	// -----------------------------------------------------------------------
	// Label bitmap generation
	// -----------------------------------------------------------------------

	private static boolean[] litFlags = new boolean[18];

	/**
	 * Paints the string at size 30 into a new 64 by 64 bitmap, light blue when this label's flag
	 * in litFlags is set and green otherwise. renderLargeLabel and renderCompactLabel follow the
	 * same steps with other sizes.
	 */
	public static Bitmap renderLabel(String strip, int labelIndex)
	{
		// ARGB_4444 keeps 4 bits per channel, so the light blue colour and the anti-aliased edges
		// are stored at reduced precision.
		Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.TRANSPARENT);
		Paint paint = new Paint();
		Typeface font = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
		paint.setAntiAlias(true);
		// labelIndex must be 0 to 17. Any other value throws ArrayIndexOutOfBoundsException before
		// any text is drawn.
		if (litFlags[labelIndex])
		{
			// Opaque light blue; Color.argb takes alpha first, then red, green and blue.
			paint.setColor(Color.argb(255, 144, 206, 245));
		}
		else
		{
			paint.setColor(Color.GREEN);
		}
		paint.setTypeface(font);
		paint.setTextSize(30);
		canvas.drawText(strip, 2, 35, paint);
		return bitmap;
	}

	/**
	 * Same as renderLabel but with text size 40 on the same 64 by 64 bitmap and the same baseline
	 * at 35, so fewer characters fit across before clipping.
	 */
	public static Bitmap renderLargeLabel(String strip, int labelIndex)
	{
		Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.TRANSPARENT);
		Paint paint = new Paint();
		Typeface font = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
		paint.setAntiAlias(true);
		if (litFlags[labelIndex])
		{
			paint.setColor(Color.argb(255, 144, 206, 245));
		}
		else
		{
			paint.setColor(Color.GREEN);
		}
		paint.setTypeface(font);
		paint.setTextSize(40);
		canvas.drawText(strip, 2, 35, paint);
		return bitmap;
	}

	/**
	 * Uses a 160 by 160 bitmap with text size 27 and the baseline still at y = 35, so the text
	 * sits in the upper-left corner and most of the bitmap stays transparent.
	 */
	public static Bitmap renderCompactLabel(String strip, int labelIndex)
	{
		Bitmap bitmap = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.TRANSPARENT);
		Paint paint = new Paint();
		Typeface font = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
		paint.setAntiAlias(true);
		if (litFlags[labelIndex])
		{
			paint.setColor(Color.argb(255, 144, 206, 245));
		}
		else
		{
			paint.setColor(Color.GREEN);
		}
		paint.setTypeface(font);
		paint.setTextSize(27);
		canvas.drawText(strip, 2, 35, paint);
		return bitmap;
	}

	/**
	 * Flips one label's colour choice; a second call restores it. Only bitmaps rendered afterwards
	 * are affected, and the index limits are the same as in renderLabel.
	 */
	public static void toggleLitFlag(int index)
	{
		litFlags[index] = !litFlags[index];
	}

	/**
	 * Starts false and only markReady changes it. No member here sets it back to false, so once
	 * set it stays true.
	 */
	private static boolean ready = false;

	public static void markReady()
	{
		ready = true;
	}

	public static boolean isReady()
	{
		return ready;
	}

	/**
	 * Stores any int as given, without a range check.
	 */
	public static void setMode(int value)
	{
		mode = value;
	}

	public static int getMode()
	{
		return mode;
	}

	/**
	 * Cursor coordinates are stored as given, with no bounds check, and both start at 0.
	 */
	private static int cursorX = 0;
	private static int cursorY = 0;

	public static void setCursorX(int value)
	{
		cursorX = value;
	}

	public static int getCursorX()
	{
		return cursorX;
	}

	public static void setCursorY(int value)
	{
		cursorY = value;
	}

	public static int getCursorY()
	{
		return cursorY;
	}
}
