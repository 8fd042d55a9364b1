package net.sf.bellevel.physics;

import java.util.List;

import net.sf.bellevel.common.Float3;

/**
 * Pulls every body of a PhysicsStage's BodySets with a force of its mass times the gravity
 * vector.
 */
public class GravityForce extends Force {
	private final Float3 gravity = new Float3();
	private final PhysicsStage stage;
	private final Float3 force = new Float3();

	public GravityForce(Float3 gravity, PhysicsStage stage) {
		this.gravity.set(gravity);
		this.stage = stage;
	}

	public void setGravity(Float3 gravity) {
		this.gravity.set(gravity);
	}

	@Override
	public void applyForce(State state) {
		List<BodySet> bodySets = stage.getBodySets();
		for (int i = bodySets.size() - 1; i >= 0; i--) {
			BodySet bodies = bodySets.get(i);
			for (int j = bodies.getBodyCount() - 1; j >= 0; j--) {
				force.set(gravity).multiply(bodies.getBodyMass(j));
				bodies.applyForce(j, force, state);
			}
		}
	}
}
