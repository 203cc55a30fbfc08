// Stand-in for the XXL library, written for this project from the way its code calls it.
package xxl.core.collections.queues;

import java.util.NoSuchElementException;

/**
 * A first-in first-out queue in a growing circular array. It accepts null and its methods are
 * synchronized, so threads may share it.
 */
public class ArrayQueue implements Queue {

	protected Object[] elements = new Object[16];

	/** Index of the next object to dequeue. */
	protected int head = 0;

	protected int count = 0;

	public ArrayQueue() {
	}

	/**
	 * Readies the queue for use. The queue can be used from construction, so this does nothing.
	 */
	public void open() {
	}

	public synchronized void enqueue(Object object) {
		if (count == elements.length) {
			Object[] larger = new Object[elements.length * 2];
			for (int i = 0; i < count; i++)
				larger[i] = elements[(head + i) % elements.length];
			elements = larger;
			head = 0;
		}
		elements[(head + count) % elements.length] = object;
		count++;
	}

	public synchronized Object dequeue() {
		if (count == 0)
			throw new NoSuchElementException("the queue is empty");
		Object object = elements[head];
		elements[head] = null;
		head = (head + 1) % elements.length;
		count--;
		return object;
	}

	public synchronized int size() {
		return count;
	}
}
