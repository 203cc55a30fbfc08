/*
 * Possibilistic fuzzy k-means: a point's membership in a cluster comes from the ratio of its
 * squared distance to that cluster's thickness. computeMemberships first runs
 * computeInitialMemberships, which sets ratio-based memberships and clusterCounts. It then derives
 * each cluster's thickness from those memberships and recomputes the memberships as 1/(1+x).
 * OBJECTIVE reads thick, which computeMemberships sets, along with fuzzyCluster and
 * clusterSquaredDist, and it stores its total in k.objective.
 */
package clustering;

import xxl.core.functions.Function;

public class PossibilisticKMeans extends AbstractFuzzyKMeans {
		
	/**
	 * Sums, over every point and cluster, u^m times the squared distance plus the thickness times
	 * (1-u)^m, where m is the fuzzifier. The m == 2 branch only avoids a Math.pow call.
	 */
	public static FuzzyObjective OBJECTIVE =  new FuzzyObjective () {
		public double invoke(FuzzyKMeansState k) {
			PossibilisticKMeans pf = (PossibilisticKMeans) k.fkmc;
			double sum = 0.0;
			for (int a = 0; a < k.dataCount; a++) {
				for (int i = 0; i < k.clusterCount; i++) {
					double u = k.fuzzyCluster[a][i], u2 = 1-u;
					double dist = k.clusterSquaredDist[a][i];
					double u3, u4;
					if (pf.fuzzifier == 2.0) {
						u3 = u * u;
						u4 = u2 * u2;
					} else {
						u3 = Math.pow(u, pf.fuzzifier);
						u4 = Math.pow(u2, pf.fuzzifier);
					}
					sum += u3 * dist + k.thick[i] * u4;
				}
			}
			k.objective = sum;
			return sum;
		}
	};

	public PossibilisticKMeans(Distance dist, double fuzzifier,
			FuzzyValidity validity,
			Initialization initialize,
			Function copy,
			FuzzyAverage average) {
		super(dist, fuzzifier, OBJECTIVE, validity, initialize, copy, average);
	}

	/**
	 * Stores the squared distance to every mean and sets each membership to 1 / sum_j
	 * (d_i/d_j)^(1/(m-1)). With m=2 and distances 1 and 3, the memberships are 0.75 and 0.25.
	 * clusterCounts accumulates the total membership of each cluster.
	 */
	public void computeInitialMemberships(FuzzyKMeansState k) {
		int zeroDistCount;
		for (int i = 0 ; i < k.clusterCount; i++)
			k.clusterCounts[i] = 0.0;
		for (int a = 0; a < k.dataCount; a++) {
			zeroDistCount = 0;
			double min = Double.MAX_VALUE;
			for (int i = 0; i < k.clusterCount; i++) {
				double dis = distance.squaredDistance(k.data[a], k.kMeans[i]);
				k.clusterSquaredDist[a][i] = dis;
				if (dis < min) min = dis;
				// Counts clusters the point lies exactly on; these share membership 1/zeroDistCount
				// and the ratio formula is skipped, since it would divide by zero.
				if (dis == 0.0) {
					zeroDistCount++;
				}
			}
			for (int i = 0; i < k.clusterCount; i++) {
				if (zeroDistCount > 0) {
					if (k.clusterSquaredDist[a][i] == 0.0) {
						k.fuzzyCluster[a][i] = 1.0/zeroDistCount;
					} else {
						k.fuzzyCluster[a][i] = 0.0;
					}
				} else {
					double denom = 0.0;
					double numerator = k.clusterSquaredDist[a][i];
					for (int j = 0; j < k.clusterCount; j++) {
						if (fuzzifier == 2.0) {
							denom += numerator/k.clusterSquaredDist[a][j];
						} else {
							denom += Math.pow(numerator/k.clusterSquaredDist[a][j], 1/(fuzzifier-1));
						}
					}
					k.fuzzyCluster[a][i] = 1 / denom;
				}
				k.clusterCounts[i] += k.fuzzyCluster[a][i];
			}
		}
	}

	public void computeMemberships(FuzzyKMeansState k) {
		// Refreshes distances and memberships from the current means, because the thickness step
		// below weights distances by these memberships.
		if (k.clusterCounts[0] >= 0) {
			computeInitialMemberships(k);
		}
		double [] thick = k.thick = new double[k.clusterCount];
		
		//Compute thickness
		for (int i = 0 ; i < k.clusterCount ; i++) {
			double fuzzySum = 0.0;
			double distSum = 0.0;
			for (int a = 0; a < k.dataCount; a++) {
				double dis = distance.squaredDistance(k.data[a],
						k.kMeans[i]);
				k.clusterSquaredDist[a][i] = dis;
				double u = k.fuzzyCluster[a][i];
				if (fuzzifier == 2.0) {
					u = u*u;
				} else {
					u = Math.pow(u, fuzzifier);	
				}
				fuzzySum += u;
				distSum += u * dis;
			}
			// Thickness is the u^m-weighted mean squared distance from all points to cluster i. If
			// every membership in the cluster is zero, this is 0/0, which is NaN.
			thick[i] = distSum / fuzzySum;
		}
	
		for (int a = 0; a < k.dataCount; a++) {
			double sum = 0.0;
			for (int i = 0; i < k.clusterCount; i++) {
				// With m=2, a point whose squared distance equals thick[i] gets x=1 and membership
				// 0.5. A point on the mean gets membership 1, and farther points approach 0.
				double x = k.clusterSquaredDist[a][i] / thick[i];
				if (fuzzifier != 2.0) {
					x = Math.pow(x,1 /(fuzzifier - 1));
				}
				k.fuzzyCluster[a][i] = 1/(1+x);
				sum+= k.fuzzyCluster[a][i];
			}
			// normalize memberships whose total exceeds one
			if (sum > 1) {
				for (int i = 0; i < k.clusterCount; i++) {
					k.fuzzyCluster[a][i] /= sum;
				}
			}
		}
	}
}
