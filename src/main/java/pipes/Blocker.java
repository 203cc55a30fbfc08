/*
 * Turns per-port streams of numbers into blocks: the base class fires once every port has
 * blockSize values queued, and processQueues copies blockSize values per port into pooled double
 * arrays and transfers them together as one double[][].
 */
package pipes;

import xxl.core.collections.queues.Queue;
import xxl.core.functions.Function;
import xxl.core.util.ObjectPool;

public class Blocker extends BlockSynchronizer
{
	int size;
	int blockSize;
	ObjectPool doublePool;

	public Blocker(int size, final int blockSize)
	{
		super(size, blockSize);
		this.blockSize = blockSize;
		this.size = size;
		doublePool = new ObjectPool(new Function()
		{
			public Object invoke()
			{
				return new double[blockSize];
			}
		}, size*10);

	}


	/**
	 * Receivers can give transferred arrays back to this pool for reuse, as DFTNormWeightedStreams
	 * does with releaseObject.
	 */
	public ObjectPool getFloatPool()
	{
		return doublePool;
	}

	public void processQueues(Queue[] queues)
	{
		double[][] blocks = new double[size][];
		for(int b=0; b<size; b++)
		{
			double[] block = (double[]) doublePool.getObject();
			blocks[b] = block;

			for (int k=0; k<blockSize; k++)
			{
				try
				{
					block[k] = ((Number) queues[b].dequeue()).doubleValue();
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}

		}

		transfer(blocks);
	}
}
