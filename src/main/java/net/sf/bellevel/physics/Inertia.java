package net.sf.bellevel.physics;

/**
 * The diagonal of a body's inertia tensor, in the body's principal axes.
 */
public class Inertia {
	public final float x, y, z;

	public Inertia(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
