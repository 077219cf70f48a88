/*
 * Runs a formatting round-trip check over Prolog load unit models: for every clause and directive
 * it re-renders the element's source region and compares the result with the original text,
 * logging each mismatch and tallying counts in static fields. Each public entry point clears the
 * counters first. visitModel walks one model synchronously and reports in a finally block, while
 * visitProjects and visitProject hand projects to a background Job whose done listener reports.
 * Element flags use bit 1 for predicates and bit 2 for directives. processElementTerm always takes
 * the portray path; readAndWriteElementTerm parses, writes and rereads a term.
 */
package se.melnenex.sicstus.utils.ses;

import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ICoreRunnable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;

import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.PrologModelException;
import se.melnenex.sicstus.core.TermUtils;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologModelClause;
import se.melnenex.sicstus.core.model.PrologModelDirective;
import se.melnenex.sicstus.core.model.PrologModelElement;
import se.melnenex.sicstus.core.model.PrologModelPredicate;
import se.melnenex.sicstus.core.model.PrologModelTextElement;
import se.melnenex.sicstus.editor.IndentHandler;
import se.melnenex.sicstus.editor.PortrayInfos;
import se.melnenex.sicstus.editor.PortraySyntax;
import se.melnenex.sicstus.editor.PortrayedTermUtils;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.IPrologLoadUnitModelVisitor;
import se.melnenex.sicstus.scanner.IndexModelProcessor;
import se.melnenex.sicstus.scanner.Parser;
import se.melnenex.sicstus.scanner.PrologTextItem;
import se.melnenex.sicstus.scanner.Scanner;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.scanner.TokenStream;
import se.melnenex.sicstus.scanner.Writer;
import se.melnenex.sicstus.ui.utils.RegionUtils;
import se.melnenex.sicstus.utils.Utils;

public class TestModelElements {

    /**
     * Elements that passed the region and recovery checks and were compared; like every counter
     * here it is static, so all visits share it.
     */
    private static long iElementCount;

    /**
     * Read-write path: elements whose plainly written text did not reparse to an equivalent term.
     */
    private static int iElementReadWriteReadFailCount;

    /**
     * Read-write path: elements whose formatted output differs from the source text.
     */
    private static int iElementReadWriteFormattedReadMismatchCount;

    /**
     * Portray path: elements whose portrayed text differs from the source text.
     */
    private static int iElementReadWritePortrayEqualMismatchCount;

    private static final boolean INCLUDE_RECOVERED = true;

    private static final boolean OUTPUT_FULL_STOP = true;

    /**
     * Every public entry point calls this first, so the figures reported afterwards start from
     * zero.
     */
    private static void clearCounts() {
    	System.err.println("Clearing counts");
        iElementCount = 0;
        iElementReadWriteReadFailCount = 0;
        iElementReadWriteFormattedReadMismatchCount = 0;
        iElementReadWritePortrayEqualMismatchCount = 0;
    }

    private static void reportCounts() {
        System.err.println("Processed elements: "
                           + iElementCount);
        System.err.println("ReadWriteReadFail: "
                           + iElementReadWriteReadFailCount);
        System.err.println("ReadWriteFormattedReadMismatch: "
                           + iElementReadWriteFormattedReadMismatchCount);
        System.err.println("ReadWritePortrayEqualMismatch: "
                           + iElementReadWritePortrayEqualMismatchCount);
    }

    /**
     * Counts are printed by the Job's done listener once it ends, not when this method returns.
     */
    public static void visitProjects(final IProgressMonitor monitor) {
		clearCounts();
        Collection<IProject> projects = TestModelElements
                .getAccessibleProjectsInWorkspace();
        TestModelElements.processProjects(projects, monitor);
    }
    
    /**
     * With no workspace project, or an inaccessible one, no Job starts and the zeroed counts are
     * reported at once; otherwise the whole project is processed, not only this model.
     */
    public static void visitProject(PrologLoadUnitModel model, final IProgressMonitor monitor) {
		clearCounts();
	        IProject project = PrologCore
	                .getUnitWorkspaceProject(model.getUnit());
	        if ((project != null) && project.isAccessible()) {
	            TestModelElements.processProjects(Collections.singleton(project),
	                                              monitor);
	        } else {
			reportCounts();
	        }
    }
    
