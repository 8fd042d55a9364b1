package net.sf.bellevel.render;

import android.opengl.Matrix;
import android.opengl.Visibility;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.IdentityHashMap;

import javax.microedition.khronos.opengles.GL11;

import net.sf.bellevel.common.Color;
import net.sf.bellevel.common.Float3;

/**
 * Parameters for purposes of rendering.  These fall into three main categories:
 * <p/>
 * <ol>
 * <li>parameters describing the context into which the rendering will occur:
 * <ul>
 * <li>the OpenGL instance</li>
 * <li>view parameters (position, dimensions, and frustum)</li>
 * <li>the number of currently active lights</li>
 * </ul>
 * </li>
 * <li>current OpenGL strategies:
 * <ul>
 * <li>color shading mode</li>
 * <li>whether vertices hold colors</li>
 * <li>whether to show back faces</li>
 * <li>how to blend with the background</li>
 * </ul>
 * </li>
 * <li>active OpenGL state parameters:
 * <ul>
 * <li>diffuse color material property</li>
 * <li>emissive color material property</li>
 * <li>specular color material property</li>
 * <li>specular exponent material property</li>
 * </ul>
 * </li>
 * </ol>
 * <p/>
 * We keep track of the active strategies and state so that we can reduce unnecessary state
 * transitions.
 */
public class RenderContext {

    /**
     * The number of lights currently active.
     */
    private int numActiveLights;

    /** The current shade model, either GL_FLAT or GL_SMOOTH. */
    private int shadeModel;

    /** Indicates whether the vertices hold colors. */
    private boolean useVertexColors;

    /** Indicates whether to show back faces of polygons. */
    private boolean showBackFaces;

    /** The current blend factors. */
    private int sourceBlendFactor;
    private int destBlendFactor;

    /** Indicates whether to write into the depth buffer. */
    private boolean writeDepth;

    /** The current diffuse color. */
    private final Color diffuseColor;

    /** The current emissive color. */
    private final Color emissiveColor;

    /** The current specular color. */
    private final Color specularColor;

    /** The current specular exponent. */
    private float specularExponent;

    /** Contains the position of the camera. */
    private final Float3 cameraPosition;

    /** The instance of OpenGL in use. */
    private GL11 gl;

    /** Used to temporarily hold color values for OpenGL. */
    private final float[] colorArray;

    /** The width and height of the view. */
    private int viewWidth, viewHeight;

    /** Holds the perspective matrix, used for depth computations. */
    private final float[] perspectiveMatrix;

    /** Matrix product of the view matrix and the perspective matrix. */
    private final float[] perspectiveViewMatrix;

    /** The current vertical field of view. */
    private float fieldOfView;

    /** Records the maximum number of supported lights. */
    private int maxLights;

    /** Records the maximum number of supported texture units. */
    private int maxTextureUnits;

    /** Records whether the maximum values have been obtained yet. */
    private boolean hasRecordedConstants;

    /** Used for temporary OpenGL object naming. */
    private final int[] objectName;

    /** Maps textures to their object ids. */
    private final IdentityHashMap<Texture, Integer> textureIds;

    /** Maps buffers to their object ids. */
    private final IdentityHashMap<FloatBuffer, Integer> bufferIds;

    /**
     * Shared by every context. initialize lists a context once, and cleanup removes it.
     */
    public static final ArrayList<RenderContext> activeContexts = new ArrayList<RenderContext>();

    /**
     * These cached values are pushed to GL by initialize, so the cache and GL agree before any
     * setter compares against them.
     */
    public RenderContext() {
        shadeModel = GL11.GL_SMOOTH;
        sourceBlendFactor = GL11.GL_SRC_ALPHA;
        destBlendFactor = GL11.GL_ONE_MINUS_SRC_ALPHA;
        writeDepth = true;

        diffuseColor = new Color();
        emissiveColor = new Color();
        specularColor = new Color();

        cameraPosition = new Float3();
        colorArray = new float[4];

        perspectiveMatrix = new float[16];
        perspectiveViewMatrix = new float[16];
        // Column-major perspective term that makes clip w equal to minus eye z. setView only
        // writes elements 0, 5, 10 and 14, so the other entries stay zero.
        perspectiveMatrix[11] = -1f;

        objectName = new int[1];

        textureIds = new IdentityHashMap<Texture, Integer>();
        bufferIds = new IdentityHashMap<FloatBuffer, Integer>();
    }

