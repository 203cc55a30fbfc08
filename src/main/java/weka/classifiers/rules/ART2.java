/*
 * Learns and maintains a set of conjunctive rules over a stream of instances, and classifies each
 * query by the rule or rules nearest to it under a normalized distance. Training instances are
 * wrapped in InstanceInfo records and kept in two indexes: a TreeSet ordered by the time attribute
 * and an M-tree for neighbour queries. Each record is linked both ways with the rules covering it,
 * and uncovered records are held in noRule. buildClassifier seeds point rules, then generalizes,
 * specializes and merges them while the Laplace score improves. Online updates predict each
 * arriving instance first, queue it, and in batches store it, rework rules and prune old or badly
 * covered records through the deferred toDelete list.
 */
package weka.classifiers.rules;

import applications.pipes.OnLineRuleVisTest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.TreeSet;
import java.util.Vector;

import utils.indexstructure.Distance;
import utils.indexstructure.DoubleFunction;
import utils.indexstructure.MTree;
import utils.stats.ClassifyTTest;

import weka.classifiers.CaseBasedAlgorithm;
import weka.classifiers.Evaluation;
import weka.classifiers.OnLineClassifier;
import weka.classifiers.RuleBasedAlgorithm;
import weka.classifiers.rules.rise.SimpleConjunctiveRule;
import weka.core.Attribute;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.NormDistance;
import weka.core.Option;
import weka.core.Utils;

/**
 * Online conjunctive-rule classifier that also hands out its stored instances for case-based use.
 * Its rule list and instance records are the shared state that the methods below read and update.
 */
public class ART2 extends OnLineClassifier implements RuleBasedAlgorithm,CaseBasedAlgorithm
{
  /**
   * Enables printed warnings for NaN rule distances and for queries that find no rule.
   */
  protected static boolean DEBUG = false;
  /**
   * When true, each phase of building and updating ends with consistency checks that print a
   * message when a link between rules and records is broken.
   */
  protected static boolean VERIFY = false;
  /**
   * Margin used when a numeric range is cut at an intruding value, so the new bound lies just past
   * that value and the rule stops covering it.
   */
  protected static double EPS = Utils.SMALL*2.0;
  
  /**
   * Wraps a stored instance with a unique ID and its links to rules. The rules list mirrors each
   * Rule's coveredInstInfo. ownRule is the point rule first made from this record. deleted marks
   * records that are removed or queued for removal.
   */
  protected class InstanceInfo implements Serializable
  {
    public long instID;
    public Instance inst;
    public Rule ownRule;
    public List<Rule> rules = new ArrayList<Rule>();
    public boolean deleted = false;
    
    public InstanceInfo(Instance inst)
    {
      this.inst = inst;
      // IDs come from a class-wide counter, so records built in order get increasing IDs; the time
      // comparator uses them to order records with equal time stamps.
      instID = nextInstID++;
    }
    
    public InstanceInfo(int numAtts, Instances header)
    {
      instID = nextInstID++;
      // Builds an all-zero instance of weight 1 attached to the given header.
      this.inst = new Instance(1,new double[numAtts]);
      this.inst.setDataset(header);
      if(header == null)
      { System.out.println("Error null!!!"); }
    }
    
    /**
     * Equality is by ID alone, so contains and indexOf on record lists match the same record.
     */
    public boolean equals(Object o)
    {
      return(((InstanceInfo)o).instID == instID);
    }
    public String toString()
    {
      if(inst != null)
      { return inst.toString(); }
      else return "empty";
    }
    /**
     * Scratch values for neighbour searches: queryValue holds the distance to the rule being
     * examined, set just before the record goes into a ranked list.
     */
    public long queryID;
    public double queryValue;
  }
  protected static long nextInstID = Long.MIN_VALUE+1;
  
  /**
   * A candidate cut for specialization: the rule, a covered instance of another class, the
   * attribute whose bound or value is to change, and that instance's inner distance.
   */
  protected static class Combination
  {
    Rule rule;
    InstanceInfo instance;
    int attribute;
    double distance;
    
    public Combination(Rule rule, InstanceInfo instance, int attribute, double distance)
    {
      this.rule = rule;
      this.instance = instance;
      this.attribute = attribute;
      this.distance = distance;
    }
  }

  /**
   * A conjunctive rule whose numeric ranges and nominal values live in the superclass. This
   * subclass adds the list of covered records, which keeps the class counts in step as instances
   * come and go. It also adds flags for the induction loop and a per-rule record of correct and
   * wrong predictions.
   */
  public static class Rule extends SimpleConjunctiveRule 
  {
    public static long nextID = Long.MIN_VALUE+1;
    /**
     * Per attribute, ART2.NOMINAL, ART2.NUMERIC, or 0 for attributes the rule ignores. The array
     * reference is shared by every rule built from it and is not copied.
     */
    protected int[] usedAttribute;
    /**
     * finished lets induceRule skip the rule. deleted marks rules taken out of the rule list.
     */
    protected boolean finished = false;
    protected List<InstanceInfo> coveredInstInfo;
    public long ruleID;
    public boolean deleted = false;
    /**
     * lastChanged makes unionRules consider the rule in a pair. induceRules sets it from changed.
     */
    public boolean changed = true;
    public boolean lastChanged = true;
    public double maxNearest = Double.MAX_VALUE;
    public double maxInnerNearest = Double.MAX_VALUE;
    /**
     * Records this rule's outcomes, 1 for a correct class and 0 for a wrong one. updateRules
     * removes the rule when these outcomes turn significantly bad.
     */
    public ClassifyTTest test;
    
    /**
     * Builds an empty rule with no covered records; its conditions are left as the superclass sets
     * them.
     */
    public Rule(Instances header, int[] usedAttribute)
    {
      super(header, false);
      this.usedAttribute = usedAttribute;
      ruleID = nextID++;
      coveredInstInfo = new ArrayList<InstanceInfo>();  
      test = new ClassifyTTest(3, 4, 50);
    }
    
    /**
     * Builds the most specific rule for one instance: each used nominal attribute is fixed to its
     * value, and each numeric one gets the point range [v, v]. Missing values leave the attribute
     * unconstrained. The instance becomes the first covered record and counts as one correct
     * prediction.
     */
    public Rule(Instances header, InstanceInfo instance, int[] usedAttribute)
    {
      super(header, false);
      this.usedAttribute = usedAttribute;
      ruleID = nextID++;
      coveredInstInfo = new ArrayList<InstanceInfo>();
      for(int i=0; i<attrCount; i++) 
      { 
        if(usedAttribute[i] > 0)
        { 
          if(!instance.inst.isMissing(i))
          {
            if(usedAttribute[i] == ART2.NOMINAL)
            { setNominalValue(i, (int)instance.inst.value(i)); }
            else if(usedAttribute[i] == ART2.NUMERIC)
            { 
              double value = instance.inst.value(i);
              setNumericRange(i,value,value); 
            }
          }
        }
      }
      addDistribution(instance);
      computeClass();
      test = new ClassifyTTest(3, 4, 50);
      test.addClassify(1);
    }
    
    /**
     * Copies the conditions and prediction history of another rule but starts with an empty
     * covered list, so callers refill the distribution with computeDistribution before using the
     * copy.
     */
    public Rule(Rule cover)
    {
      super(cover);
      this.storeCovered = cover.storeCovered;
      this.usedAttribute = cover.usedAttribute;
      coveredInstInfo = new ArrayList<InstanceInfo>();
      test = new ClassifyTTest(cover.test);
    }
    
    /**
     * Rules compare by identity, so list removal and contains only match the very same rule
     * object.
     */
    public boolean equals(Object o)
    { return (this==o); }

    public void updateWeight(InstanceInfo instance, double newWeight)
    { 
      // The class weight changes by the new weight minus the old weight. For example, moving a
      // weight from 1.0 to 0.4 adds -0.6 to that class.
      double delta = newWeight - instance.inst.weight();
      addClass((int)instance.inst.classValue(),delta);
    }

    public void computeDistribution()
    {
      resetDistribution();
      for(InstanceInfo instance : coveredInstInfo)
      { addDistribution(instance); }
    }
    
    
    public void computeDistribution(List list)
    {
      computeDistribution(list.iterator());
    }
    
    
    /**
     * On a copy made by Rule(Rule), whose covered list starts empty, this fills both the class
     * counts and the covered list with the records from the iterator that the rule covers.
     */
    public void computeDistribution(Iterator iterator)
    {
      resetDistribution();
      while(iterator.hasNext())
      { 
        InstanceInfo nextInstance = (InstanceInfo)iterator.next();
        addDistribution(nextInstance); 
      }
    }
    
    /**
     * Adds a record only if the rule's conditions cover its instance. A record already listed,
     * matched by ID, is reported and ignored, so its weight is not counted twice.
     */
    public void addDistribution(InstanceInfo instance)
    {
      if(covers(instance.inst))
      { 
        if(coveredInstInfo.contains(instance))
        {
          System.out.println("öhm");
          return;
        }
        this.addClass((int)instance.inst.classValue(),instance.inst.weight());
        coveredInstInfo.add(instance);
      }
      
    }
    
    /**
     * Subtracts the record's weight only when the rule still covers it and it was actually in the
     * covered list, matched by identity.
     */
    public void removeDistribution(InstanceInfo instance)
    {
      if(covers(instance.inst))
      {
        if(remove(coveredInstInfo,instance))
        { this.addClass((int)instance.inst.classValue(),-instance.inst.weight()); }
      }
    }
    
    /**
     * Widens the rule just enough to take in the instance. A fixed nominal value that differs, or
     * is missing, becomes the wildcard -1. A numeric range extends to the new value, and a missing
     * numeric value removes the range. Attributes already unconstrained stay so. For example,
     * range [2, 4] and value 7 gives [2, 7].
     */
    public void grow(Instance instance)
    {
      try{
        for(int i=0; i<attrCount; i++) 
        { 
          if(usedAttribute[i] > 0)
          { 
            if(usedAttribute[i] == ART2.NOMINAL)
            {
              if(values[i]>=0)
              {
                if(instance.isMissing(i))
                {
                  setNominalValue(i,-1);
                }
                else if(values[i] != (int)instance.value(i))
                { setNominalValue(i,-1); }
              }
            }
            else if(usedAttribute[i] == ART2.NUMERIC)
            { 
              if(bounds[i] != null)
              {
                if(instance.isMissing(i)) 
                { resetNumericRange(i); }
                else
                {
                  double value = instance.value(i);
                  if(!Double.isNaN(value))
                  {
                    if(value < bounds[i][0])
                    { setNumericRange(i, value, bounds[i][1]); }
                    else if(value > bounds[i][1])
                    { setNumericRange(i, bounds[i][0], value); }
                  }
                }
              }
            }
          }
        }
      } catch(Exception e) { e.printStackTrace(); }
    }
    
    /**
     * Widens this rule toward the union of both rules' conditions. Nominal values that differ
     * become the wildcard. A numeric range with no counterpart in the other rule is removed.
     * Otherwise each bound moves out to the other rule's bound if that one lies further out.
     */
    public void grow(Rule rule)
    {
      try{
        for(int i=0; i<attrCount; i++) 
        { 
          if(usedAttribute[i] > 0)
          { 
            if(usedAttribute[i] == ART2.NOMINAL)
            {
              if(values[i]>=0)
              {
                if(rule.values[i] != values[i])
                { setNominalValue(i,-1); }
              }
            }
            else if(usedAttribute[i] == ART2.NUMERIC)
            { 
              if(bounds[i] != null)
              {
                double[] otherBounds = rule.bounds[i];
                if(otherBounds == null)
                { resetNumericRange(i); }
                else
                {
                  if(otherBounds[0] < bounds[i][0])
                  { setNumericRange(i, otherBounds[0], bounds[i][1]); }
                  if(otherBounds != null && otherBounds[1] > bounds[i][1])
                  { setNumericRange(i, bounds[i][0], otherBounds[1]); }
                }  
              }
            }
          }
        }
      } catch(Exception e) { e.printStackTrace(); }
    }
    
    /**
     * Applies to the instance the same per-attribute steps as grow(Instance), widening nominal and
     * numeric conditions to take it in.
     */
    public void shrink(Instance instance)
    {
      try{
        for(int i=0; i<attrCount; i++) 
        { 
          if(usedAttribute[i] > 0)
          { 
            if(usedAttribute[i] == ART2.NOMINAL)
            {
              if(values[i]>=0)
              {
                if(instance.isMissing(i))
                { setNominalValue(i,-1); }
                else if(values[i] != (int)instance.value(i))
                { setNominalValue(i,-1); }
              }
            }
            else if(usedAttribute[i] == ART2.NUMERIC)
            { 
              if(bounds[i] != null)
              {
                if(instance.isMissing(i)) 
                { resetNumericRange(i); }
                else
                {
                  double value = instance.value(i);
                  if(!Double.isNaN(value))
                  {
                    if(value < bounds[i][0])
                    { setNumericRange(i, value, bounds[i][1]); }
                    else if(value > bounds[i][1])
                    { setNumericRange(i, bounds[i][0], value); }
                  }
                }
              }
            }
          }
        }
      } catch(Exception e) { e.printStackTrace(); }
    }
    
