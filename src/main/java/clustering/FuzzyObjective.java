package clustering;

/**
 * The functions implementing this interface are used for computing the
 * objective function of fuzzy clustering algorithms in order to allow the
 * decision, when the clustering has finished.
 */

public interface FuzzyObjective {

	/**
	 * Returns the objective of the current clustering contained in the
	 * given <tt>state</tt> the current clustering.
	 *
	 * @param state the state containing the clustering which should be evaluated
	 * @return the objective of the current in <tt>state</tt> stored clustering
	 */
	public double invoke (FuzzyKMeansState state);

}
