package se.melnenex.sicstus.editor;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IPredicateRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.RuleBasedPartitionScanner;
import org.eclipse.jface.text.rules.Token;

/**
 * Splits Prolog text into comment, quoted and code partitions for the partitioning
 * "se.melnenex.sicstus.prologpartitioner". Code is the default content type. Words and numbers
 * are consumed whole, so that a quote in a character code (0'a) or a radix number (16'ff) does
 * not start a quoted partition.
 */
public class PrologPartitionScanner extends RuleBasedPartitionScanner {

    public static final String PROLOG_LINE_COMMENT = "__prolog_line_comment"; //$NON-NLS-1$
    public static final String PROLOG_BLOCK_COMMENT = "__prolog_block_comment"; //$NON-NLS-1$
    public static final String PROLOG_QUOTED_ATOM = "__prolog_quoted_atom"; //$NON-NLS-1$
    public static final String PROLOG_STRING = "__prolog_string"; //$NON-NLS-1$
    public static final String PROLOG_BACK_QUOTED = "__prolog_back_quoted"; //$NON-NLS-1$

    private static final String[] PARTITION_TYPES = {
        PROLOG_LINE_COMMENT, PROLOG_BLOCK_COMMENT, PROLOG_QUOTED_ATOM, PROLOG_STRING, PROLOG_BACK_QUOTED
    };

    /**
     * Consumes a word or a number, including the quoted tail of 0'c and Radix'Digits, and
     * answers the default (code) content type.
     */
    private static final class CodeRule implements IPredicateRule {
        private final IToken iToken = new Token(null);

        @Override
        public IToken getSuccessToken() {
            return iToken;
        }

        @Override
        public IToken evaluate(ICharacterScanner scanner, boolean resume) {
            return evaluate(scanner);
        }

        @Override
        public IToken evaluate(ICharacterScanner scanner) {
            int c = scanner.read();
            if (c != ICharacterScanner.EOF && (Character.isLetter(c) || c == '_')) {
                do {
                    c = scanner.read();
                } while (c != ICharacterScanner.EOF && (Character.isLetterOrDigit(c) || c == '_'));
                scanner.unread();
                return iToken;
            }
            if (c == ICharacterScanner.EOF || !Character.isDigit(c)) {
                scanner.unread();
                return Token.UNDEFINED;
            }
            final boolean zero = (c == '0');
            int digits = 0;
            do {
                digits++;
                c = scanner.read();
            } while (c != ICharacterScanner.EOF && Character.isDigit(c));
            if (c != '\'') {
                scanner.unread();
                return iToken;
            }
            if (zero && digits == 1) {
                // 0'c: the character after the quote is the code, possibly escaped or doubled
                c = scanner.read();
                if (c == '\\') {
                    if (scanner.read() == ICharacterScanner.EOF) {
                        scanner.unread();
                    }
                } else if (c == '\'') {
                    if (scanner.read() != '\'') {
                        scanner.unread();
                    }
                } else if (c == ICharacterScanner.EOF) {
                    scanner.unread();
                }
                return iToken;
            }
            // Radix'Digits
            int n = 0;
            for (c = scanner.read(); c != ICharacterScanner.EOF && Character.isLetterOrDigit(c); c = scanner.read()) {
                n++;
            }
            scanner.unread();
            if (n == 0) {
                scanner.unread(); // leave the quote to the quoted atom rule
            }
            return iToken;
        }
    }

    public PrologPartitionScanner() {
        super();
        final IToken lineComment = new Token(PROLOG_LINE_COMMENT);
        final IToken blockComment = new Token(PROLOG_BLOCK_COMMENT);
        final IToken quotedAtom = new Token(PROLOG_QUOTED_ATOM);
        final IToken string = new Token(PROLOG_STRING);
        final IToken backQuoted = new Token(PROLOG_BACK_QUOTED);
        setPredicateRules(new IPredicateRule[] {
            new CodeRule(),
            new EndOfLineRule("%", lineComment), //$NON-NLS-1$
            new MultiLineRule("/*", "*/", blockComment, (char) 0, true), //$NON-NLS-1$ //$NON-NLS-2$
            new MultiLineRule("'", "'", quotedAtom, '\\', true), //$NON-NLS-1$ //$NON-NLS-2$
            new MultiLineRule("\"", "\"", string, '\\', true), //$NON-NLS-1$ //$NON-NLS-2$
            new MultiLineRule("`", "`", backQuoted, '\\', true), //$NON-NLS-1$ //$NON-NLS-2$
        });
    }

    /**
     * The partition content types this scanner produces, besides IDocument.DEFAULT_CONTENT_TYPE.
     */
    public String[] getPartitionTypes() {
        return PARTITION_TYPES.clone();
    }

    /**
     * All content types of the partitioning, the default content type first.
     */
    public static String[] getContentTypes() {
        final String[] types = new String[PARTITION_TYPES.length + 1];
        types[0] = IDocument.DEFAULT_CONTENT_TYPE;
        System.arraycopy(PARTITION_TYPES, 0, types, 1, PARTITION_TYPES.length);
        return types;
    }
}
