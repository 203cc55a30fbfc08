// Stand-in for the XXL library, written for this project from the way its code calls it.
package xxl.core.pipes.operators.identities;

import java.util.concurrent.locks.LockSupport;

import xxl.core.collections.queues.ArrayQueue;
import xxl.core.collections.queues.Queue;
import xxl.core.pipes.operators.AbstractPipe;
import xxl.core.pipes.scheduler.Controllable;
import xxl.core.pipes.sources.Source;

/**
 * A pipe that passes its input on unchanged, but on another thread: what arrives is put into a
 * queue, and each turn a StrategyProcessor gives it (step) takes elements out and transfers them.
 * So the source's thread does not wait for the work downstream. When its source is done, the
 * remaining elements are still transferred, then the sinks are told done.
 */
public class BufferPipe extends AbstractPipe<Object, Object> implements Controllable {

	/** The buffer; every access is synchronized on it. */
	protected Queue queue;

	protected int minCount;

	protected int maxCount;

	/** The thread that last ran a turn, woken when input arrives. */
	private volatile Thread runner;

	private volatile boolean sourceDone = false;

	private boolean doneSignalled = false;

	/**
	 * Creates the pipe and subscribes it to the source.
	 *
	 * @param source the source to buffer
	 * @param sourceID the port under which the pipe subscribes to the source
	 * @param queue the buffer
	 * @param minCount a turn starts only when at least this many elements are buffered (or the
	 *        source is done); values below 1 count as 1
	 * @param maxCount the most elements one turn transfers; values below 1 count as 1
	 */
	public BufferPipe(Source source, int sourceID, Queue queue, int minCount, int maxCount) {
		this.queue = queue;
		this.minCount = Math.max(1, minCount);
		this.maxCount = Math.max(1, maxCount);
		addSource(source, sourceID);
		source.subscribe(this, sourceID);
	}

	/**
	 * Creates the pipe with an ArrayQueue as buffer and subscribes it to the source under port 0.
	 *
	 * @param minCount a turn starts only when at least this many elements are buffered (or the
	 *        source is done); values below 1 count as 1
	 * @param maxCount the most elements one turn transfers; values below 1 count as 1
	 */
	public BufferPipe(Source source, int minCount, int maxCount) {
		this(source, 0, new ArrayQueue(), minCount, maxCount);
	}

	/**
	 * Buffers the object and wakes the thread that runs the pipe.
	 */
	public void processObject(Object object, int port) {
		synchronized (queue) {
			queue.enqueue(object);
		}
		wakeRunner();
	}

	/**
	 * Returns the number of elements buffered.
	 */
	public int getBufferSize() {
		synchronized (queue) {
			return queue.size();
		}
	}

	/**
	 * Transfers up to maxCount buffered elements, one at a time, on the calling thread. Once the
	 * source is done and the buffer empty, tells the sinks done.
	 */
	public int step() {
		runner = Thread.currentThread();
		int handled = 0;
		while (handled < maxCount) {
			Object object;
			synchronized (queue) {
				int size = queue.size();
				if (size == 0 || (handled == 0 && size < minCount && !sourceDone))
					break;
				object = queue.dequeue();
			}
			transfer(object);
			handled++;
		}
		if (handled == 0 && sourceDone && getBufferSize() == 0) {
			synchronized (this) {
				if (doneSignalled)
					return 0;
				doneSignalled = true;
			}
			super.signalDone();
		}
		return handled;
	}

	/**
	 * Notes that the source is done; the sinks are told once the buffer has been emptied.
	 */
	protected void signalDone() {
		sourceDone = true;
		wakeRunner();
	}

	private void wakeRunner() {
		Thread thread = runner;
		if (thread != null)
			LockSupport.unpark(thread);
	}
}
