/*
 * Builds FuzzyStreamingKMeans instances that cluster streams by DFT coefficients. Each constructor
 * picks the inner fuzzy clustering, wraps it in RelativeFuzzyKMeans and passes it on with the
 * stream objects, stream count, block size, cluster count, block count and window count.
 */
package pipes;

import clustering.AbstractFuzzyKMeans;
import clustering.FuzzyAverages;
import clustering.FuzzyKMeans;
import clustering.FuzzyKMeansUtils;
import clustering.KMeansUtils;
import clustering.PossibilisticKMeans;
import clustering.RelativeFuzzyKMeans;

public class FuzzyStreamCluster extends FuzzyStreamingKMeans
{
	public FuzzyStreamCluster(Object[] streamsObjects, int size, int blockSize,
						int dftCount, int clusterCount, double fuzziness)
	{
		// Uses clusterCount for the block count and the window count as well, e.g. 5 clusters give
		// 5 blocks and 5 windows.
		this(streamsObjects, size, blockSize, dftCount, clusterCount, clusterCount, clusterCount, fuzziness);
	}




	public FuzzyStreamCluster(Object[] streamsObjects, int size, int blockSize,
						int dftCount, int clusterCount,
						int blockCount, int windowCount, double fuzziness)	
	{
		// Possibilistic clustering over complex vectors of dftCount coefficients, with
		// StreamCluster's DFT distance and the matching copy and means functions.
		super(new RelativeFuzzyKMeans(new PossibilisticKMeans(StreamCluster.getDFTDistance(dftCount),
								fuzziness,
								AbstractFuzzyKMeans.MYVF3,
								FuzzyKMeansUtils.INITALIZE,
								KMeansUtils.getComplexCopyFunction(dftCount),
								FuzzyAverages.getComplexMeansFunction(dftCount))),
			streamsObjects, size, blockSize, clusterCount, blockCount, windowCount);
	}


	public FuzzyStreamCluster(FuzzyKMeans means, Object[] streamsObjects, int size, int blockSize,
										   int clusterCount, int blockCount, int windowCount)
	{
		super(new RelativeFuzzyKMeans(means),
			streamsObjects, size, blockSize, clusterCount, blockCount, windowCount);
	}

	public FuzzyStreamCluster(Object[] streamsObjects, int size, int blockSize,
						int dftCount, int clusterCount,
						int blockCount, int windowCount, double fuzziness, double threshold)
	{
		// Same setup, but with FuzzyKMeans in its OBJECTIVE mode and the given threshold in place
		// of possibilistic clustering.
		super(new RelativeFuzzyKMeans(new FuzzyKMeans(StreamCluster.getDFTDistance(dftCount),
								fuzziness, FuzzyKMeans.OBJECTIVE,
								AbstractFuzzyKMeans.MYVF3,
								FuzzyKMeansUtils.INITALIZE,
								KMeansUtils.getComplexCopyFunction(dftCount),
								FuzzyAverages.getComplexMeansFunction(dftCount),
								threshold)),
			streamsObjects, size, blockSize, clusterCount, blockCount, windowCount);
   }

}
