package clustering;

import java.util.logging.Level;
import java.util.logging.Logger;

import xxl.core.functions.Function;

/**
 * This class implements the k-means algorithm for clustering of arbitrary objects
 * with variable distance function. Intitialization has to be done an instance of
 * {@link clustering.Initialization} and for the copy
 * operation one has to provide an instance of {@link xxl.core.functions.Function}.
 * This class provides basic validity and objective functions but an own
 * implementation can be applied.
 * The mean computation according rules of k-means has to be done by an instance
 * of the interface {@link clustering.Average}.
 */

public class KMeans implements KMeansClustering{
	static Logger logger = Logger.getLogger("Test");
	

	final static boolean DEBUG = false;

	/**
	 * Sums, for each cluster, within-cluster squared distance times the summed inverse separation
	 * ratios to every other center. Clusters with fewer than 3 members score
	 * MAX_VALUE/maxClusterCount.
	 */
	public static Validity MYVF2= new Validity(){
		public double invoke (KMeansState state){

			Distance distance =state.kmc.getDistance();

			// dists and dist2 hold per-cluster sums. clusterSize holds whole-number member counts
			// taken from state.cluster.
			double[] dists=new double[state.clusterCount];
			int[] clusterSize= new int[state.clusterCount];
			double[] dist2=new double[state.clusterCount];


			for (int i=0;i<state.dataCount;i++){
				int actCluster=state.cluster[i];
				double squaredDist=state.clusterSquaredDist[i][actCluster];
				dist2[actCluster]+=squaredDist;
				clusterSize[actCluster]++;
			}

			if (state.clusterCount==1){
				dists[0]=0;
			}else{
				for (int i=0;i<state.clusterCount;i++)
					dists[i]=0.0;

				for (int i=0;i<state.clusterCount-1;i++){
					for (int j=i+1;j<state.clusterCount;j++){
						double sqDist=distance.squaredDistance(state.kMeans[i],state.kMeans[j]);
						// The term equals dist2[i]/(size*sqDist). Example: dist2 4, size 2 and
						// sqDist 8 add 0.25.
						dists[i]+=(1.0/((clusterSize[i]*sqDist)/dist2[i]));
						dists[j]+=(1.0/((clusterSize[j]*sqDist)/dist2[j]));
					}
				}
			}

			double ret=0.0;
			double[] vals=new double[state.clusterCount];
			StringBuffer strb= new StringBuffer();
			strb.append(""+state.clusterCount + "\n");
			for (int i=0;i<state.clusterCount;i++){
				if (clusterSize[i]<3){
					// Dividing by maxClusterCount keeps the sum of all penalties at or below
					// MAX_VALUE.
					vals[i]=Double.MAX_VALUE/state.maxClusterCount;
				}else if (dists[i]==0){
					if (state.clusterCount==1){
						vals[i]=0.0;
					}else{
						vals[i]=Double.MAX_VALUE/state.maxClusterCount;
					}
				}else{
					vals[i]=dist2[i]*dists[i];
				}
				if (Double.isInfinite(vals[i])){
					vals[i]=Double.MAX_VALUE/state.maxClusterCount;
				}
					if (state.kMeans[i] instanceof double[] && ((double[])state.kMeans[i]).length>1){
						// Writes the first two coordinates of a double[] center into the debug
						// text.
						strb.append((((double[])state.kMeans[i])[0]+ ","+((double[])state.kMeans[i])[1]+ "  "));
					}
					strb.append(
							dist2[i]/clusterSize[i]
							+":"+dists[i]+" = "+ vals[i]+ "    "
							+ dist2[i] + "    " + clusterSize[i] + "\n");
				ret+=vals[i];
				// An overflowing total is clamped to MAX_VALUE, so the result is never infinite.
				if (Double.isInfinite(ret)){
					ret=Double.MAX_VALUE;
				}
			}
			if (Double.isInfinite(ret)){
				ret=Double.MAX_VALUE;
			}
			state.validity=ret;
				logger.log(Level.FINER, strb.toString());
				logger.log(Level.FINE, state.clusterCount+"     "+ret+"\n\n"); 
			return ret;
		}
	};

