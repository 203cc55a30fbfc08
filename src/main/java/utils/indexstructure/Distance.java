package utils.indexstructure;

import java.io.Serializable;

/**
 * Metric between two stored objects, as used by {@link MTree}. Serializable, since the
 * classifiers that hold one are copied by serialization.
 */
public interface Distance extends Serializable {

	/**
	 * MTree calls this with the query first and a stored entry second.
	 */
	double distance(Object a, Object b);
}
