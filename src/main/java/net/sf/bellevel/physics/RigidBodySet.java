package net.sf.bellevel.physics;

import android.util.FloatMath;

import net.sf.bellevel.common.Float3;
import net.sf.bellevel.common.Rotation;

/**
 * This subclass of BodySet represents a set of rigid bodies.
 */ 

public class RigidBodySet extends BodySet {
	private static final Inertia unitInertia = new Inertia(1, 1, 1);
	private final float[] mass;
	private final float[] invMass;
	private final Inertia[] inertia;
	private final float[] invInertia;
	
	/**
	 * Initialize a RigidBodySet of a particular fixed size.
	 * 
	 * @param nBodies the number of bodies to create
	 */
	
	public RigidBodySet(int nBodies) {
		// Each body uses 7 Q values (quaternion w,x,y,z then position x,y,z) and 6 U values
		// (angular then linear velocity).
		super(nBodies, 7*nBodies, 6*nBodies);
		mass = new float[nBodies];
		invMass = new float[nBodies];
		inertia = new Inertia[nBodies];
		invInertia = new float[3*nBodies];
		for (int i = 0; i < nBodies; i++) {
			invMass[i] = 1;
			mass[i] = 1;
			// All bodies share one unitInertia instance, so replacing an inertia must go through
			// setBodyInertia and not mutate the shared object.
			inertia[i] = unitInertia;
			// The quaternion starts as the identity (1,0,0,0), so the rotation is unchanged until
			// one is set.
			q[7*i] = 1;
		}
		for (int i = 0; i < invInertia.length; i++)
			invInertia[i] = 1;
	}
	
	/**
	 * Get the mass of a body.
	 * 
	 * @param bodyIndex the index of the body
	 * @return the mass of the body
	 */
	
	@Override
	public float getBodyMass(int bodyIndex) {
		return mass[bodyIndex];
	}
	
	/**
	 * Set the mass of a body.  Note that this does <i>not</i> change the body's inertia tensor.
	 * 
	 * @param bodyIndex the index of the body
	 * @param mass the mass of the body
	 */
	
	public void setBodyMass(int bodyIndex, float mass) {
		this.mass[bodyIndex] = mass;
		// No check is made here; a zero mass gives an infinite inverse mass.
		invMass[bodyIndex] = 1/mass;
	}
	
	/**
	 * Get the inertia tensor of a body.
	 * 
	 * @param bodyIndex the index of the body
	 * @return the inertia tensor of the body, as it was set by the last call to setBodyInertia()
	 */
	
	@Override
	public Inertia getBodyInertia(int bodyIndex) {
		return inertia[bodyIndex];
	}
	
	/**
	 * Set the inertia tensor of a body.
	 * 
	 * @param bodyIndex the index of the body
	 * @param inertia the inertia tensor of the body
	 */
	
	public void setBodyInertia(int bodyIndex, Inertia inertia) {
		this.inertia[bodyIndex] = inertia;
		int i = 3*bodyIndex;
		// Only the diagonal x, y, z of the inertia is inverted and used, applied to torques in
		// global coordinates.
		invInertia[i++] = 1/inertia.x;
		invInertia[i++] = 1/inertia.y;
		invInertia[i++] = 1/inertia.z;
	}
	
	/**
	 * Get the position of a body.
	 * 
	 * @param bodyIndex the index of the body
	 * @param position an array to store the position in
	 * @return the position which was passed in
	 */
	
	@Override
	public Float3 getBodyPosition(int bodyIndex, Float3 position) {
		// Offset 4 skips the four quaternion values to reach the position.
		int index = bodyIndex*7+4;
		position.set(q[index++], q[index++], q[index++]);
		return position;
	}

	/**
	 * Get the z coordinate of a body's position.
	 * 
	 * @param bodyIndex the index of the body
	 * @param position unused
	 * @return the z coordinate of the body's position
	 */
	
	public float getBodyPositionZ(int bodyIndex, float position) {
		int index = bodyIndex*7+4;
		return q[index+2];
	}
	
	/**
	 * Set the position of a body.
	 * 
	 * @param bodyIndex the index of the body
	 * @param position the position of the body
	 */
	
	@Override
	public void setBodyPosition(int bodyIndex, Float3 position) {
		int index = bodyIndex*7+4;
		q[index++] = position.x;
		q[index++] = position.y;
		q[index++] = position.z;
		changedQ = true;
	}
	
	/**
	 * Add to the body's z position.
	 * 
	 * @param bodyIndex the index of the body
	 * @param z the z component to add to the body's position
	 */
	
	public void addBodyPositionZ(int bodyIndex, float z) {
		int index = bodyIndex*7+6;
		q[index] += z;
		changedQ = true;
	}
	
	/**
	 * Get the position of a body in the vector of state variables.
	 * 
	 * @param bodyIndex the index of the body
	 * @param position an array to store the position in
	 * @param state the simulation state
	 * @return the position which was passed in
	 */
	
