package weka.core;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules the on-line classifiers rely on: the numeric normalisations, VDM against overlap,
 * missing values, and statistics (and maxDistance) following added and removed cases.
 */
public class NormDistanceTest {

	private static final double EPS = 1e-9;
	private static final double NaN = Double.NaN;
	// x and y numeric, colour nominal {a,b,c,d,e}, class {p,n}
	private static final int X = 0, Y = 1, COLOUR = 2;
	private static final int A = 0, B = 1, C = 2, D = 3, E = 4, P = 0, N = 1;
	/**
	 * The class attribute gets 0, so it never enters a distance.
	 */
	private static final int[] USED = { NormDistance.NUMERIC, NormDistance.NUMERIC,
			NormDistance.NOMINAL, 0 };

	private Instances data;

	@Before
	public void setUp() {
		FastVector colours = new FastVector();
		for (String v : new String[] { "a", "b", "c", "d", "e" }) colours.addElement(v);
		FastVector classes = new FastVector();
		classes.addElement("p");
		classes.addElement("n");
		FastVector atts = new FastVector();
		atts.addElement(new Attribute("x"));
		atts.addElement(new Attribute("y"));
		atts.addElement(new Attribute("colour", colours));
		atts.addElement(new Attribute("class", classes));
		data = new Instances("t", atts, 0);
		data.setClassIndex(3);
		// x = 0..20 once each; y is constant, so its scale is 0
		for (int i = 0; i <= 20; i++) data.add(inst(i, 5, NaN, P));
		// This is the only n case with an x, and that x is missing, so the range of x stays 0..20.
		data.add(inst(NaN, 5, NaN, N));
		// colour: a and b only p, c only n, d half and half, e never seen
		for (int[] r : new int[][] { { A, P }, { A, P }, { B, P }, { B, P }, { C, N }, { C, N },
				{ D, P }, { D, N } }) {
			data.add(inst(NaN, 5, r[0], r[1]));
		}
	}

	private Instance inst(double x, double y, double colour, double cls) {
		Instance inst = new Instance(1.0, new double[] { x, y, colour, cls });
		inst.setDataset(data);
		return inst;
	}

	@Test
	public void numericNormalisations() {
		NormDistance range = new NormDistance(data, USED, true, false);
		// a difference of the full range counts 1, signed; missing values do not widen it
		assertEquals(1.0, range.distance(X, 20, 0), EPS);
		// (0 - 5) / 20 = -0.25.
		assertEquals(-0.25, range.distance(X, 0, 5), EPS);
		// zero scale (constant y) counts as 1: the raw difference
		assertEquals(2.0, range.distance(Y, 7, 5), EPS);
		// Euclidean over used attributes, the class is not counted
		assertEquals(Math.sqrt(1 + 1 + 1), range.distance(inst(20, 6, A, P), inst(0, 5, B, N)), EPS);

		// quantile 0.05 of 21 values: scale between ranks 1 and 19 = 18
		assertEquals(1.0, new NormDistance(data, USED, 0.05, false).distance(X, 18, 0), EPS);
		// quantile 0.025: ranks 0.5 and 19.5, interpolated, scale 19
		assertEquals(1.0, new NormDistance(data, USED, 0.025, false).distance(X, 19, 0), EPS);
		// quantile 0 is range normalisation
		assertEquals(1.0, new NormDistance(data, USED, 0.0, false).distance(X, 20, 0), EPS);

		NormDistance none = new NormDistance(data, USED, false, false);
		// Without normalisation the raw signed difference comes back: 1 - 3 = -2.
		assertEquals(-2.0, none.distance(X, 1, 3), EPS);
		assertEquals(20.0, none.distance(X, 20, 0), EPS);
	}

	@Test
	public void vdmAgainstOverlap() {
		NormDistance vdm = new NormDistance(data, USED, true, true);
		NormDistance overlap = new NormDistance(data, USED, true, false);
		// same class distribution: 0 under VDM, 1 under overlap
		assertEquals(0.0, vdm.distance(COLOUR, A, B), EPS);
		assertEquals(1.0, overlap.distance(COLOUR, A, B), EPS);
		// opposite classes: 1; half overlapping distributions: 0.5
		assertEquals(1.0, vdm.distance(COLOUR, A, C), EPS);
		// a is all p and d is half p, so their class shares differ by 0.5 in each class.
		assertEquals(0.5, vdm.distance(COLOUR, A, D), EPS);
		assertEquals(0.5, vdm.distance(COLOUR, D, C), EPS);
		assertEquals(1.0, overlap.distance(COLOUR, A, D), EPS);
		// equal values 0, a value never seen 1
		assertEquals(0.0, vdm.distance(COLOUR, D, D), EPS);
		assertEquals(0.0, overlap.distance(COLOUR, C, C), EPS);
		assertEquals(1.0, vdm.distance(COLOUR, A, E), EPS);
		// x and y are equal and a against b is 0 under VDM. The differing class adds nothing.
		assertEquals(0.0, vdm.distance(inst(3, 5, A, P), inst(3, 5, B, N)), EPS);
	}

