package net.sf.bellevel.physics;

import java.util.ArrayList;

import net.sf.bellevel.physics.contact.Contact;
import net.sf.bellevel.util.ObjectPool;

/**
 * This class represents a simulation state for use in a PhysicsStage.
 */

public class State {
	/**
	 * The value of the state variables and their time derivatives.
	 */
	
	public float[] y;
	public float[] ydot;
	
	/**
	 * The total force on each of the degrees of freedom.
	 */
	
	public float[] force;
	
	/**
	 * The simulation time at this state.
	 */
	
	public float time;
	
	/**
	 * A list of all points of contact.  For each ContactSet, the contacts are listed in order of increasing gap size.
	 */
	
	public ArrayList<ArrayList<Contact>> contacts = new ArrayList<ArrayList<Contact>>();
	
	/**
	 * A pool for allocating Contacts.
	 */
	
	public ObjectPool<Contact> contactPool = new ObjectPool<Contact>(Contact.class);
	
	/**
	 * Initialize the state variable arrays.
	 * 
	 * @param qLength size of the array for the q values
	 * @param uLength size of the array for the u values
	 * @param collisionCount the number of ContactSets
	 */
	
	public void initialize(int qLength, int uLength, int collisionCount) {
		// Arrays are only ever grown, so after shrinking y may be longer than qLength+uLength;
		// callers use y.length as the state size.
		if (y == null || y.length < qLength+uLength) {
			y = new float[qLength+uLength];
			ydot = new float[qLength+uLength];
		}
		if (force == null || force.length < uLength)
			force = new float[uLength];
		// Contact lists are never removed, so with fewer ContactSets the extra lists remain.
		while (contacts.size() < collisionCount)
			contacts.add(new ArrayList<Contact>());
	}
}
