package pipes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

import xxl.core.cursors.sources.Repeater;
import xxl.core.pipes.processors.SourceProcessor;
import xxl.core.pipes.scheduler.StrategyProcessor;

/**
 * The crisp stream demonstration, pipes.StreamVisualizer.main, run under the test's display.
 */
public class StreamVisualizerTest {

	/**
	 * Frames and threads the demonstration opens are collected here so that stopDemonstration can
	 * dispose and interrupt them; otherwise they outlive the test.
	 */
	List<Frame> frames = new ArrayList<Frame>();
	List<Thread> threads = new ArrayList<Thread>();

	@After
	public void stopDemonstration() {
		for (Frame frame : frames)
			frame.dispose();
		for (Thread thread : threads)
			thread.interrupt();
	}

	/** What the frame's panel shows. */
	static BufferedImage shown(Frame frame) {
		// The drawing panel is taken as the first child of the frame's first child, so this
		// depends on how the visualizer nests its components.
		Container panel = (Container) ((Container) frame.getComponent(0)).getComponent(0);
		BufferedImage image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_ARGB);
		panel.paint(image.getGraphics());
		return image;
	}

	/** The pixels of the row of stream i in the StreamVisualizer: 100 high, 1000 wide. */
	static int[] row(BufferedImage image, int i) {
		// Stream i's row starts 105 pixels below the previous one at column 115; stream 2, for
		// example, starts at y = 215.
		return image.getRGB(115, i * 105 + 5, 1000, 100, null, 0, 1000);
	}

	/**
	 * The cluster each stream is drawn in by the ClusterVisualizer (its one coloured square of
	 * four), or -1 while its row is not drawn as one cluster.
	 */
	static int[] clusters(BufferedImage image) {
		int[] clusters = new int[8];
		for (int i = 0; i < 8; i++) {
			clusters[i] = -1;
			for (int j = 0; j < 4; j++) {
				// The centre of square j in stream i's line: stream 0 is sampled at y = 40, and
				// square 2 at x = 180.
				int rgb = image.getRGB(130 + j * 25, (i + 1) * 25 + 15);
				// A pixel counts as coloured when it is opaque and not white; a second coloured
				// square makes the entry -2, so the stream is not yet drawn in one cluster.
				if (rgb >>> 24 == 0xFF && (rgb & 0xFFFFFF) != 0xFFFFFF)
					clusters[i] = clusters[i] == -1 ? j : -2;
			}
		}
		return clusters;
	}

	/**
	 * Eight test streams (periods 6, -6, 2, 6, 6, -6, 2 and noise) go through Blocker, BufferPipe,
	 * the DFT and StreamCluster into a StreamVisualizer and a ClusterVisualizer: every stream is
	 * drawn in its own row, and once the window is full each stream is drawn in one cluster. (Which
	 * clusters depends on the streams' unseeded noise.)
	 */
	@Test
	public void mainDrawsTheStreamsAndTheirClusters() throws Exception {
		// Threads and frames that exist before main are remembered so that only the ones main
		// starts are collected and stopped.
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		Set<Frame> framesBefore = new HashSet<Frame>(Arrays.asList(Frame.getFrames()));
		StreamVisualizer.main(new String[0]);
		Frame streams = null, clusters = null;
		for (Frame frame : Frame.getFrames())
			if (!framesBefore.contains(frame)) {
				frames.add(frame);
				if (frame.getTitle().equals("StreamVisualizer"))
					streams = frame;
				else if (frame.getTitle().equals("ClusterVisualizer"))
					clusters = frame;
			}
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (!before.contains(thread) && (thread instanceof SourceProcessor || thread instanceof StrategyProcessor))
				threads.add(thread);
		assertNotNull(streams);
		assertNotNull(clusters);
		// One new SourceProcessor or StrategyProcessor is expected for each of the two.
		assertEquals(2, threads.size());
		// the first window of items at full speed, as MultiSource.next expects
		for (Thread thread : threads)
			if (thread instanceof SourceProcessor)
				((Repeater) ((SourceProcessor) thread).getDelayManager()).update(Long.valueOf(0));

		// Polls every 20 ms for up to 10 seconds until every stream is drawn in exactly one
		// cluster.
		long deadline = System.currentTimeMillis() + 10000;
		int[] drawn;
		do {
			Thread.sleep(20);
			drawn = clusters(shown(clusters));
		} while (Arrays.stream(drawn).anyMatch(c -> c < 0) && System.currentTimeMillis() < deadline);
		assertTrue(Arrays.toString(drawn), Arrays.stream(drawn).allMatch(c -> c >= 0));

		BufferedImage shown = shown(streams);
		// Streams 0 and 1 have periods 6 and -6, so their rows must differ in at least one pixel.
		assertFalse(Arrays.equals(row(shown, 0), row(shown, 1)));
	}
}
