/*
 * Drives the online-classification demonstration through its Swing controls, and checks its worker
 * thread through OnLineRuleVisTest's static fields and the JVM's thread stacks. Every wait polls a
 * condition through await. A restart counts as seen once the stored cases are a new list of 100
 * that holds a fresh generator's first case while the worker sits paused. stopWorker runs before
 * and after the test, so no leftover worker changes the shared statics. The single test switches
 * classifiers, then data sets, and finally swaps in a blocking generator to show that a data-set
 * change lands only after the running examples.
 */
package applications.pipes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import weka.classifiers.lazy.AdaptiveIBkTree2;
import weka.classifiers.lazy.LWF;
import weka.classifiers.lazy.SlidingWindowIBk;
import weka.classifiers.lazy.TWF;
import weka.classifiers.rules.ART2;
import weka.core.Instance;
import weka.datagenerators.AdaptiveGenerator;
import weka.datagenerators.GenSINE2;
import weka.datagenerators.GeneratorMeans;
import weka.datagenerators.GeneratorRandom;
import weka.datagenerators.GeneratorRectDist;
import weka.datagenerators.GeneratorRectSwitch;

/** The demonstration in a frame under Xvfb, driven through its controls. */
public class OnLineRuleVisTestTest {

	/**
	 * Every component under the content pane in depth-first order, filled once by collect; find
	 * and button search it in that order.
	 */
	private JFrame frame;
	private final List<Component> components = new ArrayList<Component>();

