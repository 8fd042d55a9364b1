package net.sf.bellevel.render;

/**
 * A TextureStage holds what a Material applies to one texture unit.
 * @see Material#addTextureStage(TextureStage)
 */
public class TextureStage {
	private final Texture texture;

	/**
	 * Creates a stage drawing the given texture.
	 * @param texture Cannot be null.
	 */
	public TextureStage(Texture texture) {
		this.texture = texture;
	}

	/**
	 * Binds the texture to the active texture unit, uploading it the first
	 * time it is used in the context. This method is called by a Material.
	 * @param context The render context to use.
	 */
	public void prepareTexture(RenderContext context) {
		context.setTexture(texture);
	}
}
