/*
 * Searches for a good number of fuzzy k-means clusters by growing and shrinking a set of cluster
 * means, with the plain clustering steps done by the wrapped FuzzyKMeansClustering.
 * invokeRelativeKMeans drives the search: it brings the count into the requested range, refines
 * memberships and centers, and then repeatedly calls testClusterCount. testClusterCount tries
 * removing each cluster (testRemoveCluster) and adding a cluster seeded at a sampled data point
 * (testAddCluster), and doClusterCount applies the winner. Add and remove results travel as an
 * Object[] pair of a signed action (positive adds, negative removes, zero keeps) and the candidate
 * state. Lower validity always counts as better, and testInd and the per-count history fields are
 * shared state across these calls.
 */
package clustering;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements Relative Optimization of Fuzzy Kmeans Clustering - Algorithm
 */

public class RelativeFuzzyKMeans {

    static Logger logger = Logger.getLogger("Test");

    /**
     * When false, addCluster and removeCluster print each change to standard output.
     */
    protected static boolean QUIET = true;

    /**
     * Values for mode; with any other mode neither test method picks a candidate, so the cluster
     * count never changes.
     */
    public static int OBJECTIVE_CHOOSE = 0;
    public static int VALIDITY_CHOOSE = 1;

    protected int mode = VALIDITY_CHOOSE;
    protected FuzzyKMeansClustering fkmAlg;
    /**
     * Number of candidate seed points sampled per add test; testInd holds their data indices, with
     * -1 where sampling found none.
     */
    protected int testCount;
    protected int[] testInd;
    /**
     * Per cluster count: how many times the main loop moved to that count, the best means seen
     * there and their validity; all are indexed directly by cluster count.
     */
    protected int[] kCounter;
    protected Object[][] bestMeans;
    protected double[] bestValidity;

    public RelativeFuzzyKMeans(FuzzyKMeansClustering fkmAlg) {
        this.fkmAlg = fkmAlg;
    }

    public void setOptimizationMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    /**
     * 
     * @param initClusterCount
     *            number of clusters to start with
     * @param alphaOrTestCount
     *            If >= 1: Number of random selections of data for choosing
     *            the best new cluster, otherwise: ratio for computing the test
     *            count (=Math.ceil(dataCount*alpha))
     */

