package pipes;

import xxl.core.collections.queues.Queue;
import xxl.core.functions.Function;
import xxl.core.util.ObjectPool;

/**
 * Expects each port to deliver ready-made double[] blocks and groups one from each port into a
 * single transfer.
 */
public class Blocker2 extends BlockSynchronizer
{
	int size;
	int blockSize;
	ObjectPool doublePool;

	public Blocker2(int size, final int blockSize)
	{
		// One block per port is taken each time, so a transfer waits for one block in every queue.
		super(size, 1);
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


	public ObjectPool getFloatPool()
	{
		return doublePool;
	}

	public void processQueues(Queue[] queues)
	{
		double[][] blocks = new double[size][];
		for(int b=0; b<size; b++)
		{
			blocks[b] = (double[])queues[b].dequeue();
		}

		transfer(blocks);
	}
}
