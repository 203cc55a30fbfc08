/*
 * Keeps a fuzzy k-means clustering of several streams up to date, one block of stream objects at a
 * time, and passes the resulting FuzzyKMeansState downstream. Blocks before number initCount+1 are
 * only stored in the state. At that block the clustering is seeded, refined, and its cluster count
 * is searched through rfkm until it stops changing. Each later block gets a few alternating center
 * and membership updates, then a trial of a new cluster count that is rolled back if the count
 * changed and validity rose. The state object is reassigned by cloning and by testClusterCount, so
 * fields read from it must be read again after each block.
 */
package pipes;

import clustering.FuzzyKMeansClustering;
import clustering.FuzzyKMeansState;
import clustering.RelativeFuzzyKMeans;

import xxl.core.pipes.operators.AbstractPipe;
import xxl.core.pipes.operators.identities.BufferPipe;

public abstract class FuzzyStreamingKMeans extends AbstractPipe<Object[], FuzzyKMeansState> {
    /**
     * When set, prints block numbers, the separation value, iteration counts and the full
     * membership table after each iteration run.
     */
    protected static boolean DEBUG = false;
    /**
     * When cleared, the initializing block prints a short result line.
     */
    public static boolean QUIET = true;
    protected double lambda = 400;

    protected FuzzyKMeansClustering fkmAlg;
    protected RelativeFuzzyKMeans rfkm;

    protected FuzzyKMeansState state;
    protected BufferPipe bufferPipe;
    protected boolean initialized;
    /**
     * Number of blocks received so far, counted whether or not clustering has started.
     */
    protected int init;
    /**
     * Blocks that are only stored; clustering starts on block initCount+1.
     */
    protected int initCount;
    /**
     * Reset to 0 on each iteration() call and used there as one of the loop limits.
     */
    protected int zerolength;
    /**
     * When true, the compute helpers run their step twice; initialization sets it to false.
     */
    protected boolean maxTest;

    protected Object streamsObjects[];
    /**
     * Handed to the algorithm only in the constructor, so changing it later has no effect on the
     * algorithm.
     */
    protected int testCount = 10;

    /**
     * Passes maxClusterCount as both the minimum and the starting count, so the count search has
     * no room to move below the maximum.
     */
    public FuzzyStreamingKMeans(RelativeFuzzyKMeans algorithm, Object[] streamsObjects, int dataCount, int initCount,
                                int maxClusterCount) {
        this(algorithm, streamsObjects, dataCount, initCount, maxClusterCount, maxClusterCount, maxClusterCount);
    }

    /**
     * Uses 2 as the lowest cluster count the search may reach.
     */
    public FuzzyStreamingKMeans(RelativeFuzzyKMeans algorithm, Object[] streamsObjects, int dataCount, int initCount,
                                int maxClusterCount, int clusterCount) {
        this(algorithm, streamsObjects, dataCount, initCount, maxClusterCount, 2, clusterCount);
    }

    /**
     * Arrays are sized by maxClusterCount, so the cluster count can grow to that maximum without
     * reallocation; the membership and distance tables are indexed [stream][cluster].
     */
    public FuzzyStreamingKMeans(RelativeFuzzyKMeans algorithm, Object[] streamsObjects, int dataCount, int initCount,
                                int maxClusterCount, int minClusterCount, int clusterCount) {
        this.fkmAlg = algorithm.getFuzzyKMeansClustering();
        this.rfkm = algorithm;

        algorithm.setTestCount(testCount);
        this.streamsObjects = streamsObjects;
        this.state = new FuzzyKMeansState();
        this.state.fkmc = this.fkmAlg;
        this.state.dataCount = dataCount;
        this.state.maxClusterCount = maxClusterCount;
        this.state.minClusterCount = minClusterCount;
        this.state.clusterCount = clusterCount;
        this.state.kMeans = new Object[maxClusterCount];
        this.state.fuzzyCluster = new double[dataCount][maxClusterCount];

        this.state.clusterSquaredDist = new double[dataCount][maxClusterCount];
        this.state.clusterCounts = new double[maxClusterCount];

        this.initCount = initCount;
        this.initialized = false;
        this.init = 0;
    }

    public FuzzyKMeansClustering getFKMC() {
        return fkmAlg;
    }

