package net.sf.bellevel.common;

/**
 * An RGBA color with float components, normally from 0 to 1. The default is opaque black.
 */
public class Color {
	public float red, green, blue, alpha = 1f;

	public Color() {
	}

	public Color(float red, float green, float blue) {
		this(red, green, blue, 1f);
	}

	public Color(float red, float green, float blue, float alpha) {
		set(red, green, blue, alpha);
	}

	public Color(Color c) {
		set(c);
	}

	public Color set(float red, float green, float blue, float alpha) {
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.alpha = alpha;
		return this;
	}

	public Color set(Color c) {
		return set(c.red, c.green, c.blue, c.alpha);
	}

	/**
	 * True when any of red, green and blue is below the same component of c. Alpha is not
	 * compared, so a half transparent color is not less than an opaque one of the same RGB.
	 */
	public boolean less(Color c) {
		return red < c.red || green < c.green || blue < c.blue;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Color))
			return false;
		Color c = (Color) o;
		return c.red == red && c.green == green && c.blue == blue && c.alpha == alpha;
	}

	@Override
	public int hashCode() {
		return Float.floatToIntBits(red) * 29791 + Float.floatToIntBits(green) * 961
				+ Float.floatToIntBits(blue) * 31 + Float.floatToIntBits(alpha);
	}
}
