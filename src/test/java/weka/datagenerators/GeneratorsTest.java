/*
 * Exercises five generators through AdaptiveGenerator: the header layout, labels against getLabel,
 * the noise rate, drift driven only by examples with time above 0, repeatable streams after reset,
 * and printed output. Each test takes new generators from all(), so no state carries over between
 * tests. run records a stream as text so that two runs can be compared example by example.
 */
package weka.datagenerators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import weka.core.Instance;
import weka.core.Instances;

/** The data sets of OnLineRuleVisTest, as it makes them: Means, Sine2, Random, Distrib, Switch. */
public class GeneratorsTest {

	/**
	 * Returns new generators on each call, in the order Means, Sine2, Random, Distrib, Switch. The
	 * per-index arrays in headerDescribesTheExamples follow this order.
	 */
	private static AdaptiveGenerator[] all() {
		return new AdaptiveGenerator[] { new GeneratorMeans(5, 2, 0.5), new GenSINE2(), new GeneratorRandom(),
				new GeneratorRectDist(), new GeneratorRectSwitch() };
	}

	/**
	 * Builds an instance at (x, y) with time 0 and class 0 in the generator's own format, so
	 * getLabel can be asked about any point without generating it.
	 */
	private static Instance point(AdaptiveGenerator gen, double x, double y) {
		Instance instance = new Instance(1, new double[] { 0, x, y, 0 });
		instance.setDataset(gen.defineDataFormat());
		return instance;
	}

	/** Time, x and y with the plot bounds OnLineRuleVisTest reads, then the nominal class. */
	@Test
	public void headerDescribesTheExamples() {
		// Means, Sine2 and Random plot on [0, 1] and the two Rect generators on [0, 100]. Only
		// Means has more than two classes.
		int[] classes = { 5, 2, 2, 2, 2 };
		double[] max = { 1, 1, 1, 100, 100 };
		AdaptiveGenerator[] gens = all();
		for (int g = 0; g < gens.length; g++) {
			Instances format = gens[g].getDatasetFormat();
			String name = gens[g].getClass().getSimpleName();
			assertEquals(name, 4, format.numAttributes());
			assertEquals(name, 3, format.classIndex());
			assertEquals(name, classes[g], format.numClasses());
			Instances data = gens[g].getInitData(50);
			assertTrue(name, format.equalHeaders(data));
			data.add(gens[g].generateExample(7));
			for (int i = 0; i < data.numInstances(); i++) {
				Instance instance = data.instance(i);
				// The 50 initial examples carry time 0 and the appended one carries time 7, so
				// attribute 0 holds the time that was passed in.
				assertEquals(name, i < 50 ? 0 : 7, instance.value(0), 0);
				for (int a = 1; a <= 2; a++) {
					assertEquals(name, 0, format.attribute(a).getLowerNumericBound(), 0);
					assertEquals(name, max[g], format.attribute(a).getUpperNumericBound(), 0);
					assertTrue(name, instance.value(a) >= 0 && instance.value(a) <= max[g]);
				}
			}
		}
	}

	/** Without noise each example carries its concept's label. */
	@Test
	public void labelsFollowTheConcept() {
		for (AdaptiveGenerator gen : all()) {
			gen.setNoise(0);
			Instances data = gen.getInitData(100);
			for (int t = 1; t <= 100; t++) {
				data.add(gen.generateExample(t));
				if (!(gen instanceof GeneratorRandom)) { // its labels are drawn, not derived
					assertEquals(gen.getLabel(data.lastInstance()), data.lastInstance().classValue(), 0);
				}
			}
		}
		GeneratorMeans means = new GeneratorMeans(5, 2, 0.5); // the nearest centre's class
		for (int c = 0; c < 5; c++) {
			// Each centre, taken as a point, must get its own class index c.
			assertEquals(c, means.getLabel(point(means, means.means[c][0], means.means[c][1])));
		}
		GenSINE2 sine = new GenSINE2(); // "in" on or above 0.5 + 0.3 sin(3 pi x)
		// At x = 1/6 the boundary is 0.5 + 0.3 sin(pi/2) = 0.8, so 0.85 is in and 0.75 is out. At
		// x = 0.5 it is 0.5 + 0.3 sin(1.5 pi) = 0.2, so 0.25 is in and 0.15 is out.
		assertEquals(1, sine.getLabel(point(sine, 1 / 6.0, 0.85)));
		assertEquals(0, sine.getLabel(point(sine, 1 / 6.0, 0.75)));
		assertEquals(1, sine.getLabel(point(sine, 0.5, 0.25)));
		assertEquals(0, sine.getLabel(point(sine, 0.5, 0.15)));
		for (AdaptiveGenerator rect : new AdaptiveGenerator[] { new GeneratorRectDist(), new GeneratorRectSwitch() }) {
			assertEquals(0, rect.getLabel(point(rect, 25, 25))); // a chequerboard of quadrants
			assertEquals(1, rect.getLabel(point(rect, 75, 25)));
			assertEquals(1, rect.getLabel(point(rect, 25, 75)));
			assertEquals(0, rect.getLabel(point(rect, 75, 75)));
		}
	}

