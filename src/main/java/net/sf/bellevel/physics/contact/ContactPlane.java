package net.sf.bellevel.physics.contact;

import net.sf.bellevel.common.Float3;
import net.sf.bellevel.common.Rotation;

/**
 * Plane constraints in collision detection.
 * <p>A plane constraint is represented by its equation, closely following
 * the <a href="http://mathworld.wolfram.com/HessianNormalForm.html">Hessian normal
 * form</a> : the part of the plane that is retained is the halfspace such as
 * {@code nx x + ny y + nz z <= offset}.</p>
 */

public class ContactPlane extends ContactObject {

    /**
     * x component of the outer unit normal of the halfspace delimited by the plane.
     */
    private float nx;

    /**
     * y component of the outer unit normal of the halfspace delimited by the plane.
     */
    private float ny;

    /**
     * z component of the outer unit normal of the halfspace delimited by the plane.
     */
    private float nz;

    /**
     * Offset of the halfspace retained by the constraint.
     */
    private float offset;

    /**
     * Temporary holder used to compute transformed planes.
     */
    private Float3 temp;

    /**
     * Already transformed plane.
     * <p>We hold it in the instance in order not to allocate new Float3 objects
     * if the method {@code transform} is called several times on the same
     * plane.</p>
     */
    private ContactPlane transformed;

    /**
     * Simple constructor for cloning or transforming.
     * <p>This constructor does nothing, fields will be set later.</p>
     */
    private ContactPlane() {
    }

    /**
     * Build a contact plane from its normal and offset.
     * @param normal normal to the plane, nothing required about its norm
     * @param offset linear offset of the contact plane
     */
    public ContactPlane(Float3 normal, float offset) {
        super();
        // Normalizing also divides the offset, so the halfspace stays the same; a zero-length
        // normal gives infinite or NaN components.
        float s = 1.0f / normal.length();
        nx = s * normal.x;
        ny = s * normal.y;
        nz = s * normal.z;
        this.offset = s * offset;
    }

    /**
     * Build a contact plane from its normal and a point in it.
     * @param normal normal to the plane, nothing required about its norm
     * @param position point in the plane
     */
    public ContactPlane(Float3 normal, Float3 position) {
        super();
        float s = 1.0f / normal.length();
        nx = s * normal.x;
        ny = s * normal.y;
        nz = s * normal.z;
        // The point lies on the boundary because n·p equals the offset once both are scaled by s.
        offset = s * normal.dot(position);
    }

    /**
     * Get the unit normal of the plane.
     * @param n vector to use for holding the result
     * @return the vector filled with the plane normal
     */
    public Float3 getNormal(Float3 n) {
        n.x = nx;
        n.y = ny;
        n.z = nz;
        return n;
    }

    /**
     * Get the offset of the plane.
     * @return offset of the plane
     */
    public float getOffset() {
        return offset;
    }

    /** {@inheritDoc} */
    @Override
    public float getBoundingSphere(Float3 center) {
        // A plane has no finite bound; center is left untouched, and callers must not rely on it.
        return Float.POSITIVE_INFINITY;
    }

    /** {@inheritDoc} */
    @Override
    public ContactPlane transform(Rotation rotation, Float3 translation) {

        // create an already transformed holder the first time we are called
        if (transformed == null) {
            // The same transformed instance is returned on every call, and each call overwrites
            // the result of the previous one.
            transformed = new ContactPlane();
            temp = new Float3();
        }

        // compute the new normal using rotation
        temp.set(nx, ny, nz);
        // Only rotation affects a direction; the translation enters through the offset alone.
        rotation.tranform(temp);
        transformed.nx = temp.x;
        transformed.ny = temp.y;
        transformed.nz = temp.z;

        // compute the new offset using the rotated normal and the user-supplied translation
        transformed.offset = offset + temp.dot(translation);

        return transformed;

    }

}
