package net.sf.bellevel.physics.contact;

import net.sf.bellevel.common.Float3;
import net.sf.bellevel.common.Rotation;

/**
 * Spherical constraints in collision detection.
 */

public class ContactSphere extends ContactObject {

    /**
     * x coordinate of the sphere center.
     */
    private float x;

    /**
     * y coordinate of the sphere center.
     */
    private float y;

    /**
     * z coordinate of the sphere center.
     */
    private float z;

    /**
     * Radius of the sphere.
     */
    private float radius;

    /**
     * Temporary holder used to compute transformed spheres.
     */
    private Float3 temp;

    /**
     * Already transformed sphere.
     * <p>We hold it in the instance in order not to allocate new Float3 objects
     * if the method {@code transform} is called several times on the same
     * sphere.</p>
     */
    private ContactSphere transformed;

    /**
     * Simple constructor for cloning or transforming.
     * <p>This constructor does nothing, all fields will be set later.</p>
     */
    private ContactSphere() {
    }

    /**
     * Build a spherical constraint from its center and radius.
     * @param center center of the sphere
     * @param radius sphere radius
     */
    public ContactSphere(Float3 center, float radius) {
        // Radius is stored as given; nothing checks that it is positive.
        super();
        x = center.x;
        y = center.y;
        z = center.z;
        this.radius = radius;
    }

    /** {@inheritDoc} */
    @Override
    public float getBoundingSphere(Float3 center) {
        center.x = x;
        center.y = y;
        center.z = z;
        return radius;
    }

    /** {@inheritDoc} */
    @Override
    public ContactSphere transform(Rotation rotation, Float3 translation) {

        // create an already transformed holder the first time we are called
        if (transformed == null) {
            // Single reused result object: each call overwrites the previously returned sphere.
            transformed = new ContactSphere();
            temp = new Float3();
            // Copied only once, because rotation and translation leave the radius unchanged.
            transformed.radius = radius;
        }

        // compute the new center using rotation and user-supplied translation
        temp.set(x, y, z);
        rotation.tranform(temp);
        // Rotation first and then translation, as the transform contract requires.
        transformed.x = translation.x + temp.x;
        transformed.y = translation.y + temp.y;
        transformed.z = translation.z + temp.z;

        return transformed;

    }

}
