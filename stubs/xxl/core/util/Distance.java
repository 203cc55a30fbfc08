// Stand-in for the XXL library, written for this project from the way its code calls it.
package xxl.core.util;

/**
 * A distance between two objects of type T.
 */
public interface Distance<T> {

	/**
	 * Returns the distance between the two objects.
	 */
	double distance(T object1, T object2);
}
