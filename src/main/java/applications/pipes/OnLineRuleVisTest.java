/*
 * Streams examples from a two-attribute data generator into an online classifier and plots three
 * things: the generator's labelling as a background grid, the classifier's stored examples, and
 * its rule boxes. view builds the window and the controls, then starts a worker thread in
 * runUntilStopped, which sets the plot bounds and calls runAll to classify and then train on each
 * example. The worker and the Swing listeners share the static gen, classifier and
 * pause/stepping/breakRun flags. While paused, the worker waits on the classifier's monitor, and
 * each listener calls notifyAll on that monitor after changing a flag. Choosing another classifier
 * or data set sets breakRun, so runAll returns and runUntilStopped restarts with the new objects.
 */
package applications.pipes;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

import utils.visibility.DrawField2D;

import weka.classifiers.CaseBasedAlgorithm;
import weka.classifiers.OnLineClassifier;
import weka.classifiers.RuleBasedAlgorithm;
import weka.classifiers.lazy.AdaptiveIBkTree2;
import weka.classifiers.lazy.LWF;
import weka.classifiers.lazy.SlidingWindowIBk;
import weka.classifiers.lazy.TWF;
import weka.classifiers.rules.ART2;
import weka.classifiers.rules.rise.SimpleConjunctiveRule;
import weka.core.Instance;
import weka.core.Instances;
import weka.datagenerators.AdaptiveGenerator;
import weka.datagenerators.GenSINE2;
import weka.datagenerators.GeneratorMeans;
import weka.datagenerators.GeneratorRandom;
import weka.datagenerators.GeneratorRectDist;
import weka.datagenerators.GeneratorRectSwitch;

/**
 * Implements Runnable so that run() opens the same window as main.
 */
public class OnLineRuleVisTest implements Runnable {

	/**
	 * The anonymous subclass created in view overrides redraw to call draw().
	 */
	public static DrawField2D draw;

	static JTextField probfield;
	static DecimalFormat format;
	/**
	 * Indexed by class value, so the plot colours at most six classes.
	 */
	static Color[] cols = { Color.BLACK, Color.RED, Color.BLUE, Color.GREEN, Color.YELLOW, Color.MAGENTA };
	static Color area = new Color(196, 255, 255);

	/**
	 * Instances to plot: runAll appends each generated example, and drawRules replaces the whole
	 * list with the classifier's stored training instances.
	 */
	public static List drawData = new ArrayList();
	/**
	 * Drawn in cyan by draw(): a point where attribute 3 is 0, a cross otherwise.
	 */
	public static List markedData = new ArrayList();

	/**
	 * Rows {xmin, xmax, ymin, ymax, class}, rebuilt by each drawRules call.
	 */
	static List ruleData = new ArrayList();
	/**
	 * Same row layout as ruleData; filled by markRule and drawn as thicker cyan boxes.
	 */
	public static List markedRules = new ArrayList();

	/**
	 * Swapped by the data-set combo on the Swing thread; the worker in runAll keeps the generator
	 * it started with until the restart.
	 */
	static AdaptiveGenerator gen;

	/**
	 * Also serves as the monitor on which the paused worker waits.
	 */
	static OnLineClassifier classifier;

	/**
	 * Plot bounds {xmin, xmax, ymin, ymax}, taken from the numeric bounds of attributes 1 and 2.
	 */
	static double[] minmax = new double[] { 0, 1, 0, 1 };

	/**
	 * Starts true, so a new run waits for pause/resume or step.
	 */
	static boolean pause = true;
	/**
	 * Asks for exactly one batch of drawfreq steps, after which runAll pauses again.
	 */
	static boolean stepping = false;
	/**
	 * Tells the worker to leave runAll at its next wake-up. runUntilStopped clears it afterwards and
	 * restarts with the current generator and classifier.
	 */
	static boolean breakRun = false;

	/**
	 * Checked only after runAll returns; when true, runUntilStopped exits instead of restarting.
	 */
	static boolean stopAll = false;

