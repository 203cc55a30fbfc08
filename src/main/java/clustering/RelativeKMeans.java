package clustering;

public class RelativeKMeans{

    protected KMeans kmAlg;
    public static boolean QUIET =true;
    public static boolean DEBUG = false;
    public static int OBJECTIVE_CHOOSE = 0;
    public static int VALIDITY_CHOOSE = 1;
    public int mode = VALIDITY_CHOOSE;
    protected int testCount=10;
    protected int[] testInd = new int[testCount];
    protected int[] kCounter;
    protected Object[][] bestMeans;
    protected double[] bestValidity;

    public RelativeKMeans(KMeans kmAlg) {
        this.kmAlg=kmAlg;
    }

       /**
        * Runs k-means, then repeatedly tests adding or removing one cluster and keeps the change
        * only when the validity drops, so lower validity is better throughout. A
        * ratioTestConfiguration of 1 or more is an absolute candidate count; below 1 it is a
        * fraction of the data, e.g. 200 points with 0.05 gives ceil(10.0) = 10 candidates per add
        * test.
        */
       public KMeansState invokeRelativeKMeans(Object[] data,int dataCount, int minClusterCount, int maxClusterCount, int initialCount, double ratioTestConfiguration){
        if (ratioTestConfiguration>=1) testCount=(int)Math.round(ratioTestConfiguration);
        else testCount=(int)Math.ceil(dataCount*ratioTestConfiguration);
        testInd = new int[testCount];
        int lastSwitch;

        int clusterCount=initialCount;
        // Sized to maxClusterCount, or to a larger initial count, because addCluster writes the
        // new mean at index clusterCount, so adding is only possible while clusterCount is below
        // this length.
        int clusterCapacity=Math.max(maxClusterCount,initialCount);
        Object[] means = new Object[clusterCapacity];
        //indexed by cluster count, which can reach clusterCapacity
        kCounter = new int[clusterCapacity+1];
        bestMeans = new Object[clusterCapacity+1][];
        bestValidity = new double[clusterCapacity+1];
        int[] cluster = new int[dataCount];
        double[] clusterCounts = new double[dataCount];
        double[][] clusterSquaredDist = new double[dataCount][clusterCapacity];
        KMeansState kst = new KMeansState(data, dataCount, clusterCount);
        kst.clusterSquaredDist = clusterSquaredDist;
        kst.clusterCounts = clusterCounts;
        kst.cluster = cluster;
        kst.maxClusterCount = clusterCapacity;
        kst.minClusterCount = minClusterCount;
        kst.kmc = kmAlg;
        kst.kMeans = means;

        kmAlg.initialize(kst);//puts means
        kmAlg.computeMemberships(kst);//puts cluster

           //Kmeans till converge
           do{
               kmAlg.computeClusterCenters(kst);//change cluster centers by the cluster membership
           }while(kmAlg.computeMemberships(kst)>0);

           //remove clusters while the validity improves
           do{
               lastSwitch = clusterCount;
               clusterCount=testRemoveClusterCount(kst,false);
           }while(lastSwitch!=clusterCount);

           double dist;
           int change;
           int action=0;

            // The action counter caps this loop at 1000 passes even if the count never settles.
            do{
               action++;
               change=0;
               do{
                   kmAlg.computeClusterCenters(kst);//change cluster centers by the cluster membership
               }while(kmAlg.computeMemberships(kst)>0);
               lastSwitch = clusterCount;
               clusterCount=testClusterCount(kst);

                if (clusterCount!=lastSwitch){
                    change=1;
                    // kCounter counts how often each cluster count has been reached after a
                    // change. From the second visit the means are stored for that count, and later
                    // visits replace them only when the validity is lower.
                    kCounter[kst.clusterCount]++;
                    if (kCounter[kst.clusterCount]>=2){
                        if (kCounter[kst.clusterCount]==2){
                            bestMeans[kst.clusterCount]=new Object[kst.clusterCount];
                        }
                        if (kCounter[kst.clusterCount]!=2&&(bestValidity[kst.clusterCount]>kst.validity)||kCounter[kst.clusterCount]==2){
                            copyMeans(kst.kMeans,bestMeans[kst.clusterCount],kst.clusterCount);
                            bestValidity[kst.clusterCount]=kst.validity;
                        }

                        //cluster count oscillates, take the best one seen so far
                        if (kCounter[kst.clusterCount]>=4){
                            int K=0;

                            dist = Double.MAX_VALUE;
                            for(int k=kst.minClusterCount;k<=kst.maxClusterCount;k++){
                                if (kCounter[k]>=2&&bestValidity[k]<dist){
                                    K=k;
                                    dist=bestValidity[k];
                                }
                            }

                            kst.clusterCount=K;
                            clusterCount=K;
                            copyMeans(bestMeans[K],kst.kMeans,K);
                            kmAlg.computeMemberships(kst);
                            change=0;
                        }

                    }

                }
            }while(change>0 && action<1000);

        // The search can finish outside the min/max bounds, so clusters are forced in or out here.
        // The tests start from Double.MAX_VALUE so that any candidate is accepted.
        while(clusterCount<minClusterCount){

          clusterCount=testAddClusterCount(kst,true);
            do{
                kmAlg.computeClusterCenters(kst);
            } while(kmAlg.computeMemberships(kst)>0);
        }
        while(clusterCount>maxClusterCount){
          clusterCount=testRemoveClusterCount(kst,true);
            do{
                kmAlg.computeClusterCenters(kst);
            } while(kmAlg.computeMemberships(kst)>0);
        }
           return kst;
    }

