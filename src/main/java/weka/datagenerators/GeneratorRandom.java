/*
 * Generates a stream of uniform random points whose binary label ignores the features. The label
 * is drawn at random, with probability p for label 0, and p drifts back and forth across [0,1].
 * update moves p by diff and prints it to standard output at intervals, and generate draws the
 * features and the label from the same random stream. generateExample runs update before generate
 * on every call, time 0 included, and reset restores the seeds, p and the drift step.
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

public class GeneratorRandom extends AdaptiveGenerator {
  Random ran = new Random(117);

  Random ranData = new Random(3757431);

  public int dimension = 2;

  public boolean init = false;

  public double speed = 50;

  public double p = 0.5;

  public double diff;

  public Instances header;

  public GeneratorRandom() {
    super();
    reset();
  }

  public GeneratorRandom(int dimension) {
    super();
    this.dimension = dimension;
    reset();
  }

  public int getNumClasses() {
    return 2;
  }

  public void reset() {
    ran = new Random(117);
    ranData = new Random(3757431);
    p = 0.5;
    // With speed 50 the step is 0.0005, so p goes from 0.5 to 1 in about 1000 updates.
    diff = 0.00001 * speed;
    init = true;
    header = new Instances("ContData", getAttsInfo(), 0);
    header.setClassIndex(dimension + 1);
  }

  public boolean isInitialised() {
    return init;
  }

  public void update() {
    p += diff;
    // Leaving [0,1] reverses the direction and undoes the step, so p returns to its previous value
    // and then moves back.
    if (p > 1 || p < 0) {
      diff = -diff;
      p += diff;
    }
    // lastTime is the time of the last generated example. The increment stops a second update
    // before the next generate from printing again.
    if (lastTime % 10 == 0) {
      System.out.println(p);
      lastTime++;
    }
  }

  public int lastTime = 0;

  protected Instance generate(int time) {
    Instance inst;
    double[] dx = new double[dimension + 2];
    dx[0] = time;
    // random data corresponding to attributevalues
    for (int i = 0; i < dimension; i++) {
      dx[i + 1] = ranData.nextDouble();
    }
    inst = new Instance(1, dx);

    inst.setDataset(header);
    inst.setClassValue(getNoiseLabel(inst));
    lastTime = time;
    return inst;
  }

  public int getLabel(Instance inst) {
    // Reads from ranData, the same stream as the features, so the number of features changes which
    // draws become labels. P(label 0) = p; with p = 0.7, a draw of 0.8 gives label 1.
    if (ranData.nextDouble() >= p) {

      return 1;
    } else {
      return 0;
    }
  }

  /**
   * Adds no extra noise; the label is already random.
   */
  public int getNoiseLabel(Instance inst) {
    return getLabel(inst);
  }

  public Instances getInitData(int numInst) {
    Instances data = new Instances("ContData", getAttsInfo(), numInst);

    for (int k = 0; k < numInst; k++) {
      // Initial rows are drawn at the current p, and getInitData itself never calls update.
      data.add(generate(0));
    }
    data.setClassIndex(dimension + 1);
    return data;
  }
  double sum = 0;
  double c=0;
  public Instance generateExample(int time) {
    // generate Instance according to generator
    update();
    return generate(time);
  }

  protected FastVector getAttsInfo() {
    FastVector atts = new FastVector(dimension + 2);
    Properties prop = new Properties();
    prop.setProperty("range", "[0,inf]");
    Attribute a = new Attribute("Time", new ProtectedProperties(prop));
    atts.addElement(a);
    for (int i = 0; i < dimension; i++) {
      prop.setProperty("range", "[" + getMinimum(i) + "," + getMaximum(i) + "]");
      a = new Attribute("X" + (i + 1) + "-val", new ProtectedProperties(prop));
      atts.addElement(a);
    }
    FastVector classValues = new FastVector(2);
    classValues.addElement("out");
    classValues.addElement("in");
    a = new Attribute("class", classValues);
    atts.addElement(a);
    return atts;
  }

  public List producedata() {
    List data = new ArrayList(5000);
    for (int i = 0; i < 200; i++) {
      data.add(generate(0));
    }
    for (int i = 1; i < 2000; i++) {
      update();
      data.add(generate(i));
    }
    return data;
  }

  public double getMinimum(int att) {
    return 0;
  }

  public double getMaximum(int att) {
    return 1;
  }

  public void output(List data, PrintStream out) {
    for (Iterator iter = data.iterator(); iter.hasNext();) {
      double[] datapoint = ((Instance) iter.next()).toDoubleArray();
      for (int j = 0; j < datapoint.length; j++) {
        out.print(datapoint[j]);
        if (j + 1 < datapoint.length) {
          out.print(", ");
        }
      }
      out.println();
    }
  }

	@Override
	public Instances defineDataFormat() {
		return header;
	}

	@Override
	public Instance generateExample() {
		return null;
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

}
