/*
 * Checks that a rule limited to values up to 50 on attribute 1 covers exactly the matching
 * examples, and that computing its distribution a second time replaces the covered list and sum
 * instead of adding to them.
 */
package weka.classifiers.rules.rise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Instances;
import weka.datagenerators.GeneratorRectSwitch;

public class SimpleConjunctiveRuleTest {

	/** Each computation rebuilds the covered list along with the distribution. */
	@Test
	public void computeDistributionTwiceListsEachCoveredExampleOnce() {
		Instances data = new GeneratorRectSwitch().getInitData(60);
		SimpleConjunctiveRule rule = new SimpleConjunctiveRule(data, true);
		rule.setNumericRange(1, 0, 50);
		int covered = 0;
		for (int i = 0; i < data.numInstances(); i++) {
			// The expected count comes from the data itself, so the test holds whatever the
			// generator draws.
			covered += data.instance(i).value(1) <= 50 ? 1 : 0;
		}
		rule.computeDistribution(data);
		// If the second call appended, the list size and the sum would both be twice the count.
		rule.computeDistribution(data);
		FastVector list = rule.getCovered();
		assertEquals(covered, list.size());
		assertEquals(covered, rule.getDistributionSum(), 0);
		for (int i = 0; i < list.size(); i++) {
			assertTrue(((Instance) list.elementAt(i)).value(1) <= 50);
		}
	}
}
