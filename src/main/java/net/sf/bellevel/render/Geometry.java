package net.sf.bellevel.render;

import android.opengl.Visibility;

import java.nio.FloatBuffer;

import net.sf.bellevel.common.Float3;

/**
 * A geometry is an entity specialized on rendering a single object. It
 * passes the right parameters to the graphics renderer each time the
 * system renders it.
 */
public abstract class Geometry {
	/**
	 * Scratch copy of the positions; kept and only ever grown for dynamic geometries, so repeated
	 * updates do not reallocate.
	 */
	private float[] posArray;
	private float[] sphere;
	private float boundsx, boundsy, boundsz, boundsradius;
	private boolean dynamic;
	
	/**
	 * Renders the geometry. This method is called by a GeometryNode.
	 * @param renderContext The render context to use.
	 */
	public abstract void render(RenderContext renderContext);
	
	/**
	 * Makes the geometry unavailable for use and frees its resources.
	 * @param renderContext The render context to use.
	 */
	abstract void dispose(RenderContext renderContext);
	
	/**
	 * Called by implementations to compute a bounding sphere from the
	 * given positions. If isDynamic() returns false, the temporary buffers
	 * are freed afterwards.
	 * @param vertexCount The number of vertices. If there are no
	 * vertices, call with 0.
	 * @param positions The buffer with the position data.
	 */
	protected void computeBoundingSphere(int vertexCount, FloatBuffer positions) {
        // update the bounding sphere
        if (posArray == null || posArray.length < vertexCount * 3)
        	posArray = new float[vertexCount * 3];
        // Copies vertexCount * 3 floats by absolute index from 0, so the buffer's position is
        // ignored and it must hold at least that many floats.
        final float[] localPos = posArray;
        for (int loop = 0, size = vertexCount * 3; loop < size; loop++)
        	localPos[loop] = positions.get(loop);
        if (sphere == null)
        	sphere = new float[4];
        // With no vertices the sphere is not computed: a fresh array gives a zero center and
        // radius, while a kept array leaves the previous bounds in place.
        if (vertexCount > 0)
        	Visibility.computeBoundingSphere(localPos, 0, vertexCount, sphere, 0);
        boundsx = sphere[0];
        boundsy = sphere[1];
        boundsz = sphere[2];
        boundsradius = sphere[3];
        // static geometries don't keep the temporary arrays
        if (!dynamic) {
        	posArray = null;
        	sphere = null;
        }
	}
	
	/**
	 * Gets the bounding sphere of the geometry.
	 * @param center The Float3 instance to store the center in.
	 * @return The radius of the bounding sphere.
	 */
	public float getBoundingSphere(Float3 center) {
		center.set(boundsx, boundsy, boundsz);
		return boundsradius;
	}
	
	/**
	 * Returns whether the geometry has dynamic vertex data. The default
	 * implementation returns the last value passed to setDynamic().
	 */
	public boolean isDynamic() {
		return dynamic;
	}
	
	/**
	 * Sets whether the geometry consists of dynamic vertex data. If set
	 * to true, the node's bounding volume is refreshed on every bounds
	 * update. The default is false.
	 */
	protected void setDynamic(boolean dynamic) {
		this.dynamic = dynamic;
	}
}
