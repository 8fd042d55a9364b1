/*
 * Checks PhysicsStage by building small worlds of body sets, forces and contact sets and stepping
 * them with frame(), which passes the running time and a fixed step of 0.02 s and then advances
 * the time. JUnit makes a new instance for each test, so every test starts from an empty stage at
 * time 0. Results are read back through the body sets' getters after stepping. Forces written
 * inline as anonymous classes read the integration state handed to applyForce and push bodies or
 * record contacts through it.
 */
package net.sf.bellevel.physics;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import net.sf.bellevel.common.Float3;
import net.sf.bellevel.common.Rotation;
import net.sf.bellevel.physics.contact.*;

import org.junit.Test;

public class PhysicsStageTest {
	final PhysicsStage stage = new PhysicsStage();
	/**
	 * Scratch vector the getters fill; each assertion reads it straight after the call that filled
	 * it.
	 */
	final Float3 f = new Float3();
	float time;

	void frame() {
		// A fixed step of 0.02 s, so 50 frames make one second.
		stage.execute(time, 0.02f, null);
		time += 0.02f;
	}

	@Test
	public void bodiesFallUnderGravity() {
		RigidBodySet rigid = new RigidBodySet(2);
		// Body 1 gets mass 2 while body 0 keeps its default, so the assertions check that both
		// fall alike.
		rigid.setBodyMass(1, 2);
		ParticleSet particle = new ParticleSet(1);
		stage.addBodySet(rigid);
		stage.addBodySet(particle);
		stage.addForce(new GravityForce(new Float3(0, -9.8f, 0), stage));
		for (int i = 0; i < 50; i++)
			frame();
		// 50 frames are 1 s: y = -9.8 * 1² / 2 = -4.9 and v = -9.8, for a rigid body and a
		// particle alike.
		assertEquals(-4.9f, rigid.getBodyPosition(0, f).y, 1e-3f);
		assertEquals(-4.9f, rigid.getBodyPosition(1, f).y, 1e-3f);
		assertEquals(-9.8f, rigid.getBodyVelocity(1, f).y, 1e-3f);
		assertEquals(-4.9f, particle.getBodyPosition(0, f).y, 1e-3f);
	}

	/** x'' = -4x from x = 1 at rest, for 3 s in frames of dt; returns the error against cos(2t). */
	float springError(float tolerance, float dt) {
		final ParticleSet p = new ParticleSet(1);
		p.setBodyPosition(0, new Float3(1, 0, 0));
		PhysicsStage s = new PhysicsStage();
		s.setErrorTolerance(tolerance);
		s.addBodySet(p);
		s.addForce(new Force() {
			@Override
			public void applyForce(State state) {
				// Reads the position from the state being integrated rather than the stored one,
				// so the force follows each evaluation the stage makes within a step.
				p.applyForce(0, p.getBodyPositionInState(0, f, state).multiply(-4), state);
			}
		});
		// Math.round(3 / dt) frames cover 3 s: one frame for dt = 3, 150 for dt = 0.02; the time
		// argument is 3 on every call.
		for (int i = Math.round(3 / dt); i > 0; i--)
			s.execute(3, dt, null);
		// At t = 3 the exact position is cos(2 * 3) = cos(6).
		return Math.abs(p.getBodyPosition(0, f).x - (float) Math.cos(6));
	}

	@Test
	public void stepControlKeepsTheErrorWithinTolerance() {
		// Each case allows three times the tolerance it sets; the first two take the whole 3 s in
		// one frame, the last in 150 short ones.
		assertEquals(0, springError(1e-3f, 3), 3e-3f); // one frame of 3 s, almost a period
		assertEquals(0, springError(1e-5f, 3), 3e-5f);
		assertEquals(0, springError(1e-5f, 0.02f), 3e-5f);
	}

	@Test(expected = IllegalStateException.class)
	public void addingBodiesWhileExecutingThrows() {
		// Adding before execution is allowed; only the force's add during execute is expected to
		// throw.
		stage.addBodySet(new ParticleSet(1));
		stage.addForce(new Force() {
			@Override
			public void applyForce(State state) {
				stage.addBodySet(new ParticleSet(1));
			}
		});
		frame();
	}

	/**
	 * Object indices follow the order of addObject calls: 0 is the moving body, 1 the fixed shape,
	 * which gets stiffness 1 and no dissipation.
	 */
	void contactForce(ContactSet contacts, float stiffness, float dissipation) {
		ContactForce force = new ContactForce(contacts);
		force.setObjectStiffness(0, stiffness);
		force.setObjectDissipation(0, dissipation);
		force.setObjectFriction(0, 0.5f);
		force.setObjectStiffness(1, 1);
		force.setObjectFriction(1, 0.5f);
		stage.addContactSet(contacts);
		stage.addForce(force);
	}

	/** A unit box at height y above the plane y = 0, under gravity. */
	RigidBodySet boxOverPlane(float y, ContactSet contacts, float stiffness, float dissipation) {
		RigidBodySet box = new RigidBodySet(1);
		box.setBodyPosition(0, new Float3(0, y, 0));
		// A cube of edge 1 centred on its body, so its bottom face reaches the plane when the
		// body's y falls to 0.5.
		contacts.addObject(new ContactBox(new Float3(), new Rotation(), new Float3(1, 1, 1)), box, 0);
		// The plane is given no body set.
		contacts.addObject(new ContactPlane(new Float3(0, 1, 0), 0), null, 0);
		stage.addBodySet(box);
		contactForce(contacts, stiffness, dissipation);
		stage.addForce(new GravityForce(new Float3(0, -9.8f, 0), stage));
		return box;
	}

