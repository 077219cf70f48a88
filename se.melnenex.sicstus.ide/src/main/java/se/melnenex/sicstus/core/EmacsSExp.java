package se.melnenex.sicstus.core;

import java.math.BigInteger;
import java.util.ArrayList;

import org.eclipse.jface.text.IRegion;

import se.melnenex.sicstus.ui.utils.RegionUtils;
import se.melnenex.sicstus.utils.Utils;

/**
 * Holds the parser plus the static helpers it shares: stack push and pop, error reporting, and
 * layout skipping.
 */
class EmacsSExp {
  
  /**
   * An entry on the parse stack, either a Token or a finished SExp; the is/as pairs let the
   * reducer branch without instanceof checks.
   */
  private static interface PartialParse {
    
    boolean isToken();
    
    boolean isSExp();
    
    /**
     * Only valid if isToken()
     */
    Token asToken();
    
    /**
     * <p>Only valid if {@link #isSExp()}
     */
    SExp asSExp();
    
  }
  
  /**
   * One instance can be reused: each readNext call starts a fresh stack and continues from
   * getOffset, so successive calls return successive top-level values.
   */
  public static class ParseState {
    
    /**
     * Never part of a symbol.
     */
    private static final char NO_BREAK_SPACE = '\u00a0';
    
    private final CharSequence iInput;
    /**
     * Only LPar and Dot tokens are ever pushed here; a ')' is consumed at once by reducing.
     */
    private final ArrayList<PartialParse> iStack;
    private final int iFromIndex;
    /**
     * Index of the next character nextChar will read; parse methods move it back to unread a
     * terminator or to undo a failed attempt.
     */
    private int iOff;
    /**
     * No character at or past this index is read, even if the input is longer.
     */
    private final int iExlusiveLimit;
    
    /**
     * Nothing is read until readNext is called.
     */
    @SuppressWarnings("synthetic-access")
    public ParseState(final CharSequence input, final int fromIndex,
        final int exclusiveEnd) {
      iStack = new ArrayList<EmacsSExp.PartialParse>();
      iInput = input;
      iExlusiveLimit = exclusiveEnd;
      iFromIndex = fromIndex;
      iOff = iFromIndex;
    }
    
    /**
     * Reads up to the end of the input.
     */
    @SuppressWarnings("synthetic-access")
    public ParseState(final CharSequence input, final int fromIndex) {
      this(input, fromIndex, input.length());
    }
    
    /**
     * Performs one shift or reduce step; returns false only on a parse error, and returns true at
     * the end of input as well.
     */
    private boolean parseNext() {
      skipLayout();
      if (!isEOF()) {
        return processNext();
      }
      return true;
    }
    
    private boolean isEOF() {
      if (iOff >= iExlusiveLimit) {
        return true;
      }
      return false;
    }
    
    /**
     * After readNext this is just past the value read, before any trailing layout, which is where
     * the next readNext starts.
     */
    public int getOffset() {
      return iOff;
    }
    
    @SuppressWarnings("synthetic-access")
    private void skipLayout() {
      iOff = EmacsSExp.skipLayout(iInput, iOff, iExlusiveLimit);
    }
    
