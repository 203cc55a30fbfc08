/*
 * Base for endless double streams: subclasses supply nextDouble, next boxes its result, and
 * hasNext always reports more.
 */
package pipes.data;

public abstract class AbstractDoubleIterator implements DoubleIterator {

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
		
	}

	@Override
	public boolean hasNext() {
		return true;
	}

	@Override
	public Object next() {
		return new Double(nextDouble());
	}

	public abstract double nextDouble();

}
