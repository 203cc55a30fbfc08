/*
 * Keeps, for each stream, the first dftCount complex DFT coefficients of an exponentially weighted
 * window of blockSize*blockCount values and emits them z-normalized. Each processObject gets one
 * block per stream and computes its weighted contribution with computeZeta. It then rotates and
 * decays the running DFT by one block, adds the new block, subtracts the block leaving the window,
 * updates the weighted mean and deviation, and transfers a new double[size][dftCount][2].
 * computeArcs, run once by the constructor, precomputes the rotation factors, the weights and the
 * DFT of the weights.
 */
package pipes;

import clustering.AbstractDistance;
import clustering.Distance;
import clustering.KMeansUtils;

import xxl.core.collections.queues.ArrayQueue;
import xxl.core.pipes.operators.AbstractPipe;
import xxl.core.pipes.operators.identities.BufferPipe;
import xxl.core.util.ObjectPool;

public class DFTNormWeightedStreams extends AbstractPipe<double[][], double[][][]>
{
	public static Distance getDFTDistance(final int dftCount)
	{
		return new AbstractDistance()
		{
			Distance internal = KMeansUtils.getComplexDistance(dftCount);

			public double squaredDistance(Object cx, Object cy)
			{
				return 2*internal.squaredDistance(cx, cy);
			}
		};
	}

	/**
	 * A block's cached weighted contribution; in bounded mode blockCount of them per stream wait
	 * in blockQueues, so the one leaving the window can be subtracted.
	 */
	class Block
	{
		Block(int dftCount)
		{
			zetas = new double[dftCount][2];
		}

		double[] objects;
		double[][] zetas;
		double sum;
		double sum2;
		double wsum;
		double wsum2;
	}


	static boolean DEBUG = false;
	boolean bounded = true;
	int size;
	int blockSize;
	int blockCount;
	int dftCount;
	double weight;
	ObjectPool doublePool;

	int windowSize;
	double sqrtWS;

	ArrayQueue[] blockQueues;
	Block[] blocks;
	double[] weights;

	double blockweight;
	double lastblockweight;

	double[][][] dfts;
	double[][][] normdfts;
	double[][][] arcs;
	double[][] dftweights;
	double[] sum;
	double[] sum2;
	double[] mid;
	double[] lastMid;
	double[] derive;
	double[] lastDerive;

	double sumWeights;

	BufferPipe bufferPipe;

	boolean initialized;
	int init;
	int[] clusterCounts;
	int zerolength;
	Object[] streamsObjects;



	public DFTNormWeightedStreams(Object[] streamsObjects, int size, int blockSize, int blockCount, int dftCount, double weight, ObjectPool doublePool)
	{
		this.streamsObjects = streamsObjects;
		this.size = size;
		this.blockSize = blockSize;
		this.blockCount = blockCount;
		this.dftCount = dftCount;
		this.weight = weight;
		this.doublePool = doublePool;

		windowSize = blockSize*blockCount;
		sqrtWS = Math.sqrt(windowSize);

		dftweights = new double[dftCount][2];
		dfts = new double[size][dftCount][2];
		normdfts = new double[size][dftCount][2];
		sum = new double[size];
		sum2 = new double[size];
		mid = new double[size];
		derive = new double[size];
		lastMid = new double[size];
		lastDerive = new double[size];

		computeArcs();

		if (bounded)
			blockQueues = new ArrayQueue[size];

		blocks = new Block[size];
		for(int s=0; s<size; s++)
		{
			blocks[s] = new Block(dftCount);
			if (bounded)
			{
				blockQueues[s] = new ArrayQueue();
				blockQueues[s].open();
				// Each queue starts with blockCount zero blocks, so the first blockCount inputs
				// subtract nothing, and each later input removes the block added blockCount calls
				// earlier.
				for(int k=0; k<blockCount; k++)
					blockQueues[s].enqueue(new Block(dftCount));
			}
		}
		initialized = false;
		init = 0;
	}


	public void setBufferPipe(BufferPipe bufferPipe)
	{
		this.bufferPipe = bufferPipe;
	}


