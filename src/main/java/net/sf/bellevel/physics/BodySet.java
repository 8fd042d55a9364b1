package net.sf.bellevel.physics;

import net.sf.bellevel.common.Float3;
import net.sf.bellevel.common.Rotation;

/**
 * A fixed number of bodies whose motion a PhysicsStage simulates. A subclass keeps each body's
 * generalized coordinates in q and their velocities in u; the stage places both in its State
 * arrays, the u values of all sets first, at the start indices it assigns.
 * <p>
 * The defaults here describe point bodies: they do not turn, so their rotation is the identity,
 * their angular velocity zero, and torques have no effect. RigidBodySet overrides them.
 */
public abstract class BodySet {
	protected final int bodyCount;
	protected final float[] q;
	protected final float[] u;
	protected int startIndexQ;
	protected int startIndexU;

	/**
	 * Set when q or u are changed outside the simulation, so that the stage copies them into its
	 * state before the next step.
	 */
	protected boolean changedQ = true, changedU = true;

	protected BodySet(int bodyCount, int qCount, int uCount) {
		this.bodyCount = bodyCount;
		q = new float[qCount];
		u = new float[uCount];
	}

	public int getBodyCount() {
		return bodyCount;
	}

	public int getQCount() {
		return q.length;
	}

	public int getUCount() {
		return u.length;
	}

	void setQStartIndex(int index) {
		startIndexQ = index;
	}

	void setUStartIndex(int index) {
		startIndexU = index;
	}

	boolean isQChanged() {
		return changedQ;
	}

	boolean isUChanged() {
		return changedU;
	}

	/**
	 * Copies q into the state, which then holds the current values.
	 */
	void getQ(State state) {
		System.arraycopy(q, 0, state.y, startIndexQ, q.length);
		changedQ = false;
	}

	void getU(State state) {
		System.arraycopy(u, 0, state.y, startIndexU, u.length);
		changedU = false;
	}

	/**
	 * Copies the simulated values back from the state.
	 */
	void setQ(State state) {
		System.arraycopy(state.y, startIndexQ, q, 0, q.length);
	}

	void setU(State state) {
		System.arraycopy(state.y, startIndexU, u, 0, u.length);
	}

	public abstract float getBodyMass(int bodyIndex);

	public Inertia getBodyInertia(int bodyIndex) {
		return null;
	}

	public abstract Float3 getBodyPosition(int bodyIndex, Float3 position);

	public abstract void setBodyPosition(int bodyIndex, Float3 position);

	public abstract Float3 getBodyPositionInState(int bodyIndex, Float3 position, State state);

	public abstract Float3 getBodyVelocity(int bodyIndex, Float3 velocity);

	public abstract void setBodyVelocity(int bodyIndex, Float3 velocity);

	public abstract Float3 getBodyVelocityInState(int bodyIndex, Float3 velocity, State state);

	public Rotation getBodyRotation(int bodyIndex, Rotation rotation) {
		return rotation.setFromAngles(0, 0, 0);
	}

	public void setBodyRotation(int bodyIndex, Rotation rotation) {
	}

	public Rotation getBodyRotationInState(int bodyIndex, Rotation rotation, State state) {
		return getBodyRotation(bodyIndex, rotation);
	}

	public Float3 getBodyAngularVelocity(int bodyIndex, Float3 velocity) {
		return velocity.set(0, 0, 0);
	}

	public void setBodyAngularVelocity(int bodyIndex, Float3 velocity) {
	}

	public Float3 getBodyAngularVelocityInState(int bodyIndex, Float3 velocity, State state) {
		return velocity.set(0, 0, 0);
	}

	/**
	 * Keeps the state's values for these bodies valid, for example unit quaternions; called each
	 * time the simulation moves to a new state.
	 */
	void enforceInternalConstraints(State state) {
	}

	/**
	 * Adds a force acting on the body's center of mass to state.force.
	 */
	public abstract void applyForce(int bodyIndex, Float3 force, State state);

	public void applyTorque(int bodyIndex, Float3 torque, State state) {
	}

	/**
	 * Adds a force acting at a point given in world coordinates.
	 */
	public void applyForceToPoint(int bodyIndex, Float3 force, Float3 point, State state) {
		applyForce(bodyIndex, force, state);
	}

	/**
	 * Writes the time derivatives of these bodies' q and u values into state.ydot, from state.y
	 * and the forces gathered in state.force.
	 */
	abstract void computeDerivatives(State state);
}