    /**
     * Recomputes the tightest conditions that still cover every covered record of the rule's
     * predicted class, then drops records of other classes that fall outside them. -2 marks an
     * attribute with no value seen yet, and -1 marks conflicting values. Returns false when no
     * covered record has the rule's class; in that case every other-class record is dropped.
     */
    public boolean computeBoundsFromCovered()
    { 
      int[] newValues = new int[attrCount];
      double[][] newBounds = new double[attrCount][];
      for(int i=0; i<attrCount; i++)
      { newValues[i] = -2; }
      
      int coveredCount = 0;
      for(InstanceInfo info : coveredInstInfo)
      { 
        if(this.getClassValue() == info.inst.classValue())
        {
          coveredCount++;
          for(int i=0; i<attrCount; i++) 
          { 
            if(usedAttribute[i] == ART2.NOMINAL)
            {
              // Nominal: the first value seen is kept, and any later different value turns it into
              // the wildcard -1 for good.
              if(newValues[i] >= 0)
              {
                if(newValues[i] != (int)info.inst.value(i))
                { newValues[i] = -1; }
              }
              else if(newValues[i] != -1)
              { newValues[i] = (int)info.inst.value(i); }
            }
            else if(usedAttribute[i] == ART2.NUMERIC)
            {
              if(newBounds[i] != null)
              {
                double value = info.inst.value(i);
                // NaN values leave the range unchanged; the first non-missing value opens the
                // point range [v, v].
                if(!Double.isNaN(value))
                {
                  if(value < newBounds[i][0])
                  { newBounds[i] = new double[]{value, newBounds[i][1]}; }
                  else if(value > newBounds[i][1])
                  { newBounds[i] = new double[]{newBounds[i][0], value}; }
                }
              }
              else if(!info.inst.isMissing(i))
              { 
                double value = info.inst.value(i);
                newBounds[i] = new double[]{value,value}; 
              }
            }
          }
        }
      }
      for(int i=0; i<attrCount; i++)
      { 
        if(usedAttribute[i] == ART2.NOMINAL)
        { setNominalValue(i, newValues[i]); }
        else if(usedAttribute[i] == ART2.NUMERIC)
        { 
          // Numeric attributes with no same-class value seen lose their range.
          if(newBounds[i] != null)
          { setNumericRange(i, newBounds[i][0], newBounds[i][1]); }
          else resetNumericRange(i);
        }
      }
      Iterator iterator = coveredInstInfo.iterator();
      while(iterator.hasNext())
      {
        InstanceInfo info = (InstanceInfo)iterator.next();
        if(this.getClassValue() != info.inst.classValue())
        { 
          // A record is dropped when the new conditions exclude it, or whenever no same-class
          // record was found. Each drop also takes this rule out of the record's own rule list, so
          // the two-way link stays consistent.
          if(!covers(info.inst) || coveredCount == 0)
          {
            addClass((int)info.inst.classValue(), -info.inst.weight());
            iterator.remove();
            remove(info.rules,this);
          }
        }
      }
      return(coveredCount > 0);
    }
    protected boolean isFinished()
    { return finished; }
    protected void setFinished(boolean finished)
    { this.finished = finished; }
  }


  /**
   * Weka's evaluation copies the classifier by serialization, so the comparators held in its
   * fields are made serializable through this.
   */
  protected interface SerialComparator extends Comparator, Serializable {}

  /**
   * Orders rules by total covered weight, smallest first.
   */
  public static Comparator ruleSizeComparator = new Comparator()
  {
    public int compare(Object arg0, Object arg1)
    {
      double value = ((Rule)arg0).getDistributionSum() - ((Rule)arg1).getDistributionSum();
      if(value < 0) return(-1);
      else if(value > 0) return(1);
      return(0);
    }
  };
  
  /**
   * Orders records by the value of the time attribute, then by ID. Two distinct records therefore
   * never compare equal, and the TreeSet keeps both even when their time stamps tie.
   */
  public static Comparator getInstanceTimeComparator(final int timeIndex)
  {
    return new SerialComparator()
    {
      public int compare(Object arg0, Object arg1)
      {
        double value = ((InstanceInfo)arg0).inst.value(timeIndex) - ((InstanceInfo)arg1).inst.value(timeIndex);
        if(value < 0) return(-1);
        else if(value > 0) return(1);
        value = ((InstanceInfo)arg0).instID - ((InstanceInfo)arg1).instID;
        if(value < 0) return(-1);
        else if(value > 0) return(1);
        return(0);
      }
    };
  }
  
  /**
   * Orders rules by Laplace score, lowest first, so the last element after sorting is the best
   * rule.
   */
  public Comparator ruleLaPlaceComparator = new SerialComparator()
  {
    public int compare(Object arg0, Object arg1)
    {
      double value = criterionLaPlace((Rule)arg0) - criterionLaPlace((Rule)arg1);
      if(value < 0) return(-1);
      else if(value > 0) return(1);
      return(0);
    }
  };
  
  /**
   * Attribute kinds reused from NormDistance; usedAttribute entries hold one of them or 0.
   */
  public static int NOMINAL = NormDistance.NOMINAL;
  public static int NUMERIC = NormDistance.NUMERIC;
  /**
   * Orders rules by plain accuracy on their own class, lowest first.
   */
  public Comparator ruleCriterionComparator = new SerialComparator()
  {
    public int compare(Object arg0, Object arg1)
    {
      Rule first = (Rule)arg0;
      Rule second = (Rule)arg1;
      if(criterion(first) > criterion(second)) return(1);
      else if(criterion(first) < criterion(second)) return(-1);
      return(0);
    }
  };

  /**
   * Orders rules by number of covered records, fewest first.
   */
  public Comparator ruleCoveredSizeComparator = new SerialComparator()
  {
    public int compare(Object arg0, Object arg1)
    {
      Rule first = (Rule)arg0;
      Rule second = (Rule)arg1;
      if(first.coveredInstInfo.size() > second.coveredInstInfo.size()) return(1);
      else if(first.coveredInstInfo.size() < second.coveredInstInfo.size()) return(-1);
      return(0);
    }
  };

  /**
   * Adapts the instance distance below to the M-tree, which stores InstanceInfo records.
   */
  public Distance distanceXXL = new Distance()
  {
    public double distance(Object info1, Object info2)
    {
      InstanceInfo first = (InstanceInfo)info1;
      InstanceInfo second = (InstanceInfo)info2;
      return(ART2.this.distance(first.inst,second.inst));
    }
  };

  /**
   * Gives the M-tree the time stamp of each record; significanceTest passes it when removing
   * records in bulk.
   */
  protected DoubleFunction<InstanceInfo> timeFunc = new DoubleFunction<InstanceInfo>()
  { 
    public double invoke(InstanceInfo instance)
    { return instance.inst.value(timeIndex); }
  };

  protected Instances header;
  protected int attrCount;
  protected int classIndex;
  protected int classCount;
  protected int timeIndex = 0;
  /**
   * Neighbour index over stored records; classifyIB, hasOnlyGoodNeighbours and significanceTest
   * query it.
   */
  protected MTree<InstanceInfo> mtree;
  /**
   * Every stored record, ordered by time stamp and then ID. Iteration therefore runs oldest first,
   * which faster and updateNoRule rely on to drop the oldest records.
   */
  protected TreeSet tree;
  /**
   * distance scores rules and queries. distance2 starts as a copy of it, follows each insert and
   * delete, and replaces it when the two drift apart.
   */
  protected NormDistance distance;
  protected NormDistance distance2;
  protected int[] usedAttribute;
  protected List usedAttributeList;
  /**
   * Shared result list reused by findNearest and findInnerNearest. Each call clears it, so a
   * returned list is valid only until the next such call.
   */
  protected List<InstanceInfo> nearest;
  
  protected double quantile = 0.05;
  /**
   * How numeric differences are scaled: not at all, by range, or by the quantile above. It is read
   * only when buildClassifier builds the distance.
   */
  protected int numeric = NormDistance.RANGE_NUMERIC;
  protected boolean useVDM = true;
  /**
   * When true, induceRule revisits rules even after they were marked finished.
   */
  protected boolean globalStop = false;
  
  public static final int HIGHEST_LAPLACE_TIEBREAK = 0;
  public static final int DISTANCE_TIEBREAK = 3;
  public static final int DISTANCE_WEIGHED_TIEBREAK = 4;
  public static final int MOST_SPECIFIC_TIEBREAK = 1;
  public static final int FREQUENCY_BASED_VOTING_TIEBREAK = 2;
  
  /**
   * Strategy used by getDistribution when several rules are equally near a query; one of the
   * *_TIEBREAK constants.
   */
  protected int tieBreak = DISTANCE_TIEBREAK;
  /**
   * When true, optimizeAll removes a rule contained in a same-class rule that has a higher Laplace
   * score.
   */
  protected boolean simplification = true;
  protected List<Rule> rules;
  protected boolean[] importantRules;
  
  protected int lastQueryID;
  protected InstanceInfo queryInstance;
  protected int kUpdateValue = 1;
  protected double tau = 0.6;
  protected double mintau = 0.2;
  protected double beta = 1;
  protected double thresh = 0.33;
  /**
   * Number of queued instances that triggers an update pass in single-instance mode.
   */
  protected int newUpdate = 5;
  /**
   * near is how many nearest same-class records, ties kept, are tried when generalizing a rule.
   * nearInner is how many intruders are tried when specializing.
   */
  protected int near = 1;
  protected int nearInner = 1;
  /**
   * Per-instance time limits for an update pass. Above maxTimeMillis, or with more than maxSize
   * stored records, the oldest records are dropped. Between the two time limits, simple scales
   * from 0 to 1.
   */
  protected double maxTimeMillis = 100;
  protected double bestTimeMillis = 25;
  protected int maxSize = 10000;
  protected double simple = 0;
  /**
   * Count of update passes; every 100th pass re-examines all rules.
   */
  protected long updates = 0;
  /**
   * Records queued for deferred deletion, so lists being iterated are not changed mid-loop;
   * doDelete drains it.
   */
  protected List toDelete = new ArrayList();
  /**
   * Rules queued for bound recomputation; doUpdate drains it.
   */
  protected List<Rule> updatedRules = new ArrayList<Rule>();
  /**
   * Side result of innerDistance and ruleRatio: the attribute with the smallest inner cost, or -1.
   * Callers read it right after those calls.
   */
  protected int innerAttribute;
  
  /**
   * Rules created during one updateRules pass, checked afterwards against the existing rules.
   */
  protected List newRules = new ArrayList();
  protected List splitRules;
    
  /**
   * Records with no covering rule. A record is added when its rule list empties and removed when
   * it gains its first rule.
   */
  protected List noRule;
  /**
   * Instances received since the last update pass, already linked to the rules that cover them.
   */
  protected List newInstances;
  /**
   * True only while buildClassifier runs, so insert leaves distance2 alone then.
   */
  protected boolean init = false;
  /**
   * Outcome record of the classifier's own predictions on arriving instances, which
   * significanceTest reads.
   */
  public ClassifyTTest test;
  
  /**
   * Builds the model from scratch. The distance statistics come from the full training set, and
   * every instance is stored as a copy attached to an empty header. One rule is seeded per
   * uncovered record; the rules are then refined by induceRules, merged, and refined again.
   */
  public void buildClassifier(Instances instances) throws Exception
  {
    init = true;
    header = new Instances(instances, 0);
    attrCount = instances.numAttributes();
    classIndex = instances.classIndex();
    classCount = instances.numClasses();
    computeUsedAttributes();
    
    newInstances = new ArrayList();
    noRule = new ArrayList();
    instanceTimeComparator = getInstanceTimeComparator(timeIndex);
    if(numeric == NormDistance.QUANTILE_NUMERIC)
    { distance = new NormDistance(instances, usedAttribute, quantile, useVDM); }
    else
    { distance = new NormDistance(instances, usedAttribute, numeric == NormDistance.RANGE_NUMERIC, useVDM); }
    // distance2 starts as a copy, so the two measures agree until online updates move distance2.
    distance2 = (NormDistance)distance.clone();
    
    mtree = new MTree<InstanceInfo>(distanceXXL,6,15);
    tree = new TreeSet(instanceTimeComparator);
    lastQueryID = Integer.MIN_VALUE;
    queryInstance = new InstanceInfo(null);
    
    test = new ClassifyTTest(3, 4, 100);
    
    Enumeration enumeration = instances.enumerateInstances();
    while(enumeration.hasMoreElements()) 
    { 
      // Copies are re-pointed at the empty header, so stored instances keep no reference to the
      // training set.
      Instance inst = (Instance)((Instance)enumeration.nextElement()).copy();
      inst.setDataset(header);
      InstanceInfo instance = new InstanceInfo(inst);
      insert(instance); 
    }
    initializeRules();
    
    induceRules();
    unionRules();
    induceRules();
    
    
    if(VERIFY) {
      verifyInstances();
      verifyRules();
      verifyCriterion();
    }
    init = false;
  }

