package net.sf.bellevel.render;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import net.sf.bellevel.common.Color;
import net.sf.bellevel.common.Float3;
import net.sf.bellevel.common.Rotation;
import net.sf.bellevel.common.SequenceView;
import net.sf.bellevel.common.Stage;

/**
 * <p>
 * RenderStage is a {@link Stage} subclass used to render 3D graphics in a view.
 * This Stage manages the six following elements:
 * <ul>
 * <li> The root render tree node {@link BranchNode}.
 * <li> The camera position and orientation {@link Float3} and {@link Rotation}.
 * <li> The field of view of the camera. That is the angle in the vertical
 * direction.
 * <li> The near and far clipping planes. Anything closer than the near clipping
 * plane is clipped. Anything farther than the far clipping is also clipped.
 * <li> The background color. The color to clear the render area to before
 * drawing the scene graph.
 * <li> The ambient light color.
 * </ul>
 * 
 * <h3>Render tree nodes</h3>
 * <p>
 * Each RenderStage has just one renderer tree node with all the scene graph as
 * its descendant. Each object on the scene graph is a subclass of the
 * {@link RenderTreeNode}.
 * 
 * <h3>Screen to world transformations</h3>
 * <p>
 * The camera transform is also used to perform screen coordinates to world
 * coordinates. For example {@link #findObjectsAtPoint(float, float, ArrayList)}
 * finds the list of tree nodes at a given X,Y point on the screen, while
 * {@link #findSceneLocation(float, float, float, Float3)} maps X,Y coordinates
 * to a world point.
 * 
 */
public class RenderStage extends Stage {
    // Camera transform.
    private float fieldOfView, nearClipDistance, farClipDistance;

    private final Float3 cameraPosition;
    private final Rotation cameraRotation;
    private final float[] ambientLight, cameraMatrix, identityMatrix;
    private final Color backgroundColor;
    private final BranchNode rootNode;
    private final Float3 temp1, temp2;
    private final RenderContext context;
    private boolean matrixValid;

    /**
     * Constructor. Create a new RenderStage with the following default values:
     * <ul>
     * <li> Empty tree render tree, with just the root node
     * <li> Identity transform, therefore at the origin looking into the
     * negative Z axis.
     * <li> 30 degree of vertical field of view.
     * <li> Near clipping plane at 0.1 unit away.
     * <li> Far clipping plane at 100 units away.
     * <li> Medium gray ambient light color (20% of the maximum intensity).
     * </ul>
     */
    public RenderStage() {
	// Angles are kept in radians; 30 degrees becomes about 0.5236. The clip distances are plain
	// fields, so they can be set before any final field exists.
	setFieldOfView(30.0f * (float) Math.PI / 180.0f);
	setNearClipDistance(0.1f);
	setFarClipDistance(100.0f);
	cameraPosition = new Float3();
	cameraRotation = new Rotation();
	ambientLight = new float[] { 0.2f, 0.2f, 0.2f, 1.0f };
	cameraMatrix = new float[16];
	// Only the last element is fixed here; calculateMatrix fills the rotation and translation, and
	// nothing it does touches index 15.
	cameraMatrix[15] = 1.0f;
	identityMatrix = new float[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0,
		0, 0, 0, 1 };
	// The fields already hold their default values, so these calls just clear matrixValid and
	// force calculateMatrix on the first execute.
	setCameraPosition(cameraPosition);
	setCameraRotation(cameraRotation);
	backgroundColor = new Color();
	rootNode = new BranchNode();
	temp1 = new Float3();
	temp2 = new Float3();
	context = new RenderContext();
    }

    /**
     * Get a reference to the root node of the scene graph
     * @return Root of the scene graph
     */
    public BranchNode getRootNode() {
	return rootNode;
    }

    /**
     * Get the vertical field of view angle of the camera.
     * 
     * @return Vertical field of view in radians
     */
    public float getFieldOfView() {
	return fieldOfView;
    }

    /**
     * Set the vertical field of view angle of the camera in radians.
     * 
     * @param fieldOfView
     *            Vertical field of view in radians
     */
    public void setFieldOfView(float fieldOfView) {
	this.fieldOfView = fieldOfView;
    }

