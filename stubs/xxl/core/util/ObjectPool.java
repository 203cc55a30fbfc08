// Stand-in for the XXL library, written for this project from the way its code calls it.
package xxl.core.util;

import java.util.ArrayList;

import xxl.core.functions.Function;

/**
 * Keeps released objects for reuse, so that a caller can recycle objects such as arrays instead of
 * allocating new ones. Threads may share a pool.
 */
public class ObjectPool {

	protected Function<?, ?> factory;

	protected int size;

	protected ArrayList<Object> free;

	/**
	 * @param factory its invoke() makes a new object when no released one is at hand
	 * @param size the most released objects the pool keeps; a release into a full pool is dropped
	 */
	public ObjectPool(Function<?, ?> factory, int size) {
		this.factory = factory;
		this.size = size;
		this.free = new ArrayList<Object>();
	}

	/**
	 * Returns the object released last, or a new object from the factory if none is kept.
	 */
	public Object getObject() {
		synchronized (this) {
			if (!free.isEmpty())
				return free.remove(free.size() - 1);
		}
		return factory.invoke();
	}

	/**
	 * Hands an object back to the pool; the caller must not use it afterwards. Null is ignored.
	 */
	public synchronized void releaseObject(Object object) {
		if (object != null && free.size() < size)
			free.add(object);
	}
}