    //get, rather find data element from a randomly selected (by a distance weighted method) stream
    public int getStream(KMeansState kmState, double actual, double minimum){
        double sum=0;
        for(int a=0;a<kmState.dataCount;a++){
            if (kmState.clusterSquaredDist[a][kmState.cluster[a]]>minimum) {
                if ((sum += kmState.clusterSquaredDist[a][kmState.cluster[a]]) >= actual) {
                    return a;
                }
            }
        }
        return -1;
    }

    /**
     * The copy function gets the old destination object and its result is stored back, so the
     * destination entry may be reused or replaced.
     */
    public void copyMeans(Object[] copy_from, Object[] copy_to, int meanCount){
        for (int a=0;a< meanCount;a++) copy_to[a]=kmAlg.getCopyFunction().invoke(copy_from[a],copy_to[a]);
    }



    //tests adding a cluster centered at data elements picked from the distance weighted stream
    public Object testAddCluster(KMeansState kst, Object validityVar){
        int a,cluster;
        double validity;
        if (validityVar!=null){
            cluster=((Number)((Object[])validityVar)[0]).intValue();
            validity=((Number)((Object[])validityVar)[1]).doubleValue();
        }
        else{ cluster=0; validity=Double.MAX_VALUE;}

        double ratio;
        double sum=0;
        for (a=0;a<kst.dataCount;a++) sum+=kst.clusterSquaredDist[a][kst.cluster[a]];//computes the average cluster inertia
        ratio = sum/=kst.dataCount;


        // One extra slot holds the candidate mean appended after the current ones.
        Object[] validityOtherClusterMeans = new Object[kst.dataCount+1];
        double[] validityOtherClusterCount = new double[kst.dataCount+1];
        int[] validityOtherCluster = new int[kst.dataCount+1];
        double[][] validityOtherClusterSquaredDist = new double[kst.dataCount+1][kst.clusterCount+1];


        // Candidates are drawn only from points farther than the average squared distance, and
        // sumDiv is the total weight of exactly those points.
        double sumDiv=0;
        for(int i=0;i<kst.dataCount;i++){
            double d=kst.clusterSquaredDist[i][kst.cluster[i]];
            if(d>ratio){sumDiv+=d;
            }
        }
       for(a=0;a<testCount;a++){
           testInd[a]=getStream(kst,Math.random()*sumDiv,ratio);
       }

       double minObj = Double.MAX_VALUE,minValVal = Double.MAX_VALUE;
       int indexMinVal=-1;

       //for all objects that are further (squared) distances of the stream
       for(int i=0;i<testCount && kst.clusterCount!=kst.maxClusterCount;i++) {
            int candidate=testInd[i];
            // Skips draws where getStream found no point.
            if(candidate>=0) {
                //make new cluster=new object
                copyMeans(kst.kMeans, validityOtherClusterMeans, kst.clusterCount);

                validityOtherClusterMeans[kst.clusterCount]= kmAlg.getCopyFunction().invoke(kst.data[candidate],validityOtherClusterMeans[kst.clusterCount]);

                KMeansState kstemp = new KMeansState(kst.data, kst.dataCount, kst.clusterCount+1);
                kstemp.clusterSquaredDist = validityOtherClusterSquaredDist;
                kstemp.clusterCounts = validityOtherClusterCount;
                kstemp.cluster = validityOtherCluster;
                kstemp.maxClusterCount = kst.maxClusterCount;
                kstemp.minClusterCount = kst.minClusterCount;
                kstemp.kmc = kmAlg;
                kstemp.kMeans = validityOtherClusterMeans;
                kmAlg.computeMemberships(kstemp);

                //run kmeans
                kmAlg.computeClusterCenters(kstemp);
                kmAlg.computeMemberships(kstemp);

                kmAlg.computeClusterCenters(kstemp);
                kmAlg.computeMemberships(kstemp);
                //find the confidence measure
                double obj = kmAlg.computeObjective(kstemp);
                double val2 = kmAlg.computeValidity(kstemp);

                if (mode==OBJECTIVE_CHOOSE){if(minObj>obj){
                    minObj = obj; minValVal=val2;
                    indexMinVal=candidate;
                   }}
                else if (mode==VALIDITY_CHOOSE) {
                    if(minValVal>val2){
                        minObj = obj; minValVal=val2;
                        indexMinVal=candidate;
                    }
                }
            }
       }
        if (validity>minValVal){
            validity=minValVal;
            cluster=indexMinVal+1; //used in real cluster creation
        }

        return new Object[]{new Integer(cluster),new Double(validity)};
    }

