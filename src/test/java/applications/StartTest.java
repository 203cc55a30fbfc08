package applications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import applications.pipes.OnLineRuleVisTest;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.ScrollPane;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * The two starts: StartApplet in AppletHost with each value of "application", and the combo box
 * of StartApplication. Frames are disposed, never closed, since closing FuzzyChange's window
 * calls System.exit; the demonstration threads go on in the background.
 */
public class StartTest {

	@After
	public void disposeFrames() {
		// Runs after each test, so windows() never counts frames of an earlier test.
		for (Frame frame : Frame.getFrames())
			frame.dispose();
	}

	/** FuzzyChange: the split pane takes the applet's size; its cluster view has 9 stream rows. */
	@Test
	public void appletFuzzyChange() {
		JSplitPane split = find(host("FuzzyChange"), JSplitPane.class).get(0);
		// 800 by 600 is the size host() gives the applet.
		assertEquals(new Dimension(800, 600), split.getSize());
		assertEquals(9, clusterRows(split));
	}

	/** FuzzyChange2: the 20-stream demonstration. */
	@Test
	public void appletFuzzyChange2() {
		assertEquals(20, clusterRows(find(host("FuzzyChange2"), JSplitPane.class).get(0)));
	}

	/** OnlineClassifier: the canvas takes the applet's width and its height less the controls. */
	@Test
	public void appletOnlineClassifier() {
		StartApplet applet = host("OnlineClassifier");
		assertTrue(SwingUtilities.isDescendingFrom(OnLineRuleVisTest.draw, applet));
		// The height is 600 less 50 pixels of controls.
		assertEquals(new Dimension(800, 550), OnLineRuleVisTest.draw.getSize());
		assertEquals("IBL-DS", find(applet, JComboBox.class).get(0).getItemAt(0));
	}

	/**
	 * "Please select:" and the separator start nothing; each demonstration entry starts its own
	 * window once (a change of selection fires DESELECTED for the old entry too).
	 */
	@Test
	public void applicationComboStartsDemonstrations() throws Exception {
		StartApplication.main(new String[0]);
		Frame main = window("Demonstrations: Data Stream Algorithms", 1);
		JComboBox box = find(main, JComboBox.class).get(0);
		// Selecting 1, then 0 and 2, fires DESELECTED for the earlier entries. Only entry 1's
		// selection may start a window.
		for (int index : new int[] { 1, 0, 2 })
			SwingUtilities.invokeAndWait(() -> box.setSelectedIndex(index));
		window("Control", 1);
		SwingUtilities.invokeAndWait(() -> box.setSelectedIndex(3));
		window("Demonstration: Online Classification", 1);
		// Gives late starts time to show before the counts must be exactly one.
		Thread.sleep(500);
		assertEquals(1, windows("Control").size());
		assertEquals(1, windows("Demonstration: Online Classification").size());
	}

	private static StartApplet host(String application) {
		StartApplet applet = new StartApplet();
		AppletHost.host(applet, application, new Frame(application), 800, 600);
		return applet;
	}

	/** Rows of the cluster view (left of the split): 25 pixels each, a header row, 10 pixels more. */
	private static int clusterRows(JSplitPane split) {
		ScrollPane view = find((Container) split.getLeftComponent(), ScrollPane.class).get(0);
		// Example: a preferred height of 260 gives (260 - 10) / 25 - 1 = 9 rows.
		return (view.getComponent(0).getPreferredSize().height - 10) / 25 - 1;
	}

	/** Waits up to 20 seconds for count shown frames with this title. */
	private static Frame window(String title, int count) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 20000;
		// Polls every 50 ms. At the deadline the assertion reports the count found.
		while (windows(title).size() < count && System.currentTimeMillis() < deadline)
			Thread.sleep(50);
		assertEquals(title, count, windows(title).size());
		return windows(title).get(0);
	}

	private static List<Frame> windows(String title) {
		List<Frame> found = new ArrayList<>();
		for (Frame frame : Frame.getFrames())
			if (frame.isShowing() && frame.getTitle().equals(title))
				found.add(frame);
		return found;
	}

	private static <T> List<T> find(Container container, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component component : container.getComponents()) {
			if (type.isInstance(component))
				found.add(type.cast(component));
			// Depth-first in component order, so get(0) is the first match in that order.
			if (component instanceof Container)
				found.addAll(find((Container) component, type));
		}
		return found;
	}
}
