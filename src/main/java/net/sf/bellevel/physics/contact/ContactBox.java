/*
 * Box shape for contact tests, holding center, rotation, full edge lengths and a bounding-sphere
 * radius; transform places it under another rotation and translation.
 */
package net.sf.bellevel.physics.contact;

import android.util.FloatMath;

import net.sf.bellevel.common.Float3;
import net.sf.bellevel.common.Rotation;

public class ContactBox extends ContactObject {

	private float x;
	private float y;
	private float z;
	private Rotation rotation;
	private float xsize;
	private float ysize;
	private float zsize;
	private float diagonal;
	private ContactBox transformed;
	private Float3 temp;

	private ContactBox() {
	}

	public ContactBox(Float3 position, Rotation rotation, Float3 size) {
		this.x = position.x;
		this.y = position.y;
		this.z = position.z;
		this.rotation = new Rotation(rotation);
		this.xsize = size.x;
		this.ysize = size.y;
		this.zsize = size.z;
		// Half the space diagonal, the radius of the sphere through all corners; sizes 2, 2, 1
		// give 0.5*3 = 1.5.
		diagonal = 0.5f*FloatMath.sqrt(xsize*xsize + ysize*ysize + zsize*zsize);
	}

	public Float3 getCenter(Float3 f) {
		f.x = x;
		f.y = y;
		f.z = z;
		return f;
	}

	public Rotation getRotation(Rotation r) {
		r.set(rotation);
		return r;
	}

	public Float3 getSize(Float3 f) {
		f.set(xsize, ysize, zsize);
		return f;
	}

	@Override
	public float getBoundingSphere(Float3 center) {
		center.set(x, y, z);
		return diagonal;
	}

	@Override
	public ContactBox transform(Rotation rotation, Float3 translation) {
		// One transformed box is created on first use and overwritten by every later call, so
		// callers must not keep the returned box across calls.
		if (transformed == null) {
			transformed = new ContactBox();
			temp = new Float3();
			transformed.xsize = xsize;
			transformed.ysize = ysize;
			transformed.zsize = zsize;
			transformed.diagonal = diagonal;
			transformed.rotation = new Rotation();
		}

		temp.set(x, y, z);
		rotation.tranform(temp);
		transformed.x = temp.x + translation.x;
		transformed.y = temp.y + translation.y;
		transformed.z = temp.z + translation.z;
		// Applied rotation composed with the box's own, matching the center being rotated before
		// it is translated.
		transformed.rotation.setToProduct(rotation, this.rotation);

		return transformed;
	}

}