    public FuzzyKMeansState invokeRelativeKMeans(Object[] data, int dataCount, int minClusterCount, int maxClusterCount, 
	    int initClusterCount, double epsilon, double alphaOrTestCount) {

	int pclusterCount;
	int iterations;
	boolean isChanged;
	int clusterCount;
	
	if(minClusterCount > maxClusterCount) {
	    throw new IllegalArgumentException("minClusterCount>maxClusterCount !!!");
	}

	// A value of 1 or more is a count, rounded: 3.4 gives 3. Below 1 it is a ratio of the data:
	// 0.05 with 1000 points gives ceil(50.0) = 50.
	if(alphaOrTestCount >= 1) {
	    testCount = (int) Math.round(alphaOrTestCount);
	} else {
	    testCount = (int) Math.ceil(dataCount * alphaOrTestCount);
	}
	// room for one cluster beyond the maximum while testing additions, or for the initial count
	int clusterCapacity = Math.max(maxClusterCount + 1, initClusterCount);

	testInd = new int[testCount];
	clusterCount = initClusterCount;
	Object[] kMeans = new Object[clusterCapacity];
	double[][] fuzzyCluster = new double[dataCount][clusterCapacity];
	double[] clusterCounts = new double[dataCount];
	double[][] clusterSquaredDist = new double[dataCount][clusterCapacity];

	// One longer than the cluster capacity so that index clusterCount stays valid even at full
	// capacity, e.g. max 10 and init 5 give capacity 11 and arrays of 12.
	kCounter = new int[clusterCapacity + 1];
	bestMeans = new Object[clusterCapacity + 1][];
	bestValidity = new double[clusterCapacity + 1];
	
	FuzzyKMeansState state = new FuzzyKMeansState(data, dataCount, clusterCount);

	state.epsilon = epsilon;
	state.clusterSquaredDist = clusterSquaredDist;
	state.clusterCounts = clusterCounts;
	state.fuzzyCluster = fuzzyCluster;
	state.maxClusterCount = clusterCapacity;
	// The lower bound inside the state is one below the requested minimum but at least 2: a
	// minimum of 4 gives 3, a minimum of 1 gives 2.
	state.minClusterCount = Math.max(2, minClusterCount - 1);
	state.fkmc = fkmAlg;
	state.kMeans = kMeans;

	fkmAlg.initialize(state);
	fkmAlg.computeMemberships(state);

	// Means that coincide at initialization are merged first, so later distance and membership
	// steps do not see duplicates.
	FuzzyKMeansState newState = removeEqualCluster(state);

	// Forced steps (newState true) take the best candidate even if it scores worse, until the
	// count lies in [minClusterCount, maxClusterCount].
	while(clusterCount > maxClusterCount) {
	    newState = testRemoveClusterCount(newState, true);
	    clusterCount = newState.clusterCount;
	}
	while(clusterCount < minClusterCount) {
	    newState = testAddClusterCount(newState, true);
	    clusterCount = newState.clusterCount;
	}

	FuzzyKMeansState bestState = removeEqualCluster(newState);

	double pobjective = fkmAlg.computeObjective(bestState);
	double objective;

	// Alternates center and membership updates until one pass lowers the objective by at most
	// 4*epsilon; an increase also ends the loop, as the difference is then negative.
	do {
	    objective = pobjective;
	    fkmAlg.computeClusterCenters(bestState);
	    fkmAlg.computeMemberships(bestState);

	    pobjective = fkmAlg.computeObjective(bestState);
	} while(objective - pobjective > 4 * epsilon);

	// Greedily removes clusters while removal improves validity, stopping once a pass leaves the
	// count unchanged or it is 2 or less.
	do {
	    pclusterCount = clusterCount;
	    if(clusterCount > 2) {
		bestState = testRemoveClusterCount(bestState, false);
		clusterCount = bestState.clusterCount;
	    }
	} while(pclusterCount != clusterCount);

	iterations = 0;
	// Main search, at most 20 passes: converge, try one add or remove, and record each count
	// reached; it ends early when no change is made.
	do {
	    isChanged = false;

	    pobjective = fkmAlg.computeObjective(bestState);
	    do {
		objective = pobjective;
		fkmAlg.computeClusterCenters(bestState);
		fkmAlg.computeMemberships(bestState);

		pobjective = fkmAlg.computeObjective(bestState);

	    } while(objective - pobjective > 4 * epsilon);

	    pclusterCount = clusterCount;
	    bestState = testClusterCount(bestState);
	    clusterCount = bestState.clusterCount;

	    if(pclusterCount != clusterCount) {
		isChanged = true;

		// A count's means are recorded only from its second arrival on, and then only if validity
		// improved, so kCounter 2 marks the first stored entry.
		kCounter[bestState.clusterCount]++;
		if(kCounter[bestState.clusterCount] >= 2) {
		    if(kCounter[bestState.clusterCount] == 2) {
			bestMeans[bestState.clusterCount] = new Object[bestState.clusterCount];
		    }

		    if((kCounter[bestState.clusterCount] == 2)
			    || (bestValidity[bestState.clusterCount] > bestState.validity)) {

			copyMeans(bestState.kMeans, bestMeans[bestState.clusterCount],
				bestState.clusterCount);

			bestValidity[bestState.clusterCount] = bestState.validity;
		    }

		    // After ten arrivals at one count the search is taken as oscillating: it picks the
		    // count with the lowest recorded validity among those reached at least twice, restores
		    // its means and stops. Example: counts 3 (0.21) and 4 (0.18) both reached twice gives
		    // 4.
		    if(kCounter[bestState.clusterCount] >= 10) {

			double minValidity = Double.MAX_VALUE;
			int bestClusterCount = 0;

			for( int k = bestState.minClusterCount; k < bestState.maxClusterCount; k++) {

			    if((kCounter[k] >= 2) && (bestValidity[k] < minValidity)) {
				bestClusterCount = k;
				minValidity = bestValidity[k];
			    }
			}

			logger.log(Level.INFO, "No Absolut: " + bestClusterCount + " " + minValidity);
			bestState.clusterCount = bestClusterCount;
			clusterCount = bestClusterCount;
			copyMeans(bestMeans[bestClusterCount], bestState.kMeans, bestClusterCount);

			fkmAlg.computeMemberships(bestState);
			isChanged = false;
		    }
		}
	    }
	}

	while(isChanged && (++iterations < 20));

	// The search may leave the requested range, so the count is clamped again with forced steps.
	while(clusterCount > maxClusterCount) {
	    bestState = testRemoveClusterCount(bestState, true);
	    clusterCount = bestState.clusterCount;
	}
	while(clusterCount < minClusterCount) {
	    bestState = testAddClusterCount(bestState, true);
	    clusterCount = bestState.clusterCount;
	}

	// Final refinement with the tighter threshold epsilon instead of 4*epsilon, followed by a
	// fresh validity so the returned state carries a current score.
	do {
	    objective = pobjective;
	    fkmAlg.computeClusterCenters(bestState);
	    fkmAlg.computeMemberships(bestState);

	    pobjective = fkmAlg.computeObjective(bestState);
	} while(objective - pobjective > epsilon);

	fkmAlg.computeValidity(bestState);

	return bestState;
    }

