/*
 * Raw iterator whose elements can also be pulled unboxed as primitive doubles through nextDouble.
 */
package pipes.data;

import java.util.Iterator;

public interface DoubleIterator extends Iterator {

	public abstract double nextDouble();

}
