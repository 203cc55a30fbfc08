package utils.indexstructure;

/**
 * Maps an object to a number, e.g. a stored case to its time stamp.
 */
public interface DoubleFunction<T> {

	double invoke(T t);
}
