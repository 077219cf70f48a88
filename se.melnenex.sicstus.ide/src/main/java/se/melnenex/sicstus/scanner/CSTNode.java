/*
 * Base of the concrete syntax tree nodes, each anchored at a first token and carrying fixed flag
 * bits for recovery and groundness. Offset, length and region derive from the first and last
 * tokens, which subclasses widen by overriding lastToken and getTokens. Two visitor protocols
 * exist. CSTVisitor brackets each node with preVisit and postVisit. NewCSTVisitor returns Results
 * that can skip or abort, and child descent is guarded by a depth limit.
 */
package se.melnenex.sicstus.scanner;

import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;

import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.ui.utils.RegionUtils;
import se.melnenex.sicstus.utils.Utils;

public abstract class CSTNode implements ITextLocated {
	public static final boolean STACK_PROTECTION = true;
	/**
	 * Depth at which child descent stops: reaching it marks the visitor as overflowed and aborts
	 * the walk.
	 */
	private static final int MAX_RECURSION_DEPTH = 100;
	private static final boolean LOG_RECURSION_DEPTH = Boolean.getBoolean("spider.CSTNode.logRecursionDepth");
	
	/**
	 * Highest depth logged so far; written without locking and used only to limit logging when
	 * LOG_RECURSION_DEPTH is set.
	 */
	private static volatile int cMaxRecursionDepthSeen = 0;
	
	public static final long CREATE_RECOVERED = 0x01;
	public static final long CREATE_NOCLOSE_PARTS = 0x02; 
	
	public static final int NODE_TYPE_OTHER 		= 1;
	public static final int NODE_TYPE_TERM 			= 2;
	public static final int NODE_TYPE_COMMENT 		= 3;
	public static final int NODE_TYPE_WHITESPACE 	= 4;
	public static final int NODE_TYPE_END 			= 5;
	
	protected static final int FLAG_NONE					   = 0x00;
	protected static final int FLAG_RECOVERED_SUBTERMS    	   = 0x02;
	protected static final int FLAG_GROUND_SUBTERMS 		   = 0x04;
	protected static final int FLAG_NON_GROUND_SUBTERMS 	   = 0x08;
	
	private final int iFlags;
	private final Token firstToken;
	
	protected static final int COPY_AS_RECOVERED = 0x01;
	
	/**
	 * A recovered first token forces FLAG_RECOVERED_SUBTERMS on, whatever flags the caller passed.
	 */
	CSTNode(Token firstToken, int flags) {
		this.firstToken = firstToken;
		this.iFlags = flags 
			| (firstToken.isRecovered() ? FLAG_RECOVERED_SUBTERMS : 0)
			;
	}
	
	public final Token firstToken() {
		return firstToken;
	}
	
	public Token lastToken() {
		return firstToken;
	}
	
	/**
	 * Single-token form; the assertion holds only where lastToken is not widened, so multi-token
	 * subclasses override this.
	 */
	public Token[] getTokens() {
		assert firstToken()==lastToken();
		// TODO: Potential higher level optimizations. 
		return new Token[] { firstToken() };
	}
	
	public boolean isComment() {
		return false;
	}
	
	public boolean isWhiteSpace() {
		return false;
	}

	public boolean isTerm() {
		return false;
	}
	
	public boolean isEND() {
		return false;
	}
	
