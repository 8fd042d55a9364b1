package net.sf.bellevel.render;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;

import javax.microedition.khronos.opengles.GL11;

import net.sf.bellevel.common.Color;
import net.sf.bellevel.common.Float3;
import net.sf.bellevel.physics.BodySet;

/**
 * A Geometry that holds an optimized representation of an arbitrary set of points.  Each point
 * can have a position, normal, color, and visibility; the point size is shared by all points.
 */
public class PointCloud extends Geometry {

    private final int pointCount;
    private float pointSize;
    private boolean sizeIsPixels;

    private final FloatBuffer positions;
    private final FloatBuffer normals;
    private final FloatBuffer colors;
    private final ShortBuffer visiblePoints;

    /**
     * visible is authoritative; visiblePoints is rebuilt from it in render, and only when
     * visibleChanged is set.
     */
    private final boolean[] visible;
    private int numVisible;

    private boolean positionChanged;
    private boolean normalChanged;
    private boolean colorChanged;
    private boolean visibleChanged;

    private final float[] pointParameters;

    private BodySet boundToBodies;
    private final Float3 bodyPos;

    public PointCloud(final int pointCount) {
        this.pointCount = pointCount;
        pointSize = 1f;
        sizeIsPixels = true;

        // Three floats of 4 bytes per point, e.g. 100 points take 1200 bytes. Native byte order is
        // needed because the data is passed straight to OpenGL.
        positions = ByteBuffer.allocateDirect(pointCount * 3 * 4). // sizeof(float)
                order(ByteOrder.nativeOrder()).asFloatBuffer();
        normals = ByteBuffer.allocateDirect(pointCount * 3 * 4). // sizeof(float)
                order(ByteOrder.nativeOrder()).asFloatBuffer();
        colors = ByteBuffer.allocateDirect(pointCount * 4 * 4). // sizeof(float)
                order(ByteOrder.nativeOrder()).asFloatBuffer();
        // One 16-bit index per point. The loop in render counts with a short, so the point count
        // must fit in a short (at most 32767).
        visiblePoints = ByteBuffer.allocateDirect(pointCount * 2). // sizeof(short)
                order(ByteOrder.nativeOrder()).asShortBuffer();
        // Defaults: every point at the origin with normal +Z, opaque white, and visible in index
        // order.
        for (int i = 0; i < pointCount; i++) {
            positions.put(0f).put(0f).put(0f);
            normals.put(0f).put(0f).put(1f);
            colors.put(1f).put(1f).put(1f).put(1f);
            visiblePoints.put((short) i);
        }
        ((Buffer) positions).rewind();
        ((Buffer) normals).rewind();
        ((Buffer) colors).rewind();
        ((Buffer) visiblePoints).rewind();

        visible = new boolean[pointCount];
        Arrays.fill(visible, true);
        numVisible = pointCount;

        pointParameters = new float[3];
        bodyPos = new Float3();

        setDynamic(true);
    }

    /**
     * Returns the number of points in the cloud.
     */
    public int getPointCount() {
        return pointCount;
    }

    /**
     * Gets the set of bodies to which points are bound, or null if not bound to any bodies.
     */
    public BodySet getBoundToBodies() {
        return boundToBodies;
    }

    /**
     * Sets the set of bodies to which points are bound, or null for no binding.
     */
    public void setBoundToBodies(final BodySet boundToBodies) {
        if (boundToBodies != null
                && boundToBodies.getBodyCount() != pointCount) {
            throw new IllegalArgumentException("The number of bodies in the BodySet "
                    + "must equal the number of points");
        }
        this.boundToBodies = boundToBodies;
    }

    /**
     * Gets the position of the indexed point, which must be between zero and the point count.
     *
     * @param index  the index of the point to retrieve
     * @param result a holder for the returned value
     */
    public Float3 getPointPosition(final int index, final Float3 result) {
        // Index 2 reads floats 6 to 8. Absolute gets leave the buffer position at zero, which the
        // relative puts in getBoundingSphere rely on.
        final int offset = index * 3;
        result.set(positions.get(offset),
                positions.get(offset + 1),
                positions.get(offset + 2));
        return result;
    }

    /**
     * Sets the position of the indexed point.
     *
     * @param index   the index of the point to set
     * @param position the new point position
     */
    public void setPointPosition(final int index, final Float3 position) {
        final int offset = index * 3;
        // Absolute puts leave the buffer position unchanged.
        positions.put(offset, position.x).put(offset + 1, position.y).
                put(offset + 2, position.z);
        positionChanged = true;
    }

    /**
     * Gets the normal of the indexed point, which must be between zero and the point count.
     *
     * @param index  the index of the point to retrieve
     * @param result a holder for the returned value
     */
    public Float3 getPointNormal(final int index, final Float3 result) {
        final int offset = index * 3;
        result.set(normals.get(offset),
                normals.get(offset + 1),
                normals.get(offset + 2));
        return result;
    }

    /**
     * Sets the normal of the indexed point.
     *
     * @param index   the index of the point to set
     * @param normal the new point normal
     */
    public void setPointNormal(final int index, final Float3 normal) {
        final int offset = index * 3;
        normals.put(offset, normal.x).put(offset + 1, normal.y).
                put(offset + 2, normal.z);
        normalChanged = true;
    }

    /**
     * Gets the color of the indexed point, which must be between zero and the point count.
     *
     * @param index  the index of the point to retrieve
     * @param result a holder for the returned value
     */
    public Color getPointColor(final int index, final Color result) {
        // Four floats per point, so index 2 reads floats 8 to 11.
        final int offset = index * 4;
        result.set(colors.get(offset),
                colors.get(offset + 1),
                colors.get(offset + 2),
                colors.get(offset + 3));
        return result;
    }

