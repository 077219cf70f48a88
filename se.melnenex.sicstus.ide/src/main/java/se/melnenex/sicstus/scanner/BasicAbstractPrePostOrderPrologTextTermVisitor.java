/*
 * Keeps a stack of per-parent variable data during a pre/post-order walk of Prolog text terms,
 * each entry paired with the Parent it was pushed for. Subclasses push when entering a parent and
 * pop or peek later in LIFO order. Under assertions, the pop and top methods check that the
 * caller's Parent matches the entry, either exactly or as a descendant.
 */
package se.melnenex.sicstus.scanner;

import java.util.LinkedList;

import se.melnenex.sicstus.core.model.VarInfoData;
import se.melnenex.sicstus.utils.Pair;
import se.melnenex.sicstus.utils.Utils;

public class BasicAbstractPrePostOrderPrologTextTermVisitor extends AbstractPrePostOrderPrologTextTermVisitor {
	public static final boolean BROKEN = false;
	
	/**
	 * The head of the list is the top of the stack; each pair holds the data (A) and its Parent
	 * (B).
	 */
	private final LinkedList<Pair<VarInfoData,PrePostOrderPrologTextTermVisitor.Parent>> iParentDataStack = new LinkedList<Pair<VarInfoData,PrePostOrderPrologTextTermVisitor.Parent>>();
	
	protected void pushParentData(PrePostOrderPrologTextTermVisitor.Parent p, VarInfoData data) {
		iParentDataStack.addFirst(new Pair<VarInfoData,PrePostOrderPrologTextTermVisitor.Parent>(data,p));
	}
	
	/**
	 * Removes the top entry and casts it to the caller's type unchecked; asserts the stack is
	 * non-empty and the entry was pushed for exactly p.
	 */
	protected <T extends VarInfoData> T popParentData(PrePostOrderPrologTextTermVisitor.Parent p) {
		assert Utils.invariant(!iParentDataStack.isEmpty());
		
		final Pair<VarInfoData,PrePostOrderPrologTextTermVisitor.Parent> top = iParentDataStack.removeFirst();
		
		assert Utils.invariant(p == top.getB());
		
		@SuppressWarnings("unchecked")
		T data = (T)top.getA();
		
		return data;
	}
	
	/**
	 * Like popParentData, but the assertion also accepts p being a descendant of the entry's
	 * Parent, found by following getParent from p until it reaches that Parent or null.
	 */
	protected <T extends VarInfoData> T popAncestorData(PrePostOrderPrologTextTermVisitor.Parent p) {
		assert Utils.invariant(!iParentDataStack.isEmpty());
		
		final Pair<VarInfoData,PrePostOrderPrologTextTermVisitor.Parent> top = iParentDataStack.removeFirst();
		
		assert Utils.invariant(new Utils.IBooleanResult() {
			@Override
			public boolean apply() {
				PrePostOrderPrologTextTermVisitor.Parent entryParent = top.getB();
				PrePostOrderPrologTextTermVisitor.Parent ancestor = p;
				while (ancestor != entryParent)  {
					ancestor = ancestor.getParent();
					if (ancestor==null) {
						break;
					}
				}
				
				if (ancestor==entryParent) {
					return true;
				} else {
					return false;
				}
			}
		}.apply());
		
		@SuppressWarnings("unchecked")
		T data = (T)top.getA();
		
		return data;
	}
	
	protected <T extends VarInfoData> T topParentData(PrePostOrderPrologTextTermVisitor.Parent p) {
		assert Utils.invariant(!iParentDataStack.isEmpty());
		
		final Pair<VarInfoData,PrePostOrderPrologTextTermVisitor.Parent> top = iParentDataStack.getFirst();
		
		assert Utils.invariant(p == top.getB());
		
		@SuppressWarnings("unchecked")
		T data = (T)top.getA();
		
		return data;
	}
	
	/**
	 * Reads the top entry, which must belong to p's own parent.
	 */
	protected <T extends VarInfoData> T topGrandParentData(PrePostOrderPrologTextTermVisitor.Parent p) {
		return topParentData(p.getParent());
	}
	
	/**
	 * Non-asserting check that the stack is non-empty and its top was pushed for exactly p.
	 */
	protected boolean hasTopParentData(PrePostOrderPrologTextTermVisitor.Parent p) {
		if (!iParentDataStack.isEmpty()) {
			final Pair<VarInfoData,PrePostOrderPrologTextTermVisitor.Parent> top = iParentDataStack.getFirst();
			final PrePostOrderPrologTextTermVisitor.Parent entryParent = top.getB();
			
			if (p == entryParent) {
				return true;
			}
		}
		
		return false;
	}
	
	@SuppressWarnings("unchecked")
	protected <T extends VarInfoData> T topAncestorData(PrePostOrderPrologTextTermVisitor.Parent p) {
		assert Utils.invariant(hasTopAncestorData(p));
		
		final Pair<VarInfoData,PrePostOrderPrologTextTermVisitor.Parent> top = iParentDataStack.getFirst();
		
		T data = (T)top.getA();
		
		return data;
	}
	
	/**
	 * Walks up from p and returns true once it reaches the top entry's Parent. It also returns
	 * true early if it first meets that Parent's own parent. It returns false on an empty stack or
	 * when the walk ends at null.
	 */
	protected boolean hasTopAncestorData(PrePostOrderPrologTextTermVisitor.Parent p) {
		if (!iParentDataStack.isEmpty()) {
			final Pair<VarInfoData,PrePostOrderPrologTextTermVisitor.Parent> top = iParentDataStack.getFirst();
			final PrePostOrderPrologTextTermVisitor.Parent entryParent = top.getB();
			
			PrePostOrderPrologTextTermVisitor.Parent ancestor = p;
			while (ancestor != entryParent)  {
				if (ancestor == entryParent.getParent()) {
					assert Utils.happens(); // TODO: remove?
					return true;
				}
				ancestor = ancestor.getParent();
				if (ancestor==null) {
					break;
				}
			}
			
			if (ancestor==entryParent) {
				return true;
			}
		}
		
		return false;
	}
}
