/*
 * Plots a sliding window of numbers for several streams as stacked line charts in an AWT window,
 * acting as a sink in a pipes graph. Each input carries one double[] block per stream, or one bare
 * block. processObject shifts each block into that stream's window in values. Once the window has
 * filled, it redraws the rows into the offscreen image that the panel copies on every repaint.
 * Closing the frame stops the sink and sets a flag, and the next input then disposes the frame.
 * main wires a demo graph: generated streams go through blocking and a buffer to this view and to
 * a transform and clustering chain with its own view.
 */
package pipes;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.ScrollPane;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import xxl.core.pipes.operators.identities.BufferPipe;
import xxl.core.pipes.scheduler.RoundRobinStrategy;
import xxl.core.pipes.scheduler.StrategyProcessor;
import xxl.core.pipes.sinks.AbstractSink;
import xxl.core.util.ObjectPool;

public class StreamVisualizer extends AbstractSink {
	
	/**
	 * Offscreen image holding the names and all rows; all drawing goes here, and the panel only
	 * copies it.
	 */
	protected Image back;

	protected Graphics graphics;
	
	/**
	 * Number of rows drawn and filled; streamsObjects must hold at least this many entries.
	 */
	protected int count;
	
	protected int height;
	
	protected int width;
	
	/**
	 * Number of samples kept per stream, which is the second dimension of values.
	 */
	protected int length;

	/**
	 * Scale of the plot: a value of max lands height/2 pixels above the row's zero line, and -max
	 * lands the same distance below it.
	 */
	protected double max;
	
	protected Font font;

	protected Object[] streamsObjects;


	/**
	 * Sliding window per stream. The newest samples sit at the highest indices, and older ones
	 * move toward index 0 as blocks arrive.
	 */
	public double[][] values;
	
	protected Frame frame;

	protected Panel panel;
	
	/**
	 * Set when the window is closed; the next processObject call then disposes the frame on a
	 * separate thread.
	 */
	protected boolean disposed = false;

	/**
	 * True until the window first fills; while it is true nothing is plotted, so an unfilled
	 * window's zeros are never drawn.
	 */
	protected boolean begin = true;
	
	protected int number;
	
	static boolean DEBUG = false;
	
	protected static final int BLOCKWIDTH = 20;
	
	protected static final int BLOCKOFFSET = 5;
	
	protected static int NAMEWIDTH = 110;
	
	/**
	 * Line colour per source id. drawValues indexes it directly with the id, so ids must stay
	 * below the 28 entries.
	 */
	protected Color[] colors = {Color.red, new Color(0, 255, 0), Color.blue, Color.yellow, Color.magenta, Color.cyan, Color.orange, Color.pink, new Color(127, 127, 0), new Color(127, 0, 127), new Color(127, 63, 63), new Color(0, 127, 127), new Color(127, 127, 255), new Color(127, 255, 0), new Color(255, 127, 0), new Color(255, 127, 127), new Color(127, 255, 127), new Color(127, 0, 255), new Color(255, 0, 127), new Color(127, 0, 0), new Color(0, 127, 0), new Color(0, 0, 127), new Color(255, 127, 255), new Color(63, 196, 255), new Color(255, 255, 127), new Color(127, 196, 63), Color.gray, Color.black};

	public StreamVisualizer(Object[] streamsObjects, int length, int width, int height, double max){
		this(streamsObjects, length, streamsObjects.length, width, height, max, null);
	}

	/**
	 * Image size is (width + NAMEWIDTH + BLOCKOFFSET) by ((height + BLOCKOFFSET) * count + 10).
	 * For example, width 1000, height 100 and count 8 give 1115 by 850. Names are drawn once here,
	 * because later redraws only clear the plot area to the right of NAMEWIDTH.
	 */
	public StreamVisualizer(Object[] streamsObjects, int length, int count, int width, int height, double max, Font font){
		this.count = count;
		this.length = length;
		this.height = height;
		this.width = width;
		this.max = max;
		this.font = font;
		this.streamsObjects = streamsObjects;
		number = 0;

		back = new BufferedImage(width + NAMEWIDTH + BLOCKOFFSET, (height + BLOCKOFFSET) * count + 10,
				BufferedImage.TYPE_INT_ARGB);
		graphics = back.getGraphics();
		drawNames(graphics);
		values = new double[count][length];
		
		final int theHeight = back.getHeight(null);
		final int theWidth = back.getWidth(null);

		// update is overridden to call paint directly, so AWT does not clear the panel first. The
		// preferred size is the image size, so a ScrollPane scrolls over the whole plot.
		panel = new Panel() {
			public void update(Graphics g) {
				paint(g);
			}

			public void paint(Graphics g) {
				if (DEBUG)
					System.out.println("repaint");
				g.drawImage(back, 0, 0, frame);
			}

			public Dimension getPreferredSize() {

				return new Dimension(theWidth, theHeight);
			}
		};
		panel.setSize(theWidth, theHeight);
	}


