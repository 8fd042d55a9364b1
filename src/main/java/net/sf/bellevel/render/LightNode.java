package net.sf.bellevel.render;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.opengles.GL11;

/**
 * A LightNode contains zero or more light sources that illuminate all its
 * descendants. Together with the lights already active, there can be up to
 * RenderContext.getMaxLights() lights.
 * @see RenderContext#getMaxLights 
 */
public class LightNode extends BranchNode {
	private final ArrayList<Light> lights = new ArrayList<Light>();
	private List<Light> unmodifiableLights = Collections.unmodifiableList(lights);
	
	/**
	 * Creates an empty node.
	 */
	public LightNode() {
	}
	
	/**
	 * Creates a node with an initial child.
	 */
	public LightNode(RenderTreeNode child) {
		this();
		addChild(child);
	}

	/**
	 * Gets an unmodifiable list of lights contained in this node.
	 */
	public List<Light> getLights() {
		return unmodifiableLights;
	}

	/**
	 * Appends a new light to the node, so that it is contained in the list
	 * returned by getLights().
	 * @param light Cannot be null.
	 */
	public void addLight(Light light) {
		lights.add(light);
	}
	
	/**
	 * Removes a light from the node.
	 * @param whichLight The index of the light.
	 */
	public void removeLight(int whichLight) {
		lights.remove(whichLight);
	}
	
	/**
	 * Removes a light from the node.
	 * @param light Cannot be null.
	 */
	public void removeLight(Light light) {
		lights.remove(light);
	}
	
	@Override
	public void render(RenderContext renderContext) {
		// The limit is checked before any light is enabled, so a failure leaves the GL light state
		// and the active count untouched.
		if (renderContext.getNumActiveLights() + lights.size() > 
				renderContext.getMaxLights()) 
			throw new IllegalStateException("Too many active lights: " +
					(renderContext.getNumActiveLights() + lights.size()) + 
					" (" + renderContext.getMaxLights() + " allowed)");
		final int numOtherLights = renderContext.getNumActiveLights();
		// This node's lights take the GL light numbers directly after those already active, e.g.
		// with 2 active lights they start at GL_LIGHT0 + 2.
		final int lightOffset = numOtherLights + GL11.GL_LIGHT0;
		GL11 gl = renderContext.getGL();
		final ArrayList<Light> localLights = lights;
		final int numLights = localLights.size();
		for (int loop = 0; loop < numLights; loop++) {
			gl.glEnable(lightOffset + loop);
			localLights.get(loop).prepareLight(renderContext, lightOffset + loop);
		}
		// Descendants see the raised count, so nested light nodes place their lights after these
		// ones.
		renderContext.setNumActiveLights(numOtherLights + numLights);
		super.render(renderContext);
		for (int loop = 0; loop < numLights; loop++)
			gl.glDisable(lightOffset + loop);
		// Restores the count after the subtree is drawn, so sibling nodes reuse the same GL light
		// numbers.
		renderContext.setNumActiveLights(numOtherLights);
	}
}
