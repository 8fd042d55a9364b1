package net.sf.bellevel.render;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Texture image backed by an Android {@link Bitmap}, which is uploaded to
 * OpenGL when the texture is prepared. MIP maps are generated only when a MIP
 * map minification filter is selected.
 * 
 * <p>
 * To dispose a texture and remove its data from the GPU memory use
 * {@link RenderStage#disposeTexture(Texture)}.
 * 
 */
public class Texture {
    private final Bitmap bitmap;
    private final boolean wrapS, wrapT;
    private final MagnificationFilter magFilter;
    private final MinificationFilter minFilter;

    /**
     * Create a new Texture object with a give image texture, using nearest
     * magnification and minification filters.
     * 
     * @see #Texture(Bitmap, boolean, boolean, MagnificationFilter,
     *      MinificationFilter)
     */
    public Texture(Bitmap bitmap, boolean wrapS, boolean wrapT) {
	this(bitmap, wrapS, wrapT, MagnificationFilter.NEAREST,
		MinificationFilter.NEAREST);
    }

    /**
     * Create a new Texture object with a give image texture.
     * 
     * @param bitmap
     *            The image to be used as the OpenGL texture. Its format must
     *            be supported by OpenGL, otherwise an
     *            IllegalArgumentException is thrown.
     * @param wrapS
     *            Should OpenGL wrap the texture around the S axis (the U axis).
     *            That is, the horizontal axis of the image. When set to
     *            <b>false</b>, sampling values bellow 0 and above 1 return
     *            pixels that are clamped to the edge of the image.
     * @param wrapT
     *            Should OpenGL wrap the texture around the T axis (the V axis).
     *            That is, the vertical axis of the image. When set to
     *            <b>false</b>, sampling values bellow 0 and above 1 return
     *            pixels that are clamped to the edge of the image.
     * @param magnificationFilter
     *            The filter to use when the texture pixels a showing bigger
     *            than one display pixel. In these cases you have the possibility
     *            to select a nearest point for performance or the linear
     *            interpolation of neighbor points.
     * @param minificationFilter
     *            The filter to use when one display pixel is covering an area
     *            bigger than one texture pixel.
     */
    public Texture(Bitmap bitmap, boolean wrapS, boolean wrapT,
	    MagnificationFilter magnificationFilter,
	    MinificationFilter minificationFilter) {

	// Check that OpenGL supports the bitmap format.
	try {
	    // GLUtils.getType throws IllegalArgumentException for bitmap configurations it cannot map
	    // to GL types; this check fails early, at construction time.
	    GLUtils.getType(bitmap);
	} catch (IllegalArgumentException ex) {
	    throw new IllegalArgumentException(
		    "This Bitmap uses a format that is not supported by OpenGL",
		    ex);
	}
	this.bitmap = bitmap;
	this.wrapS = wrapS;
	this.wrapT = wrapT;
	this.magFilter = magnificationFilter;
	this.minFilter = minificationFilter;
    }

    public int getWidth() {

	return bitmap.getWidth();
    }

    public int getHeight() {

	return bitmap.getHeight();
    }

    public void prepareTexture(RenderContext context) {
	GL11 gl = context.getGL();
	// Mipmap generation must be set before the image upload so that texImage2D builds the levels.
	// It is on only for the MIPMAP minification filters.
	gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL11.GL_GENERATE_MIPMAP, (minFilter == MinificationFilter.NEAREST
		|| minFilter == MinificationFilter.LINEAR) ? GL10.GL_FALSE : GL10.GL_TRUE);
	// This uploads into whichever texture is currently bound, so the caller must bind it first.
	GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
	gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
		wrapS ? GL10.GL_REPEAT : GL10.GL_CLAMP_TO_EDGE);
	gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
		wrapT ? GL10.GL_REPEAT : GL10.GL_CLAMP_TO_EDGE);
	gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
		magFilter.glConstant);
	gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
		minFilter.glConstant);
    }

    /**
     * Describes all the possible values for the texture magnification filter.
     */
    public static enum MagnificationFilter {
	/**
	 * These are the OpenGL GL_NEAREST and GL_LINEAR enum values.
	 */
	NEAREST(GL10.GL_NEAREST), LINEAR(GL10.GL_LINEAR);
	public final int glConstant;

	private MagnificationFilter(int glTextureConstant) {
	    glConstant = glTextureConstant;
	}
    }

    /**
     * Describes all the possible values for the texture minification filter.
     */
    public static enum MinificationFilter {
	/**
	 * The last four values are the OpenGL mipmap filter enums, which require mipmap levels to
	 * exist.
	 */
	NEAREST(GL10.GL_NEAREST), LINEAR(GL10.GL_LINEAR), NEAREST_MIPMAP_NEAREST(GL10.GL_NEAREST_MIPMAP_NEAREST), LINEAR_MIPMAP_NEAREST(
		GL10.GL_LINEAR_MIPMAP_NEAREST), NEAREST_MIPMAP_LINEAR(GL10.GL_NEAREST_MIPMAP_LINEAR), LINEAR_MIPMAP_LINEAR(GL10.GL_LINEAR_MIPMAP_LINEAR);
	public final int glConstant;

	private MinificationFilter(int glTextureConstant) {
	    glConstant = glTextureConstant;
	}
    }
}
