package se.melnenex.sicstus.core.rewrite;

import java.util.NoSuchElementException;

/** "Lisp List" is a singly-linked-list with the property that a tail is
    itself also a `LispList'.

    All @code{LispList}'s are immutable.
    */
public abstract class LispList<T> {
  /**
   * Empty list; getHead and getTail throw NoSuchElementException, so callers must check isEmpty
   * first.
   */
  private static final class NIL<T> extends LispList<T>
  {
    NIL() {
    }

    @Override public T getHead()           { throw new NoSuchElementException(); }
    @Override public LispList<T> getTail() { throw new NoSuchElementException(); }
    @Override public boolean isEmpty()     { return true; }
  }

  /**
   * One shared empty instance for every element type; this is sound because the empty list holds
   * no elements.
   */
  private static final LispList NIL = new NIL<Object>();

  @SuppressWarnings("unchecked")
  public static <T> LispList<T>
  empty()
  {
    return (LispList<T>)NIL;
  }

  private static final class Cons<T> extends LispList<T>
  {
    private final T           iHead;
    /**
     * Every list ends in the shared NIL rather than null, which is what lets slowLength and other
     * walks stop on isEmpty.
     */
    private final LispList<T> iTail; /* always non null */

    Cons(T head, LispList<T> tail)
    {
      assert tail != null;
      iHead = head;
      iTail = tail;
    }

    @Override public T
    getHead()
    {
      return iHead;
    }

    @Override public LispList<T>
    getTail()
    {
      return iTail;
    }

    @Override public boolean
    isEmpty()
    {
      return false;
    }
  }

  public static <T> LispList<T>
  cons(T head, LispList<T> tail)
  {
    return new Cons<T>(head, tail);
  }

  public LispList<T>
  cons(T head)
  {
    // Returns a new list with head in front; this list is shared as its tail and stays unchanged.
    return cons(head, this);
  }

  /** Returns the length of the list. */
  public int
  slowLength()
  {
    // Walks every cell each call, so the cost is linear in length; for example a three-element
    // list takes three steps.
    int len = 0;
    for (LispList<T> tmp = this;
         !tmp.isEmpty();
         tmp = tmp.getTail())
      {
        len++;
      }
    return len;
  }

  /** When @code{!this.isEmpty()}, returns the head (the element). */
  public abstract T getHead();

  /** When @code{!this.isEmpty()}, returns the tail (a @code{LispList}). */
  public abstract LispList<T> getTail();

  public abstract boolean isEmpty();
}
