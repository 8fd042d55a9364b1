/*
 * Renders its children at a physics body's current pose. updateBounds reads the body's rotation
 * and position into a local 4x4 matrix and composes it with the parent's world matrix for the
 * child bounds. render then applies that same local matrix to OpenGL around the children, so it
 * shows the pose from the most recent updateBounds call.
 */
package net.sf.bellevel.render;

import android.opengl.Matrix;

import javax.microedition.khronos.opengles.GL11;

import net.sf.bellevel.common.Float3;
import net.sf.bellevel.common.Rotation;
import net.sf.bellevel.physics.BodySet;

/**
 * A node that binds its children to the position of a physics body.
 */
public class PhysicsBodyNode extends BranchNode {

    private final BodySet bodySet;
    private final int bodyIndex;
    private final Float3 position;
    private final Rotation rotation;
    private final float[] matrix;
    private final float[] tempMatrix;

    public PhysicsBodyNode(final BodySet bodySet, final int bodyIndex) {
        this.bodySet = bodySet;
        this.bodyIndex = bodyIndex;
        position = new Float3();
        rotation = new Rotation();
        matrix = new float[16];
        // Sets the homogeneous bottom-right element of the column-major transform once.
        matrix[15] = 1f;
        tempMatrix = new float[16];
    }

    public PhysicsBodyNode(final BodySet bodySet,
            final int bodyIndex,
            final RenderTreeNode child) {
        this(bodySet, bodyIndex);
        addChild(child);
    }

    @Override
    public void render(final RenderContext renderContext) {
        final GL11 gl = renderContext.getGL();
        // Pushing and popping keeps this body's transform from leaking into sibling nodes.
        gl.glPushMatrix();
        gl.glMultMatrixf(matrix, 0);
        super.render(renderContext);
        gl.glPopMatrix();
    }

    @Override
    public void updateBounds(final float[] parentWorldMatrix,
            final float parentWorldScale,
            final boolean parentBoundsDirty) {
        bodySet.getBodyPosition(bodyIndex, position);
        bodySet.getBodyRotation(bodyIndex, rotation);
        rotation.getRotationMatrix(matrix);
        // Column-major layout puts the translation in elements 12 to 14.
        matrix[12] = position.x;
        matrix[13] = position.y;
        matrix[14] = position.z;
        // Parent times local, so the body transform applies to children before the parent's.
        Matrix.multiplyMM(tempMatrix, 0, parentWorldMatrix, 0, matrix, 0);
        // Bounds are always marked dirty because the body may move between frames.
        super.updateBounds(tempMatrix, parentWorldScale, true);
        boundsDynamic = true;
    }

}
