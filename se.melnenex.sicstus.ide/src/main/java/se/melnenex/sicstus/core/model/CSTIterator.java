/*
 * Iterates a concrete syntax tree in pre-order, depth-first, using a stack of Link frames where
 * each frame walks one node's children. hasNext fills a one-element lookahead, pushing a frame
 * whenever a node with children is drawn and popping exhausted frames. Subclasses can override
 * canSkip to stop descent into a node and isAcceptable to filter which nodes are returned. remove
 * does not change the tree; it drops the frame of the last returned node so that node's subtree is
 * skipped.
 */
package se.melnenex.sicstus.core.model;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;

import se.melnenex.sicstus.scanner.CSTNodeTerm;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

public class CSTIterator implements Iterator<CSTNodeTerm>,
                                    Iterable<CSTNodeTerm> {

  public static CSTIterator emptyIterator()
  {
    return EMPTY_ITERATOR;
  }

  /**
   * One stack frame; iArgNo is the next child index to return, with -1 meaning the node itself has
   * not been returned yet.
   */
  private final static class Link {
    private int iArgNo;
    private CSTNodeTerm [] iChildren;
    private CSTNodeTerm iNode;
    private final Link iLink;

    private Link(CSTNodeTerm cst)
    {
      iNode = cst;
      iChildren = cst.getChildren();
      // Only the root frame starts at -1, so the root itself is returned first.
      iArgNo = -1;
      iLink = null;
    }

    private Link(CSTNodeTerm cst, Link link)
    {
      iNode = cst;
      iChildren = cst.getChildren();
      // Child frames start at 0 because their node was already returned by the frame below.
      iArgNo = 0;
      iLink = link;
    }

    private CSTNodeTerm next()
    {
      if (iArgNo == -1) { // At current node;
        iArgNo++;
        return iNode;
      } else if (iArgNo < iChildren.length) { // Within child node.
        return iChildren[iArgNo++];
      } else { // At end of node.
        return null;
      }
    }
  }

  public final static CSTIterator EMPTY_ITERATOR = new CSTIterator();
  private final CSTNodeTerm iNode;
  private CSTNodeTerm iLast;
  private Link iLink;
  private CSTNodeTerm iPeek;

  private
  CSTIterator()
  {
    iNode = null;
    iPeek = null;
    iLast = null;
    iLink = null;
  }

  public
  CSTIterator(CSTNodeTerm cst)
  {
    iNode = Objects.requireNonNull(cst);
    iPeek = null;
    iLast = null;
    iLink = new Link(cst);
  }

  public
  CSTIterator(Term term)
  {
    this(Objects.requireNonNull(term).getBracketedCST());
  }

  protected boolean canSkip(CSTNodeTerm term)
  {
    return false;
  }

  private void fill()
  {
    assert iPeek == null;
    while (true) {
      if (iLink == null) {
        return;
      } else {
        CSTNodeTerm node = null;
        while ((node = iLink.next()) != null) {
          // Descent is decided before acceptance, so the children of a rejected node are still
          // visited.
          if (!canSkip(node) && node.getChildren().length > 0) {
            // Need to recurse into children, but only if they should not be
            // skipped.
            pushChildren(node);
          }
          // If the accepted node has children, its frame is now on top, which remove relies on to
          // find it.
          if (isAcceptable(node)) {
            iPeek = node;
            assert Utils.invariant(iPeek.getChildren().length == 0 ||
                                   iLink != null &&
                                   iLink.iNode == iPeek);
            return;
          }
        }
        assert iPeek == null;
        // The top frame is exhausted; continue with the enclosing node's remaining children.
        iLink = iLink.iLink;
      }
    }
  }

  @Override
  public final boolean hasNext()
  {
    if (iPeek == null) {
      fill();
    }
    if (iPeek != null) {
      return true;
    } else {
      return false;
    }
  }

  protected boolean isAcceptable(CSTNodeTerm node)
  {
    return true;
  }

  /**
   * Each call to iterator() starts a new traversal from the same root that uses this object's
   * isAcceptable, while canSkip is not overridden there.
   */
  public Iterable<CSTNodeTerm> iterable()
  {
    final CSTIterator self = this;
    return new Iterable<CSTNodeTerm>() {
      
      @Override
      public Iterator<CSTNodeTerm> iterator()
      {
        if (iNode == null) {
          return emptyIterator();
        } else {
          return new CSTIterator(iNode) {
            @Override
            protected boolean isAcceptable(CSTNodeTerm term)
            {
              return self.isAcceptable(term);
            }
          };
        }
      }
    };
    
  }

  @Override
  public final Iterator<CSTNodeTerm> iterator()
  {
    // Returns this object, so it can be iterated only once; use iterable() for repeatable
    // traversals.
    return this;
  }

  @Override
  public CSTNodeTerm next() {
    if (iPeek != null || hasNext()) {
      assert Utils.invariant(iPeek != null);
      iLast = iPeek;
      iPeek = null;
      return iLast;
    } else {
      throw new NoSuchElementException();
    }
  }

  private void pushChildren(CSTNodeTerm node)
  {
    assert iLink != null;
    // The root frame already covers the root's children after returning it at -1, so no second
    // frame is pushed.
    if (iLink.iNode == node) {
      // We are already minding the children of this node.
      assert iLink.iArgNo == 0;
      return;
    } else {
      iLink = new Link(node, iLink);
    }
  }

  @Override
  public final void remove()
  {
    if (iLast == null) {
      throw new IllegalStateException();
    } else {
      // Leaf nodes have no frame to drop; for others, popping through the node's frame and
      // clearing the lookahead makes the next fill resume after the subtree.
      if (iLast.getChildren().length > 0) {
        // We need to invalidate the corresponding link
        Link tmp = iLink;
        while (tmp != null) {
          if (tmp.iNode == iLast) {
            iPeek = null;
            iLink = tmp.iLink;
            break;
          } else {
            tmp = tmp.iLink;
          }
        }
      }
      iLast = null;
    }
  }
}
