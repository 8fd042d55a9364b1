/*
 * Plain JUnit tests for the shared value types: Rotation, checked through quaternions, 3×3 and 4×4
 * matrices, products, inversion and building from vectors; Float3 arithmetic; Int2 as a hash key;
 * Color.less; and ObjectPool reuse. Each expectation is worked out by hand from the inputs and
 * compared within the tolerance E, or exactly where the tolerance is 0.
 */
package net.sf.bellevel.common;

import static org.junit.Assert.*;

import java.util.HashMap;

import net.sf.bellevel.util.ObjectPool;

import org.junit.Test;

public class CommonTypesTest {
	static final float E = 1e-5f;

	/**
	 * Compares the components one by one, each within E.
	 */
	static void near(Float3 expected, Float3 actual) {
		assertEquals(expected.x, actual.x, E);
		assertEquals(expected.y, actual.y, E);
		assertEquals(expected.z, actual.z, E);
	}

	@Test
	public void rotation() {
		Rotation r = new Rotation().setFromAngles(0.3f, -0.7f, 1.1f);
		// The quaternion is written at offset 2 of a six-element array, and reading it back from
		// the same offset must give the four values unchanged.
		float[] q = r.getQuaternion(new float[6], 2);
		float[] back = new Rotation().setFromQuaternion(q, 2).getQuaternion(new float[4], 0);
		for (int i = 0; i < 4; i++)
			assertEquals(q[i + 2], back[i], 0f);
		// w, x, y, z order
		float[] qx = new Rotation().setFromAngles(0.4f, 0, 0).getQuaternion(new float[4], 0);
		// A rotation of 0.4 about x has half angle 0.2, so its quaternion is (cos 0.2, sin 0.2, 0,
		// 0).
		assertArrayEquals(new float[] { (float) Math.cos(0.2), (float) Math.sin(0.2), 0, 0 }, qx, E);

		Float3 v = new Float3(0.5f, -2f, 3f), w = r.tranform(new Float3(v));
		// A rotation keeps lengths, and inverseTranform undoes tranform.
		assertEquals(v.length(), w.length(), E);
		near(v, r.inverseTranform(new Float3(w)));

		// The 9s and 7s show what the 4×4 form writes. It is column-major with the rotation in
		// m[0..2], m[4..6] and m[8..10], it zeroes m[3], m[7] and m[11], and it leaves m[12..15]
		// untouched. The 3×3 form m3 is also column-major.
		float[] m = { 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 7, 7, 7, 7 }, m3 = r.getRotationMatrix(new float[9]);
		r.getRotationMatrix(m);
		near(w, new Float3(m[0] * v.x + m[4] * v.y + m[8] * v.z, m[1] * v.x + m[5] * v.y + m[9] * v.z,
				m[2] * v.x + m[6] * v.y + m[10] * v.z));
		assertArrayEquals(new float[] { 0, 0, 0, 7, 7, 7, 7 }, new float[] { m[3], m[7], m[11], m[12], m[13], m[14], m[15] }, 0f);
		near(w, new Float3(m3[0] * v.x + m3[3] * v.y + m3[6] * v.z, m3[1] * v.x + m3[4] * v.y + m3[7] * v.z,
				m3[2] * v.x + m3[5] * v.y + m3[8] * v.z));
		// The inverse matrix must equal the transpose of m3.
		float[] inv = r.getInverseRotationMatrix(new float[9]);
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++)
				assertEquals(m3[3 * i + j], inv[3 * j + i], E);

		// setToProduct(a, b) applies b first; the first argument may be the result
		Rotation a = new Rotation().setFromAngles(0.9f, 0, 0), b = new Rotation().setFromAngles(0, 0, 1.2f);
		Float3 ab = a.tranform(b.tranform(new Float3(v)));
		near(ab, new Rotation().setToProduct(a, b).tranform(new Float3(v)));
		Rotation ra = new Rotation(a);
		// Here the result is also the first argument, and the product must still apply b first.
		near(ab, ra.setToProduct(ra, b).tranform(new Float3(v)));

		// invert works on a copy here, so r itself is unchanged.
		near(v, new Rotation(r).invert().tranform(new Float3(w)));

