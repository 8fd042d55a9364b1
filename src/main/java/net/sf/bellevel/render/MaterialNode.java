/*
 * Renders its children under a material: it pushes the material's colors, specular exponent and
 * texture stages to the render context first, and a null material leaves the current settings in
 * place.
 */
package net.sf.bellevel.render;

public class MaterialNode extends BranchNode {
	private Material material;

	public MaterialNode(Material material) {
		this.material = material;
	}
	
	public MaterialNode(Material material, RenderTreeNode child) {
		this(material);
		addChild(child);
	}
	
	public Material getMaterial() {
		return material;
	}

	public void setMaterial(Material material) {
		this.material = material;
	}
	
	@Override
	public void render(RenderContext renderContext) {
		if (material != null)
			material.prepareMaterial(renderContext);
		// Children render only after preparation, so they draw with this material's settings.
		super.render(renderContext);
	}
}
