package net.sf.bellevel.render;

import javax.microedition.khronos.opengles.GL11;

import net.sf.bellevel.common.Color;

/**
 * The abstract base class for all light sources.
 */
public abstract class Light {
	/**
	 * The default diffuse color is a mid grey, while ambient and specular start at the Color
	 * defaults.
	 */
	private final Color diffuseColor = new Color(0.5f, 0.5f, 0.5f);
	private final Color ambientColor = new Color();
	private final Color specularColor = new Color();
	/**
	 * Scratch array reused on every call, so prepareLight must not run for the same light
	 * concurrently.
	 */
	private final float[] tempArray = new float[4];
	
	/**
	 * Gets the diffuse color of the light. This is the color used for
	 * illuminating the material's diffuse color.
	 */
	public Color getDiffuseColor(Color dst) {
		dst.set(diffuseColor);
		return dst;
	}
	
	/**
	 * Changes the diffuse color of the light. This is the color used for
	 * illuminating the material's diffuse color.
	 * @param diffuseColor Cannot be null.
	 */
	public Light setDiffuseColor(Color diffuseColor) {
		this.diffuseColor.set(diffuseColor);
		return this;
	}

	/**
	 * Gets the color used for illuminating ambient colors. The alpha
	 * component is ignored.
	 */
	public Color getAmbientColor(Color dst) {
		dst.set(ambientColor);
		return dst;
	}

	/**
	 * Sets the color used for illuminating ambient colors. The alpha
	 * component is ignored.
	 * @param ambientColor Cannot be null.
	 */
	public Light setAmbientColor(Color ambientColor) {
		this.ambientColor.set(ambientColor);
		return this;
	}

	/**
	 * Gets the color used for illuminating specular colors.
	 */
	public Color getSpecularColor(Color dst) {
		dst.set(specularColor);
		return dst;
	}

	/**
	 * Sets the color used for illuminating specular colors.
	 * @param specularColor Cannot be null.
	 */
	public Light setSpecularColor(Color specularColor) {
		this.specularColor.set(specularColor);
		return this;
	}

	/**
	 * This method sets the GL light parameters to those of this light. It
	 * is called by a LightNode.
	 * @param renderContext The render context to use.
	 * @param lightNum The GL name of the current light.
	 */
	public void prepareLight(RenderContext renderContext, int lightNum) {
		GL11 gl = renderContext.getGL();
		float[] tempArray = this.tempArray;
		tempArray[0] = diffuseColor.red;
		tempArray[1] = diffuseColor.green;
		tempArray[2] = diffuseColor.blue;
		tempArray[3] = diffuseColor.alpha;
		gl.glLightfv(lightNum, GL11.GL_DIFFUSE, tempArray, 0);
		// ambient alpha is always set to 0
		tempArray[0] = ambientColor.red;
		tempArray[1] = ambientColor.green;
		tempArray[2] = ambientColor.blue;
		// Cleared here and deliberately not overwritten below, so the specular color is also sent
		// with alpha 0; keep the ambient step before the specular one.
		tempArray[3] = 0f;
		gl.glLightfv(lightNum, GL11.GL_AMBIENT, tempArray, 0);
		tempArray[0] = specularColor.red;
		tempArray[1] = specularColor.green;
		tempArray[2] = specularColor.blue;
		gl.glLightfv(lightNum, GL11.GL_SPECULAR, tempArray, 0);
	}
}
