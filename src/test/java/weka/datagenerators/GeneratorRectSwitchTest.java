/*
 * Checks that the Switch generator without noise labels its first 1000 drifting examples by the
 * quadrant concept and swaps the labels after that, and that reset brings back the same stream.
 */
package weka.datagenerators;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import weka.core.Instance;

public class GeneratorRectSwitchTest {

	@Test
	public void labelsSwapAfter1000DriftingExamplesUntilReset() {
		GeneratorRectSwitch gen = new GeneratorRectSwitch();
		GeneratorRectSwitch unswitched = new GeneratorRectSwitch();
		gen.setNoise(0);
		gen.getInitData(100); // time-0 examples must not advance the switch
		Instance first = null;
		for (int t = 1; t <= 1500; t++) {
			Instance inst = gen.generateExample(t);
			if (t == 1) {
				first = inst;
			}
			// unswitched has generated nothing, so its getLabel gives the unswapped concept to
			// compare against.
			boolean swapped = inst.classValue() != unswitched.getLabel(inst);
			assertEquals("example " + t, t > 1000, swapped);
		}
		gen.reset();
		gen.getInitData(100);
		Instance again = gen.generateExample(1);
		assertEquals(first.toString(), again.toString());
	}
}