    /**
     * Roulette-wheel pick of a data index weighted by each point's fuzzy variance, the sum over
     * clusters of membership^fuzzifier times squared distance. Returns the first point whose
     * running total exceeds randomSelection: variances 1, 3, 6 and randomSelection 2.5 give totals
     * 1 and 4, so index 1.
     */
    public int getStream(int dataCount, double[][] fuzzyCluster, int clusterCount, 
	    double[][] clusterSquaredDist, double fuzzifier, double randomSelection, double avMinDist) {

	double cumulativeVariance = 0;
	double fuzzyVariance;

	for( int i = 0; i < dataCount; i++) {
	    fuzzyVariance = 0;

	    for( int a = 0; a < clusterCount; a++) {
		// A fuzzifier of 2 squares by multiplication instead of calling Math.pow; both branches
		// give the same term.
		if(fuzzifier == 2) {
		    fuzzyVariance += fuzzyCluster[i][a] * fuzzyCluster[i][a] * clusterSquaredDist[i][a];
		} else {
		    fuzzyVariance += Math.pow(fuzzyCluster[i][a], fuzzifier) * clusterSquaredDist[i][a];
		}
	    }

	    cumulativeVariance += fuzzyVariance;
	    if(cumulativeVariance > randomSelection) {
		return i;
	    }
	}

	// Reached only when randomSelection is not below the full sum, for example when every variance
	// is zero.
	return -1;
    }

    /**
     * Copies the first count means through the algorithm's copy function, which receives the
     * current target slot and returns the value to store there.
     */
    protected void copyMeans(Object[] source, Object[] means, int count) {
	for( int p = 0; p < count; p++) {
	    means[p] = fkmAlg.getCopyFunction().invoke(source[p], means[p]);
	}
    }

