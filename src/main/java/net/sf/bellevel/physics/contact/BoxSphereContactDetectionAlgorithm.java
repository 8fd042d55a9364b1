package net.sf.bellevel.physics.contact;

import android.util.FloatMath;

import net.sf.bellevel.common.Float3;
import net.sf.bellevel.common.Rotation;

/**
 * Expects the box first. The second object is used only through getBoundingSphere, so any
 * ContactObject is treated as its bounding sphere.
 */
public class BoxSphereContactDetectionAlgorithm extends ContactDetectionAlgorithm {

	private Float3 temp1 = new Float3();
	private Float3 temp2 = new Float3();
	private Rotation rotation = new Rotation();

	@Override
	public boolean checkForContact(ContactObject firstObject,
			ContactObject secondObject, Contact contact) {
		ContactBox box = (ContactBox)firstObject;
		Float3 f3v1 = temp1;
		box.getSize(f3v1);
		float hx = 0.5f*f3v1.x;
		float hy = 0.5f*f3v1.y;
		float hz = 0.5f*f3v1.z;
		Float3 f3v2 = temp2;
		Rotation r = rotation;

		box.getCenter(f3v1);
		box.getRotation(r);
		float radius = secondObject.getBoundingSphere(f3v2);
		f3v2.subtract(f3v1);	// obtain center of sphere relative to box
		r.inverseTranform(f3v2);
		
		// obtain the point of the box closest to sphere center (this point will be used for contact point)
		float x = f3v2.x, y = f3v2.y, z = f3v2.z;
		// Clamping each coordinate to the half-extents gives the box point closest to the sphere
		// center, in the box frame.
		if (x > hx) x = hx;
		else if (x < -hx) x = -hx;
		if (y > hy) y = hy;
		else if (y < -hy) y = -hy;
		if (z > hz) z = hz;
		else if (z < -hz) z = -hz;

		// obtain vector from contact point to sphere position
		float dx = f3v2.x - x;
		float dy = f3v2.y - y;
		float dz = f3v2.z - z;
		// distance between sphere center and box (zero if the center is inside the box)
		float d = FloatMath.sqrt(dx*dx + dy*dy + dz*dz);
		// Exactly touching (d equal to radius) is not a contact.
		if (d >= radius) return false;		// no contact if distance between sphere and box surface is greater than radius
		// contact detected; put contact point to correct frame
		f3v2.set(x, y, z);
		r.tranform(f3v2);
		f3v2.add(f3v1);
		contact.setPosition(f3v2);
		// d is zero only when the center lies inside the box or on its surface. The contact point
		// is then the center itself.
		if (d == 0) {
			// sphere center lies inside the box, thus normal is computed as minimal space movement distance.
			dx = hx - Math.abs(x);
			dy = hy - Math.abs(y);
			dz = hz - Math.abs(z);
			// now find minimal value for each axis and use it as contact normal
			if (dx <= dy && dx <= dz) {
				// minimal movement along x axis
				contact.setPenetrationDepth(dx + radius);
				// A coordinate of exactly 0 picks the negative face.
				f3v2.set(x > 0 ? 1 : -1, 0, 0);
			}
			else if (dy <= dz) {
				// minimal movement along y axis
				contact.setPenetrationDepth(dy + radius);
				f3v2.set(0, y > 0 ? 1 : -1, 0);
			}
			else {
				// minimal movement along z axis
				contact.setPenetrationDepth(dz + radius);
				f3v2.set(0, 0, z > 0 ? 1 : -1);
			}
		}
		else {
			// sphere center is outside of box, normal points from contact point to sphere position
			contact.setPenetrationDepth(radius - d);
			f3v2.set(dx, dy, dz);
			f3v2.normalize();
		}

		// The normal points from the box toward the sphere center. It is rotated from the box
		// frame into world space.
		r.tranform(f3v2);
		contact.setNormal(f3v2);

		return true;
	}

}
