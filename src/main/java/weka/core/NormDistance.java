package weka.core;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Normalised per-attribute distance of the on-line classifiers (IBL-DS, RBL-DS, Win400, LWF,
 * TWF). Numeric attributes are divided by a scale taken from the stored data (none, the range,
 * or the distance between the q and 1-q quantiles); nominal attributes use the value difference
 * metric (VDM) or 0/1 overlap. The statistics follow the stored cases through addInstance and
 * removeInstance, so a clone can track the data while the original stays fixed for an index.
 * <p>
 * Rules: a missing value (NaN) contributes 1 on any attribute, which is the largest normalised
 * difference of a nominal attribute and of a range-normalised numeric one. A scale of 0 (no or
 * only equal values) counts as 1, so the raw difference is used. Every case counts once,
 * whatever its weight, since the classifiers change weights while a case is stored.
 */
public class NormDistance implements Cloneable, Serializable {

	private static final long serialVersionUID = -2290187654425937481L;

	/** Type codes of <code>usedAttribute</code>; 0 means the attribute is not used. */
	public static final int NUMERIC = 1;
	public static final int NOMINAL = 2;

	/** Numeric normalisations: none, range (max-min is 1), quantile. */
	public static final int NO_NUMERIC = 0;
	public static final int RANGE_NUMERIC = 1;
	public static final int QUANTILE_NUMERIC = 2;

	protected int[] usedAttribute;
	protected int numeric;
	protected double quantile;
	protected boolean useVDM;
	protected int numClasses;

	/** Sorted multiset (value -> count) and its size, per numeric attribute. */
	protected TreeMap<Double, Integer>[] values;
	protected int[] valueCount;
	/** Cached scale per numeric attribute, recomputed when <code>dirty</code>. */
	protected double[] scale;
	protected boolean[] dirty;

	/** VDM counts per nominal attribute: [attribute][value][class] and [attribute][value]. */
	protected int[][][] classCounts;
	protected int[][] nominalCounts;

	/**
	 * @param data the instances the statistics start from
	 * @param usedAttribute per attribute 0, NUMERIC or NOMINAL
	 * @param normalize range normalisation if true, none otherwise
	 * @param useVDM VDM for nominal attributes instead of overlap
	 */
	public NormDistance(Instances data, int[] usedAttribute, boolean normalize, boolean useVDM) {
		// Without normalisation every numeric scale is 1.
		this(data, usedAttribute, normalize ? RANGE_NUMERIC : NO_NUMERIC, 0.0, useVDM);
	}