    /**
     * Builds a trial state for each sampled seed point with one more cluster, runs two center
     * updates between membership updates, and scores it. The winner replaces currentBest only if
     * its validity is strictly lower; a won add returns action bestTest+1, and with no candidate
     * (bestTest -1) the action is 0 and the state null.
     */
    public Object testAddCluster(FuzzyKMeansState state, Object currentBest) {

	Object[] newMeans;
	int representor;
	int actBest;
	int bestTest;

	double randomSelection;
	double totalVariance;
	double avMinDist;
	double minObjective;
	double minValidity = Double.MAX_VALUE;
	double fuzzifier;

	FuzzyKMeansState actBestState;
	FuzzyKMeansState bestTestState;

	if(currentBest != null) {
	    actBest = ((Number) ((Object[]) currentBest)[0]).intValue();
	    actBestState = (FuzzyKMeansState) ((Object[]) currentBest)[1];
	} else {
	    actBest = 0;
	    actBestState = null;
	}

	totalVariance = 0;
	fuzzifier = state.fkmc.getFuzzifier();

	// A positive precomputed sumDist is used as the total; otherwise the total is summed the same
	// way getStream does, so random draws fall within the range getStream walks.
	if(state.sumDist <= 0) {
	    for( int i = 0; i < state.dataCount; i++) {
		for( int a = 0; a < state.clusterCount; a++) {
		    if(fuzzifier == 2) {
			totalVariance += state.fuzzyCluster[i][a] * state.fuzzyCluster[i][a]
				* state.clusterSquaredDist[i][a];
		    } else {
			totalVariance += Math.pow(state.fuzzyCluster[i][a], fuzzifier)
				* state.clusterSquaredDist[i][a];
		    }
		}
	    }
	} else {
	    totalVariance = state.sumDist;
	}

	avMinDist = totalVariance / state.dataCount;
	double[][] newFuzzy = new double[state.dataCount + 1][state.maxClusterCount];

	// All seed points are drawn before any trial, so every trial starts from the same memberships
	// and distances.
	for( int p = 0; p < testCount; p++) {
	    randomSelection = Math.random() * totalVariance;
	    representor = getStream(state.dataCount, state.fuzzyCluster, state.clusterCount, 
		    state.clusterSquaredDist, fuzzifier, randomSelection, avMinDist);
	    testInd[p] = representor;
	}

	minObjective = Double.MAX_VALUE;
	minValidity = Double.MAX_VALUE;
	bestTestState = null;
	bestTest = -1;

	// No trial runs once the state already holds the capacity's number of clusters.
	for( int p = 0; (p < testCount) && (state.clusterCount != state.maxClusterCount); p++) {

	    representor = testInd[p];

	    if(representor >= 0) {
		newMeans = new Object[state.dataCount + 1];
		double[] newCounts = new double[state.dataCount + 1];
		double[][] clusterSquaredDist = new double[state.dataCount + 1][state.maxClusterCount];
		copyMeans(state.kMeans, newMeans, state.clusterCount);
		newMeans[state.clusterCount] = fkmAlg.getCopyFunction().invoke(
			state.data[representor], newMeans[state.clusterCount]);

		// Candidate states share the membership array, so each one that wins is cloned before the
		// next test overwrites it; the clone keeps the candidate's own means, counts and distances.
		FuzzyKMeansState fuState = new FuzzyKMeansState(state.data, state.dataCount, state.clusterCount + 1);
		fuState.epsilon = state.epsilon;
		fuState.clusterSquaredDist = clusterSquaredDist;
		fuState.clusterCounts = newCounts;
		fuState.fuzzyCluster = newFuzzy;
		fuState.maxClusterCount = state.maxClusterCount;
		fuState.minClusterCount = state.minClusterCount;
		fuState.fkmc = fkmAlg;
		fuState.kMeans = newMeans;

		// The new mean is the raw data point, so memberships come first to place points before
		// centers are recomputed.
		fkmAlg.computeMemberships(fuState);
		fkmAlg.computeClusterCenters(fuState);

		fkmAlg.computeMemberships(fuState);
		fkmAlg.computeClusterCenters(fuState);

		fkmAlg.computeMemberships(fuState);
		double objective = fkmAlg.computeObjective(fuState);
		double validity = fkmAlg.computeValidity(fuState);

		if(mode == OBJECTIVE_CHOOSE) {

		    if(minObjective > objective) {
			minObjective = objective;

			minValidity = validity;
			bestTest = p;
			bestTestState = (FuzzyKMeansState) fuState.clone();
		    }

		} else if(mode == VALIDITY_CHOOSE) {

		    if(minValidity > validity) {
			minObjective = objective;
			bestTest = p;
			minValidity = validity;
			bestTestState = (FuzzyKMeansState) fuState.clone();
			if(actBestState == null || actBestState.validity > minValidity)
			    logger.log(Level.FINE, "Better Add: " + (state.clusterCount + 1) + " " + bestTest + " "
				    + minValidity + " " + minObjective);
		    }
		}
	    }
	}

	// In either mode the final choice against currentBest compares validity only.
	if(actBestState != null && !(actBestState.validity > minValidity)) {
	    logger.log(Level.FINE, "Best Looser Add: " + (state.clusterCount + 1) + " " + bestTest + " " + minValidity);
	} else {
	    actBestState = bestTestState;
	    actBest = bestTest + 1;
	}

	return new Object[]{new Integer(actBest), actBestState};
    }

    protected void switchElement(Object[] array, int spos1, int spos2) {
	Object tempc;

	tempc = array[spos1];
	array[spos1] = array[spos2];
	array[spos2] = tempc;
    }

