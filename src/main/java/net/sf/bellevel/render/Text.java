package net.sf.bellevel.render;

import android.graphics.Rect;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import net.sf.bellevel.common.Float2;
import net.sf.bellevel.common.Float3;
import net.sf.bellevel.common.Int3;

/**
 *
 * Text is a simple rendering mesh object that represents a string of text,
 * which may span several lines separated by line breaks. The (0,0,0)
 * coordinate of the text is at the bottom left corner of the last line.
 * 
 */
public class Text extends Mesh {
    private final FontTexture texture;
    private final int textureStage;
    private final Rect charBounds;
    private String text;
    private int textWidth, textHeight, lastWidth, lastHeight;

    /**
     * Construct a new text object. The text object always uses one texture
     * stage to draw the text letters.
     * 
     * @param text
     *            The text string that should be displayed
     * @param texture
     *            Font used to display this Text object
     * @param textureStage
     *            Which texture stage to use to draw this text
     */
    public Text(String text, FontTexture texture, int textureStage) {
	this.texture = texture;
	this.textureStage = textureStage;
	charBounds = new Rect();
	// This starts with empty buffers so that setText can resize them.
	initialize(new Float3[0], new Float3[0], new Int3[0]);
	setTextureCoordinates(textureStage, new Float2[0]);
	setText(text);
	setDynamic(true);
    }

    /**
     * Return which string this text is representing
     * 
     * @return text string used to create this text
     */
    public String getText() {
	return text;
    }

    /**
     * Change the content of this Text object.
     * 
     * @param text
     *            String to be displayed by this text RenderNode
     */
    public void setText(String text) {
	// Equal text returns early. A null argument throws a NullPointerException.
	if (!text.equals(this.text)) {
	    this.text = text;
	    // Old GPU buffers in every active context are released before the buffers are refilled.
	    for (int i = 0; i < RenderContext.activeContexts.size(); i++)
		dispose(RenderContext.activeContexts.get(i));
	    int i, numChars = text.length(), numLineBreaks = 0;
	    for (i = 0; i < numChars; i++) {
		if (text.charAt(i) == '\n')
		    numLineBreaks++;
	    }
	    int numRealChars = numChars - numLineBreaks;
	    // Each visible character gets a quad: 4 vertices and 2 triangles. Line breaks produce no
	    // geometry.
	    resize(numRealChars * 4, numRealChars * 2);

	    // Lines are stacked downward, starting from the top line index, so the last line sits at y
	    // = 0.
	    int w, h, y, x = 0, line = numLineBreaks;
	    // Indices are shorts, so the text can hold at most 16383 visible characters before
	    // baseIndex overflows.
	    short baseIndex = 0;
	    textWidth = textHeight = 0;
	    FloatBuffer localPositions = positions;
	    FloatBuffer localNormals = normals;
	    FloatBuffer localTextures = textures.get(textureStage);
	    ShortBuffer localFaces = faces;
	    float xscale = 1f / texture.getWidth(), yscale = 1f
		    / texture.getHeight();
	    for (i = 0; i < numChars; i++) {
		if (text.charAt(i) == '\n') {
		    // line break.
		    line--;
		    x = 0;
		} else {
		    // 2D quad for the character image.
		    texture.getCharacterBounds(text.charAt(i), charBounds);
		    w = charBounds.right - charBounds.left;
		    h = charBounds.bottom - charBounds.top;
		    // The line position uses the current character's own height, so it assumes glyphs of
		    // equal height.
		    y = line * h;
		    localPositions.put(x);
		    localPositions.put(y);
		    localPositions.put(0);
		    localPositions.put(x);
		    localPositions.put(y + h);
		    localPositions.put(0);
		    x += w;
		    localPositions.put(x);
		    localPositions.put(y + h);
		    localPositions.put(0);
		    localPositions.put(x);
		    localPositions.put(y);
		    localPositions.put(0);
		    if (x > textWidth)
			textWidth = x;
		    // textHeight is taken from the first character only, and only if it is not a line
		    // break.
		    if (i == 0)
			textHeight = y + h;
		    // Normals point along the positive Z axis.
		    localNormals.put(0);
		    localNormals.put(0);
		    localNormals.put(1);
		    localNormals.put(0);
		    localNormals.put(0);
		    localNormals.put(1);
		    localNormals.put(0);
		    localNormals.put(0);
		    localNormals.put(1);
		    localNormals.put(0);
		    localNormals.put(0);
		    localNormals.put(1);
		    // Bitmap rows count down from the top, so the bottom texel row maps to the lower edge
		    // of the quad.
		    localTextures.put(charBounds.left * xscale);
		    localTextures.put(charBounds.bottom * yscale);
		    localTextures.put(0);
		    localTextures.put(charBounds.left * xscale);
		    localTextures.put(charBounds.top * yscale);
		    localTextures.put(0);
		    localTextures.put(charBounds.right * xscale);
		    localTextures.put(charBounds.top * yscale);
		    localTextures.put(0);
		    localTextures.put(charBounds.right * xscale);
		    localTextures.put(charBounds.bottom * yscale);
		    localTextures.put(0);
		    // Triangle indices.
		    localFaces.put(baseIndex);
		    localFaces.put((short) (baseIndex + 2));
		    localFaces.put((short) (baseIndex + 1));
		    localFaces.put(baseIndex);
		    localFaces.put((short) (baseIndex + 3));
		    localFaces.put((short) (baseIndex + 2));
		    baseIndex += 4;
		}
	    }
	    ((Buffer) localPositions).position(0);
	    ((Buffer) localNormals).position(0);
	    ((Buffer) localTextures).position(0);
	    ((Buffer) localFaces).position(0);
	    // Bounds only ever grow, so shorter text keeps the old, larger sphere.
	    if (textWidth > lastWidth || textHeight > lastHeight) {
		lastWidth = textWidth;
		lastHeight = textHeight;
		// The bounding sphere is only recomputed when the text grows.
		computeBoundingSphere(getVertexCount(), positions);
	    }
	}
    }

    /**
     * Returns the width (displacement along the X axis) of the text.
     * 
     * @return width of the current text string displayed.
     */
    public int getTextWidth() {
	return textWidth;
    }

    /**
     * Returns the height (displacement along the Y axis) of the text, measured
     * up to the top of the first character.
     * 
     * @return height of the text string displayed.
     */
    public int getTextHeight() {
	return textHeight;
    }
}
