package clustering;

/**
 * compute fuzzy mean
 */
public interface FuzzyAverage {
    /**
     * Compute the fuzzy mean
     *
     * @param fuzzyKMeansClustering fuzzy clustering algorithm
     * @param data                  data set
     * @param dataCount             number of data objects
     * @param membership            membership matrix
     * @param clusterIndex          index of the cluster
     * @param prototype             prototype of the fuzzy cluster
     * @return a vector of fuzzy averages of the groups of clusters
     */
    Object average(
            FuzzyKMeansClustering fuzzyKMeansClustering,
            Object[] data,
            int dataCount, double[][] membership,
            int clusterIndex, Object prototype);
}
