// Stand-in for the XXL library, written for this project from the way its code calls it.
package xxl.core.pipes.sources;

import java.util.NoSuchElementException;
import java.util.concurrent.CopyOnWriteArrayList;

import xxl.core.pipes.processors.SourceProcessor;
import xxl.core.pipes.sinks.Sink;

/**
 * A source whose objects come from next. Once opened, its processor thread calls next again and
 * again and transfers each result to the subscribed sinks. Sinks may subscribe, pause and leave
 * while objects are delivered.
 */
public abstract class AbstractSource implements Source<Object> {

	/** The thread that runs this source, or null for a source that never runs by itself. */
	protected SourceProcessor processor;

	private final CopyOnWriteArrayList<Subscription> subscriptions = new CopyOnWriteArrayList<Subscription>();

	private volatile int closeMode = 0;

	private boolean opened = false;

	private volatile boolean closed = false;

	/**
	 * @param processor the thread that will run this source, or null if it never runs by itself
	 */
	public AbstractSource(SourceProcessor processor) {
		this.processor = processor;
		if (processor != null)
			processor.setSource(this);
	}

	/**
	 * Creates the source with a processor of its own that waits period milliseconds after each
	 * object.
	 */
	public AbstractSource(long period) {
		this(new SourceProcessor(period));
	}

	/**
	 * Returns the next object to transfer.
	 *
	 * @throws NoSuchElementException if the source has no more objects; the processor then ends the
	 *         source as the close mode says
	 */
	public abstract Object next() throws NoSuchElementException;

	/**
	 * Starts the processor. Opening an open source does nothing.
	 *
	 * @throws SourceIsClosedException if the source is closed
	 */
	public void open() throws SourceIsClosedException {
		synchronized (this) {
			if (closed)
				throw new SourceIsClosedException("the source is closed");
			if (opened)
				return;
			opened = true;
		}
		if (processor != null)
			processor.start();
	}

	/**
	 * Stops the processor, tells every subscribed sink done and transfers nothing more. Closing a
	 * closed source does nothing.
	 */
	public void close() {
		synchronized (this) {
			if (closed)
				return;
			closed = true;
		}
		if (processor != null)
			processor.terminate();
		for (Subscription subscription : subscriptions)
			subscription.sink.done(subscription.port);
	}

	/**
	 * Sets what the processor does when next throws NoSuchElementException.
	 *
	 * @param closeMode 0 (the default): it closes the source, so the sinks are told done; any other
	 *        value: it stops without closing the source, so the sinks are not told
	 */
	public void setCloseMode(int closeMode) {
		this.closeMode = closeMode;
	}

	/**
	 * Returns the close mode; see setCloseMode.
	 */
	public int getCloseMode() {
		return closeMode;
	}

	public SourceProcessor getProcessor() {
		return processor;
	}

	public synchronized boolean subscribe(Sink sink, int port) throws SourceIsClosedException {
		if (sink == null)
			throw new NullPointerException("sink");
		if (closed)
			throw new SourceIsClosedException("the source is closed");
		if (find(sink, port) != null)
			return false;
		subscriptions.add(new Subscription(sink, port));
		return true;
	}

	public synchronized boolean unsubscribe(Sink sink, int port) throws SourceIsClosedException {
		Subscription subscription = find(sink, port);
		return subscription != null && subscriptions.remove(subscription);
	}

	public void pause(Sink sink, int port) throws SourceIsClosedException {
		Subscription subscription = find(sink, port);
		if (subscription != null)
			subscription.paused = true;
	}

	public void resume(Sink sink, int port) throws SourceIsClosedException {
		Subscription subscription = find(sink, port);
		if (subscription != null)
			subscription.paused = false;
	}

	/**
	 * Hands the object to the sinks; a closed source transfers nothing and returns 0.
	 */
	@SuppressWarnings("unchecked")
	public int transfer(Object object) {
		if (closed)
			return 0;
		int count = 0;
		for (Subscription subscription : subscriptions) {
			if (!subscription.paused) {
				subscription.sink.processObject(object, subscription.port);
				count++;
			}
		}
		return count;
	}

	private Subscription find(Sink sink, int port) {
		for (Subscription subscription : subscriptions)
			if (subscription.sink == sink && subscription.port == port)
				return subscription;
		return null;
	}

	/**
	 * A sink subscribed under a port.
	 */
	private static class Subscription {
		final Sink sink;
		final int port;
		volatile boolean paused = false;

		Subscription(Sink sink, int port) {
			this.sink = sink;
			this.port = port;
		}
	}
}
