package pipes.data;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Random;

import xxl.core.functions.Function;
import xxl.core.math.functions.RealFunction;
import xxl.core.pipes.processors.SourceProcessor;
import xxl.core.pipes.sources.AbstractSource;

public class SyntheticRealIterators {


	/**
	 * Produces one block of generated values per stream on each invoke. Every stream keeps its own
	 * ErrorFunction, so its model function can be exchanged later.
	 */
	public static class FactoryFunction extends Function {

		int classCount;
		int streamCount;
		int blockSize;

		ErrorFunction[] itsFunc;
		Iterator[] its;


		/**
		 * Creates an instance of <code>FactoryFunction</code>.
		 * Generates functions for "randomwalk"-like data
		 * 
		 * @param classCount The number of different functions for data generation
		 * @param streamCount The number of streams (as timeIntervals) the function will provide data for
		 * @param blockSize	The number of elements in each block
		 * @param random A Random object for creating different functions
		 */
		public FactoryFunction(int classCount, int streamCount,
				int blockSize, Random random) {
			super();
			this.classCount=classCount;
			this.streamCount=streamCount;
			this.blockSize=blockSize;

			// Each class gets its own smoothed random walk, read through a 1600-value window. That
			// window must cover the backward reach of the horizontal error, which is at most 30
			// here.
			RealFunction[] functions = new RealFunction[classCount];
			for(int i = 0 ; i < classCount ; i++) {
				functions[i] = getIteratorWindowFunction( getDiff2RandomWalk(0.0, 1.0, 0.4, -Double.MAX_VALUE, Double.MAX_VALUE, random), 1600);
			}

			itsFunc = new ErrorFunction[streamCount];
			its = new Iterator[streamCount];

			for(int i = 0 ; i < streamCount ; i++) {
				RealFunction yerror = getIteratorWindowFunction(getDiff2RandomWalk(0.0, 1.5, 0.5, -28, 28, random), 100);
				RealFunction xerror = getIteratorWindowFunction(getDiff2RandomWalk(0.0, 5.0, 0.5, -30, 30, random), 100);
				// Streams share model functions round-robin: stream i uses class i % classCount.
				// Starting at offset 300 keeps every argument x + error (at least 271) above the
				// window's lower limit of 1.
				itsFunc[i] = new ErrorFunction( functions[i%classCount] , yerror , xerror , 300);
				its[i] = getBlockIterator( itsFunc[i], blockSize);
			}
		}


		/**
		 * Creates an instance of <code>FactoryFunction</code>.
		 * Generates functions for "wellform"-like data
		 * 
		 * @param streamCount The number of streams (as timeIntervals) the function will provide data for
		 * @param blockSize	The number of elements in each block
		 * @param wellOversamplingRate Scales the loop length of the sinus functions
		 * @param random A Random object for creating the error functions
		 * @param mode Streams are only created when this is 2
		 */
		public FactoryFunction(int streamCount, int blockSize, int wellOversamplingRate, Random random, int mode) {
			super();
			this.classCount=classCount;
			this.streamCount=streamCount;
			this.blockSize=blockSize;

			RealFunction[] functions = new RealFunction[3]; 
			functions[0] = sinus(blockSize*wellOversamplingRate/4, 60.0, 0.0);
			functions[1] = sinus(blockSize*wellOversamplingRate/4, 60.0, Math.PI/2.0);
			functions[2] = sinus(blockSize*wellOversamplingRate/4, 60.0, Math.PI);


			itsFunc = new ErrorFunction[streamCount];
			its = new Iterator[streamCount];

			for(int i = 0 ; i < streamCount ; i++) {

				if(mode==2) {
					RealFunction yerror = getIteratorWindowFunction(getDiff2RandomWalk(0.0, 1.0, 0.3, -10, 10, random), 100);
					RealFunction xerror = getIteratorWindowFunction(getDiff2RandomWalk(0.0, 15.0, 0.5, -90, 90, random), 100);

					// Streams are split into three roughly equal groups. For example, with
					// streamCount 7 the divisor is ceil(7/3) = 3, so streams 0-2 use function 0,
					// 3-5 use function 1 and 6 uses function 2. The index is always below 3.
					itsFunc[i] = new ErrorFunction( functions[i/ (int)Math.ceil(streamCount/3.0)] , yerror , xerror , 300);
					its[i] = getBlockIterator( itsFunc[i], blockSize);
				}
			}
		}

