/*
 * Immutable binary search tree from long keys to values, kept balanced by subtree sizes; each
 * update returns a new tree that shares the unchanged subtrees. Lookup and insert subtract each
 * node's offset on the way down, and rotations rewrite the offsets of the nodes they move. The
 * shared size-zero node ends every branch.
 */
package persistent.map;

// Each node stores its key as an offset relative to its parent's key.
final class AvlTree<V> {

  static final AvlTree<Object> EMPTY = new AvlTree<>();

  private final int size;
  /**
   * Callers start from zero, so the root's offset is its absolute key; for example, inserting 10
   * and then 4 stores 10 at the root and -6 in its left child.
   */
  private final long keyOffset;
  private final V value;

  private final AvlTree<V> left;
  private final AvlTree<V> right;

  private AvlTree() {
    size = 0;
    keyOffset = 0;
    value = null;
    left = null;
    right = null;
  }

  private AvlTree(long of, V v, AvlTree<V> l, AvlTree<V> r) {
    keyOffset = of;
    value = v;
    left = l;
    right = r;
    size = l.size + 1 + r.size;
  }

  private AvlTree<V> withKey(long of) {
    // An unchanged offset keeps the same node, and empty nodes carry no key, so they are never
    // rebuilt.
    return size == 0 || of == keyOffset ? this : new AvlTree<V>(of, value, left, right);
  }

  V get(long n) {
    return size == 0 ? null : n < keyOffset ? left.get(n - keyOffset) : n > keyOffset ? right.get(n - keyOffset) : value;
  }

  AvlTree<V> put(long k, V v) {
    // Storing the very same value instance returns this, which lets HashTrie.withRoot see that
    // nothing changed.
    return size == 0 ? new AvlTree<V>(k, v, this, this) : k < keyOffset ? withChildren(left.put(k - keyOffset, v), right) : k > keyOffset ? withChildren(left, right.put(k - keyOffset, v)) : v == value ? this : new AvlTree<V>(k, v, left, right);
  }

  private AvlTree<V> withChildren(AvlTree<V> l, AvlTree<V> r) {
    // Rebuilds only when a child changed, and lets balance restore the size ratio.
    return (l == left && r == right) ? this : balance(keyOffset, value, l, r);
  }

  // Rotates when one side is much larger than the other, adjusting relative keys.
  private static <V> AvlTree<V> balance(long of, V v, AvlTree<V> l, AvlTree<V> r) {
    if (l.size + r.size <= 1) {
      return new AvlTree<>(of, v, l, r);
    } else if (l.size >= 5 * r.size) {
      AvlTree<V> ll = l.left;
      AvlTree<V> lr = l.right;
      // An inner grandchild smaller than twice the outer one allows a single rotation; otherwise
      // the inner grandchild is lifted by a double rotation.
      if (lr.size < 2 * ll.size) {
        return new AvlTree<>(
            l.keyOffset + of, l.value, ll, new AvlTree<>(-l.keyOffset, v,
            lr.withKey(lr.keyOffset + l.keyOffset), r));
      } else {
        AvlTree<V> lrl = lr.left;
        AvlTree<V> lrr = lr.right;
        return new AvlTree<>(
            lr.keyOffset + l.keyOffset + of, lr.value, new AvlTree<>(
            -lr.keyOffset, l.value, ll, lrl.withKey(lrl.keyOffset + lr.keyOffset)), new AvlTree<>(
            -l.keyOffset - lr.keyOffset, v, lrr.withKey(lrr.keyOffset + lr.keyOffset
            + l.keyOffset), r));
      }
    } else if (r.size >= 5 * l.size) {
      AvlTree<V> rl = r.left;
      AvlTree<V> rr = r.right;
      if (rl.size < 2 * rr.size) {
        return new AvlTree<>(
            r.keyOffset + of, r.value, new AvlTree<>(
            -r.keyOffset, v, l, rl.withKey(rl.keyOffset + r.keyOffset)), rr);
      } else {
        AvlTree<V> rll = rl.left;
        AvlTree<V> rlr = rl.right;
        return new AvlTree<>(
            rl.keyOffset + r.keyOffset + of, rl.value, new AvlTree<>(
            -r.keyOffset - rl.keyOffset, v, l, rll.withKey(rll.keyOffset + rl.keyOffset
            + r.keyOffset)), new AvlTree<>(
            -rl.keyOffset, r.value, rlr.withKey(rlr.keyOffset + rl.keyOffset), rr));
      }
    } else {
      return new AvlTree<>(of, v, l, r);
    }
  }
}
