package clustering;

/**
 * The functions implementing this interface are used for computing a validity of
 * a computed clustering. This is required because the
 * clustering algorithm does not know if a cluster result is better if it has a greater
 * or lower validity.
 */

public interface FuzzyValidity {

	/**
	 * Returns the validity of the current clustering contained in the
	 * given <tt>state</tt>.
	 *
	 * @param state the state containing the clustering which should be evaluated
	 * @return the validity of the current in <tt>state</tt> stored clustering
	 */
	public double invoke (FuzzyKMeansState state);

}
