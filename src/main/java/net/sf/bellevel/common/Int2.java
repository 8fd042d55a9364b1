package net.sf.bellevel.common;

/**
 * A pair of ints. Equal pairs are equal keys, as Mesh's edge search needs.
 */
public class Int2 {
	public int x, y;

	public Int2(int x, int y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Int2 && ((Int2) o).x == x && ((Int2) o).y == y;
	}

	@Override
	public int hashCode() {
		return 31 * x + y;
	}
}
