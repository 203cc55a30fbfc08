package clustering;

import java.util.HashSet;
import java.util.Set;

import xxl.core.functions.Function;

/**
 * This class provides FuzzyKMeansUtils and auxiliary classes for the clustering algorithm
 * from the class {@link clustering.FuzzyKMeans}.
 */

public class FuzzyKMeansUtils{

	/** intialization that selects the first <i>clusterCount</i> elements as centers */
	public static Initialization INITALIZE=new Initialization(){
		// Takes the first clusterCount data objects as the starting centers. This needs dataCount
		// >= clusterCount and state.fkmc to be set.
		public void invoke(KMeansState state){
			Function copyFunction = ((FuzzyKMeansState)state).fkmc.getCopyFunction();
			for (int i=0;i<state.clusterCount;i++){
				// The copy function gets the old center slot as its target. The returned object is
				// what gets stored.
				state.kMeans[i]=copyFunction.invoke(state.data[i],state.kMeans[i]);
			}
		}
	};

	/** intialization that selects <i>clusterCount</i> random elements as centers */
	public static Initialization INITALIZE_RANDOM=new Initialization(){
		// Picks clusterCount distinct random data indices. The loop never ends if clusterCount is
		// greater than dataCount, because no unused index is left.
		public void invoke(KMeansState state){
			Function copyFunction = ((FuzzyKMeansState)state).fkmc.getCopyFunction();
			Set indices=new HashSet();
			for (int i=0;i<state.clusterCount;i++){
				Integer it=null;
				do{
					// The random double in [0,1) is scaled and truncated, so the index is always
					// in 0..dataCount-1.
					it=new Integer ((int)(Math.random()*state.dataCount));
				}while(indices.contains(it));
				// Remembering the chosen indices keeps two centers from starting on the same data
				// object.
				indices.add(it);
				state.kMeans[i]=copyFunction.invoke(state.data[it.intValue()],state.kMeans[i]);
			}
		}
	};


	/**
	 * Returns the initialization that chooses the specifier <code>initKmeans</code>
	 * as for the initial cluster means/centers.
	 */
	public static Initialization getKMeansInitialization(final Object[] initKmeans){
		// The caller's initKmeans array is captured and copied into state.kMeans on every call. It
		// must hold at least clusterCount entries.
		return new Initialization(){
			public void invoke(KMeansState state){
				Function copyFunction = ((FuzzyKMeansState)state).fkmc.getCopyFunction();
				for (int i=0;i<state.clusterCount;i++){
					state.kMeans[i]=copyFunction.invoke(initKmeans[i],state.kMeans[i]);
				}
			}
		};
	}

	/**
	 * This method returns an instance of type {@linkplain FuzzyKMeansClustering} that
	 * clusters data of arbitrary elements of interface {@linkplain Complex}
	 * of some specified dimension. The objective function, the validity function,
	 * intialization, the copy methode and a complex mean computation function
	 * are used by default.
	 *
	 * @param fuzzifier user specified fuzzifyer;
	 * @param dimension the dimension of the clusterable private space
	 * @return an instance of {@linkplain FuzzyKMeansClustering}.
	 */
	public static FuzzyKMeansClustering getComplexFuzzyKMeans(double fuzzifier, int dimension){
		// The state passed to these initializations must be a FuzzyKMeansState with fkmc set, or
		// the cast or getCopyFunction call fails.
		return new FuzzyKMeans (KMeansUtils.getComplexDistance(dimension),fuzzifier,FuzzyKMeans.OBJECTIVE,FuzzyKMeans.SEPARATION,INITALIZE,
			KMeansUtils.getComplexCopyFunction(dimension),FuzzyAverages.getComplexMeansFunction(dimension));
	}


	/**
	 * This method returns an instance of type {@linkplain FuzzyKMeansClustering} that
	 * clusters data of arbitrary elements of interface {@linkplain Complex}
	 * of some specified dimension. The objective function, the validity function,
	 * intialization, the copy methode and a complex mean computation function
	 * are used by default.
	 *
	 * @param fuzzifier user specified fuzzifyer
	 * @param noiseDistance user specified noise distance
	 * @param dimension the dimension of the clusterable private space
	 * @return an instance of {@linkplain FuzzyKMeansClustering}
	 */
	public static FuzzyKMeansClustering getComplexFuzzyKMeans(double fuzzifier, double noiseDistance, int dimension){
		// Same as the constructor without a noise distance, except that a noise distance of zero
		// or below leaves noise clustering off.
		return new FuzzyKMeans (KMeansUtils.getComplexDistance(dimension),fuzzifier,FuzzyKMeans.OBJECTIVE,FuzzyKMeans.SEPARATION,INITALIZE,
			KMeansUtils.getComplexCopyFunction(dimension),FuzzyAverages.getComplexMeansFunction(dimension),noiseDistance);
	}


	/**
	 * This method returns an instance of type {@linkplain FuzzyKMeans} that clusters
	 * <emph>double</emph> arrays of some specified dimension. The objective function,
	 * the validity function, initialization, the copy method and a mean computation
	 * function are used by default.
	 *
	 * @param fuzzifier user specified fuzzifyer
	 * @param dimension the dimension of the clusterable private space
	 * @return an instance of {@linkplain FuzzyKMeans}
	 */
	public static FuzzyKMeans getDoubleFuzzyKMeans(double fuzzifier, int dimension){
		return new FuzzyKMeans (KMeansUtils.getDoubleDistance(dimension),fuzzifier,FuzzyKMeans.OBJECTIVE,FuzzyKMeans.SEPARATION,INITALIZE,
			KMeansUtils.getDoubleCopyFunction(dimension),FuzzyAverages.getDoubleMeansFunction(dimension));
	}


	/**
	 * This method returns an instance of type {@linkplain FuzzyKMeans} that clusters
	 * <emph>double</emph> arrays of some specified dimension. The objective function,
	 * the validity function, intialization, the copy methode and a mean computation
	 * function are used by default.
	 *
	 * @param fuzzifier user specified fuzzifyer
	 * @param noiseDistance user specified noise distance
	 * @param dimension the dimension of the clusterable private space
	 * @return an instance of {@linkplain FuzzyKMeans}
	 */
	public static FuzzyKMeans getDoubleFuzzyKMeans(double fuzzifier, double noiseDistance, int dimension){
		// The double variants differ from the complex ones only in the distance, copy and mean
		// functions passed.
		return new FuzzyKMeans (KMeansUtils.getDoubleDistance(dimension),fuzzifier,FuzzyKMeans.OBJECTIVE,FuzzyKMeans.SEPARATION,INITALIZE,
			KMeansUtils.getDoubleCopyFunction(dimension),FuzzyAverages.getDoubleMeansFunction(dimension),noiseDistance);
	}
}