	/**
	 * Trains on 100 initial examples, then streams generated examples forever. Each instance is
	 * first classified (test) and then used for an update (train). It returns only when breakRun
	 * is seen at a pause.
	 */
	public static void runAll() {
		// The worker keeps the classifier and generator it started with; a listener swapping the
		// classifier notifies this instance.
		final OnLineClassifier classifier = OnLineRuleVisTest.classifier;
		final AdaptiveGenerator gen = OnLineRuleVisTest.gen;

		// These 100 examples are both the initial training set and the dataset header for every
		// streamed instance.
		Instances data = gen.getInitData(100);
		for (Enumeration en = data.enumerateInstances(); en.hasMoreElements();) {
			Instance instance = (Instance) en.nextElement();
			drawData.add(instance);
		}

		try {
			// A failed build is only printed, and streaming still continues.
			classifier.buildClassifier(data);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		drawRules(classifier);
		draw.redraw();
		draw.repaint();

		// Per-class count of the true class values generated, sized by the class attribute's
		// number of values.
		int[] statImpact = new int[gen.getDatasetFormat().classAttribute().numValues()];

		long number = 0, correctL = 0, correctDraw = 0;

		// Every fifth step the plot is redrawn, accuracy is shown and pause is checked.
		long drawfreq = 5;

		// Cumulative milliseconds spent in updateClassifier (nanoseconds divided by 1e6).
		double time = 0;
		long st;

		// Checking pause again under the monitor before waiting, and looping after each wake-up,
		// means a notify that only signals breakRun or a spurious wake-up cannot resume the run by
		// mistake.
		while (pause) {
			synchronized (classifier) {
				if (breakRun)
					return;
				try {
					if (pause)
						classifier.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		int step = 0;
		do {
			step++;

			Instance instance = gen.generateExample(step);
			instance.setDataset(data);

			statImpact[((int) instance.classValue())]++;

			drawData.add(instance);

			int classL = 0;
			try {
				// If classification throws, classL stays 0 and is scored as a prediction of class
				// 0.
				classL = (int) classifier.classifyInstance(instance);

			} catch (Exception e) {
				e.printStackTrace();
			}

			number++;
			// correctL scores against the example's own class value.
			if (classL == (int) instance.classValue())
				correctL++;

			// correctDraw scores against gen.getLabel, the same labelling that colours the
			// background grid. This is the accuracy shown: 45 of 50 gives "90.00%".
			if (classL == gen.getLabel(instance))
				correctDraw++;

			st = System.nanoTime();
			// Testing before training means each prediction is made on an example the classifier
			// has not yet seen.
			classifier.updateClassifier(instance);
			time += ((System.nanoTime() - st) / 1000000.0);

			if (step % drawfreq == 0) {
				drawRules(classifier);
				draw.redraw();
				draw.repaint();

				probfield.setText(format.format(100.0 * correctDraw / number) + "%");

				// Consumes a step request by setting pause, so the wait loop below stops the
				// worker after this batch.
				if (stepping) {
					stepping = false;
					pause = true;
				}

				while (pause) {
					synchronized (classifier) {
						if (breakRun)
							return;
						try {
							if (pause)
								classifier.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		} while (true);
	}

	public synchronized static void runUntilStopped() {

		try {

			do {

				// Recomputed on every restart because the data-set combo may have replaced gen.
				minmax = new double[] { gen.defineDataFormat().attribute(1).getLowerNumericBound(),
						gen.defineDataFormat().attribute(1).getUpperNumericBound(),
						gen.defineDataFormat().attribute(2).getLowerNumericBound(),
						gen.defineDataFormat().attribute(2).getUpperNumericBound() };

				draw.setMinMaxX(minmax[0], minmax[1]);
				draw.setMinMaxY(minmax[2], minmax[3]);

				// Restricts the classifier to attributes 1 and 2, the two plotted coordinates.
				List operative = new ArrayList();
				operative.add(new Integer(1));
				operative.add(new Integer(2));
				classifier.setOperativeAttributes(operative);

				pause = true;
				stepping = false;

				runAll();

				// Must be cleared before the next runAll, otherwise that run would return at its
				// first wait.
				breakRun = false;

				if (stopAll)
					return;
			} while (true);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void markRule(SimpleConjunctiveRule rule) {
		// Turns the rule's ranges on attributes 1 and 2 into a cyan box stored in markedRules.
		double[] xx = rule.getNumericRange(1);
		double[] yy = rule.getNumericRange(2);
		// a rule unbounded in x or y (e.g. on data without these numeric attributes) has no box
		if (xx == null || yy == null) return;
		markedRules.add(new double[] { xx[0], xx[1], yy[0], yy[1], rule.getClassValue() });
	}

	/**
	 * Rules with distribution sum of at most 1 are widened by 1/eps of each axis span on every
	 * side. On an x range of 0..1 that adds 0.008, so a point-sized rule stays visible.
	 */
	static double eps = 125;

	public static void drawRules(OnLineClassifier classifier) {

		ruleData.clear();
		if (classifier instanceof RuleBasedAlgorithm) {
			List rules = ((RuleBasedAlgorithm) classifier).getRules();
			if (rules != null) {
				for (Iterator it = rules.iterator(); it.hasNext();) {
					SimpleConjunctiveRule rule = (SimpleConjunctiveRule) it.next();
					double[] xx = rule.getNumericRange(1);
					double[] yy = rule.getNumericRange(2);
					if (rule.getDistributionSum() > 1)
						ruleData.add(new double[] { xx[0], xx[1], yy[0], yy[1], rule.getClassValue() });
					else
						ruleData.add(new double[] { xx[0] - (minmax[1] - minmax[0]) / eps,
								xx[1] + (minmax[1] - minmax[0]) / eps, yy[0] - (minmax[3] - minmax[2]) / eps,
								yy[1] + (minmax[3] - minmax[2]) / eps, rule.getClassValue() });
				}
			}
		}

		// Replaces the streamed list, so the plot shows the examples the classifier currently
		// keeps rather than every example generated.
		drawData = ((CaseBasedAlgorithm) classifier).getTrainInstances();

	}

	public static void view() {
		JFrame frame = new JFrame("Demonstration: Online Classification");

		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		frame.getContentPane().setSize(550, 560);
		frame.setSize(550, 560);

		view(frame.getContentPane());
		frame.setVisible(true);
	}

	public static void view(Container container) {

		// The plot's height leaves 50 px for the control row, so the container must already be
		// sized (view() sets it to 550x560).
		draw = new DrawField2D(container.getWidth(), container.getHeight() - 50) {
			@Override
			public void redraw() {
				OnLineRuleVisTest.draw();
			}
		};

		JPanel main = new JPanel();
		main.setLayout(new BorderLayout());
		main.add(draw, "Center");

		JPanel controls = new JPanel();

		gen = new GeneratorMeans(5, 2, 0.5);
		gen.setNoise(0.05);

		// Matches "IBL-DS", the combo box's initial entry.
		classifier = new AdaptiveIBkTree2(5000, 50, 45, 5, 0.25, 4, 100, 10);

		final String[] vals = { "IBL-DS", "RBL-DS", "Win400", "LWF", "TWF" };
		JComboBox classifierBox = new JComboBox(vals);
		classifierBox.addItemListener(new ItemListener() {

			public void itemStateChanged(ItemEvent ev) {
				if (ev.getStateChange() != ItemEvent.SELECTED)
					return;

				if (!pause)
					pause = true;

				OnLineClassifier oldclassifier = classifier;

				Object item = ev.getItem();

				if (item.equals(vals[0]))
					classifier = new AdaptiveIBkTree2(5000, 50, 45, 5, 0.25, 4, 100, 10);
				else if (item.equals(vals[1]))
					classifier = new ART2();
				else if (item.equals(vals[2]))
					classifier = new SlidingWindowIBk(400);
				else if (item.equals(vals[3]))
					classifier = new LWF(0.04);
				else if (item.equals(vals[4]))
					classifier = new TWF(0.996);

				// Resetting the generator lets the new classifier see the stream from its start.
				gen.reset();
				breakRun = true;
				// the running loop waits on the previous classifier
				synchronized (oldclassifier) {
					oldclassifier.notifyAll();
				}

			}
		});
		controls.add(classifierBox);

		final String[] dvals = { "Means", "Sine2", "Random", "Distrib", "Switch" };
		JComboBox dataSetBox = new JComboBox(dvals);
		dataSetBox.addItemListener(new ItemListener() {

			public void itemStateChanged(ItemEvent ev) {
				if (ev.getStateChange() != ItemEvent.SELECTED)
					return;

				if (!pause)
					pause = true;

				Object item = ev.getItem();

				if (item.equals(dvals[0]))
					gen = new GeneratorMeans(5, 2, 0.5);
				else if (item.equals(dvals[1]))
					gen = new GenSINE2();
				else if (item.equals(dvals[2]))
					gen = new GeneratorRandom();
				else if (item.equals(dvals[3]))
					gen = new GeneratorRectDist();
				else if (item.equals(dvals[4]))
					gen = new GeneratorRectSwitch();
				gen.setNoise(0.05);
				breakRun = true;

				// The classifier is unchanged here, so this wakes the worker waiting on it.
				synchronized (classifier) {
					classifier.notifyAll();
				}

			}
		});
		controls.add(dataSetBox);

		JButton redraw = new JButton("redraw");
		redraw.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				drawRules(classifier);
				draw.redraw();
				draw.repaint();
			}
		});
		controls.add(redraw);

		JButton pausb = new JButton("pause/resume");
		pausb.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				// Only a resume needs a notify; when pausing, the worker notices the flag at its
				// next batch boundary.
				pause = !pause;
				if (!pause) {
					synchronized (classifier) {
						classifier.notifyAll();
					}
				}
			}
		});
		controls.add(pausb);

		JButton step = new JButton("step");
		step.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				// Unpauses for a single batch; runAll sets pause again once drawfreq more steps
				// have run.
				stepping = true;
				if (pause)
					pause = false;
				synchronized (classifier) {
					classifier.notifyAll();
				}
			}
		});
		controls.add(step);

		format = new DecimalFormat("##0.00");
		probfield = new JTextField("100.00%", 6);
		controls.add(probfield);

		main.add(controls, "South");

		container.add(main);

		// The simulation runs on its own thread so the Swing event thread stays responsive. runUntilStopped
		// blocks at the first pause.
		new Thread() {
			public void run() {
				runUntilStopped();
			}
		}.start();

	}

	/**
	 * Draws in layers from back to front: concept grid, examples, rule boxes, then marked items.
	 */
	public static void draw() {
		draw.clear();

		if (gen != null) {

			// Background grid of (gridSteps+1)^2 = 2601 points coloured by the generator's true label,
			// showing the target concept.
			int gridSteps = 50;

			// Grid spacing: an axis spanning 0..1 with 50 steps gives 0.02 between points.
			double eps1 = (minmax[1] - minmax[0]) / gridSteps;
			double eps2 = (minmax[3] - minmax[2]) / gridSteps;
			double x = minmax[0];
			for (int i = 0; i <= gridSteps; i++, x += eps1) {
				double y = minmax[2];
				for (int j = 0; j <= gridSteps; j++, y += eps2) {
					double[] vals = { 0, x, y, 0 };

					Instance ins;
					// Builds a weight-1 instance with attributes 1 and 2 set, asks the generator
					// for its label and stores it in attribute 3. Negative labels are not drawn.
					vals[3] = gen.getLabel(new Instance(1, vals));
					ins = new Instance(1, vals);
					int id = (int) ins.value(3);
					if (id >= 0)
						draw.markPoint(ins.value(1), ins.value(2), cols[id], 5, DrawField2D.POINT);
				}
			}
		}

		for (Iterator it = drawData.iterator(); it.hasNext();) {
			Instance instance = (Instance) it.next();
			// Attribute 3 holds the class, which selects the colour; example points are drawn
			// larger than the grid points.
			int id = (int) instance.value(3);
			if (id < 0)
				draw.markPoint(instance.value(1), instance.value(2), cols[id], 7, DrawField2D.CROSS);
			else
				draw.markPoint(instance.value(1), instance.value(2), cols[id], 9, DrawField2D.POINT);
		}

		for (Iterator it = ruleData.iterator(); it.hasNext();) {
			double[] vals = (double[]) it.next();
			// Arguments are (xmin, ymin, xmax, ymax, line width 2, class colour).
			draw.drawRect(vals[0], vals[2], vals[1], vals[3], 2, cols[(int) vals[4]]);
		}

		for (Iterator it = markedData.iterator(); it.hasNext();) {
			Instance instance = (Instance) it.next();
			if (((int) instance.value(3)) == 0)
				draw.markPoint(instance.value(1), instance.value(2), Color.CYAN, 5, DrawField2D.POINT);
			else
				draw.markPoint(instance.value(1), instance.value(2), Color.CYAN, 5, DrawField2D.CROSS);
		}
		for (Iterator it = markedRules.iterator(); it.hasNext();) {
			double[] vals = (double[]) it.next();
			draw.drawRect(vals[0], vals[2], vals[1], vals[3], 4, Color.CYAN);
		}

	}

	public static void main(String[] args) {
		view();
	}

	@Override
	public void run() {
		view();
	}
}
