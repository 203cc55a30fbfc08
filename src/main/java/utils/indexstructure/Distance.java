package utils.indexstructure;

/**
 * Metric between two stored objects, as used by {@link MTree}.
 */
public interface Distance {

	double distance(Object a, Object b);
}
