package weka.classifiers;

import java.util.List;

/**
 * A classifier that keeps the cases it learned from.
 */
public interface CaseBasedAlgorithm {

	/** The stored cases, as Instance objects. */
	List getTrainInstances();
}
