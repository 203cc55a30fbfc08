package clustering;

/**
 * function for computing means
 */
public interface Average {
    /**
     * compute means
     *
     * @param kMeansClustering the k-means clustering algorithm
     * @param data             the data set
     * @param dataCount        size of data set
     * @param prototypes       result vector
     * @return a vector of averages of the groups of clusters
     */
    Object average(
            KMeansClustering kMeansClustering,
            Object[] data,
            int dataCount, Object prototypes);
}
