package net.sf.bellevel.render;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * A branch node that renders its children with blending enabled, combining
 * the drawn colors with those already in the color buffer using the given
 * source and destination factors.
 */
public class BlendNode extends BranchNode {
	private final SourceFactor source;
	private final DestinationFactor destination;

	/**
	 * Creates a blending node with an initial child.
	 * @param source The factor applied to the incoming color. Cannot be null.
	 * @param destination The factor applied to the color in the buffer. Cannot be null.
	 * @param child Cannot be null.
	 */
	public BlendNode(SourceFactor source, DestinationFactor destination, RenderTreeNode child) {
		super(child);
		this.source = source;
		this.destination = destination;
	}

	@Override
	public void render(RenderContext renderContext) {
		GL11 gl = renderContext.getGL();
		gl.glEnable(GL10.GL_BLEND);
		renderContext.setBlendFactors(source.glConstant, destination.glConstant);
		super.render(renderContext);
		// Only the enable flag is reset; the context keeps the factors cached for the next node.
		gl.glDisable(GL10.GL_BLEND);
	}

	/**
	 * Describes all the possible source blend factors.
	 */
	public static enum SourceFactor {
		/**
		 * These are the OpenGL ES 1.1 values accepted as the sfactor of glBlendFunc.
		 */
		Zero(GL10.GL_ZERO), One(GL10.GL_ONE), DstColor(GL10.GL_DST_COLOR), 
		OneMinusDstColor(GL10.GL_ONE_MINUS_DST_COLOR), SrcAlpha(GL10.GL_SRC_ALPHA), 
		OneMinusSrcAlpha(GL10.GL_ONE_MINUS_SRC_ALPHA), DstAlpha(GL10.GL_DST_ALPHA), 
		OneMinusDstAlpha(GL10.GL_ONE_MINUS_DST_ALPHA), SrcAlphaSaturate(GL10.GL_SRC_ALPHA_SATURATE);
		public final int glConstant;

		private SourceFactor(int glBlendConstant) {
			glConstant = glBlendConstant;
		}
	}

	/**
	 * Describes all the possible destination blend factors.
	 */
	public static enum DestinationFactor {
		/**
		 * These are the OpenGL ES 1.1 values accepted as the dfactor of glBlendFunc.
		 */
		Zero(GL10.GL_ZERO), One(GL10.GL_ONE), SrcColor(GL10.GL_SRC_COLOR), 
		OneMinusSrcColor(GL10.GL_ONE_MINUS_SRC_COLOR), SrcAlpha(GL10.GL_SRC_ALPHA), 
		OneMinusSrcAlpha(GL10.GL_ONE_MINUS_SRC_ALPHA), DstAlpha(GL10.GL_DST_ALPHA), 
		OneMinusDstAlpha(GL10.GL_ONE_MINUS_DST_ALPHA);
		public final int glConstant;

		private DestinationFactor(int glBlendConstant) {
			glConstant = glBlendConstant;
		}
	}
}
