/*
 * Models the tokens of scanned source text as Eclipse IRegion values, each an offset and a length
 * plus a token id, text and name. The public static factories pick the most compact class for each
 * token: a per-id SimpleNameToken subclass when the text is just the name's string, a fixed
 * single-character class for punctuation, or a FullToken that stores every field. The raw token
 * type packs the id and a recovered flag, and each factory either decodes it into a class choice
 * or keeps it. The with... methods wrap an existing token so that parser-side overrides (forced
 * operator, non-atom, non-CT) layer over it without changing it. The static counters are bumped
 * only inside assert statements, so they tally allocations only when assertions are enabled.
 */
package se.melnenex.sicstus.scanner;

import org.eclipse.jface.text.IRegion;

import se.melnenex.sicstus.core.IError;
import se.melnenex.sicstus.utils.Utils;

/**
 * The constructor is private, so every token comes from the static factories or the with...
 * wrapper methods, and every subclass is nested in this class.
 */
public abstract class Token implements IRegion
{

   /**
    * None of these counters is read in this class; each is incremented through perform inside an
    * assert, so it stays at zero unless assertions are enabled.
    */
   private static int countTokenIDName;

   private static int countTokenIDNameCT;

   private static int countTokenIDWhitespace;

   private static int countTokenIDVar;

   private static int countTokenIDDecimalIntegerConstant;

   private static int countTokenIDFloatNumber;

   private static int countTokenIDSingleLineComment;

   private static int countTokenIDHTSep;

   private static int countTokenIDOpenCurly;

   private static int countTokenIDCloseCurly;

   private static int countTokenIDBracketedComment;

   private static int countTokenIDHexadecimalIntegerConstant;

   private static int countTokenIDBinaryIntegerConstant;

   private static int countTokenIDOctalIntegerConstant;

   private static int countTokenIDCloseCurlyCT;

   /**
    * Counts ids that reach the default branch of the compact path in makeToken.
    */
   private static int countTokenIDOther;

   private static int countTokenIDClose;

   /**
    * Incremented in the FullToken constructor, so it also counts CharConstantToken and ErrorToken
    * instances, since both extend FullToken.
    */
   private static int countFullToken;

   /**
    * Start of the token in the document; final, and WrappedToken copies it from the wrapped token
    * when it is built.
    */
   private final int offset;

   /**
    * LF and CR are what isEOL and hasEOL test for.
    */
   private static final char LF = '\n';
   
   private static final char CR = '\r';

   /**
    * A FullToken that also carries an integer value; it is built only through
    * makeCharConstantToken.
    */
   public static class CharConstantToken extends FullToken
   {

      private final int value;

      private CharConstantToken(int rawTokentype, int offset, int length, IName name, String text, int value)
      {
         super(rawTokentype, offset, length, name, text);
         assert value >= 0;
         this.value = value;
      }

      public int getValue()
      {
         return this.value;
      }

      boolean hasError()
      {
         // Any negative value counts as an error; Scanner.CONSTANT_SYNTAX_ERROR_OVERFLOW is the particular error that hasOverflow
         // reports.
         if (this.value < 0) return true;
         return false;
      }

      boolean hasOverflow()
      {
         // Exact match on the overflow constant, so other negative error values give false here
         // while hasError still gives true.
         if (this.value == Scanner.CONSTANT_SYNTAX_ERROR_OVERFLOW) return true;
         return false;
      }

   }

   /**
    * Stores the raw type, length, name and text verbatim; makeToken uses it when the compact form
    * does not fit and for negative sentinel types, and CharConstantToken and ErrorToken build on
    * it.
    */
   private static class FullToken extends Token
   {

      private final int rawTokentype;

      private final int length;

      private final IName name;

      private final String text;

      private FullToken(int rawTokentype, int offset, int length, IName name, String text)
      {
         super(offset);
         // perform always returns true, so this assert never fails; it exists only so the counter
         // increments when assertions are on.
         assert perform(Token.countFullToken++);
         this.rawTokentype = rawTokentype;
         this.length = length;
         this.name = name;
         this.text = text;
         // TokenIDClose is only expected here when the raw type carries the recovered flag; an ordinary
         // TokenIDClose is expected to come from makeCloseToken.
         assert Utils.expect(Token.getTokenId(rawTokentype) != Scanner.TokenIDClose || Token.isRecovered(rawTokentype));
      }

