package utils.stats;

import java.io.Serializable;

/**
 * Tests whether a classifier's recent error rate is significantly worse than the best it has
 * shown: the statistics AdaptiveIBkTree2 keeps inline. The outcomes (1 correct, 0 wrong) sit in a
 * ring of the last histlen. From the histlen/2-th outcome on (as after resetStats), p is the
 * error rate over the outcomes in the ring, s its binomial standard error, and pmin, smin are
 * taken where p + s was lowest.
 */
public class ClassifyTTest implements Serializable {

	/** AdaptiveIBkTree2's minProbDiff default: the least error rate reported as significant. */
	protected double minProbDiff = 0.2;
	protected int lastHist;
	protected double significant;
	protected int histlen;

	/**
	 * Slots never written hold 0. Only the latest recorded ones are read.
	 */
	protected int[] lastCor;
	/** The next slot to write, i.e. the oldest outcome once the ring is full. */
	protected int lastPos = 0;
	/**
	 * Filled slots, capped at histlen: the number of outcomes p and getLastError divide by.
	 */
	protected int recorded = 0;
	/**
	 * Sum of the ring, i.e. the correct outcomes among the recorded ones.
	 */
	protected int lastSum = 0;
	protected int classifyCount;
	protected boolean full;
	protected double p;
	protected double s;
	protected double pmin;
	protected double smin;

	/**
	 * The parameters are AdaptiveIBkTree2's fields of the same names.
	 * 
	 * @param lastHist number of latest outcomes getProbDiff looks at
	 * @param significant how many standard deviations (smin) p + s must exceed pmin by
	 * @param histlen length of the outcome ring
	 */
	public ClassifyTTest(int lastHist, int significant, int histlen) {
		this.lastHist = lastHist;
		this.significant = significant;
		this.histlen = histlen;
		lastCor = new int[histlen];
		resetStats();
	}

	public ClassifyTTest(ClassifyTTest test) {
		minProbDiff = test.minProbDiff;
		lastHist = test.lastHist;
		significant = test.significant;
		histlen = test.histlen;
		// The ring is cloned so the copy and the original record independently.
		lastCor = test.lastCor.clone();
		lastPos = test.lastPos;
		recorded = test.recorded;
		lastSum = test.lastSum;
		classifyCount = test.classifyCount;
		full = test.full;
		p = test.p;
		s = test.s;
		pmin = test.pmin;
		smin = test.smin;
	}

	/**
	 * Records an outcome: 1 for a correct classification, 0 for a wrong one.
	 */
	public void addClassify(int value) {
		// Subtracts the outcome being overwritten. An unwritten slot subtracts 0.
		lastSum += value - lastCor[lastPos];
		lastCor[lastPos] = value;
		lastPos = (lastPos + 1) % histlen;
		if (recorded < histlen) {
			recorded++;
		}
		// classifyCount stops at histlen. Starting from histlen/2, statistics begin after histlen
		// - histlen/2 outcomes; for histlen 100 that is after 50.
		if (classifyCount < histlen && ++classifyCount >= histlen) {
			full = true;
		}
		if (!full) {
			return;
		}
		// Example: recorded 50 and lastSum 40 give p = 0.2 and s = sqrt(0.2 * 0.8 / 50), about
		// 0.057.
		p = (double) (recorded - lastSum) / recorded;
		s = Math.sqrt(p * (1 - p) / recorded);
		// After a reset pmin + smin is infinite, so the first computed p always becomes the
		// minimum.
		if (p + s < pmin + smin) {
			pmin = p;
			smin = s;
		}
	}

	/**
	 * Error rate over the last n outcomes (at most the recorded ones), 0 if there are none.
	 */
	public double getLastError(int n) {
		int len = Math.min(n, recorded);
		return len == 0 ? 0.0 : 1.0 - (double) correct(len) / len;
	}

	/**
	 * True once the statistics run, p + s exceeds pmin by significant standard deviations smin,
	 * and p is at least minProbDiff.
	 */
	public boolean isSignificant() {
		return full && (p + s > pmin + significant * smin) && p >= minProbDiff;
	}

	/**
	 * Error rate over the latest lastHist outcomes, Laplace-smoothed over the two outcomes, less
	 * pmin: how much worse than its best the classifier has become.
	 */
	public double getProbDiff() {
		int len = Math.min(lastHist, recorded);
		// Example: lastHist 10 with 7 correct gives 1 - 8/12, about 0.33, less pmin. Before the
		// first minimum pmin is Double.MAX_VALUE, so the result is hugely negative.
		return 1.0 - pmin - (double) (correct(len) + 1) / (len + 2);
	}

	/**
	 * Forgets the minimum; statistics resume after histlen/2 new outcomes, the older half of the
	 * ring still counting.
	 */
	public void resetStats() {
		pmin = Double.MAX_VALUE;
		smin = Double.MAX_VALUE;
		// The ring, lastSum and recorded are kept, so the older outcomes still count.
		classifyCount = histlen / 2;
		full = false;
	}

	/**
	 * Number of correct classifications among the latest len outcomes.
	 */
	private int correct(int len) {
		int positive = 0;
		for (int i = 0; i < len; i++) {
			// Adding histlen keeps the index non-negative, since % of a negative int is negative.
			// The walk goes from newest to oldest.
			positive += lastCor[(lastPos - 1 - i + histlen) % histlen];
		}
		return positive;
	}
}
