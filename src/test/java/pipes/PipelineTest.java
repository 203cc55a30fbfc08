package pipes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

import clustering.FuzzyKMeansState;
import clustering.KMeansState;
import pipes.data.SyntheticRealIterators;
import xxl.core.collections.queues.ArrayQueue;
import xxl.core.functions.Function;
import xxl.core.math.functions.RealFunction;
import xxl.core.pipes.operators.identities.BufferPipe;
import xxl.core.pipes.scheduler.Controllable;
import xxl.core.pipes.scheduler.RoundRobinStrategy;
import xxl.core.pipes.scheduler.StrategyProcessor;
import xxl.core.pipes.sinks.AbstractSink;
import xxl.core.relational.cursors.InputStreamMetaDataCursor;

/**
 * The stream pipelines wired as FuzzyChange and StreamVisualizer.main wire them: a MultiSource
 * split by stream into a Blocker or Blocker2, a BufferPipe run by a StrategyProcessor, the sliding
 * DFT and the crisp or fuzzy stream clustering, each ending in a sink that records what arrives.
 */
public class PipelineTest {

	/** A sink that keeps a copy of each object that arrives, with its port. */
	static class Recorder extends AbstractSink {
		final List<Object> got = new ArrayList<Object>();

		protected Object copy(Object object) {
			// The object is converted on arrival, so later changes to it do not alter what was
			// recorded.
			return object;
		}

		/**
		 * Pipeline threads call this while the test thread reads through got(), so both use the
		 * same lock.
		 */
		public synchronized void processObject(Object object, int port) {
			got.add(port + ":" + copy(object));
		}

		public void done(int port) {
		}

		synchronized List<Object> got() {
			// A copy is returned, so the caller can iterate while objects keep arriving.
			return new ArrayList<Object>(got);
		}
	}

	MultiSource source;
	StrategyProcessor buffer;

	@After
	public void stopPipeline() {
		// The source and the scheduler thread are stopped so that they do not keep running into
		// the next test.
		if (source != null)
			source.close();
		if (buffer != null)
			buffer.interrupt();
	}

