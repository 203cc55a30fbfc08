// Stand-in for the XXL library, written for this project from the way its code calls it.
package xxl.core.cursors.mappers;

import java.util.Iterator;

import xxl.core.cursors.AbstractCursor;
import xxl.core.functions.Function;

/**
 * An iterator over the results of a one-argument function applied to each element of the given
 * iterators: all elements of the first iterator, then those of the second, and so on. Elements are
 * mapped one at a time as next is called.
 */
public class Mapper<I, E> extends AbstractCursor<E> {

	protected Function<? super I, ? extends E> function;

	protected Iterator<? extends I>[] iterators;

	/** Index of the iterator the next element comes from. */
	protected int current = 0;

	/**
	 * @param function its invoke(Object) maps one element
	 * @param iterators the iterators whose elements are mapped, in this order
	 */
	@SafeVarargs
	public Mapper(Function<? super I, ? extends E> function, Iterator<? extends I>... iterators) {
		this.function = function;
		this.iterators = iterators;
	}

	protected boolean hasNextObject() {
		while (current < iterators.length) {
			if (iterators[current].hasNext())
				return true;
			current++;
		}
		return false;
	}

	protected E nextObject() {
		return function.invoke(iterators[current].next());
	}
}
