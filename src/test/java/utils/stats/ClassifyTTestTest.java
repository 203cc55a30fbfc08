/*
 * Feeds ClassifyTTest outcomes, 0 for an error and 1 for a hit, and checks that an error run after
 * a clean phase turns significant while a steady error rate never does.
 */
package utils.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ClassifyTTestTest {

	@Test
	public void errorRunAfterGoodPhaseIsSignificant() {
		ClassifyTTest test = new ClassifyTTest(3, 4, 50);
		for (int i = 0; i < 100; i++) {
			test.addClassify(1);
		}
		for (int i = 1; i <= 10; i++) {
			test.addClassify(0);
			// significant once the error rate reaches 0.2 (10 of 50)
			assertEquals("errors " + i, i == 10, test.isSignificant());
		}
		// latest 3 outcomes all wrong, best error 0: 1 - 0 - (0 + 1) / (3 + 2)
		assertEquals(0.8, test.getProbDiff(), 1e-9);
	}

	@Test
	public void steadyRateIsNotSignificant() {
		ClassifyTTest test = new ClassifyTTest(3, 4, 50);
		for (int i = 0; i < 1000; i++) {
			// Every third outcome is an error, so the rate holds near 1/3 without a rise.
			test.addClassify(i % 3 == 0 ? 0 : 1);
			assertFalse("outcome " + i, test.isSignificant());
		}
	}
}