    /**
     * Sets the color of the indexed point.
     *
     * @param index   the index of the point to set
     * @param color the new point color
     */
    public void setPointColor(final int index, final Color color) {
        final int offset = index * 4;
        colors.put(offset, color.red).put(offset + 1, color.green).
                put(offset + 2, color.blue).put(offset + 3, color.alpha);
        colorChanged = true;
    }

    /**
     * Gets the visibility of the indexed point, which must be between zero and the point count.
     *
     * @param index the index of the point to retrieve
     */
    public boolean getPointVisible(final int index) {
        return visible[index];
    }

    /**
     * Sets the visibility of the indexed point.
     *
     * @param index   the index of the point to set
     * @param isVisible the new point visibility
     */
    public void setPointVisible(final int index, final boolean isVisible) {
        // Only sets the flag; the index list used for drawing is rebuilt on the next render.
        visible[index] = isVisible;
        visibleChanged = true;
    }

    /**
     * Gets the point size.
     */
    public float getPointSize() {
        return pointSize;
    }

    /**
     * Sets the point size.
     */
    public void setPointSize(final float pointSize) {
        this.pointSize = pointSize;
    }

    /**
     * Gets whether the point size is expressed in pixels (true) or world units (false).
     */
    public boolean getSizeIsPixels() {
        return sizeIsPixels;
    }

    /**
     * Sets whether the point size is expressed in pixels (true) or world units (false).  If units
     * are in world units, attenuation will proportionally shrink the points based on their distance
     * from the camera.
     */
    public void setSizeIsPixels(final boolean sizeIsPixels) {
        this.sizeIsPixels = sizeIsPixels;
    }

    // When bound to bodies, the point positions are refreshed from the bodies each time the
    // bounding sphere is requested.
    @Override
    public float getBoundingSphere(final Float3 result) {
        // While bound, body positions overwrite any values set through setPointPosition each time
        // the bounds are requested.
        if (boundToBodies != null) {
            for (int i = 0, count = pointCount; i < count; i++) {
                boundToBodies.getBodyPosition(i, bodyPos);
                positions.put(bodyPos.x).
                        put(bodyPos.y).
                        put(bodyPos.z);
            }
            ((Buffer) positions).rewind();
            positionChanged = true;
        }
        // The sphere is recomputed only after a position change. render clears the flag, so
        // repeated requests before the next render recompute it each time.
        if (positionChanged) {
            computeBoundingSphere(pointCount, positions);
        }
        return super.getBoundingSphere(result);
    }

    /**
     * Renders this point cloud.
     */
    @Override
    public void render(final RenderContext renderContext) {
        final GL11 gl = renderContext.getGL();

        // update the list indicating which points are visible
        if (visibleChanged) {
            // Packs visible indices in ascending order at the front of visiblePoints; entries past
            // numVisible keep old values but are never drawn. With no visible points nothing is
            // drawn.
            for (short i = 0, count = (short) pointCount; i < count; i++) {
                if (visible[i]) {
                    visiblePoints.put(i);
                }
            }
            numVisible = visiblePoints.position();
            ((Buffer) visiblePoints).rewind();

            visibleChanged = false;
        }

        gl.glPointSize(pointSize);

        // we need to provide the size in pixels; do any requisite calculations
        if (sizeIsPixels) {
            // The attenuation coefficients (a, b, c) divide the size by sqrt(a + b*d + c*d*d).
            // Here a = 1 and c = 0, so the size stays constant in pixels. pointParameters[1] is
            // never written and stays 0.
            pointParameters[0] = 1f;
            pointParameters[2] = 0f;

        } else {
            // With a 90 degree field of view and a 480 pixel height, scale = 1/480 and the drawn
            // size is pointSize * 480 / d, so a size of 1 at distance 10 draws 48 pixels wide.
            final float scale = (float) Math.tan(0.5f * renderContext.getFieldOfView())
                    / renderContext.getViewHeight();
            pointParameters[0] = 0f;
            pointParameters[2] = scale * scale;
        }
        // Sent on every render because the attenuation is GL state shared with whatever was drawn
        // before.
        gl.glPointParameterfv(GL11.GL_POINT_DISTANCE_ATTENUATION, pointParameters, 0);

        // setBuffer must bind the buffer before each pointer call, since offset 0 refers to the
        // currently bound array buffer. Data is uploaded only when the flag is true.
        renderContext.setBuffer(positions, positionChanged);
        gl.glVertexPointer(3, GL11.GL_FLOAT, 0, 0);

        renderContext.setBuffer(normals, normalChanged);
        gl.glNormalPointer(GL11.GL_FLOAT, 0, 0);

        renderContext.setBuffer(colors, colorChanged);
        gl.glColorPointer(4, GL11.GL_FLOAT, 0, 0);

        renderContext.setUseVertexColors(true);
        // Indices are read from client memory in visiblePoints, not from a buffer object.
        gl.glDrawElements(GL11.GL_POINTS, numVisible, GL11.GL_UNSIGNED_SHORT, visiblePoints);
        gl.glDisable(GL11.GL_COLOR_MATERIAL);
        renderContext.setUseVertexColors(false);

        // Cleared only after the uploads above, so the next frame reuses the data already
        // uploaded.
        positionChanged = false;
        normalChanged = false;
        colorChanged = false;
    }

    @Override
    void dispose(final RenderContext renderContext) {
        // visiblePoints is not passed here because it never goes through setBuffer.
        renderContext.disposeBuffer(positions);
        renderContext.disposeBuffer(normals);
        renderContext.disposeBuffer(colors);
    }
}
