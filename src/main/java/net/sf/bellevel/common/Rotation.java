package net.sf.bellevel.common;

/**
 * A rotation kept as a unit quaternion (w, x, y, z), the order in which RigidBodySet stores it.
 * It turns body coordinates into world coordinates: tranform applies it, inverseTranform undoes
 * it. The matrices are column-major, as OpenGL takes them.
 */
public class Rotation {
	private float w = 1, x, y, z;

	public Rotation() {
	}

	public Rotation(Rotation r) {
		set(r);
	}

	public Rotation set(Rotation r) {
		return set(r.w, r.x, r.y, r.z);
	}

	private Rotation set(float w, float x, float y, float z) {
		this.w = w;
		this.x = x;
		this.y = y;
		this.z = z;
		return this;
	}

	/**
	 * Sets the rotation Rx(ax) * Ry(ay) * Rz(az): pitch about X, yaw about Y and roll about Z, in
	 * radians, applied to a vector in the order Z, Y, X.
	 */
	public Rotation setFromAngles(float ax, float ay, float az) {
		set((float) Math.cos(0.5 * ax), (float) Math.sin(0.5 * ax), 0, 0);
		multiply((float) Math.cos(0.5 * ay), 0, (float) Math.sin(0.5 * ay), 0);
		return multiply((float) Math.cos(0.5 * az), 0, 0, (float) Math.sin(0.5 * az));
	}

	public Rotation setFromQuaternion(float[] q, int offset) {
		return set(q[offset], q[offset + 1], q[offset + 2], q[offset + 3]);
	}

	public float[] getQuaternion(float[] q, int offset) {
		q[offset] = w;
		q[offset + 1] = x;
		q[offset + 2] = y;
		q[offset + 3] = z;
		return q;
	}

	/**
	 * Sets this rotation to a * b, which applies b first and then a. Either may be this rotation.
	 */
	public Rotation setToProduct(Rotation a, Rotation b) {
		float bw = b.w, bx = b.x, by = b.y, bz = b.z;
		return set(a).multiply(bw, bx, by, bz);
	}

	private Rotation multiply(float bw, float bx, float by, float bz) {
		return set(w * bw - x * bx - y * by - z * bz, w * bx + x * bw + y * bz - z * by,
				w * by - x * bz + y * bw + z * bx, w * bz + x * by - y * bx + z * bw);
	}

	public Rotation invert() {
		return set(w, -x, -y, -z);
	}

	/**
	 * Rotates v in place: body coordinates to world coordinates.
	 */
	public Float3 tranform(Float3 v) {
		return rotate(v, x, y, z);
	}

	/**
	 * Rotates v in place by the inverse: world coordinates to body coordinates.
	 */
	public Float3 inverseTranform(Float3 v) {
		return rotate(v, -x, -y, -z);
	}

	private Float3 rotate(Float3 v, float qx, float qy, float qz) {
		// v + w t + q x t, with t = 2 (q x v)
		float tx = 2 * (qy * v.z - qz * v.y);
		float ty = 2 * (qz * v.x - qx * v.z);
		float tz = 2 * (qx * v.y - qy * v.x);
		return v.set(v.x + w * tx + qy * tz - qz * ty, v.y + w * ty + qz * tx - qx * tz,
				v.z + w * tz + qx * ty - qy * tx);
	}

	/**
	 * Sets the rotation that turns the Z axis toward back and the Y axis as near to up as it can
	 * be while staying square to it.
	 */
	public Rotation setFromVectors(Float3 back, Float3 up) {
		Float3 zv = new Float3(back).normalize();
		Float3 xv = new Float3().setToCross(up, zv).normalize();
		Float3 yv = new Float3().setToCross(zv, xv);
		float trace = xv.x + yv.y + zv.z;
		if (trace > 0) {
			float s = 0.5f / (float) Math.sqrt(trace + 1);
			return set(0.25f / s, (yv.z - zv.y) * s, (zv.x - xv.z) * s, (xv.y - yv.x) * s);
		} else if (xv.x > yv.y && xv.x > zv.z) {
			float s = 2 * (float) Math.sqrt(1 + xv.x - yv.y - zv.z);
			return set((yv.z - zv.y) / s, 0.25f * s, (yv.x + xv.y) / s, (zv.x + xv.z) / s);
		} else if (yv.y > zv.z) {
			float s = 2 * (float) Math.sqrt(1 + yv.y - xv.x - zv.z);
			return set((zv.x - xv.z) / s, (yv.x + xv.y) / s, 0.25f * s, (zv.y + yv.z) / s);
		}
		float s = 2 * (float) Math.sqrt(1 + zv.z - xv.x - yv.y);
		return set((xv.y - yv.x) / s, (zv.x + xv.z) / s, (zv.y + yv.z) / s, 0.25f * s);
	}

	/**
	 * Writes the rotation matrix, column-major: 3x3 into an array of 9, else the upper left 3x3 of
	 * a 4x4 with the rest of its first three columns zero (the translation column is left alone).
	 */
	public float[] getRotationMatrix(float[] m) {
		return writeMatrix(m, false);
	}

	/**
	 * Writes the inverse (the transpose) in the same layout as getRotationMatrix.
	 */
	public float[] getInverseRotationMatrix(float[] m) {
		return writeMatrix(m, true);
	}

	private float[] writeMatrix(float[] m, boolean inverse) {
		int n = m.length == 9 ? 3 : 4;
		float s = inverse ? -1 : 1;
		float qx = s * x, qy = s * y, qz = s * z;
		m[0] = 1 - 2 * (qy * qy + qz * qz);
		m[1] = 2 * (qx * qy + w * qz);
		m[2] = 2 * (qx * qz - w * qy);
		m[n] = 2 * (qx * qy - w * qz);
		m[n + 1] = 1 - 2 * (qx * qx + qz * qz);
		m[n + 2] = 2 * (qy * qz + w * qx);
		m[2 * n] = 2 * (qx * qz + w * qy);
		m[2 * n + 1] = 2 * (qy * qz - w * qx);
		m[2 * n + 2] = 1 - 2 * (qx * qx + qy * qy);
		if (n == 4)
			m[3] = m[7] = m[11] = 0;
		return m;
	}
}
