package clustering;

import static clustering.KMeansTest.CENTRES;
import static clustering.KMeansTest.N;
import static clustering.KMeansTest.assertGroups;
import static clustering.KMeansTest.groups;
import static clustering.KMeansTest.line;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Fuzzy c-means, possibilistic k-means and the fuzzy cluster count search on three well separated
 * groups of 2-D points; and the rules of the fuzzy validity measures the search chooses counts by.
 */
public class FuzzyKMeansTest {

	static final double[] A = CENTRES[0], B = CENTRES[1], C = CENTRES[2];

	/** for each point the cluster of its highest membership */
	static int[] labels(FuzzyKMeansState st) {
		// Label starts at cluster 0, and the strict comparison keeps the lower index on a tie.
		int[] label = new int[st.dataCount];
		for (int i = 0; i < st.dataCount; i++)
			for (int l = 1; l < st.clusterCount; l++)
				if (st.fuzzyCluster[i][l] > st.fuzzyCluster[i][label[i]]) label[i] = l;
		return label;
	}

	/** asserts that every group centre has a centre of the state within 0.5 */
	static void assertCentres(FuzzyKMeansState st) {
		for (double[] c : CENTRES) {
			double min = Double.MAX_VALUE;
			for (int l = 0; l < st.clusterCount; l++)
				min = Math.min(min, KMeansUtils.getDoubleDistance(2).distance(c, st.kMeans[l]));
			// Each point sits at most 0.6 from its group centre in each coordinate, so a fitted
			// centre should land well inside 0.5 of it.
			assertTrue(Arrays.toString(c), min < 0.5);
		}
	}

	/** asserts that the memberships and the validity of the state belong to its own centres */
	static void assertConsistent(FuzzyKMeansClustering fkm, FuzzyKMeansState st) {
		double[][] u = fkm.computeMembership(st.kMeans, st.clusterCount, st.data);
		for (int i = 0; i < st.dataCount; i++)
			assertArrayEquals(u[i], Arrays.copyOf(st.fuzzyCluster[i], st.clusterCount), 1e-12);
		double validity = st.validity;
		// Memberships are recomputed before the validity is recomputed, so both come from the
		// state's current centres.
		fkm.computeMemberships(st);
		assertEquals(fkm.computeValidity(st), validity, 1e-12 * validity);
	}

	/** a state with the given centres, laid out as FuzzyStreamingKMeans lays it out (room for 6) */
	static FuzzyKMeansState state(FuzzyKMeansClustering fkm, Object[] data, double[]... centres) {
		// The state is built for centres.length clusters, but its arrays are then sized for 6 so
		// that clusters can be added later.
		FuzzyKMeansState st = new FuzzyKMeansState(fkm, data, data.length, centres.length);
		st.maxClusterCount = 6;
		st.minClusterCount = 2;
		// Slots beyond the given centres are padded with null.
		st.kMeans = Arrays.copyOf((Object[]) centres, 6);
		st.fuzzyCluster = new double[data.length][6];
		st.clusterSquaredDist = new double[data.length][6];
		st.clusterCounts = new double[6];
		// The returned state's memberships and counts match its centres, so tests can use it
		// without running an iteration.
		fkm.computeMemberships(st);
		return st;
	}

	static PossibilisticKMeans possibilistic() {
		// as FuzzyStreamCluster builds it, for double vectors
		return new PossibilisticKMeans(KMeansUtils.getDoubleDistance(2), 2, AbstractFuzzyKMeans.MYVF3,
				FuzzyKMeansUtils.INITALIZE, KMeansUtils.getDoubleCopyFunction(2),
				FuzzyAverages.getDoubleMeansFunction(2));
	}

	static RelativeFuzzyKMeans relative(FuzzyKMeansClustering fkm) {
		RelativeFuzzyKMeans rfkm = new RelativeFuzzyKMeans(fkm);
		rfkm.setTestCount(10);
		return rfkm;
	}

	@Test
	public void fuzzyKMeansFindsTheGroups() {
		FuzzyKMeans fkm = FuzzyKMeansUtils.getDoubleFuzzyKMeans(2, 2);
		FuzzyKMeansState st = fkm.invokeFuzzyKMeans(groups(), N, 3, 1e-6);
		assertGroups(labels(st));
		assertCentres(st);
		// memberships for given centres: each point belongs almost wholly to its group's centre
		double[][] u = fkm.computeMembership(CENTRES, 3, groups());
		for (int i = 0; i < N; i++)
			assertTrue(u[i][i % 3] > 0.98);
		// A point exactly on a centre has squared distance zero to it; it must get membership
		// exactly 1 there and 0 elsewhere, not NaN.
		assertArrayEquals(new double[] { 0, 1, 0 }, fkm.computeMembership(CENTRES, 3, (Object) B), 0);
	}

