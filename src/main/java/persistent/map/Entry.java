/*
 * Serializable, immutable key-value pair; equality covers both key and value, and either may be
 * null.
 */
package persistent.map;

import java.io.Serializable;

final class Entry<K, V> implements Serializable {
    public final K key;
    public final V value;

    public Entry(K key, V value) {
      this.key = key;
      this.value = value;
    }

    @Override
    public boolean equals(Object o) {
      if (o instanceof Entry) {
        Entry<?, ?> e2 = (Entry<?, ?>) o;
        return ((key == null ? e2.key == null : key.equals(e2.key)) && (value == null ? e2.value == null
            : value.equals(e2.value)));
      }
      return false;
    }

    @Override
    public int hashCode() {
      // XORs the two hashes, with null counting as 0, so an entry whose key and value are equal
      // hashes to 0.
      return (key == null ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode());
    }

    @Override
    public String toString() {
      return key + "=" + value;
    }
  }
