package net.sf.bellevel.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

/**
 * A FontTexture is a texture holding the images of the printable ASCII
 * characters, from 32 (space) to 126 (tilde), drawn with a given typeface and
 * size. The characters are laid out as a grid of equal cells, so every
 * character has the same width and height. Text objects draw their letters
 * from it.
 * @see Text
 */
public class FontTexture extends Texture {
	private static final char FIRST_CHAR = 32, LAST_CHAR = 126;
	/**
	 * 16 columns and 8 rows of cells whose sides are powers of two, so the bitmap's are too, as
	 * OpenGL ES 1.1 needs; the 95 characters fill the first 6 rows.
	 */
	private static final int COLUMNS = 16, ROWS = 8;
	private final int cellWidth, cellHeight;

	/**
	 * Creates a font texture.
	 * @param typeface The typeface to draw the characters with, for example
	 * Typeface.MONOSPACE.
	 * @param textSize The text size, in pixels.
	 */
	public FontTexture(Typeface typeface, float textSize) {
		super(createBitmap(typeface, textSize), false, false);
		// The bitmap is exactly the size of the grid, so the cell size follows from it.
		cellWidth = getWidth() / COLUMNS;
		cellHeight = getHeight() / ROWS;
	}

	/**
	 * Gets the cell of a character in the bitmap, in pixels, with top less
	 * than bottom. A character outside the printable ASCII range gets the
	 * cell of '?'.
	 * @param c The character.
	 * @param bounds The Rect to store the cell in.
	 */
	public void getCharacterBounds(char c, Rect bounds) {
		if (c < FIRST_CHAR || c > LAST_CHAR)
			c = '?';
		final int index = c - FIRST_CHAR;
		final int left = (index % COLUMNS) * cellWidth;
		final int top = (index / COLUMNS) * cellHeight;
		bounds.set(left, top, left + cellWidth, top + cellHeight);
	}

	/**
	 * Draws the characters into a new bitmap, one per cell.
	 */
	private static Bitmap createBitmap(Typeface typeface, float textSize) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		paint.setTypeface(typeface);
		paint.setTextSize(textSize);
		char[] character = new char[1];
		float widest = 0f;
		for (char c = FIRST_CHAR; c <= LAST_CHAR; c++) {
			character[0] = c;
			widest = Math.max(widest, paint.measureText(character, 0, 1));
		}
		Paint.FontMetrics metrics = paint.getFontMetrics();
		// Each side is rounded up to a power of two, and at least one pixel, since a bitmap
		// cannot be empty.
		final int width = Integer.highestOneBit(Math.max(1, 2 * (int) Math.ceil(widest) - 1));
		final int height = Integer.highestOneBit(
				Math.max(1, 2 * (int) Math.ceil(metrics.descent - metrics.ascent) - 1));
		Bitmap bitmap = Bitmap.createBitmap(width * COLUMNS, height * ROWS, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		for (char c = FIRST_CHAR; c <= LAST_CHAR; c++) {
			character[0] = c;
			final int index = c - FIRST_CHAR;
			// The ascent is negative, so the baseline sits that far below the top of the cell.
			canvas.drawText(character, 0, 1, (index % COLUMNS) * width, 
					(index / COLUMNS) * height - metrics.ascent, paint);
		}
		return bitmap;
	}
}
