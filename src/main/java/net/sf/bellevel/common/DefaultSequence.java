/*
 * Owns one of each stage, gives each a back reference to this sequence, and relays the view's
 * per-frame execute and stop calls to all of them. SequenceView.setSequence links the view in;
 * stages reach each other through getSequence and these getters.
 */
package net.sf.bellevel.common;

import javax.microedition.khronos.opengles.GL11;

import net.sf.bellevel.control.ControlStage;
import net.sf.bellevel.physics.PhysicsStage;
import net.sf.bellevel.render.RenderStage;

/**
 * The four stages a frame runs, in this order: input, control, physics and render.
 */
public class DefaultSequence {
	private final InputStage inputStage = new InputStage();
	private final ControlStage controlStage = new ControlStage();
	private final PhysicsStage physicsStage = new PhysicsStage();
	private final RenderStage renderStage = new RenderStage();
	/**
	 * The array order fixes the run order in execute and stop.
	 */
	private final Stage[] stages = { inputStage, controlStage, physicsStage, renderStage };
	private SequenceView sequenceView;

	public DefaultSequence() {
		for (Stage stage : stages)
			stage.setSequence(this);
	}

	public InputStage getInputStage() {
		return inputStage;
	}

	public ControlStage getControlStage() {
		return controlStage;
	}

	public PhysicsStage getPhysicsStage() {
		return physicsStage;
	}

	public RenderStage getRenderStage() {
		return renderStage;
	}

	/**
	 * The view that runs this sequence, or null before one is set.
	 */
	public SequenceView getSequenceView() {
		return sequenceView;
	}

	void setSequenceView(SequenceView sequenceView) {
		this.sequenceView = sequenceView;
	}

	void execute(float time, float dt, GL11 gl) {
		for (Stage stage : stages)
			stage.execute(time, dt, gl);
	}

	/**
	 * SequenceView calls this on the GL thread on the first frame after it stops running, so
	 * onStop runs once per stop.
	 */
	void stop() {
		for (Stage stage : stages)
			stage.onStop();
	}
}
