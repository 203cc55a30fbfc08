// Stand-in for the XXL library, written for this project from the way its code calls it.
package xxl.core.relational.tuples;

/**
 * One row of a table.
 */
public interface Tuple {

	/**
	 * Returns the value in the given column, counted from 1 as in JDBC.
	 *
	 * @throws IndexOutOfBoundsException if there is no such column
	 */
	Object getObject(int column);
}
