package net.sf.bellevel.common;

/**
 * A pair of floats, used for 2D texture coordinates.
 */
public class Float2 {
	public float x, y;

	public Float2 set(float x, float y) {
		this.x = x;
		this.y = y;
		return this;
	}
}
