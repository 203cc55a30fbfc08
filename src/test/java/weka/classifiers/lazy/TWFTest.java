package weka.classifiers.lazy;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import weka.core.Instance;
import weka.core.Instances;
import weka.datagenerators.GeneratorRectSwitch;

public class TWFTest {

	private final Instances data = new Instances(new GeneratorRectSwitch().defineDataFormat(), 0);

	private Instance point(double x, double y, int label) {
		// Row layout {time, x, y, label}, weight 1.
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
			// Alternating labels around (80..99, 90), only to grow the newest weight.
			twf.updateClassifier(point(80 + i % 20, 90, i % 2)); // far from the query
		}
		for (int i = 0; i < 4; i++) {
			twf.updateClassifier(point(10 + i, 10, 1));
		}
		twf.updateClassifier(point(20, 20, 0));
		// The query lies on the class-0 case; the four class-1 cases at (10..13, 10) must still
		// outvote it.
		assertEquals(1, twf.classifyInstance(point(20, 20, 0)), 0);
	}

	/** A classifyIB that fails (an instance without a dataset) leaves the neighbour count as it was. */
	@Test
	public void failedClassifyIBKeepsTheNeighbourCount() throws Exception {
		data.add(point(20, 20, 0));
		for (int i = 0; i < 4; i++) {
			data.add(point(10 + i, 10, 1));
		}
		TWF twf = new TWF(0.996);
		twf.buildClassifier(data);
		// Without a dataset, classifyIB returns -1.
		assertEquals(-1, twf.classifyIB(new Instance(1, new double[] { 0, 20, 20, 0 }), 1), 0);
		assertEquals(1, twf.classifyInstance(point(20, 20, 0)), 0); // 5 neighbours, not 1
	}

	/** A long stream keeps the weights finite, the window small and the votes right. */
	@Test
	public void weightsStayFiniteOnALongStream() throws Exception {
		data.add(point(0, 0, 0));
		data.add(point(100, 100, 1));
		TWF twf = new TWF(0.5); // the newest weight doubles with each update
		twf.buildClassifier(data);
		for (int i = 0; i < 1100; i++) {
			// 0.5^-1100 = 2^1100 is beyond the largest double (about 2^1024), so the weights stay
			// finite only if they are kept below that.
			twf.updateClassifier(point(i % 2 * 100, i % 2 * 100, i % 2));
		}
		// After 1100 updates the store holds just 3 cases.
		assertEquals(3, twf.getTrainInstancesCount());
		// (90, 90) is nearest the class-1 cases at (100, 100).
		assertEquals(1, twf.classifyInstance(point(90, 90, 0)), 0);
	}
}