    /**
     * Query the position of the near plane of the camera frustum.
     * 
     * @return The distance in front of the camera of the near field clipping
     *         plane.
     */
    public float getNearClipDistance() {
	return nearClipDistance;
    }

    /**
     * Set the position of the near plane of the camera frustum.
     * 
     * @param nearClipDistance
     *            The distance in front of the camera of the near field
     *            clipping plane.
     */
    public void setNearClipDistance(float nearClipDistance) {
	this.nearClipDistance = nearClipDistance;
    }

    /**
     * Query the position of the far plane of the camera frustum.
     * 
     * @return The distance in front of the camera of the far field clipping
     *         plane.
     */
    public float getFarClipDistance() {
	return farClipDistance;
    }

    /**
     * Set the position of the far plane of the camera frustum.
     * 
     * @param farClipDistance
     *            The distance in front of the camera of the far field
     *            clipping plane.
     */
    public void setFarClipDistance(float farClipDistance) {
	this.farClipDistance = farClipDistance;
    }

    /**
     * Get the location of the view camera.
     * 
     * @param position
     *            A Float3 object that will get the coordinates of the camera.
     * @return The camera position in world coordinates
     */
    public Float3 getCameraPosition(Float3 position) {
	position.set(cameraPosition);
	return position;
    }

    /**
     * Set the location of the view camera.
     * 
     * @param cameraPosition
     *            The new location of the camera.
     */
    public void setCameraPosition(Float3 cameraPosition) {
	this.cameraPosition.set(cameraPosition);
	matrixValid = false;
    }

    /**
     * Get the rotation of the view camera. The camera normally is looking in
     * the negative Z axis and is has the Y axis in the up direction.
     * 
     * @param rotation
     *            A Rotation object that will get the rotation of the camera.
     * @return The camera rotation in world coordinates
     */
    public Rotation getCameraRotation(Rotation rotation) {
	rotation.set(cameraRotation);
	return rotation;
    }

    /**
     * Set the rotation of the view camera.
     * 
     * @param cameraRotation
     *            The new rotation of the camera.
     * 
     * @see #getCameraRotation(Rotation)
     */
    public void setCameraRotation(Rotation cameraRotation) {
	this.cameraRotation.set(cameraRotation);
	matrixValid = false;
    }

    /**
     * Set the camera transform to look at the specified 3D point from the
     * RenderStage current position. The up direction is what direction should
     * be in the up direction of the screen
     * 
     * @param pos
     *            The 3D world coordinates to look at. Must be different from the
     *            current camera position.
     * @param upDirection
     *            Which direction should be in the up part of the screen
     */
    public void lookAt(Float3 pos, Float3 upDirection) {
	// A zero view vector gives no direction, so setFromVectors cannot build a rotation from it.
	if (pos.equals(cameraPosition)) {
	    throw new IllegalArgumentException(
		    "The \"look at\" position must be different from the camera position.");
	}
	// The vector runs from the target back to the camera, which suits a camera that looks down its
	// own negative Z axis.
	temp1.set(cameraPosition);
	temp1.subtract(pos);
	cameraRotation.setFromVectors(temp1, upDirection);
	matrixValid = false;
    }

    /**
     * Retrieves the color to clear the image to.
     * 
     * @param c
     *            A {@link Color} object that should get the background color.
     * @return The background color.
     */
    public Color getBackgroundColor(Color c) {
	c.set(backgroundColor);
	return c;
    }

    /**
     * Set the color to clear the image to.
     * 
     * @param c
     *            New background color.
     */
    public void setBackgroundColor(Color c) {
	backgroundColor.set(c);
    }

    /**
     * Returns the ambient light color.
     * 
     * @param c
     *            A {@link Color} object that should get the ambient color.
     * @return The ambient light color.
     */
    public Color getAmbientLight(Color c) {
	c.set(ambientLight[0], ambientLight[1], ambientLight[2], 1f);
	return c;
    }

    /**
     * Sets the ambient light color to the color specified.
     * 
     * @param light
     *            New ambient light color.
     */
    public void setAmbientLight(Color light) {
	ambientLight[0] = light.red;
	ambientLight[1] = light.green;
	ambientLight[2] = light.blue;
    }

