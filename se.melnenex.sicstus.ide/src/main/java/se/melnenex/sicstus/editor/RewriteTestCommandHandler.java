/*
 * A command handler that resolves the selection's load-unit model and, when one exists, passes it
 * to TestModelElements.visitModel and then calls visitProjects; with proceed set it returns right
 * after. The steps that follow take the clause around the selected text element, parse it twice
 * from separate scanners over the same document span, and print a writeq rendering, a portrayed
 * rendering and the source text to standard error. PrologModelException, BadLocationException and
 * CoreException are logged instead of rethrown, and every path returns null.
 */
package se.melnenex.sicstus.editor;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;

import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.PrologModelException;
import se.melnenex.sicstus.core.TermSelector;
import se.melnenex.sicstus.core.TermUtils;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologModelTextElement;
import se.melnenex.sicstus.ide.plugin.DebugTracer;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.LayoutWrapper;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Parser;
import se.melnenex.sicstus.scanner.PrologTextItem;
import se.melnenex.sicstus.scanner.Scanner;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.scanner.TokenStream;
import se.melnenex.sicstus.scanner.Writer;
import se.melnenex.sicstus.utils.Utils;
import se.melnenex.sicstus.utils.ses.TestModelElements;

public class RewriteTestCommandHandler extends AbstractHandler {

    static final IName DEFAULT_VARIABLE_NAME = Name.makeName("Var");
    /**
     * Its ENTER, NESTING and EXIT calls sit inside assert statements, so they run only when
     * assertions are enabled.
     */
    static final DebugTracer DEBUG = new DebugTracer();
    static final Term[] NO_TERMS = new Term[0];

