package weka.classifiers.lazy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import weka.core.Instance;
import weka.core.Instances;
import weka.datagenerators.GeneratorRectSwitch;

public class AdaptiveIBkTree2Test {

	private final GeneratorRectSwitch gen = new GeneratorRectSwitch();

	/** IBL-DS as OnLineRuleVisTest builds it: histlen 100, lastHist 10. */
	private AdaptiveIBkTree2 built(int cases) throws Exception {
		// The same arguments OnLineClassifierStreamTest passes for IBL-DS.
		AdaptiveIBkTree2 ibl = new AdaptiveIBkTree2(5000, 50, 45, 5, 0.25, 4, 100, 10);
		ibl.buildClassifier(gen.getInitData(cases));
		return ibl;
	}

	private static void outcomes(AdaptiveIBkTree2 ibl, int count, double value) {
		for (int i = 0; i < count; i++) {
			ibl.addClassify(value);
		}
	}

	/** The estimate of a change reads the lastHist newest outcomes, none older. */
	@Test
	public void probDiffReadsTheLatestOutcomes() throws Exception {
		AdaptiveIBkTree2 ibl = built(100);
		outcomes(ibl, 90, 1.0);
		outcomes(ibl, 10, 0.0);
		// none of the latest 10 right, 2 classes: 1 - pmin - (0 + 1) / (10 + 2)
		assertEquals(1 - ibl.pmin - 1.0 / 12, ibl.getProbDiff(), 1e-9);
	}

	/** After a reset the statistics resume only after histlen/2 new outcomes. */
	@Test
	public void statisticsResumeHalfAWindowAfterAReset() throws Exception {
		AdaptiveIBkTree2 ibl = built(100);
		outcomes(ibl, 100, 1.0);
		// After 100 right outcomes the best error rate is 0.
		assertEquals(0, ibl.pmin, 0);
		ibl.resetStats();
		outcomes(ibl, 49, 0.0);
		// 49 outcomes are fewer than histlen / 2 = 50, so pmin still holds its reset value.
		assertEquals(Double.MAX_VALUE, ibl.pmin, 0);
		outcomes(ibl, 1, 0.0);
		// The 50th outcome makes the statistics resume.
		assertTrue(ibl.pmin < 1);
	}

	/** Built on fewer cases than kValue1 (5), it still learns each new case. */
	@Test
	public void learnsWhenBuiltOnFewerCasesThanNeighbours() throws Exception {
		AdaptiveIBkTree2 ibl = built(2);
		Instances header = gen.getInitData(0);
		for (int t = 1; t <= 10; t++) {
			Instance instance = gen.generateExample(t);
			// The instance needs its dataset header before it can be learned.
			instance.setDataset(header);
			ibl.updateClassifier(instance);
		}
		// 2 built cases plus 10 learned ones.
		assertEquals(12, ibl.getTrainInstancesCount());
	}
}
