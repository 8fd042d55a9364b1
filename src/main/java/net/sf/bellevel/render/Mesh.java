package net.sf.bellevel.render;

import android.util.FloatMath;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL11;

import net.sf.bellevel.common.Color;
import net.sf.bellevel.common.Float2;
import net.sf.bellevel.common.Float3;
import net.sf.bellevel.common.Int2;
import net.sf.bellevel.common.Int3;

/**
 * Represents a triangular mesh in 3D.
 */
public class Mesh extends Geometry {

    /** The current vertex count. */
    private int vertexCount;
    
    /** The current face count. */
    private int faceCount;
    
    /** The vertex positions. */
    protected FloatBuffer positions;
    
    /** The vertex normals. */
    protected FloatBuffer normals;
    
    /** The vertex colors. */
    protected FloatBuffer colors;
    
    /** The texture coordinate sets (each texture coordinate is three floats). */
    protected ArrayList<FloatBuffer> textures;
    
    /** The face vertex indices. */
    protected ShortBuffer faces;
    
    /** The edge vertex indices. */
    protected ShortBuffer edges;

    /** Whether or not to show back faces. */
    private boolean showBackFaces;
    
    /** Whether or not we're in wireframe mode. */
    protected boolean modeWireframe;
    
    /** The face normals used when recalculating normals. */
    private float[] faceNormals;
    
    /** The summed vertex normals used when recalculating normals. */
    private float[] vertexNormals;
    
    /** The edge count. */
    private int edgeCount;

    /** Set when the positions have changed. */
    protected boolean positionChanged;
    
    /** Set when the normals have changed. */
    protected boolean normalChanged;
    
    /** Set when the colors have changed. */
    protected boolean colorChanged;
    
    /**
     * Default constructor.
     */
    protected Mesh () {
    }
    
    /**
     * Initializes a new <code>Mesh</code> with the specified geometry data.
     * 
     * @param vertexPositions the vertex positions
     * @param vertexNormals the vertex normals
     * @param faceVertexIndices the face vertex indices
     */
    public Mesh (Float3[] vertexPositions, Float3[] vertexNormals, Int3[] faceVertexIndices) {
        initialize(vertexPositions, vertexNormals, faceVertexIndices);
    }
    
