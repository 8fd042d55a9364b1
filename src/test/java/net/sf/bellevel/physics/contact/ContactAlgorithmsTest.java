/*
 * Checks each contact detection algorithm on shapes placed so that the penetration depth, normal
 * and contact position can be worked out by hand. Each call fills the shared Contact c, which
 * check and position then compare with the expected numbers within 1e-5. In every case the normal
 * points from the first shape toward the second, and a false return means the shapes are apart.
 * The last test checks that an algorithm is found only for one order of the two shape type codes.
 */
package net.sf.bellevel.physics.contact;

import static org.junit.Assert.*;

import net.sf.bellevel.common.Float3;
import net.sf.bellevel.common.Rotation;

import org.junit.Test;

public class ContactAlgorithmsTest {
	static final Rotation NONE = new Rotation();
	final Contact c = new Contact();
	final Float3 f = new Float3();

	/**
	 * A cube of edge size centred at (x, y, z), turned by r.
	 */
	static ContactBox box(float x, float y, float z, Rotation r, float size) {
		return new ContactBox(new Float3(x, y, z), r, new Float3(size, size, size));
	}

	static ContactSphere sphere(float x, float y, float z, float radius) {
		return new ContactSphere(new Float3(x, y, z), radius);
	}

	/**
	 * Reads whatever the last call left in c, so it means something only after a true return.
	 */
	void check(float depth, float nx, float ny, float nz) {
		assertEquals(depth, c.getPenetrationDepth(), 1e-5f);
		c.getNormal(f);
		assertArrayEquals(new float[] { nx, ny, nz }, new float[] { f.x, f.y, f.z }, 1e-5f);
	}

	void position(float x, float y, float z) {
		c.getPosition(f);
		assertArrayEquals(new float[] { x, y, z }, new float[] { f.x, f.y, f.z }, 1e-5f);
	}

	@Test
	public void sphereSphere() {
		ContactDetectionAlgorithm a = new SphereSphereContactDetectionAlgorithm();
		// Centres 2.5 apart against radii 1 + 2 = 3 give depth 0.5.
		assertTrue(a.checkForContact(sphere(0, 0, 0, 1), sphere(0, 2.5f, 0, 2), c));
		check(0.5f, 0, 1, 0);
		position(0, 0.75f, 0); // between the surface points at y = 1 and y = 0.5
	}

	@Test
	public void planeSphere() {
		ContactDetectionAlgorithm a = new PlaneSphereContactDetectionAlgorithm();
		ContactPlane plane = new ContactPlane(new Float3(0, 2, 0), 2); // y <= 1
		// The sphere's bottom at 0.5 lies 0.5 under y = 1; the position is midway between the two,
		// y = 0.75.
		assertTrue(a.checkForContact(plane, sphere(3, 1.5f, 0, 1), c));
		check(0.5f, 0, 1, 0);
		position(3, 0.75f, 0);
		// The bottom at 1.1 stays above y = 1: no contact.
		assertFalse(a.checkForContact(plane, sphere(3, 2.1f, 0, 1), c));
	}

	@Test
	public void boxSphere() {
		ContactDetectionAlgorithm a = new BoxSphereContactDetectionAlgorithm();
		// The edge-2 box at (1, 0, 0) has its top face at y = 1; the sphere's bottom at 0.5 gives
		// depth 0.5, and unlike the sphere pairs the position lies on the box face.
		assertTrue(a.checkForContact(box(1, 0, 0, NONE, 2), sphere(1, 1.5f, 0, 1), c));
		check(0.5f, 0, 1, 0);
		position(1, 1, 0);
		assertFalse(a.checkForContact(box(1, 0, 0, NONE, 2), sphere(1, 2.1f, 0, 1), c));
		// a 4x2x2 box turned 90 degrees about Z stands 4 high
		ContactBox tall = new ContactBox(new Float3(), new Rotation().setFromAngles(0, 0, (float) Math.PI / 2),
				new Float3(4, 2, 2));
		// Its top is at y = 2 and the sphere's bottom at 1.5, so depth 0.5 with the position on
		// that top face.
		assertTrue(a.checkForContact(tall, sphere(0, 2.5f, 0, 1), c));
		check(0.5f, 0, 1, 0);
		position(0, 2, 0);
		// centre inside: pushed out through the nearest face
		assertTrue(a.checkForContact(box(0, 0, 0, NONE, 2), sphere(0.2f, 0.9f, 0.1f, 0.5f), c));
		// The centre is 0.1 below the top face, nearer than any other (x 0.8, z 0.9, bottom 1.9),
		// so depth = 0.1 + radius 0.5 = 0.6 along +y.
		check(0.6f, 0, 1, 0);
	}

