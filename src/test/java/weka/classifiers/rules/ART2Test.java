package weka.classifiers.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import utils.stats.ClassifyTTest;
import weka.classifiers.Evaluation;
import weka.classifiers.rules.ART2.InstanceInfo;
import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.NormDistance;
import weka.core.SerializedObject;
import weka.datagenerators.GeneratorRectSwitch;

/**
 * ART2 (RBL-DS) on a drifting stream and on Weka's command line, and the rules these rest on:
 * tie-breaks, class weights, rule specialisation, options and the bookkeeping of deletions.
 */
public class ART2Test {

	/**
	 * Class indices in the order header() adds them.
	 */
	private static final int OUT = 0, IN = 1;

	/** The layout of the generators and examples/square.arff: Time, X-val, Y-val, class. */
	private static Instances header() {
		FastVector classes = new FastVector();
		classes.addElement("out");
		classes.addElement("in");
		FastVector atts = new FastVector();
		for (String name : new String[] { "Time", "X-val", "Y-val" }) atts.addElement(new Attribute(name));
		atts.addElement(new Attribute("class", classes));
		Instances data = new Instances("t", atts, 0);
		data.setClassIndex(3);
		return data;
	}

	/** An ART2 built as OnLineRuleVisTest builds it, on rows {time, x, y, class}. */
	private static ART2 built(double[][] rows) throws Exception {
		Instances data = header();
		for (double[] row : rows) data.add(new Instance(1.0, row));
		ART2 art = new ART2();
		// Only X-val and Y-val take part in distances and rules.
		art.setOperativeAttributes(Arrays.asList(1, 2));
		art.buildClassifier(data);
		return art;
	}

	/** The stored cases, oldest first. */
	private static List<InstanceInfo> stored(ART2 art) {
		// A copy, so later changes to the tree do not alter the returned list.
		return new ArrayList<InstanceInfo>(art.tree);
	}

	/** A rule spanning the given stored cases, with their class counts and majority class. */
	private static ART2.Rule rule(ART2 art, List<InstanceInfo> infos) {
		// The seed case is counted by the constructor (a one-case rule reports weight 0.4 after
		// updateWeight below), so addDistribution skips it and every case is counted once.
		ART2.Rule rule = new ART2.Rule(art.header, infos.get(0), art.usedAttribute);
		for (InstanceInfo info : infos) rule.grow(info.inst);
		for (InstanceInfo info : infos.subList(1, infos.size())) rule.addDistribution(info);
		// The class is computed after all cases are counted.
		rule.computeClass();
		return rule;
	}

	/** distance2 must hold exactly the stored cases: compared with one built on them afresh. */
	private static void assertDistance2Follows(ART2 art) {
		Instances now = new Instances(art.header, 0);
		for (InstanceInfo info : stored(art)) now.add(info.inst);
		// A zero maximum distance between a freshly built metric and distance2 means both were
		// built on the same cases.
		NormDistance fresh = new NormDistance(now, art.usedAttribute, true, true);
		assertEquals(0.0, NormDistance.maxDistance(fresh, art.distance2), 1e-9);
	}

	@Test
	public void onLineStreamIsLearntAndRelearntAfterConceptSwitch() throws Exception {
		GeneratorRectSwitch gen = new GeneratorRectSwitch();
		gen.setNoise(0.05);
		ART2 art = new ART2();
		art.setOperativeAttributes(Arrays.asList(1, 2));
		Instances data = gen.getInitData(100);
		art.buildClassifier(data);
		assertFalse(art.getRules().isEmpty());
		// hits against the noise-free label: before the swap after example 1000, just after it, then
		int[] hits = new int[3];
		List<Instance> recent = new ArrayList<Instance>();
		for (int step = 1; step <= 1300; step++) {
			Instance inst = gen.generateExample(step);
			inst.setDataset(data);
			boolean hit = (int) art.classifyInstance(inst) == gen.getLabel(inst);
			// Steps 1..100 are not scored: hits[0] covers 900 steps (101..1000), hits[1] 100 steps
			// (1001..1100) and hits[2] 200 steps (1101..1300).
			if (hit && step > 100) hits[step <= 1000 ? 0 : step <= 1100 ? 1 : 2]++;
			art.updateClassifier(inst);
			// The last 100 examples, steps 1201..1300.
			if (step > 1200) recent.add(inst);
		}
		String trace = Arrays.toString(hits);
		// At least 765 of 900 and 170 of 200.
		assertTrue(trace, hits[0] >= 0.85 * 900 && hits[2] >= 0.85 * 200);
		assertTrue("the swap must be felt: " + trace, hits[1] < 75);
		// the rules cover the recent examples and mostly predict their class
		int covered = 0, right = 0;
		for (Instance inst : recent) {
			// Only the first covering rule counts for each example.
			for (Object o : art.getRules()) {
				ART2.Rule rule = (ART2.Rule) o;
				if (rule.covers(inst)) {
					covered++;
					if (rule.getClassValue() == gen.getLabel(inst)) right++;
					break;
				}
			}
		}
		assertTrue("covered " + covered, covered >= 90);
		assertTrue("right " + right, right >= 80);
	}