    /**
     * Initializes this context to render using the supplied GL instance.  Due to the fact that
     * OpenGL contexts are associated with application threads rather than the process as a whole,
     * a single GL instance must not be used by different threads.
     *
     * @param gl         the GL instance that will be used for rendering
     * @param viewWidth  the width of the target viewport
     * @param viewHeight the height of the target viewport
     */
    public void initialize(final GL11 gl, final int viewWidth, final int viewHeight) {
        // Every cached value is resent below, because the setters call GL only when a value
        // differs from the cache.
        this.gl = gl;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;

        // set all the material properties for the first time
        colorArray[0] = diffuseColor.red;
        colorArray[1] = diffuseColor.green;
        colorArray[2] = diffuseColor.blue;
        colorArray[3] = diffuseColor.alpha;
        gl.glMaterialfv(GL11.GL_FRONT_AND_BACK, GL11.GL_AMBIENT_AND_DIFFUSE, colorArray, 0);

        colorArray[0] = emissiveColor.red;
        colorArray[1] = emissiveColor.green;
        colorArray[2] = emissiveColor.blue;
        // Only three components are written. The alpha sent is whatever is left in colorArray[3],
        // here the diffuse alpha.
        gl.glMaterialfv(GL11.GL_FRONT_AND_BACK, GL11.GL_EMISSION, colorArray, 0);

        colorArray[0] = specularColor.red;
        colorArray[1] = specularColor.green;
        colorArray[2] = specularColor.blue;
        gl.glMaterialfv(GL11.GL_FRONT_AND_BACK, GL11.GL_SPECULAR, colorArray, 0);
        gl.glMaterialf(GL11.GL_FRONT_AND_BACK, GL11.GL_SHININESS, specularExponent);

        // set up all the OpenGL strategies and state
        gl.glShadeModel(shadeModel);
        if (useVertexColors) {
            gl.glEnable(GL11.GL_COLOR_MATERIAL);
            gl.glEnableClientState(GL11.GL_COLOR_ARRAY);

        } else {
            gl.glDisable(GL11.GL_COLOR_MATERIAL);
            gl.glDisableClientState(GL11.GL_COLOR_ARRAY);
        }
        if (showBackFaces) {
            gl.glDisable(GL11.GL_CULL_FACE);

        } else {
            gl.glEnable(GL11.GL_CULL_FACE);
        }
        gl.glBlendFunc(sourceBlendFactor, destBlendFactor);
        gl.glDepthMask(writeDepth);

        // Limits are queried only once per context object, even if initialize is later called with
        // another GL instance.
        if (!hasRecordedConstants) {
            hasRecordedConstants = true;
            final int[] constant = new int[1];
            gl.glGetIntegerv(GL11.GL_MAX_LIGHTS, constant, 0);
            maxLights = constant[0];
            gl.glGetIntegerv(GL11.GL_MAX_TEXTURE_UNITS, constant, 0);
            maxTextureUnits = constant[0];
        }

        // select each texture unit in turn as the client active texture
        for (int i = 0; i < maxTextureUnits; i++) {
            gl.glClientActiveTexture(GL11.GL_TEXTURE0 + i);
        }

        if (!activeContexts.contains(this)) {
            activeContexts.add(this);
        }
    }

    /**
     * GL objects can be deleted only while a GL instance is held. The maps are cleared in any
     * case, so their ids are never used with a later GL instance.
     */
    void cleanup() {
        // delete the OpenGL objects associated with this context and drop the references
        if (gl != null) {
            for (final Integer id : textureIds.values()) {
                objectName[0] = id.intValue();
                gl.glDeleteTextures(1, objectName, 0);
            }
            for (final Integer id : bufferIds.values()) {
                objectName[0] = id.intValue();
                gl.glDeleteBuffers(1, objectName, 0);
            }
        }
        textureIds.clear();
        bufferIds.clear();
        gl = null;
        activeContexts.remove(this);
    }

    /**
     * Disposes of the supplied texture, releasing any GL resources associated with this context.
     */
    public void disposeTexture(final Texture texture) {
        final Integer id = textureIds.get(texture);
        // With no GL instance, the entry is kept so that cleanup still finds it.
        if (id != null && gl != null) {
            objectName[0] = id.intValue();
            gl.glDeleteTextures(1, objectName, 0);
            textureIds.remove(texture);
        }
    }

    /**
     * Disposes of the supplied buffer, releasing any GL resources associated with this context.
     */
    public void disposeBuffer(final FloatBuffer buffer) {
        final Integer id = bufferIds.get(buffer);
        if (id != null && gl != null) {
            objectName[0] = id.intValue();
            gl.glDeleteBuffers(1, objectName, 0);
            bufferIds.remove(buffer);
        }
    }

    /**
     * Returns a reference to the rendering context's GL instance.
     */
    public GL11 getGL() {
        return gl;
    }

    /**
     * Returns the width of the target viewport.
     */
    public int getViewWidth() {
        return viewWidth;
    }

    /**
     * Returns the height of the target viewport.
     */
    public int getViewHeight() {
        return viewHeight;
    }