	/** Waits until the recorder holds at least count objects, and returns them. */
	static List<Object> await(Recorder recorder, int count) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 20000;
		while (recorder.got().size() < count && System.currentTimeMillis() < deadline)
			Thread.sleep(5);
		List<Object> got = recorder.got();
		// At least count objects must have arrived; more may arrive after the wait ends.
		assertTrue("only " + got.size() + " of " + count + " arrived", got.size() >= count);
		return got;
	}

	/** Wires source -> blocker (stream i to port i) -> BufferPipe, with its scheduler running. */
	BufferPipe buffer(MultiSource source, BlockSynchronizer blocker, int count) {
		this.source = source;
		source.setCloseMode(0);
		for (int i = 0; i < count; i++) {
			// Stream i goes to blocker port i, and the blocker records the source on the same
			// port.
			source.subscribe(blocker, i, i);
			blocker.addSource(source, i);
		}
		BufferPipe bp = new BufferPipe(blocker, 2, new ArrayQueue(), 1, 1);
		buffer = new StrategyProcessor(new RoundRobinStrategy(new Controllable[] { bp }), 0, 2500);
		buffer.start();
		return bp;
	}

	static String[] names(int count) {
		String[] names = new String[count];
		for (int i = 0; i < count; i++)
			names[i] = "Stream Nr." + i;
		return names;
	}

	/** The streams grouped by cluster, e.g. "[[0, 3], [1, 4], [2, 5]]". */
	static String groups(int[] cluster, int clusterCount) {
		List<List<Integer>> groups = new ArrayList<List<Integer>>();
		for (int c = 0; c < clusterCount; c++)
			groups.add(new ArrayList<Integer>());
		for (int i = 0; i < cluster.length; i++)
			groups.get(cluster[i]).add(i);
		// Clusters without streams are dropped, and groups are ordered by their first stream, so
		// the text does not depend on cluster numbering.
		groups.removeIf(List::isEmpty);
		groups.sort((a, b) -> a.get(0) - b.get(0));
		return groups.toString();
	}

	/**
	 * StreamVisualizer.main's pipeline on six sines from MultiSource.getFunctions, 1, 2 and 3 cycles
	 * per window (stream i read i/4 of a sample late, so that the pairs are near but not equal), a
	 * sample per stream per item, blocked by Blocker: the DFT puts all of a sine on its coefficient,
	 * StreamCluster finds the three pairs starting from two clusters, and follows stream 3 when it
	 * switches to stream 1's frequency after a window and two blocks.
	 */
	@Test
	public void streamClusterGroupsDftBlocksAndFollowsAChange() throws Exception {
		final int n = 6, block = 8, window = 64, dftCount = 4;
		Function[] zeros = new Function[n], shifts = new Function[n];
		for (int i = 0; i < n; i++) {
			final double shift = i / 4.0;
			zeros[i] = new Function() {
				public Object invoke(Object o) {
					return 0.0;
				}
			};
			shifts[i] = new Function() {
				public Object invoke(Object o) {
					return shift;
				}
			};
		}
		// Frequencies 1, 2 and 3 serve the six streams, so the expected pairs are 0-3, 1-4 and
		// 2-5.
		Function[] sines = MultiSource.getFunctions(n, window, block, new double[] { 1, 2, 3 }, new double[3]);
		Blocker blocker = new Blocker(n, block);
		BufferPipe bp = buffer(new MultiSource(MultiSource.getFunctionalFactory(n, sines, zeros, shifts), n, 1, window),
				blocker, n);
		// window / block = 8 blocks make one window.
		DFTNormWeightedStreams dft = new DFTNormWeightedStreams(names(n), n, block, window / block, dftCount, 1.0,
				blocker.getFloatPool());
		dft.addSource(bp, 0);
		bp.subscribe(dft, 0);
		Recorder coefficients = new Recorder() {
			protected Object copy(Object object) {
				double[][] stream0 = ((double[][][]) object)[0];
				String abs = "";
				for (int k = 0; k < dftCount; k++)
					abs += String.format(Locale.ROOT, " %.3f", Math.hypot(stream0[k][0], stream0[k][1]));
				return abs;
			}
		};
		dft.subscribe(coefficients, 0);
		StreamCluster cluster = new StreamCluster(names(n), n, window / block, dftCount, 4, 2);
		dft.subscribe(cluster, 0);
		cluster.addSource(dft, 0);
		cluster.setBufferPipe(bp);
		Recorder states = new Recorder() {
			protected Object copy(Object object) {
				KMeansState state = (KMeansState) object;
				return groups(state.cluster, state.clusterCount);
			}
		};
		cluster.subscribe(states, 0);
		source.open();

		// a full window of stream 0, one cycle: all on coefficient 1, normalised to sqrt(window / 2)
		assertEquals("0: 5.657 0.000 0.000 0.000", await(coefficients, window / block).get(window / block - 1));

		// the first state comes with block window/block + 1, before stream 3 switches
		assertEquals("0:[[0, 3], [1, 4], [2, 5]]", await(states, 1).get(0));
		// block 18, whose window 81..144 holds only stream 3's new frequency: 3 has joined 1 and 4
		assertEquals("0:[[0], [1, 3, 4], [2, 5]]", await(states, 10).get(9));
	}

	/**
	 * FuzzyChange's pipeline in small: a seeded FactoryFunction whose streams 0-2 and 3-5 follow
	 * two sines, MultiSource -> Blocker2 -> BufferPipe -> DFTNormWeightedStreams ->
	 * FuzzyStreamCluster -> ClusterVisualizer: starting from three clusters, the two groups come
	 * out, each stream belonging mostly to its group's cluster, and are drawn so.
	 */
	@Test
	public void fuzzyStreamClusterFindsTheTwoGroupsOfFuzzyChange() throws Exception {
		final int n = 6, block = 256, blocks = 16, coeffs = 25;
		SyntheticRealIterators.FactoryFunction f = new SyntheticRealIterators.FactoryFunction(n, block, blocks,
				new Random(227452743), 2);
		RealFunction s1 = SyntheticRealIterators.sinus(blocks * block / 3, 60, 0);
		RealFunction s2 = SyntheticRealIterators.sinus(blocks * block / 1.5, 60, Math.PI / 4);
		for (int i = 0; i < n / 2; i++) {
			f.exchangeFunction(i, s1, 0);
			f.exchangeFunction(i + n / 2, s2, 0);
		}
		Blocker2 blocker = new Blocker2(n, 1);
		BufferPipe bp = buffer(new MultiSource(f, n, 1, block), blocker, n);
		DFTNormWeightedStreams dft = new DFTNormWeightedStreams(names(n), n, block, blocks, coeffs,
				Math.pow(0.4, 1.0 / (block * blocks)), blocker.getFloatPool());
		dft.addSource(bp, 0);
		bp.subscribe(dft, 0);
		FuzzyStreamCluster cluster = new FuzzyStreamCluster(names(n), n, blocks, coeffs, 4, 2, 3, 2, 0.0);
		dft.subscribe(cluster, 0);
		cluster.addSource(dft, 0);
		cluster.setBufferPipe(bp);
		Recorder states = new Recorder() {
			protected Object copy(Object object) {
				FuzzyKMeansState state = (FuzzyKMeansState) object;
				int[] top = new int[n];
				double least = 1;
				for (int i = 0; i < n; i++) {
					double sum = 0;
					for (int c = 0; c < state.clusterCount; c++) {
						sum += state.fuzzyCluster[i][c];
						if (state.fuzzyCluster[i][c] > state.fuzzyCluster[i][top[i]])
							top[i] = c;
					}
					// A broken sum is recorded as a message, so the assertion that follows shows
					// it.
					if (Math.abs(sum - 1) > 1e-6)
						return "memberships of stream " + i + " sum to " + sum;
					least = Math.min(least, state.fuzzyCluster[i][top[i]]);
				}
				// " clear" means every stream's highest membership is above 0.9.
				return groups(top, state.clusterCount) + (least > 0.9 ? " clear" : "");
			}
		};
		cluster.subscribe(states, 0);
		ClusterVisualizer visualizer = new ClusterVisualizer(names(n), 4, true);
		cluster.subscribe(visualizer, 0);
		visualizer.addSource(cluster, 0);
		source.open();

		List<Object> got = await(states, 3);
		// Only the grouping is required of the first state; it may not yet be clear.
		assertTrue(got.get(0).toString().startsWith("0:[[0, 1, 2], [3, 4, 5]]"));
		assertEquals("0:[[0, 1, 2], [3, 4, 5]] clear", got.get(2));
		// the visualizer shades each stream's square of its cluster dark (membership over a half)
		visualizer.stop();
		int[] dark = new int[n];
		for (int i = 0; i < n; i++)
			for (int c = 0; c < 4; c++) {
				int rgb = ((BufferedImage) visualizer.back).getRGB(130 + c * 25, (i + 1) * 25 + 15);
				// The top byte is alpha and the low byte is blue: an opaque pixel with blue below
				// 64 counts as dark.
				if (rgb >>> 24 == 0xFF && (rgb & 0xFF) < 64)
					dark[i] = c;
			}
		assertEquals("[[0, 1, 2], [3, 4, 5]]", groups(dark, 4));
	}

	/**
	 * Blocker fed from two threads at once, one a port: each transfer pairs the k-th values of
	 * both ports, and every value arrives.
	 */
	@Test
	public void blockerTakesTwoPortsDeliveringAtOnce() throws Exception {
		final int n = 5000;
		final Blocker blocker = new Blocker(2, 1);
		final AtomicInteger[] sent = { new AtomicInteger(), new AtomicInteger() };
		Recorder pairs = new Recorder() {
			protected Object copy(Object object) {
				double[][] ds = (double[][]) object;
				// The pair holds equal values only if both ports' k-th values went into the same
				// transfer.
				return ds[0][0] == ds[1][0];
			}
		};
		blocker.subscribe(pairs, 0);
		Thread[] threads = new Thread[2];
		for (int t = 0; t < 2; t++) {
			final int port = t;
			threads[t] = new Thread(() -> {
				for (int i = 0; i < n; i++) {
					// the ports keep in step, so that both often deliver at the same moment
					while (sent[1 - port].get() < i)
						Thread.yield();
					blocker.processObject(Double.valueOf(i), port);
					sent[port].incrementAndGet();
				}
			});
			// Daemon threads, so a stuck port does not keep the JVM alive.
			threads[t].setDaemon(true);
			threads[t].start();
		}
		for (Thread thread : threads) {
			thread.join(20000);
			assertFalse("a port is stuck", thread.isAlive());
		}
		// n transfers mean every value was used exactly once.
		assertEquals(n, pairs.got().size());
		assertFalse(pairs.got().contains("0:false"));
	}

	/** A block the DFT sent keeps its coefficients while the next block is computed. */
	@Test
	public void dftKeepsSentBlocks() {
		DFTNormWeightedStreams dft = new DFTNormWeightedStreams(names(1), 1, 4, 2, 2, 1.0, null);
		final List<Object> kept = new ArrayList<Object>();
		Recorder blocks = new Recorder() {
			protected Object copy(Object object) {
				// The object itself is kept so that its contents after the second block can be
				// compared with its text on arrival.
				kept.add(object);
				return Arrays.deepToString((Object[]) object);
			}
		};
		dft.subscribe(blocks, 0);
		dft.processObject(new double[][] { { 1, 2, 3, 4 } }, 0);
		dft.processObject(new double[][] { { 4, 0, 4, 0 } }, 0);
		// If the second block had been written into the first block's arrays, the kept object
		// would now print differently.
		assertEquals(blocks.got().get(0), "0:" + Arrays.deepToString((Object[]) kept.get(0)));
	}

	/**
	 * MultipleSource hands stream i of each item only to the sinks of the inner sources with id i
	 * (ids may repeat), and unsubscribing takes a sink off every inner source it was on.
	 */
	@Test
	public void multipleSourceSplitsItemsByIdAndUnsubscribesEverywhere() {
		// Inner sources 0 and 2 share id 0.
		MultipleSource multiple = new MultipleSource(new int[] { 0, 1, 0 }, 1000) {
			public Object next() {
				return null;
			}
		};
		Recorder byId = new Recorder(), all = new Recorder();
		// Subscribed on port 5 to id 0, so byId gets streams 0 and 2.
		multiple.subscribe(byId, 5, 0);
		all.addSource(multiple, 1);
		// Without an id, the sink gets every stream on port 1.
		multiple.subscribe(all, 1);
		multiple.transfer(new Object[] { "a", "b", "c" });
		assertEquals(Arrays.asList("5:a", "5:c"), byId.got());
		assertEquals(Arrays.asList("1:a", "1:b", "1:c"), all.got());

		assertTrue(multiple.unsubscribe(byId, 5, 0));
		// all is stopped rather than unsubscribed; it must receive nothing more either.
		all.stop();
		multiple.transfer(new Object[] { "d", "e", "f" });
		assertEquals(2, byId.got().size());
		assertEquals(3, all.got().size());
	}

	/**
	 * A table in a file, read through InputStreamMetaDataCursor: getStreamNames numbers the columns
	 * from firstCol on, and a MultiSource over getMultiSourceFileIterator sends each row's values
	 * as one item, so the sink of stream 1 gets the second of those columns; the source ends with
	 * the table.
	 */
	@Test
	public void multiSourceStreamsATableFile() throws Exception {
		File file = File.createTempFile("streams", ".txt");
		file.deleteOnExit();
		try (FileWriter writer = new FileWriter(file)) {
			// The first column is time; a, b and c are the streams.
			writer.write("time a b c\n1 10 20 30\n2 11 21 31\n3 12 22 32\n");
		}
		// With firstCol 2, the names start at the second column, a.
		assertEquals(Arrays.asList("0. a", "1. b", "2. c"), Arrays.asList(
				MultiSource.getStreamNames(new InputStreamMetaDataCursor(new FileInputStream(file)), 3, 2)));

		InputStreamMetaDataCursor cursor = new InputStreamMetaDataCursor(new FileInputStream(file));
		source = new MultiSource(MultiSource.getCursorFactory(MultiSource.getMultiSourceFileIterator(cursor, 3, 2)),
				3, 1, 3);
		Recorder b = new Recorder();
		// Port 0, id 1: the second of the columns from firstCol on, b.
		source.subscribe(b, 0, 1);
		source.open();
		// The processor thread must finish on its own once the table is read.
		source.getProcessor().join(5000);
		assertFalse("the source ends with the table", source.getProcessor().isAlive());
		assertEquals(Arrays.asList("0:20.0", "0:21.0", "0:22.0"), b.got());
	}
}