	/**
	 * Uses the mean and spread of the distances of all points to the overall mean, together with
	 * the per-cluster excess over that mean, to build a normalized score.
	 */
	public static Validity LERMAN= new Validity(){
		public double invoke (KMeansState state){
			KMeans kmc=(KMeans)state.kmc;
			// mean and deviation of the distances of all entries to the overall mean
			double sum=0;
			double dist2=0;
			double sumSquaredDist=0;
			double KNsquare=(double)state.dataCount*state.dataCount;
			Object mean=null;
			mean=kmc.computeMeans(state.data,state.dataCount,mean);

			for (int i=0;i<state.dataCount;i++){
				double sqDist=kmc.distance.squaredDistance(state.data[i],mean);
				sum+=Math.sqrt(sqDist);
				sumSquaredDist+=sqDist;
			}
			sum/=state.dataCount;
			// sigma is the standard deviation of the distances: sqrt(E[d^2] - E[d]^2).
			double sigma=Math.sqrt(sumSquaredDist/state.dataCount-sum*sum);
			// get the total distance from all entries to their cluster center
			double[] distFromCenter=new double[state.clusterCount];
			for (int i=0;i<state.dataCount;i++){
				dist2=state.clusterSquaredDist[i][state.cluster[i]];
				// Adds the distance to the own center minus the mean distance to the overall mean.
				distFromCenter[state.cluster[i]]+=(Math.sqrt(dist2)-sum);
			}
			// get A & B
			double A=0;
			double B=0;
			for (int i=0;i<state.clusterCount;i++){
				A+=(2*state.clusterCounts[i]*distFromCenter[i]);
				B+=(state.clusterCounts[i]*state.clusterCounts[i]);
			}
			// The result is not written to state.validity.
			return (1/Math.sqrt(B*(KNsquare-B)))*(1/sigma)*A;


		}

	};

	/** validity function based on the separation of the cluster centers */
	public static Validity SEPARATION= new Validity(){

		// Returns the sum of squared distances of each point to its own center, divided by the
		// smallest center-to-center distance.
		public double invoke (KMeansState state){
			KMeans kmc=(KMeans)state.kmc;
			int count=0;
			double nominator=0.0;
			double sumDistCenter=0.0;
			double minDistCenter=Double.MAX_VALUE;
			for (int i=0;i<state.clusterCount;i++){
				for (int j=i+1;j<state.clusterCount;j+=1){
					double inter=kmc.distance.distance(state.kMeans[i],state.kMeans[j]);
					sumDistCenter+=inter;
					count++;
					if (inter<minDistCenter){
						minDistCenter=inter;
					}
				}
			}
			for (int i=0;i<state.dataCount;i++){
				double dist=state.clusterSquaredDist[i][state.cluster[i]];
				nominator+=dist;
			}
			double avgD=sumDistCenter/count;
			return nominator/(minDistCenter);
		}
	};

	/**
	 * For each cluster, the largest member squared distance is compared with the nearest other
	 * center, and the results are averaged over clusters.
	 */
	public static Validity MYVF= new Validity(){
		public double invoke (KMeansState state){
			double[] maxCluDst=new double[state.clusterCount];
			double[] sqDists=new double[state.clusterCount];
			double[] clusterSz=new double[state.clusterCount];

			Distance distance=state.kmc.getDistance();

			for (int i=0;i<state.dataCount;i++){
				int actCluster=state.cluster[i];
				double squaredDist=state.clusterSquaredDist[i][state.cluster[i]];
				if (squaredDist>maxCluDst[actCluster]){
					maxCluDst[actCluster]=squaredDist;
				}
				clusterSz[actCluster]++;
			}
			if (state.clusterCount==1){
				sqDists[0]=0.0;
			}else{
				for (int i=0;i<state.clusterCount;i++){
					sqDists[i]=Double.MAX_VALUE;
				}
				for (int i=0;i<state.clusterCount-1;i++){
					for (int j=i+1;j<state.clusterCount;j++){
						double sqDist=distance.squaredDistance(state.kMeans[i],state.kMeans[j]);
						if (sqDist<sqDists[i]){
							sqDists[i]=sqDist;
						}
						if (sqDist<sqDists[j]){
							sqDists[j]=sqDist;
						}
					}
				}
			}

			// cluster sizes between these borders are weighted linearly
			double lborder=3;
			double rborder=1;

			double fz=0;
			double[] res=new double[state.clusterCount];
			for (int i=0;i<state.clusterCount;i++){
				double alpha=0;
				// alpha rises linearly from 0 at size 1 to 1 at size 3. Example: size 2 gives
				// alpha 0.5.
				if (clusterSz[i]>=lborder){
					alpha=1;
				}else if (clusterSz[i]<=rborder){
					alpha=0;
				}else{
					alpha=(clusterSz[i]-rborder)/(lborder-rborder);
				}
				if ((sqDists[i]+maxCluDst[i])==0.0){
					if (state.clusterCount==1){
						res[i]=0.0;
					}else{
						res[i]=1.0;
					}
				}else{
						// Example: a largest spread of 1 and nearest center at 3 give a ratio of
						// 0.25.
						res[i]=maxCluDst[i]/(sqDists[i]+maxCluDst[i]);
				}
				
				// An alpha of 0 forces res to 1, so clusters with one member or none always count
				// as poor.
				res[i]=Math.pow(res[i],alpha);
				
				fz+=(res[i]);
			}
			if (fz==0){
				System.out.println();
			}
			return (fz/state.clusterCount);
		}
	};