    /**
     * Sets the diffuse color.
     */
    public void setDiffuseColor(final Color color) {
        // GL is called without a null check, so this and the other setters need initialize to have
        // run. State is resent only when the color differs from the cached one.
        if (!color.equals(diffuseColor)) {
            diffuseColor.set(color);
            colorArray[0] = color.red;
            colorArray[1] = color.green;
            colorArray[2] = color.blue;
            colorArray[3] = color.alpha;
            gl.glMaterialfv(GL11.GL_FRONT_AND_BACK, GL11.GL_DIFFUSE, colorArray, 0);
            // Ambient gets the diffuse RGB with zero alpha.
            colorArray[3] = 0f;
            gl.glMaterialfv(GL11.GL_FRONT_AND_BACK, GL11.GL_AMBIENT, colorArray, 0);
        }
    }

    /**
     * Sets the emissive color.
     */
    public void setEmissiveColor(final Color color) {
        if (!color.equals(emissiveColor)) {
            emissiveColor.set(color);
            colorArray[0] = color.red;
            colorArray[1] = color.green;
            colorArray[2] = color.blue;
            gl.glMaterialfv(GL11.GL_FRONT_AND_BACK, GL11.GL_EMISSION, colorArray, 0);
        }
    }

    /**
     * Sets the specular color.
     */
    public void setSpecularColor(final Color color) {
        if (!color.equals(specularColor)) {
            specularColor.set(color);
            colorArray[0] = color.red;
            colorArray[1] = color.green;
            colorArray[2] = color.blue;
            gl.glMaterialfv(GL11.GL_FRONT_AND_BACK, GL11.GL_SPECULAR, colorArray, 0);
        }
    }

    /**
     * Sets the specular exponent.
     */
    public void setSpecularExponent(final float specularExponent) {
        // NaN never equals itself, so a NaN exponent is resent on every call.
        if (specularExponent != this.specularExponent) {
            this.specularExponent = specularExponent;
            gl.glMaterialf(GL11.GL_FRONT_AND_BACK, GL11.GL_SHININESS, specularExponent);
        }
    }

    /**
     * Sets the current shade model (GL_FLAT or GL_SMOOTH).
     */
    public void setShadeModel(final int model) {
        if (model != shadeModel) {
            shadeModel = model;
            gl.glShadeModel(shadeModel);
        }
    }

    /**
     * Sets the vertex color state to use.
     */
    public void setUseVertexColors(final boolean useVertexColors) {
        if (this.useVertexColors != useVertexColors) {
            this.useVertexColors = useVertexColors;
            if (useVertexColors) {
                gl.glEnable(GL11.GL_COLOR_MATERIAL);
                gl.glEnableClientState(GL11.GL_COLOR_ARRAY);

            } else {
                gl.glDisable(GL11.GL_COLOR_MATERIAL);
                gl.glDisableClientState(GL11.GL_COLOR_ARRAY);
            }
        }
    }

    /**
     * Sets the blend factors.
     */
    public void setBlendFactors(final int sourceBlendFactor, final int destBlendFactor) {
        if (sourceBlendFactor != this.sourceBlendFactor || destBlendFactor != this.destBlendFactor) {
            gl.glBlendFunc(sourceBlendFactor, destBlendFactor);
            this.sourceBlendFactor = sourceBlendFactor;
            this.destBlendFactor = destBlendFactor;
        }
    }

    /**
     * Sets whether to write into the depth buffer.
     */
    public void setWriteDepth(final boolean writeDepth) {
        if (writeDepth != this.writeDepth) {
            gl.glDepthMask(writeDepth);
            this.writeDepth = writeDepth;
        }
    }

    /**
     * Sets the camera view in use.
     */
    public void setView(final float[] viewMatrix,
            final Float3 cameraPosition,
            final float yfov,
            final float znear,
            final float zfar) {
        this.cameraPosition.set(cameraPosition);
        fieldOfView = yfov;

        // With yfov = pi/2, scale = 1; with znear 1 and zfar 101, diff = -0.01, element 10 = -1.02
        // and element 14 = -2.02. An 800x480 view gives element 0 = 0.6. A zero width or equal
        // near and far planes give infinities.
        final float scale = 1f / (float) Math.tan(0.5f * yfov);
        final float diff = 1f / (znear - zfar);
        perspectiveMatrix[0] = scale * viewHeight / viewWidth;
        perspectiveMatrix[5] = scale;
        perspectiveMatrix[10] = (znear + zfar) * diff;
        perspectiveMatrix[14] = 2f * znear * zfar * diff;

        // Leaves GL_MODELVIEW active, which the push and multiply calls in node rendering depend
        // on.
        gl.glMatrixMode(GL11.GL_PROJECTION);
        gl.glLoadMatrixf(perspectiveMatrix, 0);
        gl.glMatrixMode(GL11.GL_MODELVIEW);
        gl.glLoadMatrixf(viewMatrix, 0);

        // Projection times view, used for frustum culling and depth sorting.
        Matrix.multiplyMM(perspectiveViewMatrix, 0, perspectiveMatrix, 0, viewMatrix, 0);
    }

