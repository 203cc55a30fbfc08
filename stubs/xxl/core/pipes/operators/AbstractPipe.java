// Stand-in for the XXL library, written for this project from the way its code calls it.
package xxl.core.pipes.operators;

import java.util.HashSet;
import java.util.NoSuchElementException;

import xxl.core.pipes.processors.SourceProcessor;
import xxl.core.pipes.sinks.Sink;
import xxl.core.pipes.sources.AbstractSource;
import xxl.core.pipes.sources.Source;
import xxl.core.pipes.sources.SourceIsClosedException;

/**
 * A sink that is also a source: processObject takes the input objects, and a subclass calls
 * transfer to pass results to its own sinks, on the thread that delivered the input. Once every
 * port given to addSource has been told done (or at the first done if none was given), the pipe
 * tells its own sinks done and transfers nothing more.
 */
public abstract class AbstractPipe<I, O> implements Sink<I>, Source<O> {

	/** Holds the pipe's sinks and delivers to them; it never runs by itself. */
	private final AbstractSource output = new AbstractSource((SourceProcessor) null) {
		public Object next() throws NoSuchElementException {
			throw new NoSuchElementException();
		}
	};

	/** The ports given to addSource that have not been told done. */
	private final HashSet<Integer> runningPorts = new HashSet<Integer>();

	public abstract void processObject(I object, int port);

	public int transfer(O object) {
		return output.transfer(object);
	}

	public void addSource(Source source, int port) {
		synchronized (runningPorts) {
			runningPorts.add(Integer.valueOf(port));
		}
	}

	public void done(int port) {
		boolean all;
		synchronized (runningPorts) {
			runningPorts.remove(Integer.valueOf(port));
			all = runningPorts.isEmpty();
		}
		if (all)
			signalDone();
	}

	/**
	 * Tells the pipe's sinks done; afterwards the pipe transfers nothing and takes no new sinks.
	 */
	protected void signalDone() {
		output.close();
	}

	public boolean subscribe(Sink sink, int port) throws SourceIsClosedException {
		return output.subscribe(sink, port);
	}

	public boolean unsubscribe(Sink sink, int port) throws SourceIsClosedException {
		return output.unsubscribe(sink, port);
	}

	public void pause(Sink sink, int port) throws SourceIsClosedException {
		output.pause(sink, port);
	}

	public void resume(Sink sink, int port) throws SourceIsClosedException {
		output.resume(sink, port);
	}
}
