/*
 * Queues objects from several input ports in one FIFO queue per port and hands them to a subclass
 * through processQueues once every queue holds at least minCount elements. processObject enqueues
 * while holding a lock on the queue array, and getMin tracks the shortest queue length to decide
 * when to fire.
 */
package pipes;

import xxl.core.collections.queues.ArrayQueue;
import xxl.core.collections.queues.Queue;
import xxl.core.pipes.operators.AbstractPipe;

public abstract class BlockSynchronizer extends AbstractPipe
{
	protected int size;
	protected Queue[] queues;
	protected int min;
	protected int minCount;

	String shorties;


	public BlockSynchronizer(int size, int minCount)
	{
		this.size = size;
		this.minCount = minCount;
		queues = new ArrayQueue[size];
		for(int i=0; i<size; i++)
		{
			queues[i]=new ArrayQueue();
		}
		min = 0;
	}


	public void processObject(Object object, int port) throws IllegalArgumentException
	{
		synchronized (queues)
		{
			queues[port].enqueue(object);
			// Only the growth of a shortest queue can raise the minimum, so the scan runs only
			// then; e.g. with min 2 and sizes 2 and 3, an object on the second port skips it.
			if (queues[port].size() == min+1)
			{
				getMin();
			}
		}
	}

	public abstract void processQueues(Queue[] queues);

	public void getMin()
	{
		int minSize = Integer.MAX_VALUE;

		for(int q=0; q<size; q++)
		{
			if (minSize > queues[q].size())
			{
				minSize = queues[q].size();
				if (minSize == 0)
				{
					min = 0;
					return;
				}
			}
		}

		min = minSize;

		// process blocks while every queue holds enough elements
		if (min >= minCount)
		{
			// processQueues has to dequeue from every queue, or this call would find the same
			// minimum and recurse without end.
			processQueues(queues);
			getMin();
		}
	}
}
