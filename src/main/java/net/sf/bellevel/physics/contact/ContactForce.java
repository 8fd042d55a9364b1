package net.sf.bellevel.physics.contact;

import java.util.ArrayList;
import java.util.List;

import net.sf.bellevel.common.Float3;
import net.sf.bellevel.physics.BodySet;
import net.sf.bellevel.physics.ContactSet;
import net.sf.bellevel.physics.Force;
import net.sf.bellevel.physics.State;

/**
 * Force acting on the objects at a contact between two elements of a contact set.
 */
public class ContactForce extends Force {
    /**
     * Shared by every contact handled in applyForce, so one instance must not run applyForce for
     * two states at the same time.
     */
    private final ContactSet contactSet;
    /**
     * Indexed by contact object index; grown on demand by the setters, so entries below the
     * highest index set keep zero coefficients until set.
     */
    private final ArrayList<ObjectProperties> properties;
    private final Float3 contactPos;
    private final Float3 contactNormal;
    private final Float3 force;
    private final Float3 pos;
    private final Float3 vel1;
    private final Float3 vel2;
    private final Float3 angvel;


    /**
     * Class representing the physical properties of one object
     * at a contact between two elements of a contact set.
     */
    private class ObjectProperties {
        /**
         * Stiffness coefficient of the object.
         */
        public float stiffness;
        /**
         * Dissipation coefficient of the object.
         */
        public float dissipation;
        /**
         * Friction coefficient of the object.
         */
        public float friction;
    }


    /**
     * Constructor.
     * Creates a contact force for a contact set
     * using default physical properties for the objects at all contact points.
     * @param contactSet contact set
     */
    public ContactForce(ContactSet contactSet) {
        this.contactSet = contactSet;
        properties = new ArrayList<ObjectProperties>();
        contactPos = new Float3();
        contactNormal = new Float3();
        force = new Float3();
        // working vectors reused by applyForce(State)
        pos = new Float3();
        vel1 = new Float3();
        vel2 = new Float3();
        angvel = new Float3();
    }


    /**
     * Get the stiffness coefficient of an object.
     * @param index index of the object
     * @return stiffness coefficient of the object
     */
    public float getObjectStiffness(int index) {
        // Indices never set read as zero, which turns off any contact involving that object.
        return (index >= properties.size()) ? 0.0f : properties.get(index).stiffness;
    }


    /**
     * Set the stiffness coefficient of an object.
     * @param index index of the object
     * @param stiffness stiffness coefficient of the object
     */
    public void setObjectStiffness(int index, float stiffness) {
        // Pads the list with zeroed entries so any index can be set in any order; setting index 5
        // on an empty list creates six entries.
        while (index >= properties.size()) {
            properties.add(new ObjectProperties());
        }
        properties.get(index).stiffness = stiffness;
    }


    /**
     * Get the dissipation coefficient of an object.
     * @param index index of the object
     * @return dissipation coefficient of the object
     */
    public float getObjectDissipation(int index) {
        return (index >= properties.size()) ? 0.0f : properties.get(index).dissipation;
    }


    /**
     * Set the dissipation coefficient of an object.
     * @param index index of the object
     * @param dissipation dissipation coefficient of the object
     */
    public void setObjectDissipation(int index, float dissipation) {
        while (index >= properties.size()) {
            properties.add(new ObjectProperties());
        }
        properties.get(index).dissipation = dissipation;
    }


    /**
     * Get the friction coefficient of an object.
     * @param index index of the object
     * @return friction coefficient of the object
     */
    public float getObjectFriction(int index) {
        return (index >= properties.size()) ? 0.0f : properties.get(index).friction;
    }


    /**
     * Set the friction coefficient of an object.
     * @param index index of the object
     * @param friction friction coefficient of the object
     */
    public void setObjectFriction(int index, float friction) {
        while (index >= properties.size()) {
            properties.add(new ObjectProperties());
        }
        properties.get(index).friction = friction;
    }


