package utils.indexstructure;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Metric index of the classifiers' stored cases. At the demonstrations' sizes (a few thousand
 * cases) a plain list answers every query exactly: nearest-neighbour order is the list sorted by
 * the current {@link Distance}, ties kept in insertion order. The node capacities of a real
 * M-tree are accepted and ignored.
 */
public class MTree<T> implements Serializable {

	protected Distance distance;
	/**
	 * Insertion order: it decides ties in every ordering below.
	 */
	protected List<T> entries = new ArrayList<T>();

	/**
	 * @param distance the metric
	 * @param minCapacity minimum node capacity (unused)
	 * @param maxCapacity maximum node capacity (unused)
	 */
	public MTree(Distance distance, int minCapacity, int maxCapacity) {
		// The capacities are dropped, as the class comment says.
		this.distance = distance;
	}

	public void add(T entry) {
		entries.add(entry);
	}

	/**
	 * Removes one entry equal to the given one; true if there was one.
	 */
	public boolean remove(T entry) {
		// Matches by equals and removes the earliest equal entry.
		return entries.remove(entry);
	}

	/**
	 * Removes and returns the count entries with the smallest value of f (e.g. the oldest
	 * cases), all entries if there are fewer.
	 */
	public List remove(int count, DoubleFunction<T> f) {
		List<T> removed = new ArrayList<T>();
		if (count <= 0) {
			return removed;
		}
		// When the whole list goes, it is returned in insertion order and f is never called.
		if (count >= entries.size()) {
			removed.addAll(entries);
			entries.clear();
			return removed;
		}
		// f is evaluated once per entry, so the sort does not call it again for every comparison.
		double[] value = new double[entries.size()];
		for (int i = 0; i < value.length; i++) {
			value[i] = f.invoke(entries.get(i));
		}
		Integer[] order = order(value);
		boolean[] gone = new boolean[value.length];
		// Example: values {3, 1, 1} with count 2 remove indices 1 and 2 (ties in index order) and
		// keep index 0.
		for (int i = 0; i < count; i++) {
			gone[order[i]] = true;
			removed.add(entries.get(order[i]));
		}
		// The kept list is rebuilt instead of removing by index, so earlier removals cannot shift
		// the indices in order. Survivors keep insertion order.
		List<T> kept = new ArrayList<T>(value.length - count);
		for (int i = 0; i < value.length; i++) {
			if (!gone[i]) {
				kept.add(entries.get(i));
			}
		}
		entries = kept;
		return removed;
	}

	public void clear() {
		entries.clear();
	}

	/**
	 * All entries, over a snapshot: changing the tree meanwhile does not disturb the iteration.
	 */
	public Iterator<T> iterator() {
		// The copy is the snapshot: later add, remove or list replacement does not reach this
		// iterator.
		return Collections.unmodifiableList(new ArrayList<T>(entries)).iterator();
	}

	/**
	 * All entries in ascending distance from the query, over a snapshot taken now.
	 */
	public Iterator<T> getNearestNeighbours(T query) {
		double[] dist = new double[entries.size()];
		for (int i = 0; i < dist.length; i++) {
			dist[i] = distance.distance(query, entries.get(i));
		}
		List<T> result = new ArrayList<T>(dist.length);
		for (int i : order(dist)) {
			result.add(entries.get(i));
		}
		return Collections.unmodifiableList(result).iterator();
	}

	/**
	 * The metric changed: later queries use the new one.
	 */
	public void updateDistance(Distance distance) {
		// Nothing needs re-sorting, because getNearestNeighbours computes distances anew on every
		// call.
		this.distance = distance;
	}

	/**
	 * Indices of key in ascending order of their values; equal values keep their index order.
	 */
	private static Integer[] order(double[] key) {
		Integer[] order = new Integer[key.length];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		// Arrays.sort on objects is stable, so equal keys keep index order. Double.compare puts
		// NaN after every number and -0.0 before 0.0.
		Arrays.sort(order, (a, b) -> Double.compare(key[a], key[b]));
		return order;
	}
}
