/**
 * Sorts strings alphabetically regardless of case, keeping equal ones in their order.
 */
public final class IndexSorter {

	/**
	 * Sorts items in place and returns, for each new position, the index the entry had before.
	 */
	public final int[] sort(String[] items) {
		// Entries must not be null, since each is lower-cased. For example, {"b","A"} becomes
		// {"A","b"} and {1,0} is returned.
		int n = items.length;
		int[] order = new int[n];
		String[] keys = new String[n];
		for (int i = 0; i < n; i++) {
			order[i] = i;
			keys[i] = items[i].toLowerCase();
		}
		for (int i = 1; i < n; i++) {
			String item = items[i], key = keys[i];
			int from = order[i];
			int j = i - 1;
			// Strict > stops at an equal key, which keeps equal entries in their order.
			while (j >= 0 && keys[j].compareTo(key) > 0) {
				items[j + 1] = items[j];
				keys[j + 1] = keys[j];
				order[j + 1] = order[j];
				j--;
			}
			items[j + 1] = item;
			keys[j + 1] = key;
			order[j + 1] = from;
		}
		return order;
	}
}