	public Component getComponent() {
		return this.panel;
	}

	public ScrollPane getScrollPane() {
		ScrollPane scrollPane = new ScrollPane();
		scrollPane.add(this.panel);
		return scrollPane;
	}

	/**
	 * The frame is as wide as the image plus 40 and at most 500 pixels tall, with the panel inside
	 * a ScrollPane. Closing it hides the frame, stops the sink and marks it disposed.
	 */
	public Frame createFrame(String title) {
		frame = new Frame(title);

		this.frame.setSize(this.back.getWidth(frame) + 40,
				Math.min(500, this.back.getHeight(frame) + 40));

		this.frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {

				StreamVisualizer.this.frame.setVisible(false);
				StreamVisualizer.this.stop();
				StreamVisualizer.this.disposed = true;
				StreamVisualizer.this.frame.dispose();

			}
		});

		this.frame.setLayout(new BorderLayout());
		this.frame.add(getScrollPane(), BorderLayout.CENTER);
		this.frame.setVisible(true);

		return this.frame;

	}

	public void setBounds(int x, int y, int width, int height) {
		this.frame.setBounds(x, y, width, height);
	}

	/**
	 * Names are written at x = BLOCKOFFSET and vertically centred in row i, whose top is at i *
	 * (height + BLOCKOFFSET) + BLOCKOFFSET.
	 */
	public void drawNames(Graphics graphics) {
		if (this.font != null)
			graphics.setFont(this.font);
		graphics.setColor(Color.black);
		for (int i = 0; i < count; i++) {
			graphics.drawString(streamsObjects[i].toString(), BLOCKOFFSET,
					i * (height + BLOCKOFFSET) + BLOCKOFFSET + height/2);
		}
	}

	/**
	 * With erase, the row is cleared to white and a black zero line is drawn at its centre before
	 * the polyline. Each sample t maps to x = t * width / length + NAMEWIDTH + BLOCKOFFSET. Each
	 * value v maps to y = centre - v / max * height / 2. With height 100 and max 2, v = 1 is drawn
	 * 25 pixels above the centre.
	 */
	public synchronized void drawValues(Graphics graphics, int stream, boolean erase, int colorId) {
		if (erase) {
			graphics.setColor(Color.white);
			graphics.fillRect(NAMEWIDTH + BLOCKOFFSET, stream
					* (height + BLOCKOFFSET) + BLOCKOFFSET, width,
					height + 1 + BLOCKOFFSET);
			graphics.setColor(Color.black);
			graphics.drawLine(NAMEWIDTH + BLOCKOFFSET, stream * (height + BLOCKOFFSET) + BLOCKOFFSET + height/2,
					width + NAMEWIDTH + BLOCKOFFSET, 
					stream * (height + BLOCKOFFSET) + BLOCKOFFSET + height/2);
		}
		graphics.setColor(colors[colorId]);

		int x1 = NAMEWIDTH + BLOCKOFFSET, x2, y1, y2 ;

		y1 = (int) (-values[stream][0] / this.max * (height/2.0) + stream * (height + BLOCKOFFSET) + BLOCKOFFSET + height/2.0);

		for (int t = 1; t < this.length; t++) {
			x2 = (int) (t * ((double) width / length) + NAMEWIDTH + BLOCKOFFSET);
			y2 = (int) (-values[stream][t] / this.max * (height/2.0) + stream * (height + BLOCKOFFSET) + BLOCKOFFSET + height/2.0);
			graphics.drawLine(x1, y1, x2, y2);
			x1 = x2;
			y1 = y2;
		}
	}

	/**
	 * Each element of an Object[] input must be a double[] no longer than length. Any other input
	 * is treated as a single block for row 0.
	 */
	public synchronized void processObject(Object input, int id) {
		
		if (DEBUG)
			System.out.println("Input");

		Object[] data;
		if (input instanceof Object[])
			data = (Object[])input;
		else
			data = new Object[] { input };
		
		// This test runs before the new block is added, so plotting starts on the call after
		// number reaches length.
		if (begin && number >= length)
			begin = false;

		// Extra blocks beyond count are ignored.
		int shown = Math.min(count, data.length);
		int blockLength = 0;
		for (int i = 0; i < shown; i++) {
			double[] block = (double[]) data[i];
			blockLength = block.length;
			// shift the old values left and append the new block at the end
			for (int y = 0; y < this.length - block.length; y++)
				values[i][y] = values[i][y + block.length];

			for (int y = 0; y < block.length; y++)
				values[i][this.length - block.length + y] = block[y];

			// Only source id 0 clears the row, so other sources draw over it in their own colours.
			if (!begin)
				drawValues(graphics, i, id==0, id);
		}
		// number grows by the length of the last block handled, so all blocks of one input are
		// expected to share one length.
		if (begin)
			number += blockLength;
		panel.repaint();
		// The frame is disposed on a separate thread rather than inside this synchronized sink
		// call.
		if (disposed) {
			new Thread() {
				public void run() {
					StreamVisualizer.this.frame.dispose();
				}
			}.start();
		} else if (!begin && frame != null) {

			frame.setVisible(true);
		}
	}

	/**
	 * Hides and disposes the frame if createFrame was called; with no frame it does nothing.
	 */
	public void done(int id) {
		if (frame != null) {
			frame.setVisible(false);
			frame.dispose();
		}
	}
	
	/**
	 * Writes one tab-separated row per stream with the current window; an I/O error is printed.
	 */
	public void writeStreamData(){
		try {
			PrintStream p = new PrintStream(
					new FileOutputStream("C:\\dataStream.txt"));
			p.print("Key\t");
			for(int i = 0; i < length; i++){
				p.print("V" + i + "\t");
			}
			// The header names a Key column and one column V0 to V(length-1) per sample. Rows are
			// separated by newlines with none after the last.
			p.print("Clusternumber\n");
			for(int i = 0; i < count; i++){
				p.print(streamsObjects[i] + "\t");
				for(int o = 0; o < length; o++){
					p.print(values[i][o]);
					if(o+1 < length){
						p.print("\t");
					}
				}
				if(i+1 < count){
					p.print("\n");
				}
			}
			p.flush();
			p.close();
			if (p.checkError())
				throw new IOException("could not write C:\\dataStream.txt");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void main(String[] args) {

		final int NSTREAM = 8; // Anzahl der Messreihen
		final int NBLOCKS = 50; // Anzahl der Blöcke pro Zeitreihe
		final int BLOCKSIZE = 20; // Anzahl der Messzeitpunkte je Block
		// With 20 by 50 blocks this gives 499, the length passed to both the transform and the
		// clustering stages.
		final int default_length = BLOCKSIZE * NBLOCKS / 2 - 1;
		final int MCLUSTER = 4; // Anzahl der maximalen Cluster
		final double msgLifetime = 0.996f;

		final String names[] = new String[NSTREAM];
		for (int i = 0; i < names.length; i++)
			names[i] = "Stream Nr." + i;

		final MultiSource multiSource = new MultiSource(
				MultiSource.getTestFactory(NSTREAM, // Anzahl der Ströme
						NBLOCKS * BLOCKSIZE),
				NSTREAM, 10, NBLOCKS * BLOCKSIZE);

		multiSource.setCloseMode(0);
		final Blocker blocker = new Blocker(NSTREAM, NBLOCKS);
		final ObjectPool floatPool = blocker.getFloatPool();

		for (int i = 0; i < NSTREAM; i++) {
			multiSource.subscribe(blocker, i, i);
			blocker.addSource(multiSource, i);
		}

		// The buffer fans the blocks out to both the visualizer and the transform stage. The
		// clustering stage also polls its fill level to cut iterations short.
		BufferPipe bufferPipe = new BufferPipe(blocker, 1, 1);

		StrategyProcessor sp = new StrategyProcessor(new RoundRobinStrategy(
				bufferPipe), 0, 2500);
		sp.start();

		// length 1000 equals NBLOCKS * BLOCKSIZE, and width 1000 gives one pixel per sample. Each
		// row is 100 pixels tall, scaled to values of ±2.
		StreamVisualizer v = new StreamVisualizer(names, NBLOCKS * BLOCKSIZE,
				1000, 100, 2);

		v.addSource(bufferPipe, 0);
		bufferPipe.subscribe(v, 0);
		v.createFrame("StreamVisualizer");

		DFTNormWeightedStreams dft = new DFTNormWeightedStreams(names,
				NSTREAM, NBLOCKS, BLOCKSIZE,
				default_length, msgLifetime, floatPool);

		dft.addSource(bufferPipe, 0);
		bufferPipe.subscribe(dft, 0);

		StreamCluster streamCluster = new StreamCluster(names, NSTREAM, BLOCKSIZE,
				default_length, MCLUSTER, 2);

		dft.subscribe(streamCluster, 0);
		streamCluster.addSource(dft, 0);
		streamCluster.setBufferPipe(bufferPipe);

		ClusterVisualizer cv = new ClusterVisualizer(names, MCLUSTER);

		streamCluster.subscribe(cv, 0);
		cv.addSource(streamCluster, 0);
		cv.createFrame("ClusterVisualizer");

		cv.start();
		// The source is opened last, so every subscriber is connected before data starts to flow.
		multiSource.open();
	}

}