		/**
		 * Generates data.
		 * @return an Object array containing the Double arrays of data for each stream
		 */
		public Object invoke() {
			// Each entry is a double[] of blockSize values taken from that stream's block
			// iterator.
			Object res[] = new Object[streamCount];
			for(int i = 0 ; i < streamCount ; i++) {
				res[i] = its[i].next();
			}
			return res;
		}

		/**
		 * Exchanges the data-generating function for the given stream
		 * @param currentStream the stream number to change the function
		 * @param func the new function
		 */
		public void exchangeFunction(int currentStream, RealFunction func) {
			itsFunc[currentStream].exchangeFunction(func);
			// The block iterator is rebuilt around the same ErrorFunction, so the position counter
			// carries on unchanged.
			its[currentStream]=getBlockIterator(itsFunc[currentStream], blockSize);
		}

		/**
		 * Exchanges the data-generating function for the given stream
		 * @param currentStream the stream number to change the function
		 * @param func the new function
		 * @param verticalOffset an additional Offset for data
		 */
		public void exchangeFunction(int currentStream, RealFunction func, int verticalOffset) {
			itsFunc[currentStream].exchangeFunction(func, verticalOffset);
			its[currentStream]=getBlockIterator(itsFunc[currentStream], blockSize);
		}

		/**
		 * Getter for function actually used
		 * @param currentStream the stream number to get the function
		 * @return the function currently used for the stream
		 */
		public RealFunction getFunction(int currentStream) {
			return itsFunc[currentStream].func;
		}

		public ErrorFunction[] getFunctions() {
			return itsFunc;
		}


	}


	/**
	 * Wrapper to instantiate error Functions
	 * 
	 */
	public static class ErrorFunction extends AbstractDoubleIterator {

		RealFunction func;
		RealFunction vertical;
		RealFunction horizontal;

		long nr;
		double yoffset=0.0;
		double last = 0.0;

		/**
		 * 
		 * @param func - correct model-function to use
		 * @param vertical
		 * @param horizontal - error-functions for vertical and horizontal error
		 * @param offset - starting offset for function
		 */
		public ErrorFunction(RealFunction func, RealFunction vertical,
				RealFunction horizontal, long offset) {
			super();
			this.func = func;
			this.vertical = vertical;
			this.horizontal = horizontal;
			this.nr = offset;
		}

		/**
		 * The argument advances by 1 per value. The horizontal error shifts the point where the
		 * model function is read, and the vertical error is added to its output.
		 */
		public double nextDouble() {
			nr++;
			double x = func.eval(nr+horizontal.eval( nr ));
			double v = vertical.eval( nr );


			if(x> 60 || x < -60 || v > 10 || v < -10)
				System.out.println("");

			return last = x + yoffset + v;
		}


		/**
		 * The offset is chosen so the new function starts at the value the old one gives at the
		 * current position. This keeps the output continuous across the switch. It must be
		 * computed before this.func is replaced.
		 */
		public void exchangeFunction(RealFunction func) {
			yoffset += this.func.eval((nr+horizontal.eval( nr )) ) - func.eval((nr+horizontal.eval( nr )));
			this.func=func;
		}

		public void exchangeFunction(RealFunction func, double yoffset) {
			this.yoffset=yoffset;
			this.func=func;
		}

	}
	
	public static RealFunction ZERO = new RealFunction() {
		
		public double eval(double val) {
			return 0;
		}
	};

