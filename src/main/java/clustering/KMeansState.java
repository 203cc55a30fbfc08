package clustering;

import xxl.core.functions.Function;

/**
 * This KMeansState object contains all variables that are used by the different k-means
 * implementations, especially it stores the resulting assignment of the data objects to
 * the clusters after invoking the clustering algorithm.
 */

public class KMeansState implements Cloneable{
	
	/**
	 * kMeans holds the current centers, clusterCount entries long. cluster holds the index of each
	 * data object's crisp cluster.
	 */
	public Object[] kMeans;
	public int[] cluster;
	
	/**
	 * This constructor creates a new empty clustering state.
	 */
	public KMeansState(){
	}
		
	/**
	 * This constructor creates a new empty clustering state for some data.
	 *
	 * @param data the data which has to be clustered
	 * @param dataCount the number of data objects
	 */
	public KMeansState(Object[] data, int dataCount){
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
	public KMeansState(Object[] data, int dataCount, int clusterCount){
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
	 * @param kmc the used clustering algorithmus
	 */
	public KMeansState(KMeansClustering kmc, Object[] data, int dataCount, int clusterCount){
		this.data=data;
		this.dataCount=dataCount;
		this.clusterCount=clusterCount;
		this.kmc=kmc;
	}


	/** number of computed clusters */
	public int clusterCount=-1;
	/** currently used validity of the clustering */
	public double validity=-1;
	/** currently used objective function of the clustering */
	public double objective=-1;
	
	/** the data which has to be clustered */
	public Object[] data;
	/** number of data objects */
	public int dataCount; 
	/** minimum number of clusters that should be generated */
	public int minClusterCount=2;
	/** maximum number of clusters that should be generated */
	public int maxClusterCount=-1;
	/** stores the resulting number of data objects for each cluster */
	
	public double[] clusterCounts;
	/** stores the squared distance of each data object to each cluster center */
	public double[][] clusterSquaredDist;
	/** reference to a clustering algorithm, produces with this state */
	public KMeansClustering kmc;
	/** sum of distances */
	public double sumDist;


	
	/**
	 * Returns a clone of this state-object.
	 */
	public Object clone(){
		KMeansState ret=null;
		try{
			ret=(KMeansState)super.clone();
		}catch(CloneNotSupportedException e){
			e.printStackTrace();
			ret= new KMeansState(kmc, data, dataCount, clusterCount);
		}
		if (cluster!=null){
			ret.cluster=new int[cluster.length];
			for (int i=0;i<cluster.length;i++){
				ret.cluster[i]=cluster[i];
			}
		}
		// The clustering rebuilds its centres in place, so the clone gets copies of its own.
		if (kMeans!=null){
			Function copy=copyFunction();
			ret.kMeans=new Object[kMeans.length];
			for (int i=0;i<kMeans.length;i++){
				ret.kMeans[i]=(copy==null || kMeans[i]==null)? kMeans[i] : copy.invoke(kMeans[i],null);
			}
		}
		// These are already copied by super.clone. Setting them again makes no difference.
		ret.validity=validity;
		ret.objective=objective;
		ret.sumDist=sumDist;
		return ret;
	}

	/**
	 * Returns the copy function of the clustering that produced this state, or null.
	 */
	protected Function copyFunction(){
		return kmc==null? null : kmc.getCopyFunction();
	}

}