      public int getLength()
      {
         return this.length;
      }

      public IName getName()
      {
         return this.name;
      }

      public String getText()
      {
         return this.text;
      }

      public int getTokenId()
      {
         // Decodes the stored raw type on each call instead of caching the id.
         return Token.getTokenId(this.rawTokentype);
      }

      public final boolean isRecovered()
      {
         // Negative raw types are never reported as recovered; they are kept as whole ids, not
         // flagged types, so their bits are not tested against the recovered flag.
         return this.rawTokentype < 0 ? false : Token.isRecovered(this.rawTokentype);
      }
   }

   /**
    * Keeps only the offset and the name and derives the text and length from the name's string,
    * which is why makeToken uses it only when the text equals that string.
    */
   private abstract static class SimpleNameToken extends Token
   {

      private final IName name;

      private SimpleNameToken(int offset, IName name)
      {
         super(offset);
         // A null name or name string would break getText and getLength later, so it is rejected
         // here under assertions.
         assert name != null && name.getString() != null;
         this.name = name;
      }

      public int getLength()
      {
         // For a name whose string is "foo", the length is 3, recomputed on each call.
         return getText().length();
      }

      public IName getName()
      {
         return this.name;
      }

      public String getText()
      {
         return getName().getString();
      }

      public abstract int getTokenId();

      public boolean isRecovered()
      {
         return false;
      }

      /**
       * Each per-id subclass fixes its token id in code and its Recovered subclass fixes
       * isRecovered to true, so none of them stores the raw type.
       */
      private static class TokenIDName extends SimpleNameToken
      {
         private TokenIDName(int offset, IName name)
         {
            super(offset, name);
         }

         public final int getTokenId()
         {
            return Scanner.TokenIDName;
         }

         private static class Recovered extends TokenIDName
         {
            private Recovered(int offset, IName name)
            {
               super(offset, name);
            }

            public final boolean isRecovered()
            {
               return true;
            }
         }
      }

      private static class TokenIDNameCT extends SimpleNameToken
      {
         private TokenIDNameCT(int offset, IName name)
         {
            super(offset, name);
         }

         public final int getTokenId()
         {
            return Scanner.TokenIDNameCT;
         }

         private static class Recovered extends TokenIDNameCT
         {
            private Recovered(int offset, IName name)
            {
               super(offset, name);
            }

            public final boolean isRecovered()
            {
               return true;
            }
         }
      }

      private static class TokenIDWhitespace extends SimpleNameToken
      {
         private TokenIDWhitespace(int offset, IName name)
         {
            super(offset, name);
         }

         public final int getTokenId()
         {
            return Scanner.TokenIDWhitespace;
         }

         private static class Recovered extends TokenIDWhitespace
         {
            private Recovered(int offset, IName name)
            {
               super(offset, name);
            }

            public final boolean isRecovered()
            {
               return true;
            }
         }
      }

      private static class TokenIDVar extends SimpleNameToken
      {
         private TokenIDVar(int offset, IName name)
         {
            super(offset, name);
         }

         public final int getTokenId()
         {
            return Scanner.TokenIDVar;
         }

         private static class Recovered extends TokenIDVar
         {
            private Recovered(int offset, IName name)
            {
               super(offset, name);
            }

            public final boolean isRecovered()
            {
               return true;
            }
         }
      }

      private static class TokenIDDecimalIntegerConstant extends SimpleNameToken
      {
         private TokenIDDecimalIntegerConstant(int offset, IName name)
         {
            super(offset, name);
         }

         public final int getTokenId()
         {
            return Scanner.TokenIDDecimalIntegerConstant;
         }

         private static class Recovered extends TokenIDDecimalIntegerConstant
         {
            private Recovered(int offset, IName name)
            {
               super(offset, name);
            }

