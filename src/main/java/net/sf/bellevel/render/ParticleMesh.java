package net.sf.bellevel.render;

import java.nio.Buffer;

import net.sf.bellevel.common.Float3;
import net.sf.bellevel.physics.ParticleSet;

/**
 * A slight variant of Mesh that binds the vertices to the positions of a ParticleSet.  The
 * ParticleSet contains a single body for each vertex.
 */
public class ParticleMesh extends Mesh {

    private ParticleSet boundToParticles;
    private final Float3 bodyPos;

    /**
     * initialize(source) must run first, because the binding check compares the body count with
     * getVertexCount(), which comes from the copied mesh.
     */
    public ParticleMesh(final Mesh source, final ParticleSet boundTo) {
        initialize(source);
        setBoundToParticles(boundTo);
        bodyPos = new Float3();
        setDynamic(true);
    }

    /**
     * Gets the ParticleSet to which the Mesh's vertices are bound, or null if not bound.
     */
    public ParticleSet getBoundToParticles() {
        return boundToParticles;
    }

    public void setBoundToParticles(final ParticleSet boundToParticles) {
        if (boundToParticles != null
                && boundToParticles.getBodyCount() != getVertexCount()) {
            throw new IllegalArgumentException("The number of bodies in the ParticleSet "
                    + "must equal the number of vertices");
        }
        this.boundToParticles = boundToParticles;
    }

    // It may seem odd to override getBoundingSphere() here, but the approach we're using is the
    // general solution to binding Geometries to bodies.  Note that the positionChanged attribute
    // is set, so that the proper buffer is sent to OpenGL.
    @Override
    public float getBoundingSphere(final Float3 result) {
        if (boundToParticles != null) {
            // Relative puts write three floats per vertex starting at the buffer's current
            // position, so that position must be zero on entry; the rewind below restores it.
            for (int i = 0, count = getVertexCount(); i < count; i++) {
                boundToParticles.getBodyPosition(i, bodyPos);
                positions.put(bodyPos.x).
                        put(bodyPos.y).
                        put(bodyPos.z);
            }
            ((Buffer) positions).rewind();
            // Marks the refreshed positions so the renderer uploads them.
            positionChanged = true;
        }
        return super.getBoundingSphere(result);
    }
}
