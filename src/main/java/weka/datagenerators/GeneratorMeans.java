/*
 * Generates a multi-class stream where each class owns a centre in the unit cube. Each random
 * point takes the class of the nearest centre by Manhattan distance, with some labels swapped for
 * noise. reset places the centres and the drift steps for each coordinate from fixed formulas and
 * reseeds both random streams. update moves every centre by its step, bouncing at the cube walls.
 * Positive times in generateExample run update before generate, while time 0 and getInitData leave
 * the centres still.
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

/**
 * Contdatagenerator: extended RandomDatagenerator - continuous Attributes
 * mutliclass different speeds for different means of cluster
 * 
 */

public class GeneratorMeans extends AdaptiveGenerator {

  protected int classCount = 4;

  protected int dimension = 4;

  protected double[][] means; // cluster centre of each class

  /**
   * Drift added to means on each update, per class and per coordinate. Its sign flips when the
   * centre leaves [0,1].
   */
  protected double[][] diff;

  protected boolean init = false;

  public double speed = 10;

  protected Random ranData;

  protected Random ran;

  public GeneratorMeans(int classCount, int dimension, double speed) {
    super();
    this.classCount = classCount;
    this.dimension = dimension;
    this.speed = speed;
    reset();
  }

  public boolean isInitialised() {
    return init;
  }

  public void reset() {
    ranData = new Random(276948523);
    ran = new Random(377978827);

    means = new double[classCount][dimension];
    diff = new double[classCount][dimension];

    // create initial means and their drift steps
    for (int i = 0; i < classCount; i++) {
      for (int j = 0; j < dimension; j++) {
        // Taking the fractional part spreads the start values over [0,1). Example i = 0, j = 0: 5
        // / 6.7 ≈ 0.746, so that centre coordinate starts at 0.746.
        double meanBase = (2 * i + 3 * j + 5) / 6.7;
        means[i][j] = meanBase - (int) meanBase;
        double stepBase = (3 * i + 2 * j + 4) / 6.7;
        // The fraction minus 0.5 lies in [-0.5, 0.5) and is scaled by 0.001 * speed. Example i =
        // 0, j = 0, speed 10: 4 / 6.7 ≈ 0.597, giving 0.097 * 0.01 ≈ 0.00097 per update.
        diff[i][j] = (stepBase - (int) stepBase - 0.5) * 0.001 * speed;
      }
    }

    header = new Instances("Means", getAttsInfo(), 0);
    header.setClassIndex(dimension + 1);
    init = true;
  }

  public Instances getInitData(int numInst) {
    Instances data = new Instances("ContData", getAttsInfo(), numInst);
    for (int k = 0; k < numInst; k++) {
      data.add(generate(0));
    }
    data.setClassIndex(dimension + 1);
    return data;
  }

  public void update() {
    for (int i = 0; i < classCount; i++) {
      for (int j = 0; j < dimension; j++) {
        means[i][j] += diff[i][j];
        // The centre moves first and the check follows, so a coordinate may sit slightly past 0 or
        // 1 for one step before the reversed step brings it back.
        if (means[i][j] > 1)
          diff[i][j] = -Math.abs(diff[i][j]);
        if (means[i][j] < 0)
          diff[i][j] = Math.abs(diff[i][j]);
      }
    }
  }

  protected Instance generate(int time) {
    Instance inst;
    double[] dx = new double[dimension + 2];
    dx[0] = time;

    // random data corresponding to attributevalues
    for (int i = 0; i < dimension; i++) {
      dx[i + 1] = ranData.nextDouble();
    }
    
    inst = new Instance(1, dx);
    // The header must be attached before setClassValue so the class index (dimension + 1) is
    // known.
    inst.setDataset(header);

    // set class
    inst.setClassValue(getNoiseLabel(inst));
    return inst;
  }

  public int getLabel(Instance inst) {
    int classValue = -1;

    double dist = Double.MAX_VALUE;

    // check distance to all cluster centres
    for (int i = 0; i < classCount; i++) {

      double centreDist = dist(inst.toDoubleArray(), means[i]);

      // Strict less-than keeps the lowest class index on ties.
      if (centreDist < dist) {
        dist = centreDist;
        classValue = i;
      }
    }
    return classValue;
  }

  /**
   * Labels the example randomly with "noise" % noise. Derives the label from
   * the nearest cluster.
   */
  public int getNoiseLabel(Instance inst) {
    // Noise always moves to a different class: adding 1 plus a draw in [0, classCount - 2], modulo
    // classCount, never returns the original label. Example: classCount 4, label 2, draw 1 gives
    // (2 + 1 + 1) % 4 = 0.
    int classValue = getLabel(inst);

    // derive label with noise
    if (ran.nextDouble() < noise)
      classValue = (classValue + 1 + ran.nextInt(classCount - 1)) % classCount;

    return (classValue);
  }

  public double dist(double[] x, double[] c) {
    double dist = 0;
    for (int i = 0; i < dimension; i++) {
      // Manhattan distance. Features start at x[1] because x[0] holds the time.
      dist = Math.abs(x[i + 1] - c[i]) + dist;
    }
    return (dist);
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

    FastVector atts = new FastVector(dimension + 2);

    Properties prop = new Properties();
    prop.setProperty("range", "[0,inf]");
    atts.addElement(new Attribute("Time", new ProtectedProperties(prop)));

    for (int i = 0; i < dimension; i++) {
      prop.setProperty("range", "[" + getMinimum(i) + "," + getMaximum(i) + "]");
      atts.addElement(new Attribute("X" + (i + 1) + "-val", new ProtectedProperties(
          prop)));
    }
    FastVector classValues = new FastVector(2);
    // One nominal value per class, named Class 1 to Class classCount, so label i maps to value
    // index i.
    for (int i = 0; i < classCount; i++) {
      classValues.addElement("Class " + (i + 1));
    }
    atts.addElement(new Attribute("class", classValues));
    return atts;
  }

  public int getNumClasses() {
    return classCount;
  }

  public List producedata() {
    List data = new ArrayList(5000);
    // Produces 200 rows at time 0 with fixed centres, then 1999 rows, each after one update.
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