	/**
	 * Wrapper to instantiate a sinus function dependen on giver loop length and factor.
	 * 
	 * @param loopLength
	 * @param factor
	 * @return the sinus function
	 */
	public static RealFunction sinus(final double loopLength, final double factor, final double offset) {

		return new RealFunction() {

			public double eval(double val) {
				// One full period spans loopLength arguments. For example, with loopLength 100,
				// val 25 and offset 0, the result is factor.
				return Math.sin(val*2.0*Math.PI/loopLength+offset)*factor;
			}
		};
	}

	public static RealFunction linear(final double loopLength, final double min, final double max) {

		return new RealFunction() {

			public double eval(double val) {
				// Triangle wave shifted by a quarter loop, so val 0 sits halfway up the slope. For
				// example, with loopLength 100, val 0 gives testval 25, curve 25 and test 0.5, so
				// the result is the midpoint of min and max.
				double testval = val + loopLength/4.0;
				double curve = testval - (int)Math.floor(testval/loopLength)*loopLength;
				double test;
				if(curve < loopLength / 2.0)
					test = curve / (loopLength / 2.0);
				else 
					test = (loopLength - curve)/ (loopLength / 2.0);
				return ((max-min)* test   + min );
			}
		};
	}

	public static RealFunction linear(final double minLength, final double loopLength, final double min, final double max) {

		return new RealFunction() {
			// One cycle is a rising ramp of minLength followed by a plateau, then a falling ramp
			// followed by a plateau, for a total length of 2*(minLength+loopLength).
			double minloopLength = minLength+loopLength;
			double loopLen = 2*minloopLength;

			public double eval(double val) {
				val = val % loopLen;
				if(val < minloopLength) {
					if(val < minLength)
						return ((max-min)*val/minLength   + min );
					else
						return max;
				}
				val-=minloopLength;
				if(val < minLength)
					return ((max-min)*(1-val/minLength)   + min );
				else
					return min;
			}
		};
	}


	public static AbstractSource getIteratorSource(SourceProcessor processor, final Iterator it) {
		AbstractSource source = new AbstractSource( processor ) {
			public Object next() {
				// Any exception from the wrapped iterator is printed and reported as
				// NoSuchElementException.
				if( it.hasNext())
					try {
						return it.next();
					}
				catch(Exception e) {
					e.printStackTrace();
				}
				throw new NoSuchElementException();
			}
		};
		source.setCloseMode(0);
		return source ;
	}



	public static Iterator getBlockIterator(final DoubleIterator dit, final int blockSize) {
		return new Iterator() {

			public void remove() {
				dit.remove();
			}

			public boolean hasNext() {
				return dit.hasNext();
			}

			// Each call pulls blockSize consecutive values, so blocks never overlap.
			public Object next() {
				double []res = new double[blockSize];
				for(int i = 0 ; i < blockSize ; i++) {
					res[i]=dit.nextDouble();
				}
				return res;
			}
		};
	}

	public static DoubleIterator getRandomWalk(final double startValue, final double incWalk, final double minValue, final double maxValue, final Random random) {
		return new AbstractDoubleIterator() {

			double last = startValue;
			final double maxdist = incWalk+incWalk;
			final double maxdist2 = incWalk;

			public double nextDouble() {
				// The step is uniform in [-incWalk, incWalk). A value that crosses a bound is
				// reflected back inside. This assumes the overshoot is smaller than the range.
				last+=random.nextDouble()*maxdist-maxdist2;
				if(last<minValue) 
					last=minValue+(minValue-last);
				if(last>maxValue)
					last=maxValue-(last-maxValue);
				return last;
			}
		};
	}

