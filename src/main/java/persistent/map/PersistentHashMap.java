/*
 * Immutable hash map in which a HashTrie maps each hash code to a bucket list of the entries
 * sharing it. put copies only the affected bucket and tree path and returns a new map, leaving the
 * old one intact; size is kept as a running count.
 */
package persistent.map;

public final class PersistentHashMap<K, V> {
  private static final PersistentHashMap<Object, Object> EMPTY = new PersistentHashMap<>(HashTrie.empty(),0);

  public static <K, V> PersistentHashMap<K, V> empty() {
    return (PersistentHashMap<K, V>) EMPTY;
  }

  private final HashTrie<PersistentList<Entry<K, V>>> buckets;

  private final int size;

  private PersistentHashMap(HashTrie<PersistentList<Entry<K, V>>> buckets, int size) {
    this.buckets = buckets;
    this.size = size;
  }

  /**
   * A null key throws on hashCode; a missing key and a key mapped to null both give null.
   */
  public V get(Object key) {
    PersistentList<Entry<K, V>> bucket = bucket(key.hashCode());
    while (bucket != null && bucket.size() > 0) {
      Entry<K, V> entry = bucket.head;
      if (entry.key.equals(key)) return entry.value;
      bucket = bucket.tail;
    }
    return null;
  }

  public PersistentHashMap<K, V> put(K key, V value) {
    PersistentList<Entry<K, V>> bucket = bucket(key.hashCode());
    int oldBucketSize = bucket.size();
    int idx = indexOf(bucket, key);
    // A replaced key is removed before the new entry is prepended, so each key appears once per
    // bucket.
    PersistentList<Entry<K, V>> newBucket = (idx != -1 ? bucket.removeAt(idx) : bucket).prepend(new Entry<K, V>(key, value));
    HashTrie<PersistentList<Entry<K, V>>> newBuckets = buckets.put(key.hashCode(), newBucket);
    // Example: replacing a key in a bucket of 2 keeps the size (minus 2, plus 2), while a new key
    // adds 1.
    int newSize = this.size - oldBucketSize + newBucket.size();
    return new PersistentHashMap<K, V>(newBuckets, newSize);
  }

  private PersistentList<Entry<K, V>> bucket(int hashCode) {
    PersistentList<Entry<K, V>> bucket = buckets.get(hashCode);
    if (bucket == null) bucket = PersistentList.empty();
    return bucket;
  }

  private static <K, V> int indexOf(PersistentList<Entry<K, V>> entries, Object key) {
    int i = 0;
    while (entries != null && entries.size() > 0) {
      Entry<K, V> entry = entries.head;
      if (entry.key.equals(key)) return i;
      entries = entries.tail;
      i++;
    }
    return -1;
  }
}
