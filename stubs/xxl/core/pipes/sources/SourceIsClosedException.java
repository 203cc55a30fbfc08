// Stand-in for the XXL library, written for this project from the way its code calls it.
package xxl.core.pipes.sources;

/**
 * Thrown when a closed source is opened again or gets a new subscriber.
 */
public class SourceIsClosedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SourceIsClosedException(String message) {
		super(message);
	}
}
