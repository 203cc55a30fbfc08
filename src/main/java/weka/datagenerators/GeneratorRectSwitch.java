package weka.datagenerators;

import weka.core.Instance;

/**
 * 
 * Switching rectangle:
 * 
 * - continuous attributes - only two classes - data from range [0,100]
 * 
 * The data stays spread over the whole square, only the concept switches: the two class labels
 * swap every 1000 drifting examples. Where GeneratorRectDist moves the data from quadrant to
 * quadrant, this keeps its header, labels, noise and initial data and switches the labels.
 * 
 */

public class GeneratorRectSwitch extends GeneratorRectDist {

  /**
   * mode 0 is the first concept, 1 the swapped one: examples 1 to 1000 get the first, 1001 to
   * 2000 the swapped one, and so on. Derived from count, which only drifting examples advance.
   */
  public void update() {
    // count 0..999 gives mode 0, 1000..1999 gives mode 1, and so on.
    mode = (int) (count / 1000 % 2);
  }

  /**
   * Every example lies anywhere in the [0,100] square, as GeneratorRectDist's time-0 examples.
   *
   * @param time time
   */
  protected Instance generate(int time) {
    // Time 0 makes the parent draw from the whole square. Attribute 0 then receives the real time.
    Instance inst = super.generate(0);
    inst.setValue(0, time);
    // Initial data (time 0) does not advance count, so it never moves the concept.
    if (time != 0)
      count++;
    return inst;
  }

  public int getLabel(Instance inst) {
    int classValue = super.getLabel(inst);
    // With class values 0 and 1 only, 1 - c swaps them.
    return mode == 1 ? 1 - classValue : classValue;
  }
}