    /**
     * Consumes one character and dispatches on it: atoms are parsed and pushed, '(' and '.' become
     * tokens at iOff - 1 because nextChar has already advanced, and ')' reduces the stack.
     */
    private boolean processNext() {
      int c = nextChar();
      SExp sexp;
      switch (c) {
      case '-':
      case '+':
      case '0':
      case '1':
      case '2':
      case '3':
      case '4':
      case '5':
      case '6':
      case '7':
      case '8':
      case '9':
        // A leading digit or sign may still start a symbol such as 1+ or -, so a failed number
        // parse falls back to symbol parsing.
        sexp = parseNumber(c);
        if (sexp == null) {
          sexp = parseSymbol(c);
        }
        if (sexp != null) {
          push(iStack, sexp);
          break;
        }
        return parseError();
      case '#':
      case '\'':
      case '`':
      case '[':
      case ']':
        sexp = parseSymbol(c);
        if (sexp != null) {
          push(iStack, sexp);
          break;
        }
        return parseError();
  
      case '(':
        push(iStack, Token.lPar(iOff - 1));
        break;
  
      case ')': {
        final Token rPar;
        rPar = Token.rPar(iOff - 1);
        PartialParse e;
        // An unmatched ')' finds the stack empty and fails here.
        if ((e = pop(iStack)) == null) {
          return parseError();
        }
        if (e.isToken()) {
          final Token token = e.asToken();
          if (token.isLPar()) {
            // "()" becomes a located Nil spanning both parentheses.
            sexp = new Nil(token, rPar);
            push(iStack, sexp);
          } else {
            return parseError();
          }
        } else if (e.isSExp()) {
          // last is the final element; the entry beneath it decides whether this is a one-element,
          // dotted or longer list.
          SExp last = e.asSExp();
          if ((e = pop(iStack)) == null) {
            return parseError();
          }
          if (e.isToken()) {
            final Token token = e.asToken();
            final int lParOffset = token.getOffset();
            if (token.isLPar()) {
              // One-element list such as (a): the unlocated Nil is the tail and the region runs
              // from '(' through ')'.
              sexp = new Cons(last, new Nil(), lParOffset,
                  RegionUtils.exclusiveEnd(rPar) - lParOffset);
              push(iStack, sexp);
            } else if (token.isDot()) {
              // Dotted tail as in (a . b): the element before the dot becomes the car, and
              // reduceList collects any earlier elements.
              final PartialParse car = pop(iStack);
              if (car == null) {
                return parseError();
              } else if (car.isSExp()) {
                if (!reduceList(car.asSExp(), last, rPar)) {
                  return parseError();
                }
              } else {
                return parseError();
              }
            } else {
              return parseError();
            }
          } else if (e.isSExp()) {
            // Two or more elements with a nil tail: the last one is wrapped as a one-element list
            // covering only itself. For (a b c) the pops yield c and then b, giving reduceList(b,
            // (c)).
            sexp = e.asSExp();
            if (!reduceList(sexp,
                new Cons(last, new Nil(),
                    last.getOffset(), last.getLength()), rPar)) {
              return parseError();
            }
          } else {
            return parseError();
          }
        } else {
          return parseError();
        }
        break;
      }
      // Only a lone '.' reaches this case; in 1.5 or a.b the dot is a symbol character and is read
      // as part of the symbol.
      case '.':
        push(iStack, Token.dot(iOff - 1));
        break;
      case '"':
        sexp = parseString(c);
        if (sexp != null) {
          push(iStack, sexp);
        } else {
          return parseError();
        }
        break;
    
      default:
        sexp = parseSymbol(c);
        if (sexp != null) {
          push(iStack, sexp);
        } else {
          return parseError();
        }
        break;
      }
      return true;
    }
    
    /**
     * Pops elements until the matching '(', prepending each one to the list built so far. For (a b
     * c), called with car b and cdr (c), popping a makes cdr (b c) with region b..c. The '(' then
     * ends the loop, and the pushed (a b c) spans both parentheses. Inner conses cover only their
     * elements. A Dot or an empty stack before '(' is an error, so (a . b . c) fails.
     */
    @SuppressWarnings("synthetic-access")
    private boolean reduceList(final SExp firstCar, final SExp firstCdr,
        final Token rPar) {
      assert Utils.invariant(firstCar != null);
      assert Utils.invariant(firstCdr != null);
      SExp car;
      SExp cdr;
      int offset = -1;
      car = firstCar;
      cdr = firstCdr;
      while (true) {
        PartialParse token;
        if ((token = pop(iStack)) == null) {
          return parseError();
        }
        if (token.isToken()) {
          Token lpar;
          if ((lpar = token.asToken()).isLPar()) {
            offset = lpar.getOffset();
            break;
          }
          return parseError();
        } else if (token.isSExp()) {
          offset = car.getOffset();
          cdr = new Cons(car, cdr == null ? new Nil() : cdr,
              offset, RegionUtils.exclusiveEnd(cdr == null ? car : cdr) - offset);
          car = token.asSExp();
        } else {
          return parseError();
        }
      }
      final Cons cons;
      cons =
          new Cons(car, cdr == null ? new Nil() : cdr, offset,
              RegionUtils.exclusiveEnd(rPar) - offset);
      push(iStack, cons);
      return true;
    }
    
