/*
 * Turns a Scanner into a stream of Token objects, one per getNext call. Each call advances the
 * scanner, strips the flag bits from the raw type to choose a case, and then reads the token's
 * start position, length, name and text from the scanner. It builds the Token with a factory
 * suited to its kind, stores it in the token field and returns it. isStrict is taken straight from
 * the scanner.
 */
package se.melnenex.sicstus.scanner;

import se.melnenex.sicstus.utils.Utils;

public class TokenStream extends AbstractTokenStream
{
    /**
     * Every length, name and text query in getNext reads the scanner's current token, so these
     * queries must follow getToken within the same call.
     */
    Scanner scanner;
    /**
     * Null until the first getNext call; after that it holds the token most recently built and
     * returned.
     */
    Token token; // lookahead token

    public TokenStream(Scanner scanner)
    {
        super();
        assert scanner != null;
        this.scanner = scanner;
        this.token = null;
    }
    
    @Override
    public Token getNext()
    {
        // Advances the scanner by one token; every later scanner query in this call refers to that
        // token.
        int rawTokentype = this.scanner.getToken();
        // The bits in Scanner.TokenBitsMask are flags on top of the type number; they are stripped for the
        // switch but kept in rawTokentype, which every Token is built from, so the flags travel
        // with the token.
        int tokentypeNoflags = rawTokentype & Scanner.TokenIDMask;
        // The start position is read once here and passed unchanged to every factory below.
        int modelPosition = this.scanner.getTokenStartModelPosition();
        switch (tokentypeNoflags)
        {
        // Single-character punctuation: the assertion requires length 1, and these dedicated
        // factories take only the raw type and position.
        case Scanner.TokenIDComma:
            assert scanner.getTokenLength() == 1;
            this.token =
                Token.makeCommaToken(rawTokentype, modelPosition);
            break;
        case Scanner.TokenIDOpen:
            assert scanner.getTokenLength() == 1;
            this.token =
                Token.makeOpenToken(rawTokentype, modelPosition);
            break;
        case Scanner.TokenIDOpenCT:
            assert scanner.getTokenLength() == 1;
            this.token =
                Token.makeOpenCTToken(rawTokentype, modelPosition);
            break;
        case Scanner.TokenIDClose:
            assert scanner.getTokenLength() == 1;
            this.token =
                Token.makeCloseToken(rawTokentype, modelPosition);
            break;
        case Scanner.TokenIDOpenList:
            assert scanner.getTokenLength() == 1;
            this.token =
                Token.makeOpenListToken(rawTokentype, modelPosition);
            break;
        case Scanner.TokenIDCloseList:
            assert scanner.getTokenLength() == 1;
            this.token =
                Token.makeCloseListToken(rawTokentype, modelPosition);
            break;
        case Scanner.TokenIDSyntaxError:
            {
                // For syntax-error tokens the assertion admits a length of zero.
                int length = this.scanner.getTokenLength();
                assert length >= 0;
                this.token =
                    Token.makeToken(rawTokentype,
                                    modelPosition,
                                    length,
                                    this.scanner.getTokenName(tokentypeNoflags),
                                    this.scanner.getTokenText(tokentypeNoflags));
            }
            break;
        case Scanner.TokenIDCharacterCodeConstant:
            {
                // The length is the distance from the token start to the scanner's current
                // position, not getTokenLength; for example, a start of 10 and a current position
                // of 13 give 3.
                int length = this.scanner.getCurrentModelPosition() - modelPosition;
                assert length >= 0;
                // This is the decoded value of the quoted character, passed to the factory as the
                // token's character code.
                int charCode = this.scanner.getSingleQuotedCharacter();
                // A negative code means no valid character could be decoded; the assert expects
                // the scanner to have set Scanner.TokenRecoveredBit on such a token.
                if (charCode < 0)
                {
                    // Invalid character code: substitute with U+FFFD.
                    assert (rawTokentype & Scanner.TokenRecoveredBit) != 0;
                    charCode = 0xFFFD;
                }
                this.token =
                    Token.makeCharConstantToken(rawTokentype,
                                                modelPosition,
                                                length,
                                                this.scanner.getTokenName(tokentypeNoflags),
                                                this.scanner.getTokenText(tokentypeNoflags),
                                                charCode);
            }
            break;
        case Scanner.TokenIDEnd:
            // An END token is either one character long or implied by the scanner, in which case
            // its length is not checked.
            assert Utils.invariant(scanner.getTokenLength() == 1
                                   || scanner.isImpliedEND());
            this.token =
                Token.makeEndToken(rawTokentype, modelPosition);
            break;
        // These are also one-character tokens, but they go through the generic factory with the
        // length given explicitly.
        case Scanner.TokenIDCloseListCT:
        case Scanner.TokenIDHTSep:
        case Scanner.TokenIDOpenCurly:
        case Scanner.TokenIDCloseCurly:
        case Scanner.TokenIDCloseCurlyCT:
            assert scanner.getTokenLength() == 1;
            this.token =
                Token.makeToken(rawTokentype,
                                modelPosition,
                                this.scanner.getTokenLength(),
                                this.scanner.getTokenName(tokentypeNoflags),
                                this.scanner.getTokenText(tokentypeNoflags));
            break;
        // Variable-length tokens: the scanner's length is used with no assertion on it.
        case Scanner.TokenIDHexadecimalIntegerConstant:
        case Scanner.TokenIDNameCT:
        case Scanner.TokenIDOctalIntegerConstant:
        case Scanner.TokenIDDecimalIntegerConstant:
        case Scanner.TokenIDBinaryIntegerConstant:
        case Scanner.TokenIDVar:
        case Scanner.TokenIDQuotedNameCT:
        case Scanner.TokenIDName:
        case Scanner.TokenIDFloatNumber:
        case Scanner.TokenIDDoubleQuotedList:
        case Scanner.TokenIDQuotedName:
            this.token =
                Token.makeToken(rawTokentype,
                                modelPosition,
                                this.scanner.getTokenLength(),
                                this.scanner.getTokenName(tokentypeNoflags),
                                this.scanner.getTokenText(tokentypeNoflags));
            break;
        case Scanner.TokenIDWhitespace:
            {
                int length = this.scanner.getTokenLength();
                assert length >= 0;
                this.token =
                    Token.makeToken(rawTokentype,
                                    modelPosition,
                                    length,
                                    this.scanner.getTokenName(tokentypeNoflags),
                                    this.scanner.getTokenText(tokentypeNoflags));
            }
            break;
        case Scanner.TokenIDBracketedComment:
        case Scanner.TokenIDSingleLineComment:
            {
                int length = this.scanner.getTokenLength();
                assert length >= 0;
                this.token =
                    Token.makeToken(rawTokentype,
                                    modelPosition,
                                    length,
                                    this.scanner.getTokenName(tokentypeNoflags),
                                    this.scanner.getTokenText(tokentypeNoflags));
            }
            break;
        case Scanner.TokenIDEOF:
            // End of input is built with zero length and no name or text.
            this.token =
                Token.makeToken(rawTokentype,
                                modelPosition,
                                0, // Length
                                null, // Name
                                null); // Text
            break;
        default:
            // Any type id not listed above trips this assertion.
            assert false;
            break;
        }
        assert this.token != null;
        return this.token;
    }
    
    @Override
    public boolean isStrict() { return this.scanner.isStrict(); }
}