	public static AbstractDoubleIterator getDiff2RandomWalk(final double startValue, final double incWalk, final double incDiffWalk, final double minValue, final double maxValue, final Random random) {
		return new AbstractDoubleIterator() {

			double last = startValue;
			double lastD = 0.0;
			final double maxdist = incDiffWalk+incDiffWalk;
			final double maxdist2 = incDiffWalk;

			public double nextDouble() {
				// Second-order walk: the slope lastD does a walk reflected within plus or minus
				// incWalk, and the value integrates it. This gives smoother curves than a plain
				// walk.
				lastD+=random.nextDouble()*maxdist-maxdist2;
				if(lastD<-incWalk)
					lastD=-incWalk+(-incWalk-lastD);
				if(lastD>incWalk)
					lastD=incWalk-(lastD-incWalk);

				last+=lastD;

				// Hitting a bound clamps the value and resets the slope to 0, so the walk does not
				// press against the bound.
				if(last<minValue) {
					last=minValue;
					lastD=0.0;
				}
				if(last>maxValue) {
					last=maxValue;
					lastD=0.0;
				}

				return last;
			}
		};
	}

	public static DoubleIterator getRandomStepWalk(final double startValue, final int blockSize, final double incWalk, final double minValue, final double maxValue, final Random random) {
		return new AbstractDoubleIterator() {

			double last = startValue;
			final double maxdist = incWalk+incWalk;
			final double maxdist2 = incWalk;
			int pos = blockSize;
			double[] values = new double[blockSize];

			// Midpoint displacement. Each value lies between its neighbours with noise in plus or
			// minus half the current range, and each recursion level halves the noise.
			// values[end+1] already holds the right neighbour.
			public void init(int start , int end , double first, double last , double incWalk) {
				int pos = start + (end-start)/2;
				double maxdist2 = incWalk*0.5;

				double newVal = first+(last-first)*0.5+(random.nextDouble()*incWalk-maxdist2);

				if(newVal<minValue) 
					newVal=minValue ;
				if(newVal>maxValue)
					newVal=maxValue ;

				values[pos] = newVal;

				if(pos>start)
					init(start,pos-1,first,newVal,maxdist2);
				if(pos<end)
					init(pos+1, end, newVal, last, maxdist2);
			}

			public double nextDouble() {
				// A new block starts once all values are used. Its last value is a random step
				// from the previous block's end, and the values before it are filled by
				// interpolation.
				if(pos>=blockSize) {
					double newVal = last + random.nextDouble()*maxdist-maxdist2;
					if(newVal<minValue) 
						newVal=minValue ;
					if(newVal>maxValue)
						newVal=maxValue ;
					values[blockSize-1] = newVal;
					if(blockSize>1)
						init(0,blockSize-2,last,newVal,maxdist2);
					last = newVal ;
					pos = 0 ;
				}
				pos++;
				return values[pos-1];
			}
		};
	}

	/**
	 * Creates a function window over an iterator
	 * all calls to the function may refer to data downto minValue(last call) and to maxValue(last call)+1
	 * 
	 * @param dit - the iterator to window
	 * @param windowsize - the size of the window in doubles to hold
	 * @return the windowed function
	 */
	public static RealFunction getIteratorWindowFunction(final AbstractDoubleIterator dit, final int windowsize) {
		// Exposes an endless iterator as a function of its index, starting at 1, through a sliding
		// buffer of windowsize values. Non-integer arguments are linearly interpolated between
		// neighbouring indices.
		return new RealFunction() {

			long min = 0;
			long max = -1; // window is filled on the first eval
			double[] window = new double[windowsize];

			public synchronized double eval(double val) {

				// The first call fills indices 1 to windowsize, so window[k] holds index min + k.
				if(max<0) {
					for(int i = 0 ; i < windowsize ; i++ ) 
						window[i]=dit.nextDouble();
					min = 1;
					max = windowsize;	
				}

				// lower value than "allowed"
				if(val<min)
					throw new IllegalArgumentException("val:"+val+" < "+min);

				// Fractional arguments need both neighbours, so the window is advanced up to the
				// ceiling.
				long maxval = (long)Math.ceil(val);
				long minval = (long)Math.floor(val);

				if(val>max )
					load(maxval);

				if(val==maxval) {
					return window[(int)(maxval-min)];
				}
				if(val==minval) {
					return window[(int)(minval-min)];
				}
				return  window[(int)(minval-min)]+(window[(int)(maxval-min)]-window[(int)(minval-min)])*(val-minval);
			}

			protected synchronized void load(long maxval) {
				// New window is [maxval-windowsize+1, maxval]. For example, with windowsize 100,
				// max 100 and maxval 151, curmin is 52. Indices 52-100 move from slots 51-99 to
				// 0-48, and 101-151 are read into slots 49-99.
				long curmin = maxval - windowsize+1;
				long i;
				// If the jump exceeds the window, the indices between are consumed and discarded
				// so the iterator stays aligned with the indices.
				for(i = max+1 ; i < curmin ; i++) { // skipping too much data
					dit.nextDouble();
				}
				if( curmin <= max) {
					System.arraycopy(window, (int)(windowsize-(max-curmin+1)), window, 0, (int)(max-curmin+1));
				}
				while(i<=maxval){
					window[(int)(i-curmin)] = dit.nextDouble();
					i++;
				}
				min = curmin;
				max = maxval;

			}

		};
	}