    public Object execute(ExecutionEvent event) throws ExecutionException {
        assert DEBUG.ENTER("Enter RewriteTestCommandHandler#execute()");

        try {
            RefactoringCommandUtil.SelectionInfo selectionInfo = RefactoringCommandUtil.selectionInfo(event);
            PrologLoadUnitModel model = selectionInfo != null ? selectionInfo.getModel() : null;
            // proceed is true, so after the optional visits the handler returns null at the next
            // check.
            boolean proceed = true;
            if (proceed) {
                if (model != null) {
                    TestModelElements.visitModel(model, null);
                    TestModelElements.visitProjects(null);
                }
            }
            if (proceed) {
                return null;
            }
            assert DEBUG.NESTING("selectionInfo: {0}", selectionInfo);
            // The document comes from the active text editor's provider for the active editor
            // input; the checked lookup throws ExecutionException when there is no input.
            IDocument document = HandlerUtil.getActiveTextEditor(event).getDocumentProvider()
                    .getDocument(org.eclipse.ui.handlers.HandlerUtil.getActiveEditorInputChecked(event));

            PrologModelTextElement textElement = selectionInfo.getPrologModelTextElement();
            if (null == document || null == model || null == textElement) {
                return null;
            }
            // The clause region is derived from the selected text element's region; with no region
            // info or clause region there is nothing to parse.
            RegionInfo ri = SelectElementHandler.getRegionInfo(document, model, textElement.getRegion());
            IRegion clauseRegion = ri == null ? null : ri.getClauseAndHeadingRegionOrNull();

            if (null == clauseRegion) {
                return null;
            }

            Scanner baseScanner;
            {
                // Reads only the clause span of the document text, keeping comments and white
                // space as tokens and using the model's legacy character classification.
                baseScanner = Scanner.builder()
                .withTokenizeComments().withTokenizeWhiteSpace()
                .withLegacyCharClassification(model.getLegacyCharClassification())
                .withSource(document.get(), clauseRegion.getOffset(), clauseRegion.getLength(), clauseRegion.getOffset())
                .build();
            }
            // Raw clause text, printed at the end next to the rewritten forms.
            final String base = document.get(clauseRegion.getOffset(), clauseRegion.getLength());

            final PrologTextItem parsed;
            Scanner scanner3;
            {
                TokenStream tokenStream = new TokenStream(baseScanner);
                // Operators are those in effect at the clause start.
                Parser parser = new Parser(tokenStream, model.getOperatorsAt(clauseRegion.getOffset()));
                parsed = parser.nextPrologTextItem();
                assert Utils.expect(parsed != null);

                // A second scanner with the same settings yields parsed3, a separate parse whose
                // layout info is edited below while parsed is only written out.
                scanner3 = Scanner.builder()
                        .withTokenizeComments().withTokenizeWhiteSpace()
                        .withLegacyCharClassification(model.getLegacyCharClassification())
                        .withSource(document.get(), clauseRegion.getOffset(), clauseRegion.getLength(), clauseRegion.getOffset())
                        .build();
            }

            TokenStream tokenStream3 = new TokenStream(scanner3);
            Parser parser3 = new Parser(tokenStream3, model.getOperatorsAt(clauseRegion.getOffset()));
            PrologTextItem parsed3 = parser3.nextPrologTextItem();
            assert Utils.expect(parsed3 != null);

            // parsed is null-checked only after the second parse has been made.
            if (null == parsed) {
                return null;
            }
            // The result is discarded; only the later call on containingItem2 is used.
            PortrayedTermUtils.getPortrayInfos(parsed);

            Term readTerm = parsed.getTerm(true);
            int baseOffset = readTerm.getOffset();

            // writeq gives the quoted form of the first parse under the model's syntax.
            Writer writer = new Writer(model.getSyntax());
            String str = writer.writeq(readTerm);

            final boolean fullStop = true;
            String IMPLICIT_EOL = "meh";

            IProgressMonitor progressMonitor = new NullProgressMonitor();

            // Portray syntax is anchored at the offset of the first parse's term.
            PortraySyntax portraySyntax = PortraySyntax.create(model, document, baseOffset);

            ITerm term = parsed3.getTerm(true);
            PrologTextItem containingItem2 = parsed3;

            ITerm portrayTerm;
            final PortrayInfos infos;
            assert Utils.expect(containingItem2 != null);
            // Without a containing item the plain term is portrayed with an empty PortrayInfos.
            if (containingItem2 != null) {
                portrayTerm = containingItem2.getTerm(fullStop);
                infos = PortrayedTermUtils.getPortrayInfos(containingItem2);
            } else {
                portrayTerm = term;
                infos = new PortrayInfos();
            }
            // Each entry pairs a subterm of term with a comment; the path from term to that
            // subterm is replayed on portrayTerm so the comment lands on the matching node of the
            // portrayed parse.
            for (Map.Entry<ITerm,String> e : Collections.<ITerm,String>emptyMap().entrySet()) {
                ITerm subTerm = e.getKey();
                String comment = e.getValue();
                assert Utils.expect(comment != null);
                if (comment != null) {
                    TermSelector selector = TermUtils.pathTo(term, subTerm);
                    assert Utils.invariant(selector != null);
                    if (selector != null) {
                        ITerm t = selector.select(portrayTerm);
                        assert Utils.invariant(t != null);
                        assert infos.getOuterBracketPair(t) == null || Utils.tellme();

                        LayoutWrapper[] preLayout = PortrayedTermUtils.getPreLayout(infos, t);
                        assert Utils.expect(preLayout.length == 0);


                        // The copy is one slot longer and the comment goes last, after any
                        // existing pre-layout.
                        LayoutWrapper[] newPreLayout = Arrays.copyOf(preLayout, preLayout.length + 1);
                        newPreLayout[newPreLayout.length - 1] = new LayoutWrapper(comment);
                        infos.replacePreLayout(t, newPreLayout);
                    }
                }
            }

            final boolean implicitEOL = true;
            // Portrays with implicit end of line and a NullProgressMonitor; the assertion checks
            // the result's line endings against portraySyntax.
            String portray = PortrayedTermUtils.portrayElement(portrayTerm, model, infos, portraySyntax, implicitEOL, progressMonitor);
            assert PortrayedTermUtils.validateEOL(portray, portraySyntax);

            // Each output block is preceded by a marker line on standard error, ending with the
            // original clause text.
            System.err.println("-- writeq:");
            System.err.println(str);
            System.err.println("-- PortrayedTermUtils.portrayElement(readTerm)");
            System.err.println(IMPLICIT_EOL);
            System.err.println("-- PortrayedTermUtils.portrayElement(readTerm2)");
            System.err.println(portray);
            System.err.println("-- parsed string:");
            System.err.println(base);
            System.err.println("--");
        } catch (PrologModelException e) {
            PluginLog.logError(e);
        } catch (BadLocationException e) {
            PluginLog.logError(e);
        } catch (CoreException e) {
            PluginLog.logError(e);
        } finally {
            // The exit trace runs on every path, including after a return or an exception.
            assert DEBUG.EXIT("Exit RewriteTestCommandHandler#execute()");
        }
        return null;
    }
}
