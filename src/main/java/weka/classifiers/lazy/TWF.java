package weka.classifiers.lazy;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import utils.indexstructure.Distance;

import weka.classifiers.CaseBasedAlgorithm;
import weka.classifiers.OnLineClassifier;
import weka.core.Attribute;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.NormDistance;

/**
 * TWF implements a lazy learner, which handels concept drift over time.
 * Each instance gets a weight, so that older instances are less
 * influential than newer ones. Instances whose weight drops below
 * a threshold relative to the newest instance are removed from the window.
 */
public class TWF
    extends OnLineClassifier
    implements CaseBasedAlgorithm {

  /** just for Testing */
  private static boolean DEBUG = false;

  /**
   * Inner class to hole the stream information of an instance:
   * The reference to the instance, some weighting information
   * and some query specific fields for classifing
   */
  protected class InstanceInfo {
    /** the reference to the instance */
    public Instance inst;
    /** the query index for purging */

    public int queryID = Integer.MIN_VALUE;
    /** for sorting the nearest list */
    public double queryValue = 0;

    /** is the element deleted from the env? */
    public boolean deleted = false;

    public double maxDist = Double.POSITIVE_INFINITY;

    public InstanceInfo(Instance inst) {
      this.inst = inst;
        }

        public InstanceInfo(int attr,Instances insts){
            // Allocates attr values that read() later fills. The dataset header supplies
            // numAttributes.
            inst=new Instance(1,new double[attr]);
            inst.setDataset(insts);
            if(insts==null)
                System.out.println("Error null!!!");
        }

        /**
         * Field order must match write() exactly: queryID, queryValue, deleted, weight, then one
         * double per attribute.
         */
        public void read(DataInput in) throws IOException{
            queryID=in.readInt();
            queryValue=in.readDouble();
            deleted=in.readBoolean();
            inst.setWeight(in.readDouble());
            int numAttributes=inst.numAttributes();
            for(int i=0;i<numAttributes;i++)
                inst.setValue(i,in.readDouble());
            // maxDist is not serialized and always resets to infinity after a read.
            maxDist = Double.POSITIVE_INFINITY;
            System.out.println("InstanceInfo read Problem!!!");
        }

        public void write(DataOutput out)throws IOException{
            out.writeInt(queryID);
            out.writeDouble(queryValue);
            out.writeBoolean(deleted);
            out.writeDouble(inst.weight());
            int numAttributes=inst.numAttributes();
            for(int i=0;i<numAttributes;i++)
                out.writeDouble(inst.value(i));
            System.out.println("InstanceInfo write Problem!!!");
        }
  }



  /** Attribute type: used nominal attributes */
  public static int NOMINAL = NormDistance.NOMINAL;
  /** Attribute type: used numeric attributes */
  public static int NUMERIC = NormDistance.NUMERIC;
  /** distance between the instances of two InstanceInfo objects */
  public Distance distanceXXL = new Distance(){
    public double distance(Object o1, Object o2){

            InstanceInfo e1 = (InstanceInfo)o1;
            InstanceInfo e2 = (InstanceInfo)o2;
            return TWF.this.distance(e1.inst,e2.inst);
    }
  };
  
  protected Distance treeDistance;

  /**
   * stores the header of the data.
   * (used to create new instances by declaring a class-object)
   */
  protected Instances header;

  /**
   * the amount of neighbours for prediction.<br>
   * Note that this value must be at least 1,
   * and <=env.size().
   */
  protected int kValue = 5;
  /** the aging parameter of TWF */
  protected double beta = .996;
  /** the window size parameter of TWF */
  protected double theta = .2;
  /** the weight of the newest instance */
  protected double oneWeight = 1;
  
  /** the window of examples with timestamps */
  protected LinkedList<InstanceInfo> window;
  /** the actual amount of attributes*/
  protected int attrCount;
  /** index of the attribute with the class-labels*/
  protected int classIndex;
  /** index of the attribute with the time-stamps*/
  protected int timeIndex = 0;
  /** the amount of classes */
  protected int classCount;
  
  protected NormDistance distance;
  protected int[] usedAttribute;
  /**
   * list of the Integer indices of the attributes to use.
   * If null, all attributes except class- and time-attribute are used.
   */
  protected List usedAttributeList;
  /** whether the distance measure normalizes the values */
  protected boolean normalize = true;
  /** passed to the distance measure for nominal attributes */
  protected boolean useVDM = true;

  /** query synchonization */
  protected int lastQueryID;
  /** the instance to be classified */
  protected InstanceInfo queryInstance;

  /**
   * creates a new TWF instance.
   *
   * @param beta the aging parameter
   */
  public TWF(double beta) {
      this.beta=beta;
    }




  /**
   * builds a model from the given environment using the already set parameters.
   *
   * @param env the training examples
   */
  public void buildClassifier(Instances env) throws Exception {
    header = new Instances(env,0);
    attrCount = env.numAttributes();
    classIndex = env.classIndex();
    classCount = env.numClasses();
    // Must run after header, attrCount and classIndex are set, because it reads all three.
    computeUsedAttributes();
    distance = new NormDistance(env, usedAttribute, normalize, useVDM);
    window = new LinkedList<InstanceInfo>();

    lastQueryID = Integer.MIN_VALUE;
    // The query holder starts with a null instance. Its inst is replaced on every classification.
    queryInstance = new InstanceInfo(null);

    Enumeration<Instance> en = env.enumerateInstances();
    InstanceInfo ii;
    while (en.hasMoreElements()) {
      // copied for local access
      Instance inst = (Instance)en.nextElement().copy();
      // Instances are re-pointed to the empty header so the window does not keep env alive.
      inst.setDataset(header);
      ii = new InstanceInfo(inst);
      window.add(ii);
    }
  }

  /**
   * Adds an example to the model. Creates a new InstanceInfo
   * for this Instance and removes old information from the model.
   *
   * @param instance, an instance of the domain, not necessarily from env.
   */
  public void updateClassifier(Instance instance) {

    // store a copy for local access
    Instance inst = (Instance)instance.copy();
    inst.setDataset(header);
    InstanceInfo ii = new InstanceInfo(inst);

    // adding and weighting new instance
    oneWeight /= beta;
    // Only weights relative to the newest one count, so all are scaled down long before they
    // would overflow.
    if (oneWeight > 1e100) {
      for (InstanceInfo w : window) w.inst.setWeight(w.inst.weight() / oneWeight);
      oneWeight = 1;
    }
    inst.setWeight(oneWeight);
    // removing outdated instance
    double smallestWeight = oneWeight * theta;
    // The distance measure gets the new instance before any purge, so its statistics always
    // include the newest example.
    distance.addInstance(inst);
    window.add(ii);
    // Each new instance gets weight 1/beta times the last one, so the oldest instances sit at the
    // head of the window. Purging from the head stops at the first one still at or above theta
    // times the newest weight. The new instance always passes, since theta <= 1, so the loop never
    // empties the window.
    while (window.getFirst().inst.weight() < smallestWeight) {
      InstanceInfo removed = window.removeFirst();
      distance.removeInstance(removed.inst);
    }
  }

  /**
   * returns a shallow copy of the environment of this intance
   * @return the List with all instances of this envirnonment
   */
  public List getTrainInstances() {
    List l = new LinkedList();
    // Entries marked deleted are left out, so the size can differ from getTrainInstancesCount.
    for (InstanceInfo ii: window) if (!ii.deleted) l.add(ii.inst);
    return l;
  }

  /**
   * @return the actual amount of instances in windows
   */
  public int getTrainInstancesCount() {
      return window.size();
  }

  /**
   * Inserts a InstanceInfo w with queryValue dist to a List l,
   * if it is one of the k nearest elements.
   *
   * @param l list of up to k elements, sorted by queryValue
   * @param w the element to insert
   * @param k max size of the list l
   * @return the highest queryValue of all elements of l
   */
  protected double insert(List l, InstanceInfo w, int k) {
    double dist = w.queryValue;
    // dist(small) > all(big)
    double maxlist = Double.MAX_VALUE;
    // Once the list holds k elements, maxlist is the k-th smallest queryValue. Candidates beyond
    // it are rejected without being inserted.
    if (l.size() >= k) maxlist = ((InstanceInfo)l.get(k-1)).queryValue;
    if (maxlist < dist) return maxlist;
    int i=0;
    while (i<l.size() && ((InstanceInfo)l.get(i)).queryValue < dist) i++;
    l.add(i,w);
    if (maxlist < Double.MAX_VALUE) {
      // l.size=k+1 now
      maxlist = ((InstanceInfo)l.get(k-1)).queryValue;
      i = l.size()-1;
      // After insertion the list may exceed k. Only entries strictly above the new k-th value are
      // dropped, so ties at the k-th distance are all kept and the list can end up longer than k.
      while (((InstanceInfo)l.get(i)).queryValue > maxlist) {
        l.remove(i);
        i--;
      }
    }
    // The returned bound lets findNearest skip later instances that are strictly farther. It stays
    // MAX_VALUE until k elements are held.
    return maxlist;
  }

  /**
   * finds the k nearest elements in the environment.
   *
   * @param i the request instance
   * @param k the amount of relevant neighbours
   * @return a list of the nearest infoinstances
   */
  protected List findNearest(Instance i, int k) {
    ArrayList l = new ArrayList();
    double queryValue,maxlist=Double.MAX_VALUE,bound=Double.MAX_VALUE;
    for (InstanceInfo ii: window) {
      queryValue=distance(i,ii.inst);
      // Uses <= so that ties at the current bound still reach insert and are kept there.
      if (queryValue <= bound) {
        ii.queryValue= queryValue;
        bound= insert(l, ii, k);
      }
    }
    return l;
  }

  /**
   * classifies the given instance.
   * @see #classifyIB
   * @param inst the instance to predict
   * @return the prediction
   */
  public double[] distributionForInstance(Instance inst) {
    Iterator it;
    queryInstance.inst = inst;
    lastQueryID++;
    queryInstance.queryID = lastQueryID;
    // Fetches 3*kValue neighbours. The vote below stops once the summed weights reach kValue times
    // the newest weight, so about kValue recent neighbours vote however far the weights have grown.
    it = findNearest(queryInstance.inst, kValue*3).iterator();

    InstanceInfo ii;
    double[] dist = new double[classCount];
    double sum = 0;
    // If the window is empty, sum stays 0 and every entry below becomes NaN from 0/0.
    while (it.hasNext() && sum < kValue * oneWeight) {
      ii = (InstanceInfo)it.next();
      if (ii.deleted) {
        System.out.println("DELETE ERROR");
        continue;
      }
      // The class value is used directly as an array index, so it must be non-missing and below
      // classCount.
      dist[(int)ii.inst.classValue()] += ii.inst.weight();
      sum += ii.inst.weight();
    }
    for (int i=0;i<classCount ;i++ ) {
      dist[i] /= sum;
    }
    return dist;
  }

  /**
   * classifies the given instance with the given neighbour
   * @see #classifyInstance
   * @param inst the instance to predict
   * @param classifyK the amount of neighbours
   * @return classify with the given k
   */
  public double classifyIB(Instance inst, int classifyK) {
    // kValue is restored whether classifyInstance returns normally or throws; after an exception
    // -1 is returned.
    int oldK = kValue;
    try {
      kValue = classifyK;
      double result = classifyInstance(inst);
      kValue = oldK;
      return result;
    } catch (Exception e) {
      kValue = oldK;
      e.printStackTrace();
      return -1;
    }
  }

  /**
   * returns the current distance between two instances.
   * built with the actual used distance-measure.
   *
   * @param inst1 instance one
   * @param inst2 the other instance
   * @return distance between inst1 and inst2
   */
  protected double distance(Instance inst1, Instance inst2) {
    double sum = 0.0;
    for (int i = 0;i< attrCount;i++ ) {
      // Only attributes marked NOMINAL or NUMERIC count, so the class and time attributes never
      // add to the distance.
      if(usedAttribute[i] > 0){
        double attrDist = 0.0;
        double a = 0;
        double b = 0;
         // Missing values are passed on as NaN. How they are scored depends on the NormDistance
         // measure.
         a = inst1.isMissing(i) ? Double.NaN : inst1.value(i);
         b = inst2.isMissing(i) ? Double.NaN : inst2.value(i);

          attrDist = this.distance.distance(i, a, b);

        sum += attrDist*attrDist;
      }
    }
    // Euclidean combination of the per-attribute distances, e.g. per-attribute values 3 and 4 give
    // 5.
    return Math.sqrt(sum);
  }

  /**
   * sets the type (NOMINAL or NUMERIC) in <code>usedAttribute</code>
   * for all attributes that are used for the distance.
   */
  protected void computeUsedAttributes() {
    usedAttribute = new int[attrCount];
    for (int i=0; i<attrCount; i++) {
      // The class and time attributes are always excluded, even if usedAttributeList names them.
      if (i!=classIndex && i!=timeIndex) {
        if (isUsedAttribute(i)) {
          Attribute a = header.attribute(i);
          if (a.isNominal()) usedAttribute[i] = NOMINAL;
          else if (a.isNumeric()) usedAttribute[i] = NUMERIC;
        }
      }
    }
  }

  /**
   * sets the operativ attributes with a List of Integer
   * attribute indices.
   *
   * @param usedAttributeList defines, which attributes
   *          is used.
   */
  public void setOperativeAttributes(List usedAttributeList) {
    this.usedAttributeList = usedAttributeList;
  }

    protected boolean isUsedAttribute(int i) {
    if (usedAttributeList == null) return true;
    // Compares by Integer equality, so the list must hold Integer indices.
    return usedAttributeList.indexOf(new Integer(i)) >= 0;
  }

}