  /**
   * Scans records oldest first. Each record joins the first existing rule that covers it;
   * otherwise a new point rule is made from it and becomes its own rule. The starting rule count
   * therefore equals the number of records no earlier seed covered.
   */
  protected void initializeRules()
  {
    rules = new ArrayList();
    nearest = new ArrayList<InstanceInfo>();
    for(InstanceInfo nextInfo : (TreeSet<InstanceInfo>)tree)
    {
      Instance next = nextInfo.inst;
      for(int i=0; i<attrCount; i++)
      { if(usedAttribute[i] > 0 && next.isMissing(i)) {}}
      
      
      boolean found = false;
      for(int i=0; i<rules.size(); i++)
      {
        Rule rule = rules.get(i);
        if(rule.covers(next))
        { 
          
          // A record gaining its first rule must leave noRule.
          if(nextInfo.rules.isEmpty()) 
          { remove(noRule, nextInfo); }
          
          nextInfo.rules.add(rule);
          rule.addDistribution(nextInfo);
          rule.computeClass();
          found = true;
          break;
        }
      }
      if(!found)
      {
        Rule rule = new Rule(header, nextInfo, usedAttribute);
        nextInfo.ownRule = rule;
        if(nextInfo.rules.isEmpty()) 
        { remove(noRule, nextInfo); }
        
        nextInfo.rules.add(rule);
        
        rules.add(rule);
      }
    }
  }
  
  
  
  /**
   * Recounts the rule against every stored record, since a grown rule may cover records outside
   * its old list.
   */
  protected void updateDistribution(Rule rule)
  {
    rule.computeDistribution(tree.iterator());
  }
  
  /**
   * Returns the class distribution that a set of rules predicts for one record. A single rule
   * gives its own relative distribution; several are combined by the tieBreak strategy. The
   * sorting strategies reorder the caller's list in place. With an empty list, the two sorting
   * strategies return null.
   */
  protected double[] getDistribution(List<Rule> rules, InstanceInfo instance)
  {
    if(rules.size() == 1)
    { return (rules.get(0).getRelativeDistribution()); }
    else
    {
      double[] result = new double[classCount];
      
      int i;
      switch (tieBreak)
      {
        case MOST_SPECIFIC_TIEBREAK:
        {
          // After the descending sort, the last rule is the one with the fewest covered instances.
          // Rules tied with it on that count are averaged.
          Collections.sort(rules, Collections.reverseOrder(ruleCoveredSizeComparator));
          i = rules.size()-1;
          if(i < 0) return null;
          
          Rule bestRule = rules.get(i);
          double bestCrit = bestRule.coveredInstInfo.size();
          result = bestRule.getRelativeDistribution();
          int votes = 1;
          // Equal rules are adjacent after sorting, so the scan stops at the first rule with a
          // different count.
          double nextCrit = 0;
          do
          {
            i--;
            if(i >= 0)
            {
              Rule nextRule = rules.get(i);
              nextCrit = nextRule.coveredInstInfo.size();
              if(nextCrit == bestCrit)
              { 
                addDistribution(result, nextRule.getRelativeDistribution(), 1);
                votes++;
              }
            }
          }
          while(nextCrit == bestCrit && i > 0);
          if(votes > 1)
          {
            for(int c = 0; c < classCount; c++)
            { result[c] /= votes; }
          }
          break;  
        }
        
        // Same scheme using the Laplace score, highest last after the ascending sort. For example,
        // scores 0.5, 0.7, 0.7 average the two 0.7 rules.
        case HIGHEST_LAPLACE_TIEBREAK:
        {
          Collections.sort(rules, ruleLaPlaceComparator);
          i = rules.size()-1;
          if(i < 0) return null;
          
          Rule bestRule = rules.get(i);
          double bestCrit = criterionLaPlace(bestRule);
          result = bestRule.getRelativeDistribution();
          int votes = 1;
          double nextCrit = 0;
          do
          {
            i--;
            if(i >= 0)
            {
              Rule nextRule = rules.get(i);
              nextCrit = criterionLaPlace(nextRule);
              if(nextCrit == bestCrit)
              { 
                addDistribution(result, nextRule.getRelativeDistribution(), 1);
                votes++;
              }
            }
          }
          while(nextCrit == bestCrit && i > 0);
          if(votes > 1)
          {
            for(int c = 0; c < classCount; c++)
            { result[c] /= votes; }
          }
          break;
        }  
        
        // Plain average over all rules.
        case FREQUENCY_BASED_VOTING_TIEBREAK:
        {
          int votes = 0;
          for(Rule rule : rules)
          {
            addDistribution(result, rule.getRelativeDistribution(), 1);
            votes++;
          }
          if(votes > 1)
          {
            for(int c = 0; c < classCount; c++)
            { result[c] /= votes; }
          }
          break;
        }
        
        // Takes the single rule with the highest ruleRatio for the instance; on ties, the first
        // rule to reach that value wins.
        case DISTANCE_TIEBREAK:
        { 
          double highestRatio = -Double.MAX_VALUE;
          Iterator iterator = rules.iterator();
          while(iterator.hasNext())
          {
            Rule rule = (Rule)iterator.next();
            double ratio = ruleRatio(rule, instance.inst);
            if(ratio > highestRatio)
            {
              highestRatio = ratio;
              result = rule.getRelativeDistribution();
            }
          }
          break;
        }
        
        // Averages rule distributions weighted by ruleRatio. For example, weights 0.6 and 0.2 give
        // the first rule three quarters of the vote.
        case DISTANCE_WEIGHED_TIEBREAK:
        {
          double sum = 0;
          Iterator iterator = rules.iterator();
          while(iterator.hasNext())
          {
            Rule rule = (Rule)iterator.next();
            double weight = ruleRatio(rule, instance.inst);
            addDistribution(result, rule.getRelativeDistribution(), weight);
            sum += weight;
          }
          for(i = 0; i < classCount; i++)
          { result[i] /= sum; }
          break;
        }
      }
      return(result);
    }
  }
  
  /**
   * Returns the index of the largest value, or -(index)-1 for the first largest when another entry
   * ties it. For {0.2, 0.5, 0.5}, the maximum becomes 0.5 at index 1, then the runner-up also
   * reaches 0.5, so -2 is returned. {0.7, 0.3} returns 0.
   */
  protected int maxIndex(double doubles[])
  {
    double maximum = -1.0;
    double lastMaximum = -1.0;
    int maxIndex = 0;
    
    for(int i = 0; i < doubles.length; i++)
    {
      if ((i == 0) || doubles[i] > maximum)
      { 
        maxIndex = i;
        lastMaximum = maximum;
        maximum = doubles[i];
      }
      else if(doubles[i] > lastMaximum)
      { lastMaximum = doubles[i]; }
    }

    return (maximum > lastMaximum) ? maxIndex : -maxIndex-1;
  }
  
  
  /**
   * Applies maxIndex to the combined distribution, so a tie comes back negative.
   */
  protected int getMaxClass(List rules, InstanceInfo instance)
  {
    double[] dist = getDistribution(rules,instance);
    if(dist == null) {
      System.out.println("ERROR");
      getDistribution(rules,instance);    
    }
    return maxIndex(dist);
  }

  /**
   * Collects every rule at the smallest rule-to-instance distance, ties included. An instance
   * inside all of a rule's conditions is at distance 0, so such rules win whenever one exists.
   */
  protected List findNearestRules(InstanceInfo instance)
  {
    double minDist = Double.MAX_VALUE;
    Iterator iterator = rules.iterator();
    List result = new ArrayList();
    while(iterator.hasNext())
    { 
      Rule rule = (Rule)iterator.next();
      // A rule built from this very record and covering nothing else is skipped, so a stored
      // record is not judged by its own seed rule. Once that rule covers more, the link is dropped
      // and the rule competes normally.
      if(instance.ownRule == rule)
      {
        if(rule.coveredInstInfo.size() == 1) { continue; }
        else { instance.ownRule = null; }
      }
      
      double distance = distance(rule,instance.inst);
      if(Double.isNaN(distance) && DEBUG)
      { System.out.println("NAN DISTANCE!!!"); }
      if(minDist > distance)
      { 
        minDist = distance;
        result.clear();
        result.add(rule);
      }
      else if(distance == minDist)
      { result.add(rule); }
    }
    if(result.size() == 0 && DEBUG) System.out.println("NO RULE FOUND!!!");
    return(result);
  }

  /**
   * Merges pairs of same-class rules whose conditions touch or overlap (rule distance 0), provided
   * at least one of them changed since the last pass. A merge is kept when it fixes at least as
   * many covered records as it breaks and its Laplace score reaches the mean of the two parents.
   * For parents at 0.6 and 0.8, the union needs 0.7.
   */
  protected void unionRules()
  {
    int merges = 0;
    for(int ext=0; ext<rules.size()-1; ext++)
    {
      Rule extRule = rules.get(ext);
      double extCrit = criterionLaPlace(extRule);
      
      for(int comp=ext+1; comp<rules.size(); comp++)
      {
        Rule compRule = rules.get(comp);
        
        if(extRule.lastChanged || compRule.lastChanged)
        {
          if(extRule.getClassValue() == compRule.getClassValue() && distance(extRule,compRule) == 0.0)
          {
            double compCrit = criterionLaPlace(compRule);
            
            Rule result = union(extRule,compRule);
            if(improve(result, extRule, compRule) >= 0 && criterionLaPlace(result) >= 0.5 * (extCrit+compCrit))
            {
              merges++;
              extRule.deleted = true;
              remove(rules, extRule);
              compRule.deleted = true;
              remove(rules, compRule);
              // Both parents are gone, so ext steps back to revisit the rule now at that index,
              // and comp is pushed past the end to leave the inner loop. The union goes to the end
              // of the list and is paired later.
              ext--;
              comp = rules.size()+3;
              
              rules.add(result);
              updateNearestRules(extRule,compRule,result);
              // Merged rules whose test.getLastError(20) is at least 0.75 are passed to
              // OnLineRuleVisTest.markRule, and its marked list is cleared right after.
              if(result.test.getLastError(20) >= 0.75 )
              { 
                OnLineRuleVisTest.markRule(result); 
                OnLineRuleVisTest.markedRules.clear();

              }
            }
          }
        }
      }
      // The rule has now been paired with every later rule, so it is considered again only after
      // another change.
      extRule.lastChanged = false;
    }
    if(VERIFY) {
      verifyInstances();
      verifyRules();
      verifyCriterion();
    }
  }
  
  /**
   * The union starts as a copy of the first rule widened by the second, with its class counts
   * rebuilt from all stored records.
   */
  protected Rule union(Rule extRule, Rule compRule)
  {
    Rule result = new Rule(extRule);
    result.grow(compRule);
    updateDistribution(result);
    return(result);
  }
  
