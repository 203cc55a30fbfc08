/*
 * Builds FuzzyAverage functions that compute a fuzzy cluster centre as the membership-weighted
 * mean of the data, each object weighted by its membership to the power m. One variant averages
 * double vectors of a fixed length; the other averages arrays of number complex values stored as
 * real and imaginary pairs.
 */
package clustering;

/**
 * This class provides some means functions for fuzzy k-means clustering.
 */
public class FuzzyAverages {

    /**
     * Returns a means function for complex data
     *
     * @param number number of complex data
     * @return means function for complex objects
     */
    public static FuzzyAverage getComplexMeansFunction(int number) {
        return new FuzzyAverage() {
            public Object average(
                    FuzzyKMeansClustering fkmc,
                    Object[] data,
                    int dataCount,
                    double[][] membership,
                    int indice,
                    Object prototype) {
                double thisM;
                double m = fkmc.getFuzzifier();
                double[][] prot = (double[][]) prototype;
                double[][] element;
                double degree;
                // A non-null prototype is reused and returned, so the caller's centre object is
                // overwritten in place; otherwise a new array of number pairs is allocated.
                if (prot == null)
                    prot = new double[number][2];

                // The reset is required because a reused prototype still holds the previous
                // centre.
                for (int j = 0; j < number; j++) {
                    prot[j][0] = 0;  // real part
                    prot[j][1] = 0;  // imag part
                }
                double degreeSum = 0.0;

                for (int i = 0; i < dataCount; i++) {
                    element = (double[][]) data[i];
                    degree = membership[i][indice];
                    if (m == 2)
                        thisM = degree * degree;
                    else
                        thisM = Math.pow(degree, m);
                    degreeSum += thisM;
                    for (int j = 0; j < number; j++) {
                        prot[j][0] += element[j][0] * thisM;
                        prot[j][1] += element[j][1] * thisM;
                    }
                }
                // If every membership to this cluster is 0, degreeSum is 0 and every component
                // becomes NaN.
                for (int j = 0; j < number; j++) {
                    prot[j][0] /= degreeSum;
                    prot[j][1] /= degreeSum;
                }

                return prot;
            }
        };
    }

    /**
     * Returns a means function for double vectors
     *
     * @param number size of the vectors
     * @return means function for double vectors
     */
    public static FuzzyAverage getDoubleMeansFunction(int number) {
        return new FuzzyAverage() {
            public Object average(
                    FuzzyKMeansClustering fkmc,
                    Object[] data,
                    int dataCount,
                    double[][] membership,
                    int indice,
                    Object prototype) {
                double thisM;
                double m = fkmc.getFuzzifier();
                double[] prot = (double[]) prototype;
                double[] element;
                double degree;
                // Same reuse rule as the complex variant; each data array must have at least
                // number entries.
                if (prot == null)
                    prot = new double[number];

                for (int j = 0; j < number; j++)
                    prot[j] = 0;
                double degreeSum = 0.0;

                for (int i = 0; i < dataCount; i++) {
                    element = (double[]) data[i];
                    degree = membership[i][indice];
                    if (m == 2)
                        thisM = degree * degree;
                    else
                        thisM = Math.pow(degree, m);
                    degreeSum += thisM;
                    for (int j = 0; j < number; j++)
                        prot[j] += element[j] * thisM;
                }
                // Example with m = 2: points 0 and 4 with memberships 1 and 0.5 have weights 1 and
                // 0.25, so the centre is (0 + 1) / 1.25 = 0.8.
                for (int j = 0; j < number; j++)
                    prot[j] /= degreeSum;

                return prot;
            }
        };
    }
}