	@Test
	public void boxPlane() {
		ContactDetectionAlgorithm a = new BoxPlaneContactDetectionAlgorithm();
		ContactPlane ground = new ContactPlane(new Float3(0, 1, 0), 0);
		Rotation tilt = new Rotation().setFromAngles(0, 0, (float) Math.PI / 4);
		// Half the diagonal of a unit square: the tilted cube's lowest edge hangs sqrt(0.5) ≈
		// 0.707 below its centre.
		float corner = (float) Math.sqrt(0.5);
		assertTrue(a.checkForContact(box(2, 0.6f, 0, tilt, 1), ground, c));
		// Centre at 0.6 puts that edge 0.107 under the plane; the normal points down, from box to
		// plane, and the position is the middle of that edge.
		check(corner - 0.6f, 0, -1, 0);
		position(2, 0.6f - corner, 0);
		// At 0.8 the edge is 0.093 above the plane.
		assertFalse(a.checkForContact(box(2, 0.8f, 0, tilt, 1), ground, c));
	}

	@Test
	public void boxBox() {
		ContactDetectionAlgorithm a = new BoxBoxContactDetectionAlgorithm();
		assertTrue(a.checkForContact(box(0, 0, 0, NONE, 2), box(1.5f, 0.2f, 0.1f, NONE, 2), c));
		// Overlap along x is 1 - 0.5 = 0.5, less than along y (1.8) or z (1.9), so x is the
		// contact axis; the normal's sign follows the side the second box lies on.
		check(0.5f, 1, 0, 0);
		assertTrue(a.checkForContact(box(0, 0, 0, NONE, 2), box(-1.5f, 0.2f, 0.1f, NONE, 2), c));
		check(0.5f, -1, 0, 0);
		// box2 turned 45 degrees about Z reaches x = 2.2 - sqrt(2)
		Rotation z45 = new Rotation().setFromAngles(0, 0, (float) Math.PI / 4);
		assertTrue(a.checkForContact(box(0, 0, 0, NONE, 2), box(2.2f, 0, 0, z45, 2), c));
		// Depth 1 - (2.2 - 1.414) ≈ 0.214.
		check(1 + (float) Math.sqrt(2) - 2.2f, 1, 0, 0);
		// a ridge along X under a ridge along Z: only the edge-edge axis Y separates them
		Rotation x45 = new Rotation().setFromAngles((float) Math.PI / 4, 0, 0);
		// Each ridge reaches sqrt(0.5) ≈ 0.707 along y, 1.414 together: at 1.6 apart they miss by
		// 0.186, at 1.3 they overlap by 0.114.
		assertFalse(a.checkForContact(box(0, 0, 0, x45, 1), box(0, 1.6f, 0, z45, 1), c));
		assertTrue(a.checkForContact(box(0, 0, 0, x45, 1), box(0, 1.3f, 0, z45, 1), c));
	}

	@Test
	public void algorithmsAreRegisteredInOneOrder() {
		int box = box(0, 0, 0, NONE, 1).typeCode, sphere = sphere(0, 0, 0, 1).typeCode;
		assertTrue(ContactDetectionAlgorithm.getAlgorithm(box, sphere) instanceof BoxSphereContactDetectionAlgorithm);
		// No algorithm is registered for the reversed pair of type codes.
		assertNull(ContactDetectionAlgorithm.getAlgorithm(sphere, box));
	}
}
