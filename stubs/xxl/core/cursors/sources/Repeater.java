// Stand-in for the XXL library, written for this project from the way its code calls it.
package xxl.core.cursors.sources;

import java.util.Iterator;

/**
 * An endless iterator that returns the same object on every call of next, until update replaces
 * it. Threads may share it.
 */
public class Repeater<E> implements Iterator<E> {

	protected volatile E object;

	/**
	 * @param object the object to return
	 */
	public Repeater(E object) {
		this.object = object;
	}

	/**
	 * Always true.
	 */
	public boolean hasNext() {
		return true;
	}

	public E next() {
		return object;
	}

	/**
	 * Replaces the object that the following calls of next return.
	 */
	public void update(E object) {
		this.object = object;
	}
}
