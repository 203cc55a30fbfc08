/*
 * Generates a two-feature stream in the unit square, labelled by a sine curve, where the labels of
 * the two sides swap every speed timed examples. For positive times, generateExample calls update
 * before generate. update checks count against speed, and generate draws the point, labels it
 * through getNoiseLabel and advances count for non-zero times. Fixed seeds in reset make each
 * reset replay the same sequence for the same calls, and time-0 rows from getInitData never
 * advance count or move the concept.
 */
package weka.datagenerators;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.ProtectedProperties;

public class GenSINE2 extends AdaptiveGenerator {

  Random ran = new Random(17363421);

  Random ranData = new Random(355346237);

  Random ranModell = new Random(293546957);

  public int dimension = 2;

  public boolean init = false;

  /**
   * Starts at 1 and advances only for timed examples, so on the k-th timed call to
   * generateExample, update sees count == k and the swap lands on examples 1000, 2000 and so on.
   */
  public long count = 1;

  public GenSINE2() {
    reset();
  }

  public boolean isInitialised() {
    return init;
  }

  public void reset() {
    ran = new Random(17363421);
    ranData = new Random(355346237);
    ranModell = new Random(293546957);
    count = 1;
    model = 0;
    init = true;
    // Drift step scaled by speed: with speed 1000 this is 0.2. No method reads delta.
    delta = 0.0002 * speed;
    header = new Instances("SINE2", getAttsInfo(), 0);
    // The class is the fourth column: time, x, y, class.
    header.setClassIndex(3);

  }

  /**
   * Swaps the class labels every {@code speed} examples.
   */
  public void update() {
    if (count % speed == 0) {
      // model is the label for points below the curve, so flipping it swaps the labels of both
      // regions at once.
      model = 1 - model;
    }
  }

  public double dist(double[] x, double[] c) {
    double dist = 0;
    double diff;
    for (int i = 0; i < dimension; i++) {
      // x[0] holds the time, so features start at index 1 while the centre c starts at index 0.
      diff = x[i + 1] - c[i];
      dist += diff * diff;
    }
    dist = Math.sqrt(dist);
    return (dist);
  }

  public int getNumClasses() {
    return 2;
  }

  /**
   * 
   * @param time
   *          time
   */
  protected Instance generate(int time) {

    Instance inst;
    // Slots are time, x, y and class. The class slot stays 0 until setClassValue, which needs the
    // header attached first to know the class index.
    double[] dx = new double[dimension + 2];
    dx[0] = time;

    // random data corresponding to attributevalues
    dx[1] = ranData.nextDouble();
    dx[2] = ranData.nextDouble();

    inst = new Instance(1, dx);
    inst.setDataset(header);

    // set class
    inst.setClassValue(getNoiseLabel(inst));
    if (time != 0)
      count++;
    return inst;
  }

  protected int model = 0;

  protected double delta = 0.0001;

  protected int speed = 1000;

  /**
   * The label flips for points on or above the sine curve.
   */
  public int getLabel(Instance inst) {

    int classValue = model;
    double[] x = inst.toDoubleArray();

    // The boundary y = 0.5 + 0.3 sin(3πx) stays within [0.2, 0.8]. Example: x = 1/6 gives b = 0.8,
    // so y = 0.9 lies above it and, with model 0, gets label 1 ("in").
    double b = 0.5 + 0.3 * Math.sin(3 * Math.PI * x[1]);
    if (x[2] >= b)
      classValue = 1 - classValue;
    return classValue;
  }

  /**
   * Labels the example, flipping the label with probability {@code noise}.
   */
  public int getNoiseLabel(Instance inst) {
    int classValue = getLabel(inst);

    // derive label with noise
    if (ran.nextDouble() < noise)
      classValue = 1 - classValue;

    return (classValue);
  }

  public Instances getInitData(int numInst) {
    Instances data = new Instances("ContData", getAttsInfo(), numInst);

    for (int k = 0; k < numInst; k++) {
      // Time 0 leaves count and model unchanged, so all initial rows share the current concept.
      data.add(generate(0));
    }
    data.setClassIndex(3);
    return data;
  }

  public Instance generateExample(int time) {
    // generate Instance according to generator
    if (time > 0)
      update();
    Instance inst = generate(time);
    // assign header information to instance i.e. for setClassIndex..
    inst.setDataset(header);
    return inst;
  }

  protected Instances header;

  protected FastVector getAttsInfo() {

    FastVector atts = new FastVector(4);

    Properties prop = new Properties();
    prop.setProperty("range", "[0,inf]");
    Attribute a = new Attribute("Time", new ProtectedProperties(prop));
    atts.addElement(a);
    prop.setProperty("range", "[" + getMinimum(0) + "," + getMaximum(0) + "]");
    a = new Attribute("X-val", new ProtectedProperties(prop));
    atts.addElement(a);
    prop.setProperty("range", "[" + getMinimum(1) + "," + getMaximum(1) + "]");
    a = new Attribute("Y-val", new ProtectedProperties(prop));
    atts.addElement(a);
    FastVector classValues = new FastVector(2);
    classValues.addElement("out");
    classValues.addElement("in");
    a = new Attribute("class", classValues);
    atts.addElement(a);
    return atts;
  }

  public List producedata() {
    List data = new ArrayList(5000);
    // Produces 200 undrifted rows, then times 1 to 1999 with an update before each, 2199 rows in
    // all.
    for (int i = 0; i < 200; i++) {
      data.add(generate(0));
    }
    for (int i = 1; i < 2000; i++) {
      update();
      data.add(generate(i));
    }
    return data;
  }

  public void output(List data, PrintStream out) {
    for (Iterator iter = data.iterator(); iter.hasNext();) {
      double[] datapoint = ((Instance) iter.next()).toDoubleArray();
      // Prints every column, including time and the class index, comma-separated, one instance per
      // line.
      for (int j = 0; j < datapoint.length; j++) {
        out.print(datapoint[j]);
        if (j + 1 < datapoint.length) {
          out.print(", ");
        }
      }
      out.println();
    }
  }

  public double getMinimum(int att) {
    return 0;
  }

  public double getMaximum(int att) {
    return 1;
  }

	@Override
	public Instances defineDataFormat() {
		return header;
	}

	@Override
	public Instance generateExample() {
		return generateExample(0);
	}

	@Override
	public Instances generateExamples() {
		return header;
	}

	@Override
	public String generateFinished() {
		return "";
	}

	@Override
	public boolean getSingleModeFlag() {
		return true;
	}
}
