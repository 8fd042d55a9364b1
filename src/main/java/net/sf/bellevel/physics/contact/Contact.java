/*
 * Result record filled by the detection algorithms, which write depth, normal and position; the
 * object indices are set separately through setObjects.
 */
package net.sf.bellevel.physics.contact;

import net.sf.bellevel.common.Float3;

public class Contact {

	private int firstObject;
	private int secondObject;
	/**
	 * Updated in place: setters copy values in and getters copy them into the caller's vector, so
	 * these vectors are never handed out.
	 */
	private final Float3 position = new Float3();
	private final Float3 normal = new Float3();
	private float penetrationDepth;

	public int getFirstObject() {
		return firstObject;
	}

	public int getSecondObject() {
		return secondObject;
	}

	public void setObjects(int firstObject, int secondObject) {
		this.firstObject = firstObject;
		this.secondObject = secondObject;
	}
	
	public Float3 getPosition(Float3 f) {
		f.set(position);
		return f;
	}

	public void setPosition(Float3 position) {
		this.position.set(position);
	}
	
	public Float3 getNormal(Float3 f) {
		f.set(normal);
		return f;
	}

	public void setNormal(Float3 normal) {
		this.normal.set(normal);
	}

	public float getPenetrationDepth() {
		return penetrationDepth;
	}

	public void setPenetrationDepth(float penetrationDepth) {
		this.penetrationDepth = penetrationDepth;
	}
	
}