            public final boolean isRecovered()
            {
               return true;
            }
         }
      }

      private static class TokenIDFloatNumber extends SimpleNameToken
      {
         private TokenIDFloatNumber(int offset, IName name)
         {
            super(offset, name);
         }

         public final int getTokenId()
         {
            return Scanner.TokenIDFloatNumber;
         }

         private static class Recovered extends TokenIDFloatNumber
         {
            private Recovered(int offset, IName name)
            {
               super(offset, name);
            }

            public final boolean isRecovered()
            {
               return true;
            }
         }
      }

      private static class TokenIDSingleLineComment extends SimpleNameToken
      {
         private TokenIDSingleLineComment(int offset, IName name)
         {
            super(offset, name);
         }

         public final int getTokenId()
         {
            return Scanner.TokenIDSingleLineComment;
         }

         private static class Recovered extends TokenIDSingleLineComment
         {
            private Recovered(int offset, IName name)
            {
               super(offset, name);
            }

            public final boolean isRecovered()
            {
               return true;
            }
         }
      }
   }

   /**
    * Used for ids that pass the compact check in makeToken but have no dedicated subclass; it
    * keeps the raw type so both the id and the recovered flag are decoded from it.
    */
   private static final class GenericSimpleNameToken extends SimpleNameToken
   {
      private final int rawTokentype;

      private GenericSimpleNameToken(int rawTokentype, int offset, IName name)
      {
         super(offset, name);
         this.rawTokentype = rawTokentype;
      }

      public final int getTokenId()
      {
         return Token.getTokenId(this.rawTokentype);
      }

      public final boolean isRecovered()
      {
         return Token.isRecovered(this.rawTokentype);
      }
   }

   /**
    * Punctuation tokens: the length is always 1 and the text comes from the fixed Name each
    * subclass returns, so only the offset is stored.
    */
   private abstract static class SingleCharToken extends Token
   {

      private SingleCharToken(int offset)
      {
         super(offset);
      }

      public int getLength()
      {
         return 1;
      }

      public String getText()
      {
         return getName().getString();
      }

      public boolean isRecovered()
      {
         return false;
      }
   }

   /**
    * Marks the wrapped token as not an atom and pins the operator the parser should use for it.
    */
   private static class ForcedNonAtomWrappedToken extends WrappedToken
   {
      private final Operator iOperator;

      private ForcedNonAtomWrappedToken(Token wrapped, Operator op)
      {
         super(wrapped);
         this.iOperator = op;
      }

      public boolean isForcedNotAtom()
      {
         return true;
      }

      public Operator getForcedOperator(Operator defaultOp)
      {
         // Ignores defaultOp and always returns the operator given at construction, which may be
         // null if the caller passed null.
         return iOperator;
      }

      @Override
      public String toString()
      {
         return "ForcedNonAtomWrappedToken{" + getWrapped() + ", operator=" + iOperator + "}";
      }

   }

   /**
    * The same forced operator and non-atom marking, and the CT ids are also reported as their
    * plain counterparts.
    */
   private static final class ForcedOperatorNonAtomNonCTWrappedToken extends ForcedNonAtomWrappedToken
   {

      private ForcedOperatorNonAtomNonCTWrappedToken(Token wrapped, Operator op)
      {
         super(wrapped, op);
      }

      // Maps CT token ids to their non-CT counterparts
      @Override
      public final int getTokenId()
      {
         int tokenId = super.getTokenId();
         switch (tokenId)
         {
            case Scanner.TokenIDNameCT:
            {
               return Scanner.TokenIDName;
            }
            case Scanner.TokenIDCloseCurlyCT:
            {
               return Scanner.TokenIDCloseCurly;
            }
            case Scanner.TokenIDCloseListCT:
            {
               return Scanner.TokenIDCloseList;
            }
            case Scanner.TokenIDQuotedNameCT:
            {
               return Scanner.TokenIDQuotedName;
            }
         }
         // Ids outside the four CT ones pass through unchanged; for example a wrapped TokenIDVar
         // still reports TokenIDVar.
         return tokenId;
      }

