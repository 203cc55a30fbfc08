package weka.classifiers.lazy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import utils.indexstructure.Distance;
import utils.indexstructure.DoubleFunction;
import utils.indexstructure.MTree;

import weka.classifiers.CaseBasedAlgorithm;
import weka.classifiers.OnLineClassifier;
import weka.core.Attribute;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.NormDistance;
import weka.core.Utils;

import xxl.core.cursors.mappers.Mapper;
import xxl.core.functions.Function;

/**
 * k-nearest-neighbour learner over an M-tree that forgets old or contradicted cases when the
 * recent error rate shows a concept change, and caps the stored set near maxSize.
 */
public class AdaptiveIBkTree2 extends OnLineClassifier implements
                CaseBasedAlgorithm {

	private static final long serialVersionUID = 2803962004658943062L;
	private static boolean DEBUG = false;

	// ***************************************************************
	protected class InstanceInfo implements Serializable {
		public Instance inst;
		/**
		 * Distance cache tag: queryValue is valid only while queryID equals the current
		 * lastQueryID.
		 */
		public int queryID = Integer.MIN_VALUE;
		public double queryValue = 0.0;
		public boolean deleted = false;
		public double maxDist = Double.POSITIVE_INFINITY;

		public InstanceInfo(Instance inst) {
			this.inst = inst;
		}

		public InstanceInfo(InstanceInfo inst) {
			this.inst = inst.inst;
		}

		public InstanceInfo(int n, Instances header) {
			inst = new Instance(1.0, new double[n]);
			inst.setDataset(header);
			if (header == null)
				System.out.println("Error null!!!");
		}

		public String toString() {
			return inst.toString();
		}
	}

	// ***************************************************************

	public static int NOMINAL = NormDistance.NOMINAL;
	public static int NUMERIC = NormDistance.NUMERIC;


	// ***************************************************************
	protected Instances header;
	protected int kValue = 5;
	protected InstanceInfo[] kEnvironment;

	protected MTree<InstanceInfo> mtree;
	protected int count;
	protected int timeindex;
	protected int kValue1 = 5;
	protected int kValue2 = 50;
	protected int pos;

	protected List toDelete = new ArrayList();
	protected int toDel = 0;
	protected double pmin = java.lang.Double.MAX_VALUE;
	protected double smin = java.lang.Double.MAX_VALUE;
	protected int histlen = 100;
	protected int lastHist = 20;
	protected double lastSum = 0.0;
	protected int lastPos = 0;
	protected int warning;
	protected double[] lastCor;
	protected double[] lastEnv;
	protected double sumEnv;
	protected double meanEnv;
	protected double p;
	protected double s;
	protected int classifyCount;
	protected boolean full;
	protected double step = 1.5;
	protected int minRateCount = 40;
	protected int minBetter = 10;
	protected int rateLength = 100;

	public int maxSize = 400;
	public long maxTimeMicro = 100000000;

	protected double fastpart = 0.9;
	protected long[] lastTimes;
	protected long sumTime;
	/**
	 * Computed from the field defaults at construction, so old is 25 unless the eight-argument
	 * constructor overrides it.
	 */
	protected int old = kValue2 / 2;
	protected int young = kValue1;
	protected double minProbDiff = 0.2;
	protected double significant = 4.0;

	protected int better0 = 0;
	protected int better2 = 0;

	protected int attrCount;
	protected int classIndex;
	protected int timeIndex = 0;
	protected int classCount;
	protected double lastCls;
	protected NormDistance distance;
	protected NormDistance distance2;
	protected int[] usedAttribute; // type of each used attribute, 0 if unused
	protected List usedAttributeList; // Liste mit den gerade verwendeten Attributen
	protected boolean normalize = true;
	protected boolean useVDM = true;

	protected int lastQueryID;
	protected InstanceInfo queryInstance;

	// ***************************************************
	public Distance distanceXXL = new Distance() {

		public double distance(Object a, Object b) {
			InstanceInfo ai = (InstanceInfo) a;
			InstanceInfo bi = (InstanceInfo) b;
			return AdaptiveIBkTree2.this.distance(ai.inst, bi.inst);
		}
	};

	// ***************************************************
	protected DoubleFunction<InstanceInfo> timeFunc = new DoubleFunction<InstanceInfo>() {

		public double invoke(InstanceInfo ii) {
			return ii.inst.value(timeIndex);
		}
	};

	// ***************************************************************
	public AdaptiveIBkTree2() {
	}

	// ***************************************************************
	public AdaptiveIBkTree2(int maxSize) {
		this.maxSize = maxSize;
	}

	// ***************************************************************
	public AdaptiveIBkTree2(int maxSize, int kValue2, int old, int young, double minProbDiff, double significant, int histlen, int lastHist) {
		this.maxSize = maxSize;
		this.old = old;
		this.kValue2 = kValue2;
		this.young = young;
		this.minProbDiff = minProbDiff;
		this.significant = significant;
		this.histlen = histlen;
		this.lastHist = lastHist;
	}

	// ***************************************************************
	@Override
	public void buildClassifier(Instances instances) throws Exception {
		// Ring of the last ten update times in microseconds; sumTime always holds their total.
		lastTimes = new long[10];
		sumTime = 0;

		// initialize data
		// ****************************
		header = new Instances(instances, 0);
		attrCount = instances.numAttributes();
		classIndex = instances.classIndex();
		classCount = instances.numClasses();
		computeUsedAttributes();

		// initialize k Nearest Neighbours environment
		// ****************************
		kEnvironment = new InstanceInfo[kValue];

		// init distance function
		// ****************************
		distance = new NormDistance(instances, usedAttribute, normalize, useVDM);
		// distance is used by the tree; distance2 tracks the live data and replaces distance only
		// once they drift apart enough.
		distance2 = (NormDistance) distance.clone();

		// initialize MTree
		// ****************************
		if (mtree == null) {
			// Created once and cleared on rebuild, so the same tree object survives repeated
			// training.
			mtree = new MTree<InstanceInfo>(distanceXXL, 6, 15);
		} else {
			mtree.clear();
		}

		// initialize standard values 
		// ****************************
		count = 0;
		pos = -1;

		classifyCount = 0;
		full = false;
		resetStats();

		toDelete.clear();
		lastCor = new double[histlen];
		lastPos = 0;
		lastSum = 0.0;
		lastEnv = new double[histlen];
		sumEnv = 0.0;
		meanEnv = 0.0;

		lastQueryID = Integer.MIN_VALUE;
		// Reusable query holder; its inst is swapped per query to avoid allocation.
		queryInstance = new InstanceInfo((Instance) null);

		Enumeration enumeration = instances.enumerateInstances();
		while (enumeration.hasMoreElements()) {
		    // Each case is copied and re-pointed at the empty header so the tree keeps no
		    // reference to the caller's dataset.
		    Instance nextin = (Instance)((Instance) enumeration.nextElement()).copy();
			nextin.setDataset(header);
			insert(new InstanceInfo(nextin));
		}
	}

	// ***************************************************************
	public boolean isSignificant() {
		// True once the window is full, the error plus its spread exceeds the best seen by
		// significant standard deviations, and the error is at least minProbDiff.
		return full && (p + s > pmin + significant * smin) && p >= minProbDiff;
	}

	// ***************************************************************
	public int getSinceWarning() {
		return warning;
	}

	// ***************************************************************
	public double getProbDiff() {
		// len and len2 are both lastHist for any non-negative lastHist; the first loop's total is
		// never used.
		int len = lastHist;
		int len2 = Math.max(0, lastHist);
		int positive = 0;
		int positive2 = 0;
		int i;

		for (i = 0; i < len; i++) { // Anzahl richtig Klassifizierter in den letzten @lastHist
			// Klassifizierungen
			positive += lastCor[(lastPos + i + 1) % histlen];
		}
		for (i = 0; i < len2; i++) {
			positive2 += lastCor[(lastPos - 1 - i + histlen) % histlen];
		}
		// Smoothed error over the latest lastHist outcomes, with one correct guess added and
		// classCount as prior count, taken away from 1 - pmin. Example: pmin 0.1, 9 of 20 correct,
		// 2 classes: 1 - 0.1 - 10/22 ≈ 0.445.
		return 1.0 - pmin - (double) (positive2 + 1) / (len2 + classCount);
	}

	// ***************************************************************
	public void resetStats() {
		pmin = java.lang.Double.MAX_VALUE;
		smin = java.lang.Double.MAX_VALUE;
		// Starts half full, so only histlen/2 further outcomes are needed before statistics are
		// produced again.
		classifyCount = (int) (histlen * 0.5);
		full = false;
		warning = 0;
	}

	// *****************************************************
	public void insert(InstanceInfo dataPoint) {
		if (dataPoint == null) {
			System.out.println("ERROR null inserted");
		}
		mtree.add(dataPoint);
		count++;
	}

	// *****************************************************
	public void remove(InstanceInfo dataPoint) {

		if (dataPoint.inst.value(timeIndex) == 383) {
			System.out.println("HERE");
		}
		// count and distance2 change only if the tree held the point; a second hit means a
		// duplicate entry and is removed as well.
		if (mtree.remove(dataPoint)) {
			count--;
			distance2.removeInstance(dataPoint.inst);
			if (mtree.remove(dataPoint)) {
				System.out.println("öhm...");
				mtree.remove(dataPoint); // Doppelteinträge löschen, sollte aber niemals auftreten
			}
		}
	}

	// ***************************************************************
	public void addClassify(double value) {
		// lastCor is a ring of 1.0/0.0 outcomes; lastPos points at the oldest slot, which is
		// overwritten.
		lastSum -= lastCor[lastPos]; // subtract the oldest entry
		lastCor[lastPos] = value; // saves true or false classification
		lastSum += value; // hold the sum of all correctly classified instances in the
								// last @histlen Classifications
		lastPos = (lastPos + 1) % histlen; // updates the Window
		if (classifyCount < histlen) {
			classifyCount++;
			if (classifyCount >= histlen) {
				full = true;
			}
		}
		if (!full) {
			return;
		}

		p = (histlen - lastSum) / histlen; // proportion of incorrectly classified instances in the last @histlen Classifications
		// Binomial standard error of p; classifyCount equals histlen once full.
		s = Math.sqrt(p * (1 - p) / classifyCount);
		
		// A new best (p + s) resets the warning count; exceeding the best by about 1.96 standard
		// errors counts as a warning step.
		if (p + s < pmin + smin) {	// neues Minimum
			pmin = p;
			smin = s;
			warning = 0;
		} else if (p + s > pmin + 1.96 * smin && p > minProbDiff / 2) { // Warnschwelle überschritten
			warning++;
		} else { // neutraler Bereich -> keine neuen Minima und kein Alarm
			warning = 0;
		}
	}

	// ***************************************************************
	public void updateClassifier(Instance instance) {
		long timeMillis1 = System.currentTimeMillis();
		long timeNanos1 = System.nanoTime();
		// Copied so later removal or tree updates never touch the caller's instance.
		Instance instCopy = (Instance) instance.copy();
		instCopy.setDataset(header);
		distance2.addInstance(instCopy);
		update(instCopy);
		//Wenn der Anteil richtig klassifizierter nicht über dem zufälligen Ratenanteil liegt
		if (1 - p <= 1.0 / classCount || (isSignificant() && this.getSinceWarning() >= lastHist - 2)) {
			// Wenn über die festgelegte Warnschwelle hinaus überprüft wurde, dann
			// unverzüglich Delete
			// oder wenn der Anteil richtig klassifizierter nicht über dem zufälligen Ratenanteil liegt

			// "Geschätzte Wahrscheinlichkeit des Aufretens des contept drifte"
			double probDiff = this.getProbDiff();
			if (p - pmin > minProbDiff && probDiff > minProbDiff) { // contept change
				double probDiffOrig = probDiff;
				//Wenn der Anteil richtig klassifizierter nicht über dem zufälligen Ratenanteil liegt,
				//werden alle löschbaren Datenpunkte entfernt
				if (1 - p <= 1.0 / classCount || 1 - pmin - probDiff <= 1.0 / classCount) {
					// With accuracy at chance level everything removable goes, but at least
					// kValue2 cases are always kept.
					probDiff = 1.0;
				}
				int del = Math.min((int) (count * probDiff), count - kValue2);
				if (del > 0) {
					// Pending marked cases are removed first so the bulk removal and count agree
					// with the tree.
					doDelete(); // eventuelle Löschung vorangegangener contept change Kandidaten

					// Removes del entries chosen by timestamp through timeFunc.
					List list = mtree.remove(del, timeFunc);
					int size = list.size();

					Function func = new Function<InstanceInfo, Instance>() {

						public Instance invoke(InstanceInfo obj) {
							return obj.inst;
						}
					};
					// Removed cases are withdrawn from the running statistics in distance2 as
					// well.
					distance2.removeInstances(new Mapper<InstanceInfo, Instance>(func, list.iterator()));
					count -= size;
					System.out.println("STATS: " + size + "    " + probDiff + "  " + probDiffOrig + "  " + p + "   " + pmin);
					probDiff = getProbDiff();
					resetStats();
				}
			} // kein contept change
		}

		long timeNanos2 = System.nanoTime();
		long timeMillis2 = System.currentTimeMillis();
		long time = 0;
		// Beyond one second wall-clock time is used, converted to microseconds; shorter spans use
		// nanoTime, divided to microseconds.
		if ((timeMillis2 - timeMillis1) > 1000) {
			time = (timeMillis2 - timeMillis1) * 1000;
		} else {
			time = (timeNanos2 - timeNanos1) / 1000;
		}

		sumTime -= lastTimes[0];
		sumTime += time;
		System.arraycopy(lastTimes, 1, lastTimes, 0, 9);
		lastTimes[9] = time;
		long avgTime = sumTime / 10;

		// A spike above the limit is dropped from the average so a single slow step does not
		// cascade into large deletions; avgTime was computed before the drop.
		if (avgTime > maxTimeMicro) { // Um unnatürliche Zeiten zu kompensieren -> Hardwareproblem
			// ***************** und darauf folgende Löschung großer Teile des Modells zuvermeiden
			sumTime -= lastTimes[9];
			lastTimes[9] = 0;
			System.out.println("Time!!!");
		}
		if (
			avgTime > maxTimeMicro) {
			// Still sheds 2 * kValue1 cases by timestamp when the average time is over the limit.
			List list = mtree.remove(2 * kValue1, timeFunc);
			count -= list.size();
			
		}
		// Near the time limit, the next kValue1 forget rounds each also mark one old case.
		if (avgTime > fastpart * maxTimeMicro) {
			toDel = kValue1;
		}

		// Rebuilds the tree metric only when the statistics have shifted by at least 0.1, since
		// updateDistance is costly.
		if (NormDistance.maxDistance(distance, distance2) >= 0.1) {
			distance = (NormDistance) distance2.clone();
			mtree.updateDistance(distanceXXL);
		}
	}

	// ***************************************************************
	protected void update(Instance instance) {
		// ***************************************************************
		// instance wird eingebunden
		// instance löst contept change aus?
		// if contept change: Instanzen löschen / @kValue1 abstandsgrößte löschen
		// ***************************************************************
		int classValue = -1;
		try {
			// Klassifikation mit den @kValue nächsten Nachbarn
			classValue = (int) instance.classValue();
			// Predict-then-train: the case is scored with the current model before being learned,
			// filling kEnvironment.
			double predict = classifyInstance(instance, kEnvironment);
			addClassify((int) predict == classValue ? 1.0 : 0.0);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Deletes are flushed before and after updateData so neighbour searches never see marked
		// cases and the new case is inserted afterwards.
		doDelete();
		updateData(instance);
		doDelete();
		insert(new InstanceInfo(instance));
		if (count > maxSize) {
			// Small overflows are handled gradually through toDel in forget; only larger ones are
			// cut at once by timestamp.
			if (count - maxSize > kValue1) {
				List list = mtree.remove(count - maxSize, timeFunc);
				count -= list.size();
				for (Object removed : list) {
					distance2.removeInstance(((InstanceInfo) removed).inst);
				}
			}
			toDel = count - maxSize;
		}
	}

	// ***************************************************************
	protected double insert(List result, InstanceInfo inst, int resultSize) {
		double dist = inst.queryValue; // neuer poetentiell in die Untermenge der nächsten Nachbarn aufzunehmender
												// Datenpunkt

		double maxDist;// Distanz zwischen dem "(resultSize - 1)"ten Datenpunkt in der Untermenge und der
						// Testinstanz
		if (result.size() >= resultSize) {
			maxDist = ((InstanceInfo) result.get(resultSize - 1)).queryValue; //resultSize = Anzahl der nächsten
																									// Nachbarn
		} else {
			maxDist = Double.MAX_VALUE;
		}
		if (maxDist < dist) { // größte Distanz der Datenpunkte, die bereits in der Nachbarschaft der
						// Testinstanz liegen ist kleiner der Abstand des neuen Punktes
			return (maxDist);				
			
		} else {
			int i;
			for (i = 0; i < result.size() && (((InstanceInfo) result.get(i)).queryValue <= dist); i++) {
			}

			result.add(i, inst);
			if (result.size() >= resultSize) {
				// get the maximum distance
				maxDist = ((InstanceInfo) result.get(resultSize - 1)).queryValue;
				// trim the result
				while (((InstanceInfo) result.get(result.size() - 1)).queryValue > maxDist) {
					result.remove(result.size() - 1);
				}
			}
		}
		return (maxDist);
	}

	// ***************************************************************
	protected void updateData(Instance instance) {
		// ***************************************************************
		// instance wird eingebunden
		// instance löst contept change aus?
		// if contept change: Instanzen löschen / @kValue1 abstandsgrößte löschen
		// ***************************************************************

		int classValue, i;
		classValue = (int) instance.classValue();

		// Get the kValue2 nearest neigbours for updating
		// ****************************
		queryInstance.inst = instance; // Anhand des letzten Query-IDs wird festgestellt, ob der Abstand derzeit schon
									    // zur aktuellen Testinstanz berechnet wurde
		lastQueryID++;
		queryInstance.queryID = lastQueryID;
		Iterator it = mtree.getNearestNeighbours(queryInstance); // Iteratorobjekt anstelle vorberechneter List

		InstanceInfo[] kNearest = new InstanceInfo[kValue2]; // kValue2 = K-Nearest Neighbour-Liste (siehe MTree)
		double[] kNearestTime = new double[kValue2];
		int[] kNearestClass = new int[kValue2];
		for (i = 0; i < kValue2 && it.hasNext(); ++i) // Initialisierung der K-Nearest Neighbour Variable mit den k Nachbarn 
						// nach dem Abstand zur Testinstanz
		{
			InstanceInfo next = (InstanceInfo) it.next();
			if (next.deleted)
				System.out.println("DEL");
			if (next.queryID != lastQueryID) {
				next.queryValue = distance(instance, next.inst);
				next.queryID = lastQueryID;
			}
			kNearest[i] = next;

			kNearestTime[i] = next.inst.value(timeIndex);
			kNearestClass[i] = (int) next.inst.classValue();
		}

		sumEnv -= lastEnv[lastPos]; // Wie die Varaible @lastCor die letzten Fehl- und Nichtfehlklassifizierungen
									// enthielt, enthält @lastEnv die Distanz zum @kValue1. nächsten Nachbarn der Testinstanzen
		// With fewer than kValue1 stored cases the slot keeps its value.
		lastEnv[lastPos] = kNearest[kValue1 - 1] == null ? lastEnv[lastPos] : distance.distance(instance, kNearest[kValue1 - 1].inst); // Eintragen der Distanz zum @kValue1. nächsten Nachbarn
		sumEnv += lastEnv[lastPos];
		meanEnv = sumEnv / histlen; //Durchschnitt aller @kValue1. Nachbarsdistanzen über die letzten @histlen Klassifizierungen

		// Get neighbours for update - repeat until no update required 
		// ****************************
		boolean update = false;
		boolean doForget = false;
		do {
			update = false;
			// rank orders the neighbours from oldest to youngest timestamp.
			int[] rank = Utils.sort(kNearestTime);

			// forget?
			// ****************************
			if (kNearest[kValue2 - 1] != null) {
				doForget = forget(instance, classValue, kNearest, kNearestClass, kNearestTime, rank);
				if (doForget) {
					update = true;
				}
			}

			// update required?
			// ****************************
			if (update)
			// lösche "deleted"-Datenpunkte aus der K-Nearest Neighbour Menge und ersetze sie durch die nächsten Datenpunkte
			{
				int k1;
				for (k1 = 0; k1 < kValue2; k1++) {
					if (kNearest[k1] != null) {
						if (kNearest[k1].deleted) {
							// Marked entries are closed up and the next tree neighbour is pulled
							// into the last slot; k1-- rechecks the slot just shifted in.
							System.arraycopy(kNearest, k1 + 1, kNearest, k1, kValue2 - k1 - 1);
							System.arraycopy(kNearestTime, k1 + 1, kNearestTime, k1, kValue2 - k1 - 1);
							System.arraycopy(kNearestClass, k1 + 1, kNearestClass, k1, kValue2 - k1 - 1);
							if (it.hasNext()) // Ist der MTree bereits komplett durchlaufen?
							{
								InstanceInfo next = (InstanceInfo) it.next();
								if (next.queryID != lastQueryID) {
									next.queryValue = distance(instance, next.inst);
									next.queryID = lastQueryID;
								}
								kNearest[kValue2 - 1] = next;
								kNearestTime[kValue2 - 1] = next.inst.value(timeIndex);
								kNearestClass[kValue2 - 1] = (int) next.inst.classValue();
							} else {
								kNearest[kValue2 - 1] = null;
							}
							k1--;
						}
					}
				}
			}
		} while (update);
	}

	// ***************************************************************
	protected boolean forget(Instance instanz, int classValue, InstanceInfo[] info, int[] clss,
	                double[] time, int[] rank) {
		int j, k;
		// Markiert Datenpunkte aus der Nachbarschaft der Testinstanz zum Löschen.
		// Liefert true, wenn Datenpunkte wegen einer Konzeptänderung markiert wurden.

		boolean forget = false;
		// Timestamp of the young-th youngest neighbour; the young loop stops at anything older.
		double timeN0 = time[rank[kValue2 - young]]; // Zeitstempel des @young-jüngsten Nachbarn
		int[] counter = new int[classCount]; // Instanzenzählung nach Klassen
		int changed = 0;
		// The new case counts as one vote for its own class, so n starts at 1.
		counter[classValue]++;

		int n = 1;

		double minDist = Double.MAX_VALUE;
		int minPos = -1;
		// Index des ältesten Elements unter den @kValue1 nächsten Nachbarn
		for (j = 1; j <= kValue1; j++) {
			if (time[j - 1] < minDist) {
				minDist = time[j - 1];
				minPos = j - 1;
			}
		}

		int countMin = kValue2;
		for (j = 1; j <= young && time[rank[kValue2 - j]] >= timeN0; j++) {
			if (rank[kValue2 - j] < countMin) {
				countMin = rank[kValue2 - j];
			}
			counter[clss[rank[kValue2 - j]]]++;
			n++;
		}
		int countT = counter[classValue];
		int countC = n;
		// Extends the same-class run past the young neighbours until the first other class, giving
		// the purity sameClassP.
		for (k = young + 1; k <= kValue2; k++) {
			countC++;
			if (clss[rank[kValue2 - k]] == classValue) {
				countT++;
			} else {
				break;
			}
		}

		double sameClassP = (double) countT / countC;
		// All young neighbours agree with the new case, the run is at least 98% pure and the
		// neighbourhood is tighter than the running mean.
		boolean onlyOneClass = (sameClassP >= 0.98) && ((counter[classValue]) == n)
				&& meanEnv > distance.distance(instanz, info[kValue1 - 1].inst);

		// Klasse mit den meisten jungen Nachbarn bestimmen
		int[] classRank = Utils.sort(counter);
		if (classRank[classCount - 1] == classValue) {
			// The new case's class must lead the runner-up among young votes by more than
			// 1/(classCount + 1) of n; needs classCount >= 2.
			if ((double) (counter[classValue] - counter[classRank[classCount - 2]]) / n > 1.0 / (classCount + 1)) {
				for (k = 0; k < old; k++) {
					// Only old cases that are also among the kValue1 nearest and disagree with the
					// new class are marked.
					if ((rank[k] < kValue1) && (clss[rank[k]] != classValue)) {
						forget = true;
						toDelete.add(info[rank[k]]);
						info[rank[k]].deleted = true;
					}
				}
			}
		}

		// minimum n0 - forget
		if (onlyOneClass) {
			minDist = distance.distance(instanz, info[kValue1 - 1].inst);

			for (k = 0; k < old; k++) {
				if ((info[rank[k]].deleted == false) && (rank[k] < kValue1)) {
					forget = true;
					toDelete.add(info[rank[k]]);
					info[rank[k]].deleted = true;
				}
			}
		}
		// Without a concept change, one oldest near case is still marked when a size or time quota
		// is pending.
		if (!forget && (toDel > 0 || maxSize <= (count - toDelete.size()))) { // Wenn zuviel Speicher verbraucht wird, muss eine Entscheidung über die
						// Löschung eines Datenpunkts getroffen werden
			toDelete.add(info[minPos]);
			info[minPos].deleted = true; // Dann wird der Datenpunkt unter den @kValue1 nächsten Nachbarn
						// mit dem kleinsten Zeitstempel gelöscht
			if (toDel > 0) {
				toDel--;
			}
		}
		return forget;
	}

	// ***************************************************************
	protected void doDelete() {
		if (toDelete.size() > 0) {
			if (DEBUG)
				System.out.print(toDelete.size() + " Instanzen gelöscht.     ");
			Iterator it = toDelete.iterator();
			while (it.hasNext()) {
				remove((InstanceInfo) it.next());
			}
			toDelete.clear();
		}
	}

	// ***************************************************************
	public List getTrainInstances() {
		LinkedList ret = new LinkedList();

		Iterator it = mtree.iterator();
		while (it.hasNext()) {
			InstanceInfo tempInfo = (InstanceInfo) it.next();
			if (!tempInfo.deleted) {
				ret.add(tempInfo.inst);
			}
		}
		return ret;
	}
	
	public int getTrainInstancesCount() {
		return count;
	}

	// ***************************************************************
	public double classifyIB(Instance instance, int kValue) {
		// kValue is swapped temporarily and restored on an exception as well.
		int oldKValue = this.kValue;
		try {
			this.kValue = kValue;
			double ret = classifyInstance(instance);
			this.kValue = oldKValue;
			return ret;
		} catch (Exception e) {
			this.kValue = oldKValue;
			e.printStackTrace();
		}
		return -1;
	}


	// ***************************************************************
	protected double classifyInstance(Instance instance, InstanceInfo[] nbhd) throws Exception {
		int inClassValue = (int) instance.classValue();
		double[] distribution = distributionForInstance(instance, nbhd);
		if (distribution == null) {
			throw new Exception("Null distribution predicted");
		}
		switch (instance.classAttribute().type()) {
			case Attribute.NUMERIC:
				return distribution[0];
			case Attribute.NOMINAL:
				double max = 0;
				int maxIndex = 0;
				double another = 0;
				for (int i = 0; i < distribution.length; i++) {
					if (distribution[i] > max) {
						maxIndex = i;
						max = distribution[i];
					}
					if (distribution[i] > another && i != inClassValue) {
						another = distribution[i];
					}
				}
				// Margin score: twice the true-class share minus the best wrong-class share.
				lastCls = 2 * distribution[inClassValue] - another; // Anteil der richtigen Klasse minus
																	// größter Anteil einer anderen Klasse
				if (max > 0) {
					return maxIndex;
				} else {
					return Instance.missingValue();
				}
			default:
				return Instance.missingValue();
		}
	}

	// ***************************************************************
	public double[] distributionForInstance(Instance instance) {
		return distributionForInstance(instance, null);
	}

	// ***************************************************************
	protected double[] distributionForInstance(Instance instance, InstanceInfo[] nbhd) {
		queryInstance.inst = instance;
		lastQueryID++;
		queryInstance.queryID = lastQueryID;
		Iterator it = mtree.getNearestNeighbours(queryInstance);
		// 	Initialize distribution to 0 for all classes
		double[] distribution = new double[classCount];
		int i = 0;
		while (it.hasNext() && i < kValue) {
			InstanceInfo infoInstance = (InstanceInfo) it.next();
			// Marked cases found during classification are skipped and queued for removal.
			if (infoInstance.deleted) {
				System.out.println("DELETE ERROR");
				toDelete.add(infoInstance);
				continue;
			}
			if (nbhd != null) {
				nbhd[i] = infoInstance;
			}

			distribution[(int) infoInstance.inst.classValue()] += 1.0;

			i++;
		}
		// Normierung auf die Anzahl der verwendeten Nachbarn
		for (int c = 0; c < classCount; c++) {
			// Divides by the number of neighbours used; with an empty tree i is 0 and every share
			// becomes NaN.
			distribution[c] /= i;
		}
		return distribution;
	}


	// ***************************************************************
	protected double distance(Instance instance1, Instance instance2) {
		double aktAttr;
		double distance = 0;
		for (int i = 0; i < attrCount; i++) {
			if (usedAttribute[i] > 0) {

				double val1 = 0;
				double val2 = 0;
				if (instance1.isMissing(i)) {
					val1 = Double.NaN;
				} else {
					val1 = instance1.value(i);
				}
				if (instance2.isMissing(i)) {
					val2 = Double.NaN;
				} else {
					val2 = instance2.value(i);
				}
				// Per-attribute distances are squared and summed, giving a Euclidean combination;
				// missing values are passed as NaN.
				aktAttr = this.distance.distance(i, val1, val2);
				aktAttr *= aktAttr;
				distance += aktAttr;
			}
		}
		return Math.sqrt(distance);
	}

	/**
	 * Determines which attributes are used for the distance and their types
	 */
	protected void computeUsedAttributes() {
		// ***************************************************************
		usedAttribute = new int[attrCount];
		for (int i = 0; i < attrCount; i++) {
			if (i == classIndex) {
				continue;
			}
			// Class and time attributes never enter the distance; other types stay 0 and are
			// ignored.
			if (i != timeIndex && isUsedAttribute(i)) {
				Attribute attr = header.attribute(i);
				if (attr.isNominal()) {
					usedAttribute[i] = NOMINAL;
				} else if (attr.isNumeric()) {
					usedAttribute[i] = NUMERIC;
				}
			}
		}
	}

	// ***************************************************************
	public void setOperativeAttributes(List lst) {
		usedAttributeList = lst;
	}

	// ***************************************************************
	protected boolean isUsedAttribute(int idx) {
		// A null list means every attribute is used; the list affects only the next
		// buildClassifier.
		if (usedAttributeList == null) {
			return true;
		}
		if (usedAttributeList.indexOf(new Integer(idx)) >= 0) {
			return true;
		}
		return false;
	}
}
