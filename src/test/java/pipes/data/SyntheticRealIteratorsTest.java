package pipes.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

import xxl.core.math.functions.RealFunction;

public class SyntheticRealIteratorsTest {

	/**
	 * linear(minLength, loopLength, min, max): a ramp from min to max over minLength, max for
	 * loopLength, a ramp back down, min for loopLength, then again.
	 */
	@Test
	public void linearRampsBetweenPlateausAtMaxAndMin() {
		RealFunction f = SyntheticRealIterators.linear(10, 20, 2, 5);
		double[] at = { 0, 5, 15, 30, 35, 45, 60, 65 };
		// The function repeats every 60: ramp 0..10, max 10..30, ramp down 30..40, min 40..60.
		// Midway up a ramp, at 5 or 65, it is (2 + 5) / 2 = 3.5.
		double[] expected = { 2, 3.5, 5, 5, 3.5, 2, 2, 3.5 };
		for (int i = 0; i < at.length; i++)
			assertEquals("at " + at[i], expected[i], f.eval(at[i]), 1e-12);
	}

	static RealFunction constant(final double value) {
		return new RealFunction() {
			public double eval(double x) {
				return value;
			}
		};
	}

	static double[] block(SyntheticRealIterators.FactoryFunction f, int stream) {
		return (double[]) ((Object[]) f.invoke())[stream];
	}

	/**
	 * The seeded FactoryFunction gives a block of blockSize values per stream, the same for the
	 * same seed; a stream follows the function put in with an offset, plus the vertical error
	 * (at most 28), and a function put in without one continues from the last value (the error
	 * moves at most 1.5 a step), however often it is exchanged.
	 */
	@Test
	public void factoryFunctionStreamsFollowExchangedFunctions() {
		// From these arguments the test reads 3 streams of 4 values each.
		SyntheticRealIterators.FactoryFunction f = new SyntheticRealIterators.FactoryFunction(2, 3, 4, new Random(7));
		Object[] first = (Object[]) f.invoke();
		assertEquals(3, first.length);
		assertEquals(4, ((double[]) first[2]).length);
		// A second factory on the same seed gives stream 1 exactly the same block.
		assertArrayEquals((double[]) first[1],
				(double[]) ((Object[]) new SyntheticRealIterators.FactoryFunction(2, 3, 4, new Random(7)).invoke())[1], 0);

		// The three-argument exchange sets offset 0, so every value stays within the error bound
		// of 100.
		f.exchangeFunction(0, constant(100), 0);
		double last = 0;
		for (double value : block(f, 0)) {
			assertEquals(100, value, 28);
			last = value;
		}
		for (double next : new double[] { 0, 50, -20 }) {
			f.exchangeFunction(0, constant(next));
			double[] values = block(f, 0);
			// The tolerance of 1.6 is the error step of at most 1.5, plus rounding.
			assertEquals("after exchanging to " + next, last, values[0], 1.6);
			// The last value of the block of 4 is where the next block must continue.
			last = values[3];
		}
	}

	/** The wellform factory in mode 2 gives its three stream groups three differently shifted sines. */
	@Test
	public void wellformFactoryHasThreeDistinctGroups() {
		// Each pair must differ by more than 1 in total over the two readings, so two groups that
		// happen to meet at one point still count as distinct.
		SyntheticRealIterators.FactoryFunction f = new SyntheticRealIterators.FactoryFunction(3, 4, 16, new Random(7), 2);
		// a sine of loop length 16, read at 0 and a quarter loop later
		for (int a = 0; a < 3; a++)
			for (int b = a + 1; b < 3; b++)
				assertTrue(a + " and " + b, Math.abs(f.getFunction(a).eval(0) - f.getFunction(b).eval(0))
						+ Math.abs(f.getFunction(a).eval(4) - f.getFunction(b).eval(4)) > 1);
	}
}