  /**
   * Scores a replacement rule on the records it covers. Each record is classified with its current
   * rules, then again with the replaced rules swapped for the new one. A record turning from wrong
   * to right counts +1, and one turning from right to wrong counts -1. The sum is divided by the
   * covered count, so 10 records with 3 gains and 1 loss score 0.2.
   */
  protected double improve(Rule result, Rule extRule, Rule compRule)
  {
    int extClass = result.getClassValue();
    
    int coveredInsts = result.coveredInstInfo.size();
    int improve = 0;
    int worse = 0;
    int equal = 0;
    int neutral = 0;
    for(InstanceInfo nextInfo : result.coveredInstInfo)
    {
      int nextClass = (int)nextInfo.inst.classValue();
      int ruleClass = classify(nextInfo);
      
      int changeClass = -1;
      if(nextInfo.rules.size() > 0) 
      { 
        
        double max = 0;
        List list = new ArrayList(nextInfo.rules);
        if(extRule != null) remove(list, extRule);
        if(compRule != null) remove(list, compRule);
        // With no other rule left, the record would be judged by the new rule alone, so that
        // rule's class is used directly.
        if(list.size() == 0) { changeClass = extClass; }
        else
        {
          list.add(result);
          double[] dist = getDistribution(list, nextInfo);
          max = 0; changeClass = -1;
          for(int i=0; i<dist.length; i++)
          {
            // Only a strictly positive share picks a class; an all-zero distribution leaves -1,
            // which matches no true class.
            if(dist[i] > max) { changeClass = i; max = dist[i]; }
          }
        }
      }
      else { changeClass = extClass; }
      
      
      if(nextClass == ruleClass) 
      {
        if(nextClass == changeClass) equal++;
        else worse++;
      }
      else
      {
        if(nextClass == changeClass) improve++;
        else neutral++;
      }
    }
    return(((double)(improve-worse)) / coveredInsts);
  }

  
  /**
   * Merges rules once, then refines every rule, smallest coverage first, repeating until a full
   * pass changes nothing.
   */
  protected void induceRules()
  {
    int i = 0;
    if(VERIFY) {
      verifyInstances();
      verifyRules();
      verifyCriterion();
    }
    unionRules();
    if(VERIFY) {
      verifyInstances();
      verifyRules();
      verifyCriterion();
    }
    boolean changed;
    do
    {
      changed = false;
      Object[] usedRules = rules.toArray();
      Arrays.sort(usedRules, ruleCoveredSizeComparator);
      
      for(int j=0; j<usedRules.length; j++)
      {
        Rule nextRule = (Rule)usedRules[j];
        // Changed rules are flagged for the next merge pass.
        if(nextRule.changed) { nextRule.lastChanged = true; }
        if(induceRule(nextRule))
        { changed = true; }
      }
    }
    while(changed);
    
    if(VERIFY) {
      verifyInstances();
      verifyRules();
      verifyCriterion();
    }
  }
  
  /**
   * Refines one rule until no candidate beats it. Generalizations toward the nearest uncovered
   * same-class records are accepted on an equal or higher Laplace score. Specializations that cut
   * out covered other-class records are accepted only on a strictly higher one. The winner
   * replaces the rule in the list and in the records' links, and the loop continues from it.
   * Returns true if the rule was replaced at least once.
   */
  public boolean induceRule(Rule current)
  {
    boolean result = false;
    boolean changed;
    do
    {
      changed = false;
      // Finished rules are skipped unless globalStop is set.
      if(!current.deleted && (globalStop || !current.isFinished()))
      {
        Rule generalize = current;
        double laPlace = criterionLaPlace(current);
        List nearestList = findNearest(current);
        
        
        if(nearestList != null && nearestList.size() > 0)
        {
          // The iterator reads the shared nearest list lazily, so it must be used up here before
          // findInnerNearest clears and refills that list.
          Iterator iter = generalize(current,nearestList);
          while(iter.hasNext())
          {
            Rule rule = (Rule)iter.next();
            if(criterionLaPlace(rule) >= laPlace)
            {
              laPlace = criterionLaPlace(rule);
              generalize = rule;
            }
          }
        }
        
        List nearestInnerList = findInnerNearest(current);
        if(nearestInnerList != null && nearestInnerList.size() > 0)
        {      
          Iterator iter = specialize(nearestInnerList);
          while(iter.hasNext())
          {
            Rule rule = (Rule)iter.next();
            if(criterionLaPlace(rule) > laPlace)
            {
              laPlace = criterionLaPlace(rule);
              verifyCriterion(rule);
              generalize = rule;
            }
          }
        }

        
        if(generalize != current)
        {
          result = true;
          
          if(!current.deleted)
          {
            current.deleted = true;
            remove(rules, current);
            
            for(InstanceInfo covered : current.coveredInstInfo) 
            {
              if(!covered.rules.isEmpty())
              {
                remove(covered.rules, current);
                if(covered.rules.isEmpty())
                { noRule.add(covered); }
              }
            }
          }
          
          if(!optimizeRule(generalize))
          {  
            changed = true;
            rules.add(generalize);
            
            if(generalize.test.getLastError(20) >= 0.75 )
            { 
              OnLineRuleVisTest.markRule(generalize); 
              OnLineRuleVisTest.markedRules.clear();
            }
            
            // Records of the old rule are unlinked and those of the winner are linked, with noRule
            // updated both ways; the winner is then refined further.
            updateNearestRules(current, generalize);
            current = generalize;
          }
          else
          { generalize.deleted = true; }
        }
      }
    }
    while(changed);
    // A surviving rule is marked finished, so later passes skip it until some update clears the
    // flag.
    if(!current.deleted) current.setFinished(true);
    
    if(VERIFY) {
      verifyInstances();
      verifyRules();
      verifyCriterion();
    }
    
    return(result);
  }

  /**
   * Returns the stored instances oldest first.
   */
  public List getTrainInstances()
  { 
    LinkedList result = new LinkedList();
    for(InstanceInfo info : (TreeSet<InstanceInfo>)tree)
    { result.add(info.inst); }
    return(result); 
  }
  
  public int getTrainInstancesCount()
  { return(tree.size()); }
  
  /**
   * Removes from list each element of all, matching by identity.
   */
  protected void removeAll(List list, List all)
  {
    for(Object next : all)
    { remove(list,next); }
  }
  
  /**
   * Removes the first element identical to o, not merely equal to it, and returns whether one was
   * found.
   */
  protected static boolean remove(List list, Object o)
  {
    Iterator iterator = list.iterator();
    while(iterator.hasNext())
    {
      if(iterator.next() == o)
      { 
        iterator.remove(); 
        return(true);
      }
    }
    return(false);
  }
  
  /**
   * Membership by identity rather than equals.
   */
  protected static boolean contains(List list, Object o)
  {
    for(Object next : list)
    {
      if(next == o)
      { return true; }
    }
    return false;
  }
  
  /**
   * Position of the first element identical to o, or -1.
   */
  protected int indexOf(List list, Object o)
  {
    int index=0;
    for(Object next : list)
    {
      if(next == o)
      { return index; }
      index++;
    }
    return(-1);
  }
    
  /**
   * Because Rule.equals is identity, this only finds the same object, which the other != rule
   * test already excludes.
   */
  protected boolean optimizeRule(Rule rule)
  {
    int classValue = rule.getClassValue();
     
    boolean found = false;
    for(Rule other : rules)
    {
      if(other != rule && classValue == other.getClassValue()) 
      { 
        if(other.equals(rule))
        { 
          found = true;
          break;
        }
      }
    }
    return(found);
  }

  /**
   * Examines each pair of same-class rules where one contains the other, and lets optimize drop
   * the contained one. After a drop, the indexes are adjusted: when the later rule goes, the inner
   * index steps back; when the earlier rule goes, the outer index steps back and the inner loop
   * ends.
   */
  protected void optimizeAll()
  {
    for(int i=0; i<rules.size()-1; i++)
    {
      Rule rule = rules.get(i);
      for(int j=i+1; j<rules.size(); j++)
      {
        Rule current = rules.get(j);
        if(rule.getClassValue() == current.getClassValue())
        {
          if(rule.contains(current))
          {
            boolean result = optimize(rule,current,j);
            if(result) j--;
          }
          else if(current.contains(rule))
          {
            boolean result = optimize(current,rule,i);
            
            if(result) 
            { i--;
              j=rules.size();
            }
          }
        }
      }
    }
  }
  
  /**
   * Deletes worse, found at index in rules, when better has the strictly higher Laplace score and
   * either simplification is on or the Laplace tiebreak is chosen. The deleted rule's records are
   * unlinked, and any left without a rule join noRule.
   */
  protected boolean optimize(Rule better, Rule worse, int index)
  {
    if(simplification && criterionLaPlace(better) > criterionLaPlace(worse))
    {
      worse.deleted = true;
      rules.remove(index);
      for(InstanceInfo covered : worse.coveredInstInfo) 
      {
        if(!covered.rules.isEmpty())
        {
          remove(covered.rules, worse);
          if(covered.rules.isEmpty())
          { noRule.add(covered); }
        }
      }
      return true;
    }
    else if(tieBreak == HIGHEST_LAPLACE_TIEBREAK && criterionLaPlace(better) > criterionLaPlace(worse))
    {
      worse.deleted = true;
      rules.remove(index);
      for(InstanceInfo covered : worse.coveredInstInfo) 
      {
        if(!covered.rules.isEmpty())
        {
          remove(covered.rules, worse);
          if(covered.rules.isEmpty())
          { noRule.add(covered); }
        }
      }
      return true;
    }
    else
    { return false; }
  }
  
  /**
   * Links from current's instances are moved to replacement, keeping noRule in step: instances
   * left with no rule enter it, and instances gaining their first rule leave it.
   */
  protected void updateNearestRules(Rule current, Rule replacement)
  {
    for(InstanceInfo covered : current.coveredInstInfo) 
    {

      if(!covered.rules.isEmpty())
      {
        remove(covered.rules, current);
        if(covered.rules.isEmpty())
        { noRule.add(covered); }
      }
    }
    
    for(InstanceInfo covered : replacement.coveredInstInfo) 
    {
      if(covered.rules.size() == 0)
      { remove(noRule,covered); } 
      covered.rules.add(replacement);
      if(VERIFY)
      {
        verifyNoRules();
      }
    }
  }
  
  /**
   * Replaces two merged rules by their union in each record's rule list. Unlinking here does not
   * touch noRule; only records covered by the union that had no rule leave it.
   */
  protected void updateNearestRules(Rule current, Rule other, Rule generalize)
  {
    for(InstanceInfo covered : current.coveredInstInfo) 
    { covered.rules.remove(current); }
    for(InstanceInfo covered : other.coveredInstInfo) 
    { covered.rules.remove(other); }
    
    for(InstanceInfo covered : generalize.coveredInstInfo) 
    { 
      if(covered.rules.isEmpty())
      { remove(noRule, covered); }
      covered.rules.add(generalize);
    }
  }

  /**
   * Lazily yields one candidate per neighbour: a copy of the rule grown to cover that neighbour,
   * with its counts rebuilt from all stored records. remove does nothing.
   */
  protected Iterator generalize(Rule rule, List neighbours)
  {
    final Rule ext = rule;
    final Iterator nextNear = neighbours.iterator();
    return new Iterator()
    {
      Rule next = null;
      
      public void remove() {}
            
      public boolean hasNext()
      {
        if(next == null) { return(computeNext()); }
        else return(true);
      }
      
      public Object next()
      {
        if(next == null) computeNext();
        Rule current = next;
        next = null;
        return(current);
      }
      
      private boolean computeNext()
      {
        if(nextNear.hasNext())
        {
          Instance nextInstance = ((InstanceInfo)nextNear.next()).inst;
          next = new Rule(ext);
          next.grow(nextInstance);
          
          updateDistribution(next);
          
          return(true);
        }
        else return(false);
      }
    };
  }


  /**
   * Lazily yields one candidate per intruder: a copy of its rule with the chosen attribute
   * changed. For a numeric range, the bound nearer the intruder's value moves to just past it, so
   * [1, 5] with an intruder at 2 becomes [2+EPS, 5]. A nominal attribute is set to the intruder's
   * value. Counts are rebuilt only from the original rule's records.
   */
  protected Iterator specialize(List intruders)
  {
    final Iterator nextIntruder = intruders.iterator();
    return new Iterator()
    {
      Rule next = null;
      
      public void remove() {}
            
      public boolean hasNext()
      {
        if(next == null) { return(computeNext()); }
        else return(true);
      }
      
      public Object next()
      {
        if(next == null) computeNext();
        Rule current = next;
        next = null;
        return(current);
      }
      
      private boolean computeNext()
      {
        if(nextIntruder.hasNext())
        {
          Combination combi = (Combination)nextIntruder.next();
          Instance nextInstance = combi.instance.inst;
          next = new Rule(combi.rule);
          if(usedAttribute[combi.attribute] == NUMERIC)
          {
            double newBound = nextInstance.value(combi.attribute);
            double[] bounds = next.getNumericRange(combi.attribute);
            if(bounds != null)
            {
              if(newBound-bounds[0] < bounds[1]-newBound)
              { next.setNumericRange(combi.attribute, newBound+EPS, bounds[1]); }
              else
              { next.setNumericRange(combi.attribute, bounds[0], newBound-EPS); }
            } else System.out.println("prob specialize");
          }
          else
          { next.setNominalValue(combi.attribute, (int)nextInstance.value(combi.attribute)); }
          next.computeDistribution(combi.rule.coveredInstInfo);
          
          return(true);
        }
        else return(false);
      }
    };
  }

  /**
   * Finds the near stored records of the rule's class that the rule does not cover and that lie
   * closest to it, ties kept, ranked by rule-to-instance distance.
   */
  protected List findNearest(Rule nextRule)
  {
    nearest.clear();
    double maxDist = Double.MAX_VALUE;
    int ruleClass = nextRule.getClassValue();
    for(InstanceInfo nextInfo : (TreeSet<InstanceInfo>)tree)
    {
      Instance next = nextInfo.inst;
      if(nextRule.covers(next)) continue;
      
      double distance = distance(nextRule,next);
      
      if(distance <= maxDist && ruleClass == (int)next.classValue())
      {
        nextInfo.queryValue = distance;
        // The k-th distance returned prunes farther records from later checks.
        maxDist = insert(nearest,nextInfo,near);
      }
    }
    return(nearest);
  }
  
