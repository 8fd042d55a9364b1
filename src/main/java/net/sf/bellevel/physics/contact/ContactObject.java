package net.sf.bellevel.physics.contact;

import java.util.HashMap;

import net.sf.bellevel.common.Float3;
import net.sf.bellevel.common.Rotation;

/**
 * Objects whose motion is constrained by geometrical contact conditions.
 */

public abstract class ContactObject {

    /**
     * Characteristic code of the object class.
     * <p>The characteristic code is a small index attributed to each
     * subclass, in the order in which the subclasses are first seen.</p>
     */
    public final int typeCode;

    /**
     * List of the type codes already attributed.
     */
    private static HashMap<Class<? extends ContactObject>, Integer> typeCodes =
        new HashMap<Class<? extends ContactObject>, Integer>();

    /**
     * Get the type code for a given class.
     * @param type subclass of ContactObject whose type code shall be retrieved
     * @return type code of the subclass
     */
    public static int getTypeCode(Class<? extends ContactObject> type) {
        // Codes are handed out as 0, 1, 2 in first-seen order, so the same class can get different
        // codes from one run to the next. The shared map is not synchronized.
        Integer code = typeCodes.get(type);
        if (code == null) {
            code = Integer.valueOf(typeCodes.size());
            typeCodes.put(type, code);
        }
        return code.intValue();
    }

    /**
     * Simple protected constructor.
     * <p>This constructor only sets the type code, it is intended to be called only by subclasses.</p>
     */
    protected ContactObject() {
        // Uses the runtime class, so every subclass gets its own code without doing anything
        // extra.
        typeCode = getTypeCode(this.getClass());
    }

    /**
     * Get a bounding sphere for this object.
     * @param center vector to use for storing the computed location of the bounding sphere center
     * @return radius of the bounding sphere
     */
    public abstract float getBoundingSphere(Float3 center);

    /**
     * Get a copy transformed by a displacement.
     * @param rotation 3D rotation
     * @param translation translation vector, must be applied *after* rotation
     * @return copy transformed into another frame
     */
    public abstract ContactObject transform(Rotation rotation, Float3 translation);

}