	public final boolean isRecovered() {
		if ((getFlags() & FLAG_RECOVERED_SUBTERMS)!=0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Groundness rests solely on FLAG_NON_GROUND_SUBTERMS; FLAG_GROUND_SUBTERMS is not consulted
	 * here.
	 */
	public final boolean isGround() {
		return !hasNonGroundSubTerms();
	}
	
	public final boolean isNonGround() {
		return hasNonGroundSubTerms();
	}
	
	private boolean hasGroundSubTerms() {
		if ((getFlags() & FLAG_GROUND_SUBTERMS)!=0) {
			return true;
		} else {
			return false;
		}
	}
	
	private boolean hasNonGroundSubTerms() {
		if ((getFlags() & FLAG_NON_GROUND_SUBTERMS)!=0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Precondition: not already recovered. Builds a copy with COPY_AS_RECOVERED, and the result
	 * must not be a closed CSTNodeTerm.
	 */
	public final CSTNode asRecovered() {
		assert Utils.invariant(!isRecovered());
		
		CSTNode recovered = asRecoveredImpl();
		
		assert Utils.invariant(!(recovered instanceof CSTNodeTerm)	
				|| !((CSTNodeTerm)recovered).DEBUG_isClosed());
		
		return recovered;
	}
	
	private final CSTNode asRecoveredImpl() {
		return copy(COPY_AS_RECOVERED);
	}

	protected abstract CSTNode copy(int options);
	
	/**
	 * Non-term nodes have no term; the assertion expects this version not to be reached on
	 * CSTNodeTerm instances.
	 */
	public Term getTerm() {
		assert Utils.expect(!(this instanceof CSTNodeTerm));
		return null;
	}

	@Override
	public String toString() {
		// Lists the token strings inside angle brackets: tokens a and b give "<a,b>", and no
		// tokens give "<>".
		StringBuffer buf = new StringBuffer();
		String prefix = "<";
		Token[] tokens = getTokens();
		if (tokens.length!=0) {
			for(Token t : tokens) { 
				buf.append(prefix);
				buf.append(t.toString());
				prefix = "," ;
			}
		} else {
			buf.append(prefix);
		}
		buf.append(">");
		return buf.toString();
	}
	
	@Override
	public final int getOffset() {
		return firstToken.getOffset();
	}
	
	@Override
	public int getLength() {
		return getTokensLength(firstToken(),lastToken());
	}
	
	@Override
	public final int getExclusiveEnd() {
		return RegionUtils.exclusiveEnd(getOffset(),getLength());
	}
	
	/**
	 * Returns null instead of a Region when either offset or length is negative.
	 */
	@Override
	public final IRegion getRegion() {
		int off = getOffset();
		if (off < 0) { 
			return null;
		}
		
		int len = getLength();
		if (len < 0) {
			return null;
		}
		
		return new Region(off,len);
	}

	/**
	 * Spans from the start of firstToken to the end of lastToken. For example, first at 10 and
	 * last at 20 with length 3 give 23 - 10 = 13.
	 */
	static int getTokensLength(Token firstToken, Token lastToken) {
		int lastTokenEnd = lastToken.getOffset()+lastToken.getLength();
		return lastTokenEnd - firstToken.getOffset();
	}

	/**
	 * Brackets the subclass dispatch with preVisit and postVisit; a null visitor is rejected.
	 */
	public final void accept(CSTVisitor visitor) {
		if (visitor == null) {
			throw new IllegalArgumentException();
		}
		visitor.preVisit(this);
		accept0(visitor);
		visitor.postVisit(this);
	}
	
	abstract void accept0(CSTVisitor visitor);
	
	final void acceptChild(CSTVisitor visitor, CSTNode child) {
		if (child == null) {
			return;
		}
		
		child.accept(visitor);
	}
	
	final void acceptChildren(CSTVisitor visitor, CSTNode[] children) {
		for(int i=0;i<children.length;i++) {
			children[i].accept(visitor);
		}
	}
	
	/**
	 * Maps the boolean abort signal of accept0 onto PROCESS_ABORT or PROCESS_CONTINUE.
	 */
	public final NewCSTVisitor.Result accept(NewCSTVisitor visitor) {
		assert visitor != null;
		
		if (visitor == null) {
			throw new IllegalArgumentException();
		}
		
		if (doAccept(visitor)) {
			return NewCSTVisitor.PROCESS_ABORT;
		} else {
			return NewCSTVisitor.PROCESS_CONTINUE;
		}
	}
	
	private boolean doAccept(NewCSTVisitor visitor) {
		assert Utils.invariant( this instanceof CSTNodeTerm ? ((CSTNodeTerm)this).DEBUG_isClosed() : true);
		
		return accept0(visitor);
	}
	
	/**
	 * A null child counts as not aborting, so gaps in children arrays are skipped.
	 */
	private boolean doAccept(NewCSTVisitor visitor, CSTNode node) {
		if (node==null) {
			return false;
		}
		return node.doAccept(visitor);
	}
	
	abstract boolean accept0(NewCSTVisitor visitor);
	
	/**
	 * Visits children in order and stops at the first that aborts. The depth is bumped once for
	 * the whole array and restored in finally, even on early return. At depth 100 or more no child
	 * is visited, the visitor is marked as overflowed, and true is returned.
	 */
	protected final boolean acceptChildren(NewCSTVisitor visitor, CSTNode[] children) {
		int recursionDepth = visitor.bumpRecursionDepth();
		try {
			if (LOG_RECURSION_DEPTH && recursionDepth>cMaxRecursionDepthSeen) {
				cMaxRecursionDepthSeen = recursionDepth;
				PluginLog.logInfo("Maximum recursion depth: " + recursionDepth + " " + visitor);
			}
			
			if (STACK_PROTECTION && recursionDepth<MAX_RECURSION_DEPTH) {
				for(int i=0;i<children.length;i++) {
					if (doAccept(visitor,children[i])) {
						return true;
					}
				}
			} else {
				visitor.setStackOverflow();
				// stack overflow likely
				PluginLog.logError("Maximum recursion depth exceeded " + visitor);
				return true;
			}
			
			return false;
		} finally {
			int current = visitor.unBumpRecursionDepth();
			assert Utils.invariant(current+1==recursionDepth);
		}
	}
	
	/**
	 * Single-child counterpart of acceptChildren, with the same depth guard and restore.
	 */
	protected final boolean acceptChild(NewCSTVisitor visitor, CSTNode child) {
		int recursionDepth = visitor.bumpRecursionDepth();
		try {
			if (LOG_RECURSION_DEPTH && recursionDepth>cMaxRecursionDepthSeen) {
				cMaxRecursionDepthSeen = recursionDepth;
				PluginLog.logInfo("Maximum recursion depth: " + recursionDepth + " " + visitor);
			}
			
			if (STACK_PROTECTION && recursionDepth<MAX_RECURSION_DEPTH) {
				return doAccept(visitor,child);
			} else {
				visitor.setStackOverflow();
				// stack overflow likely
				PluginLog.logError("Maximum recursion depth exceeded " + visitor);
				return true;
			}
		} finally {
			int current = visitor.unBumpRecursionDepth();
			assert Utils.invariant(current+1==recursionDepth);
		}
	}
	
	// Maps the scanner's token id to one of the NODE_TYPE_* kinds.
	public static int getTokenNodeType(Token token) {
		int type;
		switch (token.getTokenId()) {
		case Scanner.TokenIDWhitespace:
			type = NODE_TYPE_WHITESPACE;
			break;
		case Scanner.TokenIDBracketedComment:
		case Scanner.TokenIDSingleLineComment:
			type = NODE_TYPE_COMMENT;
			break;
		case Scanner.TokenIDEnd:
			type = NODE_TYPE_END;
			break;
		default:
			type = NODE_TYPE_OTHER;
			break;
		}
		return type;
	}
	
	public final int getFlags() {
		return iFlags;
	}
}
