package net.sf.bellevel.render;

import android.util.FloatMath;

import net.sf.bellevel.common.Float3;
import net.sf.bellevel.common.Int3;

/**
 * Sphere is a simple mesh object that represent a sphere. The mesh consists of
 * two end vertices at the north and south poles and vertices placed in rings
 * around the sphere centered along the Y axis. The sphere is centered at the
 * origin and has the given radius.
 * 
 */
public class Sphere extends Mesh {
    /**
     * Both counts must be at least 1. For example, 2 latitudes and 3 longitudes give 8 vertices
     * and 12 faces.
     */
    public Sphere(float radius, int numLatitude, int numLongitude) {
	// Two poles plus one ring of vertices per latitude.
	int numVertices = (numLatitude * numLongitude) + 2;
	Float3[] vertexPositions = new Float3[numVertices];

	Float3[] vertexNormals = new Float3[numVertices];
	int index = 0;

	// Top north pole.
	vertexPositions[index] = new Float3(0, radius, 0);
	vertexNormals[index++] = new Float3(0, 1, 0);

	// Add vertices for each latitude.
	for (int i = 0; i < numLatitude; i++) {
	    // phi runs strictly between 0 and PI, so no ring lands on a pole. With 2 latitudes, phi is
	    // PI/3 and then 2PI/3.
	    float phi = (float) ((i + 1) * Math.PI / (numLatitude + 1));
	    float sphi = FloatMath.sin(phi);
	    float cphi = FloatMath.cos(phi);
	    float y = radius * cphi;
	    float r = radius * sphi;

	    for (int j = 0; j < numLongitude; j++) {
		float theta = (float) (j * 2 * Math.PI / numLongitude);
		float stheta = FloatMath.sin(theta);
		float ctheta = FloatMath.cos(theta);

		// Sphere coordinates with Y in the vertical direction.
		vertexPositions[index] = new Float3(r * ctheta, y, r * stheta);
		// On a sphere centered at the origin, the unit normal is the position divided by the
		// radius.
		vertexNormals[index++] = new Float3(sphi * ctheta, cphi, sphi
			* stheta);
	    }
	}

	// Place a vertex in the bottom south pole.
	vertexPositions[index] = new Float3(0, -radius, 0);
	vertexNormals[index] = new Float3(0, -1, 0);

	// Calculate the triangle indices.
	int numFaces = (numLongitude * 2) + ((numLatitude - 1) * numLongitude)
		* 2;
	Int3[] faceVertexIndices = new Int3[numFaces];

	// Triangles in the north pole.
	index = 0;
	for (int i = 1; i < numLongitude; i++)
	    faceVertexIndices[index++] = new Int3(0, i + 1, i);
	// This closes the north fan, joining the last ring vertex back to the first.
	faceVertexIndices[index++] = new Int3(0, 1, numLongitude);

	// Triangles in the middle of the sphere.
	for (int i = 1; i < numLatitude; i++) {
	    int base = (i - 1) * numLongitude + 1;
	    for (int j = 0; j < numLongitude; j++) {
		int i0 = base + j;
		// The last column wraps around to the start of its ring.
		int i1 = (j == (numLongitude - 1)) ? base : (i0 + 1);
		int i2 = i0 + numLongitude;
		int i3 = i1 + numLongitude;
		faceVertexIndices[index++] = new Int3(i0, i3, i2);
		faceVertexIndices[index++] = new Int3(i0, i1, i3);
	    }
	}

	// Triangles in the south pole.
	int base = (numLatitude - 1) * numLongitude + 1;
	int last = numVertices - 1;
	for (int i = base; i < last - 1; i++)
	    faceVertexIndices[index++] = new Int3(i, i + 1, last);
	faceVertexIndices[index++] = new Int3(last - 1, base, last);

	// Setup data of the parent simple mesh class.
	initialize(vertexPositions, vertexNormals, faceVertexIndices);
    }
}
