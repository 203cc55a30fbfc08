package applications;

import applications.pipes.FuzzyChange;
import applications.pipes.OnLineRuleVisTest;

import java.applet.Applet;

/**
 * This applet starts one of the implemented data stream applications /
 * pipelines, chosen by the applet parameter "application".
 */
public class StartApplet extends Applet {
	
	/**
	 * Reads the applet size before removeAll so the chosen pipeline can lay itself out in the area
	 * the page gave the applet.
	 */
	@Override
	public void init() {
		int width = this.getWidth();
		int height = this.getHeight();
		
		this.removeAll();			
		String s = this.getParameter("application");
		
		// Throws if the "application" parameter is missing; an unknown value leaves the applet
		// empty.
		if(s.equals("FuzzyChange"))
			FuzzyChange.test(3, this, width, height);
		else if(s.equals("FuzzyChange2"))
			FuzzyChange.testAll(this, width, height);
		else if(s.equals("OnlineClassifier"))
			OnLineRuleVisTest.view(this);
	}
	
	@Override
	public void start() {
	}
}