	@Test
	public void boxComesToRestOnPlane() {
		ContactSet contacts = new ContactSet();
		RigidBodySet box = boxOverPlane(1, contacts, 1000, 3);
		int collisionFrame = -1, touchFrame = -1;
		for (int i = 0; i < 150; i++) {
			frame();
			float y = box.getBodyPosition(0, f).y;
			// First frame with the bottom face at or under the plane; from then on the box must
			// never rise above it, so no bounce.
			if (touchFrame < 0 && y <= 0.5f)
				touchFrame = i;
			if (touchFrame >= 0)
				assertTrue("left the plane at frame " + i, y <= 0.5f);
			List<Collision> collisions = contacts.getCollisions();
			// Collisions must show up in exactly one frame, the touching one, as the single pair
			// box (object 0) then plane (object 1).
			if (!collisions.isEmpty()) {
				assertEquals("more than one collision", -1, collisionFrame);
				collisionFrame = i;
				assertEquals(1, collisions.size());
				assertEquals(0, collisions.get(0).getFirstObject());
				assertEquals(1, collisions.get(0).getSecondObject());
			}
		}
		// i = 15 is the 16th frame, t = 0.32 s, the first past sqrt(2 * 0.5 / 9.8) = 0.319 s;
		// after 15 frames (0.30 s) the box has fallen only 0.44 m.
		assertEquals(15, touchFrame); // free fall of 0.5 m takes 0.319 s
		assertEquals(touchFrame, collisionFrame);
		// After 150 frames (3 s) the box must rest with its centre within 0.02 of 0.5 and speed
		// under 1e-3.
		assertEquals(0.5f, box.getBodyPosition(0, f).y, 0.02f);
		assertEquals(0, box.getBodyVelocity(0, f).length(), 1e-3f);
	}

	@Test
	public void boxExactlyTouchingPlaneStaysFinite() {
		// Starts with the bottom face exactly on the plane; the centre must stay within 0.02 of
		// 0.5 in each of 50 frames.
		RigidBodySet box = boxOverPlane(0.5f, new ContactSet(), 2000, 4);
		for (int i = 0; i < 50; i++) {
			frame();
			assertEquals("frame " + i, 0.5f, box.getBodyPosition(0, f).y, 0.02f);
		}
	}

	@Test
	public void sphereAddedBeforeBoxIsPushedOut() {
		ParticleSet sphere = new ParticleSet(1);
		// Radius 0.5 at y = 1.4 reaches down to 0.9, 0.1 into the top face (y = 1) of the edge-2
		// box at the origin.
		sphere.setBodyPosition(0, new Float3(0, 1.4f, 0));
		ContactSet contacts = new ContactSet();
		contacts.addObject(new ContactSphere(new Float3(), 0.5f), sphere, 0);
		contacts.addObject(new ContactBox(new Float3(), new Rotation(), new Float3(2, 2, 2)), null, 0);
		stage.addBodySet(sphere);
		contactForce(contacts, 100, 1);
		frame();
		assertEquals(1, contacts.getCollisions().size());
		// Although the sphere was added first, the pair is reported box first (object 1), sphere
		// second.
		assertEquals(1, contacts.getCollisions().get(0).getFirstObject());
		assertEquals(0, contacts.getCollisions().get(0).getSecondObject());
		for (int i = 0; i < 25; i++)
			frame();
		// No gravity acts, so after 26 frames the contact force alone has pushed the sphere up and
		// clear: y > 1.5 puts its bottom above the box top.
		assertTrue(sphere.getBodyVelocity(0, f).y > 0.1f);
		assertTrue(sphere.getBodyPosition(0, f).y > 1.5f);
	}

	@Test
	public void recordedContactsAreInOrderOfIncreasingGap() {
		ParticleSet spheres = new ParticleSet(2);
		spheres.setBodyPosition(0, new Float3(0, 0.3f, 0));
		// Sphere 0 sinks 0.2 into the plane y = 0, sphere 1 sinks 0.4, and the two, about 3.007
		// apart, have a gap of about 2.007.
		spheres.setBodyPosition(1, new Float3(3, 0.1f, 0));
		ContactSet contacts = new ContactSet();
		contacts.addObject(new ContactSphere(new Float3(), 0.5f), spheres, 0);
		contacts.addObject(new ContactSphere(new Float3(), 0.5f), spheres, 1);
		contacts.addObject(new ContactPlane(new Float3(0, 1, 0), 0), null, 0);
		stage.addBodySet(spheres);
		// Only contacts are added, with no contact force or gravity, so the spheres stay put and
		// the force below just records.
		stage.addContactSet(contacts);
		final ArrayList<float[]> recorded = new ArrayList<float[]>();
		stage.addForce(new Force() {
			@Override
			public void applyForce(State state) {
				// Index 0 is the first contact set added; the list is copied only when non-empty,
				// so recorded keeps the last non-empty one seen over both frames.
				List<Contact> list = state.contacts.get(0);
				if (!list.isEmpty()) {
					recorded.clear();
					for (Contact c : list)
						recorded.add(new float[] { c.getPenetrationDepth(), c.getFirstObject(), c.getSecondObject() });
				}
			}
		});
		frame();
		frame();
		assertEquals(3, recorded.size());
		// Deepest first: the plane (object 2) against sphere 1 at 0.4, then against sphere 0 at
		// 0.2; the sphere pair comes last with a negative depth, its gap.
		assertArrayEquals(new float[] { 0.4f, 2, 1 }, recorded.get(0), 1e-5f);
		assertArrayEquals(new float[] { 0.2f, 2, 0 }, recorded.get(1), 1e-5f);
		assertEquals(0, recorded.get(2)[1], 0f);
		assertTrue(recorded.get(2)[0] < 0);
	}
}