    /**
     * Builds the world-to-camera matrix in column-major order: the inverse rotation R, then a
     * translation of R times minus the camera position. A camera at (0,0,5) with no rotation gives
     * a translation of (0,0,-5).
     */
    private void calculateMatrix() {
	cameraRotation.getInverseRotationMatrix(cameraMatrix);
	float tx = -cameraPosition.x;
	float ty = -cameraPosition.y;
	float tz = -cameraPosition.z;
	// Elements 12 to 14 are the translation column; each one is a row of R dotted with the negated
	// position.
	cameraMatrix[12] = cameraMatrix[0] * tx + cameraMatrix[4] * ty
		+ cameraMatrix[8] * tz;
	cameraMatrix[13] = cameraMatrix[1] * tx + cameraMatrix[5] * ty
		+ cameraMatrix[9] * tz;
	cameraMatrix[14] = cameraMatrix[2] * tx + cameraMatrix[6] * ty
		+ cameraMatrix[10] * tz;
	matrixValid = true;
    }

    /**
     * Dispose a given OpenGL texture. So, far this step could not be done
     * automatically by the garbage collector.
     * 
     * <p>
     * <b>Note:</b> Many textures in the memory of the graphics card! If you
     * build a render tree without using texture sharing and without disposing
     * those that are not needed anymore, you will quickly run out of space in
     * your GPU memory!
     * 
     * @param texture
     *            Texture object that will be deleted from the graphics card
     *            memory.
     */
    public void disposeTexture(Texture texture) {
	context.disposeTexture(texture);
    }

    /**
     * Dispose a given OpenGL VBO. So, far this step could not be done
     * automatically by the garbage collector.
     * 
     * <p>
     * <b>Note:</b> VBOs are stored in the memory of the graphics card! If you
     * build a render tree without using geometry sharing and without disposing
     * those that are not needed anymore, you will quickly run out of space in
     * your GPU memory!
     * 
     * @param geometry
     *            A Geometry object that will be deleted from the graphics card
     *            memory. These objects typically represent the meshes shown on
     *            the screen.
     */
    public void disposeGeometry(Geometry geometry) {
	geometry.dispose(context);
    }

    /**
     * Returns true if the specified object intersects a line that goes from
     * the camera location through the (X,Y) point specified. The intersection
     * is checked against the bounding sphere only. Also note that mesh nodes
     * are treated the same way, so it is possible that you click on an area
     * outside of the mesh indices and this method will return true anyway.
     * 
     * @param x
     *            X coordinate of the selection.
     * @param y
     *            Y coordinate of the selection.
     * @param object
     *            The object in the scene graph to check the picking ray against
     *            its bounding sphere.
     * @return true if the object is intersected.
     */
    public boolean isObjectAtPoint(float x, float y, RenderTreeNode object) {
	// The ray direction is left in temp1, which checkRayAgainstNode reads. The bounds are not
	// refreshed here, unlike in findObjectsAtPoint.
	prepareRayThroughPoint(x, y);
	return checkRayAgainstNode(object);
    }

    /**
     * Find all objects that intersect a line that goes from the camera location
     * through the (X,Y) point specified. The intersection is checked against
     * the bounding sphere only. Also note that mesh nodes are treated the same
     * way, so it is possible that you click on an area outside of the mesh
     * indices and this method will return them anyway.
     * 
     * @param x
     *            X coordinate of the selection.
     * @param y
     *            Y coordinate of the selection.
     * @param objects
     *            Result list of all GeometryNode dectected at the specified
     *            point.
     */
    public void findObjectsAtPoint(float x, float y,
	    ArrayList<GeometryNode> objects) {
	prepareRayThroughPoint(x, y);
	objects.clear();
	// Bounds must be current before the ray test, because the test reads the cached bounding
	// spheres.
	rootNode.updateBounds(identityMatrix, 1.0f, false);
	findObjectsAlongRay(rootNode, objects);
    }

