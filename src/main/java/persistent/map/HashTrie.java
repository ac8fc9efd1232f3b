/*
 * Immutable map from int hash codes to values, backed by one AvlTree whose root is swapped on each
 * put.
 */
package persistent.map;

final class HashTrie<V> {

  private static final HashTrie<Object> EMPTY = new HashTrie<>(AvlTree.EMPTY);

  public static <V> HashTrie<V> empty() {
    return (HashTrie<V>) EMPTY;
  }

  private final AvlTree<V> root;

  private HashTrie(AvlTree<V> r) {
    root = r;
  }

  private HashTrie<V> withRoot(AvlTree<V> bst) {
    // Keeps this wrapper when the tree returned the same root, meaning nothing changed.
    return bst == root ? this : new HashTrie<>(bst);
  }

  public V get(int n) {
    return root.get(n);
  }

  public HashTrie<V> put(int k, V v) {
    return withRoot(root.put(k, v));
  }

}
