package net.sf.bellevel.common;

/**
 * A 3D vector. The arithmetic methods change this vector and return it, so calls can be chained.
 */
public class Float3 {
	public float x, y, z;

	public Float3() {
	}

	public Float3(float x, float y, float z) {
		set(x, y, z);
	}

	public Float3(Float3 f) {
		set(f);
	}

	public Float3 set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
		return this;
	}

	public Float3 set(Float3 f) {
		return set(f.x, f.y, f.z);
	}

	public Float3 add(Float3 f) {
		return set(x + f.x, y + f.y, z + f.z);
	}

	public Float3 subtract(Float3 f) {
		return set(x - f.x, y - f.y, z - f.z);
	}

	public Float3 multiply(float s) {
		return set(x * s, y * s, z * s);
	}

	public float dot(Float3 f) {
		return x * f.x + y * f.y + z * f.z;
	}

	public float length() {
		return (float) Math.sqrt(dot(this));
	}

	/**
	 * Scales this vector to unit length; a zero vector is left as it is.
	 */
	public Float3 normalize() {
		float length = length();
		return length == 0 ? this : multiply(1 / length);
	}

	/**
	 * Sets this vector to a x b; either argument may be this vector.
	 */
	public Float3 setToCross(Float3 a, Float3 b) {
		return set(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Float3))
			return false;
		Float3 f = (Float3) o;
		return f.x == x && f.y == y && f.z == z;
	}

	@Override
	public int hashCode() {
		return Float.floatToIntBits(x) * 961 + Float.floatToIntBits(y) * 31 + Float.floatToIntBits(z);
	}
}
