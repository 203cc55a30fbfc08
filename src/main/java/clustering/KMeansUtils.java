/*
 * Builds k-means set-ups for two element shapes: flat double[] vectors of length l, and
 * double[l][2] arrays of pairs. For each shape, factories return a squared-Euclidean distance, a
 * copy function that fills or allocates a target, and an averaging function that overwrites a
 * target with the component-wise mean. getComplexKMeans and the getDoubleKMeans variants wire
 * those three parts into a KMeans along with its OBJECTIVE and INITALIZE constants and a
 * SEPARATION or LERMAN constant. The random initializer copies data elements into the state's mean
 * slots through the clustering's own copy function.
 */
package clustering;

import xxl.core.functions.Function;

public class KMeansUtils {
	
	/**
	 * Returns an Average that writes the mean of the first numElements elements into result,
	 * reusing result when it is non-null and otherwise allocating double[l][2]. The target is
	 * zeroed first so that values from an earlier pass do not leak into the sum.
	 */
	public static Average getComplexMeansFunction(final int l) {
		return new Average() {
			public Object average(KMeansClustering kmc, Object[] elements,
					int numElements, Object result) {
				double[][] kMeans = (double[][]) result;
				if (kMeans == null)
					kMeans = new double[l][2];
				for (int i = 0; i < l; i++) {
					kMeans[i][0] = 0.0;
					kMeans[i][1] = 0.0;
				}
				for (int i = 0; i < numElements; i++) {
					double[][] element = (double[][]) elements[i];
					for (int j = 0; j < l; j++) {
						kMeans[j][0] += element[j][0];
						kMeans[j][1] += element[j][1];
					}
				}
				// For example, with l=1 the elements {{1,2}} and {{3,6}} give {{2,4}}. With zero
				// elements, every entry becomes 0.0/0, which is NaN.
				for (int i = 0; i < l; i++) {
					kMeans[i][0] /= numElements;
					kMeans[i][1] /= numElements;
				}
				return kMeans;
			}
		};
	}

	public static Initialization INITALIZE_RANDOM = new Initialization() {
		// Fills each of the clusterCount mean slots with a copy of a randomly drawn data element.
		// The index stays below dataCount because Math.random() is below 1. Passing the current
		// slot lets the copy function reuse its array.
		public void invoke(KMeansState kmcs) {
			Function copy = kmcs.kmc.getCopyFunction();
			for (int i = 0; i < kmcs.clusterCount; i++) {
				int random = (int) (Math.random() * kmcs.dataCount);
				kmcs.kMeans[i] = copy.invoke(kmcs.data[random],
						kmcs.kMeans[i]);
			}
		}
	};

	/**
	 * Copies the first l pairs of a into b, allocating b when it is null. The target is returned,
	 * so callers must store the result.
	 */
	public static Function getComplexCopyFunction(final int l) {
		return new Function() {
			public Object invoke(Object a, Object b) {
				double[][] a2 = (double[][]) a;
				double[][] b2 = (double[][]) b;
				if (b2 == null)
					b2 = new double[l][2];
				for (int i = 0; i < l; i++) {
					b2[i][0] = a2[i][0];
					b2[i][1] = a2[i][1];
				}
				return b2;
			}
		};
	}

	public static Distance getComplexDistance(final int l) {
		return new AbstractDistance() {
			// Sums the squared differences over both components of each of the l pairs and takes
			// no square root. For l=1, {{1,2}} against {{4,6}} gives 9+16=25.
			public double squaredDistance(Object o1, Object o2) {
				double[][] element1 = (double[][]) o1;
				double[][] element2 = (double[][]) o2;
				double sum = 0.0, d1, d2;
				for (int i = 0; i < l; i++) {
					d1 = element1[i][0] - element2[i][0];
					d2 = element1[i][1] - element2[i][1];
					sum += d1 * d1 + d2 * d2;
				}
				return sum;
			}
		};
	}

	public static KMeansClustering getComplexKMeans(int l) {
		Distance dist = getComplexDistance(l);
		Function copy = getComplexCopyFunction(l);
		Average average = getComplexMeansFunction(l);
		return new KMeans(dist, KMeans.OBJECTIVE, KMeans.SEPARATION,
				KMeans.INITALIZE, copy, average);
	}
	
	public static Average getDoubleMeansFunction(final int l) {
		return new Average() {
			public Object average(KMeansClustering kmc, Object[] elements,
					int numElements, Object result) {
				double[] kMeans = (double[]) result;
				if (kMeans == null)
					kMeans = new double[l];
				for (int i = 0; i < l; i++) {
					kMeans[i] = 0.0;
				}
				for (int i = 0; i < numElements; i++) {
					double[] element = (double[]) elements[i];
					for (int j = 0; j < l; j++) {
						kMeans[j] += element[j];
					}
				}
				for (int i = 0; i < l; i++) {
					kMeans[i] /= numElements;
				}
				return kMeans;
			}
		};
	}
	
	public static Function getDoubleCopyFunction(final int l) {
		return new Function() {
			public Object invoke(Object a, Object b) {
				double[] a2 = (double[]) a;
				double[] b2 = (double[]) b;
				if (b2 == null)
					b2 = new double[l];
				for (int i = 0; i < l; i++) {
					b2[i] = a2[i];
				}
				return b2;
			}
		};
	}
	
	public static Distance getDoubleDistance(final int l) {
		return new AbstractDistance() {
			public double squaredDistance(Object o1, Object o2) {
				double[] element1 = (double[]) o1;
				double[] element2 = (double[]) o2;
				double sum = 0.0, d1;
				for (int i = 0; i < l; i++) {
					d1 = element1[i] - element2[i];
					sum += d1 * d1;
				}
				return sum;
			}
		};
	}
	
	public static KMeans getDoubleKMeans (int l) {
		Distance dist = getDoubleDistance(l);
		Function copy = getDoubleCopyFunction(l);
		Average average = getDoubleMeansFunction(l);
		return new KMeans(dist, KMeans.OBJECTIVE, KMeans.SEPARATION,
				KMeans.INITALIZE, copy, average);
	}
	
	/**
	 * Built from the same parts as getDoubleKMeans, but passes LERMAN where that method passes
	 * SEPARATION.
	 */
	public static KMeans getDoubleKMeansLerman (int l) {
		Distance dist = getDoubleDistance(l);
		Function copy = getDoubleCopyFunction(l);
		Average average = getDoubleMeansFunction(l);
		return new KMeans(dist, KMeans.OBJECTIVE, KMeans.LERMAN,
				KMeans.INITALIZE, copy, average);
	}

}
