package net.sf.bellevel.physics;

/**
 * A force that a PhysicsStage applies to its bodies every time it evaluates a state.
 */
public abstract class Force {
	/**
	 * Adds this force to state.force, through the BodySets' apply methods.
	 */
	public abstract void applyForce(State state);
}
