// Stand-in for the XXL library, written for this project from the way its code calls it.
package xxl.core.pipes.scheduler;

import java.util.concurrent.locks.LockSupport;

/**
 * A daemon thread that gives the controllables of a strategy their turns (Controllable.step).
 * When a whole round finds nothing to do, it rests until a controllable gets new input (a
 * BufferPipe wakes the thread that last ran it with LockSupport.unpark) or the idle time has
 * passed. An exception thrown during a turn is printed and the processor goes on. It ends when
 * interrupted.
 */
public class StrategyProcessor extends Thread {

	protected RoundRobinStrategy strategy;

	protected int pauseTime;

	protected int idleTime;

	private final Object lock = new Object();

	private boolean pauseRequested = false;

	/**
	 * @param strategy gives the order of the turns
	 * @param pauseTime the milliseconds to sleep after each turn that handled something; 0 or less
	 *        for none
	 * @param idleTime the most milliseconds to rest after a round in which nothing was handled,
	 *        before looking again; 0 or less to rest until new input arrives
	 */
	public StrategyProcessor(RoundRobinStrategy strategy, int pauseTime, int idleTime) {
		super("StrategyProcessor");
		this.strategy = strategy;
		this.pauseTime = pauseTime;
		this.idleTime = idleTime;
		setDaemon(true);
	}

	/**
	 * Makes the processor wait before its next turn until wakeUp is called.
	 */
	public void hasToPauseUntilWakeUp() {
		synchronized (lock) {
			pauseRequested = true;
		}
	}

	/**
	 * Ends a pause asked for by hasToPauseUntilWakeUp.
	 */
	public void wakeUp() {
		synchronized (lock) {
			pauseRequested = false;
			lock.notifyAll();
		}
	}

	public void run() {
		int idleTurns = 0;
		try {
			while (!isInterrupted()) {
				synchronized (lock) {
					while (pauseRequested)
						lock.wait();
				}
				Controllable controllable = strategy.next();
				int handled = 0;
				if (controllable != null) {
					try {
						handled = controllable.step();
					} catch (RuntimeException e) {
						e.printStackTrace();
						handled = 1;
					}
				}
				if (handled > 0) {
					idleTurns = 0;
					if (pauseTime > 0)
						Thread.sleep(pauseTime);
				} else if (++idleTurns >= strategy.size()) {
					idleTurns = 0;
					if (idleTime > 0)
						LockSupport.parkNanos(this, idleTime * 1000000L);
					else
						LockSupport.park(this);
				}
			}
		} catch (InterruptedException e) {
			// interrupted: the processor ends
		}
	}
}