	/** default objective function */
	public static Objective OBJECTIVE= new Objective(){
		public double invoke (KMeansState state){
			return 0.0;
		}
	};

	/** default initialization that selects <i>clusterCount</i> evenly spaced elements as centers */
	public static Initialization INITALIZE=new Initialization(){
		public void invoke(KMeansState state){
			// Example: 10 points in 3 clusters give offs 3, so the picks are indices 0, 3 and 6.
			int offs=state.dataCount/state.clusterCount;
			for (int i=0;i<state.clusterCount;i++){
				state.kMeans[i]=state.kmc.getCopyFunction().invoke(state.data[i*offs],state.kMeans[i]);
			}
		}
	};




	/** distance used for the clustering algorithm */
	protected Distance distance;

	/** validity function used for the clustering algorithm */
	protected Validity validity;

	/** objective function used for the clustering algorithm */
	protected Objective objective;

	/** initialization method used for the clustering algorithm */
	protected Initialization initialize;

	/** method used to copy objects */
	protected Function copyObject;

	/** method used to compute means of the cluster */
	protected Average meansFunction;



	/**
	 * This constructor creates a new instance of the k-means clustering algorithm
	 * with the specified distance measure, objective and validity functions,
	 * initialization, copy function and mean computation method.
	 *
	 * @param distance instance of the {@link clustering.Distance} interface
	 * @param meansFunction an arbitrary mean computation function
	 */
	public KMeans (Distance distance, Objective objective, Validity validity, Initialization initialize, Function copyObject, Average meansFunction){
		this.distance=distance;
		this.validity=validity;
		this.objective=objective;
		this.initialize=initialize;
		this.copyObject=copyObject;
		this.meansFunction=meansFunction;
	}


	/**
	 * Main clustering algorithm. Finds <tt>cluster</tt> clusters for the given
	 * <tt>data</tt> with the number of entries given by <tt>dataCount</tt> and writes
	 * its result into the passed <tt>state</tt> object.
	 * This algorithm firstly invokes the {@link #initialize} method. Then it assigns
	 * iteratively with help of the distance function every data object to its most similar
	 * cluster and next computes the cluster centers with the means function.
	 */
	public KMeansState invokeKMeans (Object[] data, int dataCount, int clusterCount){
		Object[] kMeansObjects=new Object[clusterCount];
		int[] cluster=new int [dataCount];
		// Sized by dataCount, not clusterCount, so computeMemberships can index it by cluster as
		// long as clusterCount <= dataCount.
		double[] clusterCounts=new double[dataCount];
		double[][] clusterSquaredDist=new double[dataCount][clusterCount];
		KMeansState state= new KMeansState(data, dataCount, clusterCount);
		state.clusterSquaredDist=clusterSquaredDist;
		state.clusterCounts=clusterCounts;
		state.cluster=cluster;
		// Fixed k: the minimum and maximum both equal clusterCount, which the validity penalties
		// divide by.
		state.maxClusterCount=clusterCount;
		state.minClusterCount=clusterCount;
		state.kmc=this;
		state.kMeans=kMeansObjects;
		initialize(state);
		// The first pass assigns every point once. cluster[] starts at 0, so its return value is
		// dropped.
		computeMemberships(state);

		do{
			computeClusterCenters(state);
		}while(computeMemberships(state)>0);
		return state;
	}


