package net.sf.bellevel.util;

import java.util.ArrayList;

/**
 * Hands out reusable instances of one class. Every instance handed out since the last reset is
 * taken back by reset(), so it may be handed out again.
 */
public class ObjectPool<T> {
	private final Class<T> type;
	private final ArrayList<T> objects = new ArrayList<T>();
	private int used;

	public ObjectPool(Class<T> type) {
		this.type = type;
	}

	/**
	 * Returns a free instance, creating one with the class's no-argument constructor when none is
	 * free. Its fields keep the values of its last use.
	 */
	public T allocate() {
		if (used == objects.size()) {
			try {
				objects.add(type.getDeclaredConstructor().newInstance());
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		return objects.get(used++);
	}

	public void reset() {
		used = 0;
	}
}