    /**
     * Leaves a unit world-space direction in temp1. Screen X grows to the right and Y grows
     * downward, and both are divided by height, so pixels stay square. The image plane sits at a
     * distance of 0.5/tan(fov/2), where half the screen height maps to 0.5. The centre pixel gives
     * the direction (0,0,-1) before rotation.
     */
    private void prepareRayThroughPoint(float x, float y) {
	SequenceView view = getSequence().getSequenceView();
	float width = view.getWidth(), height = view.getHeight();

	// Calculate a world space direction for the ray using tangent space
	// arithmetic.
	temp1.set((x - 0.5f * width) / height, (0.5f * height - y) / height,
		-0.5f / (float) Math.tan(fieldOfView * 0.5f));
	temp1.normalize();
	cameraRotation.tranform(temp1);
    }

    private void findObjectsAlongRay(RenderTreeNode node,
	    ArrayList<GeometryNode> objects) {
	// A branch whose sphere misses the ray is skipped along with all its children.
	if (checkRayAgainstNode(node)) {
	    if (node instanceof GeometryNode) {
		objects.add((GeometryNode) node);
	    } else {
		// Children are visited from last to first.
		List<RenderTreeNode> children = node.getChildren();
		// Hits are added in reverse child order, so the results list the last-added children
		// first.
		for (int i = children.size() - 1; i >= 0; i--) {
		    findObjectsAlongRay(children.get(i), objects);
		}
	    }
	}
    }

    /**
     * This is a ray and sphere test with a unit direction d and L = center minus origin. A root
     * exists when (d·L)² ≥ |L|² − r². A radius of 0 counts as no bounds and never hits.
     */
    private boolean checkRayAgainstNode(RenderTreeNode node) {
	boolean hit = false;
	Float3 center = temp2;
	float radius = node.getBoundingSphere(center);
	if (radius != 0f) {
	    Float3 origin = cameraPosition;
	    Float3 direction = temp1;
	    float dx = center.x - origin.x;
	    float dy = center.y - origin.y;
	    float dz = center.z - origin.z;

	    float halfB = direction.x * dx + direction.y * dy + direction.z
		    * dz;
	    float constant = dx * dx + dy * dy + dz * dz - radius * radius;

	    // A positive constant means the camera is outside the sphere. If the camera is inside, the
	    // ray always hits.
	    if (constant > 0f) {
		// The cases to handle are now:
		// if (constant > 0 && halfB <= 0) return false;
		// if (discriminant < 0) return false;
		// otherwise true
		if (halfB <= 0f) {
		    return hit;
		} else {
		    float discriminant = halfB * halfB - constant;
		    if (discriminant < 0) {
			return hit;
		    }
		}
	    }
	    hit = true;
	}
	return hit;
    }

    /**
     * Finds the screen X,Y location corresponding to a 3D point in space. The
     * Z coordinate of the result contains the depth of the point relative to
     * the camera.
     * 
     * @param point
     *            Point in world coordinates. The point is not changed by this
     *            method.
     * @param viewLocation
     *            View coordinates X,Y relative to the top left corner of the
     *            screen plus the depth of the point in the Z coordinate with
     *            origin at the camera.
     */
    public void findViewLocation(Float3 point, Float3 viewLocation) {
	// Transform the point into camera space.
	SequenceView view = getSequence().getSequenceView();
	// This is the inverse of prepareRayThroughPoint, but the camera-space Z is negative for points
	// in front of the camera.
	float halfwidth = 0.5f * view.getWidth(), halfheight = 0.5f * view
		.getHeight();
	temp1.set(point);
	temp1.subtract(cameraPosition);
	cameraRotation.inverseTranform(temp1);

	// Because temp1.z is negative in front of the camera, the scale is negative; the X term is
	// subtracted and the Y term added to make up for that sign. A zero Z divides by zero.
	float scale = halfheight
		/ (temp1.z * (float) Math.tan(fieldOfView * 0.5f));
	// The Z coordinate returned is the raw camera-space Z, so it is negative for visible points.
	viewLocation.set(halfwidth - temp1.x * scale, temp1.y * scale
		+ halfheight, temp1.z);
    }