    /**
     * Reads up to the closing quote. \n and \t become newline and tab, a backslash before a
     * newline drops both, and any other escaped character is kept as itself.
     */
    private SExp parseString(int c) {
      final StringBuilder sb = new StringBuilder();
      final int savedOffset = iOff;
      c = nextChar();
      while (true) {
        create: {
          switch (c) {
          case -1:
            // Unterminated string, return what was read
          case '"':
            break create;
          case '\\':
            c = nextChar();
            if (c < 0) {
              break create;
            }
            switch (c) {
            case 'n':
              c = '\n';
              break;
            case 't':
              c = '\t';
              break;
            case '\n':
              c = nextChar();
              continue;
            }
            break;
          }
          sb.appendCodePoint(c);
          c = nextChar();
          continue;
        }
        // offset is the opening quote, and length runs through the closing quote or to the end if
        // unterminated. For example, the six characters "a\"b" give a"b with length 6.
        final int offset = savedOffset - 1;
        return new ELString(sb.toString(), offset, iOff - offset);
      }
    }
    
    /**
     * If no symbol characters were read, restores the offset and returns
     * null.
     * 
     * @param c the first character, already consumed
     */
    private SExp parseSymbol(int c) {
      // A backslash makes the next character literal even if it is a delimiter or whitespace.
      final StringBuilder sb = new StringBuilder();
      final int savedOffset = iOff;
      while (true) {
        creat: {
          switch (c) {
          case '\\':
            c = nextChar();
            if (c < 0) {
              break creat;
            }
            break;
          default:
            if (!isSymbolChar(c)) {
              break creat;
            }
            break;
          }
          sb.appendCodePoint(c);
          c = nextChar();
          continue;
        }
        // nextChar does not advance at the limit, so only a real terminator needs unreading.
        if (c == -1) {
          Utils.happens();
        } else {
          iOff -= 1;
        }
        if (sb.length() == 0) {
          iOff = savedOffset;
          return null;
        }
        // offset is the first character, which the caller already consumed.
        final int offset = savedOffset - 1;
        final int length = iOff - offset;
        assert Utils.expect(length == sb.length());
        return new Symbol(sb.toString(), offset, length);
      }
    }
    
    @SuppressWarnings("synthetic-access")
    private int nextChar() {
      int off = iOff;
      if (off < iExlusiveLimit) {
        ++iOff;
        return iInput.charAt(off);
      }
      return -1;
    }
    
    /**
     * 
     * @param c
     *        the first character, already consumed
     * @return the integer, or null if the text is not a number
     */
    @SuppressWarnings("synthetic-access")
    private SExp parseNumber(int c) {
      // saveOff is just past the first character, so a rollback lets parseSymbol re-read from
      // there with the same first character.
      int saveOff = iOff;
      // BigInteger keeps long literals from overflowing: "42" gives 0*10+4=4, then 4*10+2=42.
      BigInteger value = BigInteger.valueOf(0L);
      boolean negate = false;
      boolean foundDigit = negate;
      // A leading '-' or '+' sets the sign; the digits follow it.
      if (c == '-') {
        negate = true;
        c = nextChar();
      } else if (c == '+') {
        negate = false;
        c = nextChar();
      }
      for (;; c = nextChar()) {
        if ("0123456789".indexOf(c) != -1) {
          foundDigit = true;
          value = value.multiply(BigInteger.valueOf(10L));
          value = value.add(BigInteger.valueOf(c - '0'));
          continue;
        }
        // A sign without digits, or digits running into a symbol character as in 1+ or 12a, is not
        // a number. -1 is below ' ' and never counts as a symbol character, so end of input ends a
        // number cleanly.
        if (!foundDigit || isSymbolChar(c)) {
          // Not a number, roll back.
          iOff = saveOff;
          return null;
        }
        if (c == -1) {
          Utils.happens();
        } else {
          iOff -= 1;
        }
        break;
      }
      if (negate) {
        value = value.negate();
      }
      // For "-12 ", offset points at '-', the space is unread, and length is 3 with value -12.
      int offset = saveOff - 1;
      int length = iOff - offset;
      return new Integer(value, offset, length);
    }
    