    /**
     * Apply the force in a state.
     * @param state parameters set to use for the force
     */
    @Override
    public void applyForce(State state) {

        // compute contact by contact
        ContactSet set = contactSet;
        // Contacts are scanned in reverse; each contact is handled on its own, so the order does
        // not change the total force.
        List<Contact> contacts = set.getContactsInState(state);
        ArrayList<ObjectProperties> localProperties = properties;
        int numObjects = localProperties.size();
        for (int i = contacts.size() - 1; i >= 0; --i) {

            // get the properties of both objects
            Contact c = contacts.get(i);
            int index1 = c.getFirstObject();
            int index2 = c.getSecondObject();
            // Objects with no stored properties produce no force, the same as a zero stiffness.
            if ((index1 < numObjects) && (index2 < numObjects)) {
                ObjectProperties p1 = localProperties.get(index1);
                ObjectProperties p2 = localProperties.get(index2);
                // A product, so a single object with zero stiffness cancels the contact;
                // stiffnesses 2 and 3 give 6.
                float stiffness = p1.stiffness * p2.stiffness;

                if (stiffness != 0.0f) {
                    // Unlike stiffness, dissipation is a sum, so one object alone can damp the
                    // contact.
                    float dissipation = p1.dissipation + p2.dissipation;

                    // local variables used for computation
                    Float3 localContactPos   = contactPos;
                    Float3 localPos          = pos;
                    Float3 localVel1         = vel1;
                    Float3 localVel2         = vel2;
                    Float3 localAngvel       = angvel;

                    // get the contact position
                    c.getPosition(localContactPos);

                    // compute the velocity of each object at the contact point
                    BodySet bodySet1 = set.getBodySetObjectBoundTo(index1);
                    int bodyIndex1 = set.getBodyIndexObjectBoundTo(index1);
                    if (bodySet1 != null) {
                        // get the contact position relatively to the object
                        bodySet1.getBodyPositionInState(bodyIndex1, localPos, state);
                        // Lever arm from the body position to the contact point, needed for the
                        // rotational part of the point velocity.
                        localPos.x = localContactPos.x - localPos.x;
                        localPos.y = localContactPos.y - localPos.y;
                        localPos.z = localContactPos.z - localPos.z;
                        // get the velocity
                        bodySet1.getBodyVelocityInState(bodyIndex1, localVel1, state);
                        bodySet1.getBodyAngularVelocityInState(bodyIndex1, localAngvel, state);
                        // Point velocity is v + omega x r; angvel is overwritten here, which is
                        // fine because it is re-read for the second body.
                        localAngvel.setToCross(localAngvel, localPos);
                        localVel1.add(localAngvel);
                    } else {
                        // An object not bound to a body is treated as fixed, with zero velocity.
                        localVel1.x = 0.0f;
                        localVel1.y = 0.0f;
                        localVel1.z = 0.0f;
                    }

                    BodySet bodySet2 = set.getBodySetObjectBoundTo(index2);
                    int bodyIndex2 = set.getBodyIndexObjectBoundTo(index2);
                    if (bodySet2 != null) {
                        // get the contact position relatively to the object
                        bodySet2.getBodyPositionInState(bodyIndex2, localPos, state);
                        localPos.x = localContactPos.x - localPos.x;
                        localPos.y = localContactPos.y - localPos.y;
                        localPos.z = localContactPos.z - localPos.z;
                        // get the velocity
                        bodySet2.getBodyVelocityInState(bodyIndex2, localVel2, state);
                        bodySet2.getBodyAngularVelocityInState(bodyIndex2, localAngvel, state);
                        localAngvel.setToCross(localAngvel, localPos);
                        localVel2.add(localAngvel);
                    } else {
                        localVel2.x = 0.0f;
                        localVel2.y = 0.0f;
                        localVel2.z = 0.0f;
                    }

                    // compute the force
                    localVel1.subtract(localVel2); // relative velocity of object 1
                    Float3 localContactNormal = contactNormal;
                    Float3 localForce         = force;
                    c.getNormal(localContactNormal);
                    float normalVelocity = localVel1.dot(localContactNormal);
                    // Spring term scaled by a damping factor; with depth 0.1, stiffness 6,
                    // dissipation 0.5 and normal velocity -1 the result is 0.1 * 6 * 0.5 = 0.3.
                    float f1 = c.getPenetrationDepth() * stiffness * (1.0f + dissipation * normalVelocity);

                    // A negative value would pull the objects together, so only repelling forces
                    // are applied.
                    if (f1 <= 0.0f) {
                        // the contact does not produce any force
                        continue;
                    }

                    localForce.x = localContactNormal.x * f1;
                    localForce.y = localContactNormal.y * f1;
                    localForce.z = localContactNormal.z * f1;

                    // add the friction component if needed
                    if ((p1.friction > 0.0f) || (p2.friction > 0.0f)) {
                        // simple linear friction model: different from Coulomb's dry friction model
                        // tangential velocity
                        float friction = 2.0f * p1.friction * p2.friction / (p1.friction + p2.friction);
                        // Tangential part of the relative velocity, obtained by removing its
                        // normal component; vel2 is free to reuse because body 2's velocity is no
                        // longer needed.
                        localVel2.x = localVel1.x - localContactNormal.x * normalVelocity;
                        localVel2.y = localVel1.y - localContactNormal.y * normalVelocity;
                        localVel2.z = localVel1.z - localContactNormal.z * normalVelocity;
                        localForce.x += localVel2.x * friction;
                        localForce.y += localVel2.y * friction;
                        localForce.z += localVel2.z * friction;
                    }

                    // apply the forces
                    if (bodySet2 != null) {
                        bodySet2.applyForceToPoint(bodyIndex2, localForce, localContactPos, state);
                    }
                    if (bodySet1 != null) {
                        localForce.x = -localForce.x;
                        localForce.y = -localForce.y;
                        localForce.z = -localForce.z;
                        bodySet1.applyForceToPoint(bodyIndex1, localForce, localContactPos, state);
                    }

                }

            }

        }
    }


}