	@Test
	public void possibilisticKMeansFindsTheGroups() {
		FuzzyKMeansState st = possibilistic().invokeFuzzyKMeans(groups(), N, 3, 1e-6);
		assertGroups(labels(st));
		assertCentres(st);
	}

	@Test
	public void pointsOnACentreCountForIt() {
		// right after INITALIZE every centre lies on a data point
		for (AbstractFuzzyKMeans fkm : new AbstractFuzzyKMeans[] { FuzzyKMeansUtils.getDoubleFuzzyKMeans(2, 2),
				possibilistic() }) {
			FuzzyKMeansState st = state(fkm, groups(), A, B, C);
			fkm.initialize(st);
			fkm.computeMemberships(st);
			// A point on a centre must still count in full, so the three counts add up to all N
			// points.
			assertEquals(N, st.clusterCounts[0] + st.clusterCounts[1] + st.clusterCounts[2], 1e-9);
		}
	}

	@Test
	public void relativeFuzzyKMeansFindsTheCount() {
		// The arguments are the data, N, the minimum 2, the maximum 6, the starting count 2, 1e-6
		// and 5.
		FuzzyKMeansState st = relative(FuzzyKMeansUtils.getDoubleFuzzyKMeans(2, 2)).invokeRelativeKMeans(groups(), N,
				2, 6, 2, 1e-6, 5);
		assertEquals(3, st.clusterCount);
		assertGroups(labels(st));
		// a start with two equal centres loses one of them
		FuzzyKMeans fkm = FuzzyKMeansUtils.getDoubleFuzzyKMeans(2, 2);
		// Centre A is given twice; removeEqualCluster must drop one copy and leave B and C.
		st = relative(fkm).removeEqualCluster(state(fkm, groups(), A, B, C, A));
		assertEquals(3, st.clusterCount);
		assertGroups(labels(st));
		// a start more than one above the maximum is brought into range
		st = relative(fkm).invokeRelativeKMeans(groups(), N, 2, 4, 6, 1e-6, 5);
		assertEquals(3, st.clusterCount);
		assertGroups(labels(st));
	}

	@Test
	public void possibilisticCountSearchKeepsEachStatesThickness() {
		// a removal tried and rejected must not leave the kept state with another state's thicknesses
		for (int run = 0; run < 3; run++) {
			// The search draws candidates at random, so it is repeated; only the range is asserted
			// for the start of 5.
			FuzzyKMeansState st = relative(possibilistic()).invokeRelativeKMeans(groups(), N, 2, 8, 5, 1e-6, 10);
			assertTrue("count " + st.clusterCount, st.clusterCount >= 2 && st.clusterCount <= 8);
		}
		FuzzyKMeansState st = relative(possibilistic()).invokeRelativeKMeans(groups(), N, 2, 8, 2, 1e-6, 10);
		assertEquals(3, st.clusterCount);
		assertGroups(labels(st));
	}

	@Test
	public void testClusterCountAddsAndRemoves() {
		FuzzyKMeans fkm = FuzzyKMeansUtils.getDoubleFuzzyKMeans(2, 2);
		RelativeFuzzyKMeans rfkm = relative(fkm);
		// group A covered twice: one of the two goes, whichever place it holds
		FuzzyKMeansState st = rfkm.testClusterCount(state(fkm, groups(), A, new double[] { 0.5, 0.5 }, B, C));
		assertEquals(3, st.clusterCount);
		assertCentres(st);
		assertConsistent(fkm, st);
		// a nearly empty cluster far from all points goes
		st = rfkm.testClusterCount(state(fkm, groups(), new double[] { 100, 100 }, A, B, C));
		assertEquals(3, st.clusterCount);
		assertGroups(labels(st));
		assertConsistent(fkm, st);
		// groups B and C under one centre: a third is added (the candidates are drawn at random)
		for (int run = 0; run < 5; run++) {
			// (5, 5) is the midpoint of B (10, 0) and C (0, 10), so one centre covers both groups.
			st = rfkm.testClusterCount(state(fkm, groups(), A, new double[] { 5, 5 }));
			assertEquals(3, st.clusterCount);
			assertGroups(labels(st));
			assertConsistent(fkm, st);
		}
	}