    /**
     * Rejects everything at or below ' ', which includes control characters and -1, as well as the
     * listed delimiters and the no-break space.
     */
    private boolean isSymbolChar(final int c) {
      if (c <= ' ') {
        return false;
      }
      switch (c) {
      case '\"':
      case '(':
      case ')':
      case '\'':
      case ',':
      case '[':
      case ']':
      case '`':
      case ';':
      case NO_BREAK_SPACE:
      case '#':
        assert c < 128 || c == NO_BREAK_SPACE;
        return false;
      default:
        return true;
      }
    }
    
    /**
     * The bottom stack entry is the outermost value, since lists are folded into it as they close.
     */
    public SExp getParse() {
      if (hasParse()) {
        return iStack.get(0).asSExp();
      }
      return null;
    }
    
    public boolean hasParse() {
      if (iStack.size() >= 1 && iStack.get(0).isSExp()) {
        return true;
      }
      return false;
    }
    
    /**
     * Returns null on a parse error, or when the input ends without a complete value, as with an
     * unclosed '('.
     */
    public SExp readNext() {
      if (hasParse()) {
        iStack.clear();
      }
      while (true) {
        if (isEOF()) {
          return getParse();
        }
        if (!parseNext()) {
          assert Utils.unexpected();
          return null;
        }
        if (hasParse()) {
          return getParse();
        }
      }
    }
  }
  
  /**
   * Reads one value starting at fromIndex and discards the cursor.
   */
  public static SExp read(final CharSequence input, final int fromIndex) {
    final ParseState parseState = new ParseState(input, fromIndex);
    return parseState.readNext();
  }
  
  /**
   * Always returns false, so each failure site can write return parseError().
   */
  private static boolean parseError() {
    assert Utils.unexpected();
    return false;
  }
  
  /**
   * Returns null on an empty stack, which callers treat as unbalanced input.
   */
  private static PartialParse pop(final ArrayList<PartialParse> stack) {
    if (stack.size() > 0) {
      return stack.remove(stack.size() - 1);
    }
    return null;
  }
  
  @SuppressWarnings("synthetic-access")
  private static void push(final ArrayList<PartialParse> stack,
      final SExp sexp) {
    stack.add(sexp);
  }
  
  @SuppressWarnings("synthetic-access")
  private static void push(final ArrayList<PartialParse> stack,
      final Token token) {
    stack.add(token);
  }
  
  /**
   * Every character at or below ' ', control characters included, counts as whitespace.
   */
  private static int skipWhitespace(final CharSequence string,
      final int fromIndex,
      final int exclusiveLimit) {
    int i;
    for (i = fromIndex; i < exclusiveLimit; ++i) {
      final char c = string.charAt(i);
      if (c > ' ') {
        break;
      }
    }
    return i;
  }
  
  private static int skipLayout(final CharSequence string, int fromIndex,
      final int exclusiveLimit) {
    int i = fromIndex;
    char c;
    outer: while (i < exclusiveLimit) {
      // Skip whitespaces
      i = skipWhitespace(string, i, exclusiveLimit);
      if (i >= exclusiveLimit) {
        break;
      }
      c = string.charAt(i);
      if (c == ';') {
        // Need to find EOL to continue.
        i += 1;
        while (true) {
          if (i >= exclusiveLimit) {
            assert Utils.invariant(i==exclusiveLimit);
            assert Utils.unexpected();
            return i;
          }
          c = string.charAt(i);
          ++i;
          if (c == '\n') {
            break;
          }
        }
      } else if (c == '/' && i + 1 < exclusiveLimit
          && string.charAt(i + 1) == '*') {
        // C language style comments: /* ... */
        i += 2;
        // Need to end */ to continue.
        while (i + 1 < exclusiveLimit) {
          if (string.charAt(i) == '*' && string.charAt(i + 1) == '/') {
            i += 2;
            continue outer;
          }
          ++i;
        }
        assert Utils.unexpected();
        return exclusiveLimit;
      } else {
        break;
      }
    }
    return i;
  }
  
