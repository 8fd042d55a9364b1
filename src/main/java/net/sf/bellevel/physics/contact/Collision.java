/*
 * Holds one collision record of two object indices, a time and a position; initialize overwrites
 * all four, so an instance can be reused.
 */
package net.sf.bellevel.physics.contact;

import net.sf.bellevel.common.Float3;

public class Collision {

	private int firstObject;
	private int secondObject;
	private float time;
	private Float3 position = new Float3();

	public int getFirstObject() {
		return firstObject;
	}

	public int getSecondObject() {
		return secondObject;
	}

	public float getTime() {
		return time;
	}

	/**
	 * Copies into the caller's vector rather than exposing the stored one.
	 */
	public Float3 getPosition(Float3 position) {
		position.set(this.position);
		return position;
	}
	
	public void initialize(int firstObject, int secondObject,
			float time, Float3 position) {
		this.firstObject = firstObject;
		this.secondObject = secondObject;
		this.time = time;
		this.position.set(position);
	}

}