	/**
	 * Generates the wrapper, which provides the way of adding errors to the function output
	 * @param func the model function
	 * @param vertical the vertical error function
	 * @param horizontal the horizontal error function
	 * @param init the starting position
	 * @return the iterator over the errored function values
	 */
	public static AbstractDoubleIterator getErroredFunctionIterator(final RealFunction func, final RealFunction vertical, final RealFunction horizontal, final long init) {
		return new AbstractDoubleIterator() {

			long nr = init;

			public double nextDouble() {
				nr++;
				// Same scheme as ErrorFunction.nextDouble, but without a settable offset and
				// without exchanging the function.
				return func.eval( (nr+horizontal.eval( nr ))) + vertical.eval( nr );
			}
		};
	}

	public static AbstractDoubleIterator getFunctionIterator(final RealFunction func, final double offset, final double increment) {
		return new AbstractDoubleIterator() {

			// The first value is read at offset + increment, not at offset.
			double nr = offset;

			public double nextDouble() {
				nr+=increment;
				return func.eval( nr );
			}
		};
	}

	/**
	 * Creates syntetical data generation Function Factory for demonstration purposes
	 * @param classCount amount of funtion-classes created
	 * @param streamCount  number of streams (as timeIntervals) the function will provide data for
	 * @param blockSize the number of elements in each block
	 * @param random	A Random object for creating different functions
	 * @return A Function Object
	 */
	public static Function getFactory(final int classCount, final int streamCount,
			final int blockSize, final Random random) {

		RealFunction[] functions = new RealFunction[classCount];
		for(int i = 0 ; i < classCount ; i++) {
			functions[i] = getIteratorWindowFunction( getDiff2RandomWalk(0.0, 1.0, 0.3, -Double.MAX_VALUE, Double.MAX_VALUE, random), 1600);
		}

		final Iterator[] its = new Iterator[streamCount];

		for(int i = 0 ; i < streamCount ; i++) {

			// The first classCount streams give the plain model functions. The others add errors
			// to a shared model, with stream i using class i % classCount.
			if(i<classCount)
				its[i] = getFunctionIterator(functions[i%classCount],300L, 1);
			else {
				RealFunction yerror = getIteratorWindowFunction(getDiff2RandomWalk(0.0, 1.5, 0.5, -15, 15, random), 100);
				RealFunction xerror = getIteratorWindowFunction(getDiff2RandomWalk(0.0, 5.0, 0.5, -30, 30, random), 100);
				its[i] = getErroredFunctionIterator( functions[i%classCount], yerror, xerror, 300);
			}

			its[i] = getBlockIterator( (DoubleIterator)its[i], blockSize);
		}
		return new Function() {

			public Object invoke() {
				Object res[] = new Object[streamCount];
				for(int i = 0 ; i < streamCount ; i++) {
					res[i] = its[i].next();
				}
				return res;
			}
		};
	}

	private SyntheticRealIterators() {
		// use no objects
	}
}
