/*
 * Emits one Object[] per call of next(), holding one value per output stream, and MultipleSource
 * splits that array so each value goes to its own output. The values come from a pluggable
 * Function. The static helpers build such functions: sine signals with random or fixed periods,
 * noisy and switching variants, an adapter over an Iterator, a reader of table columns from a
 * cursor, and a composition of per-stream time functions. After windowsize elements have been
 * read, the processor's Repeater delay is updated once to the configured period.
 */
package pipes;

import java.sql.ResultSetMetaData;
import java.util.Iterator;
import java.util.NoSuchElementException;

import xxl.core.cursors.AbstractCursor;
import xxl.core.cursors.sources.Repeater;
import xxl.core.functions.Function;
import xxl.core.relational.cursors.InputStreamMetaDataCursor;
import xxl.core.relational.metaData.ResultSetMetaDatas;
import xxl.core.relational.tuples.Tuple;

public class MultiSource extends MultipleSource {
    protected int windowsize;
    protected int period;
    protected Function nextFactory;
    /**
     * True until the period update in next() has been made.
     */
    protected boolean begin = true;
    /**
     * The array returned by the latest call to next().
     */
    protected Object[] list;
    /**
     * Number of elements read so far.
     */
    protected int number;

    public MultiSource(Function nextFactory, int datCount, int period, int windowsize) {
        super(datCount, period);
        this.processor.setPriority(Thread.MAX_PRIORITY);
        this.count = datCount;
        this.period = period;
        this.windowsize = windowsize;
        this.nextFactory = nextFactory;
        number = 0;
    }

    public Object next() throws NoSuchElementException {
        // The check uses the count before incrementing, so with windowsize 100 the update happens
        // on the 101st call.
        if (begin && number >= windowsize) {
            begin = false;
            ((Repeater) this.processor.getDelayManager()).update(new Long(period));
            this.processor.setPriority(Thread.MAX_PRIORITY);
            System.out.println("!!!!  SET  PERIOD  !!!");
        }
        number++;
        list = (Object[]) nextFactory.invoke();
        // Prints progress once every 1024 elements.
        if (number % 1024 == 0)
            System.out.println("Read:" + (number / 1024));
        return list;
    }

    public int getCount() {
        return count;
    }

    /**
     * Each stream gets a random period in [-5, 5), and the value sin(2π·nr·p/windowsize) makes p
     * full cycles per windowsize elements; for example p = 2 and windowsize 64 repeat every 32
     * elements. nr starts at 128, so the first array uses nr = 129.
     */
    public static Function getFactory(int datCount, int windowsize) {
        double periods[] = new double[datCount];
        for (int i = 0; i < datCount; i++) {
            periods[i] = (Math.random() * 10.0) - 5;
        }
        return new Function() {
            int nr = 128;

            public Object invoke() {
                nr++;
                Object os[] = new Object[datCount];
                for (int i = 0; i < datCount; i++) {
                    os[i] = new Float(Math.sin(2 * Math.PI * nr * periods[i] / windowsize));
                }
                return os;
            }
        };
    }

    /**
     * Writes periods for indexes 0 to 6, so datCount must be at least 7. Stream 3 alternates its
     * period every windowsize elements: with windowsize 50, change is 100, so nr = 50 sets it to
     * -6 and nr = 100 sets it back to 6. Each value is a scaled sine plus uniform noise in [-0.4,
     * 0.4).
     */
    public static Function getTestFactory(int datCount, int windowsize) {
        final double periods[] = new double[datCount];
        final int change = windowsize * 2;
        periods[0] = 6;
        periods[1] = -6;
        periods[2] = 2;
        periods[3] = 6;
        periods[4] = 6;
        periods[5] = -6;
        periods[6] = 2;
        return new Function() {
            int nr = 0;

            public Object invoke() {
                nr++;
                if (nr % change == 0) {
                    periods[3] = 6;
                    periods[3] = 6;
                    System.out.println("!!!!!!!!!!! ch 0 !!!!!!!!!");
                }
                if (nr % change == (change >> 1)) {
                    periods[3] = -6;
                    periods[3] = -6;
                    System.out.println("!!!!!!!!!!! ch 1 !!!!!!!!!");
                }
                Object os[] = new Object[datCount];
                for (int i = 0; i < datCount; i++) {
                    os[i] = new Float(.8 * Math.sin(2 * Math.PI * nr * periods[i] / windowsize) / .7063178
                            + (Math.random() * .8 - .4));
                }
                return os;
            }
        };
    }