	/**
	 * @param data the instances the statistics start from
	 * @param usedAttribute per attribute 0, NUMERIC or NOMINAL
	 * @param quantile q in [0, 0.5]: the scale is the distance between the q and 1-q quantiles
	 * @param useVDM VDM for nominal attributes instead of overlap
	 */
	public NormDistance(Instances data, int[] usedAttribute, double quantile, boolean useVDM) {
		this(data, usedAttribute, QUANTILE_NUMERIC, quantile, useVDM);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected NormDistance(Instances data, int[] usedAttribute, int numeric, double quantile,
			boolean useVDM) {
		int n = usedAttribute.length;
		// Copied so that later changes to the caller's array do not alter which attributes are
		// used.
		this.usedAttribute = usedAttribute.clone();
		this.numeric = numeric;
		// q and 1-q are treated alike: 0.9 acts as 0.1. With 0.5 the scale is 0 and so counts as
		// 1.
		this.quantile = Math.min(quantile, 1.0 - quantile);
		int classIndex = data.classIndex();
		// VDM needs a nominal class; otherwise nominal attributes fall back to overlap.
		this.useVDM = useVDM && classIndex >= 0 && data.classAttribute().isNominal();
		numClasses = this.useVDM ? data.numClasses() : 0;
		values = new TreeMap[n];
		valueCount = new int[n];
		scale = new double[n];
		dirty = new boolean[n];
		classCounts = new int[n][][];
		nominalCounts = new int[n][];
		for (int i = 0; i < n; i++) {
			if (usedAttribute[i] == NUMERIC) {
				values[i] = new TreeMap<Double, Integer>();
				// Dirty from the start, so the first getScale computes the scale from the data.
				dirty[i] = true;
			} else if (usedAttribute[i] == NOMINAL && this.useVDM) {
				int numValues = data.attribute(i).numValues();
				classCounts[i] = new int[numValues][numClasses];
				nominalCounts[i] = new int[numValues];
			}
		}
		// Initial cases take the same path as later addInstance calls.
		for (int j = 0; j < data.numInstances(); j++) {
			addInstance(data.instance(j));
		}
	}

	/** Adds a case to the statistics. */
	public void addInstance(Instance inst) {
		update(inst, 1);
	}

	/** Removes a case (added before) from the statistics. */
	public void removeInstance(Instance inst) {
		update(inst, -1);
	}

	/** Removes all cases of the iterator (of Instance) from the statistics. */
	public void removeInstances(Iterator<?> it) {
		while (it.hasNext()) {
			removeInstance((Instance) it.next());
		}
	}

	protected void update(Instance inst, int delta) {
		for (int i = 0; i < usedAttribute.length; i++) {
			// Missing values enter neither statistic, so removing the same case skips them too.
			if (inst.isMissing(i)) {
				continue;
			}
			// values[i] is non-null exactly for NUMERIC attributes. nominalCounts[i] is non-null
			// only for NOMINAL ones under VDM.
			if (values[i] != null) {
				Double key = Double.valueOf(inst.value(i));
				Integer old = values[i].get(key);
				int count = (old == null ? 0 : old.intValue()) + delta;
				// A value that is not stored cannot be removed.
				if (count < 0) {
					continue;
				}
				if (count == 0) {
					values[i].remove(key);
				} else {
					values[i].put(key, Integer.valueOf(count));
				}
				// valueCount counts duplicates too: it equals the sum of the map's counts, which
				// quantileValue relies on.
				valueCount[i] += delta;
				dirty[i] = true;
			} else if (nominalCounts[i] != null && !inst.classIsMissing()) {
				int v = (int) inst.value(i);
				int c = (int) inst.classValue();
				// A case that is not stored cannot be removed.
				if (classCounts[i][v][c] + delta >= 0) {
					classCounts[i][v][c] += delta;
					nominalCounts[i][v] += delta;
				}
			}
		}
	}

	/**
	 * The normalised difference of two values of one attribute: (a-b)/scale for a numeric one
	 * (signed), VDM or overlap (in [0, 1]) for a nominal one, 1 if either value is missing (NaN).
	 */
	public double distance(int attribute, double a, double b) {
		if (usedAttribute[attribute] == 0) {
			return 0.0;
		}
		if (Double.isNaN(a) || Double.isNaN(b)) {
			return 1.0;
		}
		if (usedAttribute[attribute] == NUMERIC) {
			// Example: range [2, 12] with a = 9 and b = 4 gives 0.5. The sign disappears when
			// squared in distance(Instance, Instance).
			return (a - b) / getScale(attribute);
		}
		int v = (int) a;
		int w = (int) b;
		// Equal values give 0 even if neither was ever seen.
		if (v == w) {
			return 0.0;
		}
		// Without VDM counts, this is overlap: different values give 1.
		if (nominalCounts[attribute] == null) {
			return 1.0;
		}
		return vdm(attribute, v, w);
	}

	/** Euclidean distance over the used attributes of the per-attribute distances. */
	public double distance(Instance first, Instance second) {
		double sum = 0.0;
		for (int i = 0; i < usedAttribute.length; i++) {
			if (usedAttribute[i] > 0) {
				double d = distance(i, first.isMissing(i) ? Double.NaN : first.value(i),
						second.isMissing(i) ? Double.NaN : second.value(i));
				sum += d * d;
			}
		}
		return Math.sqrt(sum);
	}

	/**
	 * Half the L1 distance between the class distributions of values v and w, in [0, 1]; 1 if
	 * either value was seen in no stored case.
	 */
	protected double vdm(int attribute, int v, int w) {
		int[] nominal = nominalCounts[attribute];
		// Values outside the counted range, or seen in no stored case, give the largest
		// difference, 1.
		if (v < 0 || w < 0 || v >= nominal.length || w >= nominal.length || nominal[v] == 0 || nominal[w] == 0) {
			return 1.0;
		}
		double sum = 0.0;
		// Example: class counts v = [3, 1] and w = [1, 1] give |0.75 - 0.5| + |0.25 - 0.5| = 0.5,
		// halved to 0.25.
		for (int c = 0; c < numClasses; c++) {
			sum += Math.abs((double) classCounts[attribute][v][c] / nominal[v]
					- (double) classCounts[attribute][w][c] / nominal[w]);
		}
		return 0.5 * sum;
	}

	/** The scale of a numeric attribute; 1 without normalisation or if it would be 0. */
	protected double getScale(int attribute) {
		// The cache holds until update changes this attribute again.
		if (!dirty[attribute]) {
			return scale[attribute];
		}
		double s = 0.0;
		TreeMap<Double, Integer> map = values[attribute];
		if (numeric != NO_NUMERIC && !map.isEmpty()) {
			if (numeric == RANGE_NUMERIC) {
				s = map.lastKey().doubleValue() - map.firstKey().doubleValue();
			} else {
				// Example: values 1..5 with q = 0.25 give quantiles 2 and 4, so the scale is 2.
				s = quantileValue(map, valueCount[attribute], 1.0 - quantile)
						- quantileValue(map, valueCount[attribute], quantile);
			}
		}
		// One distinct value, or an empty map, would give 0. Then 1 is used.
		scale[attribute] = s > 0.0 ? s : 1.0;
		dirty[attribute] = false;
		return scale[attribute];
	}

	/** The q quantile of n sorted values, interpolated linearly between neighbouring ranks. */
	protected static double quantileValue(TreeMap<Double, Integer> map, int n, double q) {
		// Example: n = 4 and q = 0.1 give pos 0.3, i.e. 30% of the way from rank 0 to rank 1.
		double pos = q * (n - 1);
		int lower = (int) Math.floor(pos);
		double low = valueAtRank(map, lower);
		// An exact rank needs no neighbour.
		return pos == lower ? low : low + (pos - lower) * (valueAtRank(map, lower + 1) - low);
	}

	/** The value at 0-based rank r of the sorted multiset. */
	protected static double valueAtRank(TreeMap<Double, Integer> map, int r) {
		int seen = 0;
		// A linear walk over the distinct values. The scale cache keeps it from running on every
		// distance.
		for (Map.Entry<Double, Integer> e : map.entrySet()) {
			seen += e.getValue().intValue();
			if (seen > r) {
				return e.getKey().doubleValue();
			}
		}
		// A rank past the count falls back to the largest value.
		return map.lastKey().doubleValue();
	}

	/** An independent copy: later adds and removes on either side do not reach the other. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Object clone() {
		NormDistance copy;
		try {
			// A shallow copy. The mutable arrays are replaced below. usedAttribute stays shared;
			// nothing here writes to it after construction.
			copy = (NormDistance) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
		int n = usedAttribute.length;
		copy.values = new TreeMap[n];
		copy.valueCount = valueCount.clone();
		// scale and dirty are copied together, so a cached scale stays valid in the copy.
		copy.scale = scale.clone();
		copy.dirty = dirty.clone();
		copy.classCounts = new int[n][][];
		copy.nominalCounts = new int[n][];
		for (int i = 0; i < n; i++) {
			if (values[i] != null) {
				// The Double keys and Integer counts are immutable, so copying the map suffices.
				copy.values[i] = new TreeMap<Double, Integer>(values[i]);
			}
			if (nominalCounts[i] != null) {
				copy.nominalCounts[i] = nominalCounts[i].clone();
				// clone of a 2-D array is shallow, so every row is copied.
				copy.classCounts[i] = new int[classCounts[i].length][];
				for (int v = 0; v < classCounts[i].length; v++) {
					copy.classCounts[i][v] = classCounts[i][v].clone();
				}
			}
		}
		return copy;
	}

	/**
	 * How far two normalisations (of the same attributes) have drifted apart: the largest
	 * relative change |scale_b - scale_a| / scale_a of a numeric attribute's scale.
	 */
	public static double maxDistance(NormDistance a, NormDistance b) {
		double max = 0.0;
		for (int i = 0; i < a.usedAttribute.length; i++) {
			// Only a's numeric attributes are compared; b must use the same attributes. Example:
			// scale 10 in a and 12 in b gives 0.2. Both scales may be recomputed and cached.
			if (a.values[i] != null) {
				double sa = a.getScale(i);
				max = Math.max(max, Math.abs(b.getScale(i) - sa) / sa);
			}
		}
		return max;
	}
}