	public void processObject(double[][] object, int position)
	{
		if (DEBUG)
			System.out.println("Block "+(init+1));

		init++;

		// prepare block objects
		for(int s=0; s<size; s++)
			blocks[s].objects = object[s];

		// compute next blocks
		for(int s=0; s<size; s++)
		{
			computeZeta(blocks[s]);

			// The input array goes back to the pool only after computeZeta has taken what it
			// needs, and the reference is then dropped.
			if (doublePool != null)
				doublePool.releaseObject(blocks[s].objects);
			blocks[s].objects = null;
		}

		// decay dfts by the weight of one block
		for(int s=0; s<size; s++)
			for(int k=1; k<=dftCount; k++)
			{
				dfts[s][k-1][0] = dfts[s][k-1][0] * blockweight;
				dfts[s][k-1][1] = dfts[s][k-1][1] * blockweight;
			}

		// add zeta to dfts
		for(int s=0; s<size; s++)
		{
			Block block = blocks[s];
			Block oldBlock = null;

			if (bounded)
				oldBlock = (Block) blockQueues[s].dequeue();


			// update dfts
			for(int k=1; k<=dftCount; k++)
			{
				// complex multiplication of the dft value with the arc of k
				double a = arcs[k-1][0][0];
				double b = arcs[k-1][0][1];
				// arcs[k-1][0] rotates by 2πk·blockSize/windowSize, one block shift; after
				// blockCount shifts the angle is 2πk and the decay is weight^windowSize, so a
				// leaving block's stored zetas times lastblockweight equal its current share.
				double r1 = a*dfts[s][k-1][0] - b*dfts[s][k-1][1];
				double r2 = b*dfts[s][k-1][0] + a*dfts[s][k-1][1];

				if (bounded)
				{
					dfts[s][k-1][0] = r1 + (block.zetas[k-1][0] - oldBlock.zetas[k-1][0]*lastblockweight)/sqrtWS;
					dfts[s][k-1][1] = r2 + (block.zetas[k-1][1] - oldBlock.zetas[k-1][1]*lastblockweight)/sqrtWS;
				}
				else
				{
					dfts[s][k-1][0] = r1 + (block.zetas[k-1][0])/sqrtWS;
					dfts[s][k-1][1] = r2 + (block.zetas[k-1][1])/sqrtWS;
				}
			}

			// and update sum, sum2 for normalization
			sum[s] = sum[s] * blockweight;
			sum2[s] = sum2[s] * blockweight;
			
			sum[s] += block.wsum;
			sum2[s] += block.wsum2;

			if (bounded)
				sum[s] -= oldBlock.wsum * lastblockweight;
			if (bounded)
				sum2[s] -= oldBlock.wsum2 * lastblockweight;
			
			mid[s] = sum[s]/sumWeights;
			derive[s] = sum2[s]/sumWeights - mid[s]*mid[s];
			// A variance near zero, as in a constant window, sets the deviation to
			// Double.MAX_VALUE, so the normalized coefficients end up near zero instead of being
			// divided by almost nothing.
			if (derive[s] <= 0.0000001)
				derive[s] = Double.MAX_VALUE;
			else
				derive[s] = Math.sqrt(derive[s]);

			// dequeue and enqueue blockQueues
			if (bounded)
			{
				blockQueues[s].enqueue(block);
				// The leaving block is recycled as the buffer for the next input, and computeZeta
				// overwrites its zetas in place.
				blocks[s] = oldBlock;
			}
		}

		// normalize into a new array, as sinks may still hold the one sent last
		normdfts = new double[size][dftCount][2];
		for(int s=0; s<size; s++)
			for(int k=1; k<=dftCount; k++)
			{
				// Subtracting mid times the DFT of the weights gives the DFT of the mean-shifted
				// values, since the DFT is linear; dividing by the deviation then gives the
				// z-normalized window.
				normdfts[s][k-1][0] = (dfts[s][k-1][0] - dftweights[k-1][0]*mid[s])/derive[s];
				normdfts[s][k-1][1] = (dfts[s][k-1][1] - dftweights[k-1][1]*mid[s])/derive[s];
			}

		double[] swap;
		
		// swap last and current buffers
		swap = lastMid;
		// The swap leaves this call's values in lastMid and lastDerive for getMiddle and
		// getStdDerive, and the older arrays are overwritten on the next call.
		lastMid = mid;
		mid = swap;

		swap = lastDerive;
		lastDerive = derive;
		derive = swap;

		transfer(normdfts);
	}

