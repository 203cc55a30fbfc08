/*
 * Keeps a weighted case base in a metric tree and classifies by a weighted nearest-neighbour vote,
 * letting the weights of stored cases decay as new cases arrive near them. buildClassifier loads
 * the initial data into the tree. Each updateClassifier call lowers the weights of the stored
 * cases nearest the new one, removes cases whose weight fell below thresh, and then inserts the
 * new case. A second normaliser, distance2, follows every addition and removal and replaces the
 * active one, with a tree distance update, once the two differ by at least 0.1. All tree searches
 * share one reusable query object whose ID grows by one per search.
 */
package weka.classifiers.lazy;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import utils.indexstructure.Distance;
import utils.indexstructure.MTree;

import weka.classifiers.CaseBasedAlgorithm;
import weka.classifiers.OnLineClassifier;
import weka.core.Attribute;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.NormDistance;
import weka.core.Utils;

public class LWF extends OnLineClassifier
                implements  CaseBasedAlgorithm {
    
    private static boolean DEBUG=false; 
  

    /**
     * Wraps a stored case with the bookkeeping that searches and neighbour lists need; the deleted
     * flag lets searches skip cases that are marked but not yet taken out of the tree.
     */
    protected class InstanceInfo {
       
        public InstanceInfo (Instance inst) {
            this.inst = inst;
            depends = new ArrayList();
            // The array length is fixed by kValue at construction, so later changes to kValue do
            // not resize lists already built.
            neighbours = new InstanceInfo[kValue];
        }
       
        public InstanceInfo (int size, Instances dataset) {
            // Builds a unit-weight instance whose size attribute values are all 0, attached to the
            // given dataset.
            inst = new Instance(1, new double[size]);
            inst.setDataset(dataset);
            depends = new ArrayList();
            neighbours = new InstanceInfo[kValue];
            if (dataset == null) System.out.println("Error null!!!");
        }
       
        public Instance inst;
        
        public int queryID = Integer.MIN_VALUE;
        public double queryValue = 0;
        public boolean deleted = false;
        
        /**
         * Filled by updateNeighbours, which also adds this case to the depends list of each case
         * it links to.
         */
        public InstanceInfo [] neighbours;
        public List depends;
        /**
         * Distance to the neighbour at which the collected weight reached kValue or the array
         * filled; positive infinity when neither happened.
         */
        public double maxDist = Double.POSITIVE_INFINITY; 
    }
  
    
    public static int NOMINAL = NormDistance.NOMINAL;
    public static int NUMERIC = NormDistance.NUMERIC;
 
    /**
     * Reads the current distance field on every call, so swapping that field changes tree
     * distances without a new adapter.
     */
    public Distance distanceXXL = new Distance() {
        public double distance(Object o, Object o1) {            
            return LWF.this.distance (((InstanceInfo)o).inst, ((InstanceInfo)o1).inst);
        }       
    };
    protected Distance treeDistance;   
    
    protected Instances header;
    
    protected MTree mtree;
      
    /**
     * A weight sum, not a count: votes stop once the collected weights reach it.
     */
    protected int kValue = 5;
    protected int kValue1 = 5;
    protected int kValue2 = 25;
    
    /**
     * Fractions of kValue2 used in buildClassifier: youngC = (int)(0.5*25) = 12 and oldC =
     * (int)(0.66*25) = 16.
     */
    protected double young=0.5;
    protected double old=0.66;
   
    protected double distEpsilon=0.05;
    protected double uniqueEpsilon=0.9;
        
    /**
     * tau is the decay factor at distance 0, beta the fraction of stored cases examined per
     * update, and thresh the weight below which a case is dropped.
     */
    protected double tau = 0.80;
    protected double beta = 0.04;
    protected double thresh = 0.33;

    protected int youngC;
    protected int oldC;
            
	protected int attrCount;
	
    protected int classIndex;
    
    protected int timeIndex = 0;

    protected int classCount;
    
    protected NormDistance distance;
        
    protected NormDistance distance2;
    
    protected int [] usedAttribute;
    
    protected List usedAttributeList;
    
    protected boolean normalize = true;
    
    protected boolean useVDM = true; 
    
    protected int lastQueryID;
    
    /**
     * mSize counts stored cases; mCount sums their weights and is lowered both by decay and by
     * removal.
     */
    protected int mSize;
    protected double mCount;
    
    protected InstanceInfo queryInstance;
    /**
     * Cases waiting for doDelete, filled by forget and by distributionForInstance.
     */
    protected List toDelete;
    
	
	
	public LWF() {
       
    }
    
    public LWF(double beta) {
        this.beta = beta;
    }
    
	public void buildClassifier(Instances insts) throws Exception {
		// Each training instance is copied and pointed at this empty header, so the tree never
		// holds the caller's objects.
		header = new Instances(insts,0);
		attrCount = insts.numAttributes();
		classIndex = insts.classIndex();
		classCount = insts.numClasses();
        
        youngC = (int)(young*kValue2);
        oldC = (int)(old*kValue2);
    
        // Must run after header and classIndex are set, since it reads both.
        computeUsedAttributes();
        
        distance = new NormDistance(insts, usedAttribute, normalize, useVDM);          
        // distance stays in use for all distances while distance2 is updated case by case.
        distance2 = (NormDistance)distance.clone();
          
    
        mtree = new MTree(distanceXXL, 6, 15);
        mSize = 0;
        mCount = 0;
        
        lastQueryID = Integer.MIN_VALUE;
        queryInstance = new InstanceInfo(null);
        
        Enumeration data = insts.enumerateInstances();
		while (data.hasMoreElements()) {
			Instance copyInst = (Instance)((Instance)data.nextElement()).copy();
			copyInst.setDataset(header);
            mtree.add(new InstanceInfo(copyInst));
            mSize++;
            mCount+=copyInst.weight();
		}
        
        toDelete = new ArrayList();
	}
	
	public void updateClassifier(Instance inst) {            
        // Order matters: neighbours decay before the new case is inserted, so it never decays
        // itself, and marked cases leave the tree before insertion.
        Instance copyInst = (Instance)inst.copy();
        copyInst.setDataset(header);
        distance2.addInstance(copyInst);      
        updateData(copyInst);  
        doDelete();
        mtree.add(new InstanceInfo(copyInst));
        mSize++;
        mCount+=copyInst.weight();
                       
        // Once the pending normaliser drifts by at least 0.1, it becomes active and the tree is
        // handed the distance again.
        if (NormDistance.maxDistance(distance, distance2)>=0.1) {            
            distance = (NormDistance)distance2.clone();
            mtree.updateDistance(distanceXXL);
        }
	}
    
    protected void updateData(Instance inst) {        
        int actClass = (int)inst.classValue();
        // With 100 stored cases and beta 0.04 this gives k = 4; with none stored k = 0 and no
        // weight changes.
        int k = (int)Math.ceil(mSize*beta);
        
        queryInstance.inst = inst;
        lastQueryID++;
        queryInstance.queryID = lastQueryID;
        
        Iterator it = mtree.getNearestNeighbours(queryInstance);
        
        InstanceInfo [] neighbours = new InstanceInfo[k];
        double [] neighboursTime = new double[k];
        int [] neighboursClass = new int[k];
        double [] neighboursDist = new double[k];
        
        
        double dist;
        for (int j=0; j<k && it.hasNext(); j++) {
            
            InstanceInfo next = (InstanceInfo)it.next();
            dist = distance(inst, next.inst);
            neighboursDist[j] = dist;
            if ((j>0) && (dist<neighboursDist[j-1])) {
                System.out.println("\n WRONG!!!!!   ");
            }
            neighbours[j] = next;
            // Reads the time attribute at timeIndex.
            neighboursTime[j] = next.inst.value(timeIndex);
            neighboursClass[j] = (int)next.inst.classValue();
        }
        
        int youngCount = 0;
        int oldCount = 0;     
        
        int sort [] = Utils.sort(neighboursTime);
               
        // Decay only runs when all k slots were filled; if the tree returned fewer, the last slot
        // stays null.
        if (k>0 && neighbours[k-1]!=null) {
            forget(inst, actClass, neighbours, neighboursClass, neighboursTime, sort, neighboursDist, k);
        }
                       
    }
    
    // Decays the weight of each of the k-1 nearest neighbours depending on its
    // distance relative to the k-th neighbour; neighbours below the threshold are marked for deletion.
    protected boolean forget(Instance inst, int actClass, InstanceInfo [] neighbours, int [] neighboursClass, double [] neighboursTime, int [] sort, double [] neighboursDist, int k) {
        
        
        double oldWeight;
        double newWeight;
        boolean rem = false;
        double v;
        // The k-th result only sets the scale, so it keeps its weight; each other one is
        // multiplied by lostweights.
        for (int i=0; i<k-1; i++) {            
            v = lostweights(neighboursDist[i], neighboursDist[k-1]);
            oldWeight = neighbours[i].inst.weight();            
            newWeight = oldWeight*v;                                          
            // Forcing the weight to 0 makes mCount lose the whole old weight. With tau 0.8, a case
            // at distance 0 falls from 1 to 0.8^5 ≈ 0.328 < 0.33 on its fifth decay.
            if (newWeight<thresh) {
               
                newWeight = 0;
            }
            // v is reused here to hold the weight just lost.
            v = oldWeight-newWeight;
            neighbours[i].inst.setWeight(newWeight);
            mCount -= v;                 
            if (newWeight<thresh) {
                rem = true;
                toDelete.add(neighbours[i]);
                // Marking at once hides the case from searches before doDelete removes it.
                neighbours[i].deleted = true;
            }
        }
         
        return rem;           
    }
    
    
    /**
     * A maxdist of 0 (all k neighbours at the query point) gives the factor of distance 0, tau.
     */
    protected double lostweights(double dist, double maxdist) {
        // With tau 0.8, dist 0.2 and maxdist 0.4 the factor is 0.8+0.2*0.04/0.16 = 0.85; a case as
        // far as maxdist gets 1 and loses nothing.
        return maxdist>0 ? tau+(1-tau)*(dist*dist)/(maxdist*maxdist) : tau;
    }
   
    /**
     * Counts and distance2 change only for entries the tree reports as removed. A case dropped by
     * forget already has weight 0, so mCount loses nothing more here.
     */
    protected void doDelete() {
        if (toDelete.size()>0) {
            if (DEBUG) System.out.print(toDelete.size()+" Instanzen gel\u00f6scht.     ");
            
            Iterator it = toDelete.iterator();
            while (it.hasNext()) {
                InstanceInfo inst = (InstanceInfo)it.next();    
                if (mtree.remove(inst)) {
                    mSize--;
                    mCount-=inst.inst.weight();
                    distance2.removeInstance(inst.inst);
                }
            }
            toDelete.clear();
        }
    }
    
    /**
     * Returns the stored instances themselves, skipping marked ones.
     */
    public List getTrainInstances() {
    
          List l = new LinkedList();
          InstanceInfo ii;
          Iterator it = mtree.iterator();
          while (it.hasNext()) {
              ii = (InstanceInfo)it.next();
              if (!ii.deleted) 
                  l.add(ii.inst);
          }
          return l;
    }
    
    public int getTrainInstancesCount() {
        return mSize;
    }
    
    /**
     * Sums the weights of unmarked stored cases, a value comparable with mCount.
     */
    public double checkSum() {       
          double s = 0;
          InstanceInfo ii;
          Iterator it = mtree.iterator();
          while (it.hasNext()) {
              ii = (InstanceInfo)it.next();
              if (!ii.deleted) 
                  s+=ii.inst.weight();
              
          }
          return s;
    }

	/**
	 * Adds neighbour weights per class until their sum reaches kValue. With weights 1, 1, 0.85, 1,
	 * 0.9, 1 and kValue 5 it stops after six cases at 5.75 and divides by that sum. If no case is
	 * found, every entry becomes 0/0, which is NaN.
	 */
	public double[] distributionForInstance(Instance inst) {
		
        queryInstance.inst = inst;
        lastQueryID++;
        queryInstance.queryID = lastQueryID;
        
        Iterator it = mtree.getNearestNeighbours(queryInstance);
		
		double[] dist = new double[classCount];
		
		double actWeight = 0;
				
		while (it.hasNext() && actWeight<kValue) {           
			InstanceInfo inst2 =  (InstanceInfo)it.next();
            if (inst2.deleted) {
                // Marked cases met here are queued again for the next doDelete.
                toDelete.add(inst2);
                continue;
            }
			double w = inst2.inst.weight();
			dist[(int)inst2.inst.classValue()] += w;		
			actWeight += w;
		}
		
		int len = dist.length;
		for (int a=0; a<len; a++) {
			dist[a] /= actWeight;
		}
		return dist;
	}
	
	public double classifyIB(Instance example, int k) {
		// kValue is restored on success and on an exception, which returns -1.
		int oldK = kValue;
		try {
			kValue = k;
			double val = classifyInstance(example);
			kValue = oldK;
			return val;
		}
		catch(Exception ex) { kValue = oldK; ex.printStackTrace(); }
		return -1;
	}

    
    
    
    
    /**
     * Unlinks the item from its old neighbours' depends lists first, so no case keeps a stale
     * back-reference.
     */
    public void updateNeighbours(InstanceInfo item) {          
        for (int i=0; i<item.neighbours.length; i++) {
            if (item.neighbours[i]!=null) {                
                item.neighbours[i].depends.remove(item);
                item.neighbours[i]=null;
            }
        }
        
        queryInstance.inst = item.inst;
        lastQueryID++;
        queryInstance.queryID = lastQueryID;
        
        Iterator it = mtree.getNearestNeighbours(queryInstance);
        
        double actWeight = 0;
        
        int c = 0;
        while (it.hasNext() && actWeight<kValue && c<item.neighbours.length) {           
            InstanceInfo inst2 =  (InstanceInfo)it.next();
            // The item itself may come back from the tree and is never its own neighbour.
            if (item==inst2)
                continue;
            if (inst2.deleted) {
                continue;
            }
            item.neighbours[c] = inst2;
            c++;
            if (!inst2.depends.contains(item))
                inst2.depends.add(item);
            actWeight += inst2.inst.weight();
            if ((actWeight >= kValue) || (c == item.neighbours.length)) {
                item.maxDist = distance(item.inst, inst2.inst);
            }
        }
        // Reached when the tree ran out first; this resets any maxDist left from an earlier call.
        if (actWeight<kValue && c<item.neighbours.length) {
            item.maxDist = Double.POSITIVE_INFINITY;
        }
    }
    
    /**
     * Fills arr with up to inst.neighbours.length nearest unmarked cases outside localSet and
     * returns whether any result lay in localSet. Those results add no weight. arr must hold that
     * many slots; slots past the last filled one keep their old contents.
     */
    public boolean getNeighbours(InstanceInfo inst, List localSet, InstanceInfo[] arr) {
        
        queryInstance.inst = inst.inst;
        lastQueryID++;
        queryInstance.queryID = lastQueryID;
        
        Iterator it = mtree.getNearestNeighbours(queryInstance);
            
        double actWeight = 0;
        
        int c = 0;
        boolean gefunden = false;
        while (it.hasNext() && actWeight<kValue && c<inst.neighbours.length) {           
            InstanceInfo inst2 =  (InstanceInfo)it.next();
            if (inst==inst2)
                continue;
            if (inst2.deleted) {
                continue;
            }
            
            if (!localSet.contains(inst2)) {
                arr[c] = inst2;
                c++;                
                actWeight += inst2.inst.weight();
            } else
                gefunden=true;
           
        }
        return gefunden;
    }
    
    /**
     * Euclidean combination of the per-attribute distances from NormDistance; missing values are
     * passed as NaN. Per-attribute distances 0.3 and 0.4 give 0.5.
     */
    protected double distance(Instance a, Instance b) {
        
        double sum = 0;
		for (int c=0; c<attrCount; c++) {
            // Class, time and unselected attributes stay 0 in usedAttribute and are skipped.
            if (usedAttribute[c]>0) {            
                double aVal=0, bVal=0;
                if (a.isMissing(c)) aVal = Double.NaN;
                else aVal = a.value(c); 
                if (b.isMissing(c)) bVal = Double.NaN;                
                else bVal = b.value(c);
                
                
                double dist = distance.distance(c, aVal, bVal);
                sum = sum + (dist*dist);
            }
        }
        return Math.sqrt(sum);        
    }
    
    protected void computeUsedAttributes() {
        usedAttribute = new int[attrCount];
        Attribute attr;
        for (int i=0; i<attrCount; i++) {
            if (i != classIndex && i != timeIndex) {
                if (isUsedAttribute(i) ) {
                    attr = header.attribute(i);
                    // Attributes that are neither nominal nor numeric also stay 0.
                    if (attr.isNominal()) {
                        usedAttribute[i] = NOMINAL;
                    } else if (attr.isNumeric()) {
                        usedAttribute[i] = NUMERIC;
                    }
                }
            }
        }        
    }
    
    public void setOperativeAttributes(List l) {
        // Takes effect only at the next buildClassifier, where computeUsedAttributes runs.
        usedAttributeList = l;
    }
    
    protected boolean isUsedAttribute(int index) {
        if (usedAttributeList == null)
            return true;
        // The list must hold Integer objects, since indexOf compares with equals.
        return usedAttributeList.indexOf(new Integer(index)) >=0;
    }
}
