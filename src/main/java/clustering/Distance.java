package clustering;

/**
 * Interface for a distance function
 */
public interface Distance<T> extends xxl.core.util.Distance<T> {
    /**
     * Return the squared distance of two objects
     *
     * @param object1 some object of type Object
     * @param object2 some object of type Object
     * @return squared distance between two objects
     */
    double squaredDistance(T object1, T object2);

    /**
     * Return the distance between two objects
     *
     * @param object1 some object of type Object
     * @param object2 some object of type Object
     * @return the distance between two objects
     */
    double distance(T object1, T object2);
}
