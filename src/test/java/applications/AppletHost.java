package applications;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

/**
 * Does an applet host's part for StartApplet, as a browser would: puts the applet into a frame
 * of the given size, hands it the parameter "application" and calls init() and start().
 * Usage: AppletHost FuzzyChange|FuzzyChange2|OnlineClassifier [width height]
 */
public class AppletHost implements AppletStub {

	private final String application;

	public AppletHost(String application) {
		this.application = application;
	}

	public static void main(String[] args) {
		// The size is read only when both width and height follow the name, e.g. "FuzzyChange 640
		// 480". With one number the defaults 800 by 600 hold.
		int width = args.length > 2 ? Integer.parseInt(args[1]) : 800;
		int height = args.length > 2 ? Integer.parseInt(args[2]) : 600;
		// args[0] is required. Without it this throws ArrayIndexOutOfBoundsException.
		Frame frame = new Frame("StartApplet: " + args[0]);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// Ends the JVM, including the demonstration threads.
				System.exit(0);
			}
		});
		host(new StartApplet(), args[0], frame, width, height);
	}

	/**
	 * Gives the applet its size in the frame before showing it (a frame resized after showing
	 * may still have its old size when init() reads it), then inits, shows and starts it.
	 */
	public static void host(StartApplet applet, String application, Frame frame, int width, int height) {
		applet.setStub(new AppletHost(application));
		// Together with pack, the preferred size gives the applet its final size before init reads
		// it.
		applet.setPreferredSize(new Dimension(width, height));
		frame.add(applet);
		frame.pack();
		applet.init();
		// Lays out what init added before the frame shows.
		applet.validate();
		frame.setVisible(true);
		applet.start();
	}

	public String getParameter(String name) {
		// "application" is the only parameter; any other name gives null.
		return name.equals("application") ? application : null;
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		// No document, code base or context exists, so the applet must not need them.
		return null;
	}

	public URL getCodeBase() {
		return null;
	}

	public AppletContext getAppletContext() {
		return null;
	}

	/**
	 * The frame fixes the size, so resize requests are ignored.
	 */
	public void appletResize(int width, int height) {
	}
}
