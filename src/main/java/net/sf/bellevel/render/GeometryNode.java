package net.sf.bellevel.render;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sf.bellevel.common.Float3;

/**
 * A GeometryNode renders geometries. A single node serves only to render
 * one geometry.
 * @see Geometry
 */
public class GeometryNode extends RenderTreeNode {
	/**
	 * One shared, empty, read-only list serves every node, since a geometry node never has
	 * children.
	 */
	private static final List<RenderTreeNode> children = 
		Collections.unmodifiableList(new ArrayList<RenderTreeNode>());
	private Geometry geometry;
	private final Float3 boundsCenter;	// temporary storage
	
	/**
	 * Creates a node rendering the given geometry.
	 * @param geometry Cannot be null.
	 */
	public GeometryNode(Geometry geometry) {
		this.geometry = geometry;
		boundsCenter = new Float3();
		// The dynamic flag is read only here and in setGeometry; a later change on the geometry
		// itself is not seen until the geometry is set again.
		boundsDynamic = geometry.isDynamic();
	}

	/**
	 * Returns the rendered geometry.
	 */
	public Geometry getGeometry() {
		return geometry;
	}
	
	/**
	 * Sets a new rendered geometry.
	 * @param geometry Cannot be null.
	 */
	public void setGeometry(Geometry geometry) {
		this.geometry = geometry;
		boundsDynamic = geometry.isDynamic();
		// Forces the next updateBounds to recompute from the new geometry even if it is static.
		invalidateBounds();
	}
	
	@Override
	public List<RenderTreeNode> getChildren() {
		// always empty
		return children;
	}
	
	@Override
	public void render(RenderContext renderContext) {
		geometry.render(renderContext);
	}
	
	@Override
	public void updateBounds(float[] m, float scale, boolean forceUpdate) {
		if (forceUpdate || !boundsValid || boundsDynamic) {
			float radius = geometry.getBoundingSphere(boundsCenter);
			boundsRadius = radius * scale;
			// Transforms the local center by a column-major 4x4 matrix, the OpenGL layout, with
			// the translation in m[12..14]. The radius is scaled by the single scale factor.
			boundsx = boundsCenter.x * m[0] + boundsCenter.y * m[4] + boundsCenter.z * m[8] + m[12]; 
			boundsy = boundsCenter.x * m[1] + boundsCenter.y * m[5] + boundsCenter.z * m[9] + m[13]; 
			boundsz = boundsCenter.x * m[2] + boundsCenter.y * m[6] + boundsCenter.z * m[10] + m[14]; 
			boundsValid = true;
		}
	}
}
