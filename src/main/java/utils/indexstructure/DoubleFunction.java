package utils.indexstructure;

import java.io.Serializable;

/**
 * Maps an object to a number, e.g. a stored case to its time stamp. Serializable, since the
 * classifiers that hold one are copied by serialization.
 */
public interface DoubleFunction<T> extends Serializable {

	/**
	 * remove(count, f) calls this once per stored entry, before sorting.
	 */
	double invoke(T t);
}