  // inserts by ascending query value and keeps at most nearK entries (ties kept); returns the current k-th distance
  protected double insert(List list, InstanceInfo element, int nearK)
  {
    // With nearK 1 and list [0.5], inserting 0.3 gives [0.3, 0.5]; the cutoff becomes 0.3, 0.5 is
    // trimmed, and 0.3 is returned. Inserting another 0.3 then keeps both. Until the list held
    // nearK entries before the call, Double.MAX_VALUE is returned.
    double newVal = element.queryValue;
    double maxDist = Double.MAX_VALUE;
    if(list.size() >= nearK)
    { 
      maxDist = ((InstanceInfo)list.get(nearK-1)).queryValue;
    }  
    if(maxDist < newVal)
    { return(maxDist); }
    int index=0; 
    while(index<list.size() && ((InstanceInfo)list.get(index)).queryValue < newVal) index++;
    list.add(index,element);

    if(maxDist < Double.MAX_VALUE)
    {
      maxDist = ((InstanceInfo)list.get(nearK-1)).queryValue;

      InstanceInfo last = (InstanceInfo) list.get(list.size()-1);
      while(last.queryValue > maxDist)
      { 
        list.remove(list.size()-1);
        last = (InstanceInfo) list.get(list.size()-1);
      }
    }
    return(maxDist);
  }

  /**
   * Finds the covered records of other classes that are easiest to cut out, ranked by
   * innerDistance, keeping nearInner of them with ties. The results are Combination entries in the
   * shared nearest list.
   */
  protected List findInnerNearest(Rule nextRule)
  {
    nearest.clear();
    double maxDist = Double.MAX_VALUE;
    int ruleClass = nextRule.getClassValue();
    for(InstanceInfo nextInfo : nextRule.coveredInstInfo)
    {
      Instance next = nextInfo.inst;
      if(ruleClass == (int)next.classValue()) continue;
      
      double distance = innerDistance(nextRule,next); 
      if(distance <= maxDist && innerAttribute >= 0)
      { 
        nextInfo.queryValue = distance;
        // innerAttribute was set by the innerDistance call just above, so each Combination records
        // the attribute to cut for that intruder. An intruder with no attribute to cut is skipped.
        maxDist = insert(nearest, new Combination(nextRule, nextInfo, innerAttribute, distance), nearInner);
      }
    }
    
    return(nearest);
  }
  
  
  /**
   * Tries to narrow a rule so it no longer covers a misclassified record. The attribute picked by
   * innerDistance is cut as in specialize, and the counts are rebuilt from the old records. The
   * result is kept only if it still covers something and still favours the old class, and if,
   * after tightening to its own-class records, it excludes the record. Otherwise null is returned.
   */
  protected Rule reduce(Rule rule, InstanceInfo nextInfo)
  { 
    Instance nextInstance = nextInfo.inst;
    // The call is made only for its side effect of setting innerAttribute. The returned distance
    // is not used. With no attribute left to cut (-1), no copy can exclude the instance.
    innerDistance(rule,nextInstance);
    if(innerAttribute < 0) return(null);
    Rule next = new Rule(rule);
    
    if(usedAttribute[innerAttribute] == NUMERIC)
    {
      double newBound = nextInstance.value(innerAttribute);
      double[] bounds = next.getNumericRange(innerAttribute);
      if(bounds != null)
      {
        if(newBound-bounds[0] < bounds[1]-newBound)
        { 
          next.setNumericRange(innerAttribute, newBound+EPS, bounds[1]);
        }
        else
        { 
          next.setNumericRange(innerAttribute, bounds[0], newBound-EPS); 
        }
      } else System.out.println("prob specialize");
    }
    else
    { next.setNominalValue(innerAttribute, (int)nextInstance.value(innerAttribute)); }
    next.computeDistribution(rule.coveredInstInfo);
    
    if(next.coveredInstInfo.size() == 0 || rule.getClassValue() != next.frequentClass())
    { return(null); 
    }
    else 
    { 
      if(next.computeBoundsFromCovered() && !next.covers(nextInstance)) return(next);
      else return(null);
    }
  }

  /**
   * Same ranked insertion as the InstanceInfo version, keyed by the intruder's queryValue.
   */
  protected double insert(List list, Combination element, int nearK)
  {
    double newVal = element.instance.queryValue;
    double maxDist = Double.MAX_VALUE;
    if(list.size() >= nearK)
    { 
      maxDist = ((Combination)list.get(nearK-1)).instance.queryValue;
    }  
    if(maxDist < newVal)
    { return(maxDist); }
    
    int index=0; 
    while(index<list.size() && ((Combination)list.get(index)).instance.queryValue < newVal) index++;
    list.add(index,element);
    if(maxDist < Double.MAX_VALUE)
    {
      maxDist = ((Combination)list.get(nearK-1)).instance.queryValue;
      
      Combination last = (Combination) list.get(list.size()-1);
      while(last.instance.queryValue > maxDist)
      { 
        list.remove(list.size()-1);
        last = (Combination) list.get(list.size()-1);
      }
    }
    return(maxDist);
  }
  
  /**
   * Batch updates always run an update pass at the end.
   */
  public void updateClassifier(Instances data)
  { updateClassifier(data,true); }   

  /**
   * Each instance is classified before it is learned, and the outcome goes into test. It is then
   * linked to the rules covering it and queued, joining noRule if none does.
   */
  public void updateClassifier(Instances data, boolean update)
  {
    
    Enumeration enumeration = data.enumerateInstances();
    while(enumeration.hasMoreElements()) 
    { 
      Instance inst = (Instance)((Instance) enumeration.nextElement()).copy();
      inst.setDataset(header);

      int classInst=-1;
      try{
      	classInst = (int) classifyInstance(inst);
      	test.addClassify((classInst == (int)inst.classValue()) ? 1 : 0);
       } catch(Exception e) {
        e.printStackTrace();
       }


      InstanceInfo info = new InstanceInfo(inst);
      for(Rule rule : rules)
      { if(rule.covers(inst)) {info.rules.add(rule);}}
      newInstances.add(info);
      if(info.rules.isEmpty()) { noRule.add(info); }
    }
    
    if(newInstances.size() >= newUpdate || update)
    {
      updateClassifier();
    }
  }

  /**
   * When the classifier's recorded outcomes test significant and getProbDiff exceeds 0.3, a share
   * of stored records is dropped through the M-tree's time-based removal. The count is that share
   * of the store, capped so at least as many records as rules remain: 1000 records, 40 rules and a
   * difference of 0.4 give min(400, 960) = 400. The statistics then restart.
   */
  protected void significanceTest()
  {
    if(test.isSignificant())
    {
      double diff = test.getProbDiff();
      if(diff > 0.3)
      {
        int count = Math.min((int)(tree.size()*diff), tree.size() - rules.size());
        if(count > 0)
        {
          List out = mtree.remove(count, timeFunc);
          int num = out.size();
          // doDelete also takes the removed instances out of distance2, so its statistics follow
          // the stored data.
          toDelete.addAll(out);
          doDelete();
          
          
          System.out.println("STATS: " + num);
          diff = test.getProbDiff();
          test.resetStats();
        }
      }
    }
  }
  
  /**
   * Runs one update pass over the queued instances. It prunes by significance, stores each
   * instance and refreshes the rules covering it, then reworks rules in updateRules and simplifies
   * and drops weak rules. Finally it refreshes the distance measure, purges badly covered records
   * and adapts to the time spent. Queued deletions and bound recomputations are drained between
   * steps with doDelete and doUpdate.
   */
  protected void updateClassifier()
  {
    updates++;
    
    if(VERIFY) {
      verifyInstances();
      verifyRules();
      verifyCriterion();
    }
    
    // Every 100th pass, all rules are checked for stale records, not only the rules touched by new
    // data.
    if(updates % 100 == 0)
    {
      Iterator iter = rules.iterator();
      while(iter.hasNext())
      { 
        Rule rule = (Rule)iter.next();
        
        {
        updateRule(rule);
        dropRedundantInstances(rule);
        updatedRules.add(rule);
        }
      }
      doDelete();
      doUpdate();
    }
    // Timing starts after the periodic sweep, so only the per-batch work is measured.
    long time = System.nanoTime();
    int size = newInstances.size();
    
    significanceTest();
    
    if(VERIFY) {
      verifyInstances();
      verifyRules();
      verifyCriterion();
    }
    
    // newInstances is cleared only after updateRules has read it.

    for(InstanceInfo nextNew : (List<InstanceInfo>)newInstances)
    {
      insert(nextNew);
      // Each covering rule counts the new record, then may queue its stale or redundant records
      // for deletion.
      for(Rule rule : nextNew.rules)
      { 
        rule.addDistribution(nextNew); 

        updateRule(rule);
        dropRedundantInstances(rule);
        updatedRules.add(rule);  
      }
    }
    doDelete();
    doUpdate();
    if(VERIFY) {
      verifyInstances();
      verifyRules();
      verifyCriterion();
    }
    
    updateRules();
    doDelete();

    if(VERIFY) {
      verifyInstances();
      verifyRules();
      verifyCriterion();
    }
    
    optimizeAll();
    
    if(VERIFY) {
      verifyInstances();
      verifyRules();
      verifyCriterion();
    }
    
    checkSmallRules();
    
    if(VERIFY) {
      verifyInstances();
      verifyRules();
      verifyCriterion();
    }
    
    
    
    newInstances.clear();
    // When distance2 has drifted at least 0.1 from the measure in use, as judged by
    // NormDistance.maxDistance, it replaces that measure and the M-tree is handed the adapter
    // again via updateDistance.
    double ratio = NormDistance.maxDistance(distance,distance2); 
    if(ratio >= 0.1) 
    { 
      distance = (NormDistance)distance2.clone();
      mtree.updateDistance(distanceXXL);
    }
    updateNoRule();
    // This is average milliseconds per new instance in this pass. A batch update may come with no
    // instance queued, so size counts as at least 1.
    double timeMillis = (System.nanoTime() - time)/(1000000*Math.max(size,1));
    // faster drops the oldest records: at least as many as this batch, or enough to get back to
    // maxSize, whichever is more.
    if(timeMillis > maxTimeMillis || tree.size() > maxSize) { faster(size); }
    // simple is how far the time lies between the two limits: 50 ms with limits 25 and 100 gives
    // 25/75 ≈ 0.33.
    if(timeMillis > bestTimeMillis) simple = (timeMillis - bestTimeMillis) / (maxTimeMillis - bestTimeMillis);
    else simple = 0;
  }
  
  

  // if the newer half of the covered instances all agree with the rule, the older disagreeing ones are dropped
  protected void updateRule(Rule rule)
  {
    // Needs at least 20 covered records. With 21, the newest 10 (indexes 20 down to 11) must all
    // have the rule's class before the oldest 10 are searched for other-class records to drop.
    int count = rule.coveredInstInfo.size();
    if(count < 20) return;
    
    int classValue = rule.getClassValue();
    
    Collections.sort(rule.coveredInstInfo, instanceTimeComparator);
    for(int i = 0; i<count>>1; i++)
    {
      if((int)rule.coveredInstInfo.get(count-i-1).inst.classValue()  != classValue) return;
    }
    
    for(int i = 0; i<count>>1; i++)
    {
      InstanceInfo info = rule.coveredInstInfo.get(i);
      if(!info.deleted && (int)info.inst.classValue() != classValue)
      { 
        
        toDelete.add(info);
        // Rules covering a dropped record are reopened for induction and queued for bound
        // recomputation.
        for(Rule other : info.rules)
        { updatedRules.add(other); other.setFinished(false); }
      }
    }
  }
  
  /**
   * Thins rules with more than 50 records, oldest first, until 50 remain unmarked. A record is
   * dropped when only this rule covers it or all its rules share its class, it lies strictly
   * inside the rule by innerDistance, and its 10 nearest stored neighbours all share its class.
   */
  protected void dropRedundantInstances(Rule rule)
  {
    int count = 50;
    if(rule.coveredInstInfo.size() <= count) return;
    
    int classValue = rule.getClassValue();
    Collections.sort(rule.coveredInstInfo, instanceTimeComparator);
    
    // The size is unchanged until doDelete runs, so the instances marked here are counted off it.
    int marked = 0;
    for(Iterator it = rule.coveredInstInfo.iterator(); 
      it.hasNext() && rule.coveredInstInfo.size() - marked > count; )
    {
      InstanceInfo info = (InstanceInfo)it.next();
      if(info.deleted) continue;
      if(info.rules.size() == 1 || hasOnlyGoodRules(info))
      {
        if(innerDistance(rule, info.inst) > 0)
        {
          if(hasOnlyGoodNeighbours(info))
          {
            toDelete.add(info);
            marked++;
          }
        }
      }
    }       
  }
  
