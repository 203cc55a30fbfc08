/*
 * Represents one rule as a conjunction of predicates, at most one per attribute: either a nominal
 * value index or a closed numeric range, never both. The used attribute indices are kept packed in
 * the first predCount slots of usedAttr, and every setter or reset keeps that list and predCount
 * in step with values and bounds. The computeDistribution methods run covers over a set of
 * instances, add each covered instance's weight to its class in distribution, and can keep the
 * covered instances. The rule's class is then set by computeClass, or directly by setClass.
 */
package weka.classifiers.rules.rise;

import weka.classifiers.rules.Rule;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.Utils;

/**
 * This class is used to represent a (simple) conjunctive rule
 * of nominal values and numeric ranges.
 * <p>
 * Notes:<br>
 *   Store covered not by range, but by example
 */
public class SimpleConjunctiveRule
  extends Rule {

  // =========================================================================
  // =                                                                       =
  // =   --== D A T A s t o r a g e ==--                                    =
  // =                                                                       =
  // =========================================================================

  /** nominal values of the attribut, -1 means unset */
  protected int[] values;
  /** the lower and higher bound for the numerical range */
  protected double[][] bounds;
  /** the distribution of the covering examples */
  protected double[] distribution;
  /** the distribution sum of the covering examples */
  protected double distSum;
  /** the classvalue of this rule */
  protected int classValue;
  /** the amount of attributes where possible predicate exist */
  protected int attrCount;
  /** the amount of classes in the distributino */
  protected int classCount;
  /** the indices of the used values */
  protected int[] usedAttr;
  /** the amount of predicates for this rule */
  protected int predCount;

  /**
   * Dataset the rule was built on; computeDistribution() scans it, and toString takes attribute
   * names and class labels from it.
   */
  protected Instances instances;
  /**
   * Instances found covered by the last computeDistribution, or added by hand; filled only while
   * storeCovered is true.
   */
  protected FastVector coveredExamples;
  protected boolean storeCovered = true;

  // =========================================================================
  // =                                                                       =
  // =   --== C O N S T R U C T O R S ==--                                   =
  // =                                                                       =
  // =========================================================================

  protected SimpleConjunctiveRule() {}

  /**
   * Starts with no predicates, an all-zero distribution and every nominal slot at -1, so this rule
   * covers every instance.
   */
  public SimpleConjunctiveRule(Instances env, boolean storeCov) {
    instances = env;
    attrCount = env.numAttributes();
    classCount = env.numClasses();
    values  = new int[attrCount];
    bounds = new double[attrCount][];
    distribution  = new double[classCount];
    predCount = 0;
    usedAttr = new int[attrCount];
    for (int i=0;i<attrCount ;i++ ) {
      values[i] = -1;
    }
    storeCovered = storeCov;
    resetCoveredExamples(0);
  }

  /**
   * Copies the predicates and class value, but not the distribution, distSum or covered instances:
   * the copy starts with zero counts and an empty covered list sized to the source's count. Only
   * the first predCount entries of usedAttr are copied, since only those are in use.
   */
  public SimpleConjunctiveRule(SimpleConjunctiveRule rule) {
    instances = rule.instances;
    attrCount = rule.attrCount;
    classCount = rule.classCount;
    values  = new int[attrCount];
    bounds = new double[attrCount][];
    distribution  = new double[classCount];
    usedAttr = new int[attrCount];
    predCount = rule.predCount;
    System.arraycopy(rule.usedAttr, 0, usedAttr, 0, predCount);
    classValue = rule.classValue;
    for (int i=0;i<attrCount ;i++ ) {
      values[i] = rule.values[i];
      if (rule.bounds[i] != null) {
        bounds[i] = new double[]{rule.bounds[i][0], rule.bounds[i][1]};
      }
    }
    storeCovered = rule.storeCovered;
    resetCoveredExamples(rule.coveredExamples.size());
  }

  public void resetCoveredExamples(int count) {
    coveredExamples = new FastVector(count);
  }

  /**
   * Turning storing off also empties the current list, so turning it back on starts from nothing.
   */
  public void setStoreCovered(boolean storeCov) {
    storeCovered = storeCov;
    if (!storeCovered) {
      coveredExamples.removeAllElements();
    }
  }

  public boolean getStoreCovered() {
    return storeCovered;
  }

  /**
   * Returns the live list, not a copy, or null while storing is off.
   */
  public FastVector getCovered() {
    if (!storeCovered) return null;
    return coveredExamples;
  }

  public void setCovered(FastVector covered) {
    if (!storeCovered) throw new IllegalStateException("Store covered elements is off!");
    coveredExamples = covered;
  }

  /**
   * Adds every instance of env without checking that the rule covers it.
   */
  public void addCovered(Instances env) {
    if (!storeCovered) throw new IllegalStateException("Store covered elements is off!");
    int size = env.numInstances();
    for (int i=0;i<size; i++) {
      coveredExamples.addElement(env.instance(i));
    }
  }

  public void addCovered(FastVector add) {
    if (!storeCovered) throw new IllegalStateException("Store covered elements is off!");
    coveredExamples.appendElements(add);
  }
  // =========================================================================
  // =                                                                       =
  // =   --== C O M P A R I S O N S ==--                                     =
  // =                                                                       =
  // =========================================================================

  public boolean equals(Object o) {
    // Delegates to the typed overload below, so both overloads give the same answer.
    return (o instanceof SimpleConjunctiveRule) && equals((SimpleConjunctiveRule)o);
  }

  /**
   * Uses only values and classValue, both of which equals compares, so equal rules get equal hash
   * codes.
   */
  public int hashCode() {
    return 31 * java.util.Arrays.hashCode(values) + classValue;
  }

  /**
   * Two rules are equal when attribute and class counts, class value, every nominal slot and every
   * range match exactly; a range on one side and none on the other makes them unequal.
   * Distributions and covered instances are not compared.
   */
  public boolean equals(SimpleConjunctiveRule rule) {
    if (rule == null) return false;
    // false: diff attribut count (not the best)
    if (rule.attrCount != attrCount) return false;
    // false: diff classgroup
    if (rule.classValue != classValue) return false;
    // false: diff class count (one is empty...)
    if (rule.classCount != classCount) return false;
    for (int i=0;i<attrCount; i++) {
      // false: nominal diff
      if (rule.values[i] != values[i]) return false;
      // false: array with diff bounds
      if (rule.bounds[i] != null && bounds[i] != null) {
        if (rule.bounds[i][0] != bounds[i][0] || rule.bounds[i][1] != bounds[i][1])
          return false;
      } else if (rule.bounds[i] != null || bounds[i] != null) return false;
    }
    return true;

  }

  /**
   * True when this rule is at least as general as rule: each nominal value set here must be set
   * identically there, and each range here must have a range there lying inside it. Example:
   * [0,10] contains [2,5] but not [2,12].
   */
  public boolean contains(SimpleConjunctiveRule rule) {
    // false: attribut value is not set, but for rule final
    for (int i=0;i<attrCount; i++) {
      if (((values[i] >= 0) && (rule.values[i] != values[i])))
        return false;
      if (bounds[i] != null && rule.bounds[i] != null) {
        if (rule.bounds[i][0] < bounds[i][0] ||
            rule.bounds[i][1] > bounds[i][1]) return false;
      } else if (bounds[i] != null)
        return false;
    }
    return true;
  }

  /**
   * Only conflicts where both rules constrain the same attribute count; an attribute set in one
   * rule and free in the other never blocks an overlap.
   */
  public boolean overlaps(SimpleConjunctiveRule rule) {
    // false: attribut value is not set, but for rule final
    for (int i=0;i<attrCount; i++) {
      if (((values[i] >= 0) && (rule.values[i] >= 0) &&
        (rule.values[i] != values[i])))
        return false;
      if (bounds[i] != null && rule.bounds[i] != null) {
        // Closed ranges overlap unless one ends before the other begins, so [1,3] and [3,6]
        // overlap, while [1,3] and [4,6] do not.
        if (rule.bounds[i][0] > bounds[i][1] ||
            rule.bounds[i][1] < bounds[i][0]) return false;
      }
    }
    return true;
  }

  // =========================================================================
  // =                                                                       =
  // =   --== V A L U E s t o r a g e ==--                                   =
  // =                                                                       =
  // =========================================================================

  public void setNominalValue(int i, int val) {
    // An attribute holding a range cannot also take a nominal value.
    if (bounds[i] != null) throw new IllegalStateException("Borders are set, " +
                                               "so this attribut should be numerical!");
    // new predication
    if (values[i] == -1 && val >= 0) {
      usedAttr[predCount] = i;
      predCount++;
    }
    // delete predication
    else if (val == -1 && values[i] >= 0) {
      predCount--;
      // After the decrement, predCount indexes the old last slot, so the search starts below it.
      // Example: usedAttr [3,5,7] removing 5 gives predCount 2, j=1 matches, and 7 shifts down to
      // give [3,7]. Removing 7 finds no match, and dropping the last slot is enough.
      for (int j=predCount-1; j>=0; j--) {
        if (usedAttr[j] == i) {
          System.arraycopy(usedAttr, j+1, usedAttr, j, predCount-j);
          break;
        }
      }
    }
    values[i] = val;
  }

  public int getNominalValue(int i) {
    return values[i];
  }

  public double[] getNumericRange(int i) {
    return bounds[i];
  }

  /**
   * Missing values satisfy their predicate, so an instance missing every used attribute is
   * covered.
   */
  public boolean covers(Instance inst) {
    for (int a=predCount-1; a>=0; a--) {
      int j = usedAttr[a];
      if (values[j]!=-1) { // nominal check
        if (inst.isMissing(j)) continue;
        else if ((int)inst.value(j)!=values[j]) return false;
      } else if (bounds[j]==null) continue; // attribute is not set at all
      else if (!(inst.isMissing(j))) { // numeric check: value<low or value>high -> false
        // Utils.gr compares with a small tolerance, so a value a hair outside the range still
        // counts as inside. Example: bounds [2,5] cover 5.0 but not 6.0.
        if (Utils.gr(bounds[j][0],inst.value(j)) ||
             Utils.gr(inst.value(j),bounds[j][1])) return false;
      }
    }
    return true;

  }

  public void setNumericRange(int i, double low, double high) {
    if (values[i] != -1) throw new IllegalStateException("Value is set, " +
                                             "so this attribut should be nominal!");
    // Only a new range adds a predicate; replacing existing bounds keeps predCount.
    if (bounds[i] == null) {
      usedAttr[predCount] = i;
      predCount++;
    }
    bounds[i] = new double[]{ low, high };
  }

  /**
   * Throws if the attribute has a nominal value; does nothing if no range is set.
   */
  public void resetNumericRange(int i) {
    if (values[i] != -1) throw new IllegalStateException("Value is set, " +
                                             "so this attribut should be nominal!");
    if (bounds[i] != null) {
      predCount--;
      for (int j=predCount-1; j>=0; j--) {
        if (usedAttr[j] == i) {
          System.arraycopy(usedAttr, j+1, usedAttr, j, predCount-j);
        }
      }
      bounds[i] = null;
    }
  }

  public int getPredicateCount() {
    return predCount;
  }

  /**
   * The returned array is the live one and longer than predCount; only its first
   * getPredicateCount() entries are valid.
   */
  public int[] getUsedAttributs() {
    return usedAttr;
  }

  // =========================================================================
  // =                                                                       =
  // =   --== C L A S S storage ==--                                         =
  // =                                                                       =
  // =========================================================================

  public void addClass(int val) {
    distribution[val]++;
    distSum++;
  }

  public void addClass(int val, double weight) {
    distribution[val]+=weight;
    distSum+=weight;
  }

  public void resetDistribution() {
    for (int i=0; i<classCount; i++) {
      distribution[i] = 0;
    }
    distSum =0;
  }

  public void setClass(int val) {
    classValue = val;
  }

  // =========================================================================
  // =                                                                       =
  // =   --== C L A S S computation ==--                                     =
  // =                                                                       =
  // =========================================================================

  public void computeDistribution() {
    computeDistribution(instances);
  }

  public void computeDistribution(Instances env) {
    resetDistribution();
    // The covered list is rebuilt along with the distribution.
    coveredExamples.removeAllElements();
    // Instances are scanned from last to first, so the covered list holds them in reverse order.
    for (int i=env.numInstances()-1; i>= 0; i--) {
      Instance inst = env.instance(i);
      if (covers(inst)) {
        // Each covered instance adds its weight, not a count of one, to its class.
        addClass((int)inst.classValue(),inst.weight());
        if (storeCovered) coveredExamples.addElement(inst);
      }
    }
  }

  public void computeDistribution(FastVector vec) {
    resetDistribution();
    // A fresh covered list, so vec may be the rule's own list.
    resetCoveredExamples(vec.size());
    for (int i=vec.size()-1; i>= 0; i--) {
      Instance inst = (Instance)vec.elementAt(i);
      if (covers(inst)) {
        addClass((int)inst.classValue(),inst.weight());
        if (storeCovered) coveredExamples.addElement(inst);
      }
    }
  }

  public int computeClass() {
    classValue = frequentClass();
    return classValue;
  }

  /**
   * The first highest entry wins, so ties go to the lowest class index. Example: [2,5,5] gives 1;
   * an all-zero distribution gives 0.
   */
  public int frequentClass() {
    int ret = 0;
    double high = distribution[0];
    for (int i=1; i<classCount; i++) {
      if (distribution[i] > high) {
        ret = i;
        high = distribution[i];
      }
    }
    return ret;
  }

  public double[] getDistribution() {
    return distribution;
  }

  /**
   * Returns all zeros rather than dividing when no weight has been added.
   */
  public double[] getRelativeDistribution() {
    double[] result = new double[classCount];
    if (distSum > 0) {
      for (int i=0; i<classCount; i++) {
        result[i] = distribution[i]/distSum;
      }
    }
    return result;
  }

  public void setDistribution(double[] distr) {
    // Keeps the given array itself, and distSum is not updated from it.
    distribution = distr;
  }

  public double getDistributionSum() {
    return distSum;
  }

  public void setDistributionSum(double distsum) {
    distSum = distsum;
  }

  public int getClassValue() {
    return classValue;
  }

  public double getCoverage() {
    return distribution[classValue]/distSum;
  }

  // =========================================================================
  // =                                                                       =
  // =   --== D I S P L A Y ==--                                             =
  // =                                                                       =
  // =========================================================================

  public String toString() {
    StringBuffer ret = new StringBuffer();
    int a = 0;
    // Walks attributes in index order, skipping those without a predicate, rather than following
    // usedAttr; each of the predCount rounds prints exactly one predicate.
    for (int p=0;p<predCount; p++) {
      // skip attributes without a predicate
      while (values[a]==-1 && bounds[a]==null) a++;
      if (values[a] != -1) {
        // Nominal predicates print the value's index, not its label.
        ret.append(instances.attribute(a).name()+"="+values[a]+" ");
        if ((p+1)<predCount)
          ret.append("& ");
        a++;
      } else if (bounds[a][0] == bounds[a][1]) {
        ret.append(instances.attribute(a).name()+"="+bounds[a][0]+" ");
        if ((p+1)<predCount)
          ret.append("& ");
        a++;
      } else {
        ret.append(instances.attribute(a).name()+" in ["+bounds[a][0]+","+bounds[a][1]+"] ");
        if ((p+1)<predCount)
          ret.append("& ");
        a++;
      }
    }
    // A rule without predicates prints as "true" before its class.
    if (predCount==0) {
      ret.append("true ");
    }
    ret.append("=>"+instances.classAttribute().value(classValue));
    return ret.toString();
  }

    public void grow(Instances instances) {
      throw new java.lang.UnsupportedOperationException();
    }

    public boolean hasAntds() {
      return predCount > 0;
    }

    public double getConsequent() {
      return classValue;
    }

    public double size() {
      return predCount;
    }

    public String getRevision() {
      return "1.0";
    }

}
