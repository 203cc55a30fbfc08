/*
 * Fans a single source out into several outputs, each represented by an inner DummySource that
 * stores subscribers. Subscription, pausing and resuming either apply to every output or, with an
 * id, only to outputs whose outputIDs entry matches. Transferring an array sends element i to
 * output i. The inner sources produce no data themselves, and opening or closing any one of them
 * opens or closes the outer source.
 */
package pipes;

import java.util.NoSuchElementException;

import xxl.core.pipes.processors.SourceProcessor;
import xxl.core.pipes.sinks.Sink;
import xxl.core.pipes.sources.AbstractSource;
import xxl.core.pipes.sources.Source;
import xxl.core.pipes.sources.SourceIsClosedException;

public abstract class MultipleSource extends AbstractSource {
    /**
     * outputIDs[i] is the id that selects sources[i] in the id-based methods; ids may repeat, in
     * which case one id addresses several outputs.
     */
    protected int[] outputIDs;
    protected Source[] sources;
    protected int count;

    protected class DummySource extends AbstractSource {
        public DummySource(SourceProcessor processor) {
            super(processor);
        }

        public Object next() throws NoSuchElementException {
            return null;
        }

        public void open() throws SourceIsClosedException {
            MultipleSource.this.open();
        }

        public void close() {
            MultipleSource.this.close();
        }
    }

    /**
     * Outputs get ids 0 to count-1 in order.
     */
    public MultipleSource(int count, long period) {
        super(period);
        this.count = count;
        outputIDs = new int[count];
        sources = new Source[count];
        for (int i = 0; i < count; i++) {
            outputIDs[i] = i;
            sources[i] = new DummySource(null);
        }
    }

    public MultipleSource(int[] outputIDs, long period) {
        super(period);
        this.outputIDs = outputIDs;
        this.count = outputIDs.length;
        sources = new Source[count];
        for (int i = 0; i < count; i++) {
            sources[i] = new DummySource(null);
        }
    }

    public MultipleSource(int[] outputIDs, SourceProcessor processor) {
        super(processor);
        this.outputIDs = outputIDs;
        this.count = outputIDs.length;
        sources = new Source[count];
        for (int i = 0; i < count; i++) {
            sources[i] = new DummySource(null);
        }

    }

    public boolean subscribe(Sink sink, int port) throws SourceIsClosedException {
        boolean res = true;
        for (int i = 0; i < count; i++)
            res = sources[i].subscribe(sink, port) && res;
        return res;
    }

    public boolean subscribe(Sink sink, int port, int id) throws SourceIsClosedException {
        boolean res = true;
        for (int i = 0; i < count; i++)
            if (id == outputIDs[i])
                res = sources[i].subscribe(sink, port) && res;
        return res;
    }

    public boolean unsubscribe(Sink sink, int port) throws SourceIsClosedException {
        boolean res = false;
        for (int i = 0; i < count; i++) {
            // Returns true if at least one output removed the subscription.
            res = sources[i].unsubscribe(sink, port) || res;
        }
        return res;
    }

    public boolean unsubscribe(Sink sink, int port, int id) throws SourceIsClosedException {
        boolean res = false;
        for (int i = 0; i < count; i++) {
            if (id == outputIDs[i])
                res = sources[i].unsubscribe(sink, port) || res;
        }
        return res;
    }

    public void pause(Sink sink, int port) throws SourceIsClosedException {
        for (int i = 0; i < count; i++)
            sources[i].pause(sink, port);
    }

    public void pause(Sink sink, int port, int id) throws SourceIsClosedException {
        for (int i = 0; i < count; i++) {
            if (id == outputIDs[i])
                sources[i].pause(sink, port);
        }
    }

    public void resume(Sink sink, int port) throws SourceIsClosedException {
        for (int i = 0; i < count; i++) {
            sources[i].resume(sink, port);
        }
    }

    public void resume(Sink sink, int port, int id) throws SourceIsClosedException {
        for (int i = 0; i < count; i++) {
            if (id == outputIDs[i])
                sources[i].resume(sink, port);
        }
    }

    public int transfer(Object o) {
        // A null element is ignored and counts as 0 deliveries; otherwise the return value is the
        // sum of what each output reports.
        if (o == null) return 0;
        Object[] objects = (Object[]) o;
        int res = 0;
        // Elements past count are dropped, and if the array is shorter, the outputs beyond it
        // receive nothing this time.
        int min = Math.min(objects.length, count);
        for (int i = 0; i < min; i++)
            res += sources[i].transfer(objects[i]);
        return res;
    }

    /**
     * Sends the whole object, not one element, to every output whose id matches.
     */
    public int transfer(Object o, int id) {
        int res = 0;
        for (int i = 0; i < count; i++) {
            if (id == outputIDs[i])
                res += sources[i].transfer(o);
        }
        return res;
    }

}