      @Override
      public final boolean isCT()
      {
         // Fixed to false rather than derived from the id as the base isCT does.
         return false;
      }

      @Override
      public String toString()
      {
         // getForcedOperator ignores its argument, so passing null still yields the stored
         // operator.
         return "ForcedOperatorNonAtomNonCTWrappedToken{" + getWrapped() + ", operator=" + getForcedOperator(null) + "}";
      }
   }

   /**
    * Marks the wrapped token as one that must not be read as an operator; every other query is
    * forwarded to it.
    */
   private static class ForcedNonOperatorWrappedToken extends WrappedToken
   {

      private ForcedNonOperatorWrappedToken(Token wrapped)
      {
         super(wrapped);
      }

      public boolean isForcedNonOperator()
      {
         return true;
      }

      @Override
      public String toString()
      {
         return "ForcedNonOperatorWrappedToken{" + getWrapped() + "}";
      }

   }

   private static final class ForcedNonOperatorNonCTWrappedToken extends ForcedNonOperatorWrappedToken
   {

      private ForcedNonOperatorNonCTWrappedToken(Token wrapped)
      {
         super(wrapped);
      }

      // Maps CT token ids to their non-CT counterparts
      @Override
      public final int getTokenId()
      {
         int tokenId = super.getTokenId();
         switch (tokenId)
         {
            case Scanner.TokenIDNameCT:
            {
               return Scanner.TokenIDName;
            }
            case Scanner.TokenIDCloseCurlyCT:
            {
               return Scanner.TokenIDCloseCurly;
            }
            case Scanner.TokenIDCloseListCT:
            {
               return Scanner.TokenIDCloseList;
            }
            case Scanner.TokenIDQuotedNameCT:
            {
               return Scanner.TokenIDQuotedName;
            }
         }
         return tokenId;
      }

      @Override
      public final boolean isCT()
      {
         return false;
      }

      @Override
      public String toString()
      {
         return "ForcedNonOperatorNonCTWrappedToken{" + getWrapped() + "}";
      }
   }

   /**
    * Each call allocates a new wrapper around this token and leaves this token unchanged; wrapping
    * a wrapper nests them, and getWrapped peels one level only.
    */
   Token withForcedNonAtom(Operator op)
   {
      return new ForcedNonAtomWrappedToken(this, op);
   }

   Token withForcedOperatorNonAtomNonCT(Operator op)
   {
      return new ForcedOperatorNonAtomNonCTWrappedToken(this, op);
   }

   Token withForceNonOperator()
   {
      return new ForcedNonOperatorWrappedToken(this);
   }

   Token withForceNonOperatorNonCT()
   {
      return new ForcedNonOperatorNonCTWrappedToken(this);
   }

   /**
    * Forwards getLength, getName, getText, getTokenId, isRecovered and isErrorToken to the wrapped
    * token, but not isForcedNotAtom, isForcedNonOperator or getForcedOperator, so for those only
    * the outermost wrapper decides.
    */
   private abstract static class WrappedToken extends Token
   {

      private final Token iWrapped;

      private WrappedToken(Token wrapped)
      {
         // The offset is copied once, while the other values are read from the wrapped token on
         // each call.
         super(wrapped.getOffset());
         this.iWrapped = wrapped;
      }

      public Token getWrapped()
      {
         return this.iWrapped;
      }

      public int getLength()
      {
         return iWrapped.getLength();
      }

      public IName getName()
      {
         return iWrapped.getName();
      }

      public String getText()
      {
         return iWrapped.getText();
      }

      public int getTokenId()
      {
         return iWrapped.getTokenId();
      }

      public boolean isRecovered()
      {
         return iWrapped.isRecovered();
      }

      public boolean isErrorToken()
      {
         return iWrapped.isErrorToken();
      }

      @Override
      public String toString()
      {
         return "Wrapped{" + iWrapped.toString() + "}";
      }

   }

   /**
    * Pairs a token with an error; it copies the token's region and text so it spans the same text
    * and keeps the given token reachable through getToken.
    */
   static class ErrorToken extends FullToken
   {
      private final Token token;

      private final IError error;

