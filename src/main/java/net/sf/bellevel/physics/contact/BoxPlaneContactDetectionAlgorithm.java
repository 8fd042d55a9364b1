/*
 * Tests an oriented box against a plane and, on penetration, fills the contact with depth,
 * reversed plane normal and position. The plane normal is turned into the box frame, and the
 * corner lowest along it gives the depth. Every corner below the plane is then averaged, with its
 * depth as weight, and the point is turned back to world space.
 */
package net.sf.bellevel.physics.contact;

import net.sf.bellevel.common.Float3;
import net.sf.bellevel.common.Rotation;

public class BoxPlaneContactDetectionAlgorithm extends ContactDetectionAlgorithm {

	private Float3 temp = new Float3();
	private Rotation rotation = new Rotation();

	@Override
	public boolean checkForContact(ContactObject firstObject,
			ContactObject secondObject, Contact contact) {
		ContactBox box = (ContactBox)firstObject;
		ContactPlane plane = (ContactPlane)secondObject;
		Float3 f3 = temp;
		Rotation rotation = this.rotation;

		box.getSize(f3);
		float hx = 0.5f*f3.x;
		float hy = 0.5f*f3.y;
		float hz = 0.5f*f3.z;

		box.getCenter(f3);
		float cx = f3.x;
		float cy = f3.y;
		float cz = f3.z;

		box.getRotation(rotation);
		
		plane.getNormal(f3);
		// Offset minus the normal's projection of the center; subtracting a corner's local
		// projection from this yields that corner's depth below the plane.
		float d = plane.getOffset() - (f3.x*cx + f3.y*cy + f3.z*cz);
		rotation.inverseTranform(f3);

		float x = f3.x;
		float y = f3.y;
		float z = f3.z;

		// Sign flips make (hx, hy, hz) the corner lowest along the normal, so no other corner is
		// deeper.
		if (x > 0) hx = -hx;
		if (y > 0) hy = -hy;
		if (z > 0) hz = -hz;

		float ndepth = d - x*hx - y*hy - z*hz;
		if (ndepth < 0) return false;	// no penetration

		contact.setPenetrationDepth(ndepth);
		plane.getNormal(f3);
		f3.multiply(-1);
		contact.setNormal(f3);

		// obtain average contact point using all penetrating vertices
		float average_x = ndepth*hx, average_y = ndepth*hy, average_z = ndepth*hz;
		float total_depth = ndepth;

		// Each other corner flips some signs of (hx, hy, hz), using the same signs in its depth
		// and its weighted sum. Example: half size 1, center (0,0,0.5), plane z=0: the four bottom
		// corners each have depth 0.5, averaging to local (0,0,-1), world (0,0,-0.5).
		ndepth = d + x*hx - y*hy - z*hz;
		if (ndepth > 0) {
			average_x -= ndepth*hx; average_y += ndepth*hy; average_z += ndepth*hz;
			total_depth += ndepth;
		}

		ndepth = d - x*hx + y*hy - z*hz;
		if (ndepth > 0) {
			average_x += ndepth*hx; average_y -= ndepth*hy; average_z += ndepth*hz;
			total_depth += ndepth;
		}

		ndepth = d + x*hx + y*hy - z*hz;
		if (ndepth > 0) {
			average_x -= ndepth*hx; average_y -= ndepth*hy; average_z += ndepth*hz;
			total_depth += ndepth;
		}

		ndepth = d - x*hx - y*hy + z*hz;
		if (ndepth > 0) {
			average_x += ndepth*hx; average_y += ndepth*hy; average_z -= ndepth*hz;
			total_depth += ndepth;
		}

		ndepth = d + x*hx - y*hy + z*hz;
		if (ndepth > 0) {
			average_x -= ndepth*hx; average_y += ndepth*hy; average_z -= ndepth*hz;
			total_depth += ndepth;
		}

		ndepth = d - x*hx + y*hy + z*hz;
		if (ndepth > 0) {
			average_x += ndepth*hx; average_y -= ndepth*hy; average_z -= ndepth*hz;
			total_depth += ndepth;
		}

		ndepth = d + x*hx + y*hy + z*hz;
		if (ndepth > 0) {
			average_x -= ndepth*hx; average_y -= ndepth*hy; average_z -= ndepth*hz;
			total_depth += ndepth;
		}

		// Exactly touching: the deepest corner is the contact point.
		if (total_depth == 0) {
			average_x = hx; average_y = hy; average_z = hz; total_depth = 1;
		}
		float k = 1.0f/total_depth;
		f3.set(average_x*k, average_y*k, average_z*k);
		rotation.tranform(f3);
		f3.set(f3.x + cx, f3.y + cy, f3.z + cz);
		contact.setPosition(f3);
		
		return true;
	}

}
