package net.sf.bellevel.control;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL11;

import net.sf.bellevel.common.Stage;

/**
 * Runs its controllers each frame, in the order they were added.
 */
public class ControlStage extends Stage {
	private final ArrayList<Controller> controllers = new ArrayList<Controller>();

	public void addController(Controller controller) {
		controllers.add(controller);
	}

	@Override
	protected void execute(float time, float dt, GL11 gl) {
		for (int i = 0; i < controllers.size(); i++)
			controllers.get(i).execute(time, dt);
	}
}
