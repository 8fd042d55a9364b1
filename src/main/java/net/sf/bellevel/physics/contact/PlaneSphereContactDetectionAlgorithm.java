package net.sf.bellevel.physics.contact;

import net.sf.bellevel.common.Float3;

/**
 * Collision definition from a plane constraint and a spherical constraint.
 */

public class PlaneSphereContactDetectionAlgorithm extends ContactDetectionAlgorithm {

    /**
     * Center of the sphere.
     */
    private final Float3 center;

    /**
     * Normal of the plane.
     */
    private final Float3 normal;

    /**
     * Simple constructor.
     * <p>Build an algorithm that searches for contacts between a plane and a sphere.</p>
     * @see ContactDetectionAlgorithm#ContactDetectionAlgorithm()
     */
    public PlaneSphereContactDetectionAlgorithm() {
        super();
        center = new Float3();
        normal = new Float3();
    }

    /** {@inheritDoc} */
    @Override
    public boolean checkForContact(ContactObject firstObject,
                                   ContactObject secondObject,
                                   Contact       contact) {

        // beware of the order !
        ContactPlane plane = (ContactPlane) firstObject;
        Float3 localCenter = center;
        Float3 localNormal = normal;
        float radius = secondObject.getBoundingSphere(localCenter);

        // check if the signed distance from the plane to the sphere
        // is greater than the radius
        plane.getNormal(localNormal);
        // Signed distance along the outer normal, positive outside the retained halfspace; the
        // normal has unit length.
        float distance = localCenter.dot(localNormal) - plane.getOffset();
        if (distance > radius) {
            // this is not a contact
            return false;
        }

        // this defines a contact
        // contact location is half-way between the plane
        // and the deepest point of the sphere
        float scale = 0.5f * (distance + radius);
        localCenter.x -= localNormal.x * scale;
        localCenter.y -= localNormal.y * scale;
        localCenter.z -= localNormal.z * scale;
        contact.setPosition(localCenter);

        contact.setNormal(localNormal);
        // With distance 1 and radius 3 the depth is 2; a distance of exactly the radius gives a
        // contact with depth 0.
        contact.setPenetrationDepth(radius - distance);

        return true;

    }

}