      public ErrorToken(Token token, IError error)
      {
         // The raw type here is a fixed value, so getTokenId on an error token is decoded from
         // that value rather than taken from the wrapped token.
         super(2, token.getOffset(), token.getLength(), token.getName(), token.getText());
         this.token = token;
         this.error = error;
      }

      public boolean isErrorToken()
      {
         return true;
      }

      public String toString()
      {
         return "ERR{" + getToken().toString() + "}";
      }

      public Token getToken()
      {
         return this.token;
      }

      public IError getError()
      {
         return this.error;
      }
   }

   /**
    * Always true, so an assert that calls it can run a counter increment as a side effect without
    * ever failing.
    */
   private static boolean perform(@SuppressWarnings("unused") int ignore)
   {
      return true;
   }

   private Token(int offset)
   {
      this.offset = offset;
   }

   /**
    * Builds a token with no region or text, offset and length both -1, for negative raw types
    * only; its getTokenId returns the raw value unchanged and isRecovered is false.
    */
   public static Token makeToken(int rawTokentype)
   {
      assert rawTokentype < 0;
      return new FullToken(rawTokentype, -1, -1, null, null);
   }

   /**
    * Picks the representation: the compact path needs a non-null name and text, text equal to the
    * name's string and a length equal to the text length; otherwise every field is stored in a
    * FullToken.
    */
   public static Token makeToken(int rawTokentype, int offset, int length, IName name, String text)
   {

      // For example name "foo", text "foo" and length 3 passes, while the same name with text "fo"
      // or length 5 falls through to FullToken.
      if (name != null && text != null && text.equals(name.getString()) && length == text.length())
      {
         int tokenId = getTokenId(rawTokentype);
         switch (tokenId)
         {
            case Scanner.TokenIDDecimalIntegerConstant:
            {
               assert perform(countTokenIDDecimalIntegerConstant++);
               if (isRecovered(rawTokentype)) return new SimpleNameToken.TokenIDDecimalIntegerConstant.Recovered(offset,
                     name);
               return new SimpleNameToken.TokenIDDecimalIntegerConstant(offset, name);
            }
            case Scanner.TokenIDName:
            {
               assert perform(countTokenIDName++ );
               if (isRecovered(rawTokentype)) return new SimpleNameToken.TokenIDName.Recovered(offset, name);
               return new SimpleNameToken.TokenIDName(offset, name);
            }
            case Scanner.TokenIDNameCT:
            {
               assert perform(countTokenIDNameCT++ );
               if (isRecovered(rawTokentype)) return new SimpleNameToken.TokenIDNameCT.Recovered(offset, name);
               return new SimpleNameToken.TokenIDNameCT(offset, name);
            }
            case Scanner.TokenIDVar:
            {
               assert perform(countTokenIDVar++ );
               if (isRecovered(rawTokentype)) return new SimpleNameToken.TokenIDVar.Recovered(offset, name);
               return new SimpleNameToken.TokenIDVar(offset, name);
            }
            case Scanner.TokenIDWhitespace:
            {
               assert perform(countTokenIDWhitespace++ );
               if (isRecovered(rawTokentype)) return new SimpleNameToken.TokenIDWhitespace.Recovered(offset, name);
               return new SimpleNameToken.TokenIDWhitespace(offset, name);
            }
            case Scanner.TokenIDFloatNumber:
            {
               assert perform(countTokenIDFloatNumber++ );
               if (isRecovered(rawTokentype)) return new SimpleNameToken.TokenIDFloatNumber.Recovered(offset, name);
               return new SimpleNameToken.TokenIDFloatNumber(offset, name);
            }
            case Scanner.TokenIDSingleLineComment:
            {
               assert perform(countTokenIDSingleLineComment++ );
               if (isRecovered(rawTokentype)) return new SimpleNameToken.TokenIDSingleLineComment.Recovered(offset,
                     name);
               return new SimpleNameToken.TokenIDSingleLineComment(offset, name);
            }
            // The ids from here to the default are counted but have no dedicated class, so they
            // break out of the switch and end up in GenericSimpleNameToken.
            case Scanner.TokenIDBracketedComment:
            {
               assert perform(countTokenIDBracketedComment++ );
               break;
            }
            case Scanner.TokenIDCloseCurly:
            {
               assert perform(countTokenIDCloseCurly++ );
               break;
            }
            case Scanner.TokenIDCloseCurlyCT:
            {
               assert perform(countTokenIDCloseCurlyCT++ );
               break;
            }
            case Scanner.TokenIDOpenCurly:
            {
               assert perform(countTokenIDOpenCurly++ );
               break;
            }
            case Scanner.TokenIDHTSep:
            {
               assert perform(countTokenIDHTSep++ );
               break;
            }
            case Scanner.TokenIDHexadecimalIntegerConstant:
            {
               assert perform(countTokenIDHexadecimalIntegerConstant++ );
               break;
            }
            case Scanner.TokenIDBinaryIntegerConstant:
            {
               assert perform(countTokenIDBinaryIntegerConstant++ );
               break;
            }
            case Scanner.TokenIDOctalIntegerConstant:
            {
               assert perform(countTokenIDOctalIntegerConstant++ );
               break;
            }
            case Scanner.TokenIDClose:
            {
               assert perform(countTokenIDClose++ );
               break;
            }
            default:
            {
               assert perform(countTokenIDOther++ );
               break;
            }
         }
         // The raw type is passed through whole, so the id and the recovered flag are decoded
         // later by GenericSimpleNameToken.
         return new GenericSimpleNameToken(rawTokentype, offset, name);
      }
      // Also reached for a null name or null text, which the compact classes could not represent.
      return new FullToken(rawTokentype, offset, length, name, text);
   }

