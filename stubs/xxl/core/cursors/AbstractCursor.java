// Stand-in for the XXL library, written for this project from the way its code calls it.
package xxl.core.cursors;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator built on two methods a subclass provides: hasNextObject says whether there is
 * another element and nextObject returns it. hasNext asks hasNextObject at most once per element,
 * and once it has answered false the cursor stays at its end.
 */
public abstract class AbstractCursor<E> implements Iterator<E> {

	/** Whether hasNextObject has been asked since the last element was taken. */
	private boolean computed = false;

	/** The last answer of hasNextObject. */
	private boolean hasNext = false;

	/**
	 * Returns the next element; called only after hasNextObject has returned true.
	 */
	protected abstract E nextObject();

	/**
	 * Returns whether there is another element.
	 */
	protected abstract boolean hasNextObject();

	public boolean hasNext() {
		if (!computed) {
			hasNext = hasNextObject();
			computed = true;
		}
		return hasNext;
	}

	/**
	 * @throws NoSuchElementException if there is no further element
	 */
	public E next() {
		if (!hasNext())
			throw new NoSuchElementException();
		computed = false;
		return nextObject();
	}
}