	private static double accuracy(String text, String section) {
		// Finds the section header, then captures the percentage after the count of correctly
		// classified instances.
		Matcher m = Pattern.compile(Pattern.quote(section) + "\\s+Correctly Classified Instances\\s+\\d+\\s+([\\d.]+) %")
				.matcher(text);
		assertTrue(text, m.find());
		return Double.parseDouble(m.group(1));
	}

	@Test
	public void commandLineEvaluationPrintsTheEvaluation() throws Exception {
		// without options main runs as a user starts it; setOptions may exit, so in its own JVM
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
				ART2.class.getName(), "-t", "examples/square.arff").redirectErrorStream(true).start();
		// The output is read to the end before waiting, so a full pipe cannot stall the child;
		// stderr is merged in so a failure shows in the message.
		String out = new String(p.getInputStream().readAllBytes());
		// waitFor returns false if the child has not ended within 60 seconds.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(out, 0, p.exitValue());
		assertTrue(out, accuracy(out, "=== Stratified cross-validation ===") > 85);
		// the options, as main hands them to Evaluation; Evaluation's own -T names a test file
		String text = Evaluation.evaluateModel(new ART2(),
				new String[] { "-t", "examples/square.arff", "-N", "no", "-V", "-L", "-S" });
		// main's flags come back in the printed options.
		assertTrue(text, text.contains("Options: -N no -V -L -S"));
		assertTrue(text, accuracy(text, "=== Stratified cross-validation ===") > 85);
		text = Evaluation.evaluateModel(new ART2(),
				new String[] { "-t", "examples/square.arff", "-T", "examples/square.arff", "-N", "0.1" });
		assertTrue(text, accuracy(text, "=== Error on test data ===") > 85);
	}

	private static String settings(ART2 art) {
		return art.numeric + " " + art.quantile + " " + art.tieBreak + " " + art.useVDM + " " + art.globalStop + " "
				+ art.simplification;
	}

	@Test
	public void optionsRoundTrip() throws Exception {
		ART2 configured = new ART2();
		configured.setOptions(new String[] { "-N", "0.1", "-T", "vote", "-V" });
		// Expected values in the order settings prints them.
		assertEquals(NormDistance.QUANTILE_NUMERIC + " 0.1 " + ART2.FREQUENCY_BASED_VOTING_TIEBREAK + " false true false",
				settings(configured));
		ART2 quantile = new ART2();
		quantile.setQuantileNumericNormalization(0.1);
		// The quantile comes back as option 1.
		assertEquals("0.1", quantile.getOptions()[1]);
		// the defaults (distance tie-break, simplification on) and a configured one come back alike
		for (ART2 art : new ART2[] { new ART2(), configured }) {
			ART2 copy = new ART2();
			copy.setOptions(art.getOptions());
			// Every setting must survive getOptions then setOptions.
			assertEquals(Arrays.toString(art.getOptions()), settings(art), settings(copy));
		}
	}

	/** Rows on the diagonal (10,10) .. (90,90), class out, but class in at (50,50). */
	private static double[][] diagonal() {
		double[][] rows = new double[9][];
		// Row i: time i at (10i, 10i); i = 5 is (50, 50), class in.
		for (int i = 1; i <= 9; i++) rows[i - 1] = new double[] { i, 10 * i, 10 * i, i == 5 ? IN : OUT };
		return rows;
	}

	@Test
	public void tieBreaksAndClassWeights() throws Exception {
		ART2 art = built(diagonal());
		List<InstanceInfo> infos = stored(art);
		// general: 8 out, 1 in (precision 8/9, Laplace 9/11); specific: the 1 in (1, 2/3)
		ART2.Rule general = rule(art, infos);
		ART2.Rule specific = rule(art, infos.subList(4, 5));
		Instance middle = infos.get(4).inst;
		// Only these two rules vote.
		art.rules = new ArrayList<ART2.Rule>(Arrays.asList(general, specific));
		art.tieBreak = ART2.MOST_SPECIFIC_TIEBREAK;
		// The one-case rule is more specific, so only class in gets a share.
		assertEquals(Arrays.toString(new double[] { 0, 1 }), Arrays.toString(art.distributionForInstance(middle)));
		art.tieBreak = ART2.HIGHEST_LAPLACE_TIEBREAK;
		// The general rule's Laplace accuracy of 9/11 (about 0.82) beats 2/3, so its class
		// distribution is returned.
		assertEquals(Arrays.toString(new double[] { 8 / 9.0, 1 / 9.0 }),
				Arrays.toString(art.distributionForInstance(middle)));
		// equal Laplace accuracy (2/3: one case each, out and in) is a tie: both vote
		ART2.Rule out = rule(art, infos.subList(3, 4));
		// grow only widens the bounds to (50, 50); the counts stay at the one out case.
		out.grow(middle);
		art.rules = new ArrayList<ART2.Rule>(Arrays.asList(out, specific));
		assertEquals(Arrays.toString(new double[] { 0.5, 0.5 }), Arrays.toString(art.distributionForInstance(middle)));
		// a covered case's weight going 1.0 -> 0.4 takes 0.6 from its class
		specific.updateWeight(infos.get(4), 0.4);
		assertEquals(0.4, specific.getDistribution()[IN], 1e-9);
	}

	@Test
	public void ruleIsSpecialisedToExcludeAnIntruder() throws Exception {
		ART2 art = built(diagonal());
		// One rule over all nine cases, with the in case at (50, 50) inside it.
		ART2.Rule general = rule(art, stored(art));
		art.rules = new ArrayList<ART2.Rule>(Arrays.asList(general));
		// induceRule replaces the rule in art.rules with a new object.
		assertTrue(art.induceRule(general));
		ART2.Rule now = art.rules.get(0);
		assertNotSame(general, now);
		assertEquals(OUT, now.getClassValue());
		// Case 4 is the in case at (50, 50).
		assertFalse(now.covers(stored(art).get(4).inst));
		assertTrue(now.covers(stored(art).get(0).inst));
		// a refit passes over a missing value, even in the first case of the rule's class
		List<InstanceInfo> infos = stored(art).subList(0, 3);
		// Case (10, 10) loses its X value; the remaining X values are 20 and 30.
		infos.get(0).inst.setMissing(1);
		ART2.Rule refit = rule(art, infos);
		refit.computeBoundsFromCovered();
		assertEquals("[20.0, 30.0]", Arrays.toString(refit.getNumericRange(1)));
	}

	@Test
	public void updatePassesOnNominalRulesAndEmptyBatches() throws Exception {
		FastVector colours = new FastVector();
		colours.addElement("red");
		colours.addElement("blue");
		Instances data = header();
		// Y-val is deleted before X-val, so index 1 still points at X-val when it is deleted.
		data.deleteAttributeAt(2);
		data.deleteAttributeAt(1);
		data.insertAttributeAt(new Attribute("colour", colours), 1);
		data.add(new Instance(1.0, new double[] { 1, 0, OUT }));
		data.add(new Instance(1.0, new double[] { 2, 1, IN }));
		ART2 art = new ART2();
		art.buildClassifier(data);
		// neither pass throws: a new case of the other class inside the rule red => out, which no
		// cut can exclude, then a batch with no cases
		Instance red = new Instance(1.0, new double[] { 3, 0, IN });
		red.setDataset(data);
		art.updateClassifier(red, true);
		// A batch with no cases.
		art.updateClassifier(new Instances(data, 0));
	}

	@Test
	public void deletionsKeepDistance2InStep() throws Exception {
		// each position twice, at times 1..10 and 11..20
		double[][] rows = new double[20][];
		// Ten distinct points, each twice: i = 3 and i = 13 are both (30, 45).
		for (int i = 0; i < 20; i++) rows[i] = new double[] { i + 1, 10 * (i % 10), 5 * (i % 10) * (i % 10), OUT };
		ART2 art = built(rows);
		// a case queued twice is withdrawn once
		InstanceInfo last = stored(art).get(9);
		art.toDelete.add(last);
		art.toDelete.add(last);
		// Of the 20 cases, only one is removed.
		art.doDelete();
		assertEquals(19, art.getTrainInstancesCount());
		assertDistance2Follows(art);
		// a significant error rise drops the oldest cases
		art.test = new ClassifyTTest(3, 4, 100);
		// 100 hits, then 25 misses.
		for (int i = 0; i < 125; i++) art.test.addClassify(i < 100 ? 1 : 0);
		art.significanceTest();
		// Fewer than 10 of the 19 cases remain.
		assertTrue(art.getTrainInstancesCount() < 10);
		assertDistance2Follows(art);
	}

	@Test
	public void pruningKeepsFiftyCasesInARuleAndTheStoreWithinMaxSize() throws Exception {
		// a 10 x 10 grid of one class: one rule over 100 cases, 64 of them strictly inside it
		double[][] rows = new double[100][];
		// x = i % 10, y = i / 10, both 0..9.
		for (int i = 0; i < 100; i++) rows[i] = new double[] { i + 1, i % 10, i / 10, OUT };
		ART2 art = built(rows);
		ART2.Rule big = art.rules.get(0);
		// Takes the rule that covers the most cases.
		for (ART2.Rule rule : art.rules) if (rule.coveredInstInfo.size() > big.coveredInstInfo.size()) big = rule;
		art.dropRedundantInstances(big);
		// 50 of the covered cases stay; the rest are queued in toDelete.
		assertEquals(50, big.coveredInstInfo.size() - art.toDelete.size());
		art.toDelete.clear();
		// every update pass ends within maxSize
		GeneratorRectSwitch gen = new GeneratorRectSwitch();
		art = new ART2();
		// Set before building, so the limit applies from the first pass.
		art.maxSize = 40;
		Instances data = gen.getInitData(100);
		art.buildClassifier(data);
		for (int step = 1; step <= 100; step++) {
			Instance inst = gen.generateExample(step);
			inst.setDataset(data);
			art.updateClassifier(inst);
			// Checked on every fifth step.
			if (step % 5 == 0) assertTrue("step " + step, art.getTrainInstancesCount() <= 40);
		}
	}

	@Test
	public void dissolvingAFailingRuleDropsTheRightCasesAndSeedsFromASurvivor() throws Exception {
		// out on the line y = 50 at x = 1..20 (times 1..20): one rule
		double[][] rows = new double[20][];
		// Row i: time i + 1 at (i + 1, 50).
		for (int i = 0; i < 20; i++) rows[i] = new double[] { i + 1, i + 1, 50, OUT };
		ART2 art = built(rows);
		List<InstanceInfo> infos = stored(art);
		assertEquals(1, art.rules.size());
		ART2.Rule line = art.rules.get(0);
		// the case at x = 19 also lies in two rules of the other class
		InstanceInfo doubted = infos.get(18);
		for (int i = 0; i < 2; i++) {
			// A one-case rule on the doubted case, relabelled as class in.
			ART2.Rule other = rule(art, Arrays.asList(doubted));
			other.setClass(IN);
			doubted.rules.add(other);
			art.rules.add(other);
		}
		// the line's recent record: 50 hits, then 9 misses; the new case (in, inside it) is the 10th
		line.test = new ClassifyTTest(3, 4, 50);
		// 59 outcomes: 50 hits, then 9 misses.
		for (int i = 0; i < 59; i++) line.test.addClassify(i < 50 ? 1 : 0);
		// At x = 10.5, inside the line's span of 1..20, with class in.
		Instance inst = new Instance(1.0, new double[] { 21, 10.5, 50, IN });
		inst.setDataset(art.header);
		// InstanceInfo is an inner class, so it needs art as its outer instance.
		InstanceInfo newInfo = art.new InstanceInfo(inst);
		newInfo.rules.add(line);
		art.newInstances.add(newInfo);
		art.insert(newInfo);
		line.addDistribution(newInfo);
		List<Object> seeds = new ArrayList<Object>();
		// Each case's ownRule is recorded before updateRules, to see which ones it replaces.
		for (InstanceInfo info : infos) seeds.add(info.ownRule);
		art.updateRules();
		// the oldest 16 (0.8 of 21) go, and so does the case with only other-class rules
		List<InstanceInfo> kept = stored(art);
		assertTrue(kept.contains(newInfo));
		// 0.8 × 21 = 16.8, so 16 cases go; the survivors begin with cases 16 and 17 (x = 17 and
		// 18).
		assertEquals(infos.subList(16, 18), kept.subList(0, 2));
		assertFalse(kept.contains(doubted));
		// the replacement rule is seeded from the oldest survivor, not from a dropped case
		for (int i = 0; i < 16; i++) assertSame("case " + i, seeds.get(i), infos.get(i).ownRule);
		assertNotSame(seeds.get(16), infos.get(16).ownRule);
	}

	@Test
	public void builtClassifierSurvivesSerialization() throws Exception {
		// Weka's -d writes the built classifier and -l reads it back
		ART2 art = new ART2();
		// The relative path resolves against the working directory, which must be the project
		// root.
		Instances data = new Instances(new java.io.FileReader("examples/square.arff"));
		// The class is the last attribute.
		data.setClassIndex(data.numAttributes() - 1);
		art.buildClassifier(data);
		ART2 copy = (ART2) new SerializedObject(art).getObject();
		// Equal printouts and equal predictions on every case.
		assertEquals(art.toString(), copy.toString());
		for (int i = 0; i < data.numInstances(); i++)
			assertEquals(art.classifyInstance(data.instance(i)), copy.classifyInstance(data.instance(i)), 0);
	}
}
