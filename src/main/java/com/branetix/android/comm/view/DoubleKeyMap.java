package com.branetix.android.comm.view;

import java.util.HashMap;
import java.util.Map;

/**
 * 双键Map: a value per pair of keys.
 */
public class DoubleKeyMap<K1, K2, V> {
	private Map<K1, Map<K2, V>> map = new HashMap<K1, Map<K2, V>>();

	/**
	 * Returns null when the pair was never put.
	 */
	public V get(K1 key1, K2 key2) {
		Map<K2, V> inner = map.get(key1);
		return inner == null ? null : inner.get(key2);
	}

	public void put(K1 key1, K2 key2, V value) {
		Map<K2, V> inner = map.get(key1);
		if (inner == null) {
			inner = new HashMap<K2, V>();
			map.put(key1, inner);
		}
		inner.put(key2, value);
	}
}
