/*
 * Shows a small window with a combo box and starts the chosen demonstration on its own new thread:
 * the fuzzy clustering entry runs FuzzyChange and the classification entry runs OnLineRuleVisTest.
 */
package applications;

import applications.pipes.FuzzyChange;
import applications.pipes.OnLineRuleVisTest;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JFrame;

public class StartApplication{
	
	public static void main(String[] args) {
		
		JFrame jframe = new JFrame("Demonstrations: Data Stream Algorithms");	
		
		Container container = jframe.getContentPane();
		container.setLayout(new BorderLayout());
		
		// Items 0 and 1 are placeholders that match no branch below, so picking them starts
		// nothing.
		final String[] vals = new String[]{
				"Please select:", 
				"------------", 
				"FuzzyClustering", 
				"Instance-based Classification"
				};
		
		
		// A combobox to choose different applications
		final JComboBox box = new JComboBox(vals);
		box.addItemListener(new ItemListener() {

			public void itemStateChanged(ItemEvent e) {
				
				// Changing the choice also fires DESELECTED for the old item, which would
				// otherwise start that demonstration again.
				if(e.getStateChange() != ItemEvent.SELECTED) return;
				
				Object item = e.getItem();				
								
				// Start application
				if(item.equals(vals[2])) new Thread(new FuzzyChange()).start();
				// Start application
				else if(item.equals(vals[3])) new Thread(new OnLineRuleVisTest()).start();
			}
		});
		
		

		container.add(box, BorderLayout.CENTER);
		
		
		jframe.pack();
		jframe.setVisible(true);		
	}
}
