// Stand-in for the XXL library, written for this project from the way its code calls it.
package xxl.core.pipes.processors;

import java.util.Iterator;
import java.util.NoSuchElementException;

import xxl.core.cursors.sources.Repeater;
import xxl.core.pipes.sources.AbstractSource;

/**
 * The thread that runs a source once it is opened: it calls next, transfers the result and then
 * waits the number of milliseconds its delay manager gives, again and again. When next throws
 * NoSuchElementException it ends the source as the source's close mode says. An exception thrown
 * by a sink during a transfer is printed and the processor goes on; any other exception from next
 * ends the thread without closing the source. The processor ends when its source is closed or when
 * it is interrupted.
 */
public class SourceProcessor extends Thread {

	protected Repeater<Long> delayManager;

	protected volatile AbstractSource source;

	private final Object lock = new Object();

	private boolean pauseRequested = false;

	private boolean terminated = false;

	/**
	 * @param period the milliseconds to wait after each object
	 */
	public SourceProcessor(long period) {
		super("SourceProcessor");
		delayManager = new Repeater<Long>(Long.valueOf(period));
	}

	/**
	 * Binds the processor to the source it runs; AbstractSource calls this from its constructor.
	 *
	 * @throws IllegalStateException if the processor already runs another source
	 */
	public void setSource(AbstractSource source) {
		if (this.source != null && this.source != source)
			throw new IllegalStateException("the processor already runs another source");
		this.source = source;
	}

	/**
	 * Returns the iterator that gives the delay in milliseconds after each object: a Repeater whose
	 * update changes the delay.
	 */
	public Iterator<Long> getDelayManager() {
		return delayManager;
	}

	/**
	 * Makes the processor wait before its next step until wakeUp is called.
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

	/**
	 * Makes the processor end instead of taking another step; AbstractSource.close calls this.
	 */
	public void terminate() {
		synchronized (lock) {
			terminated = true;
			lock.notifyAll();
		}
	}

	public void run() {
		AbstractSource source = this.source;
		if (source == null)
			return;
		try {
			while (awaitStep()) {
				Object object;
				try {
					object = source.next();
				} catch (NoSuchElementException e) {
					if (source.getCloseMode() == 0)
						source.close();
					return;
				}
				try {
					source.transfer(object);
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
				if (!rest(delayManager.next().longValue()))
					return;
			}
		} catch (InterruptedException e) {
			// interrupted: the processor ends
		}
	}

	/**
	 * Waits while a pause is asked for; returns false if the processor is to end.
	 */
	private boolean awaitStep() throws InterruptedException {
		synchronized (lock) {
			while (pauseRequested && !terminated)
				lock.wait();
			return !terminated;
		}
	}

	/**
	 * Waits the delay or until terminated; returns false if the processor is to end.
	 */
	private boolean rest(long millis) throws InterruptedException {
		long end = System.nanoTime() + millis * 1000000L;
		synchronized (lock) {
			long left = millis;
			while (!terminated && left > 0) {
				lock.wait(left);
				left = (end - System.nanoTime()) / 1000000L;
			}
			return !terminated;
		}
	}
}
