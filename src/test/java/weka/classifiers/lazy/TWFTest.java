package weka.classifiers.lazy;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import weka.core.Instance;
import weka.core.Instances;
import weka.datagenerators.GeneratorRectSwitch;

public class TWFTest {

	private final Instances data = new Instances(new GeneratorRectSwitch().defineDataFormat(), 0);

	private Instance point(double x, double y, int label) {
		Instance instance = new Instance(1, new double[] { 0, x, y, label });
		instance.setDataset(data);
		return instance;
	}

	/**
	 * After 500 updates the newest weight is 1/0.996^500, about 7.4; still the vote goes on
	 * until the weights reach kValue times the newest weight, so the four near cases of class 1
	 * outvote the nearest, of class 0.
	 */
	@Test
	public void aboutKNeighboursVoteHoweverFarTheWeightsHaveGrown() throws Exception {
		data.add(point(0, 0, 0));
		data.add(point(100, 100, 1));
		TWF twf = new TWF(0.996);
		twf.buildClassifier(data);
		for (int i = 0; i < 500; i++) {
			twf.updateClassifier(point(80 + i % 20, 90, i % 2)); // far from the query
		}
		for (int i = 0; i < 4; i++) {
			twf.updateClassifier(point(10 + i, 10, 1));
		}
		twf.updateClassifier(point(20, 20, 0));
		assertEquals(1, twf.classifyInstance(point(20, 20, 0)), 0);
	}
}