	/** With noise n a share n of the labels moves to another class; Random adds none. */
	@Test
	public void noiseFlipsThatShareOfLabels() {
		for (AdaptiveGenerator gen : all()) {
			gen.setNoise(0.2);
			int flipped = 0;
			for (int t = 1; t <= 2000; t++) {
				Instance instance = gen.generateExample(t);
				if (instance.classValue() != gen.getLabel(instance)) {
					flipped++;
				}
			}
			if (gen instanceof GeneratorRandom) {
				continue; // its label draws anew at each getLabel
			}
			// A share of 0.2 of 2000 is 400. The tolerance of 60 is a little over three binomial
			// standard deviations, which come to about 17.9.
			assertEquals(gen.getClass().getSimpleName(), 400, flipped, 60);
		}
		GeneratorMeans means = new GeneratorMeans(5, 2, 0.5);
		means.setNoise(1);
		Set<Integer> shifts = new HashSet<Integer>();
		for (Instance instance : list(means.getInitData(200))) {
			// Adding 5 keeps the shift non-negative, so class 1 with concept label 3 gives (1 - 3
			// + 5) % 5 = 3. With noise 1 the shift is never 0, and over 200 examples each of 1 to
			// 4 must appear.
			shifts.add(((int) instance.classValue() - means.getLabel(instance) + 5) % 5);
		}
		assertEquals(Set.of(1, 2, 3, 4), shifts);
		GeneratorRandom random = new GeneratorRandom();
		random.setNoise(1);
		assertEquals(100, classOne(random.getInitData(200)), 25); // p = 0.5
	}

	/**
	 * Drifting examples (time &gt; 0) move the concept: the centres of Means, Sine2's swap at
	 * the 1000th example, Distrib's quadrant every 1000, Random's p; time-0 examples do not.
	 */
	@Test
	public void driftingExamplesMoveTheConceptAndTimeZeroOnesDoNot() {
		GeneratorMeans means = new GeneratorMeans(5, 2, 0.5);
		double start = means.means[0][0];
		means.getInitData(10);
		means.generateExample(0);
		assertEquals(start, means.means[0][0], 0);
		means.generateExample(1);
		// One drifting example moves the first centre by exactly its diff entry. The 1e-12 allows
		// for rounding in the sum.
		assertEquals(start + means.diff[0][0], means.means[0][0], 1e-12);

		GenSINE2 sine = new GenSINE2();
		// The curve at x = 0.5 lies at 0.2, so (0.5, 0.9) is in until the labels swap.
		Instance above = point(sine, 0.5, 0.9);
		for (int t = 1; t <= 2000; t++) {
			sine.generateExample(t);
			sine.generateExample(0);
			// The label is 1 up to example 999, 0 from the 1000th and 1 again at 2000. The
			// interleaved time-0 calls must not count toward these switches.
			assertEquals("example " + t, t < 1000 || t == 2000 ? 1 : 0, sine.getLabel(above));
		}

		GeneratorRectDist dist = new GeneratorRectDist();
		int[][] quadrant = { { 1, 0 }, { 1, 1 }, { 0, 1 } }; // mode 1, 2, 3: x, y at least 50
		for (int t = 1; t <= 3000; t++) {
			Instance instance = dist.generateExample(t);
			// If this call without a time advanced the mode, the quadrant would change every 500
			// examples and the assertions would fail.
			dist.generateExample();
			// (t - 1) / 1000 is 0 for examples 1 to 1000, 1 up to 2000 and 2 up to 3000. For
			// example, t = 1000 selects mode 1: x at least 50 and y below 50.
			int[] q = quadrant[(t - 1) / 1000];
			assertEquals("example " + t, q[0], instance.value(1) >= 50 ? 1 : 0);
			assertEquals("example " + t, q[1], instance.value(2) >= 50 ? 1 : 0);
		}
		Instances data = new GeneratorRectDist().generateAdaptiveDataset(10, 5);
		for (int i = 10; i < 15; i++) {
			// The examples after the ten initial ones must lie in mode 1's quadrant.
			assertTrue(data.instance(i).value(1) >= 50 && data.instance(i).value(2) < 50);
		}

		GeneratorRandom random = new GeneratorRandom(); // p from 0.5 up by 0.0005 an example
		int early = 0;
		int late = 0;
		for (int t = 1; t <= 1000; t++) {
			int label = (int) random.generateExample(t).classValue();
			// At t = 100, p is 0.5 + 0.05 = 0.55 and the class 1 share is 0.45, so about 90 of the
			// first 200. Near t = 900, p is about 0.95, so about 10 of the last 200.
			early += t <= 200 ? label : 0;
			late += t > 800 ? label : 0;
		}
		assertEquals(90, early, 25); // p about 0.55
		assertTrue(late < 25); // p about 0.95
	}

