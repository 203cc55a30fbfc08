/*
 * Builds a stream-processing pipeline over synthetic signals, clusters the signals with a fuzzy
 * method and shows both the raw signals and the clusters side by side in a split pane. Data flows
 * from a MultiSource through a Blocker2 into a BufferPipe, which feeds a StreamVisualizer and a
 * DFTNormWeightedStreams stage; the transformed output goes to a FuzzyStreamCluster and then to a
 * ClusterVisualizer. test and testAll build two variants of this pipeline, and run and main place
 * them in a near full-screen frame. Blended signals write their latest weight into the shared
 * static lastW.
 */
package applications.pipes;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Panel;
import java.awt.ScrollPane;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Random;

import javax.swing.JFrame;
import javax.swing.JSplitPane;

import pipes.Blocker2;
import pipes.ClusterVisualizer;
import pipes.DFTNormWeightedStreams;
import pipes.FuzzyStreamCluster;
import pipes.MultiSource;
import pipes.StreamVisualizer;
import pipes.data.SyntheticRealIterators;

import xxl.core.collections.queues.ArrayQueue;
import xxl.core.math.functions.RealFunction;
import xxl.core.pipes.operators.identities.BufferPipe;
import xxl.core.pipes.scheduler.Controllable;
import xxl.core.pipes.scheduler.RoundRobinStrategy;
import xxl.core.pipes.scheduler.StrategyProcessor;

/**
 * This class is a implemented data stream pipeline that clusters synthetic
 * data streams with the "Fuzzy Stream Cluster" approach and visualizes the result.
 */
public class FuzzyChange implements Runnable{	
	//	Start function when run as a thread
	public void run(){
		// Instanciate the window for the visualization
		final JFrame jframe = new JFrame("Control");
		//	Insert a WindowListener
		jframe.addWindowListener(new WindowAdapter(){
			// Closing the control window ends the whole JVM, not just this demonstration.
			public void windowClosing(WindowEvent e){
				jframe.setVisible(false); // Hide the JFrame.
				jframe.dispose(); // Free the system resources.
				System.exit(0);
			}
		});
																	
		// get the current screen dimensions
		final int width = Toolkit.getDefaultToolkit().getScreenSize().width;
		final int height = Toolkit.getDefaultToolkit().getScreenSize().height;
		
		// The builder gets 60 pixels less than the screen height and subtracts another 60 itself
		// when sizing the signal view; on a 1080-pixel screen it receives 1020.
		test(3, jframe.getContentPane(), width, height-60);
		jframe.setSize(width, height-60);

		jframe.setVisible(true); // show window			
	}
	