    public static void visitModel(PrologLoadUnitModel model,
			final IProgressMonitor monitor) {
		clearCounts();
		// The finally block reports counts even when the walk throws; flags 7 have bits 1 and 2
		// set.
		try {
			// Visit both predicates (1) and directives (2)
			visitModelElements(model, 7, monitor);
		} finally {
			reportCounts();
		}
	}

    /**
     * Closed or otherwise inaccessible projects are left out.
     */
    private static Collection<IProject> getAccessibleProjectsInWorkspace() {
        final Collection<IProject> projects = new ArrayList<>();
        final IProject[] workspaceProjects = ResourcesPlugin.getWorkspace()
                .getRoot().getProjects();
        for (IProject project : workspaceProjects) {
            if (project.isAccessible()) {
                projects.add(project);
            }
        }
        return projects;
    }

    /**
     * Schedules a Job and returns at once, so the caller's monitor is not used; the Job's own
     * monitor is passed to IndexModelProcessor along with a visitor that checks each clause and
     * directive.
     */
    private static void processProjects(
            final Collection<IProject> searchedProjects,
            final IProgressMonitor monitor_) {
        Job job = Job.create("TestModelElements", new ICoreRunnable() {
        	
            @Override
            public void run(IProgressMonitor monitor) throws CoreException {
                // Lives for one Job run, so each project is logged once however many of its models
                // are visited.
                final HashSet<IProject> seenProjects = new HashSet<>();
                new IndexModelProcessor(searchedProjects).visitModels(new IPrologLoadUnitModelVisitor() {
                    // Per-model progress, created in visitModel and finished in leaveModel, so
                    // those two calls must pair up for each model.
                    SubMonitor iSM = null;
                    
                    @Override
                    public int visitModel(PrologLoadUnitModel model,
                                          IProgressMonitor monitor) {
                        iSM = SubMonitor.convert(monitor, model.getUnit().toString(), SubMonitor.UNKNOWN);
                        int visitFlags = 7;
                        IProject workspaceProject = PrologCore.getUnitWorkspaceProject(model.getUnit());
                        if ((workspaceProject != null) &&
                            seenProjects.add(workspaceProject)) {
                            logInfo("Procesing " + workspaceProject + "\n");
                        }
                        // Clearing bit 1 drops predicates but keeps directives; visitPredicate
                        // asserts it never receives an included model.
                        if (model.isIncluded()) {
                            // Skip the predicates of included models
                            visitFlags &= ~1;
                        }
                        return visitFlags;
                    }
                    
                    @Override
                    public void leaveModel(PrologLoadUnitModel model,
                                           IProgressMonitor monitor) {
                        SubMonitor.done(iSM);
                        iSM = null;
                    }

                    @Override
                    public boolean visitPredicate(PrologModelPredicate predicate,
                                                  PrologLoadUnitModel model,
                                                  IProgressMonitor monitor) {
                        assert Utils.invariant(!model.isIncluded());
                        IPrologLoadUnitHandle modelUnit = model.getUnit();
                        PrologModelClause[] clauses = predicate.getClauses();
                        // One tick per clause; clauses whose unit differs from the model's are
                        // skipped, so each clause is checked only while its own unit is visited.
                        SubMonitor sm = SubMonitor.convert(monitor, clauses.length);
                        for (PrologModelClause clause : clauses) {
                            IPrologLoadUnitHandle clauseUnit = clause.getModel().getUnit();
                            if (clauseUnit.equals(modelUnit)) {
                                processElementTerm(clause, sm.split(1));
                            }
                        }
                        return true;
                    }

                    @Override
                    public boolean visitDirective(PrologModelDirective directive,
                                               PrologLoadUnitModel model,
                                               IProgressMonitor monitor) {
                        SubMonitor sm = SubMonitor.convert(monitor);
                        processElementTerm(directive, sm.split(1));
                        return true;
                    }
                }, monitor);
            }
        });
        // Only done acts: it reports the counts when the Job ends, whether it finished, failed or
        // was cancelled.
        job.addJobChangeListener(new IJobChangeListener() {
            
            @Override
            public void sleeping(IJobChangeEvent event) {
            }
            
            @Override
            public void scheduled(IJobChangeEvent event) {
            }
            
            @Override
            public void running(IJobChangeEvent event) {
            }
            
            @Override
            public void done(IJobChangeEvent event) {
                reportCounts();
            }
            
            @Override
            public void awake(IJobChangeEvent event) {
            }
            
            @Override
            public void aboutToRun(IJobChangeEvent event) {
            }
        });
        job.schedule();
    }

