package se.melnenex.sicstus.scanner;

import se.melnenex.sicstus.utils.Utils;

/**
 * Adapts a Scanner to the token stream interface, building one Token per call from the scanner's
 * current token type, start position, length, name and text.
 */
public class TokenStream extends AbstractTokenStream
{
    Scanner scanner;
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
        // Each call consumes one scanner token and replaces the lookahead; the previously returned
        // Token is not kept here.
        int rawTokentype = this.scanner.getToken();
        // The bits in 0xf0000 are flags on top of the type number; they are stripped for the
        // switch but kept in rawTokentype, which every Token is built from, so the flags travel
        // with the token.
        int tokentypeNoflags = rawTokentype & ~0xf0000;
        int modelPosition = this.scanner.getTokenStartModelPosition();
        switch (tokentypeNoflags)
        {
        case 11: // SCANNER_TOKEN_COMMA
            assert scanner.getTokenLength() == 1;
            this.token =
                Token.makeCommaToken(rawTokentype, modelPosition);
            break;
        case 19: // SCANNER_TOKEN_OPEN
            assert scanner.getTokenLength() == 1;
            this.token =
                Token.makeOpenToken(rawTokentype, modelPosition);
            break;
        case 20: // SCANNER_TOKEN_OPEN_CT
            assert scanner.getTokenLength() == 1;
            this.token =
                Token.makeOpenCTToken(rawTokentype, modelPosition);
            break;
        case 21: // SCANNER_TOKEN_CLOSE
            assert scanner.getTokenLength() == 1;
            this.token =
                Token.makeCloseToken(rawTokentype, modelPosition);
            break;
        case 16: // SCANNER_TOKEN_OPEN_LIST
            assert scanner.getTokenLength() == 1;
            this.token =
                Token.makeOpenListToken(rawTokentype, modelPosition);
            break;
        case 17: // SCANNER_TOKEN_CLOSE_LIST
            assert scanner.getTokenLength() == 1;
            this.token =
                Token.makeCloseListToken(rawTokentype, modelPosition);
            break;
        case 2: // SCANNER_TOKEN_SYMBOL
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
        case 7: // SCANNER_TOKEN_CHARACTER_CONSTANT
            {
                // Length is measured from the token start to the scanner's current position rather
                // than taken from getTokenLength.
                int length = this.scanner.getCurrentModelPosition() - modelPosition;
                assert length >= 0;
                int charCode = this.scanner.getSingleQuotedCharacter();
                // A negative code means no valid character could be decoded; the assert expects
                // the scanner to have set flag 0x10000 on such a token.
                if (charCode < 0)
                {
                    // Invalid character code: substitute with U+FFFD.
                    assert (rawTokentype & 0x10000) != 0;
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
        case 29: // SCANNER_TOKEN_END
            // An END token is either one character long or implied by the scanner with no such
            // character in the source.
            assert Utils.invariant(scanner.getTokenLength() == 1
                                   || scanner.isImpliedEND());
            this.token =
                Token.makeEndToken(rawTokentype, modelPosition);
            break;
        case 18: // SCANNER_TOKEN_ILLEGAL
        case 12: // SCANNER_TOKEN_FULLSTOP
        case 13: // SCANNER_TOKEN_RBRACK
        case 14: // SCANNER_TOKEN_LBRACE
        case 15: // SCANNER_TOKEN_RBRACE
            assert scanner.getTokenLength() == 1;
            this.token =
                Token.makeToken(rawTokentype,
                                modelPosition,
                                this.scanner.getTokenLength(),
                                this.scanner.getTokenName(tokentypeNoflags),
                                this.scanner.getTokenText(tokentypeNoflags));
            break;
        case 6: // SCANNER_TOKEN_STRING
        case 10: // SCANNER_TOKEN_VBAR
        case 5: // SCANNER_TOKEN_LBRACK
        case 3: // SCANNER_TOKEN_LAYOUT
        case 4: // SCANNER_TOKEN_UPPER
        case 25: // SCANNER_TOKEN_PICTURE
        case 24: // SCANNER_TOKEN_BRACKETED_COMMENT
        case 9: // SCANNER_TOKEN_END_OF_LINE_COMMENT
        case 8: // SCANNER_TOKEN_LOWER
        case 22: // SCANNER_TOKEN_ERROR
        case 23: // SCANNER_TOKEN_BYTES
            this.token =
                Token.makeToken(rawTokentype,
                                modelPosition,
                                this.scanner.getTokenLength(),
                                this.scanner.getTokenName(tokentypeNoflags),
                                this.scanner.getTokenText(tokentypeNoflags));
            break;
        case 26: // SCANNER_TOKEN_BACK_QUOTED_STRING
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
        case 27: // SCANNER_TOKEN_DQ_CODES
        case 28: // SCANNER_TOKEN_DQ_CHARS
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
        // End of input carries zero length and null name and text, so consumers must not assume
        // non-null text.
        case 1: // SCANNER_TOKEN_EOF
            this.token =
                Token.makeToken(rawTokentype,
                                modelPosition,
                                0, // Length
                                null, // Name
                                null); // Text
            break;
        // Every type the scanner can return is listed above; any other value leaves the previous
        // lookahead in place when assertions are off.
        default:
            assert false;
            break;
        }
        assert this.token != null;
        return this.token;
    }
    
    @Override
    public boolean isStrict() { return this.scanner.isStrict(); }
}
