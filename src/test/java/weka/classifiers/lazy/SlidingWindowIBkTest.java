package weka.classifiers.lazy;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import weka.core.Instance;
import weka.core.Instances;
import weka.datagenerators.GeneratorRectSwitch;

public class SlidingWindowIBkTest {

	/**
	 * One stream is shared by window and update, so time keeps rising and value(0) tells the cases
	 * apart.
	 */
	private final Instances stream = new Instances(new GeneratorRectSwitch().defineDataFormat(), 0);
	private int time = 0;

	/** A window of the given size built on cases with times 1 to built. */
	private SlidingWindowIBk window(int size, int built) throws Exception {
		GeneratorRectSwitch gen = new GeneratorRectSwitch();
		while (time < built) {
			stream.add(gen.generateExample(++time));
		}
		SlidingWindowIBk window = new SlidingWindowIBk(size);
		window.buildClassifier(stream);
		return window;
	}

	private void update(SlidingWindowIBk window, int count) {
		// A fresh generator is used each time; only the time passed in differs.
		GeneratorRectSwitch gen = new GeneratorRectSwitch();
		for (int i = 0; i < count; i++) {
			Instance instance = gen.generateExample(++time);
			instance.setDataset(stream);
			window.updateClassifier(instance);
		}
	}

	/** Times of the stored cases, in ascending order. */
	private static List<Integer> times(SlidingWindowIBk window) {
		List<Integer> times = new ArrayList<Integer>();
		for (Object instance : window.getTrainInstances()) {
			times.add((int) ((Instance) instance).value(0));
		}
		// Sorted, so the check ignores the order the ring stores them in.
		Collections.sort(times);
		return times;
	}

	/**
	 * setWindowSize keeps the min(k, size) newest cases in age order, so the next updates evict
	 * the oldest first.
	 */
	@Test(timeout = 10000)
	public void setWindowSizeKeepsTheNewestCasesInAgeOrder() throws Exception {
		SlidingWindowIBk full = window(5, 5);
		// 5 built plus 2 updates in a window of 5: cases 3..7 remain.
		update(full, 2); // the ring's write position is mid-way
		full.setWindowSize(3);
		assertEquals(Arrays.asList(5, 6, 7), times(full));
		update(full, 1);
		// The next update evicts 5, the oldest.
		assertEquals(Arrays.asList(6, 7, 8), times(full));
		full.setWindowSize(5); // growing keeps every case
		update(full, 3);
		// 6, 7, 8 plus 9, 10, 11 is 6 cases for a window of 5, so 6 goes.
		assertEquals(Arrays.asList(7, 8, 9, 10, 11), times(full));

		// Starts the second window from an empty stream at time 0.
		time = 0;
		stream.delete();
		// A window of 400 holding only 10 cases.
		SlidingWindowIBk partly = window(400, 10);
		partly.setWindowSize(4);
		assertEquals(Arrays.asList(7, 8, 9, 10), times(partly));
		update(partly, 1);
		assertEquals(Arrays.asList(8, 9, 10, 11), times(partly));
		partly.setWindowSize(6); // growing a window that is not full
		update(partly, 3);
		// 8..11 plus 12..14 is 7 cases for a window of 6, so 8 goes.
		assertEquals(Arrays.asList(9, 10, 11, 12, 13, 14), times(partly));
	}
}
