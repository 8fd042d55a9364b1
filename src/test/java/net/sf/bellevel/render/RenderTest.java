/*
 * Runs the render engine under Robolectric: a DefaultSequence's RenderStage is shown by a
 * SequenceView sized to 480 by 800, and each frame() hands the view the GL11 proxy from StandInGL,
 * which records every call. Tests build render trees of lights, materials, body-driven nodes and
 * geometry, then judge what was drawn from the glDrawElements calls kept for the last frame, or
 * check bounding spheres, the list of active contexts, and projection and picking against the
 * camera. Each test that draws calls view.start() before its first frame.
 */
package net.sf.bellevel.render;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.os.Looper;
import android.view.View.MeasureSpec;

import java.time.Duration;
import java.util.ArrayList;

import net.sf.bellevel.common.*;
import net.sf.bellevel.gl.StandInGL;
import net.sf.bellevel.physics.RigidBodySet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RenderTest {
	/**
	 * frame() clears its record before drawing, so draws() sees only the calls of one frame.
	 */
	final StandInGL gl = new StandInGL();
	final DefaultSequence seq = new DefaultSequence();
	final RenderStage render = seq.getRenderStage();
	final SequenceView view = new SequenceView(RuntimeEnvironment.getApplication());
	final Float3 f = new Float3();

	public RenderTest() {
		view.setSequence(seq);
		// Exactly 480 by 800 pixels, which puts the centre of the view at (240, 400), the point
		// the picking test uses.
		view.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
	}

	void frame() {
		gl.clear();
		// Lets 20 ms of work posted to the main looper run before the frame is drawn.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		view.onDrawFrame(gl.gl);
	}

	/** "mode:count " of each glDrawElements (GL_POINTS 0, GL_LINES 1, GL_TRIANGLES 4) */
	String draws() {
		String draws = "";
		// Argument 0 is the primitive mode and argument 1 the index count, so a solid box adds
		// "4:36 ".
		for (Object[] call : gl.calls("glDrawElements"))
			draws += call[0] + ":" + call[1] + " ";
		return draws;
	}

	/** a real bounding sphere (mesh spheres are empty under Robolectric) */
	static class Ball extends Geometry {
		final float radius;

		Ball(float radius) {
			this.radius = radius;
		}

		@Override
		public float getBoundingSphere(Float3 center) {
			// Centred on its own origin, so under a body node its centre is the body's position.
			center.set(0, 0, 0);
			return radius;
		}

		@Override
		public void render(RenderContext context) {
		}

		@Override
		void dispose(RenderContext context) {
		}
	}

	/**
	 * Takes 12 coordinates for four vertices, all with normal +z, and splits the quad along the
	 * diagonal 0-2 into triangles (0, 1, 2) and (0, 2, 3).
	 */
	static Mesh mesh(float... xyz) {
		Float3[] v = new Float3[4], n = new Float3[4];
		for (int i = 0; i < 4; i++) {
			v[i] = new Float3(xyz[3 * i], xyz[3 * i + 1], xyz[3 * i + 2]);
			n[i] = new Float3(0, 0, 1);
		}
		return new Mesh(v, n, new Int3[] { new Int3(0, 1, 2), new Int3(0, 2, 3) });
	}

	static void assertEncloses(RenderTreeNode parent) {
		Float3 p = new Float3(), c = new Float3();
		float r = parent.getBoundingSphere(p);
		for (RenderTreeNode child : parent.getChildren()) {
			float cr = child.getBoundingSphere(c);
			// Each child's sphere must lie inside its parent's: centre distance plus child radius
			// at most the parent radius, with 1e-4 slack, checked down the whole tree.
			assertTrue(c.subtract(p).length() + cr <= r + 1e-4f);
			assertEncloses(child);
		}
	}

	@Test
	public void sceneRendersWithBoundsThatFollowBodies() {
		RigidBodySet bodies = new RigidBodySet(5);
		float[][] at = { { -1, 0, -5 }, { 1, 0, -5 }, { 0, 1, -6 }, { 0, -1, -4 }, { 2, 2, -7 } };
		for (int i = 0; i < 5; i++)
			bodies.setBodyPosition(i, new Float3(at[i][0], at[i][1], at[i][2]));
		LightNode light = new LightNode();
		light.addLight(new DirectionalLight().setDirection(new Float3(-1, -1, -1).normalize()).setDiffuseColor(new Color(1, 1, 1)));
		light.addLight(new DirectionalLight().setDirection(new Float3(1, -1, -1).normalize()).setDiffuseColor(new Color(0.5f, 0.8f, 0.5f)));
		Box wire = new Box(0.2f, 0.2f, 0.2f);
		wire.setWireframe(true);
		Mesh roof = mesh(0, 0, 0, 1, 0, 0, 1, 1, 1, 0, 1, 0); // two triangles folded along 0-2
		roof.setWireframe(true);
		Geometry[] geometries = { wire, new Box(0.2f, 0.2f, 0.2f), new WireframeMesh(mesh(0, 0, 0, 1, 0, 0, 1, 1, 0, 0, 1, 0), 0.5f),
				roof, new Ball(0.5f) };
		GeometryNode[] nodes = new GeometryNode[5];
		// Each geometry sits under a PhysicsBodyNode for body i inside a yellow MaterialNode;
		// nodes keeps the GeometryNodes for the bounds checks.
		for (int i = 0; i < 5; i++)
			light.addChild(new MaterialNode(new Material().setDiffuseColor(new Color(0.8f, 0.8f, 0, 1)),
					new PhysicsBodyNode(bodies, i, nodes[i] = new GeometryNode(geometries[i]))));
		// A 10-point cloud drawn with additive blending after the five bodies.
		light.addChild(new BlendNode(BlendNode.SourceFactor.SrcAlpha, BlendNode.DestinationFactor.One,
				new GeometryNode(new PointCloud(10))));
		render.getRootNode().addChild(light);
		view.start();
		frame();
		frame();
		// box borders without the face diagonals: 6 faces x 4 edges x 2 indices; the flat quad
		// loses its diagonal, the folded one keeps it
		assertEquals("1:48 4:36 1:8 1:10 0:10 ", draws());
		assertEncloses(render.getRootNode());

		// After one more frame the ball's node centre must follow body 4 to (10, 0, -5), and every
		// enclosing sphere above it must still hold.
		bodies.setBodyPosition(4, new Float3(10, 0, -5));
		frame();
		nodes[4].getBoundingSphere(f);
		assertEquals(new Float3(10, 0, -5), f);
		assertEncloses(render.getRootNode());
	}

	@Test
	public void grownMeshTakesNewNormalsAndColors() {
		Mesh m = mesh(0, 0, 0, 1, 0, 0, 1, 1, 0, 0, 1, 0);
		m.setAutoRecalculateNormals(true);
		m.setVertexColors(new Color[] { new Color(1, 0, 0), new Color(1, 0, 0), new Color(1, 0, 0), new Color(1, 0, 0) });
		// Grows the mesh to 6 vertices and 4 faces; vertex 5, added here, is later checked for a
		// recalculated normal and for the colours set afterward.
		m.resize(6, 4);
		Float3[] v = { new Float3(0, 0, 0), new Float3(1, 0, 0), new Float3(1, 1, 0), new Float3(0, 1, 0), new Float3(2, 0, 0),
				new Float3(2, 1, 0) };
		int[] faces = { 0, 1, 2, 0, 2, 3, 1, 4, 5, 1, 5, 2 };
		for (int i = 0; i < 6; i++)
			m.setVertexPosition(i, v[i]);
		for (int i = 0; i < 12; i++)
			m.faces.put(i, (short) faces[i]);
		Color[] colors = new Color[6];
		for (int i = 0; i < 6; i++)
			colors[i] = new Color(0, 1, 0);
		m.setVertexColors(colors);
		render.getRootNode().addChild(new GeometryNode(m));
		view.start();
		frame();
		// 4 triangles × 3 = 12 indices; all faces lie in z = 0, so the recalculated normal of
		// vertex 5 must be +z.
		assertEquals("4:12 ", draws());
		assertEquals(new Float3(0, 0, 1), m.getVertexNormal(5, f));
		assertEquals(1, m.getVertexColor(5, new Color()).green, 0);
	}

	@Test
	public void textDrawsTheCurrentString() {
		Text text = new Text("Score:1", new FontTexture(Typeface.MONOSPACE, 16), 0);
		int width = text.getTextWidth();
		text.setText("Score:1234");
		// Ten characters measure wider than seven.
		assertTrue(text.getTextWidth() > width);
		render.getRootNode().addChild(new GeometryNode(text));
		view.start();
		frame();
		// One quad of two triangles, 6 indices, per character: 10 characters give 60.
		assertEquals("4:60 ", draws());
		text.setText("Go\nUp");
		frame();
		// Four letters give 24; the newline adds no quad.
		assertEquals("4:24 ", draws());
		text.setText("7");
		frame();
		assertEquals("4:6 ", draws());
	}

	@Test
	public void contextIsListedOnceWhileRunning() {
		// The list is static and may hold contexts from other tests, so counts are taken relative
		// to its size beforehand.
		ArrayList<RenderContext> contexts = RenderContext.activeContexts;
		int before = contexts.size();
		view.start();
		for (int i = 0; i < 30; i++)
			frame();
		// 30 frames while running add exactly one context.
		assertEquals(before + 1, contexts.size());
		RenderContext context = contexts.get(before);
		view.stop();
		frame();
		assertFalse(contexts.contains(context));
		// One frame after stop, that context is gone and the list is back to its earlier size.
		assertEquals(before, contexts.size());
	}

	@Test
	public void projectionAndPicking() {
		Float3 camera = new Float3(0, 0.4f, 1.6f);
		Rotation rotation = new Rotation().setFromAngles(-0.05f, 0, 0);
		render.setCameraPosition(camera);
		render.setCameraRotation(rotation);
		// The view axis and the screen's right direction after the camera's pitch.
		Float3 forward = rotation.tranform(new Float3(0, 0, -1)), right = rotation.tranform(new Float3(1, 0, 0));
		Float3 ahead = new Float3(forward).multiply(5).add(camera);
		Float3 side = new Float3(right).multiply(0.5f).add(ahead);
		Float3 behind = new Float3(forward).multiply(-5).add(camera);
		RigidBodySet bodies = new RigidBodySet(3);
		// One body on the view axis 5 ahead, one 2 to the right of it, one 5 behind the camera on
		// the same line.
		Float3[] at = { ahead, new Float3(right).multiply(2).add(ahead), behind };
		GeometryNode[] nodes = new GeometryNode[3];
		BranchNode group = new BranchNode();
		for (int i = 0; i < 3; i++) {
			bodies.setBodyPosition(i, at[i]);
			group.addChild(new PhysicsBodyNode(bodies, i, nodes[i] = new GeometryNode(new Ball(0.3f))));
		}
		render.getRootNode().addChild(group);

		Float3 v = new Float3();
		render.findViewLocation(ahead, v);
		// ahead lies on the view axis, so it maps to the view's centre, with z = -5, its distance
		// along the axis.
		assertArrayEquals(new float[] { 240, 400, -5 }, new float[] { v.x, v.y, v.z }, 1e-3f);
		render.findViewLocation(side, v);
		// 0.5 across at distance 5 is a slope of 0.1; with tan(π/12) spanning 400 pixels, x = 240
		// + 0.1 × 400 / 0.268 ≈ 389.3.
		assertArrayEquals(new float[] { 240 + 0.1f * 400 / (float) Math.tan(Math.PI / 12), 400, -5 },
				new float[] { v.x, v.y, v.z }, 1e-2f);
		render.findSceneLocation(v.x, v.y, v.z, f);
		// Feeding the view location back recovers the scene point within 1e-4.
		assertArrayEquals(new float[] { side.x, side.y, side.z }, new float[] { f.x, f.y, f.z }, 1e-4f);
		render.findViewLocation(new Float3(rotation.tranform(new Float3(0, 1, 0))).add(ahead), v);
		// Up in the scene maps to a smaller view y, so view y grows downward.
		assertTrue(v.y < 400);

		ArrayList<GeometryNode> found = new ArrayList<GeometryNode>();
		render.findObjectsAtPoint(240, 400, found);
		// The ray through the centre meets only the ball at ahead: body 1's ball of radius 0.3
		// lies 2 to the side, and body 2 lies on the same line but behind the camera.
		assertEquals(1, found.size());
		assertSame(nodes[0], found.get(0));
		assertTrue(render.isObjectAtPoint(240, 400, nodes[0]));
		assertFalse(render.isObjectAtPoint(240, 400, nodes[1]));
		assertFalse(render.isObjectAtPoint(240, 400, nodes[2]));
		render.findViewLocation(at[1], v);
		// At body 1's projected point its own ball is hit.
		assertTrue(render.isObjectAtPoint(v.x, v.y, nodes[1]));
	}
}
