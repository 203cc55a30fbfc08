package clustering;

import xxl.core.functions.Function;

/**
 * This class implements the fuzzy c means algorithm for clustering of arbitrary objects
 * with variable fuzzifyer. Intitialization has to be done an instance of
 * {@link clustering.Initialization} and for the copy
 * operation one has to provide an instance of {@link xxl.core.functions.Function}.
 * Instances of {@link clustering.FuzzyValidity} can be applied for validation.
 * The mean computation according rules of fuzzy c means has to be done by an instance
 * of the interface {@link clustering.FuzzyAverage}.
 */

public class FuzzyKMeans extends AbstractFuzzyKMeans{

	/**
	 * Objective is the sum over points and clusters of membership raised to the fuzzifier, times
	 * the squared distance. With noise clustering on, the membership left over (1 minus the row
	 * sum) counts against the squared noise distance.
	 */
	public static FuzzyObjective OBJECTIVE= new FuzzyObjective(){
		public double invoke (FuzzyKMeansState state){
			FuzzyKMeans fkmc=(FuzzyKMeans)state.fkmc;
			double ret=0;
			for (int i=0;i<state.dataCount;i++){
				double sumjX=0.0;
				for (int j=0;j<state.clusterCount;j++){
					double mem=state.fuzzyCluster[i][j];
					sumjX+=mem;
					double dist=state.clusterSquaredDist[i][j];
					// A fuzzifier of exactly 2.0 takes a plain multiply in place of Math.pow. Both
					// branches give the same value.
					ret+=((fkmc.fuzzifier==2.0)? mem*mem:Math.pow(mem,fkmc.fuzzifier))*dist;
				}
				if (fkmc.noiseClustering){
					// Noise membership is whatever the real clusters leave of 1. Example:
					// memberships 0.5 and 0.3 leave 0.2 for noise.
					double uX=1-sumjX;
					ret+=fkmc.squaredNoiseDistance*((fkmc.fuzzifier==2.0)? uX*uX:Math.pow(uX,fkmc.fuzzifier));
				}
			}
			// The result is stored in state.objective as well as returned.
			state.objective=ret;
			return ret;
		}
	};

	/** indicate if the fcm should apply noise clustering or not */
	protected boolean noiseClustering = false;

	/** parameter for noise clustering */
	protected double noiseDistance;

	/** noise distance ^2 */
	protected double squaredNoiseDistance;


	/**
	 * This constructor creates a new fuzzy c means clustering with the specified distance,
	 * fuzzifyer, objective function, validation function, intialization and copy function.
	 */
	public FuzzyKMeans (Distance distance, double fuzzifyer, FuzzyObjective objective, FuzzyValidity validity, Initialization initialize, Function copyObject, FuzzyAverage meansFunction){
		super(distance,fuzzifyer,objective,validity,initialize,copyObject,meansFunction);
	}


	/**
	 * This constructor creates a new fuzzy c means clustering for <emph>double</emph>
	 * vectors of the specified dimension with default objective function, validity
	 * function, intialization and copy function.
	 */
	public FuzzyKMeans (int dimension){
		this(KMeansUtils.getDoubleDistance(dimension),2,OBJECTIVE,MYVF,
			FuzzyKMeansUtils.INITALIZE_RANDOM,KMeansUtils.getDoubleCopyFunction(dimension),
			FuzzyAverages.getDoubleMeansFunction(dimension));
	}


	/**
	 * This constructor creates a new fuzzy c means clustering wit the specified distance,
	 * fuzzifyer, objective function, validation function, intialization and copy function.
	 */
	public FuzzyKMeans (Distance distance, double fuzzifyer, FuzzyObjective objective, FuzzyValidity validity,
			Initialization initialize, Function copyObject, FuzzyAverage meansFunction, double noiseDistance){
		this(distance,fuzzifyer,objective,validity,initialize,copyObject,meansFunction);
		setNoiseClustering(noiseDistance);
	}


	/**
	 * A noise distance of zero or below turns noise clustering off. The distance and its square
	 * are still stored. Example: a distance of 3 stores 9 as the squared distance.
	 */
	public void setNoiseClustering(double noiseDistance){
		this.noiseDistance=noiseDistance;
		this.squaredNoiseDistance=noiseDistance*noiseDistance;
		this.noiseClustering=true;
		if (noiseDistance<=0.0){
			this.noiseClustering=false;
		}
	}


	public void unsetNoiseClustering(){
		this.noiseClustering=false;
	}


	public double getNoiseDistance(){
		return noiseDistance;
	}


	/**
	 * Rows of points that lie exactly on one or more centers are handled apart from the rest. In
	 * that case their weight is split evenly over those centers.
	 */
	public void computeMemberships(FuzzyKMeansState state){
		for (int j=0;j<state.clusterCount;j++){
			state.clusterCounts[j]=0.0;
		}
		for (int i=0;i<state.dataCount;i++){
			int zeroDistCount=0;
			double minSquaredDist=Double.MAX_VALUE;
			for (int j=0;j<state.clusterCount;j++){
				double squaredDist=distance.squaredDistance(state.data[i],state.kMeans[j]);
				state.clusterSquaredDist[i][j]=squaredDist;
				if (squaredDist< minSquaredDist){
					minSquaredDist=squaredDist;
				}
				// Counts the centers at distance zero from this point, so the weight can be split
				// evenly among them.
				if (squaredDist==0){
					zeroDistCount++;
				}
			}

			for (int j=0;j<state.clusterCount;j++){
				if (zeroDistCount>0){
					if(state.clusterSquaredDist[i][j]==0.0){
						// Example: a point lying on two centers gets 0.5 for each of them and 0
						// for every other.
						state.fuzzyCluster[i][j]=1.0/zeroDistCount;
					}else{
						state.fuzzyCluster[i][j]=0.0;
					}
				}else{
					// Membership is 1 over the sum, over all k, of (d_j/d_k)^(1/(m-1)). Example:
					// with m=2, d_j=1 and d_k=1 or 3, the sum is 1+1/3, giving a membership of
					// 0.75.
					double sum=0.0;
					double dist=state.clusterSquaredDist[i][j];
					for (int k=0;k<state.clusterCount;k++){
						if (dist==0){
							if (state.clusterSquaredDist[i][k]==0){
								sum+=1.0;
							}else {
								sum+=0.0;
							}
						}else if (state.clusterSquaredDist[i][k]==0 ){
							// Any zero distance to another center gives this cluster a membership
							// of 0. This branch is not reached while zeroDistCount>0.
							sum=Double.POSITIVE_INFINITY;
						}else{
							if( fuzzifier==2.0){
								sum+=dist/state.clusterSquaredDist[i][k];
							}else{
								sum+=Math.pow(dist/state.clusterSquaredDist[i][k],1.0/(fuzzifier-1.0));
							}
						}
						
				
					}
					if (noiseClustering){
						// The noise term enters the sum as if it were one more cluster at the
						// noise distance. This divides by zero if noise clustering is on with a
						// squared noise distance of 0.
						double u=dist/squaredNoiseDistance;
						sum+=(fuzzifier==2.0)?u:Math.pow(u,1.0/(fuzzifier-1.0));
					}
					state.fuzzyCluster[i][j]=1.0/sum;
				}
				// clusterCounts[j] ends up as the sum of fuzzy memberships, not a whole-number
				// count.
				state.clusterCounts[j]+=state.fuzzyCluster[i][j];
			}
		}
	}

}