    /**
     * Finds a 3D location within the scene for a screenX screenY coordinate. It
     * is necessary to specify how deep into the scene the point should be
     * reported. This method is sometimes called Unproject in other graphics
     * frameworks.
     * 
     * @param screenX
     *            X coordinate of the screen to find the location
     * @param screenY
     *            Y coordinate of the screen to find the location
     * @param depth
     *            How deep into the scene the point is, as the view Z
     *            coordinate measured in world units.
     * @param sceneLocation
     *            3D world coordinates corresponding to the selected parameter.
     * @see #findViewLocation(Float3, Float3)
     */
    public void findSceneLocation(float screenX, float screenY, float depth,
	    Float3 sceneLocation) {
	SequenceView view = getSequence().getSequenceView();
	float width = view.getWidth(), height = view.getHeight();

	// Calculate a world space direction for the ray using tangent space
	// arithmetic.
	temp1.set((screenX - 0.5f * width) / height,
		(0.5f * height - screenY) / height,
		-0.5f / (float) Math.tan(fieldOfView * 0.5f));
	temp1.normalize();
	// The distance is measured along the unit ray so that its camera-space Z equals depth. Because
	// temp1.z is negative, a negative depth places the point in front of the camera. This must run
	// before the rotation changes temp1.
	float distance = depth / temp1.z;
	cameraRotation.tranform(temp1);
	sceneLocation.set(cameraPosition.x + temp1.x * distance,
		cameraPosition.y + temp1.y * distance, cameraPosition.z
			+ temp1.z * distance);
    }

    @Override
    protected void execute(float time, float dt, GL11 gl) {
	// The matrix is rebuilt lazily, only after a camera setter has cleared matrixValid.
	if (!matrixValid)
	    calculateMatrix();
	SequenceView view = getSequence().getSequenceView();
	// With no view attached, nothing is drawn, but the matrix is still refreshed.
	if (view != null) {
	    context.initialize(gl, view.getWidth(), view.getHeight());
	    gl.glClearColor(backgroundColor.red, backgroundColor.green,
		    backgroundColor.blue, backgroundColor.alpha);
	    gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

	    // Sets up client states.
	    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
	    gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
	    // Point sprites.
	    gl.glEnable(GL11.GL_POINT_SPRITE_OES);

	    // Set up lighting.
	    gl.glEnable(GL10.GL_LIGHTING);
	    gl.glEnable(GL11.GL_RESCALE_NORMAL);
	    gl.glLightModelfv(GL11.GL_LIGHT_MODEL_AMBIENT, ambientLight, 0);
	    gl.glLightModelf(GL10.GL_LIGHT_MODEL_TWO_SIDE, 1.0f);

	    // Size of points and lines.
	    gl.glPointSize(4.0f);
	    gl.glLineWidth(2.0f);

	    // Enable depth test and smoothing.
	    gl.glEnable(GL10.GL_DEPTH_TEST);
	    gl.glEnable(GL10.GL_POINT_SMOOTH);
	    gl.glEnable(GL10.GL_LINE_SMOOTH);
	    gl.glEnable(GL10.GL_POLYGON_SMOOTH_HINT);
	    gl.glHint(GL10.GL_POINT_SMOOTH_HINT, GL10.GL_NICEST);
	    gl.glHint(GL10.GL_LINE_SMOOTH_HINT, GL10.GL_NICEST);
	    gl.glHint(GL10.GL_POLYGON_SMOOTH_HINT, GL10.GL_NICEST);

	    // Make sure all nodes are up to date, render the scene graph.
	    rootNode.updateBounds(identityMatrix, 1.0f, false);
	    // The near and far planes are tightened to the scene's bounding sphere depth range in
	    // camera space, which improves depth precision. The user's clip distances remain outer
	    // limits.
	    float radius = rootNode.getBoundingSphere(temp1);
	    // This moves the root sphere center into camera space; -temp1.z is its distance in front
	    // of the camera.
	    temp1.subtract(cameraPosition);
	    cameraRotation.inverseTranform(temp1);
	    context.setView(cameraMatrix, cameraPosition, getFieldOfView(),
		    Math.max(nearClipDistance, -temp1.z - radius),
		    Math.min(farClipDistance, -temp1.z + radius));
	    rootNode.render(context);
	}
    }

    @Override
    protected void onStop() {
	// This frees the context's GL resources when the stage stops.
	context.cleanup();
    }
}
