/*
 * Immutable singly linked list that ends in one shared empty node; prepend reuses the whole list
 * as the tail. Index access walks from the head, so get and removeAt take time linear in the
 * index.
 */
package persistent.map;

import java.util.Iterator;
import java.util.NoSuchElementException;

final class PersistentList<E> implements Iterable<E> {
  private static final PersistentList<Object> EMPTY = new PersistentList<>();

  public static <E> PersistentList<E> empty() {
    return (PersistentList<E>) EMPTY;
  }

  private final int size;
  /**
   * head and tail are null only on the empty node, whose size 0 tells iteration and recursion to
   * stop.
   */
  final E head;

  final PersistentList<E> tail;

  private PersistentList() {
    size = 0;
    head = null;
    tail = null;
  }

  private PersistentList(E head, PersistentList<E> tail) {
    this.head = head;
    this.tail = tail;
    this.size = tail.size + 1;
  }

  public E get(int n) {
    if (n < 0 || n >= size) throw new IndexOutOfBoundsException();
    try {
      return iteratorAt(n).next();
    } catch (NoSuchElementException e) {
      throw new IndexOutOfBoundsException("Index: " + n);
    }
  }

  @Override
  public Iterator<E> iterator() {
    return iteratorAt(0);
  }

  public int size() {
    return size;
  }

  private Iterator<E> iteratorAt(int n) {
    return new ListIterator<>(nodeAt(n));
  }

  public PersistentList<E> prepend(E e) {
    return new PersistentList<>(e, this);
  }

  // Removes the first element equal to o, sharing the unchanged tail.
  private PersistentList<E> withoutElement(Object o) {
    // An empty list returns itself, so a missing element leaves the list identical, which the
    // check below relies on.
    if (size == 0 || head.equals(o)) return size == 0 ? this : tail;
    PersistentList<E> newTail = tail.withoutElement(o);
    return newTail == tail ? this : new PersistentList<>(head, newTail);
  }

  public PersistentList<E> removeAt(int n) {
    // Looks up the element first and then removes the first element equal to it, which may be an
    // earlier duplicate.
    return withoutElement(get(n));
  }

  private PersistentList<E> nodeAt(int n) {
    // n may equal size, which gives the empty end node.
    if (n < 0 || n > size) throw new IndexOutOfBoundsException();
    return n == 0 ? this : tail.nodeAt(n - 1);
  }

  private static class ListIterator<E> implements Iterator<E> {

    private PersistentList<E> node;

    public ListIterator(PersistentList<E> start) {
      this.node = start;
    }

    @Override
    public boolean hasNext() {
      return node.size > 0;
    }

    @Override
    public E next() {
      E e = node.head;
      node = node.tail;
      return e;
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

}