    /**
     * Tries deleting each cluster in turn by swapping it to the last slot and shrinking the count,
     * then refines and scores the smaller state. A won removal returns action -(bestTest+1); with
     * two clusters or fewer, currentBest is always returned unchanged.
     */
    public Object testRemoveCluster(FuzzyKMeansState state, Object currentBest) {
	if(state.clusterCount == 2) {
	    System.out.println("ÖÖÖÖHM!!!");
	}
	Object[] newMeans;
	int lastCluster;
	int actBest;
	int bestTest;
	double minObjective;
	double minValidity = Double.MAX_VALUE;

	FuzzyKMeansState actBestState;
	FuzzyKMeansState bestTestState;

	if(currentBest != null) {
	    actBest = ((Number) ((Object[]) currentBest)[0]).intValue();
	    actBestState = (FuzzyKMeansState) ((Object[]) currentBest)[1];
	} else {
	    actBest = 0;
	    actBestState = null;
	}

	// All trial states share this membership array, as in testAddCluster; winners are cloned.
	double[][] newFuzzy = new double[state.dataCount][state.maxClusterCount];

	minObjective = Double.MAX_VALUE;
	minValidity = Double.MAX_VALUE;
	bestTestState = null;
	bestTest = -1;
	lastCluster = state.clusterCount - 1;

	for( int p = 0; p < state.clusterCount; p++) {

	    double objective;
	    double validity;
	    FuzzyKMeansState cState = null;

	    // Clusters whose summed membership is at most 0.2 get objective and validity 0, so they
	    // win the comparison and are removed first as nearly empty; their reduced state is built
	    // like any other, as the winner is taken from it.
	    {
		newMeans = new Object[state.dataCount];
		double[] newCounts = new double[state.dataCount];
		double[][] clusterSquaredDist = new double[state.dataCount][state.maxClusterCount];
		copyMeans(state.kMeans, newMeans, state.clusterCount);
		// Swapping to the last slot lets the reduced count simply drop cluster p while keeping the
		// other means.
		switchElement(newMeans, p, lastCluster);

		cState = new FuzzyKMeansState(state.data, state.dataCount, state.clusterCount - 1);
		cState.epsilon = state.epsilon;
		cState.clusterSquaredDist = clusterSquaredDist;
		cState.clusterCounts = newCounts;
		cState.fuzzyCluster = newFuzzy;
		cState.maxClusterCount = state.maxClusterCount;
		cState.minClusterCount = state.minClusterCount;
		cState.fkmc = fkmAlg;
		cState.kMeans = newMeans;

		fkmAlg.computeMemberships(cState);
		fkmAlg.computeClusterCenters(cState);

		fkmAlg.computeMemberships(cState);
		objective = fkmAlg.computeObjective(cState);
		validity = fkmAlg.computeValidity(cState);
		if(state.clusterCounts[p] <= 0.2) {
		    validity = 0;
		    objective = 0;
		}
	    }

	    if(mode == OBJECTIVE_CHOOSE) {

		if(minObjective > objective) {
		    minObjective = objective;
		    bestTest = p;
		    minValidity = validity;
		    bestTestState = (FuzzyKMeansState) cState.clone();
		}

	    } else if(mode == VALIDITY_CHOOSE) {
		if(minValidity > validity) {
		    minObjective = objective;
		    bestTest = p;
		    minValidity = validity;
		    bestTestState = (FuzzyKMeansState) cState.clone();
		    if(actBestState == null || actBestState.validity > minValidity)
			logger.log(Level.FINE, "Better Remove: " + (state.clusterCount - 1) + " " + bestTest + " "
				+ minValidity + " " + minObjective);
		}
	    }
	}

	// The check on clusterCount keeps at least two clusters even when a removal scored better.
	if((actBestState != null && !(actBestState.validity > minValidity)) || (state.clusterCount <= 2)) {
	    logger.log(Level.FINE, "Best Looser Remove: " + (state.clusterCount - 1) + " " + bestTest + " " + minValidity);
	} else {
	    actBestState = bestTestState;
	    actBest = -(bestTest + 1);
	}

	return new Object[]{new Integer(actBest), actBestState};
    }

