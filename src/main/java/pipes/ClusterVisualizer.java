/*
 * Draws the cluster memberships of a set of streams into an offscreen image and shows it in an AWT
 * panel, which createFrame can put in a window. The constructor sizes the image and draws the
 * stream names and a colored legend row once. Each port-0 input becomes a stream-by-cluster matrix
 * in values, and drawValues repaints the grid cells before the panel is repainted. Closing the
 * frame stops the sink and marks it disposed, and the next port-0 input then disposes the frame.
 */
package pipes;

import clustering.FuzzyKMeansState;
import clustering.KMeansState;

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

import xxl.core.pipes.sinks.AbstractSink;

public class ClusterVisualizer extends AbstractSink
{
	protected Image back;
	protected Graphics graphics;
	protected int count;
	protected int clusterCount;
	protected int height;
	protected Font font;
	protected Object[] streamsObjects;
	protected double[][] values;
	protected Frame frame;
	protected Panel panel;
	protected ScrollPane scrollPane;
	protected boolean disposed = false;

	/**
	 * Cluster j uses colors[j % 28], brightened once per full round past the 28 base colors; e.g.
	 * cluster 30 is blue brightened once.
	 */
	protected Color[] colors = new Color[]
	{
		Color.red, new Color(0,255,0), Color.blue,Color.yellow, Color.magenta, Color.cyan,Color.orange, Color.pink,
		new Color(127,127,0), new Color(127,0,127), new Color(127, 63,63), new Color(0,127,127),
		new Color(127,127,255), new Color(127,255,0), new Color(255,127,0), new Color(255, 127,127),
		new Color(127,255,127), new Color(127, 0,255), new Color(255,0,127), new Color(127,0,0),
		new Color(0,127,0), new Color(0, 0,127), new Color(255,127,255), new Color(63,196,255),
		new Color(255,255,127), new Color(127,196,63), Color.gray, Color.black
	};

	static boolean DEBUG = false;
	protected static final int BLOCKWIDTH = 20;
	protected static final int BLOCKOFFSET = 5;
	protected static int NAMEWIDTH = 110;
	protected boolean fuzzy;

	public ClusterVisualizer(Object[] streamsObjects, int clusterCount)
	{
		this(streamsObjects, clusterCount, false);
	}


	public ClusterVisualizer(Object[] streamsObjects, int clusterCount, boolean fuzzy)
	{
		// One row per stream object, 25-pixel rows and the default font.
		this(streamsObjects, streamsObjects.length, clusterCount, 25, null, fuzzy);
	}

	public ClusterVisualizer(Object[] streamsObjects, int count, int clusterCount, int height, Font font)
	{
		this(streamsObjects, count, clusterCount, height, font, false);
	}

	public ClusterVisualizer(Object[] streamsObjects, int count, int clusterCount, int height, Font font, boolean fuzzy)
	{
		this.count = count;
		this.clusterCount = clusterCount;
		this.height = height;
		this.font = font;
		this.streamsObjects = streamsObjects;
		this.fuzzy = fuzzy;

		// Each cluster gets a 25-pixel column to the right of the name column, and row 0 holds the
		// legend above one row per stream; e.g. 4 clusters, 3 streams and height 25 give a 230 by
		// 110 image.
		back = new BufferedImage(clusterCount*25+NAMEWIDTH+20, height*(count+1)+10, BufferedImage.TYPE_INT_ARGB);
		graphics = back.getGraphics();

		drawNames(graphics);


		panel = new Panel()
		{
			// Calls paint directly instead of AWT's default update, which would clear the
			// background first.
			public void update(Graphics graphics)
			{
				paint(graphics);
			}

			public void paint(Graphics graphics)
			{
				if (DEBUG)
					System.out.println("repaint");

				graphics.drawImage(back, 0 ,0, frame);
			}

			public Dimension getPreferredSize()
			{
				return new Dimension(back.getWidth(null), back.getHeight(null));
			}
		};


	}


	public Component getComponent()
	{
		return panel;
	}

	public ScrollPane getScrollPane()
	{
		ScrollPane pane = new ScrollPane();
		pane.add(panel);
		return pane;
	}


	public Frame createFrame(String title)
	{
		frame = new Frame(title);
		frame.setSize(back.getWidth(frame) + 40, Math.min(500, back.getHeight(frame) + 40));
		frame.addWindowListener(new WindowAdapter()
		{
			// Besides closing, this stops the sink and sets disposed, so the next processObject
			// call disposes the frame as well.
			public void windowClosing(WindowEvent event)
			{
				frame.setVisible(false);
				stop();
				disposed = true;
				frame.dispose();
			}
		});

		frame.setLayout(new BorderLayout());

		frame.add(getScrollPane(), BorderLayout.CENTER);


		frame.show();

		return frame;
	}



