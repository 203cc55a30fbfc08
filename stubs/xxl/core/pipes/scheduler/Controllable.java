// Stand-in for the XXL library, written for this project from the way its code calls it.
package xxl.core.pipes.scheduler;

/**
 * Work that a StrategyProcessor runs in turns on its own thread.
 */
public interface Controllable {

	/**
	 * Does one turn of work on the calling thread.
	 *
	 * @return the number of elements handled, 0 if there was nothing to do
	 */
	int step();
}
