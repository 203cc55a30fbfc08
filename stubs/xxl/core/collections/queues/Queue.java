// Stand-in for the XXL library, written for this project from the way its code calls it.
package xxl.core.collections.queues;

/**
 * A queue of objects.
 */
public interface Queue {

	/**
	 * Adds the object to the queue.
	 */
	void enqueue(Object object);

	/**
	 * Removes and returns the next object.
	 *
	 * @throws java.util.NoSuchElementException if the queue is empty
	 */
	Object dequeue();

	/**
	 * Returns the number of objects in the queue.
	 */
	int size();
}
