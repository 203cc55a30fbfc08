// Stand-in for the XXL library, written for this project from the way its code calls it.
package xxl.core.pipes.sinks;

import java.util.concurrent.CopyOnWriteArrayList;

import xxl.core.pipes.sources.Source;
import xxl.core.pipes.sources.SourceIsClosedException;

/**
 * A sink that remembers the sources given to addSource, so that stop can take it off them and
 * start can put it back. A sink takes input from the time it is subscribed; start is only needed
 * after stop.
 */
public abstract class AbstractSink implements Sink<Object> {

	private final CopyOnWriteArrayList<Input> inputs = new CopyOnWriteArrayList<Input>();

	public abstract void processObject(Object object, int port);

	public void addSource(Source source, int port) {
		for (Input input : inputs)
			if (input.source == source && input.port == port)
				return;
		inputs.add(new Input(source, port));
	}

	/**
	 * Subscribes the sink again to each source given to addSource, under its port; closed sources
	 * are skipped.
	 */
	public void start() {
		for (Input input : inputs) {
			try {
				input.source.subscribe(this, input.port);
			} catch (SourceIsClosedException e) {
				// a closed source sends nothing more
			}
		}
	}

	/**
	 * Unsubscribes the sink from each source given to addSource, so it takes no more input. An
	 * object already on its way may still arrive.
	 */
	public void stop() {
		for (Input input : inputs) {
			try {
				input.source.unsubscribe(this, input.port);
			} catch (SourceIsClosedException e) {
				// nothing more comes from a closed source
			}
		}
	}

	/**
	 * A source given to addSource with its port.
	 */
	private static class Input {
		final Source source;
		final int port;

		Input(Source source, int port) {
			this.source = source;
			this.port = port;
		}
	}
}
