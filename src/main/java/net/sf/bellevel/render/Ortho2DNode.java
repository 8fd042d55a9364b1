package net.sf.bellevel.render;

import android.opengl.GLU;

import javax.microedition.khronos.opengles.GL11;

import net.sf.bellevel.common.Float3;

/**
 * A node in a render tree that enables rendering of an element using 2D pixel coordinates;
 * intended to render user interface elements.
 */
public class Ortho2DNode extends BranchNode {

    /** The unused camera position. */
    private final Float3 cameraPosition = new Float3();
    
    /**
     * Default constructor.
     */
    public Ortho2DNode () {        
    }
    
    /**
     * Creates a new <code>Ortho2DNode</code> with the specified child.
     * 
     * @param child the child to add
     */
    public Ortho2DNode (RenderTreeNode child) {
        super(child);
    }
    
    // documentation inherited
    @Override
    public float getBoundingSphere (Float3 center) {
        // arbitrarily large!
        return Float.MAX_VALUE;
    }

    // documentation inherited
    @Override
    public void updateBounds (float[] transform, float scale, boolean transformChanged) {
        // Passing the maximum scale keeps the bounds effectively unlimited, matching the infinite
        // sphere below, so this node is never culled.
        super.updateBounds(transform, Float.MAX_VALUE, transformChanged);
    }

    // documentation inherited
    @Override
    public void render (RenderContext context) {
        GL11 gl = context.getGL();
        
        // push a 2D orthographic projection
        gl.glMatrixMode(GL11.GL_PROJECTION);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        // The view is mapped to pixels with the origin at the bottom-left: x runs from 0 to the
        // width and y from 0 to the height.
        GLU.gluOrtho2D(gl, 0.0f, context.getViewWidth(), 0.0f, context.getViewHeight());
        gl.glMatrixMode(GL11.GL_MODELVIEW);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        
        super.render(context);
        
        // restore the previous matrices
        gl.glPopMatrix();
        // Pops must mirror the pushes, and the mode is left as MODELVIEW, which is what the
        // following nodes expect.
        gl.glMatrixMode(GL11.GL_PROJECTION);
        gl.glPopMatrix();
        gl.glMatrixMode(GL11.GL_MODELVIEW);
    }
}