  /**
   * Scans the oldest live records and deletes those with no covering rule, or covered only by
   * rules of other classes. Rules that covered a dropped record are reopened and have their bounds
   * recomputed before the deletions are applied.
   */
  protected void updateNoRule()
  {
    int count=0; int deleted = 0;
    List newRules = new ArrayList(); 
    Iterator iter = tree.iterator();
    // About three quarters of the live records are examined; with 100 records and none flagged,
    // the loop stops after the 75 oldest.
    while(count - deleted < (tree.size() - deleted)*0.75)
    {
      InstanceInfo info = (InstanceInfo)iter.next();
      if(info.deleted) continue;
      if(info.rules.isEmpty() || hasOnlyBadRules(info))
      {
        toDelete.add(info);
        for(Rule rule : info.rules)
        { newRules.add(rule); rule.setFinished(false); }
        deleted++;
      }
      count++;
    }
    for(Rule rule : (List<Rule>)newRules)
    { rule.computeBoundsFromCovered(); }
    doDelete();
  }
  
  protected void faster(int count)
  {
    System.out.println("FASTER!!!");
    Iterator iterator = tree.iterator();
    // With 10,050 records, maxSize 10,000 and a batch of 5, the 50 oldest live records go.
    count = Math.max(count, tree.size() - maxSize);
    while(iterator.hasNext() && count > 0)
    {
      InstanceInfo instance = (InstanceInfo)iterator.next();
      if(instance.deleted) continue;
      toDelete.add(instance);
      count--;
    }
    doDelete();
  }
  
  
  /**
   * Stores a record in both indexes. Outside buildClassifier, distance2 also learns it; during
   * building, distance2 already reflects the whole training set.
   */
  protected void insert(InstanceInfo nextNew)
  {
    mtree.add(nextNew);
    if(!init) distance2.addInstance(nextNew.inst);
    tree.add(nextNew);
  }
  
  /**
   * Returns false if the instance was not in the time tree. In that case the M-tree, the rule
   * distributions and distance2 are left untouched.
   */
  protected Object delete(InstanceInfo instance)
  {
      
      instance.deleted = true;
      // TreeSet removal matches by time stamp and ID through the comparator.
      Boolean result = tree.remove(instance);
      if(result)
      {
      { 
          mtree.remove(instance);
          if(instance.rules.isEmpty())
          { remove(noRule, instance); }
          else
          {
            // Each linked rule subtracts the record's weight; the record's own rule list is left
            // as it is.
            for(Rule rule : instance.rules)
            { rule.removeDistribution(instance); }
          }
          distance2.removeInstance(instance.inst);        
        }
      }
      return result;
  }
  
  /**
   * Caps the rule count at the smaller of the stored-record count and 100 by deleting the rules
   * with the lowest Laplace scores first and unlinking them from their records.
   */
  public void checkRules()
  {
    if(rules.size() > tree.size() || rules.size() > 100) 
    {
      Collections.sort(rules, ruleLaPlaceComparator);

      Iterator iterator = rules.iterator();
      while(iterator.hasNext() && (rules.size() > tree.size() || rules.size() > 100))
      {
        Rule next = (Rule)iterator.next();
        iterator.remove();
        next.deleted = true;
        
        for(InstanceInfo instance : next.coveredInstInfo)
        { 
          remove(instance.rules, next);
          if(instance.rules.isEmpty()) 
          { noRule.add(instance); }
        }
      }
    }
  }
  
  /**
   * A single instance is queued, and an update pass runs only once newUpdate of them have
   * gathered.
   */
  public void updateClassifier(Instance instance)
  { updateClassifier(instance,false); } 

  /**
   * Like the batch form: the instance is predicted first and the outcome recorded, then it is
   * linked to its covering rules and queued.
   */
  public void updateClassifier(Instance orig, boolean update)
  {
    Instance instance = (Instance)orig.copy();
    instance.setDataset(header);

    int classInst=-1;
    try{
    	classInst = (int) classifyInstance(instance);
    	test.addClassify((classInst == (int)instance.classValue()) ? 1 : 0);
     } catch(Exception e) {
      e.printStackTrace();
     }

     
    InstanceInfo info = new InstanceInfo(instance);
    for(Rule rule : rules)
    { if(rule.covers(instance)) info.rules.add(rule); }
    newInstances.add(info);
    if(newInstances.size() >= newUpdate || update)
    {
      updateClassifier();
    }
  }
  
  /**
   * Once at least 10 records are stored and there are more rules than classes, removes rules in
   * list order, stopping when the rule count falls to the class count. A rule is kept only if it
   * has more than 3 weight of its own class, agrees with its most frequent class, and has
   * test.getLastError(10) below 0.5.
   */
  protected void checkSmallRules()
  {
    if(rules.size() <= classCount)
    { return; }
    
    Iterator iterator = rules.iterator();
    boolean deleted = false;
    if(tree.size() < 10) return;
    while(iterator.hasNext() && rules.size() > classCount)
    { 
      Rule nextRule = (Rule)iterator.next();
      if(nextRule.getDistribution()[nextRule.getClassValue()] > 3
        && nextRule.getClassValue() == nextRule.frequentClass() && nextRule.test.getLastError(10) < 0.5) continue;
      
      iterator.remove();
      nextRule.deleted = true;
      deleted = true;
      
      for(InstanceInfo covered : nextRule.coveredInstInfo) 
      {
        if(!covered.rules.isEmpty())
        {
          remove(covered.rules, nextRule);
          if(covered.rules.isEmpty())
          { noRule.add(covered); }
        }
      }
    }
    
    if(deleted)
    { doDelete(); } 
  }

  
  /**
   * True when the record has rules and none of them predicts its class; an unlinked record gives
   * false.
   */
  protected boolean hasOnlyBadRules(InstanceInfo instance)
  {
    if(instance.rules.size()==0) return false;
    int classInst = (int)instance.inst.classValue();
    for(Rule rule : instance.rules)
    { if(rule.getClassValue() == classInst) return false; }
    return true;
  }
  
  /**
   * True when the record has rules and all of them predict its class; an unlinked record gives
   * false.
   */
  protected boolean hasOnlyGoodRules(InstanceInfo instance)
  {
    if(instance.rules.size()==0) return false;
    int classInst = (int)instance.inst.classValue();
    for(Rule rule : instance.rules)
    { if(rule.getClassValue() != classInst) return false; }
    return true;
  }

  /**
   * Checks up to the first 10 neighbours the M-tree returns; true when every one of them has the
   * record's class.
   */
  protected boolean hasOnlyGoodNeighbours(InstanceInfo instance)
  {
    int classInst = (int)instance.inst.classValue();
    Iterator neighbours = mtree.getNearestNeighbours(instance);
    int count = 10;
    for(int i=0; i<count && neighbours.hasNext(); i++)
    { 
      InstanceInfo neighbour = (InstanceInfo)neighbours.next();
      if((int)neighbour.inst.classValue() != classInst) return false; 
    }   
    return(true);
  }
  
  /**
   * Tightens every rule to its own-class records and deletes rules left with none, unlinking their
   * records. The index steps back after a removal so the next rule is not skipped.
   */
  private void recomputeBounds()
  {
    for(int i=0; i<rules.size(); i++)
    { 
      Rule rule = rules.get(i);
      if(!rule.computeBoundsFromCovered())
      {
        rules.remove(i);
        rule.deleted = true;
        
        for(InstanceInfo covered : rule.coveredInstInfo) 
        {
          if(!covered.rules.isEmpty())
          {
            remove(covered.rules, rule);
            if(covered.rules.isEmpty())
            { noRule.add(covered); }
          }
        }
        
        i--;
      }
    }
  }

  /**
   * Set in buildClassifier from timeIndex; sorting a covered list with it puts the oldest records
   * first.
   */
  protected Comparator instanceTimeComparator;
  /**
   * Reworks the rules around each queued instance. A covering rule of the same class records a
   * correct outcome and is reopened. A covering rule of another class is first narrowed with
   * reduce. If it still covers the instance, it records a wrong outcome, and when rule.test is
   * significant with getProbDiff above 0.5, it is removed with its oldest records and re-seeded.
   * An instance that no same-class rule covers seeds a point rule.
   */
  protected void updateRules()
  {
    newRules.clear();
    for(InstanceInfo newInstance : (List<InstanceInfo>)newInstances)
    { 
      Instance newInst = newInstance.inst;
      
      if(VERIFY) {
        verifyInstances();
        verifyRules();
        verifyCriterion();
      }
      
      
      splitRules = new ArrayList();
      boolean covered = false;
      Iterator iterator = rules.iterator();
      List replacements = new ArrayList();
      while(iterator.hasNext())
      { 

        Rule rule = (Rule)iterator.next();
        
        if(!rule.covers(newInst)) {
          continue;
        }
        else if(newInst.classValue() != rule.getClassValue())
        {
          Rule recent = reduce(rule,newInstance);
          if(recent != null) 
          {           
            double imp = improve(recent, rule, null);
            double ruleCrit = criterionLaPlace(rule);
            double recentCrit = criterionLaPlace(recent);
            
            // The narrowed rule is taken when its Laplace score rises or it improves
            // classification of its records; it joins the list only after the loop.
            if(recentCrit > ruleCrit || imp > 0) {
              
              rule.deleted = true;
              iterator.remove();
              replacements.add(recent);
              updateNearestRules(rule, recent);
              
              
            }
          }
          if(!rule.deleted && rule.covers(newInst))
          {  
            OnLineRuleVisTest.markRule(rule); 
            OnLineRuleVisTest.markedData.add(newInstance.inst);
            
            rule.test.addClassify(0);
            
            OnLineRuleVisTest.markedRules.clear();
            OnLineRuleVisTest.markedData.clear();
            
            if(rule.test.isSignificant())
            {
              double diff = rule.test.getProbDiff();
              if(diff > 0.5)
              {
                OnLineRuleVisTest.markRule(rule);
                OnLineRuleVisTest.markedData.add(newInstance.inst);
                OnLineRuleVisTest.markedRules.clear();
                OnLineRuleVisTest.markedData.clear();
              
                iterator.remove();
                // The oldest share of records, given by the difference, is deleted: 40 records and
                // a difference of 0.6 delete the 24 oldest.
                int count = (int)(rule.coveredInstInfo.size()*diff);
                Collections.sort(rule.coveredInstInfo, instanceTimeComparator);
                
                rule.deleted = true;
                int deleted = 0;
                for(InstanceInfo info : rule.coveredInstInfo)
                {
                  remove(info.rules, rule);
                  // After the time sort, the first count records are deleted. Later records are
                  // deleted too when at least two other rules still cover them and none predicts
                  // their class. The remaining records reopen their other rules.
                  if(deleted < count)
                  { 
                    info.deleted = true;
                    toDelete.add(info);
                  }
                  else if(info.rules.size() > 1 && hasOnlyBadRules(info))
                  {
                    info.deleted = true;
                    toDelete.add(info);
                  }
                  else
                  { for(Rule newRule : info.rules) { newRule.setFinished(false); }}
                  deleted++;
                }
                
                remove(rules,rule);
                int type = rule.getClassValue();
                // The replacement seed is the oldest surviving record of the rule's class, since
                // the list was sorted by time just above.
                for(ListIterator replace = rule.coveredInstInfo.listIterator(); replace.hasNext();)
                {
                  InstanceInfo info = (InstanceInfo)replace.next();
                  if(info.deleted || (int)info.inst.classValue() != type) continue;
                  Rule first = new Rule(header,info,usedAttribute);
                  replacements.add(first);
                  newRules.add(first);
                  info.ownRule = first;
                  if(info.rules.isEmpty()) remove(noRule, info);
                  info.rules.add(first);
                  break;
                }
                doDelete();
              }
            }
          }
        }
        else
        {
          rule.test.addClassify(1);
          covered = true;
          rule.setFinished(false);
          continue;
        }
      }
      // Replacements are collected and appended after the loop, so the iterator over
      // rules is not invalidated.
      rules.addAll(replacements);
      
      // covered is set only by a same-class covering rule, so an instance covered only by
      // other-class rules also seeds its own rule.
      if(!covered)
      {
        Rule rule = new Rule(header,newInstance,usedAttribute);
        rules.add(rule);
        newRules.add(rule);
        newInstance.ownRule = rule;
        if(newInstance.rules.isEmpty()) remove(noRule, newInstance);
        newInstance.rules.add(rule);
      }
      
      if(VERIFY) {
        verifyInstances();
        verifyRules();
        verifyCriterion();
      }
      
    }
    
    Iterator iterator = newRules.iterator();
    while(iterator.hasNext())
    {
      Rule newRule = (Rule)iterator.next();
      // New rules that optimizeRule matches against an existing rule are dropped and unlinked from
      // their records.
      if(optimizeRule(newRule))
      {
        newRule.deleted = true;
        iterator.remove();
        remove(rules,newRule);
        for(InstanceInfo info : newRule.coveredInstInfo)
        {
          remove(info.rules, newRule);

          
        }
      }
    }
    newRules.clear();
    if(VERIFY) {
      verifyInstances();
      verifyRules();
      verifyCriterion();
    }
    
    // Every rule is reopened, so induceRules reconsiders the whole set after the changes.
    for(Rule rule : rules)
    { rule.setFinished(false); }
    induceRules();
    if(VERIFY) {
      verifyInstances();
      verifyRules();
      verifyCriterion();
    }
    
  }
  
