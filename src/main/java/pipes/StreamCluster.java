/*
 * Configures StreamingKMeans for crisp k-means over DFT coefficient objects of length dftCount.
 * Distance, copy and mean use the complex helpers, and the KMeans instance is wrapped in
 * RelativeKMeans, which the superclass receives.
 */
package pipes;

import clustering.AbstractDistance;
import clustering.Distance;
import clustering.KMeans;
import clustering.KMeansUtils;
import clustering.RelativeKMeans;

public class StreamCluster extends StreamingKMeans {

    /**
     * Doubles the complex squared distance, so an internal value of 1.5 becomes 3.0.
     */
    public static Distance getDFTDistance(final int length) {
        return new AbstractDistance() {
            Distance internal = KMeansUtils.getComplexDistance(length);

            public double squaredDistance(Object o1, Object o2) {
                return internal.squaredDistance(o1, o2) * 2.0;
            }
        };
    }

    /**
     * Uses clusterCount as both the starting and the maximum cluster count.
     */
    public StreamCluster(Object[] streamsObjects, int dataCount, int initCount, int dftCount, int clusterCount) {
        this(streamsObjects, dataCount, initCount, dftCount, clusterCount, clusterCount);
    }

    public StreamCluster(Object[] streamsObjects, int dataCount, int initCount, int dftCount, int maxClusterCount,
                         int clusterCount) {
        this(new KMeans(getDFTDistance(dftCount), KMeans.OBJECTIVE, KMeans.SEPARATION, KMeans.INITALIZE,
                KMeansUtils.getComplexCopyFunction(dftCount), KMeansUtils.getComplexMeansFunction(dftCount)),
                streamsObjects, dataCount, initCount, maxClusterCount, clusterCount);
    }

    public StreamCluster(KMeans km, Object[] streamsObjects, int dataCount, int initCount, int maxClusterCount,
                         int clusterCount) {
        super(new RelativeKMeans(km), streamsObjects, dataCount, initCount, maxClusterCount, clusterCount);
    }
}
