// Stand-in for the XXL library, written for this project from the way its code calls it.
package xxl.core.functions;

/**
 * A function object with up to two arguments of type P and a result of type R. A subclass
 * overrides the form it supports; the other forms throw UnsupportedOperationException.
 */
public abstract class Function<P, R> {

	/**
	 * Calls the function without arguments.
	 */
	public R invoke() {
		throw new UnsupportedOperationException("this function takes no call without arguments");
	}

	/**
	 * Calls the function with one argument.
	 */
	public R invoke(P argument) {
		throw new UnsupportedOperationException("this function takes no call with one argument");
	}

	/**
	 * Calls the function with two arguments.
	 */
	public R invoke(P argument0, P argument1) {
		throw new UnsupportedOperationException("this function takes no call with two arguments");
	}
}
