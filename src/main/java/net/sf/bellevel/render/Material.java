package net.sf.bellevel.render;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.opengles.GL11;

import net.sf.bellevel.common.Color;

/**
 * A material holds all graphical properties of an object, including textures.
 * By default, SpecularColor is zero (i.e. object not glossy), Shininess
 * is 0.5 and DiffuseColor is (0.5/0.5/0.5/1.0). In the default color model,
 * the diffuse color multiplied by the light color (after applying lighting)
 * is the color of the object, except that it can have reflections added.
 * Refer to the color model description of OpenGL for details.
 */
public class Material {
	private final Color diffuseColor = new Color(0.5f, 0.5f, 0.5f, 1f);
	private final Color emissiveColor = new Color();
	private final Color specularColor = new Color();
	private float shininess;
	private float specularExponent;
	private final ArrayList<TextureStage> textures = new ArrayList<TextureStage>();
	private final List<TextureStage> unmodifiableTextures = Collections.unmodifiableList(textures);

	/**
	 * Creates a new material.
	 */
	public Material() {
		// Goes through the setter so the specular exponent is derived along with the shininess.
		setShininess(0.5f);
	}
	
	/**
	 * Gets the diffuse color. This is the color of the object influenced
	 * by the material. The alpha component should be 1 (solid). This color
	 * does not appear in the result unless at least one light illuminates
	 * it.
	 * @return A new instance of the color.
	 */
	public Color getDiffuseColor() {
		return new Color(diffuseColor);
	}

	/**
	 * Gets the diffuse color. This is the color of the object influenced
	 * by the material. The alpha component should be 1 (solid). This color
	 * does not appear in the result unless at least one light illuminates
	 * it.
	 * @param dst The Color to write the color to. Must not be null.
	 * @return A reference to dst.
	 */
	public Color getDiffuseColor(Color dst) {
		dst.set(diffuseColor);
		return dst;
	}
	
	/**
	 * Sets the diffuse color. The alpha component should be set to 1
	 * (solid).
	 * @param diffuseColor Cannot be null.
	 */
	public Material setDiffuseColor(Color diffuseColor) {
		this.diffuseColor.set(diffuseColor);
		return this;
	}

	/**
	 * Gets the emissive color of the material. This color appears even if
	 * there is no light illuminating the material.
	 * @param dst The Color to write the color to. Must not be null.
	 * @return A reference to dst.
	 */
	public Color getEmissiveColor(Color dst) {
		dst.set(emissiveColor);
		return dst;
	}
	
	/**
	 * Sets the emissive color of the material. This color appears even if
	 * there is no light illuminating the material.
	 * @param emissiveColor Cannot be null.
	 */
	public Material setEmissiveColor(Color emissiveColor) {
		this.emissiveColor.set(emissiveColor);
		return this;
	}

	/**
	 * Gets the specular color of the material. This color
	 * influences the color of reflections. A color of
	 * (0/0/0) means no reflection.
	 * @param dst The Color to write the color to. Must not be null.
	 * @return A reference to dst.
	 */
	public Color getSpecularColor(Color dst) {
		dst.set(specularColor);
		return dst;
	}

	/**
	 * Sets the specular color of the material. This color
	 * influences the color of reflections. A color of
	 * (0/0/0) means no reflection.
	 * @param specularColor Cannot be null.
	 */
	public Material setSpecularColor(Color specularColor) {
		this.specularColor.set(specularColor);
		return this;
	}
	
	/**
	 * Gets the shininess of the reflection. 0.0 means broad reflection,
	 * 1.0 means sharply focused reflection. This factor defaults to 0.5.
	 */
	public float getShininess() {
		return shininess;
	}

	/**
	 * Sets the shininess of the reflection. 0.0 means broad reflection,
	 * 1.0 means very sharply focused reflection. This factor defaults
	 * to 0.5.
	 */
	public Material setShininess(float shininess) {
		this.shininess = shininess;
		// Maps shininess 0..1 linearly onto an exponent of 1..128, e.g. the default 0.5 gives
		// 64.5.
		this.specularExponent = 127f * shininess + 1;
		return this;
	}
	
	/**
	 * Gets an unmodifiable list of texture stages.
	 */
	public List<TextureStage> getTextureStages() {
		return unmodifiableTextures;
	}
	
	/**
	 * Appends a texture stage to the list returned by getTextureStages().
	 */
	public void addTextureStage(TextureStage stage) {
		textures.add(stage);
	}
	
	/**
	 * Removes the given texture stage.
	 */
	public void removeTextureStage(TextureStage stage) {
		textures.remove(stage);
	}

	/**
	 * Removes the texture stage at the specified position.
	 */
	public void removeTextureStage(int index) {
		textures.remove(index);
	}

	/**
	 * Prepares the material for use with the renderer. This method is called
	 * by a MaterialNode.
	 * @param renderContext The render context to use. Cannot be null.
	 */
	public void prepareMaterial(RenderContext renderContext) {
		renderContext.setDiffuseColor(diffuseColor);
		renderContext.setEmissiveColor(emissiveColor);
		renderContext.setSpecularColor(specularColor);
		renderContext.setSpecularExponent(specularExponent);
		ArrayList<TextureStage> textures = this.textures;
		final int numTextures = textures.size();
		final int maxTextures = renderContext.getMaxTextureUnits();
		// Thrown only after the colors and exponent have already been passed to the render
		// context.
		if (numTextures > maxTextures) throw new 
			IllegalStateException("Too many texture stages: " + numTextures + 
					" (" + maxTextures + " allowed)");
		GL11 gl = renderContext.getGL();
		// Walks every texture unit, not just the used ones, so units left enabled by a previous
		// material are switched off.
		for (int loop = 0; loop < maxTextures; loop++) {
			// select the texture unit
			gl.glActiveTexture(GL11.GL_TEXTURE0+loop);
			// activate or deactivate the texture
			if (loop < numTextures) {
				gl.glEnable(GL11.GL_TEXTURE_2D);
				// set up the texture stage
				textures.get(loop).prepareTexture(renderContext);
			} else {
				// deactivate the stage
				gl.glDisable(GL11.GL_TEXTURE_2D);
			}
		}
	}
}