    /**
     * Seeds a new cluster in place at data point newCluster, using the free slot at index
     * clusterCount, so the state must have capacity for it.
     */
    protected void addCluster(FuzzyKMeansState state, int newCluster) {
	state.kMeans[state.clusterCount] = fkmAlg.getCopyFunction().invoke(state.data[newCluster], 
		state.kMeans[state.clusterCount]);

	state.clusterCount += 1;

	fkmAlg.computeMemberships(state);
	if(!QUIET)
	    System.out.println("ADD:" + newCluster + "    ClusterCount:" + (state.clusterCount + 1));
    }

    /**
     * Removes in place by swapping the cluster to the last active slot and shrinking the count.
     */
    protected void removeCluster(FuzzyKMeansState state, int removedCluster) {
	switchElement(state.kMeans, removedCluster, state.clusterCount - 1);
	state.clusterCount -= 1;

	// Clears memberships in the dropped slot so stale values past the active count do not remain.
	for( int i = 0; i < state.dataCount; i++) {
	    state.fuzzyCluster[i][state.clusterCount] = 0;
	}

	fkmAlg.computeMemberships(state);

	if(!QUIET)
	    System.out.println("REMOVE:" + removedCluster + "    ClusterCount:" + (state.clusterCount - 1));
    }

    /**
     * Repeatedly removes the later of the first pair of means closer than squared distance 1e-8
     * until no such pair remains. If only one cluster is left, a cluster seeded from sampled data
     * is added back.
     */
    public FuzzyKMeansState removeEqualCluster(FuzzyKMeansState state) {
	boolean doRemove;

	Distance distC = fkmAlg.getDistance();

	do {
	    doRemove = false;
	    Object[] doR = null;

	    for( int p = 0; p < (state.clusterCount - 1) && !doRemove; p++) {
		for( int a = p + 1; a < state.clusterCount && !doRemove; a++) {
		    // The break only leaves the inner loop; the outer loop stops through the doRemove
		    // condition.
		    if(distC.squaredDistance(state.kMeans[p], state.kMeans[a]) < 1e-8) {
			// A test value of Double.MAX_VALUE makes the later limit 2*test infinite, so the
			// validity check in doClusterCountOld cannot trigger.
			doR = new Object[]{new Integer(-(a + 1)), new Double(Double.MAX_VALUE)};
			doRemove = true;
			break;
		    }
		}
	    }

	    if(doRemove) {
		doClusterCountOld(state, doR);

		// The pair passed in holds a null state, so testAddCluster takes its best candidate
		// whenever one exists.
		if(state.clusterCount == 1) {
		    state = doClusterCount(state, testAddCluster(state, new Object[]{new Integer(0), null}));
		}
	    }
	} while(doRemove);

	return state;
    }

    /**
     * Applies an action in place on the given state: positive adds data point actBest-1, negative
     * removes cluster -actBest-1, zero returns the count untouched. It then refines twice, stores
     * validity and objective, and returns the new count.
     */
    public int doClusterCountOld(FuzzyKMeansState state, Object currentBest) {
	double test = 0;
	int actBest;

	if(currentBest != null) {
	    actBest = ((Number) ((Object[]) currentBest)[0]).intValue();
	    test = ((Number) ((Object[]) currentBest)[1]).doubleValue();

	} else {
	    actBest = 0;
	}

	if(actBest > 0) {
	    addCluster(state, actBest - 1);
	} else if(actBest < 0) {
	    removeCluster(state, -actBest - 1);
	} else
	    return state.clusterCount;

	fkmAlg.computeMemberships(state);
	fkmAlg.computeClusterCenters(state);
	fkmAlg.computeMemberships(state);
	fkmAlg.computeClusterCenters(state);
	fkmAlg.computeMemberships(state);

	state.validity = fkmAlg.computeValidity(state);
	state.objective =fkmAlg.computeObjective(state);
	logger.log(Level.FINE, "NEW Best: " + state.clusterCount + " " + state.validity + " " + state.objective);

	// A new validity above twice the reference test ends the process with status 1.
	if(state.validity > 2 * test) {
	    logger.log(Level.INFO, "ÖÖÖÖÖÖÖÖÖÖÖÖHM!!!! " + state.validity + " " + test);
	    System.exit(1);
	}
	return state.clusterCount;
    }

