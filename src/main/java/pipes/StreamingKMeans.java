/*
 * Clusters a set of streams with k-means as blocks arrive, and passes the resulting KMeansState
 * downstream. The first initCount inputs are only stored in the shared state. The next input
 * initializes the algorithm, runs a few centre and membership rounds, and adjusts the cluster
 * count until it stops changing. Later inputs run fixed rounds, one cluster-count test, and then
 * an iteration loop that yields once the buffer holds new input. setBufferPipe must be called
 * before clustering starts, because iteration reads the buffer size.
 */
package pipes;

import clustering.KMeansClustering;
import clustering.KMeansState;
import clustering.RelativeKMeans;

import java.io.Writer;
import java.util.logging.Level;
import java.util.logging.Logger;

import xxl.core.functions.Function;
import xxl.core.pipes.operators.AbstractPipe;
import xxl.core.pipes.operators.identities.BufferPipe;

public abstract  class StreamingKMeans extends AbstractPipe<Object[], KMeansState> {

	protected static Logger log = Logger.getLogger("Test");

	protected double lambda = 400;

	protected KMeansClustering kmAlg ;
	protected RelativeKMeans rkm;
	protected KMeansState state;

	protected BufferPipe bufferPipe;

	protected int initCount;

	protected boolean initialized;

	protected int init;

	protected int changed = 1;

	protected int lastClusterCount;
	
	protected boolean maxTest;
	
	protected double[] quality;
	
	protected Object[] streamsObjects;
	
	public Writer clusterFile = null;
	public Writer qualityFile = null;

	public int[][] comparer = null;
	public int[] comparerCount = null;
	public boolean normer = false;

	public Function rerun = null;

	/**
	 * Passes maxClusterCount as the maximum, the minimum and the initial cluster count.
	 */
	public StreamingKMeans(RelativeKMeans rkm, Object[] streamsObjects, int numStreams, int initCount,
			int maxClusterCount) {
		this(rkm, streamsObjects, numStreams, initCount, maxClusterCount,
				maxClusterCount, maxClusterCount);
	}

	/**
	 * Uses 2 as the minimum cluster count.
	 */
	public StreamingKMeans(RelativeKMeans rkm, Object[] streamsObjects, int numStreams,
			int initCount, int maxClusterCount, int initClusterCount) {
		this(rkm, streamsObjects, numStreams, initCount, maxClusterCount,
				2, initClusterCount);
	}

	/**
	 * The state's arrays are sized for maxClusterCount clusters, so any count chosen later can be
	 * stored without reallocation.
	 */
	public StreamingKMeans(RelativeKMeans rkm, Object[] streamsObjects, int numStreams,
			int initCount, int maxClusterCount, int minClusterCount, int initClusterCount) {
		this.kmAlg = rkm.getKMeansClustering();
		this.rkm = rkm;
		this.streamsObjects = streamsObjects;
		this.initCount = initCount;

		this.state = new KMeansState();
		state.kmc = kmAlg;
		state.dataCount = numStreams;
		state.maxClusterCount = maxClusterCount;
		state.minClusterCount = minClusterCount;
		state.clusterCount = initClusterCount;
		state.kMeans = new Object[maxClusterCount];
		state.cluster = new int[numStreams];
		state.clusterSquaredDist = new double[numStreams][maxClusterCount];
		state.clusterCounts = new double[maxClusterCount];
		this.initialized = false;
		init = 0;

	}

	public void setBufferPipe(BufferPipe bufferPipe){
		this.bufferPipe = bufferPipe;
	}

	/**
	 * init counts inputs from 1. With initCount 3, inputs 1 to 3 only set state.data, input 4
	 * initializes, and inputs from 5 on take the initialized branch. Every path that clusters ends
	 * with transfer, so one state goes out per input after initialization.
	 */
	public void processObject(Object[] input, int id) {

		log.log(Level.FINER, "Block " + (init+1));
		state.data = input;

		init++;

		log.log(Level.FINE, "Step " + init);

		if (initialized) {
			computeClusterCenters();
			computeMemberships();
			computeClusterCenters();
			computeMemberships();
			computeClusterCenters();
			computeMemberships();
			computeClusterCenters();
			rkm.testClusterCount(state);
			iteration();
			computeClusterCenters();
			transfer(state);
			
			log.log(Level.FINER, "sep:" + state.validity );

		} else if (init == initCount + 1) {

			kmAlg.initialize(state);

			maxTest = false;

			initialized = true;

			kmAlg.computeMemberships(state);
			
			log.log(Level.FINE, "Result:1");
			
			computeClusterCenters();

			computeMemberships();
			computeClusterCenters();
			
			computeMemberships();
			computeClusterCenters();
			log.log(Level.FINER, "initialized");
			// adjust the cluster count until it is stable, at most 20 times
			int tries = 0, previousCount = 0;
			do{
			previousCount = state.clusterCount;
			rkm.testClusterCount(state);
			tries++;
			}while(previousCount != state.clusterCount && tries < 20);
			iteration();
			computeClusterCenters();
			
			transfer(state);
		}
	}


	/**
	 * When maxTest is set, memberships are computed twice. Only the second result goes into
	 * changed, which ends iteration when it reaches 0.
	 */
	protected void computeMemberships() {

		if (this.maxTest)
			kmAlg.computeMemberships(state);
		this.changed = kmAlg.computeMemberships(state);

	}

	protected void computeClusterCenters() {

		kmAlg.computeClusterCenters(state);
		if (this.maxTest)
			kmAlg.computeClusterCenters(state);
	}

	/**
	 * iterate Memberships and Clustercenters until nothing changes, new input
	 * is buffered or 10 iterations are done
	 *
	 */
	protected void iteration() {

		int i = 0;
		do {

			computeMemberships();

			computeClusterCenters();

			i++;

		} while (bufferPipe.getBufferSize() == 0 && i < 10 && changed > 0);
		log.log(Level.FINER, "its: " + i + "    " + state.clusterCount);

	}

	public Object[] getClusterMeans() {

		return state.kMeans;
	}

	/**
	 * stream must be below the numStreams given to the constructor.
	 */
	public int getCluster(int stream) {

		return state.cluster[stream];
	}

	public int getClusterCount() {
		return state.clusterCount;
	}

	public int getMaxClusterCount() {
		return state.maxClusterCount;
	}

}
