/*
 * Derives each of distance and squared distance from the other, so a subclass must override at
 * least one.
 */
package clustering;

/**
 * compute distance between objects
 */
public abstract class AbstractDistance implements Distance {

    public double squaredDistance(Object o1, Object o2) {
        double dist = distance(o1, o2);
        return dist * dist;
    }

    public double distance(Object o1, Object o2) {
        return Math.sqrt(squaredDistance(o1, o2));
    }
}
