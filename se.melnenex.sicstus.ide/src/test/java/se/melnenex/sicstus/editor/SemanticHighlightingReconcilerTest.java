/*
 * Checks that the anonymous variable in a workspace file ends up highlighted once the reconciler
 * has processed the file's AST. A viewer, the presenter and the reconciler are wired together as
 * the editor does, and each known semantic highlighting gets a style of its own. The AST is built
 * from the unit's model and handed to reconciled. The presenter's positions are then searched for
 * the underscore with its style.
 */
package se.melnenex.sicstus.editor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.LoadUnitAST;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.osgitest.InWorkspace;

/** The semantic highlighting of a reconciled workspace file, installed as the editor installs it. */
@InWorkspace
class SemanticHighlightingReconcilerTest {

    @Test
    void reconciledFileGetsAnonymousVariableHighlighted() throws Exception {
        final String source = "first([X|_], X).\n";
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("highlighttest");
        project.create(null);
        project.open(null);
        IFile file = project.getFile("h.pl");
        file.create(new ByteArrayInputStream(source.getBytes(StandardCharsets.UTF_8)), true, null);
        IPrologLoadUnitHandle unit = PrologCore.create(file);

        Shell shell = new Shell();
        try {
            SourceViewer viewer = new SourceViewer(shell, null, SWT.NONE);
            viewer.setDocument(new Document(source));
            SemanticHighlighting[] highlightings = SemanticHighlightings.getSemanticHighlightings();
            HighlightingStyle[] styles = new HighlightingStyle[highlightings.length];
            HighlightingStyle anonymous = null;
            for (int i = 0; i < styles.length; i++) {
                // A style of its own (style bits i) for each highlighting.
                styles[i] = new HighlightingStyle(new TextAttribute(null, null, i), true);
                // The highlighting is picked by its preference key. The style kept in anonymous is
                // therefore the one the reconciler should attach to the underscore.
                if ("P_SYNTAX_ATTR_ANONYMOUS_VARIABLE".equals(highlightings[i].getPreferenceKey())) {
                    anonymous = styles[i];
                }
            }
            SemanticHighlightingPresenter presenter = new SemanticHighlightingPresenter();
            presenter.install(viewer);
            SemanticHighlightingReconciler reconciler = new SemanticHighlightingReconciler();
            // The reconciler gets the installed presenter together with the highlightings and
            // styles, which pair up by index.
            reconciler.install(viewer, presenter, highlightings, styles);
            // The AST as the unit's reconcile makes it for the editor's working copy.
            LoadUnitAST ast = new LoadUnitAST(unit.getModel(new NullProgressMonitor()), new NullProgressMonitor());
            // Called directly on the test thread, and the presenter's positions are read right
            // after it returns.
            reconciler.reconciled(ast, false, new NullProgressMonitor());
            boolean found = false;
            for (HighlightedPosition p : presenter.getPositions()) {
                // In "first([X|_], X)." the underscore is at offset 9, so a hit needs offset 9,
                // length 1 and the anonymous style. The |= keeps a hit once any position has
                // matched.
                found |= p.isEqual(source.indexOf('_'), 1, anonymous);
            }
            // On failure the message lists every position the presenter holds.
            assertTrue(found, presenter.getPositions().toString());
        } finally {
            shell.dispose();
        }
    }
}
