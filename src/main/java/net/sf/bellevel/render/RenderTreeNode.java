package net.sf.bellevel.render;

import java.util.List;

import net.sf.bellevel.common.Float3;

/**
 * RenderTreeNode is the base class for all nodes of the Bellevel render tree.
 * 
 */
public abstract class RenderTreeNode {
    protected BranchNode parent;

    /**
     * boundsValid is cleared by invalidateBounds up the ancestor chain; updateBounds is expected
     * to set it again.
     */
    protected boolean boundsValid, boundsDynamic;
    protected float boundsx, boundsy, boundsz, boundsRadius;

    /**
     * Get the parent node of this object. If a tree node is outside any other
     * tree node then this method will return <b>null</b>.
     * 
     * @return The parent node of this object.
     */
    public BranchNode getParent() {
	return parent;
    }

    /**
     * Invalidate the bounding sphere of this node and the bounding spheres of
     * all its ancestors, so that they are updated the next time the bounds of
     * the scene graph are updated.
     */
    public void invalidateBounds() {
	boundsValid = false;
	// A node with no parent ends the upward invalidation.
	if (parent != null) {
	    parent.invalidateBounds();
	}
    }

    /**
     * Returns the bounding sphere of this node. The bounding sphere is used for
     * visibility and hit tests with the camera viewport.
     * 
     * @param center
     *            Vector where to store the X,Y,Z coordinates of the sphere
     *            center.
     * @return The sphere radius.
     */
    public float getBoundingSphere(Float3 center) {
	// A radius of 0 is treated by RenderStage picking as having no bounds.
	center.set(boundsx, boundsy, boundsz);
	return boundsRadius;
    }

    /**
     * Return the list of all children of this object.
     * 
     * @return List of children of this object.
     */
    public abstract List<RenderTreeNode> getChildren();

    /**
     * Draws the object to the give render context. This method is implemented by
     * sub-classes and should contain the actual rendering code.
     * 
     * @param context
     *            The current rendering context.
     */
    public abstract void render(RenderContext context);

    /**
     * Update the bounding sphere of this node if necessary.
     * 
     * @param transform
     *            Transform matrix applied to this node.
     * @param scale
     *            Scale applied to this node.
     * @param force
     *            Force a update of the bounding sphere even if the valid flag
     *            was true.
     */
    public abstract void updateBounds(float[] transform, float scale,
	    boolean force);
}