	public void setBounds(int x, int y, int width, int height)
	{
		if(frame != null)
			frame.setBounds(x,y,width,height);
	}


	public void drawNames(Graphics graphics)
	{
		if (font != null)
			graphics.setFont(font);

		graphics.setColor(Color.black);
		
		for(int i=0; i<count; i++)
			graphics.drawString(streamsObjects[i].toString(), 5,  (i+1)*height+5+height/2);

		for (int i=0; i<clusterCount; i++)
		{
			Color color = colors[i % colors.length];

			int shades = i/colors.length;

			for (int k=0; k<shades; k++)
				color = color.brighter();		

			graphics.setColor(color);
			// Legend squares sit in row 0 at y 5, height-5 pixels wide, at the same x positions
			// drawValues uses for the stream rows.
			graphics.fillRect(10+NAMEWIDTH+i*25,5,height-5,height-5);

			graphics.setColor(Color.black);
			graphics.drawString(""+i, 10+NAMEWIDTH+i*25+3, 5+height-5-3);
		}
	}


	public void drawValues(Graphics graphics)
	{
		for(int i=0; i<count; i++)
			for (int j=0; j<clusterCount; j++)
			{
				Color color;
				Color textColor = null;
				// Values at or below 0.001 count as no membership and clear the cell to white; in
				// crisp mode anything above gets the full cluster color.
				if (values[i][j] > 0.001)
				{
					if (!fuzzy)
					{
						color = colors[j % colors.length];						
						textColor = Color.black;
					}
					else
					{
						double d = values[i][j];
						// Membership d maps to a gray that darkens quickly as d grows: d=1 gives
						// 0, black, and d=0.5 gives 255-255*0.75, truncated to 63.
						int gray = (int)(255-255*(1-(1-d)*(1-d))/1);
						color = new Color(gray, gray, gray);
						textColor = Color.green;
					}

					int shades = j/colors.length;

					for (int k=0; k<shades; k++)
						color = color.brighter();

					graphics.setColor(color);
					graphics.fillRect(10+NAMEWIDTH+j*25,(i+1)*height+5,height-5,height-5);

					graphics.setColor(textColor);
					// The index label starts 3 pixels inside the cell's left edge, with its
					// baseline 3 pixels above the cell's bottom at (i+2)*height.
					graphics.drawString(""+j, 10+NAMEWIDTH+j*25+3, (i+2)*height+5-5-3);
				}
				else // not in cluster
				{
					graphics.setColor(Color.white);
					graphics.fillRect(10+NAMEWIDTH+j*25,(i+1)*height+5,height-5,height-5);
				}
			}
	}





	public void processObject(Object object, int port)
	{
		// ignore every input but the first
		if (port != 0)
			return;

		// get clustering object, if KMeansState
		if (object instanceof FuzzyKMeansState)
			object = ((FuzzyKMeansState)object).fuzzyCluster;
		else if (object instanceof KMeansState)
			object = ((KMeansState)object).cluster;


		if(DEBUG)
			System.out.println("Input");

		if (object instanceof int[])
		{
			// A crisp assignment becomes a one-hot matrix: stream i gets 1 in column assignment[i]
			// and 0 elsewhere, so every entry must lie in 0..clusterCount-1 and the array needs at
			// least count entries.
			int[] assignment = (int[])object;

			if (values == null)
				values = new double[count][clusterCount];

			for (int i=0; i<count; i++)
			{
				for (int j=0; j<clusterCount; j++)
					values[i][j] = 0;
				values[i][assignment[i]] = 1;
			}

		}
		else
		{
			// Any other input must be a double[][] with at least count rows and clusterCount
			// columns; the reference itself is kept as values.
			values = (double[][]) object;
		}

		// draw values in image
		drawValues(graphics);

		// repaint
		panel.repaint();
		if (disposed)
		{
			// destroy frame asynchronous
			new Thread()
			{
				public void run()
				{
					if (frame!= null)
					{
						frame.dispose();
					}
				}
			}.start();
		}
		else if(frame != null)
		{
			frame.setVisible(true);
		}
			
	}

	/**
	 * End of input on any port hides and disposes the frame, if one was created.
	 */
	public void done(int port)
	{
		if (frame != null)
		{
			frame.setVisible(false);
			frame.dispose();
		}
	}
}