		// setFromVectors: +Z to back, +Y as near to up as it can be (all quaternion branches)
		float[][] cases = { { 1, 0.5f, 2, 0.2f, 1, 0 }, { 0, 0, -1, 0, 1, 0 }, { 0, 0, -1, 0, -1, 0 },
				{ 0, 0, 1, 0, -1, 0 }, { -3, 1, 0.5f, 0, 1, 0.3f } };
		for (float[] c : cases) {
			// The cases cover back along -Z with up +Y or -Y, back along +Z with up -Y, and
			// unnormalised, skewed inputs. Together they reach each branch of the quaternion
			// construction.
			Float3 bk = new Float3(c[0], c[1], c[2]), up = new Float3(c[3], c[4], c[5]);
			Rotation s = new Rotation().setFromVectors(bk, up);
			Float3 z = new Float3(bk).normalize();
			near(z, s.tranform(new Float3(0, 0, 1)));
			// The expected y axis is up with its component along z removed, then normalised: up -
			// (up·z)z.
			near(new Float3(z).multiply(-up.dot(z)).add(up).normalize(), s.tranform(new Float3(0, 1, 0)));
		}

		// the game's camera pitch of -0.05 looks slightly down
		Float3 forward = new Rotation().setFromAngles(-0.05f, 0, 0).tranform(new Float3(0, 0, -1));
		// A pitch of -0.05 about x turns (0,0,-1) into (0, -sin 0.05, -cos 0.05), pointing below
		// the horizon.
		near(new Float3(0, (float) -Math.sin(0.05), (float) -Math.cos(0.05)), forward);
	}

	@Test
	public void rotationProductIntoItsSecondArgument() {
		// "Either may be this rotation": r.setToProduct(a, r) must give a * r, not a * a
		Rotation a = new Rotation().setFromAngles(0.9f, 0, 0), b = new Rotation().setFromAngles(0, 0, 1.2f);
		Float3 v = new Float3(0.5f, -2f, 3f), ab = a.tranform(b.tranform(new Float3(v)));
		// b is both the second argument and the result, so the product must use b's value from
		// before the call.
		near(ab, b.setToProduct(a, b).tranform(v));
	}

	@Test
	public void float3() {
		Float3 v = new Float3(3, 0, -4);
		// Normalising (3,0,-4) divides by its length of 5, giving (0.6, 0, -0.8) in the same
		// instance.
		assertSame(v, v.normalize());
		assertEquals(1f, v.length(), E);
		near(new Float3(0.6f, 0, -0.8f), v);
		// Normalising a zero vector must leave it equal to a zero vector.
		assertEquals(new Float3(), new Float3().normalize());
		near(new Float3(-1, 4, 2), new Float3(1, 2, 3).subtract(new Float3(2, -2, 1)));
		assertEquals(-8f, new Float3(1, 2, 3).dot(new Float3(2, -2, -2)), 0f);
		Float3 a = new Float3(1, 2, 3), b = new Float3(-2, 0.5f, 4), axb = new Float3(6.5f, -10, 4.5f);
		// (1,2,3)×(-2,0.5,4) = (2·4 − 3·0.5, 3·(−2) − 1·4, 1·0.5 − 2·(−2)) = (6.5, −10, 4.5). The
		// second call shows the result can also be the second argument.
		near(axb, new Float3(a).setToCross(a, b));
		Float3 b2 = new Float3(b);
		near(axb, b2.setToCross(a, b2));
	}

	@Test
	public void int2() {
		HashMap<Int2, String> map = new HashMap<Int2, String>();
		map.put(new Int2(1, 2), "a");
		// Keys match by value, and component order matters, so (2,1) is not found.
		assertEquals("a", map.get(new Int2(1, 2)));
		assertNull(map.get(new Int2(2, 1)));
	}

	@Test
	public void colorLess() {
		Color black = new Color(0, 0, 0, 1);
		// These cases show that less is false when colours are equal or differ only in alpha, and
		// true when any one of red, green or blue is below the other colour's.
		assertFalse(new Color(0, 0, 0, 0.5f).less(black));
		assertFalse(black.less(black));
		assertTrue(new Color(-0.01f, 0.5f, 0.5f).less(black));
		assertTrue(new Color(0.5f, -0.01f, 0.5f).less(black));
		assertTrue(new Color(0.5f, 0.5f, -0.01f).less(black));
	}

	public static class Counted {
		/**
		 * A shared static counter of constructor calls lets the pool test tell a reused object
		 * from a new one.
		 */
		static int created;

		public Counted() {
			created++;
		}
	}

	@Test
	public void objectPool() {
		ObjectPool<Counted> pool = new ObjectPool<Counted>(Counted.class);
		Counted a = pool.allocate(), b = pool.allocate();
		assertNotSame(a, b);
		// The count is read after the two allocations because the static counter carries over
		// between tests.
		int created = Counted.created;
		pool.reset();
		// After reset the pool hands back the same objects in allocation order without
		// constructing any; only a third allocation constructs one.
		assertSame(a, pool.allocate());
		assertSame(b, pool.allocate());
		assertEquals(created, Counted.created);
		pool.allocate();
		assertEquals(created + 1, Counted.created);
	}
}
