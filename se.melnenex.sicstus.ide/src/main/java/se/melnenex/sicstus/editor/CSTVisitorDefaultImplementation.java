/*
 * CST visitor whose visit methods all return one fixed flag chosen at construction. A subclass can
 * override only the node kinds it cares about and inherit this answer for the rest. The
 * no-argument constructor passes true.
 */
package se.melnenex.sicstus.editor;

import se.melnenex.sicstus.scanner.CSTNodeAbstractSimpleAtom;
import se.melnenex.sicstus.scanner.CSTNodeAtomCurly;
import se.melnenex.sicstus.scanner.CSTNodeAtomNil;
import se.melnenex.sicstus.scanner.CSTNodeBracketed;
import se.melnenex.sicstus.scanner.CSTNodeCurly;
import se.melnenex.sicstus.scanner.CSTNodeDoubleQuotedEmptyList;
import se.melnenex.sicstus.scanner.CSTNodeDoubleQuotedList;
import se.melnenex.sicstus.scanner.CSTNodeList;
import se.melnenex.sicstus.scanner.CSTNodeNumber;
import se.melnenex.sicstus.scanner.CSTNodeQuotedAtom;
import se.melnenex.sicstus.scanner.CSTNodeSimpleCompound;
import se.melnenex.sicstus.scanner.CSTNodeTokenBracketedComment;
import se.melnenex.sicstus.scanner.CSTNodeTokenEnd;
import se.melnenex.sicstus.scanner.CSTNodeTokenOther;
import se.melnenex.sicstus.scanner.CSTNodeTokenSingleLineComment;
import se.melnenex.sicstus.scanner.CSTNodeTokenWhiteSpace;
import se.melnenex.sicstus.scanner.CSTVisitor;

public class CSTVisitorDefaultImplementation extends CSTVisitor {
  /**
   * The value every inherited visit returns; subclasses can read it or change it.
   */
  protected boolean descend; // Descent in defaults return value
  
  /**
   * Pass false to get a visitor that, by default, tells the traversal not to go below any node.
   */
  public CSTVisitorDefaultImplementation(boolean descend) {
    this.descend = descend;
  }
  
  public CSTVisitorDefaultImplementation() {
    this(true);
  }

  
  /**
   * Atoms, numbers and tokens answer the same as compound nodes; no node kind is treated specially
   * here.
   */
  @Override
  public boolean visit(CSTNodeAtomNil nodeAtom) {
    return descend;
  }
  @Override
  public boolean visit(CSTNodeAtomCurly nodeAtom) {
    return descend;
  }

  @Override
  public boolean visit(CSTNodeAbstractSimpleAtom nodeAtom) {
    return descend;
  }

  @Override
  public boolean visit(CSTNodeDoubleQuotedEmptyList nodeAtom) {
    return descend;
  }

  @Override
  public boolean visit(CSTNodeQuotedAtom nodeAtom) {
    return descend;
  }

  /**
   * Bracketed, compound, curly and list nodes return the same flag, so whether their children are
   * visited depends only on descend.
   */
  @Override
  public boolean visit(CSTNodeBracketed nodeBracketed) {
    return descend;
  }

  @Override
  public boolean visit(CSTNodeSimpleCompound nodeCompound) {
    return descend;
  }

  @Override
  public boolean visit(CSTNodeCurly nodeCurly) {
    return descend;
  }

  @Override
  public boolean visit(CSTNodeDoubleQuotedList nodeDoubleQuotedList) {
    return descend;
  }

  @Override
  public boolean visit(CSTNodeList nodeList) {
    return descend;
  }

  @Override
  public boolean visit(CSTNodeNumber nodeNumber) {
    return descend;
  }

  /**
   * Comment and whitespace tokens are handled like any other node and return the flag as well.
   */
  @Override
  public boolean visit(CSTNodeTokenBracketedComment nodeTokenBracketedComment) {
    return descend;
  }

  @Override
  public boolean visit(CSTNodeTokenEnd nodeTokenEnd) {
    return descend;
  }

  @Override
  public boolean visit(CSTNodeTokenOther nodeTokenOther) {
    return descend;
  }

  @Override
  public boolean visit(CSTNodeTokenSingleLineComment nodeTokenSingleLineComment) {
    return descend;
  }

  @Override
  public boolean visit(CSTNodeTokenWhiteSpace nodeTokenWhiteSpace) {
    return descend;
  }
}