	@Test
	public void validityRules() {
		FuzzyKMeans fkm = FuzzyKMeansUtils.getDoubleFuzzyKMeans(2, 2);
		// two clusters of two points: (0,0), (0,2) about (0,1) and (10,0), (10,2) about (10,1);
		// every point has squared distance 1 to its own centre and 101 to the other, so
		// membership 101/102 in its own cluster
		Object[] four = { new double[] { 0, 0 }, new double[] { 0, 2 }, new double[] { 10, 0 },
				new double[] { 10, 2 } };
		FuzzyKMeansState thin = state(fkm, four, new double[] { 0, 1 }, new double[] { 10, 1 });
		// CS: per cluster the largest membership-weighted pair distance, 2 * (101/102)^2, over the
		// summed distances to the nearest other centre, 10 + 10
		double u = 101.0 / 102;
		// Each of the two clusters contributes 2u², so the sum is 4u² over 20.
		assertEquals(4 * u * u / 20, AbstractFuzzyKMeans.CS.invoke(thin), 1e-12);
		// clusters of fewer than three sharp members are penalised
		FuzzyKMeansState good = state(fkm, groups(), A, B, C);
		for (FuzzyValidity v : new FuzzyValidity[] { AbstractFuzzyKMeans.MYVF, AbstractFuzzyKMeans.MYVF2,
				AbstractFuzzyKMeans.MYVF3, AbstractFuzzyKMeans.MYVF4 }) {
			// Every cluster of thin has only two members, so all four measures must return the
			// penalty.
			assertTrue(v.invoke(thin) >= Double.MAX_VALUE / 6);
			assertTrue(v.invoke(good) < 10);
		}
		// a single cluster has no pair of centres to weigh its spread against
		FuzzyKMeansState one = state(fkm, groups(), new double[] { 0, 0 });
		// Both measures must return exactly 0 for a single cluster, not NaN or infinity.
		assertEquals(0, AbstractFuzzyKMeans.MYVF1.invoke(one), 0);
		assertEquals(0, AbstractFuzzyKMeans.MYVF2.invoke(one), 0);
		// one-dimensional data
		assertTrue(new FuzzyKMeans(KMeansUtils.getDoubleDistance(1), 2, FuzzyKMeans.OBJECTIVE, AbstractFuzzyKMeans.MYVF,
				FuzzyKMeansUtils.INITALIZE, KMeansUtils.getDoubleCopyFunction(1), FuzzyAverages.getDoubleMeansFunction(1))
				.invokeFuzzyKMeans(line(), N, 3, 1e-6).validity < 1);
	}

	@Test
	public void validitiesScoreTheTrueCountBest() {
		for (FuzzyValidity v : new FuzzyValidity[] { AbstractFuzzyKMeans.SEPARATION, AbstractFuzzyKMeans.CS,
				AbstractFuzzyKMeans.MYVF, AbstractFuzzyKMeans.MYVF1, AbstractFuzzyKMeans.MYVF2,
				AbstractFuzzyKMeans.MYVF3, AbstractFuzzyKMeans.MYVF4 }) {
			// The array is indexed by count, so slots 0 and 1 are unused.
			double[] val = new double[5];
			for (int k = 2; k <= 4; k++)
				val[k] = new FuzzyKMeans(KMeansUtils.getDoubleDistance(2), 2, FuzzyKMeans.OBJECTIVE, v,
						FuzzyKMeansUtils.INITALIZE, KMeansUtils.getDoubleCopyFunction(2),
						FuzzyAverages.getDoubleMeansFunction(2)).invokeFuzzyKMeans(groups(), N, k, 1e-6).validity;
			// Strict on both sides: count 3 must score strictly lower than counts 2 and 4.
			assertTrue(val[3] < val[2] && val[3] < val[4]);
		}
	}

	@Test
	public void aCloneKeepsItsCentres() {
		FuzzyKMeans fkm = FuzzyKMeansUtils.getDoubleFuzzyKMeans(2, 2);
		FuzzyKMeansState st = state(fkm, groups(), new double[] { 0, 0 }, new double[] { 5, 5 });
		FuzzyKMeansState kept = (FuzzyKMeansState) st.clone();
		// the original goes on, as FuzzyStreamingKMeans does after keeping the old state
		fkm.computeClusterCenters(st);
		// computeClusterCenters moves the centre at (5, 5) toward the data; the clone must keep
		// its own value.
		assertArrayEquals(new double[] { 5, 5 }, (double[]) kept.kMeans[1], 0);
	}
}
