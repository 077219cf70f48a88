/*
 * Base visitor for concrete syntax tree nodes, with one visit hook and one leave hook per node
 * kind. Every hook returns PROCESS_CONTINUE by default, so a subclass overrides only the kinds it
 * cares about. Results are three shared constants that callers compare by identity. The class also
 * keeps a recursion-depth counter and a stack-overflow flag that traversal code can raise and
 * lower as it descends.
 */
package se.melnenex.sicstus.scanner;

import se.melnenex.sicstus.utils.Utils;

public abstract class NewCSTVisitor
{
  /**
   * The private constructor means only the three constants below can exist, which is what makes
   * comparing results with == valid.
   */
  public static final class Result
  {
    final String iDebugStr;
    private Result(String debugStr) {
      this.iDebugStr = debugStr;
    }
    @Override
    public String toString() {
      return iDebugStr;
    }
  }
  public static final Result PROCESS_SKIP =		new Result("PROCESS_SKIP");
  public static final Result PROCESS_CONTINUE =		new Result("PROCESS_CONTINUE");
  public static final Result PROCESS_ABORT =		new Result("PROCESS_ABORT");


  // Terms
  public Result visit(CSTNodeAtomCurly    atom) { return PROCESS_CONTINUE; }
  public Result visit(CSTNodeAtomNil      atom) { return PROCESS_CONTINUE; }
  public Result visit(CSTNodeDoubleQuotedEmptyList      atom) { return PROCESS_CONTINUE; }
  public Result visit(CSTNodeQuotedAtom   atom) { return PROCESS_CONTINUE; }
  /**
   * Java picks an overload from the argument's compile-time type, so a caller holding a more
   * general node type reaches the more general hook even when a more specific one is defined.
   */
  public Result visit(CSTNodeAbstractSimpleAtom atom) { return PROCESS_CONTINUE; }

  public Result visit(CSTNodeBracketed    node) { return PROCESS_CONTINUE; }

  public Result visit(CSTNodeDoubleQuotedList    node) { return PROCESS_CONTINUE; }
  public Result visit(CSTNodeNumber       node) { return PROCESS_CONTINUE; }
  public Result visit(CSTNodeCharCode       node) { return PROCESS_CONTINUE; }

  public Result visit(CSTNodeList         node) { return PROCESS_CONTINUE; }
  public Result visit(CSTNodeCurly        node) { return PROCESS_CONTINUE; }
  public Result visit(CSTNodeSimpleCompound node) { return PROCESS_CONTINUE; }
  public Result visit(CSTNodeVariable     node) { return PROCESS_CONTINUE; }

  public Result visit(CSTNodeTokenEnd       node) { return PROCESS_CONTINUE; }
  public Result visit(CSTNodeTokenBracketedComment node) { return PROCESS_CONTINUE; }
  public Result visit(CSTNodeTokenSingleLineComment node) { return PROCESS_CONTINUE; }
  public Result visit(CSTNodeTokenWhiteSpace   node) { return PROCESS_CONTINUE; }
  public Result visit(CSTNodeTokenOther    node) { return PROCESS_CONTINUE; }

  /**
   * Leave hooks mirror the visit hooks; a subclass that overrides one of a pair need not override
   * the other.
   */
  public Result leave(CSTNodeAtomCurly    atom) { return PROCESS_CONTINUE; }
  public Result leave(CSTNodeAtomNil      atom) { return PROCESS_CONTINUE; }
  public Result leave(CSTNodeDoubleQuotedEmptyList      atom) { return PROCESS_CONTINUE; }
  public Result leave(CSTNodeQuotedAtom   atom) { return PROCESS_CONTINUE; }
  public Result leave(CSTNodeAbstractSimpleAtom atom) { return PROCESS_CONTINUE; }

  public Result leave(CSTNodeBracketed    node) { return PROCESS_CONTINUE; }
  public Result leave(CSTNodeDoubleQuotedList    node) { return PROCESS_CONTINUE; }
  public Result leave(CSTNodeNumber       node) { return PROCESS_CONTINUE; }
  public Result leave(CSTNodeCharCode       node) { return PROCESS_CONTINUE; }

  public Result leave(CSTNodeList         node) { return PROCESS_CONTINUE; }
  public Result leave(CSTNodeCurly        node) { return PROCESS_CONTINUE; }
  public Result leave(CSTNodeSimpleCompound node) { return PROCESS_CONTINUE; }
  public Result leave(CSTNodeVariable     node) { return PROCESS_CONTINUE; }

  public Result leave(CSTNodeTokenEnd       node) { return PROCESS_CONTINUE; }
  public Result leave(CSTNodeTokenBracketedComment node) { return PROCESS_CONTINUE; }
  public Result leave(CSTNodeTokenSingleLineComment node) { return PROCESS_CONTINUE; }
  public Result leave(CSTNodeTokenWhiteSpace   node) { return PROCESS_CONTINUE; }
  public Result leave(CSTNodeTokenOther    node) { return PROCESS_CONTINUE; }


  /**
   * The counter goes up in bumpRecursionDepth and down in unBumpRecursionDepth, and each call
   * returns the new depth. Callers must pair the calls; the asserts catch overflow past
   * Integer.MAX_VALUE and going below zero only when assertions are enabled.
   */
  private int iRecursionDepth = 0;

  public int bumpRecursionDepth() {
    assert Utils.invariant(iRecursionDepth < Integer.MAX_VALUE);
    return ++iRecursionDepth;
  }
  public int unBumpRecursionDepth() {
    assert Utils.invariant(iRecursionDepth > 0);
    return --iRecursionDepth;
  }

  /**
   * Once set, the flag stays set, since nothing in this class clears it.
   */
  private boolean iStackOverflow = false;
  public void setStackOverflow() {
    iStackOverflow = true;
  }
  public boolean isStackOverflow() {
    return iStackOverflow;
  }
}
