package net.sf.bellevel.common;

/**
 * A triple of ints, used for the vertex indices of a face.
 */
public class Int3 {
	public int x, y, z;

	public Int3() {
	}

	public Int3(int x, int y, int z) {
		set(x, y, z);
	}

	public Int3 set(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
		return this;
	}
}
