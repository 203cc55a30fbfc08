// Stand-in for the XXL library, written for this project from the way its code calls it.
package xxl.core.pipes.sinks;

import xxl.core.pipes.sources.Source;

/**
 * The receiving end of a push-style data flow.
 */
public interface Sink<I> {

	/**
	 * Takes one object from the source subscribed under the port.
	 */
	void processObject(I object, int port);

	/**
	 * Called when the source subscribed under the port has ended and sends nothing more.
	 */
	void done(int port);

	/**
	 * Records that the source feeds this sink under the port; the caller subscribes the sink to the
	 * source itself.
	 */
	void addSource(Source source, int port);
}