	/**
	 * Invokes initialization method specified in the constructor for the given
	 * <tt>state</tt> object.
	 */
	public void initialize(KMeansState state){
		initialize.invoke(state);
	}


	/**
	 * Returns the mean of the <tt>data</tt> depending on the given member function called
	 * <tt>meansFunction</tt> which is passed in the constructor of this class.
	 * The usage of this function allows the computation of individual means for different
	 * methods of distance measure.
	 */
	protected Object computeMeans (Object[] data, int dataCount, Object old){
		return meansFunction.average(this,data,dataCount,old);
	}


	/**
	 * This method assignes all data objects to the nearest cluster by computation of
	 * the different distances between these objects.
	 */
	public int computeMemberships (KMeansState state){
		int ret=0;
		for (int j=0;j<state.clusterCount;j++){
			state.clusterCounts[j]=0.0;
		}
		for (int i=0;i<state.dataCount;i++){
			double dist=0;
			// Cluster 0 starts the minimum search. A strict less-than keeps the lowest index on
			// ties, which stops ties from flipping and keeping the loop going.
			dist=distance.squaredDistance(state.data[i],state.kMeans[0]);
			state.clusterSquaredDist[i][0]=dist;

			double minDist=dist;
			int pos=0;
			for (int j=1;j<state.clusterCount;j++){
				dist=distance.squaredDistance(state.data[i],state.kMeans[j]);
				state.clusterSquaredDist[i][j]=dist;
				if (dist<minDist){
					minDist=dist;
					pos=j;
				}

			}
			// Counts reassigned points. This count is what ends the loop in invokeKMeans.
			if (state.cluster[i]!=pos){
				ret++;
			}
			state.cluster[i]=pos;
			state.clusterCounts[pos]++;
		}
		return ret;
	}


	/**
	 * This method computes the cluster centers depending on the assigned data objects
	 * by applying the specified <tt>meansFunction</tt>.
	 */
	public void computeClusterCenters (KMeansState state){
		// Each cluster row has room for all data, since any cluster may take every point.
		Object[][] dataInCluster=new Object[state.clusterCount][state.dataCount];
		for (int i=0;i<state.clusterCount;i++){
			state.clusterCounts[i]=0;
		}
		for (int i=0;i<state.dataCount;i++){
			int cluster=state.cluster[i];
			try{
				dataInCluster[cluster][(int)state.clusterCounts[cluster]]=state.data[i];
			}catch(ArrayIndexOutOfBoundsException e){
				e.printStackTrace();
				System.out.println(cluster+"  "+i+"  "+state.clusterCounts[cluster]+"  "+dataInCluster.length+"  "+state.clusterCounts.length+"  "+state.data.length);
				System.exit(1);
			}
			state.clusterCounts[cluster]++;
		}
		for (int i=0;i<state.clusterCount;i++){
			// An empty cluster keeps its previous center, because computing a mean over no data is
			// skipped.
			if (state.clusterCounts[i]!=0){
				state.kMeans[i]=computeMeans(dataInCluster[i],(int)state.clusterCounts[i],state.kMeans[i]);
			}
		}
	}


	/**
	 * Computes the validity of the given clustering result and writes it into the passed
	 * state object.
	 */
	public double computeValidity (KMeansState state){
		return state.validity=validity.invoke(state);
	}


	/**
	 * Computes the objective function of the current cluster and writes it into the passed
	 * state object.
	 */
	public double computeObjective (KMeansState state){
		return objective.invoke(state);
	}

	/**
	 * Returns the distance that is used by the clustering algorithm.
	 */
	public Distance getDistance(){
		return distance;
	}


	/**
	 * Returns an instance of {@link xxl.core.functions.Function} which is passed
	 * as copy function in the constructor of this KMeans clustering instance.
	 */
	public Function getCopyFunction(){
		return copyObject;
	}

}
