/*
 * Keeps each particle as three floats in the inherited position array q and velocity array u, and
 * as three floats in the State arrays at offsets startIndexQ and startIndexU. Setters mark
 * changedQ or changedU; applyForce adds into State.force, and computeDerivatives turns that force
 * and the state's velocities into ydot.
 */
package net.sf.bellevel.physics;

import net.sf.bellevel.common.Float3;

/**
 * A BodySet of point particles of unit mass: each has a position (q) and a velocity (u), three
 * values each.
 */
public class ParticleSet extends BodySet {

	public ParticleSet(int nParticles) {
		super(nParticles, 3 * nParticles, 3 * nParticles);
	}

	@Override
	public float getBodyMass(int bodyIndex) {
		return 1;
	}

	@Override
	public Float3 getBodyPosition(int bodyIndex, Float3 position) {
		// Particle i's x, y and z sit at 3*i, 3*i+1 and 3*i+2, so particle 2 uses indices 6 to 8.
		return get(q, 3 * bodyIndex, position);
	}

	@Override
	public void setBodyPosition(int bodyIndex, Float3 position) {
		put(q, 3 * bodyIndex, position);
		changedQ = true;
	}

	@Override
	public Float3 getBodyPositionInState(int bodyIndex, Float3 position, State state) {
		// Reads the evaluated state vector rather than q, so forces see the values being
		// integrated.
		return get(state.y, startIndexQ + 3 * bodyIndex, position);
	}

	@Override
	public Float3 getBodyVelocity(int bodyIndex, Float3 velocity) {
		return get(u, 3 * bodyIndex, velocity);
	}

	@Override
	public void setBodyVelocity(int bodyIndex, Float3 velocity) {
		put(u, 3 * bodyIndex, velocity);
		changedU = true;
	}

	@Override
	public Float3 getBodyVelocityInState(int bodyIndex, Float3 velocity, State state) {
		return get(state.y, startIndexU + 3 * bodyIndex, velocity);
	}

	@Override
	public void applyForce(int bodyIndex, Float3 force, State state) {
		// Adds instead of assigning, so forces applied by several Force objects sum.
		int index = startIndexU + 3 * bodyIndex;
		state.force[index++] += force.x;
		state.force[index++] += force.y;
		state.force[index] += force.z;
	}

	@Override
	void computeDerivatives(State state) {
		// With unit mass the acceleration is the force; the position changes by the velocity.
		int n = 3 * bodyCount;
		System.arraycopy(state.force, startIndexU, state.ydot, startIndexU, n);
		// Velocities come from state.y, not from u, so the derivative matches the state being
		// evaluated.
		System.arraycopy(state.y, startIndexU, state.ydot, startIndexQ, n);
	}

	private static Float3 get(float[] a, int index, Float3 result) {
		return result.set(a[index], a[index + 1], a[index + 2]);
	}

	private static void put(float[] a, int index, Float3 value) {
		a[index] = value.x;
		a[index + 1] = value.y;
		a[index + 2] = value.z;
	}
}
