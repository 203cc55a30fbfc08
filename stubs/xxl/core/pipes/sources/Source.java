// Stand-in for the XXL library, written for this project from the way its code calls it.
package xxl.core.pipes.sources;

import xxl.core.pipes.sinks.Sink;

/**
 * The sending end of a push-style data flow. A sink subscribes under a port, a number of its own
 * choosing that the source passes back with every object, so one sink can tell several inputs
 * apart.
 */
public interface Source<O> {

	/**
	 * Subscribes the sink under the port, so that it gets the objects transferred from now on.
	 *
	 * @return true if the subscription is new, false if the sink already was subscribed under that
	 *         port
	 * @throws SourceIsClosedException if the source is closed
	 */
	boolean subscribe(Sink sink, int port) throws SourceIsClosedException;

	/**
	 * Ends the subscription of the sink under the port.
	 *
	 * @return whether there was such a subscription
	 */
	boolean unsubscribe(Sink sink, int port) throws SourceIsClosedException;

	/**
	 * Holds back the objects for the sink under the port until resume; they are not kept for it.
	 */
	void pause(Sink sink, int port) throws SourceIsClosedException;

	/**
	 * Ends a pause of the sink under the port.
	 */
	void resume(Sink sink, int port) throws SourceIsClosedException;

	/**
	 * Hands the object to every subscribed sink that is not paused, as
	 * sink.processObject(object, port), in the order of subscription.
	 *
	 * @return the number of sinks that got it
	 */
	int transfer(O object);
}