    /**
     * Checks the chosen element kinds of a single model; unlike visitPredicate it matches clauses
     * by model identity rather than unit equality.
     */
    private static void visitModelElements(PrologLoadUnitModel model,
            final int visitFlags,
            final IProgressMonitor monitor) {
        SubMonitor sm = SubMonitor.convert(monitor, 1);
        boolean visitPredicates = (visitFlags & 1) != 0;
        boolean visitDirectives = (visitFlags & 2) != 0;
        PrologModelPredicate[] preds = 
        		visitPredicates ?
        				model
        						.getLocalPredicates() :
        				new PrologModelPredicate[0];
        PrologModelDirective[] directives = visitDirectives ?
        				model.getDirectives() : new PrologModelDirective[0];                        
        // One tick per predicate and directive, though clauses each take a split of 1 from it.
        sm.setWorkRemaining(preds.length + directives.length);
        for (PrologModelPredicate predicate : preds) {
            PrologModelClause[] clauses = predicate.getClauses();
            for (PrologModelClause clause : clauses) {
                // Identity comparison: only clauses owned by this very model object are checked.
                if (clause.getModel() == model) {
                    // Clause from model that we are traversing
                    processElementTerm(clause, sm.split(1));
                }
            }
        }
        // Reset so the remaining work is shared among the directives alone.
        sm.setWorkRemaining(directives.length);
        for (PrologModelDirective directive : directives) {
            processElementTerm(directive, sm.split(1));
        }
    }

    private static void processElementTerm(PrologModelElement element,
            SubMonitor monitor) {
        // Fixed to true, so the portray check always runs.
        boolean portray = true;
        if (portray) {
            readAndPortrayElementTerm(element, monitor);
        } else {
            readAndWriteElementTerm(element, monitor);
        }
    }

    /**
     * Skips elements without a valid region and text elements whose term came from error recovery;
     * only the rest are counted. The region's source text is compared with IndentHandler's
     * portrayal of the same region, and any difference is counted and logged with both texts.
     */
    protected static void readAndPortrayElementTerm(PrologModelElement element,
            SubMonitor monitor) {
        try {
            IRegion elementRegion = element.getRegion();
            if (!RegionUtils.isValid(elementRegion)) {
                return;
            }
            if (element instanceof PrologModelTextElement) {
                if (((PrologModelTextElement)element).getTerm().isRecovered()) {
                	// Skip error-recovered elements
                	return;
                }
            }
            iElementCount++;
            PrologLoadUnitModel model = element.getModel();
            String oldText = model.getSourceChars(elementRegion.getOffset(), elementRegion.getLength()).toString();
            String newText = IndentHandler.portrayElementRegion(model
                    .getContentsDocument(), elementRegion, model, monitor);
            // Checked only with assertions enabled: the portrayal may fail validateEOL only if the
            // source text already fails it.
            assert PortrayedTermUtils.validateEOL(newText,
                    model.getContentsDocument(), elementRegion, model)
                    || !PortrayedTermUtils.validateEOL(oldText,
                            model.getContentsDocument(),
                            elementRegion, model);
            if (!Objects.equal(oldText, newText)) {
                iElementReadWritePortrayEqualMismatchCount++;
                logInfo("Mismatched in " + model + "\n"
                                   + "SOURCE BEGIN\n" + oldText + "\nSOURCE END\n"
                                   + "WRITE BEGIN\n" + newText + "\nWRITE END\n\n\n");
                assert Utils.noop();
            }
        } catch (CoreException e) {
            PluginLog.logError(e);
        }
    }