	/** Ends every worker, also those that other demonstrations in this JVM left waiting. */
	@Before
	@After
	public void stopWorker() throws Exception {
		// Both flags are set before the loop so that a worker that wakes up neither starts another
		// run nor goes on stepping.
		OnLineRuleVisTest.stopAll = true;
		OnLineRuleVisTest.pause = true;
		// breakRun is set again on each poll, and all workers are interrupted, so that a worker
		// caught in a wait or sleep also ends; the loop stops only when no thread has
		// runUntilStopped on its stack.
		await("worker ends", () -> {
			OnLineRuleVisTest.breakRun = true;
			List<Thread> workers = workers();
			workers.forEach(Thread::interrupt);
			return workers.isEmpty();
		});
		// Cleared only after every worker is gone, so that the next worker starts with normal
		// flags.
		OnLineRuleVisTest.stopAll = false;
		OnLineRuleVisTest.breakRun = false;
		if (frame != null) {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	private static List<Thread> workers() {
		List<Thread> workers = new ArrayList<Thread>();
		Thread.getAllStackTraces().forEach((thread, stack) -> {
			for (StackTraceElement frame : stack) {
				// A thread counts once it has runUntilStopped anywhere on its stack; the return
				// leaves the lambda for this thread only.
				if (frame.getClassName().equals(OnLineRuleVisTest.class.getName()) && frame.getMethodName().equals("runUntilStopped")) {
					workers.add(thread);
					return;
				}
			}
		});
		return workers;
	}

	/** True while the worker waits at a pause of runAll. */
	private static boolean workerWaits() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			int i = 0;
			// Skips the frames of java.lang.Object at the top of the stack, such as wait; runAll
			// must be the first frame below them, so a worker that is merely running inside runAll
			// does not count.
			while (i < stack.length && stack[i].getClassName().equals("java.lang.Object")) {
				i++;
			}
			if (i > 0 && i < stack.length && stack[i].getMethodName().equals("runAll")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Polls every 20 ms and fails once 10 seconds have passed without the condition holding.
	 */
	private static void await(String what, Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > deadline) {
				fail("timed out: " + what);
			}
			Thread.sleep(20);
		}
	}

	private void collect(Container container) {
		for (Component c : container.getComponents()) {
			components.add(c);
			if (c instanceof Container) {
				collect((Container) c);
			}
		}
	}

	private <T> T find(Class<T> type, int index) {
		for (Component c : components) {
			// index counts down over matches only, so index 1 is the second component of that type
			// in depth-first order.
			if (type.isInstance(c) && index-- == 0) {
				return type.cast(c);
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	private AbstractButton button(String label) {
		for (Component c : components) {
			if (c instanceof AbstractButton && label.equals(((AbstractButton) c).getText())) {
				return (AbstractButton) c;
			}
		}
		throw new AssertionError("no button " + label);
	}

	private static void onEdt(Runnable action) throws Exception {
		SwingUtilities.invokeAndWait(action);
	}

	private static int stored() {
		return OnLineRuleVisTest.drawData.size();
	}

	/** The worker is back at its pause with 100 cases of a fresh stream of the given kind. */
	private static void awaitRestart(Object before, Class<?> classifier, AdaptiveGenerator fresh) throws Exception {
		// Built from a separately made generator; the stored cases must contain this exact first
		// case, so the fresh generator has to be set up as the demonstration sets up its own.
		String first = Arrays.toString(fresh.getInitData(1).instance(0).toDoubleArray());
		await("restart with " + classifier.getSimpleName() + " on " + fresh.getClass().getSimpleName(), () -> {
			List cases = OnLineRuleVisTest.drawData;
			// A new list object shows that a restart replaced the data; the other checks wait
			// until that restart has trained on its 100 initial points and paused again.
			if (cases == before || cases.size() != 100 || !classifier.isInstance(OnLineRuleVisTest.classifier)
					|| !workerWaits()) {
				return false;
			}
			for (Object instance : cases) {
				if (Arrays.toString(((Instance) instance).toDoubleArray()).equals(first)) {
					return true;
				}
			}
			return false;
		});
		assertTrue(fresh.getClass().isInstance(OnLineRuleVisTest.gen));
	}

	@Test
	public void workerStepsRunsPausesAndRestartsOnEachChoice() throws Exception {
		frame = new JFrame("OnLineRuleVisTest");
		onEdt(() -> {
			// The content pane is sized along with the frame before view builds the controls in
			// it.
			frame.getContentPane().setSize(550, 560);
			frame.setSize(550, 560);
			OnLineRuleVisTest.view(frame.getContentPane());
			frame.setVisible(true);
		});
		collect(frame.getContentPane());
		// By depth-first order, the first combo box is taken as the classifier choice and the
		// second as the data set.
		JComboBox classifiers = find(JComboBox.class, 0);
		JComboBox datasets = find(JComboBox.class, 1);
		JTextField accuracy = find(JTextField.class, 0);

		// trained on 100 initial points, then waiting while paused
		awaitRestart(null, AdaptiveIBkTree2.class, new GeneratorMeans(5, 2, 0.5));
		// While paused, the worker must neither add cases nor replace the list, so the same object
		// is expected after 300 ms.
		Object before = OnLineRuleVisTest.drawData;
		Thread.sleep(300);
		assertSame(before, OnLineRuleVisTest.drawData);
		assertEquals("100.00%", accuracy.getText());

		// Win400 keeps every case, so its count shows the steps taken
		onEdt(() -> classifiers.setSelectedItem("Win400"));
		awaitRestart(before, SlidingWindowIBk.class, new GeneratorMeans(5, 2, 0.5));
		// One step adds five examples, so the count goes from 100 to 105 and then must stay there
		// once the worker waits again.
		onEdt(() -> button("step").doClick()); // five examples, then paused again
		await("one step", () -> stored() == 105);
		await("pause", () -> workerWaits());
		assertEquals(105, stored());
		onEdt(() -> button("pause/resume").doClick());
		await("accuracy shown", () -> !accuracy.getText().equals("100.00%")
				&& accuracy.getText().matches("\\d+\\.\\d\\d%") && stored() > 105);
		// a switch while the stream runs restarts it too

		Object[][] choices = { { "LWF", LWF.class }, { "TWF", TWF.class }, { "RBL-DS", ART2.class },
				{ "IBL-DS", AdaptiveIBkTree2.class } };
		for (Object[] choice : choices) {
			Object old = OnLineRuleVisTest.drawData;
			onEdt(() -> classifiers.setSelectedItem(choice[0]));
			awaitRestart(old, (Class<?>) choice[1], new GeneratorMeans(5, 2, 0.5));
			if (choice[1] == ART2.class) {
				redrawShowsCasesAndRules();
			}
		}

		AdaptiveGenerator[] sets = { new GenSINE2(), new GeneratorRandom(), new GeneratorRectDist(),
				new GeneratorRectSwitch(), new GeneratorMeans(5, 2, 0.5) };
		String[] names = { "Sine2", "Random", "Distrib", "Switch", "Means" };
		// Expected upper bounds of the x and y ranges (minmax[1] and minmax[3]): 1 for the
		// unit-square sets and 100 for the two rectangle sets.
		double[] max = { 1, 1, 100, 100, 1 };
		for (int i = 0; i < sets.length; i++) {
			Object old = OnLineRuleVisTest.drawData;
			String name = names[i];
			onEdt(() -> datasets.setSelectedItem(name));
			// Noise is set to 0.05 before awaitRestart draws its first case, so that the fresh
			// case can match the demonstration's own.
			sets[i].setNoise(0.05);
			awaitRestart(old, AdaptiveIBkTree2.class, sets[i]);
			assertEquals(name, max[i], OnLineRuleVisTest.minmax[1], 0);
			assertEquals(name, max[i], OnLineRuleVisTest.minmax[3], 0);
		}

		// a data-set switch while the stream runs: the running examples still come from the old set
		List<Integer> times = new CopyOnWriteArrayList<Integer>();
		CountDownLatch asked = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		Object old = OnLineRuleVisTest.drawData;
		// Each call records its time, signals the test, and then blocks until released, holding
		// the worker inside an example of the old set.
		OnLineRuleVisTest.gen = new GenSINE2() {
			public Instance generateExample(int time) {
				times.add(time);
				asked.countDown();
				try {
					release.await();
				} catch (InterruptedException e) {
				}
				return super.generateExample(time);
			}
		};
		// breakRun together with notifyAll on the classifier wakes the paused worker so that it
		// restarts on this generator.
		OnLineRuleVisTest.breakRun = true;
		synchronized (OnLineRuleVisTest.classifier) {
			OnLineRuleVisTest.classifier.notifyAll();
		}
		awaitRestart(old, AdaptiveIBkTree2.class, new GenSINE2());
		onEdt(() -> button("pause/resume").doClick());
		// From here the worker is blocked inside generateExample, so the data-set switch below
		// happens mid-run.
		asked.await();
		Object running = OnLineRuleVisTest.drawData;
		onEdt(() -> datasets.setSelectedItem("Distrib"));
		release.countDown();
		awaitRestart(running, AdaptiveIBkTree2.class, new GeneratorRectDist());
		// Exactly times 1 to 5: the running step finished on the replaced generator, and the
		// restart built a new one that records nothing.
		assertEquals(Arrays.asList(1, 2, 3, 4, 5), times);
	}

	/** After the picture is wiped, "redraw" paints every stored case and ART2's rules again. */
	private void redrawShowsCasesAndRules() throws Exception {
		OnLineRuleVisTest.markedData.clear();
		OnLineRuleVisTest.markedRules.clear();
		// A new empty list, so the 100 cases asserted below can only come from what redraw put
		// back.
		OnLineRuleVisTest.drawData = new ArrayList();
		onEdt(() -> OnLineRuleVisTest.draw.clear());
		BufferedImage image = snapshot();
		assertEquals(Color.white.getRGB(), colour(image, 0.5, 0.5));
		onEdt(() -> button("redraw").doClick());
		image = snapshot();
		List cases = OnLineRuleVisTest.drawData;
		assertEquals(100, cases.size());
		int hits = 0;
		for (Object o : cases) {
			Instance instance = (Instance) o;
			Color expected = OnLineRuleVisTest.cols[(int) instance.classValue()];
			hits += colour(image, instance.value(1), instance.value(2)) == expected.getRGB() ? 1 : 0;
		}
		// 80 of 100 allows for cases whose pixels are painted over by others or by rules.
		assertTrue(hits + " of 100 cases shown", hits >= 80);
		List rules = OnLineRuleVisTest.ruleData;
		assertFalse(rules.isEmpty());
		// Its pixel at (last[0], last[3]) must carry the colour of the class index held in
		// last[4].
		double[] last = (double[]) rules.get(rules.size() - 1); // drawn last, its corner shows its class
		assertEquals(OnLineRuleVisTest.cols[(int) last[4]].getRGB(), colour(image, last[0], last[3]));
	}

	/** The canvas as it paints itself. */
	private static BufferedImage snapshot() throws Exception {
		// TYPE_INT_RGB compares with Color.getRGB, since getRGB returns the opaque ARGB value for
		// both.
		BufferedImage image = new BufferedImage(OnLineRuleVisTest.draw.getWidth(), OnLineRuleVisTest.draw.getHeight(),
				BufferedImage.TYPE_INT_RGB);
		onEdt(() -> OnLineRuleVisTest.draw.paint(image.getGraphics()));
		return image;
	}

	/** The pixel of a point, mapped as DrawField2D maps it. */
	private static int colour(BufferedImage image, double x, double y) {
		double[] m = OnLineRuleVisTest.minmax;
		int inX = image.getWidth() - 1;
		int inY = image.getHeight() - 1;
		// Rounds to the nearest pixel; for example, a width of 550 gives inX 549, and x = 0.5 on
		// [0, 1] gives (int) (274.5 + 0.5) = 275.
		int px = (int) (inX * (x - m[0]) / (m[1] - m[0]) + 0.5);
		// Subtracting from inY flips the axis, so the smallest y lands on the bottom row.
		int py = inY - (int) (inY * (y - m[2]) / (m[3] - m[2]) + 0.5);
		return image.getRGB(px, py);
	}
}
