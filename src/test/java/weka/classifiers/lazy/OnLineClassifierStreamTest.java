package weka.classifiers.lazy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

import weka.classifiers.OnLineClassifier;
import weka.core.Instance;
import weka.core.Instances;
import weka.datagenerators.GeneratorRectSwitch;

/**
 * The on-line classifiers as OnLineRuleVisTest builds and feeds them, on a stream whose labels
 * swap after 1000 examples.
 */
@RunWith(Parameterized.class)
public class OnLineClassifierStreamTest {

	@Parameters(name = "{0}")
	public static Object[] names() {
		return new Object[] { "IBL-DS", "Win400", "LWF", "TWF" };
	}

	@Parameter
	public String name;

	private OnLineClassifier create() {
		switch (name) {
		case "IBL-DS":
			return new AdaptiveIBkTree2(5000, 50, 45, 5, 0.25, 4, 100, 10);
		case "Win400":
			return new SlidingWindowIBk(400);
		case "LWF":
			return new LWF(0.04);
		default:
			return new TWF(0.996);
		}
	}

	/**
	 * Built on 100 initial examples; then each example is classified, scored against the
	 * noise-free label, and learned, as the worker of OnLineRuleVisTest does.
	 */
	@Test
	public void learnsTheStreamAndRecoversAfterTheConceptChange() throws Exception {
		GeneratorRectSwitch gen = new GeneratorRectSwitch();
		gen.setNoise(0.05);
		OnLineClassifier classifier = create();
		// Only X-val and Y-val are used; Time and the class are left out.
		classifier.setOperativeAttributes(Arrays.asList(1, 2));
		Instances data = gen.getInitData(100);
		classifier.buildClassifier(data);
		// correct[b] counts the hits for steps 100b + 1 .. 100b + 100; step 1001, for example,
		// goes to block 10.
		int[] correct = new int[20]; // per 100 examples
		for (int step = 1; step <= 2000; step++) {
			Instance instance = gen.generateExample(step);
			instance.setDataset(data);
			// Each example is classified before updateClassifier learns it, so it is always scored
			// unseen.
			if ((int) classifier.classifyInstance(instance) == gen.getLabel(instance)) {
				correct[(step - 1) / 100]++;
			}
			classifier.updateClassifier(instance);
		}
		String blocks = Arrays.toString(correct);
		// Above 90 % over the first 1000 steps.
		assertTrue(blocks, sum(correct, 0, 10) > 900); // chance is 500
		// Block 10 holds steps 1001..1100, just after the swap; under 75 % is required there.
		assertTrue(blocks, correct[10] < 75); // the swap is felt
		// Blocks 16..19 hold steps 1601..2000; above 90 % is required there.
		assertTrue(blocks, sum(correct, 16, 20) > 360); // and learned
	}

	/** A stream that repeats one example keeps the distributions finite. */
	@Test
	public void duplicatesKeepTheDistributionFinite() throws Exception {
		GeneratorRectSwitch gen = new GeneratorRectSwitch();
		OnLineClassifier classifier = create();
		classifier.setOperativeAttributes(Arrays.asList(1, 2));
		Instances data = gen.getInitData(100);
		classifier.buildClassifier(data);
		Instance instance = data.instance(0);
		for (int step = 0; step < 20; step++) {
			// Twenty copies of one case, all at distance zero from the query.
			classifier.updateClassifier(instance);
		}
		for (double share : classifier.distributionForInstance(instance)) {
			assertFalse(Double.isNaN(share));
		}
	}

	private static int sum(int[] a, int from, int to) {
		int s = 0;
		for (int i = from; i < to; i++) {
			s += a[i];
		}
		return s;
	}
}