    /**
     * Two checks on one element: the parsed term written plainly must reread to an equivalent
     * term, and the term written with the portray infos gathered from its layout tokens must
     * reproduce the source text exactly.
     */
    @SuppressWarnings("unused")
    private static void readAndWriteElementTerm(PrologModelElement element,
            SubMonitor monitor) {
        boolean completed = false;
        try {
            // Two ticks: one to parse the source, one to reparse the written text.
            final SubMonitor sm = SubMonitor.convert(monitor, 2);
            IRegion region = element.getRegion();
            IDocument document = element.getModel().getContentsDocument();
            PrologLoadUnitModel model = element.getModel();
            PortraySyntax portraySyntax = PortraySyntax.create(model, document,
                    region);
            String oldText = document.get(region.getOffset(), region.getLength());
            int modelStartOffset = region.getOffset();
            // Scans the whole document text limited to the region, keeping layout tokens, which
            // addLayoutTokens below relies on, with positions starting at the region's offset.
            Scanner scanner = Scanner.builder().withTokenizeLayout()
                    .withSyntax(portraySyntax)
                    .withSource(document.get(),
                            region.getOffset(),
                            region.getLength(),
                            modelStartOffset).build();
            TokenStream tokenStream = new TokenStream(scanner);
            Parser parser = new Parser(tokenStream, portraySyntax);
            PrologTextItem tmpReadItem = parser.nextPrologTextItem(sm.split(1));
            // A null item means nothing readable was found; assertions flag it, and otherwise the
            // element is skipped uncounted.
            if (tmpReadItem == null) {
                assert Utils.unexpected();
                return;
            }

            PrologTextItem readItem = PortrayedTermUtils.addLayoutTokens(
                    tokenStream, tmpReadItem);
            if (readItem == null) {
                return;
            }

            final Term term = readItem.getTerm(false);
            completed = true;
            if (term == null) {
                return;
            }
            iElementCount++;
            // The reread check runs only on terms not built by error recovery, while the formatted
            // comparison below runs for both.
            if (!term.isRecovered()) {
                String newPlainText = new Writer(portraySyntax).writeq(term,
                        true);
                Scanner plainScanner = Scanner.builder().withTokenizeLayout()
                        .withSyntax(portraySyntax).withSource(newPlainText).build();
                TokenStream plainTokenStream = new TokenStream(plainScanner);
                Parser plainParser = new Parser(plainTokenStream, portraySyntax);
                PrologTextItem plainReadItem = plainParser
                        .nextPrologTextItem(sm.split(1));
                Term plainTerm = plainReadItem == null ? null : plainReadItem
                        .getTerm(false);
                // A missing or non-equivalent reread term is counted as unreadable and goes to the
                // plugin error log instead of standard error.
                if ((plainTerm == null)
                        || !TermUtils.equivalent(plainTerm, term)) {
                    iElementReadWriteReadFailCount++;
                    logError("Unreadable in " + model + "\n"
                            + "SOURCE BEGIN\n" + oldText + "\nSOURCE END\n"
                            + "WRITE BEGIN\n" + newPlainText + "\nWRITE END\n\n\n");
                    assert Utils.noop();
                }
            }
            PortrayInfos portrayInfos = PortrayedTermUtils
                    .getPortrayInfos(readItem);
            String newText = new Writer(portraySyntax, portrayInfos).writeq(
                    term, true);
            if (!Objects.equal(oldText, newText)) {
                iElementReadWriteFormattedReadMismatchCount++;
                logInfo("FAILED rountrip in " + model + "\n"
                                   + "SOURCE BEGIN\n" + oldText + "\n"
                                   + "SOURCE END\n" + "WRITE BEGIN\n"
                                   + newText + "\n"
                                   + "WRITE END\n\n\n");
                assert Utils.noop();
            }
        } catch (PrologModelException e) {
            PluginLog.logError(e);
        } catch (CoreException e) {
            PluginLog.logError(e);
        } catch (BadLocationException e) {
            PluginLog.logError(e);
        } finally {
            assert completed || Utils.noop();
        }
    }

    /**
     * Goes to standard error, next to the count report.
     */
    private static void logInfo(String message) {
        System.err.println(message);
    }
    
    /**
     * Unlike logInfo, this goes to the plugin log.
     */
    private static void logError(String message) {
        PluginLog.logError(message);
    }
}
