package clustering;

/**
 *  The functions implementing this interface are used for initialization of the
 * clustering. Thus the means of the clustering result have to be computed by the functions
 * implementing this interface, that are stored in <tt>state.kMeans</tt>.
 */

public interface Initialization {

	/**
	 * Initializes the clustering object stored in <tt>state</tt> by
	 * computing the initial means.
	 *
	 * @param state the object stored the clustering result
	 */
	public void invoke (KMeansState state);
}
