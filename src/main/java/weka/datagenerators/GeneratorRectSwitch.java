package weka.datagenerators;

import java.util.Properties;
import java.util.Random;

import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.ProtectedProperties;

/**
 * 
 * Switching rectangle:
 * 
 * - continuous attributes - only two classes - data from range [0,100]
 * 
 * The data stays spread over the whole square, only the concept switches: the two class labels
 * swap every 1000 drifting examples. Sibling of GeneratorRectDist, which moves the data instead.
 * 
 */

public class GeneratorRectSwitch extends AdaptiveGenerator {

  Random ran = new Random(17363421);

  Random ranData = new Random(355346237);

  protected Instances header;

  /**
   * Number of drifting (time &gt; 0) examples generated so far.
   */
  public long count = 0;

  /**
   * 0 for the first concept, 1 for the swapped one.
   */
  protected int model = 0;

  public GeneratorRectSwitch() {
    super();
    reset();
  }

  /**
   * Restores the seeds and the unswitched concept, so the stream starts afresh.
   */
  public void reset() {
    ran = new Random(17363421);
    ranData = new Random(355346237);
    count = 0;
    model = 0;
    header = new Instances("RectSwitch", getAttsInfo(), 0);
    header.setClassIndex(3);
  }

  /**
   * Swaps the class labels every 1000 drifting examples: examples 1 to 1000 get the first
   * concept, 1001 to 2000 the swapped one, and so on. Derived from count, so calls without a new
   * drifting example (time 0) change nothing.
   */
  public void update() {
    model = (int) (count / 1000 % 2);
  }

  /**
   *
   * @param att time
   */
  protected Instance generate(int att) {
    double[] dx = new double[4];
    dx[0] = att;

    // random data over the whole [0,100] square
    dx[1] = ranData.nextDouble() * 100;
    dx[2] = ranData.nextDouble() * 100;

    Instance inst = new Instance(1, dx);
    inst.setDataset(header);

    // set class
    inst.setClassValue(getNoiseLabel(inst));
    // Time-0 examples are initial data and must not move the switch forward.
    if (att != 0)
      count++;
    return inst;
  }

  public int getLabel(Instance inst) {

    double[] x = inst.toDoubleArray();

    int classValue = model;

    // the class flips from quadrant to quadrant of the [0,100] square
    if(x[1] >= 50) classValue = 1 - classValue;
    if(x[2] >= 50) classValue = 1 - classValue;

    return classValue;
  }

  /**
   * Labels the example, flipping the label with probability {@code noise}.
   */
  public int getNoiseLabel(Instance inst) {
    int classValue = getLabel(inst);

    // derive label with noise
    if (ran.nextDouble() < noise)
      classValue = (classValue + 1) % 2;

    return (classValue);
  }

  /**
   * generates a set of labelled random instances used for initialising the
   * classifier (e.g. initial training instances used as first model)
   *  
   */
  public Instances getInitData(int numInst) {
    Instances data = new Instances("ContData", getAttsInfo(), numInst);

    for (int k = 0; k < numInst; k++) {
      Instance init = generate(0);
      data.add(init);
    }
    data.setClassIndex(3);
    return data;
  }

  public Instance generateExample(int att) {
    // generate Instance according to generator
    update();
    Instance inst = generate(att);
    return inst;
  }

  protected FastVector getAttsInfo() {
    FastVector atts = new FastVector(4);
    Properties prop = new Properties();
    prop.setProperty("range", "[0,inf]");
    Attribute a = new Attribute("Time", new ProtectedProperties(prop));
    atts.addElement(a);
    prop.setProperty("range", "[0,100]");
    a = new Attribute("X-val", new ProtectedProperties(prop));
    atts.addElement(a);
    a = new Attribute("Y-val", new ProtectedProperties(prop));
    atts.addElement(a);
    FastVector classValues = new FastVector(2);
    classValues.addElement("out");
    classValues.addElement("in");
    a = new Attribute("class", classValues);
    atts.addElement(a);
    return atts;
  }

	@Override
	public Instances defineDataFormat() {
		return header;
	}

	@Override
	public Instances generateExamples() {
		return null;
	}

	@Override
	public String generateFinished() {
		return null;
	}

	@Override
	public boolean getSingleModeFlag() {
		return false;
	}

	@Override
	public Instance generateExample() {
		return generateExample(0);
	}
}