  /**
   * offset and length are both -1 for values that have no place in the text, such as the implicit
   * nil tail. The query methods default to false or null, and each subclass overrides the ones
   * that match it.
   */
  public static abstract class SExp
      implements
        IRegion,
        PartialParse {
    private final int iOffset;
    private final int iLength;
    
    SExp(int offset, int length) {
      // A located value must start at or after 0 and be non-empty.
      assert Utils.invariant(offset >= 0 || offset == -1 && length == -1);
      assert Utils.invariant(length > 0 || offset == -1 && length == -1);
      iOffset = offset;
      iLength = length;
    }
    
    SExp() {
      this(-1, -1);
    }
    
    public boolean isLocated() {
      if (iOffset >= 0 && iLength > 0) {
        return true;
      }
      return false;
    }
    
    public int getLength() {
      return iLength;
    }
    
    public int getOffset() {
      return iOffset;
    }
    
    public boolean isInteger() {
      return false;
    }
    
    public boolean isSymbol() {
      return false;
    }
    
    public boolean isString() {
      return false;
    }
    public boolean isNil() {
      return false;
    }
    
    public boolean isCons() {
      return false;
    }
    
    public BigInteger getInteger() {
      return null;
    }
    
    public String getSymbol() {
      return null;
    }
    
    public String getString() {
      return null;
    }

    /**
     * An S-Expression is never a parser token.
     * 
     * @return false
     */
    public boolean isToken() {
      return false;
    }
    
    /**
     * An S-Expression is always a complete parse.
     * 
     * @return true
     */
    public boolean isSExp() {
      return true;
    }
    
    /**
     * @return null unless isToken()
     */
    public Token asToken() {
      return null;
    }
    
    /**
     * @return this if isSExp(), null otherwise
     */
    public SExp asSExp() {
      return this;
    }

    @Override
    public abstract String toString();

    /**
     * Non-cons values answer null, which ends the CDR walk in Cons.toString.
     */
    public SExp getCAR() {
      return null;
    }
    
    public SExp getCDR() {
      return null;
    }
    
  }
  
  /**
   * A stack marker carrying only a one-character region; the text argument is not stored.
   */
  private static class Token implements IRegion, PartialParse {
    
    private final int iOffset;
    private final int iLength;
    
    public Token(final String text, final int offset, final int length) {
      this.iOffset = offset;
      this.iLength = length;
    }
    
    public static Token lPar(int offset) {
      return new LPar(offset);
    }
    
    public static Token rPar(int offset) {
      return new RPar(offset);
    }
    
    public static Token dot(int offset) {
      return new Dot(offset);
    }
    
    public boolean isLPar() {
      return false;
    }
    
    public boolean isRPar() {
      return false;
    }
    
    public boolean isDot() {
      return false;
    }
    
    @Override
    public int getLength() {
      return iLength;
    }
    
    @Override
    public int getOffset() {
      return iOffset;
    }
    
    static class LPar extends Token {
      public LPar(int offset) {
        super("(", offset, 1);
      }
      
      @Override
      public boolean isLPar() {
        return true;
      }
    }
    
    static class RPar extends Token {
      public RPar(int offset) {
        super(")", offset, 1);
      }
      
      @Override
      public boolean isRPar() {
        return true;
      }
    }
    
    static class Dot extends Token {
      public Dot(int offset) {
        super(".", offset, 1);
      }
      
      @Override
      public boolean isDot() {
        return true;
      }
    }
    
    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("Token [iOffset=");
      builder.append(iOffset);
      builder.append(", iLength=");
      builder.append(iLength);
      builder.append("]");
      return builder.toString();
    }

    /* (non-Javadoc)
     * @see se.melnenex.sicstus.core.EmacsSExp.PartialParse#isToken()
     */
    public boolean isToken() {
      return true;
    }

