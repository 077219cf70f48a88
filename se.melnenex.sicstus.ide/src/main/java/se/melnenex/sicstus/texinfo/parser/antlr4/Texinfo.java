/*
 * Converts Texinfo source text into a list of LibDoc markup elements. The text passes through a
 * fixed pipeline. An ANTLR lexer and parser build a tree, rawNodes flattens it into Raw items, and
 * assembleBraceCommands attaches arguments to brace and line commands. assembleBlockCommands then
 * nests blocks and items using a stack and an end sentinel, fixupQuoting merges doubled quote
 * characters in place, and toLibDoc maps the resulting Node tree to LibDoc objects. Every stage
 * classifies commands through the shared COMMAND_DESCRIPTIONS table, which the static initializer
 * fills once. texinfoToLibDoc is the single public entry and yields null when the parser reports
 * any syntax error.
 */
package se.melnenex.sicstus.texinfo.parser.antlr4;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.antlr.v4.runtime.ANTLRErrorListener;
import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ConsoleErrorListener;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;
import org.eclipse.jface.text.AbstractLineTracker;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DefaultLineTracker;
import org.eclipse.jface.text.IRegion;

import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.texinfo.LibDoc;
import se.melnenex.sicstus.texinfo.LibDocMarkup;
import se.melnenex.sicstus.utils.Pair;
import se.melnenex.sicstus.utils.Utils;

/*
 *               The Texinfo parser (using ANTLR4)
 */

public class Texinfo {

    /**
     * Exception type that carries the offending token and error node; parse only looks for it
     * inside a branch guarded by a constant false flag, and constructing one trips
     * Utils.invariant(false).
     */
    public static class ParseError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        @SuppressWarnings({"unused", "DeadCode" })
        private final Token iSymbol;
        @SuppressWarnings({"unused", "DeadCode" })
        private final ErrorNode iErrorNode;

