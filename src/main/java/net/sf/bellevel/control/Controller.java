package net.sf.bellevel.control;

/**
 * Game logic that a ControlStage runs once per frame.
 */
public abstract class Controller {
	/**
	 * @param time the sequence time at the start of the frame, in seconds
	 * @param dt the time since the previous frame, in seconds
	 */
	public abstract void execute(float time, float dt);
}
