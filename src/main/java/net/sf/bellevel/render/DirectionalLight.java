package net.sf.bellevel.render;

import javax.microedition.khronos.opengles.GL11;

import net.sf.bellevel.common.Float3;

/**
 * A light infinitely far away, whose rays all travel in the same direction,
 * like sunlight. The default direction is (0,0,-1), into the screen.
 */
public class DirectionalLight extends Light {
	private final Float3 direction = new Float3(0f, 0f, -1f);
	/**
	 * A w of 0 makes OpenGL treat the light as directional rather than positional.
	 */
	private final float[] tempArray = new float[] { 0f, 0f, 1f, 0f };

	/**
	 * Sets the direction the light travels in.
	 * @param direction Cannot be null.
	 */
	public DirectionalLight setDirection(Float3 direction) {
		this.direction.set(direction);
		return this;
	}

	@Override
	public void prepareLight(RenderContext renderContext, int lightNum) {
		super.prepareLight(renderContext, lightNum);
		GL11 gl = renderContext.getGL();
		// OpenGL expects the vector pointing toward the light, the opposite of the direction of
		// travel.
		tempArray[0] = -direction.x;
		tempArray[1] = -direction.y;
		tempArray[2] = -direction.z;
		tempArray[3] = 0f;
		gl.glLightfv(lightNum, GL11.GL_POSITION, tempArray, 0);
	}
}
