package net.sf.bellevel.physics.contact;

import net.sf.bellevel.common.Float3;

/**
 * Collision definition from two spherical constraints.
 */

public class SphereSphereContactDetectionAlgorithm extends ContactDetectionAlgorithm {

    /**
     * Temporary holder for sphere 1.
     */
    private Float3 temp1;

    /**
     * Temporary holder for sphere 2.
     */
    private Float3 temp2;

    /**
     * Simple constructor.
     * <p>Build an algorithm that searches for contacts between two spheres.</p>
     * @see ContactDetectionAlgorithm#ContactDetectionAlgorithm
     */
    public SphereSphereContactDetectionAlgorithm() {
        super();
        temp1 = new Float3();
        temp2 = new Float3();
    }

    /** {@inheritDoc} */
    @Override
    public boolean checkForContact(ContactObject firstObject,
                                   ContactObject secondObject,
                                   Contact       contact) {

        Float3 localTemp1 = temp1;
        Float3 localTemp2 = temp2;
        float radius1 = firstObject.getBoundingSphere(localTemp1);
        float radius2 = secondObject.getBoundingSphere(localTemp2);

        // this is always a contact
        // contact location is half-way between the surface points
        // of both spheres along the line joining their centers
        localTemp2.subtract(localTemp1);
        float distance = localTemp2.length();
        // Distance from center 1 to the midpoint of the two near surface points; with r1 = 1, r2 =
        // 2 and d = 4 it is 1.5.
        float t = 0.5f * (radius1 + distance - radius2);
        // Coincident centers leave a zero normal, so the contact position is center 1 and the
        // contact produces no force.
        if (distance > 0.0f) {
            localTemp2.multiply(1.0f / distance);
        }
        localTemp1.x += localTemp2.x * t;
        localTemp1.y += localTemp2.y * t;
        localTemp1.z += localTemp2.z * t;

        // fill the contact object
        contact.setPosition(localTemp1);
        // Unit normal pointing from sphere 1 toward sphere 2.
        contact.setNormal(localTemp2);
        contact.setPenetrationDepth(radius1 + radius2 - distance);

        return true;

    }

}