        public ParseError(Token symbol, ErrorNode errorNode) {
            assert Utils.invariant(false);
            iSymbol = symbol;
            iErrorNode = errorNode;
        }
    }

    @SuppressWarnings("unused")
    private final static boolean ALLOW_BAD_PARSE = false;

    /**
     * Named flag passed to assembleCommands so call sites read as IN_BRACES or !IN_BRACES instead
     * of a bare true or false.
     */
    private final static boolean IN_BRACES = true;

    /**
     * The comma is quoted so the split in splitMultiArg treats it literally; it is used only to
     * cut text nodes of multi-argument brace commands.
     */
    private final static Pattern LITERAL_COMMA_PATTERN = Pattern.compile(Pattern.quote(","));

    /**
     * The top-level toLibDoc passes PRECEDED_BY_BOF, so previousIsBlankLine treats the start of
     * the document as a blank line; nested lists (item bodies, arguments) pass the negation, so an
     * EOL at their start does not turn into a paragraph.
     */
    private final static boolean PRECEDED_BY_BOF = true;
    /**
     * Passed to the trim helpers to also drop LibDoc.Paragraph elements at the edges, not only
     * whitespace text.
     */
    private final static boolean TRIM_PARAGRAPHS = true;

    /**
     * Keyed by the command name without the leading '@'; filled once in the static initializer and
     * read only through direct get calls or commandDescription, which falls back to
     * CommandDescription.UNKNOWN.
     */
    private static final Map<String, CommandDescription> COMMAND_DESCRIPTIONS;
    private static final String LEFT_DOUBLE_QUOTATION_MARK = "\u201c";
    private static final String RIGHT_DOUBLE_QUOTATION_MARK = "\u201d";
    /**
     * Maps a line command name to the heading text toLibDoc emits for it as a LibDocTitle, e.g.
     * "returnvalue" to "Return Value".
     */
    private static final Map<String, String> BIPS_TITLE_COMMAND_EXPANSIONS;

    enum CommandType {
        UNKNOWN,
        PLAIN,
        BLOCK,
        LINE,
        BRACE,
    }

    /**
     * IGNORE marks commands that toLibDoc drops without output; a DEFAULT command that reaches a
     * branch without specific handling trips Utils.tellme instead.
     */
    enum CommandAttribute {
        DEFAULT,
        IGNORE,
        ;

        public static final CommandAttribute TODO = IGNORE;
    }

    /**
     * NONE commands usually carry a replacement string, ONE commands become a styled wrapper
     * around their contents, MULTI commands have their contents split at commas by splitMultiArg.
     */
    enum CommandArgType {
        UNKNOWN,
        NONE,
        ONE,
        MULTI
    }

    /**
     * Marker type for the source element a node was built from; raw items implement it so a node
     * can refer back to its raw origin.
     */
    interface Context {
    }

    /**
     * In VERBATIM context fixupQuoting leaves doubled back ticks and apostrophes as they are; in
     * DEFAULT context they are merged into typographic quotes.
     */
    private enum QuoteContext {
        VERBATIM,
        DEFAULT
    }

    /**
     * Immutable table entry describing how one command name is parsed and rendered; all fields
     * except the two replacement strings are required non-null by the main constructor.
     */
    @SuppressWarnings("unused")
    private static class CommandDescription {

        public final String iName;
        public final CommandType iType;
        public final CommandArgType iArgType;
        /**
         * Text toLibDoc emits in place of a NONE command; an empty string means the command
         * produces nothing (as for ":"), while null means the command is handled by type instead.
         */
        public final String iStringReplacement;
        /**
         * When set, toLibDoc wraps the replacement text in LibDocStyled with this style, and the
         * style "annotation" also gets a leading space.
         */
        public final String iStringReplacementStyle;
        public final CommandAttribute iCommandAttribute;
        /**
         * Quoting context fixupQuoting applies to the command's brace arguments, and for a table
         * indicator to its item arguments.
         */
        public final QuoteContext iQuoteContext;

        CommandDescription(String name, CommandType type, CommandArgType argType, String stringReplacement,
                String stringReplacementStyle, CommandAttribute commandAttribute, QuoteContext quoteContext) {
            iName = Objects.requireNonNull(name);
            iType = Objects.requireNonNull(type);
            iArgType = Objects.requireNonNull(argType);
            iStringReplacement = stringReplacement;
            iStringReplacementStyle = stringReplacementStyle;
            iCommandAttribute = Objects.requireNonNull(commandAttribute);
            iQuoteContext = Objects.requireNonNull(quoteContext);
        }

        CommandDescription(String name, CommandType type, CommandArgType argType,
                CommandAttribute commandAttribute) {
            this(name, type, argType, null, null, commandAttribute, QuoteContext.DEFAULT);
        }

        CommandDescription(String name, CommandType type, CommandArgType argType, String stringReplacement,
                CommandAttribute commandAttribute) {
            this(name, type, argType, stringReplacement, null, commandAttribute, QuoteContext.DEFAULT);
        }

        /* Create the UNKNOWN command */
        private CommandDescription() {
            this("UNKNOWN", CommandType.UNKNOWN, CommandArgType.UNKNOWN, CommandAttribute.DEFAULT);
        }

        public CommandDescription(String name, CommandType type, CommandArgType argType,
                CommandAttribute commandAttribute, QuoteContext quoteContext) {
            this(name, type, argType, null, null, commandAttribute, quoteContext);
        }

        /**
         * Returned by commandDescription for unregistered names, so callers read iType UNKNOWN
         * instead of handling null; its own name "UNKNOWN" is not entered into the table.
         */
        public static final CommandDescription UNKNOWN = new CommandDescription();

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("CommandDescription [");
            if (iName != null) {
                builder.append("iName=").append(iName).append(", ");
            }
            if (iType != null) {
                builder.append("iType=").append(iType).append(", ");
            }
            if (iArgType != null) {
                builder.append("iArgType=").append(iArgType).append(", ");
            }
            if (iStringReplacement != null) {
                builder.append("iStringReplacement=").append(iStringReplacement).append(", ");
            }
            if (iStringReplacementStyle != null) {
                builder.append("iStringReplacementStyle=").append(iStringReplacementStyle).append(", ");
            }
            if (iCommandAttribute != null) {
                builder.append("iCommandAttribute=").append(iCommandAttribute).append(", ");
            }
            if (iQuoteContext != null) {
                builder.append("iQuoteContext=").append(iQuoteContext);
            }
            builder.append("]");
            return builder.toString();
        }
    }

    /**
     * Short factory overloads used only by the static table so each row fits one line; each picks
     * a constructor by which optional parts the row specifies.
     */
    private static CommandDescription c(String name, CommandType type, CommandArgType argType) {
        return new CommandDescription(name, type, argType, CommandAttribute.DEFAULT);
    }

    private static CommandDescription c(String name, CommandType type, CommandArgType argType,
            QuoteContext quoteContext) {
        return new CommandDescription(name, type, argType, CommandAttribute.DEFAULT, quoteContext);
    }

    /**
     * requireNonNull makes a row with a null replacement fail during class initialization instead
     * of being stored as a command without one.
     */
    private static CommandDescription c(String name, CommandType type, CommandArgType argType,
            String stringReplacement) {
        return new CommandDescription(name, type, argType, Objects.requireNonNull(stringReplacement),
                CommandAttribute.DEFAULT);
    }

    private static CommandDescription c(String name, CommandType type, CommandArgType argType,
            String stringReplacement, String stringReplacementStyle) {
        return new CommandDescription(name, type, argType, Objects.requireNonNull(stringReplacement),
                Objects.requireNonNull(stringReplacementStyle), CommandAttribute.DEFAULT, QuoteContext.DEFAULT);
    }

    private static CommandDescription c(String name, CommandType type, CommandArgType argType,
            CommandAttribute attribute) {
        return new CommandDescription(name, type, argType, Objects.requireNonNull(attribute));
    }

    /**
     * Entry used by wrap: the top level of the document starts in DEFAULT quoting context.
     */
    private static List<Node> fixupQuoting(List<Node> nodes) {
        return fixupQuoting(nodes, QuoteContext.DEFAULT);
    }

    /*
     * Replaces doubled back ticks and apostrophes with typographic double quotes, except in verbatim
     * contexts.
     */
    private static List<Node> fixupQuoting(List<Node> nodes, QuoteContext context) {
        // The list is edited in place while iterating; removing index i + 1 keeps i valid, and the
        // loop's size check is re-read on each round.
        for (int i = 0; i < nodes.size(); i++) {
            final Node n = nodes.get(i);
            if (n instanceof BackTickTextItem) {
                if (context == QuoteContext.DEFAULT) {
                    // Two adjacent back tick items become one left double quotation mark, e.g.
                    // ``foo'' turns into the left mark, foo and the right mark. After the merge
                    // the loop moves on, so three back ticks give one quotation mark followed by a
                    // plain back tick.
                    if (i + 1 < nodes.size() && nodes.get(i + 1) instanceof BackTickTextItem) {
                        nodes.remove(i + 1);
                        nodes.set(i, new TextItem(LEFT_DOUBLE_QUOTATION_MARK, n.getContext()));
                        continue;
                    }
                }
            } else if (n instanceof ApostropheTextItem) {
                if (context == QuoteContext.DEFAULT) {
                    if (i + 1 < nodes.size() && nodes.get(i + 1) instanceof ApostropheTextItem) {
                        nodes.remove(i + 1);
                        nodes.set(i, new TextItem(RIGHT_DOUBLE_QUOTATION_MARK, n.getContext()));
                        continue;
                    }
                }
            } else if (n instanceof Text) {
                // OK - pass through
            } else if (n instanceof Command) {
                final Command command = (Command) n;
                final String name = command.name();
                // Every assembled command is expected to be registered; a missing entry trips the
                // invariant but the code below still null-checks command0.
                final CommandDescription command0 = COMMAND_DESCRIPTIONS.get(name);
                assert Utils.invariant(command0 != null);
                if (n instanceof BraceCommand) {
                    final BraceCommand braceCommand = (BraceCommand) n;
                    QuoteContext innerContext = context;
                    // Commands registered as VERBATIM (code, kbd, file, ...) switch their
                    // arguments to verbatim, @r switches back to DEFAULT, e.g. @code{@r{``x''}}
                    // gets quotes inside @r; every other brace command inherits the surrounding
                    // context.
                    if (command0 != null && QuoteContext.VERBATIM == command0.iQuoteContext) {
                        innerContext = QuoteContext.VERBATIM;
                    } else if ("r".equals(name)) {
                        innerContext = QuoteContext.DEFAULT;
                    } else {
                        assert Arrays.asList("var", "emph", "dfn", "samp", "pxref", "xref",
                                "ref", "uref", "strong", "b", "dots", "since", "use", "isoAnn", "annotations",
                                "sinceAnn", "command", "w", "math", "footnote", "value", "hookAnn",
                                "declarationAnn", "developmentAnn", "hookableAnn", "deprecatedAnn")
                                .contains(name) || Utils.tellme();
                    }
                    // Recurses into the command's own argument list, which is mutated in place, so
                    // the change is visible through the node without rebuilding it.
                    fixupQuoting(braceCommand.args(), innerContext);
                } else if (n instanceof LineCommand) {
                    final LineCommand lineCommand = (LineCommand) n;
                    assert Utils
                            .expect(command0 != null && QuoteContext.VERBATIM != command0.iQuoteContext);
                    assert lineCommand.args().isEmpty()
                            || Arrays.asList("subheading", "node", "subsection", "plindex", "findex",
                                    "cindex", "page", "PLXindex").contains(name)
                            || Utils.tellme();
                    // Line command arguments always inherit the surrounding context; the asserts
                    // list the line commands expected to carry arguments here.
                    fixupQuoting(lineCommand.args(), context);
                } else if (n instanceof ClosedBlock) {
                    final ClosedBlock b = (ClosedBlock) n;
                    final String blockName = b.name();
                    final Command tcommand = b.iCommand;
                    final List<Node> tcommandArgs = tcommand.args();
                    final List<Node> body = b.iBody;
                    final List<Pair<Command, List<List<Node>>>> items = b.iItems;

                    // For a table, the first block argument (the indicator such as @code in
                    // "@table @code") decides how item headings are quoted.
                    if ("table".equals(blockName)) {
                        String indicator = null;
                        if (!tcommandArgs.isEmpty()) {
                            final Command commandArg = tcommandArgs.get(0).asCommand();
                            if (commandArg != null) {
                                indicator = commandArg.name();
                            }
                        }
                        // If the table has no command argument the indicator stays null, the
                        // lookup finds nothing and none of the items is visited.
                        final CommandDescription indicatorCommand = COMMAND_DESCRIPTIONS.get(indicator);
                        if (indicatorCommand != null) {
                            for (final Pair<Command, List<List<Node>>> p : items) {
                                final Command pc = p.getA();
                                final List<List<Node>> pns = p.getB();
                                assert Utils.expect(pc != null && "item".equals(pc.name()));
                                assert Utils.expect(pns != null && pns.size() == 2);
                                final List<Node> itemArgs = pc.args();
                                final List<Node> itemxNodes = pns.get(0);
                                final List<Node> itemBody = pns.get(1);
                                // Item and itemx headings use the indicator's context, so under
                                // "@table @code" their back ticks stay literal, while the item
                                // body below keeps the surrounding context.
                                fixupQuoting(itemArgs, indicatorCommand.iQuoteContext);
                                for (final Node itemxNode : itemxNodes) {
                                    final Command itemxCommand = itemxNode.asCommand();
                                    if (itemxCommand != null) {
                                        final List<Node> itemxArgs = itemxCommand.args();
                                        fixupQuoting(itemxArgs, indicatorCommand.iQuoteContext);
                                    } else {
                                        assert Utils.unexpected();
                                    }
                                }
                                fixupQuoting(itemBody, context);
                            }
                        } else {
                            assert Utils.unexpected();
                        }

                    } else if ("itemize".equals(blockName) || "enumerate".equals(blockName)) {
                        for (final Pair<Command, List<List<Node>>> p : items) {
                            final List<Node> itemNodes = itemNodes(p);
                            fixupQuoting(itemNodes, context);
                        }
                    } else if ("multitable".equals(blockName)) {
                        for (final Pair<Command, List<List<Node>>> p : items) {
                            final List<Node> itemNodes = itemNodes(p);
                            fixupQuoting(itemNodes, context);
                        }
                    } else if (Arrays.asList("example", "display").contains(blockName)) {
                        // example and display bodies are always treated as verbatim, regardless of
                        // the context they appear in.
                        fixupQuoting(body, QuoteContext.VERBATIM);
                    } else if ("group".equals(blockName)) {
                        fixupQuoting(body, context);
                    } else if (Arrays.asList("flushright").contains(blockName)) {
                        fixupQuoting(body, context);
                    } else if ("menu".equals(blockName)) {
                        assert Utils.tellme();
                    } else if ("quotation".equals(blockName)) {
                        fixupQuoting(body, context);
                        assert tcommandArgs.isEmpty() || Utils.tellme();
                        // quotation is the only block whose opening arguments are fixed up as
                        // well; the assert expects them to be empty.
                        fixupQuoting(tcommandArgs, context);
                    } else {
                        assert Utils.tellme();
                    }
                } else if (n instanceof PlainCommand) {
                    // NOP
                    assert Utils.noop();
                } else {
                    assert Utils.noop();
                }
            } else if (n.isRawEOL()) {
                // NOP
                assert Utils.noop();
            } else if (n instanceof Brace) {
                final Brace brace = (Brace) n;
                // A bare brace group is transparent for quoting: its contents keep the outer
                // context.
                fixupQuoting(brace.args(), context);
            } else {
                assert Utils.tellme();
            }
        }
        return nodes;
    }

    /**
     * Base of all assembled nodes; the context links a node to the raw item it came from. The as*
     * helpers return null rather than throwing, so callers test a kind by checking for null.
     */
    private static abstract class Node {

        /**
         * Shared context for synthetic nodes that have no raw origin, such as TextString, the EOL
         * singleton and the Close sentinel.
         */
        protected final static Context NO_CONTEXT = new Context() {
            @Override
            public String toString() {
                return "NO CONTEXT";
            }
        };

        private final Context iContext;

        public Node(Context context) {
            iContext = Objects.requireNonNull(context);
        }

        public boolean isRawText() {
            return this instanceof Text;
        }

        public boolean isRawEOL() {
            return this instanceof TextEOL;
        }

        /**
         * True for any text node except the end-of-line marker; blank text counts as plain text.
         */
        public boolean isPlainText() {
            if (isRawText() && !isRawEOL()) {
                return true;
            }
            return false;
        }

        public Command asCommand() {
            if (this instanceof Command) {
                return (Command) this;
            }
            return null;
        }

        public BlockEndCommand asEndCommand() {
            if (this instanceof BlockEndCommand) {
                return (BlockEndCommand) this;
            }
            return null;
        }

        public Text asText() {
            if (this instanceof Text) {
                return (Text) this;
            }
            return null;
        }

        public Brace asBrace() {
            if (this instanceof Brace) {
                return (Brace) this;
            }
            return null;
        }

        public Context getContext() {
            return iContext;
        }

    }

    /**
     * Items of the flattened parse tree before commands are assembled. Raw extends Context so an
     * item can serve directly as the context of the node built from it.
     */
    interface Raw extends Context {

        default RawCommand asRawCommand() {
            if (this instanceof RawCommand) {
                return (RawCommand) this;
            }
            return null;
        }

        default RawText asRawText() {
            if (this instanceof RawText) {
                return (RawText) this;
            }
            return null;
        }

        default RawBrace asRawBrace() {
            if (this instanceof RawBrace) {
                return (RawBrace) this;
            }
            return null;
        }
    }

    private static class RawCommand implements Raw {

        private final String iName;
        @SuppressWarnings("unused")
        private final TexinfoParser.Command_itemContext iRawContext;

        public RawCommand(TexinfoParser.Command_itemContext rawContext) {
            /* strip '@' */
            iName = Objects.requireNonNull(rawContext).getText().substring(1);
            iRawContext = Objects.requireNonNull(rawContext);
        }

        public TexinfoParser.Command_itemContext getRawContext() {
            return iRawContext;
        }

        /**
         * A raw command is its own context, which is what the assembled Command receives.
         */
        public Context getContext() {
            return this;
        }

        public String name() {
            return iName;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("RawCommand [");
            if (iName != null) {
                builder.append("iName=").append(iName).append(", ");
            }
            if (iRawContext != null) {
                builder.append("iRawContext=").append(iRawContext);
            }
            builder.append("]");
            return builder.toString();
        }
    }

    /**
     * Root of an assembled document; wrap builds it and toLibDoc(Markup) reads its nodes.
     */
    private static class Markup extends Node {

        private final List<Node> iNodes;

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Markup [");
            if (iNodes != null) {
                builder.append("iNodes=").append(iNodes);
            }
            builder.append("]");
            return builder.toString();
        }

        public Markup(List<Node> cleanedNodes) {
            super(NO_CONTEXT);
            iNodes = Objects.requireNonNull(cleanedNodes);
        }
    }

    /**
     * Text taken from a parse tree item, keeping the raw item as context; fixupQuoting also
     * creates it with a quotation mark as text.
     */
    private static class TextItem extends Text {

        private final String iText;

        public TextItem(String text, Context context) {
            super(context);
            iText = Objects.requireNonNull(text);
        }

        @Override
        public String getText() {
            return iText;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("TextItem [");
            if (iText != null) {
                builder.append("iText=").append(iText);
            }
            builder.append("]");
            return builder.toString();
        }
    }

    /**
     * A single back tick; the subclass lets fixupQuoting recognise quote characters by type
     * instead of comparing strings.
     */
    private static class BackTickTextItem extends TextItem {
        public BackTickTextItem(String text, Context context) {
            super(text, context);
        }
    }

    private static class ApostropheTextItem extends TextItem {
        public ApostropheTextItem(String text, Context context) {
            super(text, context);
        }
    }

    /**
     * Text backed by a parse tree node; getText reads the node's text on each call rather than
     * storing a copy.
     */
    private static class RawTextItem implements RawText {

        private final TexinfoParser.Text_itemContext iContext;

        public RawTextItem(TexinfoParser.Text_itemContext context) {
            iContext = Objects.requireNonNull(context);
        }

        @Override
        public String getText() {
            return iContext.getText();
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("RawTextItem [");
            if (iContext != null) {
                builder.append("iContext=").append("\"" + iContext.getText() + "\"");
            }
            builder.append("]");
            return builder.toString();
        }
    }

    /**
     * Text not tied to the parse tree, built from a string with NO_CONTEXT; created by toText for
     * trimmed raw text and by splitMultiArg when it cuts text at commas.
     */
    private static class TextString extends Text {

        private final String iText;

        public TextString(String text) {
            iText = Objects.requireNonNull(text);
        }

        @Override
        public String getText() {
            return iText;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("TextString [\"");
            builder.append(getText());
            builder.append("\"]");
            return builder.toString();
        }
    }

    /**
     * End-of-line marker; isRawEOL tests for this class, and toLibDoc and previousIsBlankLine use
     * it to find paragraph breaks.
     */
    private static class TextEOL extends Text {

        @Override
        public String toString() {
            return "TextEOL []";
        }

        @Override
        public String getText() {
            return "\n";
        }

        /**
         * All EOL nodes are this one instance, so one TextEOL can appear at several places in the
         * tree.
         */
        public static TextEOL INSTANCE = new TextEOL();
    }

    /**
     * Raw end-of-line item created by rawNodes for each EolContext; eolIndex and the trimming
     * helpers detect it by type.
     */
    private static class RawTextEOL implements RawText {

        @Override
        public String getText() {
            return "\n";
        }

        @Override
        public String toString() {
            return "RawTextEOL []";
        }
    }

    /**
     * Common base for all text nodes; getText is what toLibDoc emits as LibDocText.
     */
    private abstract static class Text extends Node {

        protected Text() {
            super(NO_CONTEXT);
        }

        protected Text(Context context) {
            super(context);
        }

        public abstract String getText();

    }

    /**
     * Raw counterpart of Text: its default methods mirror Node's isRawText, isRawEOL and
     * isPlainText so raw and assembled items can be tested the same way.
     */
    private interface RawText extends Raw {

        default public boolean isRawText() {
            return true;
        }

        default public boolean isRawEOL() {
            return (this instanceof RawTextEOL);
        }

        default public boolean isPlainText() {
            if (isRawText() && !isRawEOL()) {
                return true;
            }
            return false;
        }

        public abstract String getText();

    }

    /**
     * Raw text that no longer matches a parse tree node: the trimming helpers produce it when they
     * cut whitespace off a raw text item.
     */
    private static class RawTextStringItem implements RawText {

        private final String iText;

        public RawTextStringItem(String text) {
            iText = Objects.requireNonNull(text);
        }

        @Override
        public String getText() {
            return iText;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("RawTextStringItem [");
            if (iText != null) {
                builder.append("iText=").append(iText);
            }
            builder.append("]");
            return builder.toString();
        }
    }

    /**
     * Top-level assembly starts outside braces at nesting depth zero.
     */
    private static List<Node> assembleCommands(List<Raw> rawItems) {
        return assembleCommands(rawItems, !IN_BRACES, 0);
    }

    /**
     * Two passes: first brace and line commands get their arguments, then block commands are
     * nested over the resulting list; the second pass needs complete commands because it matches
     * item and end by name.
     */
    private static List<Node> assembleCommands(List<Raw> rawItems, boolean inBraces, int nesting) {
        final List<Node> cleanedItems = assembleBraceCommands(rawItems, nesting + 1);
        return assembleBlockCommands(cleanedItems);
    }

    /*
     * Turns the raw items into nodes: brace commands take the following brace as argument, line and block
     * commands take the rest of the line.
     */
    private static List<Node> assembleBraceCommands(List<Raw> rawItems, int nesting) {
        // Builds a new list; the raw list is only read, with i advanced past every item the
        // current command consumes.
        final List<Node> cleanedItems = new ArrayList<>(rawItems.size());

        int i = 0;
        final int n = rawItems.size();

        while (i < n) {
            // i is incremented here, so inside the branches i already points at the item after the
            // command and serves as the lookahead start.
            Raw item = rawItems.get(i++);
            final RawCommand rawCommand;
            if ((rawCommand = item.asRawCommand()) != null) {
                final String name = rawCommand.name();
                final CommandDescription commandDescription = commandDescription(name);
                // @formatter:off
                assert Utils.expect(
                        isPlainCommand (name)
                     || isBraceCommand (name)
                     || isLineCommand  (name)
                     || isBlockCommand (name));
                // @formatter:on
                assert Utils.invariant((isBraceCommand(name) ? 1 : 0) //
                        + (isLineCommand(name) ? 1 : 0) //
                        + (isBlockCommand(name) ? 1 : 0) <= 1);

                final Command assembledCommand;
                // A brace command takes the next raw item only if it is directly a brace group:
                // "@emph{x}" becomes a BraceCommand with x as argument, while "@bullet" alone
                // becomes a StrayBraceCommand with no arguments and the next item is left for the
                // following round.
                if (isBraceCommand(name)) {
                    int j = i;
                    final RawBrace lookahead;
                    if (j < n && (lookahead = rawItems.get(j).asRawBrace()) != null) {
                        ++j;
                        assert Utils.invariant(commandDescription.iType == CommandType.BRACE);
                        assert Utils.invariant(commandDescription.iArgType != CommandArgType.UNKNOWN);
                        assembledCommand = new BraceCommand(name, assembleBraceChildren(lookahead, nesting),
                                rawCommand);
                        i = j;
                    } else {
                        assembledCommand = new StrayBraceCommand(name, rawCommand);
                    }
                } else if (isLineCommand(name)) {
                    int j = i;
                    // A line command's arguments are the raw items up to the next EOL (or the end
                    // of the list), trimmed of surrounding whitespace and assembled recursively,
                    // e.g. "@section  Intro \n" gives the argument text "Intro".
                    final int eolIndex = eolIndex(j, rawItems);

                    boolean fooIncludeEOLInLineCommandArguments = true;
                    //@formatter:off
                    assembledCommand = new LineCommand(name, 
                            assembleCommands(
                                trimRawSurroundingSpace(rawItems.subList(j, eolIndex)), 
                                IN_BRACES,
                                nesting + 1),
                            rawCommand);
                    // The terminating EOL is consumed with the line command, so it does not remain
                    // as a separate TextEOL after the heading or item.
                    i = eolIndex;
                    if (fooIncludeEOLInLineCommandArguments 
                            && i < rawItems.size() 
                            && rawItems.get(i) instanceof RawTextEOL) {
                        ++i;
                    }
                    //@formatter:on
                } else if (isBlockCommand(name)) {
                    int j = i;
                    // Block commands take their arguments the same way, but i stops at the EOL
                    // without consuming it, so that EOL becomes the first node of the block's
                    // body.
                    final int eolIndex = eolIndex(j, rawItems);
                    assembledCommand = assembleBlockCommand(rawCommand, rawItems.subList(j, eolIndex),
                            nesting);
                    i = eolIndex;
                } else if (isPlainCommand(name)) {
                    assembledCommand = new PlainCommand(name, rawCommand);
                } else {
                    assert Utils.tellme();
                    assembledCommand = null;
                }
                // assembledCommand is null only for a name with no known type; such a command is
                // dropped from the output.
                if (assembledCommand != null) {
                    cleanedItems.add(assembledCommand);
                }
            } else {
                RawText rawText;
                if ((rawText = item.asRawText()) != null) {
                    // Any remaining raw text is converted one to one, keeping its position in the
                    // list.
                    Text text = toText(rawText);
                    cleanedItems.add(text);
                } else {
                    RawBrace rawBrace;
                    if ((rawBrace = item.asRawBrace()) != null) {
                        // A brace group not claimed by a brace command becomes a Brace node whose
                        // contents are assembled recursively.
                        cleanedItems.add(new Brace(assembleBraceChildren(rawBrace, nesting + 1), rawBrace));
                    } else {
                        assert Utils.tellme();
                    }
                }
            }
        }
        return cleanedItems;
    }

    /**
     * Maps each raw text kind to its node kind, passing the raw item as context. The back tick and
     * apostrophe checks come before RawTextItem because those classes extend RawTextItem and would
     * otherwise be caught by it.
     */
    private static Text toText(RawText rawText) {
        assert Utils.invariant(!(rawText instanceof Text));
        if (rawText instanceof RawTextEOL) {
            return TextEOL.INSTANCE;
        } else if (rawText instanceof RawBackTickItem) {
            return new BackTickTextItem(rawText.getText(), rawText);
        } else if (rawText instanceof RawApostropheItem) {
            return new ApostropheTextItem(rawText.getText(), rawText);
        } else if (rawText instanceof RawTextItem) {
            return new TextItem(rawText.getText(), rawText);
        } else if (rawText instanceof RawTextStringItem) {
            return new TextString(((RawTextStringItem) rawText).getText());
        } else {
            assert Utils.invariant(false);
            return null;
        }
    }

    /* Inline handling (braces) in brace context */
    private static List<Node> assembleBraceChildren(RawBrace rawBrace, int nesting) {
        // A brace item's children are the opening token, the content trees and the closing '}';
        // the subList drops the two delimiters and the content is flattened and assembled again in
        // brace context.
        final List<ParseTree> children = rawBrace.iContext.children;
        assert Utils.invariant(children.size() >= 2); // '{' <content> '}'
        assert Utils.invariant(
                (children.get(0) instanceof TerminalNode)
                && ((TerminalNode) children.get(0)).getSymbol() != null
                && 3 /* := '{' */ == ((TerminalNode) children.get(0)).getSymbol().getType());
        assert Utils.invariant(
                (children.get(children.size() - 1) instanceof TerminalNode)
                && "}".equals(children.get(children.size() - 1).getText()));

        final List<ParseTree> braceChildren = children.subList(1, children.size() - 1);
        final List<Raw> braceItems = rawNodes(braceChildren);
        return assembleCommands(braceItems, IN_BRACES, nesting);
    }

    /**
     * Each of these four predicates reads iType from the table; an unknown name has type UNKNOWN,
     * so all four return false for it.
     */
    private static boolean isPlainCommand(String name) {
        final CommandType commandType = commandDescription(name).iType;
        if (commandType == CommandType.PLAIN) {
            return true;
        }
        return false;
    }

    private static boolean isBraceCommand(String name) {
        final CommandType commandType = commandDescription(name).iType;
        if (commandType == CommandType.BRACE) {
            return true;
        }
        return false;
    }

    private static boolean isLineCommand(String name) {
        final CommandType commandType = commandDescription(name).iType;
        if (commandType == CommandType.LINE) {
            return true;
        }
        return false;
    }

    private static boolean isBlockCommand(String name) {
        final CommandType commandType = commandDescription(name).iType;
        if (commandType == CommandType.BLOCK) {
            return true;
        }
        return false;
    }

    private static Command assembleBlockCommand(RawCommand command, List<Raw> rawArgs, int nesting) {
        final CommandDescription commandDescription = commandDescription(command.name());
        assert Utils.invariant(commandDescription.iType == CommandType.BLOCK);
        final List<Raw> trimmedRawArgs = trimRawSurroundingSpace(rawArgs);
        // For @end the block name is the first trimmed text argument, e.g. "@end table" gives a
        // BlockEndCommand named "table". Without a plain text argument the name is null, and
        // assembleBlockCommands skips that end as unbalanced.
        if ("end".equals(command.name())) {
            if (trimmedRawArgs.size() >= 1) {
                final RawText arg = trimmedRawArgs.get(0).asRawText();
                if (arg != null && arg.isPlainText()) {
                    assert Utils.expect(trimmedRawArgs.size() == 1);
                    return new BlockEndCommand(arg, command);
                }
            }
            assert Utils.unexpected();
            return new BlockEndCommand(command);
        }
        // NONE blocks keep no arguments; ONE blocks (such as table, itemize, multitable) fall
        // through to the recursive assembly below.
        switch (commandDescription.iArgType) {
        case UNKNOWN:
            assert Utils.invariant(false);
            return null;
        case NONE:
            assert Utils.expect(trimmedRawArgs.isEmpty());
            return new BlockCommand(command.name(), command);
        case ONE:
            break;
        case MULTI:
            assert Utils.invariant(false) : "There are no block commands with multiple arguments";
            break;
        default:
            assert Utils.invariant(false);
            return null;
        }
        // The block's arguments are assembled in brace context; for "@table @code" this yields a
        // StrayBraceCommand named code as the first argument, which later serves as the table
        // indicator.
        return new BlockCommand(command.name(), assembleCommands(trimmedRawArgs, IN_BRACES, nesting + 1),
                command);
    }

    /**
     * Assembled command with a name and a list of argument nodes; subclasses only record which
     * kind of command it is, and the name is what every later stage keys on.
     */
    private static class Command extends Node {

        private final String iName;
        private final List<Node> iArguments;

        /**
         * One shared list used by every command created without explicit arguments.
         */
        protected final static List<Node> NO_EXPLICIT_ARGUMENTS = new ArrayList<>();

        private Command(String name, List<Node> arguments, Context context) {
            super(context);
            iName = Objects.requireNonNull(name);
            iArguments = Objects.requireNonNull(arguments);
        }

        protected Command(String name) {
            this(name, NO_EXPLICIT_ARGUMENTS, NO_CONTEXT);
        }

        public Command(String name, Context context) {
            this(name, NO_EXPLICIT_ARGUMENTS, context);
        }

        public String name() {
            return iName;
        }

        public List<Node> args() {
            return iArguments;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Command [");
            if (iName != null) {
                builder.append("iName=").append(iName).append(", ");
            }
            if (iArguments != null) {
                builder.append("iArguments=").append(iArguments);
            }
            builder.append("]");
            return builder.toString();
        }
    }

    private static class LineCommand extends Command {

        public LineCommand(String name, List<Node> rawArguments, Context context) {
            super(name, rawArguments, context);
        }
    }

    private static class FakeTable extends BlockCommand {

        public FakeTable(List<Node> args, Context context) {
            super("table", args, context);
        }
    }

    private static class FakeSubheading extends LineCommand {

        public FakeSubheading(List<Node> rawArguments, Context context) {
            super("subheading", rawArguments, context);
        }
    }

    private static class FakeItem extends LineCommand {

        public FakeItem(Command itemLike, List<Node> rawArguments) {
            super("item", rawArguments, itemLike.getContext());
        }

        public FakeItem(Command itemLike) {
            this(itemLike, itemLike.iArguments);
        }
    }

    /*
     * Closed BlockCommand
     */
    private static class ClosedBlock extends Command {

        /**
         * iCommand is the opening block command whose args are the block arguments; iItems holds
         * one pair per item, the item command with a two-element list of its itemx commands and
         * its body; iBody holds the nodes of the block that belong to no item.
         */
        final Command iCommand;
        final List<Node> iBody;
        final List<Pair<Command, List<List<Node>>>> iItems;

        ClosedBlock(Command command, List<Pair<Command, List<List<Node>>>> items, List<Node> body) {
            super(command.name(), command.getContext());
            iCommand = command;
            iItems = items;
            iBody = body;
        }
    }

    /**
     * End-of-list sentinel appended by assembleBlockCommands; reaching it closes every block still
     * open. It is registered in the table as a PLAIN command named "close all".
     */
    private static class Close extends Command {

        private Close() {
            super("close all");
        }

        public static Close INSTANCE = new Close();
    }

    /*
     * A block (or item) that has been opened but not yet closed
     */
    private static abstract class OpenBlock {
        /**
         * iTag is the command name the block was opened with; iMark is the opening node itself,
         * found again by identity when the block closes.
         */
        final String iTag;
        final Object iMark;
        /**
         * Items collected while the block is open; for an open item these are its itemx commands.
         */
        List<Pair<Command, List<List<Node>>>> iItems;

        OpenBlock(String tag, Object mark) {
            iTag = tag;
            iMark = mark;
            iItems = new ArrayList<>();
        }

        /*
         * Supposed to replace (from iMark to end) with the appropriate ClosedBlock
         */
        abstract int close(int index, List<Node> nodes);

        /**
         * Records one item with its row lists; for an itemx the call passes no rows, so its row
         * list is empty.
         */
        @SafeVarargs
        public final void addItem(Command command, List<Node>... row) {
            assert Utils.invariant(Arrays.asList("item", "itemx")
                    .contains(commandDescription(command.name()).iName));
            iItems.add(Pair.create(command, Arrays.asList(row)));
        }
    }

    private static class BlockEndCommand extends Command {

        private final String iBlockName;

        public BlockEndCommand(String blockName, Context context) {
            super("end", Collections.emptyList(), context);
            iBlockName = blockName;
        }

        private BlockEndCommand(RawText name, Context context) {
            this(name.getText().trim(), context);
        }

        /**
         * End marker without a usable block name; it never matches an open block and is skipped.
         */
        public BlockEndCommand(Context context) {
            super("end", Collections.emptyList(), context);
            iBlockName = null;
        }

        public String getBlockName() {
            return iBlockName;
        }
    }

    /**
     * Opening command of a block before it is closed; assembleBlockCommands replaces it with a
     * ClosedBlock when the matching end is reached.
     */
    private static class BlockCommand extends Command {

        public BlockCommand(String name, List<Node> rawArguments, Context context) {
            super(name, rawArguments, context);
        }

        public BlockCommand(String name, Context context) {
            this(name, Collections.emptyList(), context);
        }
    }

    private static class BraceCommand extends Command {
        public BraceCommand(String name, List<Node> rawArguments, Context context) {
            super(name, rawArguments, context);
        }
    }

    private static class StrayBraceCommand extends Command {
        public StrayBraceCommand(String name, Context context) {
            super(name, context);
        }
    }

    private static class PlainCommand extends Command {

        public PlainCommand(String name, Context context) {
            super(name, context);
        }
    }

    /**
     * A bare {...} group; toLibDoc inlines its contents and fixupQuoting passes through it.
     */
    private static class Brace extends Node {

        private final List<Node> iItems;

        protected Brace(List<Node> items, Context context) {
            super(context);
            iItems = Objects.requireNonNull(items);
        }

        public List<Node> args() {
            assert Utils.invariant(iItems != null);
            return iItems;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Brace [");
            if (iItems != null) {
                builder.append("iItems=").append(iItems);
            }
            builder.append("]");
            return builder.toString();
        }
    }

    /**
     * Raw brace group; its parse tree context is read directly by assembleBraceChildren to reach
     * the tokens inside the braces.
     */
    private static class RawBrace implements Raw {

        protected final TexinfoParser.Brace_itemContext iContext;

        public RawBrace(TexinfoParser.Brace_itemContext context) {
            iContext = Objects.requireNonNull(context);
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("RawBrace [");
            if (iContext != null) {
                builder.append("iContext=").append(iContext);
            }
            builder.append("]");
            return builder.toString();
        }
    }

    /**
     * Never returns null: unregistered names, and a null name from toLibDoc for non-command nodes,
     * give CommandDescription.UNKNOWN.
     */
    private static CommandDescription commandDescription(String name) {
        return COMMAND_DESCRIPTIONS.getOrDefault(name, CommandDescription.UNKNOWN);
    }

    /**
     * Returns the index of the first RawTextEOL at or after i, or the list size when none follows,
     * e.g. for [text, command, EOL] starting at 0 it returns 2.
     */
    private static int eolIndex(int i, List<Raw> rawNodes) {
        final int n = rawNodes.size();
        assert Utils.invariant(i <= n);
        assert Utils.expect(i < n);
        for (; i < n; ++i) {
            if (rawNodes.get(i) instanceof RawTextEOL) {
                break;
            }
        }
        assert Utils.happens(i == n);
        return i;
    }

    /**
     * Full pipeline from parse tree to node tree: flatten, assemble commands and blocks, then fix
     * quoting in place.
     */
    private static Markup wrap(TexinfoParser.MarkupContext context) {
        final List<ParseTree> trees = context.children;
        final List<Raw> nodes = rawNodes(trees);
        final List<Node> cleanedItems = assembleCommands(nodes);
        final List<Node> fixedUpItems = fixupQuoting(cleanedItems);
        return new Markup(fixedUpItems);
    }

    private Texinfo() {
    }

    /**
     * Each item context is expected to wrap exactly one child: text, a command or a brace group.
     * Single-character back tick and apostrophe tokens get their own raw types so fixupQuoting can
     * pair them later.
     */
    private static void rawItemContext(TexinfoParser.ItemContext itemContext, List<Raw> rawNodes) {
        final List<ParseTree> children = itemContext.children;
        if (children != null && children.size() == 1) {
            final ParseTree child = children.get(0);
            if (child instanceof TexinfoParser.Text_itemContext) {
                final TexinfoParser.Text_itemContext textItem = (TexinfoParser.Text_itemContext) child;
                boolean typed = false;
                // The token counts as one character only if its source interval is one token and
                // its start and stop offsets are equal; a negative start index means the token has
                // no character position.
                if (textItem.getSourceInterval().length() == 1) {
                    final Token token = textItem.getStart();
                    if (token.getStartIndex() >= 0 && token.getStartIndex() == token.getStopIndex()) {
                        final String tokenText = token.getText();
                        if ("\'".equals(tokenText)) {
                            typed = true;
                            rawNodes.add(new RawApostropheItem(textItem));
                        } else if ("`".equals(tokenText)) {
                            typed = true;
                            rawNodes.add(new RawBackTickItem(textItem));
                        }
                    }
                }
                if (!typed) {
                    rawNodes.add(new RawTextItem(textItem));
                }
            } else if (child instanceof TexinfoParser.Command_itemContext) {
                rawNodes.add(new RawCommand((TexinfoParser.Command_itemContext) child));
            } else if (child instanceof TexinfoParser.Brace_itemContext) {
                rawNodes.add(new RawBrace((TexinfoParser.Brace_itemContext) child));
            } else {
                assert Utils.tellme();
            }
        } else {
            assert Utils.tellme();
        }
    }

    /**
     * Flattens a list of parse trees into raw items in source order: items inside a line are added
     * one by one, each EOL context becomes a RawTextEOL, and EOF terminals add nothing.
     */
    private static List<Raw> rawNodes(List<ParseTree> trees) {
        final List<Raw> nodes = new ArrayList<>();

        for (int i = 0; i < trees.size(); ++i) {
            final ParseTree tree = trees.get(i);
            if (tree instanceof TexinfoParser.LineContext) {
                final TexinfoParser.LineContext l = (TexinfoParser.LineContext) tree;
                final int n = l.getChildCount();
                for (int j = 0; j < n; ++j) {
                    ParseTree c = l.getChild(j);
                    // Line comments produce no raw item, so they vanish from all later stages.
                    if (c instanceof TexinfoParser.Line_commentContext) {
                        assert Utils.noop();
                    } else if (c instanceof TexinfoParser.ItemContext) {
                        rawItemContext((TexinfoParser.ItemContext) c, nodes);
                    } else {
                        assert Utils.invariant(false);
                        assert Utils.ignore(c);
                    }
                }
            } else if (tree instanceof TexinfoParser.EolContext) {
                nodes.add(new RawTextEOL());
            } else if (tree instanceof TerminalNode && ((TerminalNode) tree).getSymbol().getType() == Token.EOF) {
                assert Utils.noop();
            } else if (tree instanceof TexinfoParser.ItemContext) {
                rawItemContext((TexinfoParser.ItemContext) tree, nodes);
            } else {
                assert Utils.invariant(false);
            }
        }
        return nodes;
    }

    /**
     * Runs the ANTLR lexer and parser on the whole text and returns the assembled Markup, or null
     * if the parser reported any syntax error.
     */
    private static Markup parse(CharSequence texinfoDoc) {

        CharStream input = CharStreams.fromString(texinfoDoc.toString());
        TexinfoLexer lexer = new TexinfoLexer(input);
        CommonTokenStream tokens = new CommonTokenStream(lexer);
        TexinfoParser parser = new TexinfoParser(tokens);
        // A one-element array lets the anonymous listener increment the count, since a captured
        // local variable must be effectively final.
        final int[] errorCount = new int[] { 0 };
        final ANTLRErrorListener listener = new BaseErrorListener() {
            @Override
            public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line,
                    int charPositionInLine, String msg, RecognitionException e) {
                errorCount[0] += 1;
                if (PrologLoadUnitModel.SPIDER_DEBUG) {
                    ConsoleErrorListener.INSTANCE.syntaxError(recognizer, offendingSymbol, line,
                            charPositionInLine, msg, e);
                }
            }
        };
        // Replaces the default listeners, so syntax errors are only counted and printed to the
        // console only when PrologLoadUnitModel.SPIDER_DEBUG is set.
        parser.removeErrorListeners();
        parser.addErrorListener(listener);
        final TexinfoParser.MarkupContext markup = parser.markup();
        // Any error at all abandons the document: the error is logged and the tree is not
        // converted, so callers get null rather than partial markup.
        if (errorCount[0] != 0) {
            PluginLog.logError("Texinfo parse error");
            final boolean fooImprovedErrorReporting = false;
            if (fooImprovedErrorReporting) {
                Markup dummy = null;
                try {
                    dummy = wrap(markup);
                    assert Utils.ignore(dummy);
                } catch (ParseError e) {
                    final Token symbol = e.iSymbol;
                    int startIndex = symbol.getStartIndex();
                    int stopIndex = symbol.getStopIndex();
                    if (startIndex < 0 || stopIndex < 0) {
                        assert Utils.unexpected();
                        final int line = symbol.getLine();
                        final int column = symbol.getCharPositionInLine();
                        final AbstractLineTracker lineTracker = new DefaultLineTracker();
                        lineTracker.set(texinfoDoc.toString());
                        try {
                            final IRegion lineInfo = lineTracker.getLineInformation(line);
                            assert Utils.expect(column < lineInfo.getLength());
                            startIndex = lineInfo.getOffset() + column;
                        } catch (BadLocationException e1) {
                            PluginLog.logError(e1);
                        }
                    }
                    if (startIndex >= 0 && startIndex <= stopIndex) {
                        assert Utils.noop();
                    }
                    return null;
                }
            }
            return null;
        }
        return wrap(markup);
    }

    /**
     * Top-level conversion: the start of the node list counts as a blank line for paragraph
     * detection.
     */
    private static List<LibDoc.Markup> toLibDoc(Markup markup) {
        return toLibDoc(markup.iNodes, PRECEDED_BY_BOF);
    }

    /**
     * Conversion of nested lists (arguments, item bodies, block bodies), where the list start is
     * not treated as a blank line.
     */
    private static List<LibDoc.Markup> toLibDoc(List<Node> nodes) {
        return toLibDoc(nodes, !PRECEDED_BY_BOF);
    }

    /**
     * Joins an item's heading arguments and its body into one list, inserting an EOL between them
     * unless the body already starts with one, e.g. args [foo] and body [bar, EOL] give [foo, EOL,
     * bar, EOL]; an empty body adds nothing.
     */
    private static List<Node> itemNodes(Pair<Command, List<List<Node>>> p) {
        final Command pc = p.getA();
        final List<List<Node>> pns = p.getB();
        assert Utils.expect(pc != null && "item".equals(pc.name()));
        assert Utils.expect(pns != null && pns.size() == 2);
        final List<Node> itemArgs = pc.args();
        final List<Node> itemxNodes = pns.get(0);
        final List<Node> itemBody = pns.get(1);
        assert Utils.expect(itemxNodes != null && itemxNodes.isEmpty());
        final List<Node> itemNodes = new ArrayList<>(itemArgs);
        if (!itemBody.isEmpty()) {
            if (!itemBody.get(0).isRawEOL()) {
                itemNodes.add(TextEOL.INSTANCE);
            }
            itemNodes.addAll(itemBody);
        }
        return itemNodes;
    }

    /**
     * True if only blank text lies between index and the previous EOL. At the start of the list it
     * returns precededByBOF, including at index 0.
     */
    private static boolean previousIsBlankLine(List<Node> nodes, int index, boolean precededByBOF) {
        // Walks back from index over blank text until it meets an EOL (true) or a non-blank or
        // non-text node (false). For [EOL, " ", EOL] at index 2 it skips " " and finds the EOL at
        // 0, so the second EOL ends a blank line; running off the start returns precededByBOF.
        int i = index;
        if (i == 0) {
            return precededByBOF;
        }
        do {
            final Node node = nodes.get(i - 1);
            if (node.isRawEOL()) {
                return true;
            }
            final Text text;
            if ((text = node.asText()) == null || !text.getText().isBlank()) {
                return false;
            }
        } while (--i > 0);
        return precededByBOF;
    }

    /**
     * Splits the arguments of a multi-argument brace command at top-level commas, e.g. [text
     * "a,b"] gives [[a], [b]]. Commas inside nested commands or brace groups are not seen, since
     * only direct text nodes are split.
     */
    private static List<List<Node>> splitMultiArg(List<Node> args) {

        final List<List<Node>> splitArgs = new ArrayList<>();
        List<Node> currentArg = new ArrayList<>();

        final ArrayDeque<Node> todo = new ArrayDeque<>(args);
        Node n;
        final TextString commaSeparator = new TextString(",");
        while ((n = todo.pollFirst()) != null) {
            // Identity comparison: only the separator object created in this call counts as a cut,
            // so a text node reading "," from the document is split by the pattern branch instead.
            if (n == commaSeparator) {
                splitArgs.add(currentArg);
                currentArg = new ArrayList<>();
            } else {
                Text nt;
                if ((nt = n.asText()) != null
                        && nt.getText().indexOf(',') >= 0) {
                    // A negative limit keeps trailing empty parts, so "a," yields ["a", ""] and
                    // the trailing comma still produces a second, empty argument.
                    final String [] parts = LITERAL_COMMA_PATTERN.split(nt.getText(), -2);
                    Utils.invariant(parts.length >= 2); // there was a comma...

                    // Parts are pushed to the front in reverse with separators between them, so
                    // the deque then holds a, separator, b in source order and they are processed
                    // next, before the remaining nodes.
                    for (int i = parts.length - 1; i >= 0; --i) {
                        final String part = parts[i];
                        if (!part.isEmpty()) {
                            final TextString textString = new TextString(part);
                            todo.addFirst(textString);
                        }
                        if (i > 0) {
                            todo.addFirst(commaSeparator);
                        }
                    }
                } else {
                    /* Don't descend into commands */
                    currentArg.add(n);
                }
            }
        }
        splitArgs.add(currentArg);
        return splitArgs;
    }

    /**
     * Returns a view of the list starting at the first node that is not blank plain text; the
     * result shares storage with the input.
     */
    private static List<Node> skipLeadingPlainBlankTokens(List<Node> nodes) {
        int j = 0;
        for (; j < nodes.size() && isPlainSpace(nodes.get(j)); ++j);
        final List<Node> l = nodes.subList(j, nodes.size());
        return l;
    }

    private static boolean isPlainSpace(Node node) {
        final Text lookahead;
        final boolean b = (lookahead = node.asText()) != null
                && lookahead.isPlainText()
                && lookahead.getText().isBlank();
        return b;
    }

    /**
     * Converts a node list to LibDoc markup one node at a time, recursing into arguments, item
     * bodies and block bodies. precedByBOF only affects whether an EOL at the list start becomes a
     * paragraph.
     */
    private static List<LibDoc.Markup> toLibDoc(List<Node> nodes, boolean precedByBOF) {
        final List<LibDoc.Markup> markup = new ArrayList<>();
        for (int i = 0; i < nodes.size(); ++i) {
            final Node n = nodes.get(i);
            assert Utils.invariant(n != null);
            final Text text = n.asText();
            final Brace brace = n.asBrace();
            final Command command = n.asCommand();
            final BlockEndCommand end = n.asEndCommand();
            // For non-command nodes the name is null, which gives the UNKNOWN description; it is
            // only consulted in the command branch.
            final CommandDescription commandDescription = commandDescription(
                    command != null ? command.name() : null);
            if (n instanceof ClosedBlock) {
                final ClosedBlock b = (ClosedBlock) n;
                final String blockName = b.name();
                final Command tcommand = b.iCommand;
                final List<Node> tcommandArgs = tcommand.args();
                final List<Node> body = b.iBody;
                final List<Pair<Command, List<List<Node>>>> items = b.iItems;

                // A table becomes a definition list whose indicator is the name of the first block
                // argument's command, e.g. "code" for "@table @code".
                if ("table".equals(blockName)) {
                    String indicator = null;
                    if (!tcommandArgs.isEmpty()) {
                        final Command commandArg = tcommandArgs.get(0).asCommand();
                        if (commandArg != null) {
                            indicator = commandArg.name();
                        }
                    }
                    assert Utils.expect(indicator != null);
                    final List<LibDoc.DefinedRow> rows = new ArrayList<>();
                    for (final Pair<Command, List<List<Node>>> p : items) {
                        final Command pc = p.getA();
                        final List<List<Node>> pns = p.getB();
                        //@formatter:off
                        assert Utils.expect(pc != null 
                                && "item".equals(pc.name()));
                        //@formatter:on
                        assert Utils.expect(pns != null && pns.size() == 2);
                        final List<Node> itemArgs = pc.args();
                        final List<Node> itemxNodes = pns.get(0);
                        final List<Node> itemBody = pns.get(1);
                        // The defined terms of a row are the @item heading followed by the heading
                        // of each @itemx, in that order.
                        final List<List<LibDoc.Markup>> defined = new ArrayList<>();
                        defined.add(toLibDoc(itemArgs));
                        for (final Node itemxNode : itemxNodes) {
                            final Command itemxCommand = itemxNode.asCommand();
                            if (itemxCommand != null) {
                                defined.add(toLibDoc(itemxCommand.args()));
                            } else {
                                assert Utils.unexpected();
                            }
                        }
                        assert Utils.noop();
                        final List<List<LibDoc.Markup>> rowDefined = defined;
                        // The row body is trimmed of surrounding whitespace and paragraph breaks,
                        // so the EOL before the body does not start the definition with an empty
                        // paragraph.
                        final List<List<LibDoc.Markup>> rowContents =
                                Arrays.asList(trimSurroundingMarkupSpace(toLibDoc(itemBody),
                                        TRIM_PARAGRAPHS));
                        final LibDoc.DefinedRow row =
                                new LibDocMarkup.LibDocDefinedRow(rowDefined, rowContents);
                        rows.add(row);
                        assert Utils.noop();
                    }
                    markup.add(new LibDocMarkup.LibDocDefinitionList(rows, indicator));
                    assert Utils.noop();
                } else if ("itemize".equals(blockName) || "enumerate".equals(blockName)) {
                    String indicator = null;
                    // For itemize and enumerate the indicator is the first command after any
                    // leading blanks in the block arguments, e.g. "bullet" for "@itemize @bullet".
                    final List<Node> l = skipLeadingPlainBlankTokens(tcommandArgs);
                    if (!l.isEmpty()) {
                        final Command commandArg = l.get(0).asCommand();
                        if (commandArg != null) {
                            indicator = commandArg.name();
                        }
                    }
                    // Without such a command, itemize defaults to "bullet" and enumerate to "1";
                    // an argument that is plain text, such as "@enumerate a", also falls back to
                    // "1".
                    if (indicator == null) {
                        if ("itemize".equals(blockName)) {
                            indicator = "bullet";
                        }
                        if ("enumerate".equals(blockName)) {
                            indicator = "1";
                        }
                    }
                    assert Utils.expect(indicator != null);
                    final List<LibDoc.Row> rows = new ArrayList<>();
                    for (final Pair<Command, List<List<Node>>> p : items) {
                        rows.add(
                                new LibDocMarkup.LibDocRow(Arrays.asList(
                                        trimSurroundingMarkupSpace(toLibDoc(itemNodes(p)), TRIM_PARAGRAPHS))));
                    }
                    markup.add(new LibDocMarkup.LibDocEnumerate(rows, indicator));
                    assert Utils.noop();
                } else if ("multitable".equals(blockName)) {
                    final List<Node> columnWidthSpecification = tcommandArgs;
                    assert Utils.ignore(columnWidthSpecification);
                    /* TODO: make use of that */
                    final List<LibDoc.Row> rows = new ArrayList<>();
                    for (final Pair<Command, List<List<Node>>> p : items) {
                        final List<LibDoc.Markup> itemMarkup = toLibDoc(itemNodes(p));
                        final List<List<LibDoc.Markup>> rowCells = new ArrayList<>();
                        List<LibDoc.Markup> cell = new ArrayList<>();
                        // A multitable row is cut into cells at each LibDoc.Tab produced by @tab,
                        // e.g. [a, Tab, b] gives the cells [a] and [b]; the last cell is added
                        // after the loop, so a row always has one more cell than tabs.
                        for (final LibDoc.Markup x : itemMarkup) {
                            if (x instanceof LibDoc.Tab) {
                                rowCells.add(trimSurroundingMarkupSpace(cell, TRIM_PARAGRAPHS));
                                cell = new ArrayList<>();
                            } else {
                                cell.add(x);
                            }
                        }
                        rowCells.add(trimSurroundingMarkupSpace(cell, TRIM_PARAGRAPHS));
                        rows.add(new LibDocMarkup.LibDocRow(rowCells));
                        assert Utils.noop();
                    }
                    markup.add(new LibDocMarkup.LibDocMultitable(rows));
                    assert Utils.noop();
                } else if (Arrays.asList("example", "display").contains(blockName)) {
                    // example and display bodies become preformatted blocks after their first and
                    // last blank lines are removed.
                    markup.add(new LibDocMarkup.LibDocPreformatted(
                            toLibDoc(trimSurroundingBlankLines(body))));
                } else if ("group".equals(blockName)) {
                    // group and flushright add no wrapper: their trimmed bodies are inlined into
                    // the surrounding markup.
                    markup.addAll(toLibDoc(trimSurroundingBlankLines(body)));
                } else if (Arrays.asList("flushright").contains(blockName)) {
                    markup.addAll(toLibDoc(trimSurroundingBlankLines(body)));
                } else if ("menu".equals(blockName)) {
                    // ignored
                    assert Utils.noop();
                } else if ("quotation".equals(blockName)) {
                    markup.add(new LibDocMarkup.LibDocQuotation(
                            toLibDoc(trimSurroundingBlankLines(body))));
                } else {
                    assert Utils.tellme();
                }
                assert Utils.noop();
            } else if (text != null) {
                // An EOL that ends a blank line becomes a paragraph break; any other EOL is
                // emitted as a newline text, e.g. text, EOL, EOL gives text, newline, paragraph.
                if (text.isRawEOL() && previousIsBlankLine(nodes, i, precedByBOF)) {
                    markup.add(LibDocMarkup.LibDocParagraph.INSTANCE);
                } else {
                    markup.add(new LibDocMarkup.LibDocText(text.getText()));
                }
            } else if (command != null) {
                // @formatter:off
                switch (commandDescription.iType) {
                case UNKNOWN:
                    assert Utils.tellme(); // Fatal
                    break;
                case PLAIN: {
                    // @tab is emitted as a Tab marker so the multitable branch can split cells on
                    // it.
                    if ("tab".equals(command.name())) {
                        markup.add(LibDocMarkup.LibDocTab.INSTANCE);
                        break;
                    }
                    // A PLAIN NONE command with a replacement emits it, and an empty replacement
                    // (as for "@:") emits nothing.
                    String replacement = (commandDescription.iArgType == CommandArgType.NONE)
                                ? commandDescription.iStringReplacement
                                : null;
                    if (replacement != null) {
                        if (!replacement.isEmpty()) {
                            markup.add(new LibDocMarkup.LibDocText(replacement));
                        }
                        break;
                    }
                    // A PLAIN command without a replacement produces nothing; only IGNORE ones do
                    // so silently.
                    switch (commandDescription.iCommandAttribute) {
                    case DEFAULT:
                        assert Utils.tellme(); // Fatal
                        break;
                    default:
                        break;
                    }
                    break;
                }
                // A block command still present here was never closed into a ClosedBlock; it
                // produces no output.
                case BLOCK:
                    switch (commandDescription.iCommandAttribute) {
                    case DEFAULT:
                        assert Utils.tellme(); // Fatal
                        break;
                    default:
                        break;
                    }
                    break;
                case LINE:
                    // Section and heading commands, including FakeSubheading, become titles built
                    // from their converted arguments.
                    if ("c".equals(command.name())) {
                        assert Utils.unexpected();
                    } else if (Arrays.asList("section", "subsection", "subsubsection", "subheading")
                            .contains(command.name())) {
                        markup.add(new LibDocMarkup.LibDocTitle(toLibDoc(command.args())));
                    } else {
                        final String titleMacroExpansion;
                        // Predicate-documentation section commands have no arguments and emit a
                        // fixed title, e.g. @returnvalue gives the title "Return Value".
                        if ((titleMacroExpansion = BIPS_TITLE_COMMAND_EXPANSIONS.get(command.name()))
                                != null) {
                            markup.add(new LibDocMarkup.LibDocTitle(Arrays.asList(
                                    new LibDocMarkup.LibDocText(titleMacroExpansion))));
                            break;
                        }
                        // Other line commands produce no output; index and node commands are
                        // marked IGNORE and pass silently, which includes @item outside a closed
                        // block.
                        switch (commandDescription.iCommandAttribute) {
                        case DEFAULT:
                            assert Utils.tellme(); // Fatal
                            break;
                        case IGNORE:
                            assert Utils.noop();
                            break;
                        default:
                            break;
                        }
                    }
                    break;
                case BRACE:
                    switch (commandDescription.iCommandAttribute) {
                    case DEFAULT:
                        String replacement;
                        // Brace commands with a replacement emit it as text, wrapped in
                        // LibDocStyled when a style is registered.
                        if ((replacement = (commandDescription.iArgType == CommandArgType.NONE)
                                    ? commandDescription.iStringReplacement
                                    : null) != null) {
                            if (!replacement.isEmpty()) {
                                final String style = commandDescription.iStringReplacementStyle;
                                LibDoc.Text docText = new LibDocMarkup.LibDocText(replacement);

                                boolean wantWhitespaceBefore = false;
                                LibDoc.Markup styled = docText;
                                if (style != null) {
                                    styled = new LibDocMarkup.LibDocStyled(docText, style);
                                    // Annotation replacements such as @isoAnn get a space before
                                    // them so they do not run into the preceding text.
                                    if ("annotation".equals(style)) {
                                        wantWhitespaceBefore = true;
                                    }
                                }
                                if (wantWhitespaceBefore) {
                                    markup.add(LibDocMarkup.LibDocText.SPACE);
                                }
                                markup.add(styled);
                            }
                        } else {
                            switch (commandDescription.iArgType) {
                            case UNKNOWN:
                                assert Utils.tellme(); // Fatal
                                break;
                            case NONE:
                                /* Markup "@br" comes alone */
                                if ("br".equals(commandDescription.iName)) {
                                    // @br has no replacement and emits a paragraph break.
                                    markup.add(LibDocMarkup.LibDocParagraph.INSTANCE);
                                } else {
                                    assert Utils.tellme(); // Fatal
                                }
                                break;
                            case ONE:
                                /* Markup "@<cmd>{...}" */
                                final LibDoc.Markup styled;
                                // @since and @sinceAnn put the text "since " before their contents
                                // and style the result as an annotation, e.g. @since{4.2} gives an
                                // annotation reading since 4.2.
                                if (Arrays.asList("since", "sinceAnn").contains(commandDescription.iName)) {
                                    final List<LibDoc.Markup> styledContents = new ArrayList<>();
                                    styledContents.add(new LibDocMarkup.LibDocText("since "));
                                    styledContents.addAll(toLibDoc(command.args()));
                                    styled = new LibDocMarkup.LibDocStyled(styledContents, "annotation");
                                } else {
                                    // Any other one-argument brace command becomes its contents
                                    // styled with the command name, e.g. @var{X} gives X styled
                                    // "var".
                                    styled = new LibDocMarkup.LibDocStyled(toLibDoc(command.args()),
                                            commandDescription.iName);
                                }
                                markup.add(styled);
                                break;
                            case MULTI:
                                /* Markup "@<cmd>{..., ..., ...}" */
                                final List<List<Node>> splitArgs = splitMultiArg(command.args());
                                // Cross references use only their first argument as the displayed
                                // name: pxref emits "see ", xref emits "See " and ref emits
                                // nothing before it, and the name is styled "xref".
                                if (Arrays.asList("pxref", "xref", "ref").contains(commandDescription.iName)) {
                                    final List<Node> firstArg = splitArgs.get(0);
                                    final List<LibDoc.Markup> nodeName = toLibDoc(firstArg);
                                    String seeString;
                                    String style = null;
                                    if ("pxref".equals(commandDescription.iName)) {
                                        seeString = "see ";
                                        style = "xref";
                                    } else if ("xref".equals(commandDescription.iName)) {
                                        seeString = "See ";
                                        style = "xref";
                                    } else if ("ref".equals(commandDescription.iName)) {
                                        seeString = "";
                                        style = "xref";
                                    } else {
                                        assert Utils.invariant(false);
                                        seeString = "";
                                    }
                                    if (!seeString.isEmpty()) {
                                        markup.add(new LibDocMarkup.LibDocText(seeString));
                                    }
                                    final List<LibDoc.Markup> styledRef;
                                    if (style != null) {
                                        styledRef =
                                                Arrays.asList(new LibDocMarkup.LibDocStyled(nodeName, style));
                                    } else {
                                        styledRef = nodeName;
                                    }
                                    markup.addAll(styledRef);
                                    assert Utils.noop();
                                } else if ("email".equals(commandDescription.iName)) {
                                    // email displays its second argument if one is given,
                                    // otherwise the address itself.
                                    final List<LibDoc.Markup> displayedText = toLibDoc(
                                            (splitArgs.size() > 1) ? splitArgs.get(1) : splitArgs.get(0));
                                    markup.addAll(displayedText);
                                } else if (Arrays.asList("uref", "url")
                                        .contains(commandDescription.iName)) {
                                    // uref displays its third argument if present, else its
                                    // second, else the URL itself, matching the Texinfo argument
                                    // order.
                                    final List<LibDoc.Markup> displayedText = toLibDoc(
                                            (splitArgs.size() > 2) ? splitArgs.get(2)
                                                    : (splitArgs.size() > 1) ? splitArgs.get(1)
                                                            : splitArgs.get(0));
                                    markup.addAll(displayedText);
                                } else {
                                    assert Utils.tellme(); // Fatal
                                }
                                break;
                            default:
                                break;
                            }
                        }
                        break;
                    default:
                        break;
                    }
                    break;
                default:
                    break;
                }
                assert Utils.noop();
                // @formatter:on
            } else if (brace != null) {
                // A bare brace group contributes its converted contents without any wrapper.
                final List<LibDoc.Markup> contents = toLibDoc(brace.args());
                markup.addAll(contents);
            } else if (end != null) {
                // An @end still in the tree did not match any open block; it produces no output.
                assert Utils.tellme();
            } else {
                assert Utils.tellme();
            }
            assert Utils.noop();
        }
        return markup;
    }

    /*
     * Removes a leading and a trailing line consisting only of blank text.
     */
    private static List<Node> trimSurroundingBlankLines(List<Node> body) {
        // Works on a copy and returns it, so the body list held by the ClosedBlock is not changed.
        final List<Node> result = new ArrayList<>(body);

        int firstBlankLineEnd = -1;
        for (int i = 0; i < result.size(); ++i) {
            final Text t = result.get(i).asText();
            if (t == null) {
                break;
            }
            if (t.isRawEOL()) {
                firstBlankLineEnd = i;
                break;
            }
            if (!t.getText().isBlank()) {
                break;
            }
        }

        // firstBlankLineEnd stays -1 unless the leading nodes up to the first EOL are all blank
        // text, in which case 0 through that EOL are removed; otherwise the sublist is empty and
        // nothing is cleared.
        result.subList(0, firstBlankLineEnd + 1).clear();

        int lastBlankLineStart = result.size();
        for (int i = result.size(); i > 0; --i) {
            final int idx = i - 1;
            final Text t;
            if ((t = result.get(idx).asText()) == null) {
                break;
            }
            if (t.isRawEOL()) {
                lastBlankLineStart = idx;
                break;
            }
            if (!t.getText().isBlank()) {
                break;
            }
        }
        // Removes the last EOL and the blank text after it, e.g. [x, EOL, " "] becomes [x]; when
        // the tail holds no EOL, lastBlankLineStart stays at the size and nothing is removed.
        result.subList(lastBlankLineStart, result.size()).clear();
        return result;
    }

    /**
     * Raw single apostrophe; created by rawItemContext so toText can make an ApostropheTextItem.
     */
    private static class RawApostropheItem extends RawTextItem {
        public RawApostropheItem(TexinfoParser.Text_itemContext context) {
            super(context);
        }
    }

    private static class RawBackTickItem extends RawTextItem {
        public RawBackTickItem(TexinfoParser.Text_itemContext context) {
            super(context);
        }
    }

    static {
        {
            // LinkedHashMap keeps the table order; each name must be new, so a duplicate row trips
            // the invariant while the later row still replaces the earlier one.
            final Map<String, CommandDescription> map = new LinkedHashMap<>();

            //@formatter:off
            final CommandDescription[] commandDescriptions = new CommandDescription[] {
                c(" "               , CommandType.PLAIN, CommandArgType.NONE,  " "),
                c(":"               , CommandType.PLAIN, CommandArgType.NONE,  ""),
                c("@"               , CommandType.PLAIN, CommandArgType.NONE,  "@"),
                c("&"               , CommandType.PLAIN, CommandArgType.NONE,  "&"),
                c("ampchar"         , CommandType.BRACE, CommandArgType.NONE,  "&"),
                c("anchor"          , CommandType.BRACE, CommandArgType.MULTI, CommandAttribute.IGNORE),
                c("asis"            , CommandType.BRACE, CommandArgType.ONE),
                c("atchar"          , CommandType.BRACE, CommandArgType.NONE,  "@"),
                c("b"               , CommandType.BRACE, CommandArgType.ONE),
                c("br"              , CommandType.BRACE, CommandArgType.NONE),
                c("backslashchar"   , CommandType.BRACE, CommandArgType.NONE,  "\\"),
                c("bullet"          , CommandType.BRACE, CommandArgType.NONE,  "\u2022"),
                c("cindex"          , CommandType.LINE,  CommandArgType.ONE,   CommandAttribute.IGNORE),
                c("code"            , CommandType.BRACE, CommandArgType.ONE,   QuoteContext.VERBATIM),
                c("columnfractions" , CommandType.PLAIN, CommandArgType.NONE),
                c("comma"           , CommandType.BRACE, CommandArgType.NONE,  ","),
                c("command"         , CommandType.BRACE, CommandArgType.ONE),
                c("dfn"             , CommandType.BRACE, CommandArgType.ONE),
                c("dots"            , CommandType.BRACE, CommandArgType.NONE,  "\u2026"),
                c("email"           , CommandType.BRACE, CommandArgType.MULTI),
                c("emph"            , CommandType.BRACE, CommandArgType.ONE),
                c("end"             , CommandType.BLOCK, CommandArgType.ONE),
                c("enddots"         , CommandType.BRACE, CommandArgType.NONE,  "\u2026"),
                c("enumerate"       , CommandType.BLOCK, CommandArgType.ONE),
                c("env"             , CommandType.BRACE, CommandArgType.ONE,   QuoteContext.VERBATIM),
                c("euro"            , CommandType.BRACE, CommandArgType.NONE,  "\u20ac"),
                c("example"         , CommandType.BLOCK, CommandArgType.NONE,  QuoteContext.VERBATIM),
                c("expansion"       , CommandType.BRACE, CommandArgType.NONE,  "\u2192"),
                c("file"            , CommandType.BRACE, CommandArgType.ONE,   QuoteContext.VERBATIM),
                c("findex"          , CommandType.LINE,  CommandArgType.ONE,   CommandAttribute.IGNORE),
                c("flushleft"       , CommandType.BLOCK, CommandArgType.NONE),
                c("flushright"      , CommandType.BLOCK, CommandArgType.NONE),
                c("group"           , CommandType.BLOCK, CommandArgType.NONE),
                c("hashchar"        , CommandType.BRACE, CommandArgType.NONE,  "#"),
                c("hook"            , CommandType.BRACE, CommandArgType.NONE,  "hook", "annotation"),
                c("i"               , CommandType.BRACE, CommandArgType.ONE),
                c("item"            , CommandType.LINE,  CommandArgType.ONE),
                c("itemize"         , CommandType.BLOCK, CommandArgType.ONE),
                c("itemx"           , CommandType.LINE,  CommandArgType.ONE),
                c("kbd"             , CommandType.BRACE, CommandArgType.ONE,   QuoteContext.VERBATIM),
                c("key"             , CommandType.BRACE, CommandArgType.ONE,   QuoteContext.VERBATIM),
                c("lbracechar"      , CommandType.BRACE, CommandArgType.NONE,  "{"),
                c("menu"            , CommandType.BLOCK, CommandArgType.NONE),
                c("multitable"      , CommandType.BLOCK, CommandArgType.ONE),
                c("node"            , CommandType.LINE,  CommandArgType.MULTI, CommandAttribute.IGNORE),
                c("noindent"        , CommandType.PLAIN, CommandArgType.NONE,  CommandAttribute.IGNORE),
                c("option"          , CommandType.BRACE, CommandArgType.ONE),
                c("page"            , CommandType.LINE,  CommandArgType.NONE,  CommandAttribute.IGNORE),
                c("pxref"           , CommandType.BRACE, CommandArgType.MULTI, QuoteContext.DEFAULT),
                c("quotation"       , CommandType.BLOCK, CommandArgType.ONE,   QuoteContext.DEFAULT),
                c("quotedblleft"    , CommandType.BRACE, CommandArgType.NONE,  LEFT_DOUBLE_QUOTATION_MARK),
                c("quotedblright"   , CommandType.BRACE, CommandArgType.NONE,  RIGHT_DOUBLE_QUOTATION_MARK),
                c("quoteleft"       , CommandType.BRACE, CommandArgType.NONE,  "\u2018"),
                c("quoteright"      , CommandType.BRACE, CommandArgType.NONE,  "\u2019"),
                c("quotedblbase"    , CommandType.BRACE, CommandArgType.NONE,  "\u201e"),
                c("quotesinglbase"  , CommandType.BRACE, CommandArgType.NONE,  "\u201a"),
                c("guillemetleft"   , CommandType.BRACE, CommandArgType.NONE,  "\u00ab"),
                c("guillemetright"  , CommandType.BRACE, CommandArgType.NONE,  "\u00bb"),
                c("guilsinglleft"   , CommandType.BRACE, CommandArgType.NONE,  "\u2039"),
                c("guilsinglright"  , CommandType.BRACE, CommandArgType.NONE,  "\u203a"),
                c("r"               , CommandType.BRACE, CommandArgType.ONE),
                c("rbracechar"      , CommandType.BRACE, CommandArgType.NONE,  "}"),
                c("ref"             , CommandType.BRACE, CommandArgType.MULTI, QuoteContext.DEFAULT),
                c("result"          , CommandType.BRACE, CommandArgType.NONE,  "\u21d2"),
                c("samp"            , CommandType.BRACE, CommandArgType.ONE,   QuoteContext.DEFAULT),
                c("section"         , CommandType.LINE,  CommandArgType.ONE),
                c("strong"          , CommandType.BRACE, CommandArgType.ONE),
                c("subheading"      , CommandType.LINE,  CommandArgType.ONE),
                c("subsection"      , CommandType.LINE,  CommandArgType.ONE),
                c("subsubsection"   , CommandType.LINE,  CommandArgType.ONE),
                c("t"               , CommandType.BRACE, CommandArgType.ONE,   QuoteContext.VERBATIM),
                c("tab"             , CommandType.PLAIN, CommandArgType.NONE),
                c("table"           , CommandType.BLOCK, CommandArgType.ONE),
                c("textdegree"      , CommandType.BRACE, CommandArgType.NONE,  "\u00b0"),
                c("uref"            , CommandType.BRACE, CommandArgType.MULTI, QuoteContext.DEFAULT),
                c("var"             , CommandType.BRACE, CommandArgType.ONE),
                c("xref"            , CommandType.BRACE, CommandArgType.MULTI, QuoteContext.DEFAULT),
                c("{"               , CommandType.PLAIN, CommandArgType.NONE,  "{"),
                c("}"               , CommandType.PLAIN, CommandArgType.NONE,  "}"),

                // -- BIPS Support -----------------------------------------------------
                c("annotations"     , CommandType.BRACE, CommandArgType.ONE),
                c("isoAnn"          , CommandType.BRACE, CommandArgType.NONE,  "ISO",         "annotation"),
                c("hookAnn"         , CommandType.BRACE, CommandArgType.NONE,  "hook",        "annotation"),
                c("hookableAnn"     , CommandType.BRACE, CommandArgType.NONE,  "hookable",    "annotation"),
                c("developmentAnn"  , CommandType.BRACE, CommandArgType.NONE,  "development", "annotation"),
                c("declarationAnn"  , CommandType.BRACE, CommandArgType.NONE,  "declaration", "annotation"),
                c("deprecatedAnn"   , CommandType.BRACE, CommandArgType.NONE,  "deprecated",  "annotation"),
                c("sinceAnn"        , CommandType.BRACE, CommandArgType.ONE),
                /*  Index commands */
                c("PLXindex"        , CommandType.LINE,  CommandArgType.ONE,   CommandAttribute.IGNORE),
                c("plindex"         , CommandType.LINE,  CommandArgType.ONE,   CommandAttribute.IGNORE),
                c("use"             , CommandType.BRACE, CommandArgType.ONE),
                c("since"           , CommandType.BRACE, CommandArgType.ONE),
                c("synopsis"        , CommandType.LINE,  CommandArgType.NONE,  QuoteContext.DEFAULT),
                /* Predicate spec elements */
                c("arg"             , CommandType.LINE,  CommandArgType.ONE),
                c("arguments"       , CommandType.BLOCK, CommandArgType.NONE),
                c("endargs"         , CommandType.BLOCK, CommandArgType.NONE),
                c("backtracking"    , CommandType.LINE,  CommandArgType.NONE),
                c("exceptions"      , CommandType.LINE,  CommandArgType.NONE),
                c("description"     , CommandType.LINE,  CommandArgType.NONE),
                c("tips"            , CommandType.LINE,  CommandArgType.NONE),
                c("see"             , CommandType.LINE,  CommandArgType.NONE),
                c("comments"        , CommandType.LINE,  CommandArgType.NONE),
                c("examples"        , CommandType.LINE,  CommandArgType.NONE),
                c("returnvalue"     , CommandType.LINE,  CommandArgType.NONE),
                c("math"            , CommandType.BRACE, CommandArgType.ONE),
                c("value"           , CommandType.BRACE, CommandArgType.ONE,   CommandAttribute.TODO),
                c("footnote"        , CommandType.BRACE, CommandArgType.ONE,   CommandAttribute.TODO),
                c("w"               , CommandType.BRACE, CommandArgType.ONE),
                c("display"         , CommandType.BLOCK, CommandArgType.NONE),
                c("minus"           , CommandType.BRACE, CommandArgType.NONE,  "-"),
                c("PhdThesis"       , CommandType.BRACE, CommandArgType.MULTI, CommandAttribute.IGNORE),
                // end-of-input marker used when assembling blocks
                c("close all"       , CommandType.PLAIN, CommandArgType.NONE),
            };
            // The map key is the command name exactly as it appears after '@' in the source,
            // including single-character names such as " " and "{".
            for (final CommandDescription d : commandDescriptions) {
                final CommandDescription old = map.put(d.iName, d);
                assert Utils.invariant(old == null);
            }
            //@formatter:on
            COMMAND_DESCRIPTIONS = map;
        }

        {
            // Pairs of line command name and the title text toLibDoc emits for it.
            final String[][] entries = new String[][] {
                    { "backtracking", "Backtracking" }, { "comments", "Comments" },
                    { "description", "Description" }, { "examples", "Examples" },
                    { "exceptions", "Exceptions" }, { "returnvalue", "Return Value" },
                    { "see", "See Also" }, { "synopsis", "Synopsis" }, { "tips", "Tips" }, };

            BIPS_TITLE_COMMAND_EXPANSIONS = new HashMap<>();
            for (final String[] n : entries) {
                BIPS_TITLE_COMMAND_EXPANSIONS.put(n[0], n[1]);
            }
        }
    }

    /**
     * Public entry point: parses Texinfo text and converts it to LibDoc markup, returning null
     * when the parser reported any syntax error.
     */
    public static List<LibDoc.Markup> texinfoToLibDoc(CharSequence texinfo) {
        final Markup markup = Texinfo.parse(texinfo);
        if (markup != null) {
            return toLibDoc(markup);
        } else {
            return null;
        }
    }

    /**
     * Nests block commands and items over a flat node list using a stack of open blocks. Closing a
     * block replaces its nodes with a ClosedBlock in place, and the index is moved back to
     * reprocess from there; the Close sentinel at the end closes whatever is still open.
     */
    private static List<Node> assembleBlockCommands(List<Node> originalItems) {

        /*
         * Copy to modify nodes list without side effects
         */
        final List<Node> nodes = new ArrayList<>(originalItems);
        // The sentinel guarantees that every open item and block sees a closing node before the
        // loop ends.
        nodes.add(Close.INSTANCE);
        // Upper limit on loop rounds, four per node, checked only by the invariant; rounds that
        // insert nodes do not advance i, so the count can exceed the node count.
        final int bound = (nodes.size() * 2 * 2);
        final Deque<OpenBlock> nesting = new ArrayDeque<>();
        int i = 0;
        int iterations = 0;
        while (i < nodes.size()) {

            assert Utils.invariant(iterations <= bound);

            // The deque is used as a stack with the innermost open block first; it is null when no
            // block is open.
            final OpenBlock top = peekTop(nesting);
            final String topTag = top == null ? null : top.iTag;
            final CommandDescription topDescription = top == null ? null : commandDescription(top.iTag);
            final CommandType topType = topDescription == null ? CommandType.UNKNOWN : topDescription.iType;
            assert Utils.invariant(nodes.get(i) != null);
            final Node node = nodes.get(i);
            final BlockEndCommand end = node.asEndCommand();
            final Command close = node == Close.INSTANCE ? Close.INSTANCE : null;

            final Command command;
            final CommandDescription commandDescriptor;
            if ((command = node.asCommand()) != null
                    && (commandDescriptor = commandDescription(command.name())) != null) {

                // An @item, an @end or the sentinel ends a currently open item; the item is closed
                // first and the same node is then handled again against the enclosing block.
                if ((Arrays.asList("item", "end").contains(commandDescriptor.iName) || close != null)
                        && "item".equals(topTag)) {
                    // the current item ends here
                    nesting.pop();
                    // The item's close returns the index of the node that ended it, so the next
                    // round processes that node again.
                    i = top.close(i, nodes);
                } else if ("item".equals(commandDescriptor.iName) && topType != CommandType.BLOCK) {
                    // an @item outside any block gets a surrounding table
                    final FakeTable fakeTable = new FakeTable(
                            Collections.singletonList(
                                    new BraceCommand("code", Collections.emptyList(), command.getContext())),
                            command.getContext());
                    // An @item outside any block gets a synthetic table with @code as indicator
                    // inserted before it; i is not advanced, so the table opens next and the item
                    // is then seen inside it.
                    nodes.add(i, fakeTable);
                } else if ("itemx".equals(commandDescriptor.iName) && !"item".equals(topTag)) {
                    // An @itemx with no open item is turned into an @item and reprocessed in the
                    // next round.
                    nodes.set(i, new FakeItem(command));
                } else {
                    assert Utils.expect(
                            skipLeadingPlainBlankTokens(command.args()).isEmpty() == command.args().isEmpty());
                    // @synopsis with arguments is handled as an @item, which outside a block then
                    // gets a synthetic table of its own.
                    if ("synopsis".equals(command.name()) && !command.args().isEmpty()) {
                        nodes.set(i, new FakeItem(command));
                    } else if (close != null) {
                        assert Utils.invariant(i + 1 == nodes.size());
                        // Once no block is open the sentinel is removed and the loop ends, since i
                        // then equals the list size.
                        if (nesting.isEmpty()) {
                            nodes.remove(i);
                        } else {
                            /*
                             * Close the innermost open block; the remaining ones are closed in later rounds
                             */
                            final BlockEndCommand fakeEnd = new BlockEndCommand(topTag, command.getContext());
                            // A synthetic end for the innermost block is inserted before the
                            // sentinel; the next round closes that block, and this repeats until
                            // the stack is empty.
                            nodes.add(i, fakeEnd);
                        }
                    } else {
                        assert Utils.noop();
                        if (end != null) {
                            // An @end closes the innermost open block only when the names match,
                            // e.g. "@end table" while a table is innermost.
                            if (end.getBlockName() != null && end.getBlockName().equals(topTag)) {
                                nesting.pop();
                                i = top.close(i, nodes);
                            } else {
                                /* Skip unbalanced block ends */
                                assert Utils.tellme();
                                // A mismatched @end, or one without a name, stays in the list and
                                // is skipped; toLibDoc later drops it.
                                ++i;
                            }
                        } else if ("arguments".equals(commandDescriptor.iName)) {
                            /* "@arguments" becomes a subheading followed by a table */
                            //@formatter:off
                            final FakeSubheading fakeSubheading = new FakeSubheading(
                                    Collections.singletonList(new TextString("Arguments")), command.getContext());
                            final FakeTable fakeTable = new FakeTable(
                                    Collections.singletonList(
                                    new BraceCommand("var", Collections.emptyList(), command.getContext())), command.getContext());
                            // Both nodes are inserted at i, so the subheading ends up before the
                            // table; i is not advanced and the subheading is handled next.
                            nodes.remove(i);
                            nodes.add(i, fakeTable);
                            nodes.add(i, fakeSubheading);
                            //@formatter:on
                        } else if ("endargs".equals(commandDescriptor.iName)) {
                            // @endargs closes the table opened for @arguments.
                            final BlockEndCommand fakeEnd = new BlockEndCommand("table", command.getContext());
                            nodes.set(i, fakeEnd);
                        } else if ("arg".equals(commandDescriptor.iName)) {
                            // @arg becomes an @item of that table and is reprocessed in the next
                            // round.
                            final FakeItem fakeItem = new FakeItem(command);
                            nodes.set(i, fakeItem);
                        } else {
                            assert Utils.noop();
                            if ("item".equals(commandDescriptor.iName)) {
                                final boolean topIsNull = top == null;
                                assert Utils.invariant(topType == CommandType.BLOCK);
                                assert Utils.ignore(topIsNull);
                                // An @item opens a pseudo-block whose tag is "item" and whose mark
                                // is the item command; its arguments stay on the command.
                                nesting.push(
                                        new OpenBlock("item", command) {
                                    @Override
                                    int close(int index, List<Node> nodes) {
                                        /* Collect backwards up to the item command */
                                        final List<Node> body = new ArrayList<>();
                                        // Collects the nodes between the item command and the
                                        // ending node, walking backwards and then reversing them
                                        // into source order.
                                        int j = index - 1;
                                        for (; j >= 0 && nodes.get(j) != iMark; --j) {
                                            body.add(nodes.get(j));
                                        }
                                        Collections.reverse(body);
                                        assert Utils.invariant(j >= 0);
                                        // The removed range covers the item command and its body
                                        // but not the ending node at index, which stays in the
                                        // list.
                                        final List<Node> subList = nodes.subList(j, index);
                                        subList.clear();
                                        final List<Pair<Command, List<List<Node>>>> items = iItems;
                                        final List<Node> strippedItems = new ArrayList<>();
                                        // The items of an open item are its @itemx commands, each
                                        // recorded with an empty row list; only the commands are
                                        // kept.
                                        for (final Pair<Command, List<List<Node>>> p : items) {
                                            final Command itemCommand = p.getA();
                                            assert Utils.expect(itemCommand != null
                                                    && "itemx".equals(itemCommand.name()));
                                            assert Utils.expect(p.getB() != null && p.getB().isEmpty());
                                            strippedItems.add(itemCommand);
                                        }
                                        // top here is the enclosing block that was innermost when
                                        // this item opened, so the finished item is added to that
                                        // block's items together with its itemx commands and body.
                                        top.addItem(command, strippedItems, body);

                                        assert Utils.invariant(j <= index);
                                        // j now indexes the node that ended the item, which the
                                        // caller processes next.
                                        return j;
                                    }
                                });
                                ++i;
                            } else if ("itemx".equals(commandDescriptor.iName)) {
                                assert Utils.invariant("item".equals(topTag));
                                // An @itemx under an open item is attached to it and removed from
                                // the list, so it does not become part of the item body.
                                top.addItem(command);
                                nodes.remove(i);
                            } else if (commandDescriptor.iType == CommandType.BLOCK) {
                                // Any other block command opens a block tagged with its name and
                                // marked by the opening command.
                                nesting.push(new OpenBlock(commandDescriptor.iName, command) {
                                    @Override
                                    int close(int index, List<Node> nodes) {

                                        /* Collect backwards until the block open command */
                                        final List<Node> body = new ArrayList<>();
                                        int j = index - 1;
                                        for (; j >= 0 && nodes.get(j) != iMark; --j) {
                                            body.add(nodes.get(j));
                                        }

                                        assert Utils.invariant(j >= 0);

                                        // Here the range also covers the matching @end at index,
                                        // which is consumed along with the opening command and the
                                        // body.
                                        final List<Node> subList = nodes.subList(j, index + 1);
                                        subList.clear();
                                        Collections.reverse(body);
                                        final ClosedBlock b = new ClosedBlock(command, iItems, body);
                                        nodes.add(j, b);
                                        assert Utils.invariant(j <= index);
                                        // Processing resumes right after the new ClosedBlock,
                                        // which is not examined again.
                                        return j + 1;
                                    }
                                });
                                ++i;
                            } else {
                                // Commands that are not block-related stay in place.
                                ++i;
                            }
                        }
                    }
                }
            } else {
                ++i;
            }
            ++iterations;
        }
        return nodes;
    }

    /**
     * ArrayDeque.push inserts at the front, so the front element is the most recently opened
     * block.
     */
    private static <E> E peekTop(Deque<E> stack) {
        return stack.peekFirst();
    }

    @SuppressWarnings("unused")
    private static List<LibDoc.Markup> trimLeadingMarkupSpace(List<LibDoc.Markup> nodes) {
        return trimLeadingMarkupSpace(nodes, !TRIM_PARAGRAPHS);
    }

    /**
     * Works on a copy: leading whitespace-only text is removed, and the first text holding
     * non-whitespace is cut at that character, which ends the scan. Paragraphs are removed only
     * when trimParagraphs is set, and any other element ends the scan.
     */
    private static List<LibDoc.Markup> trimLeadingMarkupSpace(List<LibDoc.Markup> nodes,
            boolean trimParagraphs) {
        final List<LibDoc.Markup> tmp = new ArrayList<>(nodes);

        final ListIterator<LibDoc.Markup> iterator = tmp.listIterator();
        while (iterator.hasNext()) {
            final LibDoc.Markup n = iterator.next();
            if (n instanceof LibDoc.Text) {
                final String tt = ((LibDoc.Text) n).getText();
                int i = 0;
                // Steps by code point so characters outside the basic plane are tested as one
                // character.
                for (; i < tt.length(); i += Character.charCount(tt.codePointAt(i))) {
                    if (!Character.isWhitespace(tt.codePointAt(i))) {
                        break;
                    }
                }
                if (i == tt.length()) {
                    iterator.remove();
                    continue;
                } else if (i < tt.length()) {
                    iterator.set(new LibDocMarkup.LibDocText(tt.substring(i)));
                }
                return tmp;
            } else if (trimParagraphs && n instanceof LibDoc.Paragraph) {
                iterator.remove();
            } else {
                return tmp;
            }
        }
        return tmp;
    }

    /**
     * Raw counterpart of trimLeadingMarkupSpace: removes leading whitespace-only raw text,
     * including RawTextEOL items, and cuts the first text with content. A command or brace item
     * stops the scan unchanged.
     */
    private static List<Raw> trimRawLeadingSpace(List<Raw> rawNodes) {
        final List<Raw> tmp = new ArrayList<>(rawNodes);
        final ListIterator<Raw> iterator = tmp.listIterator();
        while (iterator.hasNext()) {
            final RawText t;
            if ((t = iterator.next().asRawText()) == null) {
                break;
            }
            final String tt = t.getText();

            int i = 0;
            for (; i < tt.length(); i += Character.charCount(tt.codePointAt(i))) {
                if (!Character.isWhitespace(tt.codePointAt(i))) {
                    break;
                }
            }
            if (i == tt.length()) {
                iterator.remove();
                continue;
            } else if (i < tt.length()) {
                iterator.set(new RawTextStringItem(tt.substring(i)));
            }
            return tmp;
        }
        return tmp;
    }

    @SuppressWarnings("unused")
    private static List<LibDoc.Markup> trimSurroundingMarkupSpace(List<LibDoc.Markup> nodes) {
        return trimSurroundingMarkupSpace(nodes, !TRIM_PARAGRAPHS);
    }

    /**
     * Trims the leading end first, then scans from the end: whitespace-only text is removed and
     * the last text with content is cut after its final non-whitespace character, e.g. "a b  "
     * becomes "a b".
     */
    private static List<LibDoc.Markup> trimSurroundingMarkupSpace(List<LibDoc.Markup> nodes,
            boolean trimParagraphs) {

        final List<LibDoc.Markup> tmp = new ArrayList<>(trimLeadingMarkupSpace(nodes, trimParagraphs));
        final ListIterator<LibDoc.Markup> iterator = tmp.listIterator(tmp.size());

        while (iterator.hasPrevious()) {
            final LibDoc.Markup n = iterator.previous();
            if (n instanceof LibDoc.Text) {
                final String tt = ((LibDoc.Text) n).getText();
                int i = tt.length();
                // Walks backwards by code point; i ends at the length of the text to keep, or at 0
                // if the text is all whitespace.
                for (; i > 0  ; i -= Character.charCount(tt.codePointBefore(i))) {
                    if (!Character.isWhitespace(tt.codePointBefore(i))) {
                        break;
                    }
                }
                if (i <= 0) {
                    assert Utils.expect(i == 0);
                    iterator.remove();
                    continue;
                } else if (i < tt.length()) {
                    iterator.set(new LibDocMarkup.LibDocText(tt.substring(0, i)));
                }
                return tmp;
            } else if (trimParagraphs && n instanceof LibDoc.Paragraph) {
                iterator.remove();
            } else {
                return tmp;
            }
        }
        return tmp;
    }

    /**
     * Raw counterpart of trimSurroundingMarkupSpace, used on line and block command arguments;
     * trimmed pieces become RawTextStringItem, e.g. " Intro " becomes "Intro".
     */
    private static List<Raw> trimRawSurroundingSpace(List<Raw> nodes) {
        final List<Raw> tmp = new ArrayList<>(trimRawLeadingSpace(nodes));
        final ListIterator<Raw> iterator = tmp.listIterator(tmp.size());
        while (iterator.hasPrevious()) {
            final RawText t;
            if ((t = iterator.previous().asRawText()) == null) {
                break;
            }
            final String tt = t.getText();

            int i = tt.length();
            for (; i > 0; i -= Character.charCount(tt.codePointBefore(i))) {
                if (!Character.isWhitespace(tt.codePointBefore(i))) {
                    break;
                }
            }
            if (i <= 0) {
                assert Utils.expect(i == 0);
                iterator.remove();
                continue;
            } else if (i < tt.length()) {
                iterator.set(new RawTextStringItem(tt.substring(0, i)));
            }
            return tmp;
        }
        return tmp;
    }
}