	@Override
	public Float3 getBodyPositionInState(int bodyIndex, Float3 position, State state) {
		int index = startIndexQ+bodyIndex*7+4;
		float[] y = state.y;
		position.set(y[index++], y[index++], y[index++]);
		return position;
	}
	
	/**
	 * Get the linear velocity of a body.
	 * 
	 * @param bodyIndex the index of the body
	 * @param velocity an array to store the velocity in
	 * @return the velocity which was passed in
	 */
	
	@Override
	public Float3 getBodyVelocity(int bodyIndex, Float3 velocity) {
		// Offset 3 skips the angular velocity to reach the linear velocity.
		int index = bodyIndex*6+3;
		velocity.set(u[index++], u[index++], u[index++]);
		return velocity;
	}
	
	/**
	 * Set the linear velocity of a body.
	 * 
	 * @param bodyIndex the index of the body
	 * @param velocity the velocity of the body
	 */
	
	@Override
	public void setBodyVelocity(int bodyIndex, Float3 velocity) {
		int index = bodyIndex*6+3;
		u[index++] = velocity.x;
		u[index++] = velocity.y;
		u[index++] = velocity.z;
		changedU = true;
	}
	
	/**
	 * Get the linear velocity of a body in the vector of state variables.
	 * 
	 * @param bodyIndex the index of the body
	 * @param velocity an array to store the velocity in
	 * @param state the simulation state
	 * @return the velocity which was passed in
	 */
	
	@Override
	public Float3 getBodyVelocityInState(int bodyIndex, Float3 velocity, State state) {
		int index = startIndexU+bodyIndex*6+3;
		float[] y = state.y;
		velocity.set(y[index++], y[index++], y[index++]);
		return velocity;
	}
	
	/**
	 * Get the rotation of a body.
	 * 
	 * @param bodyIndex the index of the body
	 * @param rotation a Rotation object to set
	 * @return the Rotation which was passed in
	 */
	
	@Override
	public Rotation getBodyRotation(int bodyIndex, Rotation rotation) {
		rotation.setFromQuaternion(q, bodyIndex*7);
		return rotation;
	}
	
	/**
	 * Set the rotation of a body.
	 * 
	 * @param bodyIndex the index of the body
	 * @param rotation the Rotation to use
	 */
	
	@Override
	public void setBodyRotation(int bodyIndex, Rotation rotation) {
		rotation.getQuaternion(q, bodyIndex*7);
		changedQ = true;
	}
	
	/**
	 * Get the rotation of a body in the vector of state variables.
	 * 
	 * @param bodyIndex the index of the body
	 * @param rotation a Rotation object to set
	 * @param state the simulation state
	 * @return the Rotation which was passed in
	 */
	
	@Override
	public Rotation getBodyRotationInState(int bodyIndex, Rotation rotation, State state) {
		rotation.setFromQuaternion(state.y, startIndexQ+bodyIndex*7);
		return rotation;
	}
	
	/**
	 * Get the angular velocity of a body.
	 * 
	 * @param bodyIndex the index of the body
	 * @param velocity an array to store the velocity in
	 * @return the velocity which was passed in
	 */
	
	@Override
	public Float3 getBodyAngularVelocity(int bodyIndex, Float3 velocity) {
		int index = bodyIndex*6;
		velocity.set(u[index++], u[index++], u[index++]);
		return velocity;
	}
	
	/**
	 * Set the angular velocity of a body.
	 * 
	 * @param bodyIndex the index of the body
	 * @param velocity the velocity of the body
	 */
	
	@Override
	public void setBodyAngularVelocity(int bodyIndex, Float3 velocity) {
		int index = bodyIndex*6;
		u[index++] = velocity.x;
		u[index++] = velocity.y;
		u[index++] = velocity.z;
		changedU = true;
	}
	
	/**
	 * Get the angular velocity of a body in the vector of state variables.
	 * 
	 * @param bodyIndex the index of the body
	 * @param velocity an array to store the velocity in
	 * @param state the simulation state
	 * @return the velocity which was passed in
	 */
	
	@Override
	public Float3 getBodyAngularVelocityInState(int bodyIndex, Float3 velocity, State state) {
		int index = startIndexU+bodyIndex*6;
		float[] y = state.y;
		velocity.set(y[index++], y[index++], y[index++]);
		return velocity;
	}
	
	/**
	 * Enforce constraints internal to the BodySet.  This is called every time the simulation
	 * moves to a new state.  It can clean up constraint equations and enforce constraints which
	 * are too complicated to write equations for.
	 * 
	 * @param state the current simulation state
	 */
	