    protected void switchElement(Object[] a, int b, int c){
        Object tmp=a[b]; a[b]=a[c]; a[c]=tmp; 
    }

    /**
     * Returns {code, validity}. A negative code is -(cluster index + 1), which tells
     * doClusterCount to remove that cluster.
     */
    public Object testRemoveCluster(KMeansState kst, Object validityVar){
        int cluster;
        double validity;
        if (validityVar!=null){
            cluster=((Number)((Object[])validityVar)[0]).intValue();
            validity=((Number)((Object[])validityVar)[1]).doubleValue();
        }
        else { cluster=0; validity=Double.MAX_VALUE;}

        Object[] validityOtherClusterMeans = new Object[kst.dataCount];
        double[] validityOtherClusterCount = new double[kst.dataCount];
        int[] validityOtherCluster = new int[kst.dataCount];
        double[][] validityOtherClusterSquaredDist = new double[kst.dataCount][kst.clusterCount];

        double minObj = Double.MAX_VALUE, minValVal = Double.MAX_VALUE;
        int indexMinVal=-1;
        //for all clusters
        for(int i=0;i<kst.clusterCount;i++) {
            double obj, val2;
            //if no objects, change is 0
            if (kst.clusterCounts[i]<=0){ val2=0; obj =0;
            }else{

                copyMeans(kst.kMeans, validityOtherClusterMeans, kst.clusterCount);
                //move the current cluster to the end so it is left out

                switchElement(validityOtherClusterMeans,i,kst.clusterCount-1);

                KMeansState kstemp = new KMeansState(kst.data, kst.dataCount, kst.clusterCount-1);
                kstemp.clusterSquaredDist = validityOtherClusterSquaredDist;
                kstemp.clusterCounts = validityOtherClusterCount;
                kstemp.cluster = validityOtherCluster;
                kstemp.maxClusterCount = kst.maxClusterCount;
                kstemp.minClusterCount = kst.minClusterCount;


                kstemp.kmc = kmAlg;
                kstemp.kMeans = validityOtherClusterMeans;
                kmAlg.computeMemberships(kstemp);

                //compute the kmeans
                kmAlg.computeClusterCenters(kstemp);
                kmAlg.computeMemberships(kstemp);

                //store change
                obj = kmAlg.computeObjective(kstemp);
                val2 = kmAlg.computeValidity(kstemp);
            }
            if (mode==OBJECTIVE_CHOOSE){if(minObj>obj){
                minObj = obj; minValVal=val2;
                indexMinVal=i;
            }}
            else if (mode==VALIDITY_CHOOSE){if(minValVal>val2){
                minObj = obj; minValVal=val2;
                indexMinVal=i;
            }}
        }
        // Removal is only applied while more than two clusters remain.
        if (validity>minValVal&&kst.clusterCount>2){ //dont decrease number of clusters under 2
            validity=minValVal;
            cluster=-(indexMinVal+1); //used in real cluster deletion
        }

        return (new Object[]{new Integer(cluster),new Double(validity)});

    }



    /**
     * Adds a new cluster to an already prepared array of clusters
     * @param kState KMeans state structure
     * @param position index of the data element copied as the new cluster center
     */
    protected void addCluster(KMeansState kState, int position) {
        // Writes at index clusterCount, which must still fit inside kMeans.
        kState.kMeans[kState.clusterCount] = kmAlg.getCopyFunction().invoke(kState.data[position], kState.kMeans[kState.clusterCount]);
        kState.clusterCount++;
        kmAlg.computeMemberships(kState);
        if (!QUIET) System.out.println("ADD:" + position + "    ClusterCount:" + (kState.clusterCount+1));
    }