    public void setBufferPipe(BufferPipe bufferPipe) {
        this.bufferPipe = bufferPipe;
    }


    public void processObject(Object[] data, int indexWhichINeverUse) {
        if (DEBUG)
            System.out.println("Block " + (init + 1));
        this.state.data = data;
        init++;
        if (initialized) {
            computeClusterCenters();
            computeMemberships();
            computeClusterCenters();
            computeMemberships();
            computeClusterCenters();
            computeMemberships();
            computeClusterCenters();

            // Snapshot taken before trying a new cluster count, so the block can fall back to it;
            // its validity is computed here for the comparison below.
            FuzzyKMeansState oldState = (FuzzyKMeansState) this.state.clone();

            oldState.validity = fkmAlg.computeValidity(this.state);

            this.state = rfkm.testClusterCount(this.state);
            iteration();
            this.state.validity = fkmAlg.computeValidity(this.state);

            // return to the previous state if the cluster count changed and the validity value rose
            if (this.state.clusterCount != oldState.clusterCount && this.state.validity > oldState.validity) {
                this.state = oldState;
                computeClusterCenters();
                this.state.validity = fkmAlg.computeValidity(this.state);
                this.state.objective = fkmAlg.computeObjective(this.state);
            } else {
                computeClusterCenters();
            }
            transfer(this.state);
            if (DEBUG)
                System.out.println("sep:" + this.state.validity);

        } else if (init == initCount + 1) {
            fkmAlg.initialize(this.state);
            maxTest = false;
            initialized = true;

            // Memberships must come from the seeded centers before the first center update can use
            // them.
            fkmAlg.computeMemberships(this.state);
            if (!QUIET)
                System.out.println("Result:1");
            computeClusterCenters();
            computeMemberships();
            computeClusterCenters();
            computeMemberships();
            computeClusterCenters();
            if (DEBUG) {
                System.out.println("initialized");
            }
            int prev;
            int count = 0;
            // Repeats the count test until one call leaves the count unchanged, capped at 20
            // calls.
            do {
                prev = this.state.clusterCount;
                this.state = rfkm.testClusterCount(this.state);
                count++;
            } while (prev != this.state.clusterCount && count < 20);
            iteration();
            computeClusterCenters();
            transfer(this.state);
        }
    }

    protected void output() {
        for (int dat = 0; dat < this.state.dataCount; dat++)
            for (int i = 0; i < this.state.clusterCount; i++)
                System.out.println("Stream:" + dat + "  Cluster:" + i + "   = " + this.state.fuzzyCluster[dat][i]);
    }

    /**
     * The extra pass when maxTest is set runs before the regular one.
     */
    protected void computeMemberships() {
        if (maxTest)
            fkmAlg.computeMemberships(this.state);
        fkmAlg.computeMemberships(this.state);
    }

    protected void computeClusterCenters() {
        fkmAlg.computeClusterCenters(this.state);
        if (maxTest)
            fkmAlg.computeClusterCenters(this.state);
    }

    /**
     * Runs up to 20 membership/center passes but stops after the current pass as soon as the
     * buffer pipe holds waiting blocks, so under backlog fewer passes are spent per block; a dot
     * is printed whenever the run ended before 20 passes.
     */
    protected void iteration() {
        int its = 0;
        zerolength = 0;
        do {
            computeMemberships();
            computeClusterCenters();
            its++;
        }
        while ((bufferPipe == null || bufferPipe.getBufferSize() == 0) && its < 20 && zerolength < 20);
        if (its < 20)
            System.out.print('.');
        if (DEBUG)
            output();
        if (DEBUG)
            System.out.println("its: " + its + "    " + this.state.clusterCount);

    }

    protected double computeDistance(Object d1, Object d2) {
        return fkmAlg.getDistance().distance(d1, d2);
    }

    protected Object copyObject(Object source, Object target) {
        return fkmAlg.getCopyFunction().invoke(source, target);
    }

    /**
     * Read from whichever state object is current, which changes after count tests and rollbacks.
     */
    public Object[] getClusterMeans() {
        return state.kMeans;
    }

    public int getClusterCount() {
        return state.clusterCount;
    }

    public int getMaxClusterCount() {
        return state.maxClusterCount;
    }

}