	@Override
	void enforceInternalConstraints(State state) {
		float[] y = state.y;
		int index = startIndexQ;
		for (int i = bodyCount; i > 0; i--) {
			float qr = y[index];
			float qi = y[index+1];
			float qj = y[index+2];
			float qk = y[index+3];
			float qmag2 = qr*qr + qi*qi + qj*qj + qk*qk;
			// Drift from integration is removed by rescaling each quaternion to unit length; a
			// zero quaternion is left unchanged to avoid dividing by zero.
			if (qmag2 != 0 && qmag2 != 1) {
				float factor = 1/FloatMath.sqrt(qmag2);
				y[index++] *= factor;
				y[index++] *= factor;
				y[index++] *= factor;
				y[index++] *= factor;
			}
			else
				index += 4;
			// This skips the three position values to reach the next body's quaternion.
			index += 3;
		}
	}
	
	/**
	 * Apply an external force to a body.
	 * 
	 * @param bodyIndex the index of the body to apply the torque to
	 * @param force the force to apply
	 * @param state the simulation state
	 */
	
	@Override
	public void applyForce(int bodyIndex, Float3 force, State state) {
		int index = startIndexU+bodyIndex*6+3;
		float[] forceArray = state.force;
		forceArray[index++] += force.x;
		forceArray[index++] += force.y;
		forceArray[index++] += force.z;
	}
	
	/**
	 * Apply an external torque to a body.
	 * 
	 * @param bodyIndex the index of the body to apply the torque to
	 * @param torque the torque to apply, in the global coordinate system
	 * @param state the simulation state
	 */
	
	@Override
	public void applyTorque(int bodyIndex, Float3 torque, State state) {
		int index = startIndexU+bodyIndex*6;
		float[] forceArray = state.force;
		forceArray[index++] += torque.x;
		forceArray[index++] += torque.y;
		forceArray[index++] += torque.z;
	}
	
	/**
	 * Apply an external force to a body at a point in the global coordinate system.
	 * This is the same as applying the force plus a torque equal to the force
	 * crossed with the distance from the point to the center of mass.
	 * 
	 * @param bodyIndex the index of the body to apply the force to
	 * @param force the force to apply, in the global coordinate system
	 * @param point the point in the global coordinate system where the force is applied
	 * @param state the simulation state
	 */
	
	@Override
	public void applyForceToPoint(int bodyIndex, Float3 force, Float3 point, State state) {
		int index = startIndexU+bodyIndex*6;
		float[] y = state.y;
		float[] forceArray = state.force;
		int posIndex = startIndexQ+bodyIndex*7+4;
		float rx = point.x-y[posIndex++];
		float ry = point.y-y[posIndex++];
		float rz = point.z-y[posIndex++];
		// Torque is r × F, with r taken from the body's position in this state, not the stored q.
		forceArray[index++] += ry*force.z - rz*force.y;
		forceArray[index++] += rz*force.x - rx*force.z;
		forceArray[index++] += rx*force.y - ry*force.x;
		forceArray[index++] += force.x;
		forceArray[index++] += force.y;
		forceArray[index++] += force.z;
	}
	
	/**
	 * Compute the state derivatives.
	 * 
	 * @param state the current simulation state
	 */
	
	@Override
	void computeDerivatives(State state) {
		// Convert forces into accelerations
		
		float[] force = state.force;
		float[] y = state.y;
		float[] ydot = state.ydot;
		int accelIndex = startIndexU;
		int velIndex = startIndexQ;
		int forceIndex = startIndexU;
		int uIndex = startIndexU;
		float[] locinvInertia = invInertia;
		int inertiaIndex = 0;
		for (int bodyIndex = 0; bodyIndex < bodyCount; bodyIndex++) {
			// Angular acceleration uses only the diagonal inverse inertia, with no gyroscopic
			// term.
			ydot[accelIndex++] = locinvInertia[inertiaIndex++]*force[forceIndex++];
			ydot[accelIndex++] = locinvInertia[inertiaIndex++]*force[forceIndex++];
			ydot[accelIndex++] = locinvInertia[inertiaIndex++]*force[forceIndex++];
			float invM = invMass[bodyIndex];
			ydot[accelIndex++] = invM*force[forceIndex++];
			ydot[accelIndex++] = invM*force[forceIndex++];
			ydot[accelIndex++] = invM*force[forceIndex++];
			// Half the quaternion is used because its derivative is 0.5 * omega * q.
			float r = 0.5f*y[velIndex++];
			float i2 = 0.5f*y[velIndex++];
			float j2 = 0.5f*y[velIndex++];
			float k2 = 0.5f*y[velIndex++];
			float w = y[uIndex++];
			float x = y[uIndex++];
			float y2 = y[uIndex++];
			ydot[velIndex-4] = -w*i2 - x*j2 - y2*k2;
			ydot[velIndex-3] = w*r + x*k2 - y2*j2;
			ydot[velIndex-2] = -w*k2 + x*r + y2*i2;
			ydot[velIndex-1] = w*j2 - x*i2 + y2*r;
			// Position derivative equals linear velocity; uIndex now points at the three linear
			// velocity values.
			ydot[velIndex++] = y[uIndex++];
			ydot[velIndex++] = y[uIndex++];
			ydot[velIndex++] = y[uIndex++];
		}
	}
}