    /**
     * Helper method for use by subclasses.
     * 
     * @param vertexPositions the vertex positions
     * @param vertexNormals the vertex normals
     * @param faceVertexIndices the face vertex indices
     */
    protected void initialize (Float3[] vertexPositions, Float3[] vertexNormals, Int3[] faceVertexIndices) {
        // initialize the counts
        vertexCount = vertexPositions.length;
        faceCount = faceVertexIndices.length;
        
        // Face and edge indices are stored as shorts and drawn as GL_UNSIGNED_SHORT, so every
        // vertex index must fit in a signed short; the largest allowed index is 32766.
        if (vertexCount > Short.MAX_VALUE) {
            throw new IllegalArgumentException("A mesh may not have more than 32767 vertices");
        }
        
        // Positions and normals share one vertex index, so the two arrays must be the same length.
        if (vertexNormals.length != vertexCount) {
            throw new IllegalArgumentException("The number of normals must equal the number of vertices");
        }
        
        // no texture coordinates by default
        textures = new ArrayList<FloatBuffer>();
        
        // allocate and populate the positions
        positions = ByteBuffer.allocateDirect(vertexCount * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        for (Float3 v : vertexPositions) {
            positions.put(v.x); 
            positions.put(v.y); 
            positions.put(v.z);
        }
        // Rewinding leaves position zero so the buffer can be read and uploaded from its start.
        positions.rewind();
        
        // allocate and populate normals
        normals = ByteBuffer.allocateDirect(vertexCount * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        for (Float3 v : vertexNormals) {
            normals.put(v.x); 
            normals.put(v.y); 
            normals.put(v.z);
        }
        normals.rewind();
        
        // allocate and populate the faces
        faces = ByteBuffer.allocateDirect(faceCount * 3 * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        for (Int3 f : faceVertexIndices) {
            // Every index is range-checked before the cast to short, so an out-of-range index
            // never wraps into a wrong vertex.
            if (f.x < 0 || f.x >= vertexCount) {
                throw new IllegalArgumentException("Illegal vertex index: " + f.x);
            }
            if (f.y < 0 || f.y >= vertexCount) {
                throw new IllegalArgumentException("Illegal vertex index: " + f.y);
            }
            if (f.z < 0 || f.z >= vertexCount) {
                throw new IllegalArgumentException("Illegal vertex index: " + f.z);
            }
            faces.put((short)f.x); 
            faces.put((short)f.y); 
            faces.put((short)f.z);
        }
        faces.rewind();
        
        // need edges eventually, so generate them now
        Float3[] faceNormals = new Float3[getFaceCount()];
        HashMap<Int2, Int2> edgesMap = new HashMap<Int2, Int2>();
        Int3 face = new Int3();
        for (int i = 0; i < faceCount; i++) {
            // Reading the face back from the filled buffer gives the same triple as the input,
            // because all indices were checked to be in range.
            getFaceVertices(i, face);
            // compute the face normal
            Float3 v1 = vertexPositions[face.x];
            Float3 v2 = vertexPositions[face.y]; 
            Float3 v3 = vertexPositions[face.z];
            float dx1 = v2.x - v1.x, dy1 = v2.y - v1.y, dz1 = v2.z - v1.z;
            float dx2 = v3.x - v1.x, dy2 = v3.y - v1.y, dz2 = v3.z - v1.z;
            // This is the cross product of the two edge vectors from the first vertex, so it
            // points along the face normal given by the winding order.
            faceNormals[i] = new Float3(dy1*dz2 - dz1*dy2, dz1*dx2 - dx1*dz2, dx1*dy2 - dy1*dx2);
            faceNormals[i].normalize();
            
            // insert the face edges into the map
            Int2 key = new Int2(Math.min(face.x, face.y), Math.max(face.x, face.y));
            // The value holds the first face in x and the last face seen in y; y stays -1 for an
            // edge that only one face uses. With more than two faces on an edge, only the first
            // and last are kept.
            if (edgesMap.containsKey(key)) {
                edgesMap.get(key).y = i;
            } else {
                edgesMap.put(key, new Int2(i, -1));
            }
            key = new Int2(Math.min(face.x, face.z), Math.max(face.x, face.z));
            if (edgesMap.containsKey(key)) {
                edgesMap.get(key).y = i;
            } else {
                edgesMap.put(key, new Int2(i, -1));
            }
            key = new Int2(Math.min(face.y, face.z), Math.max(face.y, face.z));
            if (edgesMap.containsKey(key)) {
                edgesMap.get(key).y = i;
            } else {
                edgesMap.put(key, new Int2(i, -1));
            }
        }
        
        // find all of the edges that aren't co-planar for wireframe rendering (0.1 radian angle)
        ArrayList<Int2> edgesArray = new ArrayList<Int2>();
        // cos(0.1) is about 0.995, and the small epsilon raises the limit slightly. Faces whose
        // normals have a dot product above this are treated as coplanar, so the shared edge is
        // left out of the wireframe.
        float maxCos = FloatMath.cos(0.1f) + 0.0000005f;
        for (Map.Entry<Int2, Int2> entry : edgesMap.entrySet()) {
            Int2 faces = entry.getValue();
            // Boundary edges are always drawn. The negated comparison also keeps edges where the
            // dot product is NaN, for example when a degenerate face has a zero-length normal.
            if (faces.y == -1 || !(faceNormals[faces.x].dot(faceNormals[faces.y]) > maxCos)) {
                edgesArray.add(entry.getKey());
            }
        }
        Int2[] edgeVertexIndices = edgesArray.toArray(new Int2[edgesArray.size()]);
        edgeCount = edgeVertexIndices.length;
        // Each edge is two shorts of two bytes each, so 4 bytes per edge.
        edges = ByteBuffer.allocateDirect(edgeCount * 2 * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        for (Int2 f : edgeVertexIndices) {
            if (f.x < 0 || f.x >= vertexCount) {
                throw new IllegalArgumentException("Illegal vertex index: " + f.x);
            }
            if (f.y < 0 || f.y >= vertexCount) {
                throw new IllegalArgumentException("Illegal vertex index: " + f.y);
            }
            edges.put((short)f.x); 
            edges.put((short)f.y);
        }
        edges.rewind();
        
        // The bounding sphere is computed from the rewound position buffer after all vertices are
        // written.
        computeBoundingSphere(vertexCount, positions);
    }
    
    /**
     * Makes this mesh a copy of another mesh, reallocating all buffers.
     */
    protected void initialize (Mesh mesh) {
        vertexCount = mesh.getVertexCount();
        faceCount = mesh.getFaceCount();
        // Only the capacity of the source list is copied. The list starts empty and is filled
        // stage by stage below, so null stages stay null.
        textures = new ArrayList<FloatBuffer>(mesh.textures.size());
        showBackFaces = mesh.showBackFaces;
        
        positions = ByteBuffer.allocateDirect(vertexCount * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // A bulk put advances the source buffer's position, so the source is rewound afterwards to
        // keep it readable from the start.
        positions.put(mesh.positions);
        positions.rewind();
        mesh.positions.rewind();
        
        normals = ByteBuffer.allocateDirect(vertexCount * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        normals.put(mesh.normals);
        normals.rewind();
        mesh.normals.rewind();
        
        faces = ByteBuffer.allocateDirect(faceCount * 3 * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        faces.put(mesh.faces);
        faces.rewind();
        mesh.faces.rewind();
        
        edgeCount = mesh.edgeCount;
        edges = ByteBuffer.allocateDirect(edgeCount * 2 * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        edges.put(mesh.edges);
        edges.rewind();
        mesh.edges.rewind();
        
        if (mesh.colors != null) {
            // Colors take four floats per vertex (RGBA), while positions and normals take three.
            colors = ByteBuffer.allocateDirect(vertexCount * 4 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            colors.put(mesh.colors);
            colors.rewind();
            mesh.colors.rewind();
        }
        
        for (int i = 0; i < mesh.textures.size(); i++) {
            // A placeholder is added first so that stage indices match the source even when a
            // stage has no coordinates.
            textures.add(null);
            if (mesh.textures.get(i) != null) {
                FloatBuffer buf = ByteBuffer.allocateDirect(
                    vertexCount * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
                textures.set(i, buf);
                buf.put(mesh.textures.get(i));
                buf.rewind();
                mesh.textures.get(i).rewind();
            }
        }
        
        computeBoundingSphere(vertexCount, positions);
    }
    
    /**
     * Resizes the mesh, reallocating the buffers if necessary.
     */
    protected void resize (int vertexCount, int faceCount) {
        // The buffers only grow, never shrink. Positions, normals, colors and textures are
        // reallocated together, but only when the position buffer is too small.
        if (vertexCount * 3 > positions.limit()) {
            // The old buffers are disposed in every active context before they are replaced, so no
            // context keeps a handle to a stale buffer.
            for (int i = 0; i < RenderContext.activeContexts.size(); i++) {
                dispose(RenderContext.activeContexts.get(i));
            }
            positions = ByteBuffer.allocateDirect(
                vertexCount * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            normals = ByteBuffer.allocateDirect(
                vertexCount * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            if (colors != null) {
                colors = ByteBuffer.allocateDirect(
                    vertexCount * 4 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            }
            for (int i = 0; i < textures.size(); i++) {
                if (textures.get(i) != null) {
                    textures.set(i, ByteBuffer.allocateDirect(
                        vertexCount * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer());
                }
            }
        }
        // Growing the face buffer does not dispose anything, and the edges are not rebuilt after a
        // resize.
        if (faceCount * 3 > faces.limit()) {
            faces = ByteBuffer.allocateDirect(
                faceCount * 3 * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        }
        // The counts can be smaller than the buffer capacity after a resize; render draws only
        // faceCount faces.
        this.vertexCount = vertexCount;
        this.faceCount = faceCount;
        if (faceNormals != null) {
            faceNormals = new float[faceCount * 3];
            vertexNormals = new float[vertexCount * 3];
        }
    }

    /**
     * Returns the current number of vertices.
     */
    public int getVertexCount () {
        return vertexCount;
    }
    
    /**
     * Returns the current number of faces.
     */
    public int getFaceCount () {
        return faceCount;
    }
    
    /**
     * Sets the vertex colors.  Colors are interpolated linearly across face surfaces, so adjacent vertices
     * in a smooth surface should be assigned the same color.
     */
    public void setVertexColors (Color[] vertexColors) {
        // The vertex count is taken from the position buffer's limit, three floats per vertex. For
        // 100 vertices the limit is 300.
        if (vertexColors.length * 3 != positions.limit()) {
            throw new IllegalArgumentException("The number of colors must equal the number of vertices");
        }
        // An existing color buffer is reused; resize grows it together with the positions.
        if (colors == null) {
            colors = ByteBuffer.allocateDirect(
                vertexColors.length * 4 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        }
        for (Color v : vertexColors) {
            colors.put(v.red); colors.put(v.green); colors.put(v.blue); colors.put(v.alpha);
        }
        colors.rewind();
        colorChanged = true;
    }
    
    /**
     * Sets the texture coordinates for the texture stage specified.  Texture coordinates determine how textures are wrapped
     * onto the mesh faces.  The first texture wraps horizontally from (0 to 1) along the +X axis, and vertically from (0 to 1)
     * along the +Y axis.  The third coordinate (Z) is ignored.
     */
    public void setTextureCoordinates (int stage, Float2[] textureCoordinates) {
        if (stage < 0) {
            throw new IllegalArgumentException("The texture stage cannot be negative");
        }
        if (textureCoordinates.length * 3 != positions.limit()) {
            throw new IllegalArgumentException("The number of coordinate pairs must equal the number of vertices");
        }
        // The list is padded with nulls so that any non-negative stage index can be set directly.
        while (stage >= textures.size()) {
            textures.add(null);
        }
        // Coordinates are always stored as three floats, with z set to 0, so every stage has the
        // same layout for glTexCoordPointer(3, ...).
        FloatBuffer buf = ByteBuffer.allocateDirect(
            textureCoordinates.length * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        for (Float2 v : textureCoordinates) {
            buf.put(v.x);
            buf.put(v.y);
            buf.put(0.0f);
        }
        buf.rewind();
        textures.set(stage, buf);
    }
    
    /**
     * Sets the texture coordinates for the texture stage specified.  Texture coordinates determine how textures are wrapped
     * onto the mesh faces.
     */
    public void setTextureCoordinates (int stage, Float3[] textureCoordinates) {
        if (stage < 0) {
            throw new IllegalArgumentException("The texture stage cannot be negative");
        }
        if (textureCoordinates.length * 3 != positions.limit()) {
            throw new IllegalArgumentException("The number of coordinate sets must equal the number of vertices");
        }
        while (stage >= textures.size()) {
            textures.add(null);
        }
        FloatBuffer buf = ByteBuffer.allocateDirect(
            textureCoordinates.length * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        for (Float3 v : textureCoordinates) {
            buf.put(v.x);
            buf.put(v.y);
            buf.put(v.z);
        }
        buf.rewind();
        textures.set(stage, buf);
    }

    /**
     * Generates linear texture coordinates using the specified axes to project the vertices into a 2D space.
     */
    public void generateLinearTextureCoordinates (
            int stage, Float3 sdirection, float soffset, Float3 tdirection, float toffset) {
        if (stage < 0) {
            throw new IllegalArgumentException("The texture stage cannot be negative");
        }
        while (stage >= textures.size()) {
            textures.add(null);
        }
        // The vertex count here comes from the buffer limit, not from vertexCount.
        int numVertices = positions.limit() / 3;
        FloatBuffer buf = ByteBuffer.allocateDirect(
            numVertices * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        Float3 pos = new Float3();
        for (int i = 0; i < numVertices; i++) {
            getVertexPosition(i, pos);
            // s and t are planar projections, each a dot product plus an offset. For example,
            // direction (1,0,0) with offset 0.5 maps x = 0.5 to s = 1.0.
            buf.put(sdirection.dot(pos) + soffset);
            buf.put(tdirection.dot(pos) + toffset);
            buf.put(0.0f);
        }
        buf.rewind();
        textures.set(stage, buf);
    }
    
    /**
     * Generates spherical texture coordinates using the specified axes as "left" and "up".
     */
    public void generateSphericalTextureCoordinates (int stage, Float3 sdirection, Float3 tdirection) {
        if (stage < 0) {
            throw new IllegalArgumentException("The texture stage cannot be negative");
        }
        while (stage >= textures.size()) {
            textures.add(null);
        }
        int numVertices = positions.limit() / 3;
        FloatBuffer buf = ByteBuffer.allocateDirect(
            numVertices * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        Float3 pos = new Float3();
        Float3 xdir = new Float3(tdirection);
        Float3 ydir = new Float3();
        Float3 zdir = new Float3(sdirection);
        // The third axis is the cross product of s and t, taken before normalizing. Its length is
        // ignored because it is normalized right after.
        ydir.setToCross(zdir, xdir);
        xdir.normalize();
        ydir.normalize();
        zdir.normalize();
        // 1 / pi and 1 / (2 * pi)
        final float thetaScale = 0.31830987f;
        final float phiScale = 0.15915494f;
        for (int i = 0; i < numVertices; i++) {
            getVertexPosition(i, pos);
            float x = xdir.dot(pos);
            float y = ydir.dot(pos);
            float z = zdir.dot(pos);
            float r = FloatMath.sqrt(x*x + y*y + z*z);
            // theta is measured from the s axis. A vertex at the origin gives r = 0, so this
            // produces NaN.
            float theta = (float)Math.acos(z / r) * thetaScale;
            float phi = (float)Math.atan2(y, x) * phiScale + 0.5f;
            buf.put(phi);
            buf.put(theta);
            buf.put(0.0f);
        }
        buf.rewind();
        textures.set(stage, buf);
    }
    
    /**
     * Generates texture coordinates from the vertex normals.
     */
    public void generateTextureCoordinatesFromNormals (int stage) {
        if (stage < 0) {
            throw new IllegalArgumentException("The texture stage cannot be negative");
        }
        while (stage >= textures.size()) {
            textures.add(null);
        }
        int numVertices = positions.limit() / 3;
        FloatBuffer buf = ByteBuffer.allocateDirect(
            numVertices * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        Float3 norm = new Float3();
        for (int i = 0; i < numVertices; i++) {
            getVertexNormal(i, norm);
            buf.put(norm.x);
            buf.put(norm.y);
            buf.put(norm.z);
        }
        buf.rewind();
        textures.set(stage, buf);
    }

    /**
     * Returns the position of the specified vertex.
     * 
     * @param index the index of the vertex to retrieve
     * @param pos a reference to the vector we wish to set to the vertex position
     */
    public Float3 getVertexPosition (int index, Float3 pos) {
        // Each vertex takes three consecutive floats, so vertex 5 starts at float 15. Absolute get
        // and put leave the buffer position unchanged.
        index *= 3;
        pos.set(positions.get(index), positions.get(index + 1), positions.get(index + 2));
        return pos;
    }
    
    /**
     * Changes the position of the specified vertex.
     */
    public void setVertexPosition (int index, Float3 pos) {
        index *= 3;
        positions.put(index, pos.x); positions.put(++index, pos.y); positions.put(++index, pos.z);
        positionChanged = true;
        // Moving a vertex marks the mesh as dynamic and flags the positions for re-upload and
        // normal recalculation at the next render.
        setDynamic(true);
    }
    
    /**
     * Returns the normal of the specified vertex.
     */
    public Float3 getVertexNormal (int index, Float3 norm) {
        index *= 3;
        norm.set(normals.get(index), normals.get(index + 1), normals.get(index + 2));
        return norm;
    }
    
    /**
     * Changes the normal of the specified vertex.
     */
    public void setVertexNormal (int index, Float3 normal) {
        index *= 3;
        normals.put(index, normal.x); normals.put(++index, normal.y); normals.put(++index, normal.z);
        normalChanged = true;
    }
    
    /**
     * Returns the color of the specified vertex.
     */
    public Color getVertexColor (int index, Color color) {
        // A mesh with no colors returns null, and the color object passed in is left untouched.
        if (colors == null) {
            return null;
        }
        index *= 4;
        color.set(colors.get(index), colors.get(index + 1), colors.get(index + 2), colors.get(index + 3));
        return color;
    }
    
    /**
     * Returns the vertex index triple of the specified face.
     */
    public Int3 getFaceVertices (int index, Int3 vertices) {
        index *= 3;
        vertices.set(faces.get(index), faces.get(index + 1), faces.get(index + 2));
        return vertices;
    }
    
    /**
     * Returns the texture coordinates of the specified vertex in the specified set.
     */
    public Float2 getTextureCoordinates (int stage, int index, Float2 coords) {
        index *= 3;
        // The stage must exist and hold a buffer; a null stage is not checked here.
        FloatBuffer buf = textures.get(stage);
        coords.set(buf.get(index), buf.get(index + 1));
        return coords;
    }
    
    /**
     * Returns the texture coordinates of the specified vertex in the specified set.
     */
    public Float3 getTextureCoordinates (int stage, int index, Float3 coords) {
        index *= 3;
        FloatBuffer buf = textures.get(stage);
        coords.set(buf.get(index), buf.get(index + 1), buf.get(index + 2));
        return coords;
    }

    /**
     * Checks whether or not we show the back faces of this mesh.
     * 
     * @return true if we show the back faces, false if not (the default)
     */
    public boolean getShowBackFaces () {
        return showBackFaces;
    }
    
    /**
     * Sets whether or not we show the back faces of this mesh.
     * 
     * @param show true if we should show the back faces, false if not
     */
    public void setShowBackFaces (boolean show) {
        showBackFaces = show;
    }
    
    /**
     * Checks whether or not we're automatically recalculating the normal vectors after modifying the vertex positions.
     */
    public boolean getAutoRecalculateNormals () {
        // Automatic recalculation is on exactly when the face normal array exists.
        return faceNormals != null;
    }
    
    /**
     * Determines whether or not we should automatically recalculate the vertex normals after modifying the vertex positions.
     */
    public void setAutoRecalculateNormals (boolean recalculate) {
        if (recalculate) {
            if (faceNormals == null) {
                // The arrays are sized from the current counts; resize sizes them again.
                faceNormals = new float[faceCount * 3];
                vertexNormals = new float[vertexCount * 3];
            }
        } else {
            // vertexNormals is kept when this is turned off, but it is only used while faceNormals
            // is non-null.
            faceNormals = null;
        }
    }
    
    /**
     * Sets whether or not we're in wireframe mode.
     * 
     * @param wireframe true if we should show the faces as wireframe, false for a solid model.
     */
    public void setWireframe (boolean wireframe) {
        modeWireframe = wireframe;
    }

    // documentation inherited
    @Override
    public float getBoundingSphere (Float3 center) {
        // The sphere is rebuilt on every query while positions are flagged as changed; render
        // clears the flag.
        if (positionChanged) {
            computeBoundingSphere(getVertexCount(), positions);
        }
        return super.getBoundingSphere(center);
    }

    // documentation inherited
    @Override
    public void render (RenderContext context) {
        GL11 gl = context.getGL();
        
        // enable the vertices
        context.setBuffer(positions, positionChanged);
        gl.glVertexPointer(3, GL11.GL_FLOAT, 0, 0);
        
        // if the positions have changed, recalculate the normals
        if (positionChanged && faceNormals != null) {
            recalculateNormals();
        }
        
        // enable the normals
        context.setBuffer(normals, normalChanged);
        gl.glNormalPointer(GL11.GL_FLOAT, 0, 0);
        
        // render the texture coordinates for each enabled texture stage
        if (!modeWireframe) {
            int maxTextures = context.getMaxTextureUnits();
            ArrayList<FloatBuffer> localTextures = textures;
            int numTextures = localTextures.size();
            // Every unit up to the context maximum is visited, and units without coordinates are
            // disabled, so arrays left over from an earlier draw are never applied.
            for (int i = 0; i < maxTextures; i++) {
                FloatBuffer buf = (i < numTextures) ? localTextures.get(i) : null;
                gl.glClientActiveTexture(GL11.GL_TEXTURE0 + i);
                if (buf == null) {
                    gl.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
                } else {
                    gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
                    context.setBuffer(buf, false);
                    gl.glTexCoordPointer(3, GL11.GL_FLOAT, 0, 0);
                }
            }
        }

        // render the vertex colors, if any
        context.setUseVertexColors(colors != null);
        if (colors != null) {
            context.setBuffer(colors, colorChanged);
            gl.glColorPointer(4, GL11.GL_FLOAT, 0, 0);
            // The position and normal flags are cleared only after drawing, because the upload
            // decisions above depend on them.
            colorChanged = false;
        }

        // either draw the faces or the wireframe
        if (modeWireframe) {
            gl.glDrawElements(GL11.GL_LINES, edges.limit(), GL11.GL_UNSIGNED_SHORT, edges);
        } else {
            context.setShowBackFaces(showBackFaces);
            gl.glDrawElements(GL11.GL_TRIANGLES, faceCount * 3, GL11.GL_UNSIGNED_SHORT, faces);
        }
        
        // reset the changed flags
        positionChanged = normalChanged = false;
    }

    // documentation inherited
    @Override
    void dispose (RenderContext context) {
        // The face and edge buffers are not disposed here; they are passed to glDrawElements
        // directly rather than through setBuffer.
        context.disposeBuffer(positions);
        context.disposeBuffer(normals);
        if (colors != null) {
            context.disposeBuffer(colors);
        }
        ArrayList<FloatBuffer> localTextures = textures;
        int numTextures = localTextures.size();
        for (int i = 0; i < numTextures; i++) {
            FloatBuffer buf = localTextures.get(i);
            if (buf != null) {
                context.disposeBuffer(buf);
            }
        }
    }

    /**
     * Recalculates the per-face and per-vertex normals from the vertex positions.
     */
    private void recalculateNormals () {
        // first compute the normalized normal for each face
        Arrays.fill(faceNormals, 0.0f);
        for (int i = 0; i < faceCount; i++) {
            // compute the (unnormalized) normal
            int index = i * 3;
            int v1 = faces.get(index);
            int v2 = faces.get(index + 1); 
            int v3 = faces.get(index + 2);
            index = v1*3; float x1 = positions.get(index), y1 = positions.get(index + 1), z1 = positions.get(index + 2);
            index = v2*3; float dx1 = positions.get(index) - x1, dy1 = positions.get(index + 1) - y1, dz1 = positions.get(index + 2) - z1;
            index = v3*3; float dx2 = positions.get(index) - x1, dy2 = positions.get(index + 1) - y1, dz2 = positions.get(index + 2) - z1;
            float nx = dy1*dz2 - dz1*dy2, ny = dz1*dx2 - dx1*dz2, nz = dx1*dy2 - dy1*dx2;
            
            float norm2 = nx*nx + ny*ny + nz*nz;
            index = i*3;
            if (norm2 > 0.0f) {
                float scale = 1.0f / FloatMath.sqrt(norm2);
                faceNormals[index++] = nx * scale;
                faceNormals[index++] = ny * scale;
                faceNormals[index] = nz * scale;
            }
        }
        
        // then sum and normalize the normals for each vertex
        Arrays.fill(vertexNormals, 0.0f);
        for (int i = 0; i < faceCount; i++) {
            int index = i * 3;
            int v1 = faces.get(index);
            int v2 = faces.get(index + 1); 
            int v3 = faces.get(index + 2);
            index = v1 * 3;
            vertexNormals[index] += faceNormals[i*3];
            vertexNormals[index + 1] += faceNormals[i*3 + 1];
            vertexNormals[index + 2] += faceNormals[i*3 + 2];
            index = v2 * 3;
            vertexNormals[index] += faceNormals[i*3];
            vertexNormals[index + 1] += faceNormals[i*3 + 1];
            vertexNormals[index + 2] += faceNormals[i*3 + 2];
            index = v3 * 3;
            vertexNormals[index] += faceNormals[i*3];
            vertexNormals[index + 1] += faceNormals[i*3 + 1];
            vertexNormals[index + 2] += faceNormals[i*3 + 2];
        }
        
        // clear() resets the position to zero so the relative puts below write from the start.
        normals.clear();
        for (int i = 0; i < vertexCount; i++) {
            int index = i * 3;
            float x = vertexNormals[index];
            float y = vertexNormals[index + 1];
            float z = vertexNormals[index + 2];
            float norm2 = x*x + y*y + z*z;
            // A vertex with no contributing faces keeps a zero normal instead of producing NaN
            // from a division by zero.
            float f = (norm2 == 0.0f) ? 1.0f : (1.0f / FloatMath.sqrt(norm2));            
            normals.put(x*f);
            normals.put(y*f);
            normals.put(z*f);
        }
        normals.rewind();
        normalChanged = true;
    }
}