   private static class CommaToken extends SingleCharToken
   {

      private CommaToken(int offset)
      {
         super(offset);
      }

      public IName getName()
      {
         return Name.COMMA;
      }

      public int getTokenId()
      {
         return Scanner.TokenIDComma;
      }

   }

   /**
    * The recovered variant is an anonymous subclass overriding isRecovered, so neither form stores
    * the raw type; the assert requires the raw type to decode to the comma id.
    */
   public static Token makeCommaToken(int rawTokentype, int offset)
   {
      assert getTokenId(rawTokentype) == Scanner.TokenIDComma;
      if (isRecovered(rawTokentype)) return new CommaToken(offset)
      {
         public boolean isRecovered()
         {
            return true;
         }
      };
      return new CommaToken(offset);
   }

   private static class OpenListToken extends SingleCharToken
   {

      private OpenListToken(int offset)
      {
         super(offset);
      }

      public IName getName()
      {
         return Name.OPEN_LIST;
      }

      public int getTokenId()
      {
         return Scanner.TokenIDOpenList;
      }

   }

   /**
    * Same pattern as makeCommaToken: the assert checks the decoded id and the recovered flag
    * selects the anonymous subclass.
    */
   public static Token makeOpenListToken(int rawTokentype, int offset)
   {
      assert getTokenId(rawTokentype) == Scanner.TokenIDOpenList;
      if (isRecovered(rawTokentype)) return new OpenListToken(offset)
      {
         public boolean isRecovered()
         {
            return true;
         }
      };
      return new OpenListToken(offset);
   }

   private static class CloseListToken extends SingleCharToken
   {

      private CloseListToken(int offset)
      {
         super(offset);
      }

      public IName getName()
      {
         return Name.CLOSE_LIST;
      }

      public int getTokenId()
      {
         return Scanner.TokenIDCloseList;
      }

   }

   public static Token makeCloseListToken(int rawTokentype, int offset)
   {
      assert getTokenId(rawTokentype) == Scanner.TokenIDCloseList;
      if (isRecovered(rawTokentype)) return new CloseListToken(offset)
      {
         public boolean isRecovered()
         {
            return true;
         }
      };
      return new CloseListToken(offset);
   }

   private static class OpenToken extends SingleCharToken
   {

      private OpenToken(int offset)
      {
         super(offset);
      }

      public IName getName()
      {
         return Name.OPEN_PARENTHESIS;
      }

