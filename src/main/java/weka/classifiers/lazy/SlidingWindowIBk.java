/*
 * Classifies by a weighted nearest-neighbour vote over only the latest windowSize cases, held both
 * in a circular list and in a metric tree. Once the list is full, winPos marks the slot of the
 * oldest case. Each new case takes that slot, the old case leaves the tree, and winPos advances
 * and wraps to 0. A second normaliser, distance2, follows additions and removals and replaces the
 * active one, with a tree distance update, once they differ by at least 0.1. setWindowSize can
 * shrink or grow the window, keeping the newest cases.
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

public class SlidingWindowIBk extends OnLineClassifier
                implements  CaseBasedAlgorithm {
    
    private static boolean DEBUG=false;    

    /**
     * deleted is set when a case is evicted, so any later search result for it is skipped.
     */
    protected class InstanceInfo {
        public InstanceInfo (Instance inst) {
            this.inst = inst;
        }
        
        public InstanceInfo (int size, Instances dataset) {
            inst = new Instance(1, new double[size]);
            inst.setDataset(dataset);
            if (dataset == null) System.out.println("Error null!!!");
        }
        
        public Instance inst;
        
        public int queryID = Integer.MIN_VALUE;
        public double queryValue = 0;
        public boolean deleted = false;
        
        public double maxDist = Double.POSITIVE_INFINITY;
    }
    
    public static int NOMINAL = NormDistance.NOMINAL;
    public static int NUMERIC = NormDistance.NUMERIC;
    
    /**
     * Reads the current distance field on each call, so a swapped normaliser takes effect without
     * a new adapter.
     */
    public Distance distanceXXL = new Distance() {
        public double distance(Object o, Object o1) {
            return SlidingWindowIBk.this.distance (((InstanceInfo)o).inst, ((InstanceInfo)o1).inst);
        }
    };
    protected Distance treeDistance;
    
    protected Instances header;
    
    protected int kValue = 5;
    
    protected int windowSize = 40;
    /**
     * Circular list; winPos is the next slot to write, equal to the list size while it is still
     * filling.
     */
    protected List window;
    protected int winPos;
    
    protected MTree mtree;
    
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
    
    protected InstanceInfo queryInstance;
    
    
    
    /**
     * Only the window size is set here; kValue stays 5.
     */
    public SlidingWindowIBk(int ws) {
        windowSize = ws;
    }
    
    public void buildClassifier(Instances insts) throws Exception {
        // Each training instance is copied and pointed at this empty header, so the tree never
        // holds the caller's objects.
        header = new Instances(insts,0);
        attrCount = insts.numAttributes();
        classIndex = insts.classIndex();
        classCount = insts.numClasses();
        
        computeUsedAttributes();
        
        // distance stays active while distance2 is updated case by case.
        distance = new NormDistance(insts, usedAttribute, normalize, useVDM);
        distance2 = (NormDistance)distance.clone();
        
        
        window = new ArrayList(windowSize);
        winPos = 0;
        
        mtree = new MTree(distanceXXL, 6, 15);
        lastQueryID = Integer.MIN_VALUE;
        queryInstance = new InstanceInfo(null);
        
        Enumeration data = insts.enumerateInstances();
        
        while (data.hasMoreElements()) {
            
            Instance copyInst = (Instance)((Instance)data.nextElement()).copy();
            
            copyInst.setDataset(header);
            
            InstanceInfo item = new InstanceInfo(copyInst);
            mtree.add(item);
            
            
            // True only once the list has filled and wrapped. With 50 training cases and
            // windowSize 40, the last 40 remain in the tree.
            if (window.size()>winPos)  {
                mtree.remove(window.get(winPos));
                window.set(winPos, item);
            } else
                window.add(item);
            
            winPos++;
            if (winPos>=windowSize) winPos=0;
        }
    }
    
    public void setWindowSize(int k) {
        List newWindow = new ArrayList(k);
        if (window!=null && window.size()>0) {
            
            int i = 0;
            if (window.size()>k) {
                // Starting windowSize-k slots after the oldest keeps the k newest. With size 40,
                // winPos 10 and k 30, i = -20+40 = 20, so slots 20..39 and then 0..9 are copied.
                i = winPos-k;
                if (i<0) {
                    i += window.size();
                    
                }
            } else {
                // When all cases fit, copying starts at the oldest slot, or at 0 if the list never
                // wrapped.
                i = winPos;
                if (i>=window.size()) {
                    i = 0;
                    
                }
            }
            
            // Copies min(k, size) entries from the start position on, oldest first.
            while (newWindow.size()<Math.min(k, window.size())) {
                
                newWindow.add(window.get(i));
                i++;
                
                if (i>=window.size()) {
                    
                    i = 0;
                }
            }
            // Entries left out of the new window leave the tree and the pending normaliser too.
            window.removeAll(newWindow);
            for (Iterator it = window.iterator(); it.hasNext();) {
                InstanceInfo remv = (InstanceInfo)it.next();
                mtree.remove(remv);
                remv.deleted = true;
                distance2.removeInstance(remv.inst);
            }
            // Emptied after eviction, because the new list now owns the kept entries.
            window.clear();
        }
        window = newWindow;
        windowSize = k;
        // Because the new list is oldest-first, a full window wraps winPos to 0, its oldest slot;
        // otherwise the next update appends.
        winPos = window.size();
        if (winPos>=windowSize) winPos = 0;
    }
    
    
    public void updateClassifier(Instance inst) {
        
        Instance copyInst = (Instance)inst.copy();
        copyInst.setDataset(header);
        InstanceInfo item = new InstanceInfo(copyInst);
        InstanceInfo remv = null;
        // The new case enters distance2 before the evicted one leaves it.
        distance2.addInstance(copyInst);
        
        if (window.size()>winPos)
            remv = (InstanceInfo)window.get(winPos);
        
        // The evicted case leaves the tree, is marked and is removed from distance2 before its
        // slot is reused.
        if (remv!=null) {
            mtree.remove(remv);
            remv.deleted = true;
            distance2.removeInstance(remv.inst);
        }
        if (window.size()>winPos) window.set(winPos, item);
        else window.add(item);
        
        // With windowSize 3 and slots [a, b, c], d replaces a and winPos moves from 0 to 1.
        winPos++;
        if (winPos>=windowSize) winPos=0;
        
        mtree.add(item);
        // Once the pending normaliser drifts by at least 0.1, it becomes active and the tree is
        // handed the distance again.
        if (NormDistance.maxDistance(distance, distance2)>=0.1) {
            distance = (NormDistance)distance2.clone();
            mtree.updateDistance(distanceXXL);
            
        }
    }   
    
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
        // The window holds at most windowSize cases, so this count stays within that bound.
        return window.size();
    }       
    
    /**
     * Adds neighbour weights per class until their sum reaches kValue, then divides by that sum.
     * With unit weights and kValue 5 that means 5 neighbours. An empty tree leaves every entry at
     * 0/0, which is NaN.
     */
    public double[] distributionForInstance(Instance inst) {
        
        queryInstance.inst = inst;
        lastQueryID++;
        queryInstance.queryID = lastQueryID;
        InstanceInfo ii;
        Iterator it = mtree.getNearestNeighbours(queryInstance);
        
        double[] dist = new double[classCount];
        
        double actWeight = 0;
        double w;        
        while (it.hasNext() && actWeight<kValue) {
            ii =  (InstanceInfo)it.next();
            if (ii.deleted)  {   
                System.out.println("DELETE ERROR");
                continue;
            }
            
            w = ii.inst.weight();
            dist[(int)ii.inst.classValue()] += w;
            actWeight += w;
        }
        
        int len = dist.length;
        for (int a=0; a<len; a++) {
            dist[a] /= actWeight;
        }
        return dist;
    }
    
    public double classifyIB(Instance example, int k) {
        // Sets kValue for the duration of one classification and puts it back afterwards.
        int oldK = kValue;
        try {
            kValue = k;
            // An exception restores kValue too, and the result is -1.
            double val = classifyInstance(example);
            kValue = oldK;
            return val;
        }
        catch(Exception ex) { kValue = oldK; ex.printStackTrace(); }
        return -1;
    }    
    
    /**
     * Euclidean combination of per-attribute distances from NormDistance; missing values go in as
     * NaN. Class, time and unselected attributes are skipped.
     */
    protected double distance(Instance a, Instance b) {
        
        double sum = 0;
        
        
        for (int c=0; c<attrCount; c++) {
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
    
    /**
     * Reads header and classIndex, so buildClassifier sets them before calling this; attributes
     * neither nominal nor numeric stay 0.
     */
    protected void computeUsedAttributes() {
        
        usedAttribute = new int[attrCount];
        Attribute attr;
        for (int i=0; i<attrCount; i++) {
            if (i != classIndex && i != timeIndex) {
                if (isUsedAttribute(i) ) {
                    attr = header.attribute(i);
                    if (attr.isNominal()) {
                        usedAttribute[i] = NOMINAL;
                    } else if (attr.isNumeric()) {
                        usedAttribute[i] = NUMERIC;
                    }
                }
            }
        }
    }
    
    /**
     * Takes effect only at the next buildClassifier.
     */
    public void setOperativeAttributes(List l) {
        usedAttributeList = l;
    }
    
    protected boolean isUsedAttribute(int index) {
        if (usedAttributeList == null)
            return true;
        // The list must hold Integer objects, since indexOf compares with equals.
        return usedAttributeList.indexOf(new Integer(index)) >=0;
    }
}