	/**
	 * Unlike run, this entry point builds the larger testAll pipeline.
	 */
	public static void main(String[] args) {
		// Instanciate the window for the visualization
		final JFrame jframe = new JFrame("Control");
		//	Insert a WindowListener
		jframe.addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent e){
				jframe.setVisible(false); // Hide the JFrame.
				jframe.dispose(); // Free the system resources.
				System.exit(0);
			}
		});
																	
		// get the current screen dimensions
		final int width = Toolkit.getDefaultToolkit().getScreenSize().width;
		final int height = Toolkit.getDefaultToolkit().getScreenSize().height;		
		
		testAll(jframe.getContentPane(), width, height - 60);
		jframe.setSize(width, height-60);

		jframe.setVisible(true);		
	}
	
	
	/**
	 * Every blending function in test, and the s1/s3 blends in testAll, write here on each
	 * evaluation, so it holds whichever weight was computed last across all streams and threads.
	 */
	public static double lastW = 0;
	
	/**
	 * Builds and runs a pipeline of 2*3+num3 synthetic data streams, num3 of which
	 * change gradually from one function to another, and places its visualization
	 * in the given container.
	 */
	public static void test(int num3, final Container container, int width, int height){
		/////////////////////////////////////////////////////////////////////////////////////
		//	Declare data members
		
		final int num1 = 3, num2 = 3;
	
		// Streams are laid out as num1 pure s1 streams, then num3 blended streams, then pure s2
		// streams; with num3 = 3 that gives indices 0-2, 3-5 and 6-8.
		int num = num1+num2+num3;
		final int s = 16;
		final int coeffs = 25; 
		final int cls = 4;
		
		// Raising ratio to the 256*s-th power gives 0.4; with s = 16 that is 0.4 over 4096 steps.
		double ratio = Math.pow(0.4, 1.0/(256*s));
		
		int n = 1024*s/4;		
		
		String[] names = new String[num];
		int[] ns = new int[num];
		boolean[] ab = new boolean[num];
		double[] min = new double[num];
		double[] max = new double[num];
			
		for(int i = 0; i < num; i++){
			names[i]="Stream Nr."+i;
			ns[i] = n;
			ab[i] = true;
			min[i]=0;
			max[i]=1;
		}		
			
		//	Now instantiate the pipeline
		//	First the generator of the synthetic data
		//	set the seed
		Random rand = new Random(227452743);
		SyntheticRealIterators.FactoryFunction f = new SyntheticRealIterators.FactoryFunction(num, 256, s, rand, 2);
		// The first arguments evaluate to 1365 (integer division of 4096 by 3) and about 2730.67
		// (double division by 1.5).
		final RealFunction s1 = SyntheticRealIterators.sinus(s*256/3, 60, 0);
		final RealFunction s2 = SyntheticRealIterators.sinus(s*256/1.5, 60, Math.PI/4);
		RealFunction ch = SyntheticRealIterators.linear(s*256, s*256/8, 0, 1);
			
		for(int i = 0; i < num1; i++){
			f.exchangeFunction(i, s1, 0);
			f.exchangeFunction(i+num1+num3,s2,0);
		}
			
		for(int i = 0; i < num3; i++){
			final int current = i;
			
			final RealFunction funcCh  = ch;
			
			// blends s1 into s2 according to the change function
			RealFunction g = new RealFunction(){
				final int changeIndex = current;				
				// A weight of w = 1 yields pure s1, w = 0 yields pure s2 and w = 0.5 yields their
				// average, so the stream drifts as the change function moves w.
				public double eval(double d){
					double w = funcCh.eval(d);
					lastW = w;
					return ( w * s1.eval(d))+((1-w)*s2.eval(d));
				}				
			};
					
			f.exchangeFunction(i+num1, g, 0);
		}
			
		MultiSource source = new MultiSource(f, num, 750, 256);
		source.setCloseMode(0);
		
		Blocker2 blocker = new Blocker2(num, 1);
			
		// Each link is registered on both ends: the source publishes port i to the blocker's input
		// i, and the blocker records the source for that input.
		for(int i = 0; i < num; i++){
			source.subscribe(blocker, i, i);
			blocker.addSource(source, i);
		}

		//	store original signals after synchronization phase
		BufferPipe bp = new BufferPipe(blocker, 2, new ArrayQueue(), 1, 1);
			
		// The buffer runs under its own scheduler, started before the source opens.
		StrategyProcessor buffer = new StrategyProcessor(new RoundRobinStrategy(new Controllable[]{bp}),0,2500);			
		buffer.start();
			
		DFTNormWeightedStreams dft = new DFTNormWeightedStreams(names, num, 256, s, coeffs, ratio, blocker.getFloatPool());			
		dft.addSource(bp, 0);
		// The buffer feeds two consumers: the DFT stage here and the raw-signal visualizer below.
		bp.subscribe(dft, 0);
			
		final StreamVisualizer sv = new StreamVisualizer(names, s*256, width-350, (height-60)/num, 70);
		sv.addSource(bp, 0);			
		bp.subscribe(sv, 0);
			
		final ScrollPane scp = sv.getScrollPane();
			
		//	The transformed streams are connected with the FuzzyStreamCluster. 
		
		final FuzzyStreamCluster cluster = new FuzzyStreamCluster(names, num, s, coeffs, cls, 2, 3, 2, 0.0);		
		dft.subscribe(cluster, 0);
		cluster.addSource(dft, 0);
		// Besides its DFT input, the cluster also holds the buffer pipe directly.
		cluster.setBufferPipe(bp);
				
		final ClusterVisualizer visualizer = new ClusterVisualizer(names, cls, true);		
		cluster.subscribe(visualizer, 0);
		visualizer.addSource(cluster, 0);
			
		final ScrollPane scp1 = visualizer.getScrollPane();
		
		Panel panel = new Panel();
		
		Button pause = new Button("PAUSE");
		pause.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// Pausing stops the source's processor and then the buffer's; resume wakes them in
				// the reverse order.
				source.getProcessor().hasToPauseUntilWakeUp();
				buffer.hasToPauseUntilWakeUp();
			}		
		});
		
		Button resume = new Button("RESUME");
		
		resume.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				buffer.wakeUp();
				source.getProcessor().wakeUp();
			}		
		});
		
		panel.setLayout(new FlowLayout());
		panel.add(pause);
		panel.add(resume);
		
		Panel panel1 = new Panel(){
			public Dimension getPreferredSize(){
				return new Dimension(220, height);
			}
		};
		
		panel1.setLayout(new BorderLayout());
		
		panel1.add("Center", scp1);
		panel1.add("South", panel);
		
		panel1.setSize(width/3, height);
		
		// The split pane asks for the container's current size, so under the FlowLayout set below
		// it fills the container.
		final JSplitPane scPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, panel1, scp){
			public Dimension getPreferredSize(){
				return container.getSize();
			}
		};
			
		scPane.setDividerLocation(0.33);
		scPane.setBorder(null);
		
		// Clearing first makes a repeated call replace the view instead of adding a second one.
		container.removeAll();
		container.setLayout(new FlowLayout());
			
		container.add(scPane);
		
		// The proportional divider setter works from the pane's current width, so it is applied
		// again once the pane is in the container.
		scPane.setDividerLocation(0.33);
		
		scp.doLayout();			
			
		// The source opens only after every stage and visualizer is subscribed.
		source.open();		
	}	
	
	/**
	 * Builds and runs a pipeline of 4*5 synthetic data streams showing different 
	 * functions. Half of the data streams change gradually from one function to another.
	 * The visualization is added to the given container.
	 */
	public static void testAll(final Container container, int width, int height){
		/////////////////////////////////////////////////////////////////////////////////
		//	Declare data members
		
		final int num = 5;	
		
		// Twenty streams in four groups: with num = 5, even indices 0-8 carry s1, odd 1-9 carry
		// s2, even 10-18 blend s1 into s3 and odd 11-19 blend s2 into s4.
		int n = 4*num;
		
		final int s = 8;
		final int coeffs = 10; 
		final int cls = 4;
			
		// Here s*128 = 1024, so raising ratio to the 1024th power gives 0.4.
		double ratio = Math.pow(0.4, 1.0/(128*s));
			
		int n1 = 128*s;
		
		String[] names = new String[n];
		int[] ns = new int[n];
		boolean[] ab = new boolean[n];
		double[] min = new double[n];
		double[] max = new double[n];
			
		for(int i = 0; i < n; i++){
			names[i]="Stream Nr."+i;
			ns[i] = n1;
			ab[i] = true;
			min[i]=0;
			max[i]=1;
		}		
			
		//	Now instantiate the pipeline
		//	First the generator of the synthetic data
		//	set the seed
		Random rand = new Random(227452747);
		SyntheticRealIterators.FactoryFunction f = new SyntheticRealIterators.FactoryFunction(2, n, 128, rand);
		// All four sine functions get the same first two arguments (256 and 40) and differ only in
		// phase: 0, pi, pi/2 and 3pi/2.
		RealFunction s1 = SyntheticRealIterators.sinus(s*128/4, 40, 0);
		RealFunction s2 = SyntheticRealIterators.sinus(s*128/4, 40, Math.PI);
		RealFunction s3 = SyntheticRealIterators.sinus(s*128/4, 40, Math.PI/2);
		RealFunction s4 = SyntheticRealIterators.sinus(s*128/4, 40, 3*Math.PI/2);
		
		final RealFunction funcCh = SyntheticRealIterators.linear(s*128, 2*s*128, 0, 1);
			
		for(int i = 0; i < num; i++){
			f.exchangeFunction(i*2, s1);

			f.exchangeFunction(i*2 +1, s2);			

			f.exchangeFunction(i*2 + 2*num, new RealFunction(){


				// With w = 1 the blend gives s1, and with w = 0 it gives s3.
				final RealFunction lhs = s1;
				final RealFunction rhs = s3;

				
				public double eval(double d){
					double w = funcCh.eval(d);
					lastW = w;
					return lhs.eval(d)*w+rhs.eval(d)*(1-w);
				}
				
			});
			
			f.exchangeFunction(i*2 +1 + 2*num, new RealFunction(){
				final RealFunction lhs = s2;
				final RealFunction rhs = s4;
				
				public double eval(double d){
					double w = funcCh.eval(d);
					return lhs.eval(d)*w+rhs.eval(d)*(1-w);
				}			
			});		

		}
			
		MultiSource source = new MultiSource(f, n, 1500, 128);
		source.setCloseMode(0);
		
		Blocker2 blocker = new Blocker2(n, 1);
			
		for(int i = 0; i < n; i++){
			source.subscribe(blocker, i, i);
			blocker.addSource(source, i);
		}

		//	store original signals after synchronization phase
		BufferPipe bp = new BufferPipe(blocker, 2, new ArrayQueue(), 1, 1);
			
		// PAUSE below stops only the source's processor, so this buffer scheduler keeps running
		// during a pause.
		StrategyProcessor buffer = new StrategyProcessor(new RoundRobinStrategy(new Controllable[]{bp}),0,2500);	
		
		buffer.start();
			
		DFTNormWeightedStreams dft = new DFTNormWeightedStreams(names, n, 128, s, coeffs, ratio, blocker.getFloatPool());			
		dft.addSource(bp, 0);
		bp.subscribe(dft, 0);
			
		int streamWidth = 0;
	
		// The bounds are strict: a width of 1280 gives 750, exactly 1024 gives 550, and exactly
		// 800 gives 330.
		if (width > 1024){
			streamWidth = 750;
		}
		else if(width > 800){
			streamWidth = 550;
		}else{
			streamWidth= 330;
		}
		
		final StreamVisualizer sv = new StreamVisualizer(names, s*128, streamWidth, 70, 120);
		sv.addSource(bp, 0);			
		bp.subscribe(sv, 0);
			
		final ScrollPane scp = sv.getScrollPane();
			
		//	The transformed streams are connected with the FuzzyStreamCluster. 
		
		final FuzzyStreamCluster cluster = new FuzzyStreamCluster(names, n, s, coeffs, cls, 2, 2, 2, 0.0);		
		dft.subscribe(cluster, 0);
		cluster.addSource(dft, 0);
		cluster.setBufferPipe(bp);
				
		final ClusterVisualizer visualizer = new ClusterVisualizer(names, cls, true);		
		cluster.subscribe(visualizer, 0);
		visualizer.addSource(cluster, 0);
			
		final ScrollPane scp1 = visualizer.getScrollPane();
		
		Panel panel = new Panel();
		
		Button pause = new Button("PAUSE");
		pause.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				source.getProcessor().hasToPauseUntilWakeUp();				
			}		
		});
		
		Button resume = new Button("RESUME");
		
		resume.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				source.getProcessor().wakeUp();
			}		
		});
		
		panel.setLayout(new FlowLayout());
		panel.add(pause);
		panel.add(resume);
		
		Panel panel1 = new Panel(){
			public Dimension getPreferredSize(){
				return new Dimension(250, height);
			}
		};
		
		panel1.setLayout(new BorderLayout());
		
		panel1.add("Center", scp1);
		panel1.add("South", panel);
		
		// Unlike test, the pane keeps its default preferred size, and the container is neither
		// cleared nor given a new layout.
		final JSplitPane scPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, panel1, scp);
			
		scPane.setDividerLocation(0.3);
		scPane.setBorder(null);
		scPane.setMinimumSize(new Dimension(20,20));
		
		
		scPane.setOneTouchExpandable(false);
		scPane.setContinuousLayout(false);
		
		container.add(scPane);
		
		// As in test, the proportional divider is set again after the pane is added.
		scPane.setDividerLocation(0.3);
		
		scp.doLayout();			
			
		// The source opens last, once every subscription is in place.
		source.open();		
	}
}
