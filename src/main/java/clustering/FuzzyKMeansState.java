package clustering;

import xxl.core.functions.Function;

/**
 * This FuzzyKMeansState object contains all variables that are used by the different fuzzy k-means
 * implementations, especially it stores the resulting assignment of the data objects to
 * the clusters after invoking the clustering algorithm.
 */

public class FuzzyKMeansState extends KMeansState {

	/** used clustering algorithm */
	public FuzzyKMeansClustering fkmc;

	/** fuzzy cluster membership */
	public double[][] fuzzyCluster;

	/** epsilon */
	public double epsilon;

	/** per-cluster thickness of possibilistic k-means, recomputed by its computeMemberships and read by its objective */
	public double[] thick;


	/**
	 * This constructor creates a new empty clustering state.
	 */
	public FuzzyKMeansState(){
	}


	/**
	 * This constructor creates a new empty clustering state for some data.
	 *
	 * @param data the data which has to be clustered
	 * @param dataCount the number of data objects
	 */
	public FuzzyKMeansState(Object[] data, int dataCount){
		this.data=data;
		this.dataCount=dataCount;
	}


	/**
	 * This constructor creates a new empty clustering state for some data.
	 *
	 * @param data the data which has to be clustered
	 * @param dataCount the number of data objects
	 * @param clusterCount the number of clusters that should be generated
	 */
	public FuzzyKMeansState(Object[] data, int dataCount, int clusterCount){
		this.data=data;
		this.dataCount=dataCount;
		this.clusterCount=clusterCount;
	}


	/**
	 * This constructor creates a new empty clustering state for some data.
	 * The referenz to the used clustering algorithm is passed to the state for invoking
	 * some of the clustering algorithm's methodes.
	 *
	 * @param data the data which has to be clustered
	 * @param dataCount the number of data objects
	 * @param clusterCount the number of clusters that should be generated
	 * @param fkmc the used clustering algorithmus
	 */
	public FuzzyKMeansState(FuzzyKMeansClustering fkmc, Object[] data, int dataCount, int clusterCount){
		this.data=data;
		this.dataCount=dataCount;
		this.clusterCount=clusterCount;
		this.fkmc=fkmc;
	}



	/**
	 * Returns a clone of this state-object.
	 */
	public Object clone(){
		FuzzyKMeansState ret=(FuzzyKMeansState)super.clone();

		// The shape comes from the first row, so all rows are taken to have equal length.
		ret.fuzzyCluster=new double [fuzzyCluster.length][fuzzyCluster[0].length];
		for (int i=0;i<fuzzyCluster.length;i++){
			for (int j=0;j<fuzzyCluster[0].length;j++){
				ret.fuzzyCluster[i][j]=fuzzyCluster[i][j];
			}
		}
		// epsilon is copied here as well as by the shallow super.clone.
		ret.epsilon=epsilon;
		return ret;
	}

	protected Function copyFunction(){
		return fkmc==null? null : fkmc.getCopyFunction();
	}

}
