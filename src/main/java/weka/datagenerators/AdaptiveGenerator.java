/*
 * Defines the contract for drifting stream generators. Subclasses supply a fixed header, a
 * generator for single examples keyed by a time step, and an update step that moves the concept.
 * Time 0 is used for initial, undrifted data and positive times for the stream. The two driver
 * methods here turn their calls into those time values.
 */
package weka.datagenerators;

import weka.core.Instance;
import weka.core.Instances;

/**
 * Base class for stream generators whose target concept changes over time.
 */
public abstract class AdaptiveGenerator extends ClassificationGenerator {

  public AdaptiveGenerator() {
    super();
  }

  public double noise = 0.05;

  public void setNoise(double d) {
    noise = d;
  }

  public double getNoise() {
    return noise;
  }

  public int timeIndex = 0;

  public abstract Instances defineDataFormat();

  public Instances getDatasetFormat() {
    return defineDataFormat();
  }

  public abstract Instance generateExample();

  public Instance generateAdaptiveExample() {
    // Incremented before use, so the first adaptive example is generated at time 1, not 0.
    timeIndex++;
    return generateExample(timeIndex);
  }

  public Instances generateAdaptiveDataset(int init, int count) {
    // Copies the header with room for init + count rows. The first init rows use time 0 and the
    // rest use times 1..count, and timeIndex is left untouched.
    Instances data = new Instances(defineDataFormat(), (init + count));
    for (int i = 0; i < init; i++) {
      data.add(generateExample(0));
    }
    for (int i = 1; i <= count; i++) {
      data.add(generateExample(i));
    }
    return data;
  }

  /**
   * Method for generating the dataset in memory.
   */
  public abstract Instances generateExamples();

  /**
   * Returns additional information such as raw model parameters.
   */
  public abstract String generateFinished();

  public abstract void update();

  protected abstract Instance generate(int time);

  public String generateStart() throws Exception {
    return null;
  }

  public abstract Instances getInitData(int numInst);

  public abstract int getLabel(Instance inst);

  public abstract int getNoiseLabel(Instance inst);

  public abstract Instance generateExample(int time);

  public abstract void reset();

	@Override
	public abstract boolean getSingleModeFlag();

	@Override
	public String getRevision() {
		return "1.0";
	}
}