  // collects candidate sub-rules of the given rule that no longer cover the instance into splitRules
  protected void splitRule(Rule rule, InstanceInfo nextInfo)
  {
    Instance nextInstance = nextInfo.inst;
    List covered = rule.coveredInstInfo;
    int ruleClass = rule.getClassValue();
    if(VERIFY) {
      verifyInstances();
      verifyRules();
      verifyCriterion();
    }
    for(int i=0; i<attrCount; i++)
    { 
      if(usedAttribute[i] <= 0 || nextInstance.isMissing(i)) continue;
      
      // Nominal: own-class records are grouped by each value other than the instance's, and each
      // group gives a copy fixed to that value. A group is kept if its computed class is the
      // rule's class.
      if(usedAttribute[i] == NOMINAL)
      {
        int instValue = (int)nextInstance.value(i);
        int numValues = header.attribute(i).numValues();
        Rule[] split = new Rule[numValues];
        for(InstanceInfo info : (List<InstanceInfo>)covered)
        {
          if((int)info.inst.classValue() != ruleClass) continue;
          int value = (int)info.inst.value(i);
          if(split[value] != null)
          { split[value].addDistribution(info); }
          else if(value != instValue)
          {
            Rule newRule = new Rule(rule);
            newRule.setNominalValue(i, value);
            newRule.resetDistribution();
            newRule.addDistribution(info);
            split[value] = newRule;
          }
        }
        for(int v=0; v<numValues; v++)
        {
          if(split[v] != null)
          {
            if(split[v].coveredInstInfo.size() != 0 && split[v].computeClass() == rule.getClassValue())
            { splitRules.add(split[v]); }
            else split[v] = null;
          }
        }
      }
      else
      {
        // Numeric: the range is cut around the instance's value into [min, v-EPS] and [v+EPS, max]
        // wherever those parts are not empty, so [0, 10] around 4 gives [0, 4-EPS] and [4+EPS,
        // 10]. The lower part must also keep its class after tightening and exclude the instance.
        // The upper part is kept on class alone and tightened afterwards.
        double value = nextInstance.value(i);
        double lower = value - EPS;
        double upper = value + EPS;
        if(!Double.isNaN(lower) && rule.getNumericRange(i) != null)
        {
          double min = rule.getNumericRange(i)[0];
          if(min < lower)
          {
            Rule newRule = new Rule(rule);
            newRule.setNumericRange(i, min, lower);
            newRule.computeDistribution(covered);
            if(newRule.coveredInstInfo.size() > 0 && rule.getClassValue() == newRule.frequentClass()
              && newRule.computeBoundsFromCovered() && !newRule.covers(nextInstance))
            { splitRules.add(newRule); }
            if(newRule.covers(nextInstance)) System.out.println("ERROR 1");
          }
        }
        if(!Double.isNaN(upper) && rule.getNumericRange(i) != null)
        {
          double max = rule.getNumericRange(i)[1];
          if(max > upper)
          {
            Rule newRule = new Rule(rule);
            newRule.setNumericRange(i, upper, max);
            newRule.computeDistribution(covered);
            if(newRule.coveredInstInfo.size() > 0 && rule.getClassValue() == newRule.frequentClass())
            {
              newRule.computeBoundsFromCovered();
              splitRules.add(newRule);
            }
            if(newRule.covers(nextInstance)) System.out.println("ERROR 2");
          }
        }
      }
    }
    if(VERIFY) {
      verifyInstances();
      verifyRules();
      verifyCriterion();
    }
  }
  
  /**
   * True if the lists share any element, matched by equals.
   */
  protected boolean hasSame(List list, List list2)
  {
    for(Object next : list)
    { if(list2.contains(next)) return true; }
    return false;
  }
  
  /**
   * Applies the queued deletions and empties the queue; records no longer in the time tree are
   * left as they are by delete.
   */
  protected void doDelete()
  {
    if(toDelete.size() == 0) return;
    for(InstanceInfo info : (List<InstanceInfo>)toDelete)
    { delete(info); }
    toDelete.clear();
  }
  
  /**
   * Tightens each touched rule to its records, and removes rules left with none from the rule
   * list.
   */
  protected void doUpdate()
  {
    for(Rule rule : updatedRules)
    {
      rule.computeBoundsFromCovered();
      if(rule.coveredInstInfo.size() == 0)
      {
        rule.deleted = true;
        remove(rules, rule);
      }
    }
    updatedRules.clear();
  }
  
  protected void addDistribution(double[] dist, double[] add, double weight)
  {
    for(int i=0; i<classCount; i++)
    { dist[i] += add[i] * weight; }
  }
  
  /**
   * Plain accuracy of a rule on its own class: counts [4, 1] give 0.8.
   */
  protected double criterion(Rule rule)
  { 
    return(rule.getDistribution()[rule.getClassValue()] / rule.getDistributionSum());
  }
  
  /**
   * Accuracy smoothed by one per class. With two classes, counts [4, 1] give (4+1)/(5+2) ≈ 0.71,
   * and a fresh point rule of weight 1 gives 2/3.
   */
  protected double criterionLaPlace(Rule rule)
  { return( (rule.getDistribution()[rule.getClassValue()] + 1) / (rule.getDistributionSum() + classCount)); }
  
  public double[] distributionForInstance(Instance inst)
  { 
    // Wraps the query in a fresh record, which uses up an ID, and combines the nearest rules; the
    // query itself is never stored.
    InstanceInfo instance = new InstanceInfo(inst);
    List rules = findNearestRules(instance);
    double[] result = getDistribution(rules, instance);
    if(result == null) { 
      System.out.println("NULL DIST!!!");
      rules = findNearestRules(instance);
      result = getDistribution(rules, instance);
    }
    return(result);
  }  

  /**
   * k-nearest-neighbour vote over the stored records via the M-tree. Neighbours flagged deleted
   * are not counted and are queued for removal. Returns the class with the largest share, or -1
   * when no neighbour is counted.
   */
  public double classifyIB(Instance inst, int k)
  {
      Iterator neighbours = mtree.getNearestNeighbours(new InstanceInfo(inst));
      double[] result = new double[classCount];
      int number = 0;
      while(neighbours.hasNext() && number < k)
      { 
        InstanceInfo neighbour = (InstanceInfo)neighbours.next();
        if(neighbour.deleted) 
        { System.out.println("DELETE ERROR"); toDelete.add(neighbour); }
        else
        {
          result[(int)neighbour.inst.classValue()]++;
          number++;
        }
      }

      for(int i=0; i<classCount; i++)
      { result[i] /= number; }
      
      int maxIndex = -1;
      double maxValue = 0;
      for(int i=0; i<result.length; i++)
      { if(result[i] > maxValue) 
        { 
          maxIndex = i;
          maxValue = result[i];
        } 
      }
      return(maxIndex);
  }
  
  /**
   * Predicts from the record's covering rules, or from the nearest rules when none covers it;
   * returns -1 when no class gets a positive share.
   */
  protected int classify(InstanceInfo info)
  {
    List rules = info.rules;
    if(rules.isEmpty())
    { rules = findNearestRules(info); }
    
    double[] result = getDistribution(rules,info);
    double maxValue = 0;
    int maxIndex = -1;
    for(int i=0; i<result.length; i++)
    { 
      if(result[i] > maxValue) 
      { 
        maxIndex = i;
        maxValue = result[i];
      } 
    }
    return(maxIndex);
  }
  
  /**
   * Euclidean combination of per-attribute distances from the active measure. Missing values are
   * passed as NaN for NormDistance to handle, and unused attributes are skipped.
   */
  protected double distance(Instance instance1, Instance instance2)
  { 
    double result = 0.0;
    for(int i=0; i<attrCount; i++)
    { 
      if(usedAttribute[i] <= 0) continue;
      
      double first = 0.0;
      double second = 0.0;
      
      if(instance1.isMissing(i)) first = Double.NaN;
      else first = instance1.value(i);
      if(instance2.isMissing(i)) second = Double.NaN;
      else second = instance2.value(i);
      
      double value = distance.distance(i,first,second);
      result += value * value; 
    }
    
    return(Math.sqrt(result));
  }

  /**
   * Distance from a rule to an instance. A fixed nominal value that differs adds the value
   * distance, and a numeric value outside the range adds its distance to the nearer bound.
   * Wildcards, absent ranges and missing values add nothing, so an instance inside every condition
   * is at distance 0.
   */
  protected double distance(Rule rule, Instance instance)
  { 
    double result = 0.0;
    for(int i=0; i<attrCount; i++)
    { 
      if(usedAttribute[i] <= 0 || instance.isMissing(i)) continue;
      
      if(usedAttribute[i] == NOMINAL)
      {
        if(rule.getNominalValue(i) >= 0)
        {
          int second = (int)instance.value(i);
          if(rule.getNominalValue(i) != second)
          {  
            double value = distance.distance(i,rule.getNominalValue(i),second);
            result += value * value;
          }
        } 
      }
      else if(usedAttribute[i] == NUMERIC && rule.getNumericRange(i) != null)
      { 
        double second = instance.value(i);
        if(second < rule.getNumericRange(i)[0])
        { 
          double value = distance.distance(i,rule.getNumericRange(i)[0],second);
          result += value * value;
        }
        else if(second > rule.getNumericRange(i)[1])
        { 
          double value = distance.distance(i,second,rule.getNumericRange(i)[1]);
          result += value * value; 
        }    
      }
    }
    
    return(Math.sqrt(result));
  }
  
  /**
   * Gap between two rules. Nominal attributes add distance only when both fix different values.
   * Numeric ones add distance only when the ranges are disjoint, measured between the facing
   * bounds. A result of 0 means the conditions touch or overlap on every attribute.
   */
  protected double distance(Rule rule1, Rule rule2)
  { 
    double result = 0.0;
    for(int i=0; i<attrCount; i++)
    { 
      if(usedAttribute[i] <= 0) continue;
      
      if(usedAttribute[i] == NOMINAL)
      {
        if(rule1.getNominalValue(i) >= 0 && rule2.getNominalValue(i) >= 0)
        {
          if(rule1.getNominalValue(i) != rule2.getNominalValue(i)) 
          { 
            double value = distance.distance(i,rule1.getNominalValue(i),rule2.getNominalValue(i));
            result += value * value;
          }
        } 
      }
      else if(usedAttribute[i] == NUMERIC && rule1.getNumericRange(i) != null)
      { 
        if(rule2.getNumericRange(i) != null)
        {
          if(rule2.getNumericRange(i)[1] < rule1.getNumericRange(i)[0])
          {
            double value = distance.distance(i,rule1.getNumericRange(i)[0],rule2.getNumericRange(i)[1]);
            result += value * value;
          }
          else if(rule2.getNumericRange(i)[0] > rule1.getNumericRange(i)[1])
          {
            double value = distance.distance(i,rule2.getNumericRange(i)[0],rule1.getNumericRange(i)[1]);
            result += value * value; 
          }  
        }  
      }
    }
    
    return(Math.sqrt(result));
  }
  