    /**
     * Periods are odd integers: 2·(floor(random·rand) − rand/2) + 1. With rand = 4 that gives one
     * of −3, −1, 1, 3. The first rand streams are then set to exactly those values in order, which
     * needs rand ≤ datCount. During each call, every stream has a 0.00009 chance of a new odd
     * period drawn from the diff range, and stream 0 always takes 21 when it changes. The same
     * list array is refilled and returned on every call.
     */
    public static Function getTest2Factory(int datCount, int rand, int diff, int windowsize) {

        final double periods[] = new double[datCount];
        final Object list[] = new Object[datCount];

        for (int i = 0; i < datCount; i++) {
            periods[i] = 2 * ((int) (Math.random() * rand) - rand / 2) + 1;
            System.out.println("Period " + periods[i]);
        }
        for (int i = 0; i < rand; i++)
            periods[i] = 2 * (i - rand / 2) + 1;
        return new Function() {
            int nr = 0;

            public Object invoke() {
                nr++;
                for (int i = 0; i < datCount; i++)
                    if (0.00009 > Math.random()) {
                        System.out.println("!!! CHANGE !!!!  " + i);
                        periods[i] = 2 * ((int) (Math.random() * diff) - diff / 2) + 1;
                        if (i == 0)
                            periods[i] = 21;
                    }

                for (int i = 0; i < datCount; i++) {
                    list[i] = new Double(.6 * Math.sin(2 * Math.PI * nr * periods[i] / windowsize)
                            + (Math.random() * .8 - .4));
                }
                return list;
            }
        };
    }

    /**
     * Each call pulls the next element from the iterator, so once it is exhausted the call fails
     * as the Iterator contract prescribes.
     */
    public static Function getCursorFactory(final Iterator it) {
        return new Function() {
            public Object invoke() {
                return it.next();
            }
        };

    }

    /**
     * Produces labels like "0. name", reading column i+firstCol for stream i; any metadata failure
     * is rethrown with the starting column in the message.
     */
    public static Object[] getStreamNames(InputStreamMetaDataCursor imsdc, int datCount, int firstCol) {
        Object res[] = new Object[datCount];
        ResultSetMetaData rsmd = ResultSetMetaDatas.getResultSetMetaData(imsdc);
        try {
            for (int i = 0; i < datCount; i++)
                res[i] = i + ". " + rsmd.getColumnName(i + firstCol);
        } catch (Exception e) {
            throw new IllegalArgumentException("no name for a column from " + firstCol, e);
        }
        return res;
    }

    public static Iterator getMultiSourceFileIterator(AbstractCursor fmdc, int datCount, int firstCol) {
        return getMultiSourceFileIterator(fmdc, datCount, firstCol, null);
    }

    /**
     * Each tuple yields an array of columns firstCol to firstCol+datCount-1; at the end of the
     * cursor an end banner is printed and hasNextObject reports false.
     */
    public static Iterator getMultiSourceFileIterator(final AbstractCursor fmdc, final int datCount, final int firstCol,
                                                      final Function function) {
        return new AbstractCursor() {

            public Object nextObject() {
                if (!fmdc.hasNext()) {
                    System.out.println("\n\n\n\n\n\n\n\n\n!!!!!!!!!  E N D E !!!!!!!!!!!!\n\n\n\n\n\n\n\n\n");
                    return null;
                }
                Tuple t = (Tuple) fmdc.next();

                Object values[] = new Object[datCount];
                for (int i = 0; i < datCount; i++) {
                    values[i] = t.getObject(i + firstCol);
                }
                return values;
            }

            public boolean hasNextObject() {
                if (!fmdc.hasNext()) {
                    System.out.println("\n\n\n\n\n\n\n\n\n!!!!!!!!!  E N D E !!!!!!!!!!!!\n\n\n\n\n\n\n\n\n");
                    return false;
                }
                return true;
            }
        };
    }

