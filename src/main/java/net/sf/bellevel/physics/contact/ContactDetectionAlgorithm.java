/*
 * Base for pairwise contact tests, plus a static registry keyed by an ordered pair of shape type
 * codes. The static block registers the built-in pairs at class initialization, and getAlgorithm
 * returns null for any pair without an entry or with a code beyond the table.
 */
package net.sf.bellevel.physics.contact;

/**
 * This class is the basic class for all contact detection algorithms.
 */
public abstract class ContactDetectionAlgorithm {

	private static ContactDetectionAlgorithm[][] algorithms = new ContactDetectionAlgorithm[0][0];

	static {
		// Order matters: each algorithm casts its first argument to the first type, so box then
		// sphere is found but sphere then box is not.
		registerAlgorithm(ContactSphere.class, ContactSphere.class, new SphereSphereContactDetectionAlgorithm());
		registerAlgorithm(ContactPlane.class, ContactSphere.class, new PlaneSphereContactDetectionAlgorithm());
		registerAlgorithm(ContactBox.class, ContactSphere.class, new BoxSphereContactDetectionAlgorithm());
		registerAlgorithm(ContactBox.class, ContactPlane.class, new BoxPlaneContactDetectionAlgorithm());
		registerAlgorithm(ContactBox.class, ContactBox.class, new BoxBoxContactDetectionAlgorithm());
	}
	
	public abstract boolean checkForContact(ContactObject firstObject, ContactObject secondObject, Contact contact);
	
	public static synchronized void registerAlgorithm(Class<? extends ContactObject> type1, Class<? extends ContactObject> type2, ContactDetectionAlgorithm algorithm) {
		Integer typeCode1 = ContactObject.getTypeCode(type1);
		Integer typeCode2 = ContactObject.getTypeCode(type2);
		if (typeCode1 >= algorithms.length || typeCode2 >= algorithms.length) {
			// Grows to a square of side max code + 1, e.g. codes 0 and 2 on an empty table give 3
			// by 3.
			ContactDetectionAlgorithm[][] newAlgorithms = new ContactDetectionAlgorithm[Math.max(typeCode1, typeCode2) + 1][Math.max(typeCode1, typeCode2) + 1];
			for (int i = 0; i < algorithms.length; i++) {
				System.arraycopy(algorithms[i], 0, newAlgorithms[i], 0, algorithms.length);
			}
			algorithms = newAlgorithms;
		}
		algorithms[typeCode1][typeCode2] = algorithm;
	}
	
	public static ContactDetectionAlgorithm getAlgorithm(int typeCode1, int typeCode2) {
		return typeCode1 < algorithms.length && typeCode2 < algorithms.length ? algorithms[typeCode1][typeCode2] : null;
	}

}
