// Stand-in for the XXL library, written for this project from the way its code calls it.
package xxl.core.pipes.scheduler;

/**
 * Gives the controllables their turns one after the other, in the given order, over and over.
 */
public class RoundRobinStrategy {

	protected Controllable[] controllables;

	/** Index of the controllable whose turn is next. */
	protected int position = 0;

	public RoundRobinStrategy(Controllable... controllables) {
		this.controllables = controllables.clone();
	}

	/**
	 * Returns the controllable whose turn it is, and moves on to the following one; null if there
	 * are none.
	 */
	public synchronized Controllable next() {
		if (controllables.length == 0)
			return null;
		Controllable controllable = controllables[position];
		position = (position + 1) % controllables.length;
		return controllable;
	}

	/**
	 * Returns the number of controllables.
	 */
	public int size() {
		return controllables.length;
	}
}
