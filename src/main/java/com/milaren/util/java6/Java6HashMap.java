package com.milaren.util.java6;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;

/**
 * A map that iterates in the order of the JDK 6 java.util.HashMap: the JDK 6 hash spreading,
 * a power-of-two table, new entries at the head of their bucket, and a doubling resize that
 * moves the entries the way JDK 6 did. Used to mimic the java 6 ordering of variables.
 * Entries cannot be removed.
 */
public class Java6HashMap<K, V> extends AbstractMap<K, V> {

	private static final int INITIAL_CAPACITY = 16;
	private static final float LOAD_FACTOR = 0.75f;

	private static final class Entry<K, V> extends AbstractMap.SimpleEntry<K, V> {
		private final int hash;
		private Entry<K, V> next;

		Entry(int hash, K key, V value, Entry<K, V> next) {
			super(key, value);
			this.hash = hash;
			this.next = next;
		}
	}

	private Entry<K, V>[] table = newTable(INITIAL_CAPACITY);
	private int threshold = (int) (INITIAL_CAPACITY * LOAD_FACTOR);
	private int size;

	@SuppressWarnings("unchecked")
	private static <K, V> Entry<K, V>[] newTable(int capacity) {
		return new Entry[capacity];
	}

	/** The supplemental hash function of the JDK 6 HashMap. */
	private static int hash(Object key) {
		if (key == null)
			return 0;
		int h = key.hashCode();
		h ^= (h >>> 20) ^ (h >>> 12);
		return h ^ (h >>> 7) ^ (h >>> 4);
	}

	private Entry<K, V> getEntry(Object key) {
		int hash = hash(key);
		for (Entry<K, V> e = table[hash & (table.length - 1)]; e != null; e = e.next) {
			if (e.hash == hash && Objects.equals(e.getKey(), key))
				return e;
		}
		return null;
	}

	@Override
	public V get(Object key) {
		Entry<K, V> e = getEntry(key);
		return e == null ? null : e.getValue();
	}

	@Override
	public boolean containsKey(Object key) {
		return getEntry(key) != null;
	}

	@Override
	public V put(K key, V value) {
		Entry<K, V> existing = getEntry(key);
		if (existing != null)
			return existing.setValue(value);
		int hash = hash(key);
		int index = hash & (table.length - 1);
		table[index] = new Entry<K, V>(hash, key, value, table[index]);
		if (size++ >= threshold)
			resize(2 * table.length);
		return null;
	}

	/** Moves the buckets in ascending order, each chain head first, to the head of its new bucket. */
	private void resize(int newCapacity) {
		Entry<K, V>[] newTable = newTable(newCapacity);
		for (Entry<K, V> e : table) {
			while (e != null) {
				Entry<K, V> next = e.next;
				int index = e.hash & (newCapacity - 1);
				e.next = newTable[index];
				newTable[index] = e;
				e = next;
			}
		}
		table = newTable;
		threshold = (int) (newCapacity * LOAD_FACTOR);
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return new AbstractSet<Map.Entry<K, V>>() {
			@Override
			public Iterator<Map.Entry<K, V>> iterator() {
				return new EntryIterator();
			}

			@Override
			public int size() {
				return size;
			}
		};
	}

	/** Walks the buckets in ascending order, each chain from head to tail. */
	private final class EntryIterator implements Iterator<Map.Entry<K, V>> {
		private final Entry<K, V>[] buckets = table;
		private int index = 0;
		private Entry<K, V> next = advance(null);

		private Entry<K, V> advance(Entry<K, V> current) {
			Entry<K, V> e = current == null ? null : current.next;
			while (e == null && index < buckets.length) {
				e = buckets[index++];
			}
			return e;
		}

		@Override
		public boolean hasNext() {
			return next != null;
		}

		@Override
		public Map.Entry<K, V> next() {
			if (next == null)
				throw new NoSuchElementException();
			Entry<K, V> e = next;
			next = advance(e);
			return e;
		}
	}
}
