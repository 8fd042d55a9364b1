package net.sf.bellevel.common;

import javax.microedition.khronos.opengles.GL11;

/**
 * One step of a DefaultSequence's frame: input, control, physics or rendering.
 */
public abstract class Stage {
	private DefaultSequence sequence;

	/**
	 * The sequence that runs this stage.
	 */
	public DefaultSequence getSequence() {
		return sequence;
	}

	void setSequence(DefaultSequence sequence) {
		this.sequence = sequence;
	}

	/**
	 * Runs the stage for one frame.
	 * 
	 * @param time the sequence time at the start of this frame, in seconds
	 * @param dt the time since the previous frame, in seconds
	 * @param gl the GL instance of the frame
	 */
	protected abstract void execute(float time, float dt, GL11 gl);

	/**
	 * Called on the GL thread once the view has stopped running the sequence.
	 */
	protected void onStop() {
	}
}