  /**
   * Finds the attribute on which an instance inside a rule is easiest to cut out, returns that
   * smallest cost, and sets innerAttribute. A numeric range costs the distance to its nearer
   * bound. An unconstrained nominal attribute, or a numeric one with no range, costs 1.0. Fixed
   * nominal values and missing values are not candidates. With no candidate, it returns 2.0 and
   * innerAttribute stays -1.
   */
  protected double innerDistance(Rule rule, Instance instance)
  {
    double result = 2.0;
    double dist;
    innerAttribute = -1;
    for(int i=0; i<attrCount; i++)
    { 
      if(usedAttribute[i] <= 0 || instance.isMissing(i)) continue;
      
      if(usedAttribute[i] == NOMINAL)
      {
        if(rule.getNominalValue(i) < 0)
        { 
          dist = 1.0;
          if(dist < result)
          { 
            result = dist; 
            innerAttribute = i;          
          }
        }
      }
      else if(usedAttribute[i] == NUMERIC)
      { 
        if(rule.getNumericRange(i) != null)
        {  
          double value = instance.value(i);
            dist = Math.min(Math.abs(distance.distance(i,rule.getNumericRange(i)[0],value)), Math.abs(distance.distance(i,rule.getNumericRange(i)[1],value)));
            
            if(dist < result)
            { 
              result = dist;
              innerAttribute = i;
            }
        }
        else if(1.0 < result)
        { 
          result = 1.0;
          innerAttribute = i;          
        }
      }
    }
    return(result);
  }

  /**
   * Scores how firmly a rule holds an instance. result is the smallest inner cost, as in
   * innerDistance, except that nominal costs use the attribute's distance to a missing value.
   * notCovered sums the squared halves of the differences between the distances to a range's two
   * bounds, plus the squared costs of unconstrained nominal attributes. For example, result 0.2
   * with sqrt(notCovered) 0.2 gives 0.5. It also sets innerAttribute.
   */
  protected double ruleRatio(Rule rule, Instance instance)
  { 
    double result = 2.0;
    double dist;
    double notCovered = 0.0;
    innerAttribute = -1;
    for(int i=0; i<attrCount; i++)
    { 
      if(usedAttribute[i] <= 0 || instance.isMissing(i)) continue;
      
      if(usedAttribute[i] == NOMINAL)
      {
        dist = distance.distance(i,instance.value(i),Double.NaN);
        if(dist < result)
        { 
          result = dist; 
          innerAttribute = i;          
        }
        if(rule.getNominalValue(i) < 0)
        { notCovered += dist * dist; }
      }
      else if(usedAttribute[i] == NUMERIC)
      { 
        if(rule.getNumericRange(i) != null)
        {  
          double value = instance.value(i);
            double distMin = Math.abs(distance.distance(i,rule.getNumericRange(i)[0],value));
            double distMax = Math.abs(distance.distance(i,rule.getNumericRange(i)[1],value));
            dist = Math.min(distMin,distMax);
            if(dist < result)
            { 
              result = dist;
              innerAttribute = i;
            }
            
            dist = Math.abs((distMin-distMax)*0.5);
            notCovered += dist * dist;

            
        }
        else if(1.0 < result)
        { 
          result = 1.0;
          innerAttribute = i;          
        }
      }
    }
    return(result / (Math.sqrt(notCovered) + result)); 
  }
            
  /**
   * Marks each attribute NOMINAL, NUMERIC or 0. The class and time attributes, attributes outside
   * the operative list, and other attribute types get 0 and are ignored by every distance and rule
   * condition. With the default timeIndex of 0, the first attribute serves as the time stamp.
   */
  protected void computeUsedAttributes()
  {
    usedAttribute = new int[attrCount];
    for(int i=0; i<attrCount; i++)
    { 
      if(i != classIndex && i != timeIndex && isUsedAttribute(i))
      {
        Attribute attribute = header.attribute(i);
        if(attribute.isNominal()) usedAttribute[i] = ART2.NOMINAL;
        else if(attribute.isNumeric()) usedAttribute[i] = ART2.NUMERIC;
      }
    }
  }
  
  /**
   * Takes effect at the next buildClassifier, where computeUsedAttributes reads it.
   */
  public void setOperativeAttributes(List indices)
  {
    usedAttributeList = indices;
  }
  
  protected boolean isUsedAttribute(int i)
  {    
    if(usedAttributeList == null) return true;
    else
    {
      // indexOf matches by equals, so the list must hold Integer values.
      return(usedAttributeList.indexOf(new Integer(i)) >= 0);
    }
  }

  

  public List getRules()
  { return(rules); }
  
  public int getRuleCount()
  { return rules.size(); }
  
  /**
   * One line per rule, followed by the rule count.
   */
  public String toString()
  {
    StringBuffer text = new StringBuffer();
    for(SimpleConjunctiveRule rule : rules)
    {
      text.append(rule.toString());
      text.append("\n");
    }
    text.append(rules.size() + "\n\n");
    return text.toString();
  }
  
  /**
   * The normalization setters take effect at the next buildClassifier.
   */
  public void setNoNumericNormalization()
  { numeric = NormDistance.NO_NUMERIC; }
  
  public void setRangeNumericNormalization()
  { numeric = NormDistance.RANGE_NUMERIC; }
  
  public void setQuantileNumericNormalization(double quantile)
  { numeric = NormDistance.QUANTILE_NUMERIC;  this.quantile = quantile; }
  
  public int getNumericNormalization()
  { return(numeric); }
  
  public void setNominalVDMDistance(boolean use)
  { useVDM = use; }
  
  public boolean getNominalVDMDistance()
  { return(useVDM); }
  
  /**
   * Debugging check that every rule linked from a record is live and lists that record back; where
   * it does not, the problem is reported and the rule's bounds are recomputed.
   */
  private void verifyInstances()
  {
    for(InstanceInfo info : (TreeSet<InstanceInfo>)tree)
    {
      verifyInstances(info);
    }
  }
  private void verifyInstances(InstanceInfo info)
  {
    for(Rule rule : info.rules)
    { 
      if(rule.deleted) 
      { System.out.println("deleted Rule!!!!"); }
      if(!rule.coveredInstInfo.contains(info))
      { 
        System.out.println("missing Instance!!!! " + rule.covers(info.inst));
        rule.computeBoundsFromCovered();
        System.out.println("missing Instance!!!! " + rule.covers(info.inst));
        rule.computeBoundsFromCovered();
        System.out.println("missing Instance!!!! " + rule.covers(info.inst));
      }
    }
  }
  
  /**
   * Checks the links from rules to records, and that noRule holds only live records without rules.
   */
  private void verifyRules()
  {
    for(Rule rule : rules) 
    { verifyRules(rule); }
    verifyNoRules();
  }
  private void verifyNoRules()
  {
    for(InstanceInfo info : (List<InstanceInfo>)noRule)
    {
      if(info.deleted) 
      { System.out.println("deleted Instance!!!!"); }
      if(!info.rules.isEmpty())
      { System.out.println("No empty Rules!!!!"); }
    }
  }
  
  private void verifyRules(Rule rule)
  {
    for(InstanceInfo info : rule.coveredInstInfo)
    {
      if(info.deleted) 
      { System.out.println("deleted Instance!!!!"); }
      if(!info.rules.contains(rule))
      { System.out.println("missing Rule!!!!"); }
    }
  }
  
  /**
   * Recounts the rule's covered weight over all stored records, and reports when the Laplace score
   * from that count differs from the stored one by more than 1e-5.
   */
  private void verifyCriterion(Rule rule)
  {
    double[] dist = new double[classCount];
    double total = 0;
    int count = 0;
    List list = new ArrayList();
    for(InstanceInfo infos : (TreeSet<InstanceInfo>)tree)
    { 
      Instance inst = infos.inst;
      if(rule.covers(inst))
      {
        list.add(infos);
        dist[(int)inst.classValue()] += inst.weight();
        total += inst.weight();
        count++;
      }
    }
    if(Math.abs((dist[rule.getClassValue()]+1)/(total+classCount)-criterionLaPlace(rule)) > 0.00001)
    { 
      System.out.println("wrong crit!!!");
      for(InstanceInfo infos : (TreeSet<InstanceInfo>)tree)
      { 
        Instance inst = infos.inst;
        if(rule.covers(inst))
        {
          dist[(int)inst.classValue()] += inst.weight();
          total += inst.weight();
        }
      }
    }
  }
  private void verifyCriterion()
  { 
    for(Rule rule : rules)
    { verifyCriterion(rule); }
  }
  
  /**
   * True when both lists have the same size and each element of the first is found by identity in
   * the second.
   */
  private boolean verifyList(List list, List list2)
  {
    if(list.size() != list2.size())
    {      
      System.out.println("WRONG LIST");
      return false;
    }
    
    for(Object next : list)
    {
      if(indexOf(list2,next) < 0)
      {      
        System.out.println("WRONG LIST");
        return false;
      }
    }
    return(true);
  }
  
  
  /**
   * Describes the -N, -V, -T, -L and -S options for Weka's option handling.
   */
  public Enumeration listOptions()
  {
    Vector vec = new Vector(9);
    vec.addElement(new Option(
      "\tWhich Normalization of numeric attributes are used.\n"+
      "\tuse: -N numeric_flag\n"+
      "\tpossible values for numeric_flag are \n"+
      "\t    no         use no numeric normalization.\n"+
      "\t    range      use range normalization (max-min=1.0)\n"+
      "\t    [0.0-0.5]  use quantile normalization with the given quantile\n\n"
      , "N", 2, "-N"));

  vec.addElement(new Option(
      "\tDon't use the VDM distance for nominal attributes."
      , "V", 0, "-V"));

  vec.addElement(new Option(
      "\tWhich tiebreak strategy is used for rules with same distance.\n"+
      "\tuse: -T method\n"+
      "\tpossible values for method are \n"+
      "\t    laplace    Choose rule with highest Laplace accuracy\n"+
      "\t    specific   Choose most specific rule\n"+
      "\t    vote       Use frequency-based voting"
      , "T", 2, "-T"));

  vec.addElement(new Option(
      "\tUse the local stopping strategy for rule induction."
      , "L", 0, "-L"));

  vec.addElement(new Option(
      "\tUse the simplification strategy on the ruleset."
      , "S", 0, "-S"));
  
    return(vec.elements());
  }

  /**
   * Options left out fall back as follows: -N absent keeps the current normalization, and a -N
   * value that cannot be parsed exits the process. -T absent keeps the current tieBreak.
   */
  public void setOptions(String[] options) throws Exception
  {
	  String value = Utils.getOption('N',options);
	  if(value.equalsIgnoreCase("no")) numeric = NormDistance.NO_NUMERIC;
	  else if(value.equalsIgnoreCase("range")) numeric = NormDistance.RANGE_NUMERIC;
	  else if(value.length() > 0)
	  {
      try{
		    quantile = Double.parseDouble(value);
		    numeric = NormDistance.QUANTILE_NUMERIC;
      }catch(NumberFormatException e){
        System.err.println("WRONG FORMAT OF THE NORMALIZATION FLAG!");
        System.exit(1);
      }
	  }
	    
    value = Utils.getOption('T',options);
    if(value.equalsIgnoreCase("laplace")) tieBreak = HIGHEST_LAPLACE_TIEBREAK;
    else if(value.equalsIgnoreCase("specific")) tieBreak = MOST_SPECIFIC_TIEBREAK;
    else if(value.equalsIgnoreCase("vote")) tieBreak = FREQUENCY_BASED_VOTING_TIEBREAK;

    // Flags that are not given reset their settings: without -V the VDM distance is used, without
    // -L globalStop is on, and without -S simplification is off.
    useVDM = !Utils.getFlag('V',options);
    
    globalStop = !Utils.getFlag('L',options);
    
    simplification = Utils.getFlag('S',options);
  }

  public String[] getOptions()
  {
    // Eight slots fit the longest output, -N value -V -T value -L -S, which takes seven; unused
    // slots are filled with empty strings.
    String[] options = new String[8];
    int current = 0;
    options[current++] = "-N";
    if(numeric == NormDistance.NO_NUMERIC) options[current++] = "no";
    else if(numeric == NormDistance.RANGE_NUMERIC) options[current++] = "range";
    else if(numeric == NormDistance.QUANTILE_NUMERIC) options[current++] = "" + quantile;
    if(!useVDM) options[current++] = "-V";
    
    // -T is written only with a named value; the other strategies have no name to give.
    if(tieBreak == ART2.HIGHEST_LAPLACE_TIEBREAK) { options[current++] = "-T"; options[current++] = "laplace"; }
    else if(tieBreak == ART2.MOST_SPECIFIC_TIEBREAK) { options[current++] = "-T"; options[current++] = "specific"; }
    else if(tieBreak == ART2.FREQUENCY_BASED_VOTING_TIEBREAK) { options[current++] = "-T"; options[current++] = "vote"; }
    
    if(!globalStop) options[current++] = "-L";
    if(simplification) options[current++] = "-S";
    while(current < options.length)
    { options[current++] = "";  }
      
    return(options);
  }

  /**
   * Runs Weka's standard evaluation of a new ART2 with the command-line options.
   */
  public static void main(String[] argv)
  {
    try 
    { System.out.println(Evaluation.evaluateModel(new ART2(),argv)); }
    catch (Exception e)
    { 
      e.printStackTrace();
      System.err.println(e.getMessage());
    }
  }

}
