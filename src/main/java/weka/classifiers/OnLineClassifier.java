/*
 * Abstract base for incremental classifiers that feeds a batch of instances, one at a time and in
 * enumeration order, to the single-instance update each subclass supplies.
 */
package weka.classifiers;

import java.util.Enumeration;
import java.util.List;

import weka.core.Instance;
import weka.core.Instances;

public abstract class OnLineClassifier extends Classifier implements
                UpdateableClassifier {
	
	public void updateClassifier(Instances instances) {
		Enumeration en = instances.enumerateInstances();
		while(en.hasMoreElements()) {
			updateClassifier((Instance)en.nextElement());
		}
	}

	/**
	 * Reports a change after every update, whatever instances were given.
	 */
	public boolean modelHasChanged() {
		return true;
	}



	public abstract void updateClassifier(Instance instance);
	
	public abstract void setOperativeAttributes(List usedAttributeList);
}