    /**
     * Returns a copy of the camera's position.
     */
    public Float3 getCameraPosition(final Float3 result) {
        result.set(cameraPosition);
        return result;
    }

    /**
     * Returns the vertical field of view, in radians.
     */
    public float getFieldOfView() {
        return fieldOfView;
    }

    /**
     * Computes intersections between the view frustum and a list of bounding spheres.  Each
     * sphere is composed of four consecutive floats, three for the center and one for the radius.
     * The returned result array contains the indices of the intersecting spheres.  If greater than
     * the length of the result array, the return value indicates the length of the array needed to
     * hold all the indices.
     *
     * @param spheres the spheres to intersect
     * @param results the array in which to place the result indices
     * @return the number of intersecting items (or the size of the required array, if larger than
     * the size of the supplied one)
     */
    public int cullBoundingSpheres(final float[] spheres, final int[] results) {
        // The sphere count is length / 4; any trailing floats are ignored. The return value can
        // exceed results.length.
        return Visibility.frustumCullSpheres(perspectiveViewMatrix, 0, spheres, 0,
                spheres.length / 4, results, 0, results.length);
    }

    /**
     * Returns the depth of the supplied point, for purposes of sorting.
     */
    public float getDepthOfPoint(final Float3 position) {
        // Row 2 of the column-major product gives clip z before the w divide. For 0 < znear < zfar
        // it grows with distance in front of the camera.
        return perspectiveViewMatrix[2] * position.x +
                perspectiveViewMatrix[6] * position.y +
                perspectiveViewMatrix[10] * position.z +
                perspectiveViewMatrix[14];
    }

    /**
     * Sets whether to show the back faces of geometry, or only the front ones (the default).
     */
    public void setShowBackFaces(final boolean showBackFaces) {
        if (showBackFaces != this.showBackFaces) {
            this.showBackFaces = showBackFaces;
            if (showBackFaces) {
                gl.glDisable(GL11.GL_CULL_FACE);

            } else {
                gl.glEnable(GL11.GL_CULL_FACE);
            }
        }
    }

    /**
     * Begins using the supplied texture.
     */
    public void setTexture(final Texture texture) {
        // Keys are compared by reference, so two equal but distinct textures get separate ids. On
        // first use the new id is bound before prepareTexture so that its upload targets it.
        Integer id = textureIds.get(texture);
        if (id == null) {
            gl.glGenTextures(1, objectName, 0);
            id = Integer.valueOf(objectName[0]);
            textureIds.put(texture, id);

            gl.glBindTexture(GL11.GL_TEXTURE_2D, id.intValue());
            texture.prepareTexture(this);

        } else {
            gl.glBindTexture(GL11.GL_TEXTURE_2D, id.intValue());
        }
    }

    /**
     * Begins using the supplied buffer for rendering.
     *
     * @param hasChanged if true, the buffer contents have changed since the last render
     */
    public void setBuffer(final FloatBuffer buffer, final boolean hasChanged) {
        // limit() * 4 bytes, e.g. 300 floats upload 1200 bytes. The first upload uses the static
        // hint unless hasChanged is true.
        Integer id = bufferIds.get(buffer);
        if (id == null) {
            gl.glGenBuffers(1, objectName, 0);
            id = Integer.valueOf(objectName[0]);
            bufferIds.put(buffer, id);

            gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, id.intValue());
            gl.glBufferData(GL11.GL_ARRAY_BUFFER, buffer.limit() * 4, buffer,
                    !hasChanged ? GL11.GL_STATIC_DRAW : GL11.GL_DYNAMIC_DRAW);

        } else {
            gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, id.intValue());
            // When false, GL keeps its earlier copy, so edits to the Java buffer stay invisible
            // until a call passes true.
            if (hasChanged) {
                gl.glBufferData(GL11.GL_ARRAY_BUFFER, buffer.limit() * 4, buffer,
                        GL11.GL_DYNAMIC_DRAW);
            }
        }
    }

    /**
     * Gets the number of active lights.
     */
    public int getNumActiveLights() {
        return numActiveLights;
    }

    /**
     * Sets the number of active lights.
     */
    public void setNumActiveLights(final int numActiveLights) {
        // Not checked against getMaxLights().
        this.numActiveLights = numActiveLights;
    }

    /**
     * Returns the maximum number of active lights supported by the OpenGL implementation.
     */
    public int getMaxLights() {
        return maxLights;
    }

    /**
     * Returns the maximum number of texture units supported by the OpenGL implementation.
     */
    public int getMaxTextureUnits() {
        return maxTextureUnits;
    }
}
