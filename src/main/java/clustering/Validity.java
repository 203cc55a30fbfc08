package clustering;

/**
 * Compute cluster validity, based on optimization algorithm used for clustering */
public interface Validity {

    /**
     * Compute cluster validity depending on current state of optimization algorithm
     * @param state KMeans state
     * @return Cluster validity, computed by the current members and cluster centers
     */
    public double invoke(KMeansState state);

}