	/** After reset a generator repeats its stream from the start, concept included. */
	@Test
	public void resetRestartsTheStream() {
		AdaptiveGenerator[] fresh = all();
		AdaptiveGenerator[] used = all();
		for (int g = 0; g < 4; g++) { // GeneratorRectSwitchTest covers Switch
			run(used[g]);
			// used runs once and is reset. Its next run must then match a fresh generator's first
			// run text for text, over the 100 initial and 1500 drifting examples.
			used[g].reset();
			List<String> expected = run(fresh[g]);
			List<String> again = run(used[g]);
			for (int i = 0; i < expected.size(); i++) {
				assertEquals(used[g].getClass().getSimpleName() + " #" + i, expected.get(i), again.get(i));
			}
		}
	}

	/** output prints each example of producedata on a line: time, x, y, class. */
	@Test
	public void outputPrintsTheProducedExamples() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintStream out = new PrintStream(bytes, true);
		GeneratorMeans means = new GeneratorMeans(5, 2, 0.5);
		means.output(means.producedata(), out);
		GenSINE2 sine = new GenSINE2();
		sine.output(sine.producedata(), out);
		GeneratorRandom random = new GeneratorRandom();
		random.output(random.producedata(), out);
		GeneratorRectDist dist = new GeneratorRectDist();
		dist.output(dist.producedata(), out);
		// \R matches any line break, so the count does not depend on the platform's separator.
		String[] lines = bytes.toString().split("\\R");
		assertEquals(4 * 2199, lines.length);
		// A fresh Distrib's first example must equal dist's first printed line, so producedata
		// starts from the same state that a new generator has.
		Instance first = (Instance) new GeneratorRectDist().producedata().get(0);
		assertEquals(first.value(0) + ", " + first.value(1) + ", " + first.value(2) + ", " + first.classValue(),
				lines[3 * 2199]);
	}

	private static List<String> run(AdaptiveGenerator gen) {
		List<String> out = new ArrayList<String>();
		for (Instance instance : list(gen.getInitData(100))) {
			out.add(instance.toString());
		}
		for (int t = 1; t <= 1500; t++) {
			out.add(gen.generateExample(t).toString());
		}
		return out;
	}

	private static List<Instance> list(Instances data) {
		List<Instance> out = new ArrayList<Instance>();
		for (int i = 0; i < data.numInstances(); i++) {
			out.add(data.instance(i));
		}
		return out;
	}

	/**
	 * Sums the class values, which counts the examples of class 1 when there are two classes.
	 */
	private static int classOne(Instances data) {
		int n = 0;
		for (Instance instance : list(data)) {
			n += (int) instance.classValue();
		}
		return n;
	}
}