    /**
     * Removes a cluster from a position.
     * The removed mean is moved to the end of kMeans and memberships are recomputed.
     * @param kState KMeans state structure
     * @param position postion of the removed cluster
     */
    protected void removeCluster(KMeansState kState, int position) {
        // The removed mean stays in the array past clusterCount, so its object can be reused by a
        // later add.
        switchElement(kState.kMeans, position, kState.clusterCount-1);
        kState.clusterCount--;
        kmAlg.computeMemberships(kState);
        if (!QUIET) System.out.println("REMOVE:" + position + "    ClusterCount:" + (kState.clusterCount-1));
    }


    //use the info from removal/addition test to add/remove the cluster
    public int doClusterCount(KMeansState kst, Object validityData){
        int iChange;
        if (validityData!=null)
            iChange = ((Number)((Object[])validityData)[0]).intValue();
        else iChange =0;

        if (iChange>0) {
            addCluster(kst, iChange - 1);
        } else if (iChange<0){ //if a cluster is to be deleted
            removeCluster(kst, -iChange - 1);
        }
        else{
               return kst.clusterCount;
        }

        //if there were changes, compute new cluster centers
        kmAlg.computeClusterCenters(kst);
        kmAlg.computeMemberships(kst);

        return kst.clusterCount;
    }

    public int testClusterCount(KMeansState kst){
      double validity = kst.kmc.computeValidity(kst);
      double minDist;
      // The removal and add tests are chained: the add test starts from the best removal's result,
      // so adding wins only if it beats both the current state and the best removal.
      Object travelObj = (new Object[]{new Integer(0), new Double(validity)});
      Object testObj = (new Object[]{new Integer(0), new Double(Double.MAX_VALUE)});


      // A zero minimal distance means two means coincide. The baseline becomes Double.MAX_VALUE,
      // so a removal is always taken and the add test is skipped unless clusterCount is 2 or less.
      if ((minDist = computeMinimalClusterDist(kst.kMeans, kst.clusterCount))==0) {
          travelObj = testObj;
          System.out.println(" min==0!!!!");
      }
      if(kst.clusterCount>kst.minClusterCount||minDist==0)travelObj = testRemoveCluster(kst,travelObj);
      if(minDist>0||kst.clusterCount<=2)travelObj = testAddCluster(kst,travelObj);
      doClusterCount(kst,travelObj);

    return kst.clusterCount;
    }

    /**
     * Returns positive infinity when fewer than two means are given.
     */
    public double computeMinimalClusterDist(Object[] means, int clusterCount){
        double min = Double.POSITIVE_INFINITY;
        Distance dist = kmAlg.getDistance();

        for(int a=0;a<clusterCount-1;a++){
            for(int b=a+1;b<clusterCount;b++){
             double pairDist = dist.distance(means[a],means[b]);
                if (pairDist < min)
                    min = pairDist;
            }
        }
        return min;
    }

    /**
     * Tests adding one cluster and applies the change if it improves the validity.
     * @param kst KMeans state - cluster centers and cluster memberships contain current state
     * @param maxDistance true to start from the maximal validity value, false to start from the current validity
     * @return the resulting cluster count
     */
    public int testAddClusterCount(KMeansState kst, boolean maxDistance) {
        Object[] validityData = null;
        if (maxDistance==false) {
            double validity = kmAlg.computeValidity(kst);  //compute cluster validity
            validityData = new Object[]{new Integer(0), new Double(validity)};
        }else{
            validityData = new Object[]{new Integer(0), new Double(Double.MAX_VALUE)};
        }

        doClusterCount(kst,testAddCluster(kst,validityData));

        return kst.clusterCount;
    }

    /**
     * Tests removing one cluster and applies the change if it improves the validity.
     * @param kst KMeans state - cluster centers and cluster memberships contain current state
     * @param maxDistance true to start from the maximal validity value, false to start from the current validity
     * @return the resulting cluster count
     */
     public int testRemoveClusterCount(KMeansState kst, boolean maxDistance) {
        Object[] validityData = null;
        if (maxDistance==false) {
            double validity = kmAlg.computeValidity(kst);  //compute cluster validity
            validityData = new Object[]{new Integer(0), new Double(validity)};
        }else{
            validityData = new Object[]{new Integer(0), new Double(Double.MAX_VALUE)};
        }

        doClusterCount(kst,testRemoveCluster(kst,validityData));

        return kst.clusterCount;
    }

    /**
     * @return the underlying k-means algorithm
     */
    public KMeansClustering getKMeansClustering(){
        return kmAlg;
    }

}