    /* (non-Javadoc)
     * @see se.melnenex.sicstus.core.EmacsSExp.PartialParse#isSExp()
     */
    public boolean isSExp() {
      return false;
    }

    /* (non-Javadoc)
     * @see se.melnenex.sicstus.core.EmacsSExp.PartialParse#asToken()
     */
    public Token asToken() {
      return this;
    }

    /* (non-Javadoc)
     * @see se.melnenex.sicstus.core.EmacsSExp.PartialParse#asSExp()
     */
    public SExp asSExp() {
      return null;
    }
    
  }
  
  /**
   * Within this file the name Integer refers to this class, shadowing java.lang.Integer.
   */
  static class Integer extends SExp {
    private final BigInteger iValue;
    
    public Integer(BigInteger value, int offset, int length) {
      super(offset, length);
      this.iValue = value;
    }
    
    @Override
    public BigInteger getInteger() {
      return iValue;
    }
    
    @Override
    public boolean isInteger() {
      return true;
    }
    
    @Override
    public String toString() {
      return String.valueOf(iValue);
    }
    
  }
  
  static class Symbol extends SExp {
    private final String iName;
    
    public Symbol(String name, int begin, int length) {
      super(begin, length);
      iName = name;
    }
    
    @Override
    public String getSymbol() {
      return iName;
    }
    
    @Override
    public boolean isSymbol() {
      return true;
    }

    /**
     * Any symbol named nil counts as nil, whether it was read from text or created as a Nil.
     */
    @Override
    public boolean isNil() {
      return "nil".equals(getSymbol());
    }
    
    @Override
    public String toString() {
      return String.valueOf(iName);
    }

  }
  
  static class ELString extends SExp {
    private final String iString;
    
    public ELString(String string, int offset, int length) {
      super(offset, length);
      iString = string;
    }
    
    @Override
    public String getString() {
      return iString;
    }
    
    @Override
    public boolean isString() {
      return true;
    }
    
    @Override
    public String toString() {
      return String.valueOf(iString);
    }
  }
  
  /**
   * The empty list, represented as a symbol named nil. The Token constructor spans from '('
   * through ')', and the no-argument one is unlocated and serves as a list tail.
   */
  static class Nil extends Symbol {
    private Nil(int offset, int length) {
      super("nil", offset, length);
    }
    
    public Nil(Token lPar, Token rPar) {
      this(lPar.getOffset(), RegionUtils.exclusiveEnd(rPar) - lPar.getOffset());
    }

    public Nil() {
      this(-1, -1);
    }
  }

  /**
   * One pair; car and cdr must both be non-null.
   */
  static class Cons extends SExp {
    private final SExp iCar;
    private final SExp iCdr;
    
    Cons(final SExp car, final SExp cdr, final int offset, final int length) {
      super(offset, length);
      assert Utils.invariant(car!=null);
      assert Utils.invariant(cdr!=null);
      this.iCar = car;
      this.iCdr = cdr;
    }
    
    @Override
    public SExp getCAR() {
      return iCar;
    }
    
    @Override
    public SExp getCDR() {
      return iCdr;
    }
    
    @Override
    public boolean isCons() {
      return true;
    }
    
    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append('(');
      SExp cdr = iCdr;
      // When the cdr is itself a Cons, elements are walked along the CDR chain, and a final tail
      // is shown after " . " only when it is not nil: (a b) and (a b . c).
      if (cdr != null && cdr.isCons()) {
        sb.append(String.valueOf(iCar));
        for (; cdr != null; cdr = cdr.getCDR()) {
          if (!cdr.isCons()) {
            break;
          }
          sb.append(" ");
          sb.append(String.valueOf(cdr.getCAR()));
        }
        if (cdr == null || !cdr.isNil()) {
          sb.append(" . ");
          sb.append(String.valueOf(cdr));
        }
        sb.append(')');
      } else {
        sb.append(String.valueOf(iCar));
        sb.append(" . ");
        sb.append(String.valueOf(cdr));
        sb.append(')');
      }
      return sb.toString();
    }
    
  }
}
