package net.sf.bellevel.render;

import net.sf.bellevel.common.Float3;
import net.sf.bellevel.common.Int3;

/**
 * Box is a simple mesh object that represents a rectangular box centered at
 * the origin, with its edges along the X, Y and Z axes. Each of the six faces
 * has its own four vertices, so that every face is lit with a flat normal.
 */
public class Box extends Mesh {
	/**
	 * Creates a box of the given size.
	 * @param width The size along the X axis.
	 * @param height The size along the Y axis.
	 * @param depth The size along the Z axis.
	 */
	public Box(float width, float height, float depth) {
		final float x = 0.5f * width, y = 0.5f * height, z = 0.5f * depth;
		// Four corners per face, listed counter-clockwise as seen from outside the box.
		Float3[] vertexPositions = {
			// +X
			new Float3(x, -y, z), new Float3(x, -y, -z), new Float3(x, y, -z), new Float3(x, y, z),
			// -X
			new Float3(-x, -y, -z), new Float3(-x, -y, z), new Float3(-x, y, z), new Float3(-x, y, -z),
			// +Y
			new Float3(-x, y, z), new Float3(x, y, z), new Float3(x, y, -z), new Float3(-x, y, -z),
			// -Y
			new Float3(-x, -y, -z), new Float3(x, -y, -z), new Float3(x, -y, z), new Float3(-x, -y, z),
			// +Z
			new Float3(-x, -y, z), new Float3(x, -y, z), new Float3(x, y, z), new Float3(-x, y, z),
			// -Z
			new Float3(x, -y, -z), new Float3(-x, -y, -z), new Float3(-x, y, -z), new Float3(x, y, -z)
		};
		final float[][] faceNormals = {
			{ 1, 0, 0 }, { -1, 0, 0 }, { 0, 1, 0 }, { 0, -1, 0 }, { 0, 0, 1 }, { 0, 0, -1 }
		};
		Float3[] vertexNormals = new Float3[24];
		Int3[] faceVertexIndices = new Int3[12];
		for (int face = 0; face < 6; face++) {
			final int base = face * 4;
			for (int corner = 0; corner < 4; corner++)
				vertexNormals[base + corner] = new Float3(faceNormals[face][0], 
						faceNormals[face][1], faceNormals[face][2]);
			// Both triangles keep the corner order, so they face outward too.
			faceVertexIndices[face * 2] = new Int3(base, base + 1, base + 2);
			faceVertexIndices[face * 2 + 1] = new Int3(base, base + 2, base + 3);
		}
		initialize(vertexPositions, vertexNormals, faceVertexIndices);
	}
}
