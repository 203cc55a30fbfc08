// Stand-in for the XXL library, written for this project from the way its code calls it.
package xxl.core.math.functions;

/**
 * A function from the reals to the reals.
 */
public interface RealFunction {

	/**
	 * Returns the value of the function at x.
	 */
	double eval(double x);
}
