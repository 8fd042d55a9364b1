package net.sf.bellevel.render;

/**
 * A copy of a mesh that is always drawn as lines along its edges, with a
 * given line width. It is useful for outlining another mesh.
 */
public class WireframeMesh extends Mesh {
	private final float lineWidth;

	/**
	 * Creates a wireframe copy of a mesh.
	 * @param mesh The mesh to copy. Cannot be null.
	 * @param lineWidth The width of the lines, in pixels.
	 */
	public WireframeMesh(Mesh mesh, float lineWidth) {
		initialize(mesh);
		modeWireframe = true;
		this.lineWidth = lineWidth;
	}

	@Override
	public void render(RenderContext renderContext) {
		// The width is not restored afterwards, so later lines are drawn with it too.
		renderContext.getGL().glLineWidth(lineWidth);
		super.render(renderContext);
	}
}