      public int getTokenId()
      {
         return Scanner.TokenIDOpen;
      }

   }

   public static Token makeOpenToken(int rawTokentype, int offset)
   {
      assert getTokenId(rawTokentype) == Scanner.TokenIDOpen;
      if (isRecovered(rawTokentype)) return new OpenToken(offset)
      {
         public boolean isRecovered()
         {
            return true;
         }
      };
      return new OpenToken(offset);
   }

   /**
    * Shares its name with OpenToken; only the token id tells the two apart.
    */
   private static class OpenCTToken extends SingleCharToken
   {

      private OpenCTToken(int offset)
      {
         super(offset);

      }

      public IName getName()
      {
         return Name.OPEN_PARENTHESIS;
      }

      public int getTokenId()
      {
         return Scanner.TokenIDOpenCT;
      }

   }

   public static Token makeOpenCTToken(int rawTokentype, int offset)
   {
      assert getTokenId(rawTokentype) == Scanner.TokenIDOpenCT;
      if (isRecovered(rawTokentype)) return new OpenCTToken(offset)
      {
         public boolean isRecovered()
         {
            return true;
         }
      };
      return new OpenCTToken(offset);
   }

   private static class CloseToken extends SingleCharToken
   {

      private CloseToken(int offset)
      {
         super(offset);
      }

      public IName getName()
      {
         return Name.CLOSE_PARENTHESIS;
      }

      public int getTokenId()
      {
         return Scanner.TokenIDClose;
      }

   }

   /**
    * Close tokens made here keep a fixed id, which keeps them apart from the FullToken path whose
    * constructor asserts a TokenIDClose must carry the recovered flag.
    */
   public static Token makeCloseToken(int rawTokentype, int offset)
   {
      assert getTokenId(rawTokentype) == Scanner.TokenIDClose;
      if (isRecovered(rawTokentype)) return new CloseToken(offset)
      {
         public boolean isRecovered()
         {
            return true;
         }
      };
      return new CloseToken(offset);
   }

   private static class EndToken extends SingleCharToken
   {

      private EndToken(int offset)
      {
         super(offset);
      }

      public IName getName()
      {
         return Name.FULL_STOP;
      }

      public int getTokenId()
      {
         return Scanner.TokenIDEnd;
      }

   }

   public static Token makeEndToken(int rawTokentype, int offset)
   {
      assert getTokenId(rawTokentype) == Scanner.TokenIDEnd;
      if (isRecovered(rawTokentype)) return new EndToken(offset)
      {
         public boolean isRecovered()
         {
            return true;
         }
      };
      return new EndToken(offset);
   }

   /**
    * Tests only the recovered flag bit, so any other bits in the raw type do not affect the
    * result.
    */
   private static final boolean isRecovered(int rawTokentype)
   {
      if ((rawTokentype & Scanner.TokenRecoveredBit) != 0) return true;
      return false;
   }

   // Negative raw types are used as is; otherwise the flag bits are stripped
   private static final int getTokenId(int rawTokentype)
   {
      return rawTokentype < 0 ? rawTokentype : rawTokentype & Scanner.TokenIDMask;
   }

   public static Token makeErrorToken(Token token, IError error)
   {
      return new ErrorToken(token, error);
   }

   /**
    * The value is stored as given; hasError and hasOverflow read it later.
    */
   public static CharConstantToken makeCharConstantToken(int rawTokentype, int offset, int length,
                                                                     IName name, String text, int value)
   {
      return new CharConstantToken(rawTokentype, offset, length, name, text, value);
   }

   public abstract int getLength();

   /**
    * Offset 10 with length 3 gives 13, the first position after the token.
    */
   public final int getExclusiveEnd()
   {
      return getOffset() + getLength();
   }

   public final int getInclusiveEnd()
   {
      // Offset 10 with length 3 gives 12; a zero-length token at 10 also gives 10, because the
      // length is raised to at least 1.
      return getOffset() + Math.max(getLength(), 1) - 1;
   }

   public abstract IName getName();

   public final int getOffset()
   {
      return this.offset;
   }

   public abstract String getText();

