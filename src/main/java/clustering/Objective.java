/*
 * Declares one method that scores a k-means state as a double.
 */
package clustering;

public interface Objective {

    public double invoke (KMeansState k);

}
