package clustering;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Crisp k-means, with a fixed and with a searched cluster count, on three well separated groups
 * of 2-D points; and the rules of the crisp validity measures the search chooses counts by.
 */
public class KMeansTest {

	/** the group centres; point i of {@link #groups()} lies near CENTRES[i % 3] */
	static final double[][] CENTRES = { { 0, 0 }, { 10, 0 }, { 0, 10 } };
	static final int N = 30;

	/** N points, point i at most 0.6 from CENTRES[i % 3] in each coordinate */
	static Object[] groups() {
		Object[] data = new Object[N];
		for (int i = 0; i < N; i++) {
			double[] c = CENTRES[i % 3];
			// i * 7 % 5 and i * 11 % 5 run over 0..4, giving offsets of -0.6..0.6; for example, i
			// = 1 gives (10 + 0, 0 - 0.3) = (10, -0.3).
			data[i] = new double[] { c[0] + (i * 7 % 5 - 2) * 0.3, c[1] + (i * 11 % 5 - 2) * 0.3 };
		}
		return data;
	}

	/** asserts that the labels split the points of {@link #groups()} exactly into the groups */
	static void assertGroups(int[] label) {
		for (int i = 0; i < N; i++)
			for (int j = 0; j < N; j++)
				assertEquals("points " + i + ", " + j, i % 3 == j % 3, label[i] == label[j]);
	}

	/** N one-dimensional points, point i at most 0.6 from 10 * (i % 3) */
	static Object[] line() {
		Object[] data = new Object[N];
		for (int i = 0; i < N; i++)
			data[i] = new double[] { i % 3 * 10 + (i * 7 % 5 - 2) * 0.3 };
		return data;
	}

	/** two pairs on a line: (0,0), (4,0) and (20,0), (24,0) */
	static Object[] pairs() {
		return new Object[] { new double[] { 0, 0 }, new double[] { 4, 0 }, new double[] { 20, 0 },
				new double[] { 24, 0 } };
	}

	@Test
	public void kMeansFindsTheGroups() {
		for (KMeans km : new KMeans[] { KMeansUtils.getDoubleKMeans(2), KMeansUtils.getDoubleKMeansLerman(2) }) {
			KMeansState st = km.invokeKMeans(groups(), N, 3);
			assertGroups(st.cluster);
			// the validity is returned and written into the state, as RelativeKMeans reads it there
			assertEquals(km.computeValidity(st), st.validity, 0);
		}
	}

	@Test
	public void relativeKMeansFindsTheCount() {
		for (KMeans km : new KMeans[] { KMeansUtils.getDoubleKMeans(2), KMeansUtils.getDoubleKMeansLerman(2) }) {
			for (int initial : new int[] { 2, 5 }) {
				// The arguments are the data, N, the minimum 2, the maximum 8, the starting count,
				// and 5.
				KMeansState st = new RelativeKMeans(km).invokeRelativeKMeans(groups(), N, 2, 8, initial, 5);
				assertEquals(3, st.clusterCount);
				assertGroups(st.cluster);
			}
		}
		// a minimum above the count found is forced in
		KMeansState st = new RelativeKMeans(KMeansUtils.getDoubleKMeans(2)).invokeRelativeKMeans(groups(), N, 4, 8, 2,
				5);
		assertEquals(4, st.clusterCount);
		// a start above the maximum is brought into range
		st = new RelativeKMeans(KMeansUtils.getDoubleKMeans(2)).invokeRelativeKMeans(groups(), N, 2, 8, 10, 5);
		assertTrue("count " + st.clusterCount, st.clusterCount >= 2 && st.clusterCount <= 8);
	}

	@Test
	public void testClusterCountAddsAndRemoves() {
		RelativeKMeans rkm = new RelativeKMeans(KMeansUtils.getDoubleKMeans(2));
		KMeansState st = rkm.invokeRelativeKMeans(groups(), N, 2, 8, 3, 5);
		// forced one cluster short, the missing one is added back
		assertEquals(2, rkm.testRemoveClusterCount(st, true));
		assertEquals(3, rkm.testClusterCount(st));
		assertGroups(st.cluster);
		// forced one cluster over, the extra one is removed again
		assertEquals(4, rkm.testAddClusterCount(st, true));
		assertEquals(3, rkm.testClusterCount(st));
		assertGroups(st.cluster);
		// measured against the current validity, a worse change is refused
		assertEquals(3, rkm.testAddClusterCount(st, false));
		assertEquals(3, rkm.testRemoveClusterCount(st, false));
		assertGroups(st.cluster);
	}

	@Test
	public void validityRules() {
		// pairs centred on (2,0) and (22,0): every squared distance to the own centre is 4
		KMeansState st = KMeansUtils.getDoubleKMeans(2).invokeKMeans(pairs(), 4, 2);
		// SEPARATION: summed squared distances over the least centre distance, 16 / 20
		assertEquals(0.8, st.kmc.computeValidity(st), 1e-12);
		// LERMAN: distances to the overall mean (12,0) are 12, 8, 8, 12: mean 10, deviation 2;
		// each cluster adds (2 - 10) * 2, so A = 2 * 2 * -16 * 2 = -128, B = 8 and the value is
		// -128 / (sqrt(8 * (16 - 8)) * 2)
		st = KMeansUtils.getDoubleKMeansLerman(2).invokeKMeans(pairs(), 4, 2);
		// -128 / (sqrt(64) * 2) = -128 / 16 = -8.
		assertEquals(-8, st.kmc.computeValidity(st), 1e-12);
	}

	@Test
	public void validitiesScoreTheTrueCountBest() {
		for (Validity v : new Validity[] { KMeans.SEPARATION, KMeans.LERMAN, KMeans.MYVF, KMeans.MYVF2 }) {
			// The array is indexed by count, so slots 0 and 1 are unused.
			double[] val = new double[5];
			for (int k = 2; k <= 4; k++) {
				KMeans km = new KMeans(KMeansUtils.getDoubleDistance(2), KMeans.OBJECTIVE, v, KMeans.INITALIZE,
						KMeansUtils.getDoubleCopyFunction(2), KMeansUtils.getDoubleMeansFunction(2));
				val[k] = km.computeValidity(km.invokeKMeans(groups(), N, k));
			}
			assertTrue(val[3] < val[2] && val[3] < val[4]);
		}
	}

	@Test
	public void oneDimensionalData() {
		KMeans km = new KMeans(KMeansUtils.getDoubleDistance(1), KMeans.OBJECTIVE, KMeans.MYVF2, KMeans.INITALIZE,
				KMeansUtils.getDoubleCopyFunction(1), KMeansUtils.getDoubleMeansFunction(1));
		assertTrue(km.computeValidity(km.invokeKMeans(line(), N, 3)) < 1);
	}

	@Test
	public void aCloneKeepsItsCentres() {
		KMeans km = KMeansUtils.getDoubleKMeans(2);
		KMeansState st = km.invokeKMeans(groups(), N, 3);
		KMeansState kept = (KMeansState) st.clone();
		// The centre is copied before the change, in case the original state's centre array is
		// rewritten.
		double[] centre = ((double[]) st.kMeans[0]).clone();
		// the original goes on, here with all points in one cluster
		Arrays.fill(st.cluster, 0);
		km.computeClusterCenters(st);
		assertArrayEquals(centre, (double[]) kept.kMeans[0], 0);
	}
}
