package net.sf.bellevel.physics.contact;

import net.sf.bellevel.common.Float3;
import net.sf.bellevel.common.Rotation;

/**
 * Separating-axis test between two oriented boxes, done in box1's frame. The scratch fields are
 * reused on every call, so concurrent calls on one instance would overwrite each other's values.
 */
public class BoxBoxContactDetectionAlgorithm extends ContactDetectionAlgorithm {

	private Float3 temp1 = new Float3();
	private Float3 temp2 = new Float3();
	private Rotation rotation = new Rotation();
	private Rotation rotation1 = new Rotation();
	private Rotation rotation2 = new Rotation();
	private float[] r = new float[9];
	private float[] rabs = new float[9];

	@Override
	public boolean checkForContact(ContactObject firstObject,
			ContactObject secondObject, Contact contact) {
		ContactBox box1 = (ContactBox)firstObject;
		ContactBox box2 = (ContactBox)secondObject;
		Rotation relative = rotation;
		Rotation r1 = rotation1;
		Rotation r2 = rotation2;
		Float3 f3v1 = temp1;
		Float3 f3v2 = temp2;

		box1.getRotation(r1);
		box2.getRotation(r2);
		r2.invert();
		relative.setToProduct(r2, r1);			// relative rotation between the frames of box1 and box2
		relative.getInverseRotationMatrix(r);	// obtain inverse rotation matrix (box1 -> box2)
		// Projected half-extents must be sums of non-negative terms, so the absolute values of the
		// relative rotation matrix are cached once.
		for (int i = 8; i >= 0; i--) {
			rabs[i] = Math.abs(r[i]);
		}

		// obtain positions of both boxes in box1 frame
		box1.getCenter(f3v1);
		box2.getCenter(f3v2);
		f3v2.subtract(f3v1);
		// From here on, dx, dy and dz are box2's center expressed in box1's frame.
		r1.inverseTranform(f3v2);			// this method brings box2 to box1 frame

		float dx = f3v2.x;
		float dy = f3v2.y;
		float dz = f3v2.z;

		box1.getSize(f3v1);
		float hx1 = 0.5f*f3v1.x;
		float hy1 = 0.5f*f3v1.y;
		float hz1 = 0.5f*f3v1.z;
		box2.getSize(f3v1);
		float hx2 = 0.5f*f3v1.x;
		float hy2 = 0.5f*f3v1.y;
		float hz2 = 0.5f*f3v1.z;

		// Only the six face axes update depth and normalp. Values 0-2 mean box1's x, y, z axes and
		// 3-5 mean box2's axes. The nine edge axes below can only reject.
		boolean result = true;
		float depth = 0;		// depth of penetration
		int normalp = 0;		// mark the axis of relative normal
		float r1size, r2size, l, sr;
		// extents of box2 projected on the axes of box1
		float maxx = 0, maxy = 0, maxz = 0;

		// standard separating axis theorem: project both boxes on a number of axes
		// (axes are: normals of the faces of both boxes and cross products of edge pairs, hence 6 + 9 = 15 candidate separating axes)

		r1size = rabs[0]*hx2 + rabs[3]*hy2 + rabs[6]*hz2;
		l = Math.abs(dx);
		if (l > hx1 + r1size) result = false;
		else {
			depth = hx1 + r1size - l;
			// Box2's extent along box1's x axis, kept for the contact point. If this axis already
			// separates the boxes, it stays 0.
			maxx = r1size;
		}

		r1size = rabs[1]*hx2 + rabs[4]*hy2 + rabs[7]*hz2;
		l = Math.abs(dy);
		if (result) {
			if (l > hy1 + r1size) result = false;
			else {
				sr = hy1 + r1size - l;
				// Strict comparison, so on a tie the earlier axis keeps the normal.
				if (sr < depth) {
					depth = sr;
					normalp = 1;
				}
				maxy = r1size;
			}
		}

		r1size = rabs[2]*hx2 + rabs[5]*hy2 + rabs[8]*hz2;
		l = Math.abs(dz);
		if (result) {
			if (l > hz1 + r1size) result = false;
			else {
				sr = hz1 + r1size - l;
				if (sr < depth) {
					depth = sr;
					normalp = 2;
				}
				maxz = r1size;
			}
		}

		float[] R = r;

		r1size = rabs[0]*hx1+rabs[1]*hy1+rabs[2]*hz1;		// dist of support function box1 in direction of first normal
		l = Math.abs(R[0]*dx + R[1]*dy + R[2]*dz);	// dist of support function box2 in same direction
		if (result) {
			if (l > r1size + hx2) result = false;
			else {
				sr = r1size + hx2 - l;
				if (sr < depth) {
					depth = sr;
					normalp = 3;
				}
			}
		}

		r1size = rabs[3]*hx1+rabs[4]*hy1+rabs[5]*hz1;		// dist of support function box1 in direction of second normal
		l = Math.abs(R[3]*dx + R[4]*dy + R[5]*dz);
		if (result) {
			if (l > r1size + hy2) result = false;
			else {
				sr = r1size + hy2 - l;
				if (sr < depth) {
					depth = sr;
					normalp = 4;
				}
			}
		}

		r1size = rabs[6]*hx1+rabs[7]*hy1+rabs[8]*hz1;		// dist of support function box1 in direction of third normal
		l = Math.abs(R[6]*dx + R[7]*dy + R[8]*dz);
		if (result) {
			if (l > r1size + hz2) result = false;
			else {
				sr = r1size + hz2 - l;
				if (sr < depth) {
					depth = sr;
					normalp = 5;
				}
			}
		}

		// Edge-pair axes only test for separation; they never change depth or the chosen normal.
		r1size = rabs[2]*hy1+rabs[1]*hz1;						// dist of support function box1 in direction of first edge	 		
		r2size = rabs[6]*hy2+rabs[3]*hz2;							// dist of support function box2 in same direction
		l = Math.abs(R[1]*dz-R[2]*dy);						// distance between center of two boxes on plane defined by two edges axes given;
		if (result)																// note that supports functions are normal to the axes (Y x Z --> X for example)
			if (l > r1size + r2size) result = false;						// so the size of the support regions are the sum of the sizes of both boxes
			
		r1size = rabs[5]*hy1+rabs[4]*hz1;
		r2size = rabs[6]*hx2+rabs[0]*hz2;		// dist of support function box2 in same direction
		l = Math.abs(R[4]*dz-R[5]*dy);
		if (result)
			if (l > r1size + r2size) result = false;

		r1size = rabs[8]*hy1+rabs[7]*hz1;
		r2size = rabs[3]*hx2+rabs[0]*hy2;		// dist of support function box2 in same direction
		l = Math.abs(R[7]*dz-R[8]*dy);
		if (result)
			if (l > r1size + r2size) result = false;

		r1size = rabs[2]*hx1+rabs[0]*hz1;
		r2size = rabs[7]*hy2+rabs[4]*hz2;		// dist of support function box2 in same direction
		l = Math.abs(R[2]*dx-R[0]*dz);
		if (result)
			if (l > r1size + r2size) result = false;

		r1size = rabs[5]*hx1+rabs[3]*hz1;
		r2size = rabs[7]*hx2+rabs[1]*hz2;		// dist of support function box2 in same direction
		l = Math.abs(R[5]*dx-R[3]*dz);
		if (result)
			if (l > r1size + r2size) result = false;

		r1size = rabs[8]*hx1+rabs[6]*hz1;
		r2size = rabs[4]*hx2+rabs[1]*hy2;		// dist of support function box2 in same direction
		l = Math.abs(R[8]*dx-R[6]*dz);
		if (result)
			if (l > r1size + r2size) result = false;

		r1size = rabs[1]*hx1+rabs[0]*hy1;
		r2size = rabs[8]*hy2+rabs[5]*hz2;		// dist of support function box2 in same direction
		l = Math.abs(R[0]*dy-R[1]*dx);
		if (result)
			if (l > r1size + r2size) result = false;

		r1size = rabs[4]*hx1+rabs[3]*hy1;
		r2size = rabs[8]*hx2+rabs[2]*hz2;		// dist of support function box2 in same direction
		l = Math.abs(R[3]*dy-R[4]*dx);
		if (result)
			if (l > r1size + r2size) result = false;

		r1size = rabs[7]*hx1+rabs[6]*hy1;
		r2size = rabs[5]*hx2+rabs[2]*hy2;		// dist of support function box2 in same direction
		l = Math.abs(R[6]*dy-R[7]*dx);
		if (result)
			if (l > r1size + r2size) result = false;

		if (result) {
			contact.setPenetrationDepth(depth);

			// The normal is flipped to point from box1 toward box2. On a face axis of box1, a zero
			// offset gives -1.
			switch(normalp) {
				case 0:
					f3v1.set(dx > 0 ? 1 : -1, 0, 0);
					break;
				case 1:
					f3v1.set(0, dy > 0 ? 1 : -1, 0);
					break;
				case 2:
					f3v1.set(0, 0, dz > 0 ? 1 : -1);
					break;
				case 3:
					f3v1.set(R[0], R[1], R[2]);
					if (R[0]*dx + R[1]*dy + R[2]*dz < 0) f3v1.multiply(-1);
					break;
				case 4:
					f3v1.set(R[3], R[4], R[5]);
					if (R[3]*dx + R[4]*dy + R[5]*dz < 0) f3v1.multiply(-1);
					break;
				case 5:
					f3v1.set(R[6], R[7], R[8]);
					if (R[6]*dx + R[7]*dy + R[8]*dz < 0) f3v1.multiply(-1);
					break;
			}
			// The normal was built in box1's frame; box1's rotation turns it into world space.
			r1.tranform(f3v1);
			contact.setNormal(f3v1);

			// Per axis, this is the midpoint between box1's face and box2's near extent, clamped
			// so it never crosses box1's center. For example, hx1=1, dx=1.5, maxx=1 gives
			// 0.5*(1+1.5-1)=0.75.
			if (dx > 0) f3v1.x = Math.max(0, 0.5f*(hx1 + dx - maxx));
			else f3v1.x = Math.min(0, 0.5f*(-hx1 + dx + maxx));
			
			if (dy > 0) f3v1.y = Math.max(0, 0.5f*(hy1 + dy - maxy));
			else f3v1.y = Math.min(0, 0.5f*(-hy1 + dy + maxy));
			
			if (dz > 0) f3v1.z = Math.max(0, 0.5f*(hz1 + dz - maxz));
			else f3v1.z = Math.min(0, 0.5f*(-hz1 + dz + maxz));

			// The point is in box1's frame; rotate it, then offset by box1's center.
			r1.tranform(f3v1);
			box1.getCenter(f3v2);
			f3v1.add(f3v2);
			contact.setPosition(f3v1);
		}

		return result;
	}

}
