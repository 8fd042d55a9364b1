package net.sf.bellevel.physics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;

import net.sf.bellevel.common.Float3;
import net.sf.bellevel.common.Rotation;
import net.sf.bellevel.physics.contact.Collision;
import net.sf.bellevel.physics.contact.Contact;
import net.sf.bellevel.physics.contact.ContactDetectionAlgorithm;
import net.sf.bellevel.physics.contact.ContactObject;

/**
 * A set of ContactObjects, each bound to a body of a BodySet (or to none, when it stays where it
 * was placed). For a state, every object is moved to its body's pose and each pair of objects with
 * a registered ContactDetectionAlgorithm is tested. The contacts found come from the state's
 * contact pool; the objects' indices are the order in which they were added.
 */
public class ContactSet {
	private final ArrayList<ContactObject> objects = new ArrayList<ContactObject>();
	private final ArrayList<BodySet> bodySets = new ArrayList<BodySet>();
	private final ArrayList<Integer> bodyIndices = new ArrayList<Integer>();
	private final IdentityHashMap<State, ArrayList<Contact>> stateContacts = new IdentityHashMap<State, ArrayList<Contact>>();
	private final ArrayList<Collision> collisions = new ArrayList<Collision>();
	private HashSet<Long> touching = new HashSet<Long>();
	private HashSet<Long> nowTouching = new HashSet<Long>();
	private ContactObject[] moved = new ContactObject[0];
	private ArrayList<Contact> lastContacts;
	private final Float3 position = new Float3();
	private final Rotation rotation = new Rotation();

	/**
	 * Sorts contacts by increasing gap, that is by decreasing penetration depth.
	 */
	private static final Comparator<Contact> BY_GAP = new Comparator<Contact>() {
		public int compare(Contact a, Contact b) {
			return Float.compare(b.getPenetrationDepth(), a.getPenetrationDepth());
		}
	};

	/**
	 * Adds an object bound to a body; bodySet may be null for an object that does not move.
	 */
	public void addObject(ContactObject object, BodySet bodySet, int bodyIndex) {
		objects.add(object);
		bodySets.add(bodySet);
		bodyIndices.add(bodyIndex);
	}

	public BodySet getBodySetObjectBoundTo(int objectIndex) {
		return bodySets.get(objectIndex);
	}

	public int getBodyIndexObjectBoundTo(int objectIndex) {
		return bodyIndices.get(objectIndex);
	}

	/**
	 * The collisions recorded since the start of the current frame.
	 */
	public List<Collision> getCollisions() {
		return collisions;
	}

	/**
	 * Called by the PhysicsStage at the start of each frame: the collisions of the previous frame
	 * are dropped.
	 */
	void initializeCollisionDetection(State state) {
		collisions.clear();
	}

	/**
	 * Finds the contacts in a state, in order of increasing gap.
	 */
	void findContacts(State state) {
		ArrayList<Contact> contacts = stateContacts.get(state);
		if (contacts == null)
			stateContacts.put(state, contacts = new ArrayList<Contact>());
		contacts.clear();
		lastContacts = contacts;
		int n = objects.size();
		if (moved.length < n)
			moved = new ContactObject[n];
		ContactObject[] moved = this.moved;
		for (int i = 0; i < n; i++) {
			BodySet bodies = bodySets.get(i);
			int index = bodyIndices.get(i);
			moved[i] = bodies == null ? objects.get(i) : objects.get(i).transform(
					bodies.getBodyRotationInState(index, rotation, state),
					bodies.getBodyPositionInState(index, position, state));
		}
		for (int i = 0; i < n; i++) {
			for (int j = i + 1; j < n; j++) {
				// Algorithms are registered for one order of the two types only.
				int first = i, second = j;
				ContactDetectionAlgorithm algorithm = ContactDetectionAlgorithm.getAlgorithm(moved[i].typeCode, moved[j].typeCode);
				if (algorithm == null) {
					first = j;
					second = i;
					algorithm = ContactDetectionAlgorithm.getAlgorithm(moved[j].typeCode, moved[i].typeCode);
				}
				if (algorithm != null) {
					Contact contact = state.contactPool.allocate();
					if (algorithm.checkForContact(moved[first], moved[second], contact)) {
						contact.setObjects(first, second);
						contacts.add(contact);
					}
				}
			}
		}
		Collections.sort(contacts, BY_GAP);
	}

	/**
	 * The contacts found by the last findContacts for this state.
	 */
	public List<Contact> getContactsInState(State state) {
		ArrayList<Contact> contacts = stateContacts.get(state);
		return contacts == null ? Collections.<Contact>emptyList() : contacts;
	}

	/**
	 * Fills the list that the stage records for this set with the contacts found last.
	 */
	void setContacts(List<Contact> list) {
		list.clear();
		list.addAll(lastContacts);
	}

	/**
	 * Records a Collision for each pair that touches in this state but did not in the state
	 * recorded before it.
	 */
	void recordCollisions(State state) {
		nowTouching.clear();
		for (Contact contact : getContactsInState(state)) {
			long pair = ((long) contact.getFirstObject() << 32) | contact.getSecondObject();
			if (nowTouching.add(pair) && !touching.contains(pair)) {
				Collision collision = new Collision();
				collision.initialize(contact.getFirstObject(), contact.getSecondObject(), state.time,
						contact.getPosition(position));
				collisions.add(collision);
			}
		}
		HashSet<Long> swap = touching;
		touching = nowTouching;
		nowTouching = swap;
	}
}
