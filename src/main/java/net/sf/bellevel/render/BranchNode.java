package net.sf.bellevel.render;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sf.bellevel.common.Float3;

/**
 * A BranchNode groups other render tree nodes. Its children are rendered in
 * the order they were added, and its bounding sphere encloses the bounding
 * spheres of all its children. It is the root of every RenderStage and the
 * base class of the nodes that change the render state of a subtree.
 */
public class BranchNode extends RenderTreeNode {
	private final ArrayList<RenderTreeNode> children = new ArrayList<RenderTreeNode>();
	private final List<RenderTreeNode> unmodifiableChildren = Collections.unmodifiableList(children);
	private final Float3 childCenter = new Float3();	// temporary storage

	/**
	 * Creates an empty node.
	 */
	public BranchNode() {
	}

	/**
	 * Creates a node with an initial child.
	 * @param child Cannot be null.
	 */
	public BranchNode(RenderTreeNode child) {
		this();
		addChild(child);
	}

	/**
	 * Appends a child to the node and makes this node its parent.
	 * @param child Cannot be null.
	 */
	public void addChild(RenderTreeNode child) {
		children.add(child);
		child.parent = this;
		invalidateBounds();
	}

	/**
	 * Removes a child from the node and clears its parent. Removing a node
	 * that is not a child of this node does nothing.
	 * @param child The node to remove.
	 */
	public void removeChild(RenderTreeNode child) {
		// Nodes do not override equals, so the list compares by identity.
		if (children.remove(child)) {
			child.parent = null;
			invalidateBounds();
		}
	}

	/**
	 * Returns an unmodifiable view of the children of this node, which
	 * follows later additions and removals.
	 */
	@Override
	public List<RenderTreeNode> getChildren() {
		return unmodifiableChildren;
	}

	@Override
	public void render(RenderContext renderContext) {
		final ArrayList<RenderTreeNode> localChildren = children;
		final int numChildren = localChildren.size();
		for (int loop = 0; loop < numChildren; loop++)
			localChildren.get(loop).render(renderContext);
	}

	@Override
	public void updateBounds(float[] transform, float scale, boolean force) {
		if (force || !boundsValid || boundsDynamic) {
			final ArrayList<RenderTreeNode> localChildren = children;
			final int numChildren = localChildren.size();
			// A dynamic child keeps this node dynamic, so that its bounds are recomputed on every
			// update while any descendant can move.
			boolean dynamic = false;
			for (int loop = 0; loop < numChildren; loop++) {
				RenderTreeNode child = localChildren.get(loop);
				child.updateBounds(transform, scale, force);
				dynamic |= child.boundsDynamic;
			}
			boundsDynamic = dynamic;
			if (numChildren == 0) {
				boundsx = boundsy = boundsz = boundsRadius = 0f;
			} else {
				// The center is the middle of the box around the child centers. Radii are left out
				// here, so an infinite child radius cannot turn the center into NaN.
				final Float3 center = childCenter;
				float minx = Float.POSITIVE_INFINITY, miny = Float.POSITIVE_INFINITY, 
					minz = Float.POSITIVE_INFINITY;
				float maxx = Float.NEGATIVE_INFINITY, maxy = Float.NEGATIVE_INFINITY, 
					maxz = Float.NEGATIVE_INFINITY;
				for (int loop = 0; loop < numChildren; loop++) {
					getChildSphere(localChildren.get(loop), center);
					if (center.x < minx) minx = center.x;
					if (center.y < miny) miny = center.y;
					if (center.z < minz) minz = center.z;
					if (center.x > maxx) maxx = center.x;
					if (center.y > maxy) maxy = center.y;
					if (center.z > maxz) maxz = center.z;
				}
				final float cx = 0.5f * (minx + maxx);
				final float cy = 0.5f * (miny + maxy);
				final float cz = 0.5f * (minz + maxz);
				// Children with a radius of 0 count as points.
				float radius = 0f;
				for (int loop = 0; loop < numChildren; loop++) {
					float childRadius = getChildSphere(localChildren.get(loop), center);
					float dx = center.x - cx, dy = center.y - cy, dz = center.z - cz;
					float distance = (float) Math.sqrt(dx * dx + dy * dy + dz * dz) + childRadius;
					if (distance > radius)
						radius = distance;
				}
				boundsx = cx;
				boundsy = cy;
				boundsz = cz;
				boundsRadius = radius;
			}
			boundsValid = true;
		}
	}

	/**
	 * Reads the world-space bounding sphere of a child.
	 * @return The radius of the child's sphere.
	 */
	private static float getChildSphere(RenderTreeNode child, Float3 center) {
		// A node that reports only a radius, as Ortho2DNode does, leaves its own stored center in
		// place instead of the previous child's.
		center.set(child.boundsx, child.boundsy, child.boundsz);
		return child.getBoundingSphere(center);
	}
}