    /**
     * Applies an action by taking the candidate state from the pair: a nonzero action returns that
     * state with fresh validity and objective, zero returns inState. A resulting single cluster
     * ends the process.
     */
    public FuzzyKMeansState doClusterCount(FuzzyKMeansState inState, Object currentBest) {
	int actBest;
	FuzzyKMeansState state = null;

	if(currentBest != null) {
	    actBest = ((Number) ((Object[]) currentBest)[0]).intValue();
	    state = (FuzzyKMeansState) ((Object[]) currentBest)[1];

	} else {
	    actBest = 0;
	}

	if(actBest != 0) {
	    state.validity = fkmAlg.computeValidity(state);
	    state.objective = fkmAlg.computeObjective(state);
	    logger.log(Level.FINE, "NEW Best: " + state.clusterCount + " " + state.validity + " " + state.objective);
	    if(state.clusterCount == 1) {
		logger.log(Level.INFO, "ÖÖÖÖÖÖÖÖÖÖÖÖHM!!!! " + state.validity);
		System.exit(1);
	    }
	} else
	    return inState;

	return state;
    }

    /**
     * One search step. The current state, scored, is the baseline; a removal is tried first, then
     * an add that must beat whatever won so far, and doClusterCount applies the outcome.
     */
    public FuzzyKMeansState testClusterCount(FuzzyKMeansState state) {

	double validity = fkmAlg.computeValidity(state);

	state.validity = validity;
	Object doTest = new Object[]{new Integer(0), state};

	logger.log(Level.FINE, "Best: " + state.clusterCount + " " + validity);

	double minDist = computeMinimalClusterDist(state.kMeans, state.clusterCount);

	// Coincident means clear the baseline so that the best removal is taken even if it scores
	// worse.
	if(minDist == 0.0) {
	    System.out.println(" min==0!!!!");
	    doTest = new Object[]{new Integer(0), null};
	}

	// Removal is tried above the state's lower bound, or whenever means coincide.
	if((state.clusterCount > state.minClusterCount) || (minDist == 0.0)) {
	    doTest = testRemoveCluster(state, doTest);
	}

	// Parsed as (no removal chosen and distinct means) or at most two clusters; at two clusters an
	// add is always tried, since removal is blocked there.
	if((((Integer) ((Object[]) doTest)[0]).intValue() == 0) && (minDist > 0.0)
		|| (state.clusterCount <= 2)) {
	    doTest = testAddCluster(state, doTest);
	}

	return doClusterCount(state, doTest);
    }

    /**
     * Smallest pairwise distance between active means; with fewer than two clusters there is no
     * pair and the result is positive infinity.
     */
    public double computeMinimalClusterDist(Object[] kMeans, int clusterCount) {
	double min = Double.POSITIVE_INFINITY;
	double dist;
	Distance dm = fkmAlg.getDistance();
	for( int i = 0; i < clusterCount - 1; i++) {
	    for( int a = i + 1; a < clusterCount; a++) {

		dist = dm.distance(kMeans[i], kMeans[a]);
		if(dist < min)
		    min = dist;
	    }
	}
	return min;
    }

    /**
     * With newState false the current state is the baseline, so the add happens only if it lowers
     * validity; with true the best candidate is taken regardless. testRemoveClusterCount works the
     * same way for removal.
     */
    public FuzzyKMeansState testAddClusterCount(FuzzyKMeansState state, boolean newState) {
	Object doTest;

	if(!newState) {
	    state.validity = fkmAlg.computeValidity(state);
	    doTest = new Object[]{new Integer(0), state};
	} else {
	    doTest = new Object[]{new Integer(0), null};
	}

	return doClusterCount(state, testAddCluster(state, doTest));
    }

    public FuzzyKMeansState testRemoveClusterCount(FuzzyKMeansState state, boolean newState) {
	Object doTest;

	if(!newState) {
	    state.validity = fkmAlg.computeValidity(state);
	    doTest = new Object[]{new Integer(0), state};
	} else {
	    doTest = new Object[]{new Integer(0), null};
	}

	return doClusterCount(state, testRemoveCluster(state, doTest));
    }

    public FuzzyKMeansClustering getFuzzyKMeansClustering() {
	return fkmAlg;
    }

    /**
     * invokeRelativeKMeans sets testCount and testInd again from its own argument, so this value
     * holds only until the next such call.
     */
    public void setTestCount(int testCount) {
	this.testCount = testCount;
	testInd = new int[testCount];
    }

    public int getTestCount() {
	return testCount;
    }

}
