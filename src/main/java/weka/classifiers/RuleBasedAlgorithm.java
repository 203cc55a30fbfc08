package weka.classifiers;

import java.util.List;

/**
 * A classifier whose model is a list of rules.
 */
public interface RuleBasedAlgorithm {

	/** The current rules. */
	List getRules();
}