    /**
     * For step nr, stream i gets func[i](nr + distort[i](nr)) · (1 + add[i](nr)); for example, a
     * distortion of 0.5 and an add of 0.1 at nr = 10 give func[i](10.5) · 1.1.
     */
    public static Function getFunctionalFactory(final int datCount, final Function[] func, final Function[] add,
                                                final Function[] distort) {
        return new Function() {
            int nr = 0;

            public Object invoke() {
                nr++;
                Object os[] = new Object[datCount];
                for (int i = 0; i < datCount; i++) {
                    os[i] = new Float(((Number) func[i].invoke(
                            new Double(nr + ((Number) distort[i].invoke(new Integer(nr))).doubleValue())))
                            .floatValue() * (1 + ((Number) add[i].invoke(new Integer(nr))).floatValue()));
                }
                return os;
            }
        };
    }

    /**
     * Period and offset are reused every three streams through i % 3, so with datCount 6, stream 4
     * takes values[1] and offsets[1]; amplitude is 0.8 for all. values and offsets need at least
     * three entries, and datCount must be at least 4 for the replacement of stream 3.
     */
    public static Function[] getFunctions(final int datCount, final int windowSize, final int blockSize, double[] values, double[] offsets) {
        Function[] functions = new Function[datCount];

        final double[] per = new double[datCount];
        final double[] off = new double[datCount];
        final double[] rad = new double[datCount];
        for (int i = 0; i < datCount; i++) {
            off[i] = offsets[i % 3];
            rad[i] = .8;
            per[i] = values[i % 3];
        }

        for (int i = 0; i < datCount; i++) {
            final int ind = i;
            functions[i] = new Function() {
                public Object invoke(Object o) {
                    return new Float(rad[ind] * Math.sin(off[ind] + 2 * Math.PI * per[ind] * ((Number) o).doubleValue() / windowSize));
                }
            };
        }
        // the fourth stream alternates between the parameters of the first two streams
        functions[3] = new Function() {
            long last = 0;
            int ind = 0;
            // Stream 3 starts from index 3 % 3 = 0, so it begins with the same parameters as
            // stream 0.
            double peris = per[3];
            double offs = off[3];

            public Object invoke(Object o) {
                // last is advanced by a fixed step rather than set to the argument, so the
                // switches stay on a grid; with windowSize 100 and blockSize 10, the step is 120,
                // so switches happen at 120, 240 and so on.
                if (((Number) o).doubleValue() - last >= (windowSize + 2 * blockSize)) {
                    last += (windowSize + 2 * blockSize);
                    if (ind == 0)
                        ind = 1;
                    else ind = 0;
                    peris = per[ind];
                    offs = off[ind];
                    System.out.println("CHANGE");
                }
                return new Float(rad[3] * Math.sin(offs + 2 * Math.PI * peris * ((Number) o).doubleValue() / windowSize));
            }
        };


        return functions;
    }

    /**
     * Each stream gets its own random amplitude in [epsMin, epsMax) and random period in [perMin,
     * perMax), both fixed when the functions are built.
     */
    public static Function[] getEpsFunctions(final int datCount, final int windowSize, double epsMin, double epsMax, double perMin, double perMax) {
        Function[] functions = new Function[datCount];


        for (int i = 0; i < datCount; i++) {
            final double eps = Math.random() * (epsMax - epsMin) + epsMin;
            final double per = Math.random() * (perMax - perMin) + perMin;
            functions[i] =
                    new Function() {
                        public Object invoke(Object o) {
                            return new Float(eps * Math.sin(2 * Math.PI * per * ((Number) o).doubleValue() / windowSize));
                        }
                    };
        }
        return functions;
    }


}
