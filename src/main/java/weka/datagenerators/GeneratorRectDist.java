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
 * 
 * Moving rectangle:
 * 
 * - continuous attributes - only two classes - data from range [0,100]
 * 
 * Distribution is the same, only the position in the attribute space changes
 * 
 */

public class GeneratorRectDist extends AdaptiveGenerator {

  Random ran = new Random(17363421);

  Random ranData = new Random(355346237);

  Random ranModell = new Random(293546957);

  protected Instances header;

  /**
   * AttributeDimension
   */
  public int dimension = 2;

  public boolean init = false;

  public GeneratorRectDist() {
    super();
    reset();
  }

  public void reset() {
    ran = new Random(17363421);
    ranData = new Random(355346237);
    ranModell = new Random(293546957);
    count = 0;
    mode = 0;
    header = new Instances("Means", getAttsInfo(), 0);
    header.setClassIndex(dimension + 1);
    init = true;
  }

  public boolean isInitialised() {
    return init;
  }

  public long count = 0;

  public int mode = 0;

  /**
   * Moves the rectangle to the next quadrant every 1000 examples.
   */
  public void update() {

    // Moves when count is a multiple of 1000, including at count 0, so the first drifting example
    // already starts in mode 1.
    if (count % 1000 == 0) {
      // Cycles mode 0, 1, 2, 3 and back to 0.
      mode = (++mode) % 4;
    }
  }

  public double dist(double[] x, double[] c) {
    double dist = 0;
    double diff;
    for (int i = 0; i < dimension; i++) {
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
   * @param time time
   */
  protected Instance generate(int time) {

    Instance inst;
    // Time-0 examples cover the whole [0,100] square and leave count untouched.
    if (time == 0) {
      double[] dx = new double[dimension + 2];
      dx[0] = time;

      // random data corresponding to attributevalues
        dx[1] = ranData.nextDouble()*100;
        dx[2] = ranData.nextDouble()*100;
    
      inst = new Instance(1, dx);
      inst.setDataset(header);

      // set class
      inst.setClassValue(getNoiseLabel(inst));

      return inst;
    } else {
     count++;
      double[] dx = new double[dimension + 2];
      dx[0] = time;
      // random data corresponding to attributevalues
      dx[1] = ranData.nextDouble()*50;
      dx[2] = ranData.nextDouble()*50;

      if(mode==1||mode==2)
        dx[1] +=50;
      if(mode>1)
        dx[2] += 50;
      inst = new Instance(1, dx);
      inst.setDataset(header);

      // set class
      inst.setClassValue(getNoiseLabel(inst));

      return inst;
    }
  }

  public int getLabel(Instance inst) {

    double[] x = inst.toDoubleArray();

    int classValue = 0;
   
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
      data.add(generate(0));
    }
    // Fixed class index 3 matches the two attribute layout; it does not follow dimension.
    data.setClassIndex(3);
    return data;
  }

  public Instance generateExample(int time) {
    // generate Instance according to generator
    if (time > 0)
      update();
    // update runs before count is incremented, so the quadrant switch takes effect on the example
    // generated right after count hits a multiple of 1000.
    return generate(time);
  }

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

  /**
   * produce a list of 200 initial and 1999 drifting instances
   * 
   * @return List containing the generated instances
   */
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

  public double getMinimum(int att) {
    return 0;
  }

  /**
   * All attributes share the range [0,100], matching the scaled random values.
   */
  public double getMaximum(int att) {
    return 100;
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