	@Test
	public void missingValueCountsOne() {
		for (NormDistance d : Arrays.asList(new NormDistance(data, USED, true, true),
				new NormDistance(data, USED, false, false), new NormDistance(data, USED, 0.05, true))) {
			assertEquals(1.0, d.distance(X, NaN, 100), EPS);
			assertEquals(1.0, d.distance(X, 0, NaN), EPS);
			assertEquals(1.0, d.distance(X, NaN, NaN), EPS);
			assertEquals(1.0, d.distance(COLOUR, A, NaN), EPS);
			assertEquals(1.0, d.distance(COLOUR, NaN, NaN), EPS);
			// missing x and missing colour each add 1, the rest is equal
			assertEquals(Math.sqrt(2), d.distance(inst(NaN, 5, A, P), inst(4, 5, NaN, P)), EPS);
		}
	}

	@Test
	public void addRemoveMoveStatisticsAndMaxDistance() {
		NormDistance fixed = new NormDistance(data, USED, true, true);
		// The clone keeps its own statistics, so changes to live leave fixed as it was.
		NormDistance live = (NormDistance) fixed.clone();
		assertEquals(0.0, NormDistance.maxDistance(fixed, live), EPS);

		// a new maximum doubles the range of the copy only
		live.addInstance(inst(40, 5, NaN, P));
		// The range grows to 0..40, so 20 / 40 = 0.5.
		assertEquals(0.5, live.distance(X, 20, 0), EPS);
		assertEquals(1.0, fixed.distance(X, 20, 0), EPS);
		// The range went from 20 to 40: a relative change of (40 - 20) / 20 = 1.
		assertEquals(1.0, NormDistance.maxDistance(fixed, live), EPS);
		// values are a multiset: one of two equal maxima removed keeps the range
		live.addInstance(inst(40, 5, NaN, P));
		live.removeInstance(inst(40, 5, NaN, P));
		assertEquals(0.5, live.distance(X, 20, 0), EPS);
		live.removeInstance(inst(40, 5, NaN, P));
		assertEquals(1.0, live.distance(X, 20, 0), EPS);
		assertEquals(0.0, NormDistance.maxDistance(fixed, live), EPS);

		// removing the two smallest values: range 18, a relative change of 0.1
		live.removeInstances(Arrays.asList(inst(0, 5, NaN, P), inst(1, 5, NaN, P)).iterator());
		// The range is now 2..20 = 18, so (20 - 2) / 18 = 1.
		assertEquals(1.0, live.distance(X, 20, 2), EPS);
		assertEquals(0.1, NormDistance.maxDistance(fixed, live), EPS);
		// the original kept its own values: an inner value added leaves its range at 20
		fixed.addInstance(inst(3, 5, NaN, P));
		assertEquals(1.0, fixed.distance(X, 20, 0), EPS);
		fixed.removeInstance(inst(3, 5, NaN, P));

		// VDM counts follow too: c becomes half p, half n
		NormDistance vdm = (NormDistance) fixed.clone();
		vdm.addInstance(inst(NaN, 5, C, P));
		vdm.addInstance(inst(NaN, 5, C, P));
		// c now has 2 p and 2 n, so it is half p against a's all p.
		assertEquals(0.5, vdm.distance(COLOUR, A, C), EPS);
		assertEquals(1.0, fixed.distance(COLOUR, A, C), EPS);
		vdm.removeInstance(inst(NaN, 5, C, P));
		vdm.removeInstance(inst(NaN, 5, C, P));
		assertEquals(1.0, vdm.distance(COLOUR, A, C), EPS);

		// quantile scale follows the stored values: 19 values 2..20, ranks 0.9 and 17.1
		NormDistance quantile = new NormDistance(data, USED, 0.05, false);
		quantile.removeInstance(inst(0, 5, NaN, P));
		quantile.removeInstance(inst(1, 5, NaN, P));
		// The values at ranks 0.9 and 17.1 of 2..20 are 2.9 and 19.1, and their difference is the
		// scale.
		assertEquals(1.0, quantile.distance(X, 19.1, 2.9), EPS);
	}
}