	public double getStdDerive(int position)
	{
		return lastDerive[position];
	}

	public double getMiddle(int position)
	{
		return lastMid[position];
	}

	public void computeArcs()
	{
		arcs = new double[dftCount][blockSize][2];
		for(int k=1; k<=dftCount; k++)
		{
			for(int t=0; t<blockSize; t++)
			{
				arcs[k-1][t][0] = Math.cos(2.0*Math.PI*k*(blockSize-t)/windowSize);
				arcs[k-1][t][1] = Math.sin(2.0*Math.PI*k*(blockSize-t)/windowSize);
			}
		}

		weights = new double[blockSize];
		// weights[t] is weight^(blockSize-1-t), so the newest value of a block has weight 1; e.g.
		// weight 0.5 and blockSize 2 give {0.5, 1} and blockweight 0.25.
		weights[blockSize-1] = 1;
		for(int p=1; p<blockSize; p++)
			weights[blockSize-1-p] = Math.pow(weight,p);

		lastblockweight = Math.pow(weight,blockSize*blockCount);
		blockweight = Math.pow(weight,blockSize);
		System.out.println("weigth:"+weight+" windowsize:"+blockSize*blockCount+" lastblockweight:"+lastblockweight);

		sumWeights = 0;
		double[] internalWeights = new double[windowSize];
		for(int t=0; t<windowSize; t++)
		{
			// sumWeights is the total weight of a full window and divides the weighted sums into
			// mean and variance; with weight 1 it equals windowSize.
			internalWeights[t] = Math.pow(weight,windowSize-1-t);
			sumWeights += internalWeights[t];
		}

		for(int k=1; k<=dftCount; k++)
		{
			double r1 = 0;
			double r2 = 0;
			for(int t=0; t<windowSize; t++)
			{
				r1 += Math.cos(2.0*Math.PI*k*(windowSize-t)/windowSize)*internalWeights[t];
				r2 += Math.sin(2.0*Math.PI*k*(windowSize-t)/windowSize)*internalWeights[t];
			}
			// dftweights is the DFT of a constant 1 under the same weights and 1/sqrt(windowSize)
			// scaling as dfts.
			dftweights[k-1][0] = r1/sqrtWS;
			dftweights[k-1][1] = r2/sqrtWS;
		}
	}

	public void computeZeta(Block block)
	{
		double[][] zetas;
		if (block.zetas == null)
		{
			zetas = new double[dftCount][2];
			block.zetas = zetas;
		}
		else
			zetas = block.zetas;

		double sum = 0;
		double sum2 = 0;
		double wsum = 0;
		double wsum2 = 0;

		double[] objects = block.objects;

		for(int t=0; t<blockSize; t++)
		{
			sum += objects[t];
			sum2 += objects[t]*objects[t];
			wsum += objects[t]*weights[t];
			wsum2 += objects[t]*objects[t]*weights[t];
		}

		for(int k=1; k<=dftCount; k++)
		{
			double r1 = 0;
			double r2 = 0;
			for(int t=0; t<blockSize; t++)
			{
				// The angle is 2πk(blockSize-t)/windowSize, so the newest value sits at
				// 2πk/windowSize; wsum and wsum2 feed the running mean and variance.
				r1 += arcs[k-1][t][0]*objects[t]*weights[t];
				r2 += arcs[k-1][t][1]*objects[t]*weights[t];
			}
			zetas[k-1][0] = r1;
			zetas[k-1][1] = r2;
		}

		block.sum = sum;
		block.sum2 = sum2;
		block.wsum = wsum;
		block.wsum2 = wsum2;
	}

}