   public String getFullText()
   {
      // TokenIDEOF always has empty full text. TokenIDDoubleQuotedList, TokenIDQuotedName and TokenIDQuotedNameCT get their quotes added back, so the
      // stored text is assumed to hold only the part between the quotes.
      switch (getTokenId())
      {
         case Scanner.TokenIDEOF:
         {
            return "";
         }
         case Scanner.TokenIDDoubleQuotedList:
         {
            return "\"" + getText() + "\"";
         }
         case Scanner.TokenIDQuotedName:
         case Scanner.TokenIDQuotedNameCT:
         {
            // For example a quoted name whose text is ab yields 'ab', two characters longer than
            // getText.
            return "'" + getText() + "'";
         }
      }
      return getText();
   }

   public abstract int getTokenId();

   public abstract boolean isRecovered();

   public boolean isErrorToken()
   {
      return false;
   }

   public boolean isCT()
   {
      // Uses getTokenId, so for a wrapper the wrapped id decides unless the wrapper overrides
      // isCT.
      return Scanner.isNameCTToken(getTokenId());
   }

   public boolean isComment()
   {
      int tokenId = getTokenId();
      if ((tokenId == Scanner.TokenIDSingleLineComment) || (tokenId == Scanner.TokenIDBracketedComment)) return true;
      return false;
   }

   public boolean isSingleLineComment()
   {
      if (getTokenId() == Scanner.TokenIDSingleLineComment) return true;
      return false;
   }

   public boolean isBracketedComment()
   {
      if (getTokenId() == Scanner.TokenIDBracketedComment) return true;
      return false;
   }

   public boolean isEOF()
   {
      if (getTokenId() == Scanner.TokenIDEOF) return true;
      return false;
   }

   // True for a whitespace token that is exactly one line break (LF or CR LF)
   public boolean isEOL()
   {
      // Only whitespace tokens can qualify; the assert expects non-empty text.
      if (isWhitespace())
      {
         String s = getText();
         assert Utils.invariant(!s.isEmpty());
         char c = s.charAt(0);
         if (c == LF) /*EOL*/
         {
            assert Utils.expect(s.length() == 1);
            // The expect asserts flag shapes such as "\n\n", but the check still returns false for
            // them when assertions are off.
            return (s.length() == 1);
         }
         if (c == CR) /*EOL*/
         {
            assert Utils.expect(s.length() == 2);
            // "\r\n" gives true; "\r" alone or "\r\r" gives false, and a run starting with a space
            // is false at once.
            return (s.length() == 2) && (s.charAt(1) == LF);
         }
      }
      return false;
   }
   
   public boolean hasEOL()
   {
      String s = getText();
      // Looks for LF or CR anywhere in the text, and null text, as on sentinel tokens from
      // makeToken(int), gives false.
      return s != null &&
          (s.indexOf(LF) >= 0 || s.indexOf(CR) >= 0);
   }

   public boolean isWhitespace()
   {
      if (getTokenId() == Scanner.TokenIDWhitespace) return true;
      return false;
   }

   /**
    * Layout means whitespace or either kind of comment (TokenIDWhitespace, TokenIDSingleLineComment and TokenIDBracketedComment).
    */
   public boolean isLayout()
   {
      if (isWhitespace() || isComment()) return true;
      return false;
   }

   public boolean isForcedNotAtom()
   {
      return false;
   }

   public boolean isForcedNonOperator()
   {
      return false;
   }

   public String toString()
   {
      // A recovered name token with text foo prints as the type string followed by " (recovered)"
      // and ":foo", all inside parentheses.
      return "(" + Scanner.tokenTypeString(this.getTokenId()) + (this.isRecovered() ? " (recovered)" : "") + ":" + this.getText() + ")";
   }

   /**
    * Unwrapped tokens have no forced operator and hand back whatever the caller passed as default.
    */
   public Operator getForcedOperator(Operator defaultOp)
   {
      return defaultOp;
   }

   /**
    * Non-wrapper tokens return themselves, so callers can call getWrapped without checking whether
    * a token is a wrapper.
    */
   public Token getWrapped()
   {
      return this;
   }

}
