/*
 * Implements renaming a Prolog predicate on top of AbstractPredicateSignatureRefactoring.
 * setNewName parses the typed text as an atom. It keeps both the trimmed text and the atom name,
 * then checks the local model for a clash. checkInitialConditions falls back to the original name
 * when none was set, and rejects builtins, ':' and undefined predicates. checkFinalConditions
 * collects the references to rename (optionally every arity), refuses targets that are builtins,
 * then runs the inherited checks and ensureUnitsEdits. The overridden checkAffected and
 * computeUnitsEdits hooks report name clashes in affected files and rewrite each affected clause's
 * text, one replace edit per text element.
 */
package se.melnenex.sicstus.editor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.text.edits.TextEdit;

import se.melnenex.sicstus.core.CallableTerm;
import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.NumberTerm;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.TermSelector;
import se.melnenex.sicstus.core.TermUtils;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologLoadUnitModelManager;
import se.melnenex.sicstus.core.model.PrologModelClause;
import se.melnenex.sicstus.core.model.PrologModelPredicate;
import se.melnenex.sicstus.core.model.PrologModelTerm;
import se.melnenex.sicstus.core.model.PrologModelTextElement;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.CSTNodeTerm;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.ITextLocated;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.PrologTextItem;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.scanner.Token;
import se.melnenex.sicstus.scanner.Writer;
import se.melnenex.sicstus.ui.utils.RegionUtils;
import se.melnenex.sicstus.utils.Utils;

public class RenamePredicateRefactoring2 extends AbstractPredicateSignatureRefactoring implements IRenamePredicateRefactoring {

    /**
     * When true, getReferencesToRefactor also adds every local predicate reference with the
     * original name and module, whatever its arity.
     */
    private boolean iAllArities = false;
    private String iNameText = null; // non-null <=> (getValidatedName() != null)
    private IName iValidatedName = null; // validated but not qualified

    /**
     * Both fields start null here, so the second assertion holds trivially. The all-arities flag
     * is reset explicitly so a new refactoring always starts with the single name/arity.
     */
    public RenamePredicateRefactoring2(PrologLoadUnitModel localModel, PrologModelTextElement localTextElement, PrologModelTerm localTerm, IQualifiedFunctorReference predRef) {
        super(localModel, localTextElement, localTerm, predRef);
        assert getPredRef() != null && getPredRef().getName() != null && getOriginalName() != null;
        assert getValidatedName() == null || (iNameText != null && !iNameText.isEmpty());
        setRenameallArities(false);
    }

    @Override public String getName() {
        return "Rename predicate refactoring";
    }

    /**
     * Work is sized at 10 units, but only two are split off: the definition lookup and the
     * inherited checks.
     */
    @Override public RefactoringStatus checkInitialConditions(IProgressMonitor monitor) throws CoreException, OperationCanceledException {
        SubMonitor pm = SubMonitor.convert(monitor, 10);
        RefactoringStatus status = new RefactoringStatus();
        
        // With no name set yet, the original name is written with quoting and must read back as
        // the same atom. Setting it makes the rename start as an identity rename that the user can
        // then edit.
        if (getNameText() == null) {
            IName name = getOriginalName();
            String nameText = new Writer().writeqAtomName(name);
            mustHold(Term.isAtom(PrologCore.readFromString(nameText + "\n."), name));
            status.merge(setNewName(nameText));
        }
        IName newName = getValidatedName();
        // Each fatal check is guarded by !hasFatalError, so the status keeps only the first fatal
        // reason and later checks add nothing.
        if (!status.hasFatalError() && newName == null)
            mergeFatal(status, "Cannot determine the name.");
        checkPredicateName(newName, status);
        if (!status.hasFatalError() && getLocalFile() == null)
            mergeFatal(status, "This refactoring requires that the file is part of a project.");
        if (!status.hasFatalError() && getBuiltinReference(getPredRef()) != null)
            mergeFatal(status, "Cannot rename builtin predicate " + writeqToString(getPredRef()) + ".");
        if (!status.hasFatalError() && Name.COLON.equals(getPredRef().getName()))
            mergeFatal(status, "Cannot rename a predicate with the name ':'.");
        // The lookup runs even after an earlier fatal error, but mergeNewFatal adds its message
        // only when no fatal error is present yet.
        if (!isDefined(getPredicate(getLocalModel(),getPredRef(),pm.split(1))))
            mergeNewFatal(status, "Cannot rename undefined predicate " + writeqToString(getPredRef()) + ".");
        checkInitialConditions(status, pm.split(1));
        assert status.hasFatalError() || getLocalFile() != null;
        return status;
    }
    
    private static PrologModelPredicate getPredicate(PrologLoadUnitModel model, IQualifiedFunctorReference ref, IProgressMonitor monitor) {
	return model.getPredicate(ref, monitor);
    }
    
    /**
     * Formats a reference as Name/Arity with writeq quoting, e.g. an atom hello world with arity 1
     * prints as 'hello world'/1, for use in user messages.
     */
    private String writeqToString(IQualifiedFunctorReference predRef) {
        CallableTerm refTerm = CallableTerm.create(Name.SLASH,
                                                   CallableTerm.create(predRef.getName()),
                                                   NumberTerm.create(predRef.getArity()));
        String refAsString = new Writer().writeq(refTerm);
        return refAsString;
    }
    
    /**
     * The new key keeps each reference's arity and module and swaps only the name. The first key
     * that hits a builtin returns at once, so the inherited final checks and edit computation are
     * skipped.
     */
    @Override public RefactoringStatus checkFinalConditions(IProgressMonitor monitor) throws CoreException, OperationCanceledException {
        SubMonitor pm = SubMonitor.convert(monitor, 1);
        RefactoringStatus status = new RefactoringStatus();
        IName newName = getValidatedName();
        // References are gathered before the name check, so a fatal error there yields an empty
        // set and the loop below does nothing.
        Set<IQualifiedFunctorReference> referencesToRefactor = getReferencesToRefactor(status);
        checkPredicateName(newName, status);
        for (IQualifiedFunctorReference ref : referencesToRefactor) {
            IQualifiedFunctorReference newRef = PrologLoadUnitModelManager.makePredicateKey(newName,
                                                                                            ref.getArity(),
                                                                                            ref.getModule());
            if (getBuiltinReference(newRef) != null) {
                return mergeFatal(status,
                                  "Cannot rename to builtin predicate " + writeqToString(newRef) + ".");
            }
        }
        checkFinalConditions(referencesToRefactor, status, pm.split(1));
        ensureUnitsEdits(status, pm.split(1));
        return status;
    }
    
    /**
     * Reports an error, not a fatal one, when the new name already exists in an affected file.
     * There are two passes. The first looks up the new name with each tuple's arity and module in
     * that tuple's model. The second looks it up for each clause of the affected predicates, using
     * the clause's explicit head module. Renaming to the same name returns at once, since no clash
     * is possible.
     */
    @Override
    protected RefactoringStatus checkAffected(Affected affected,
                                        Set<IQualifiedFunctorReference> matchingNameArities,
                                        Set<IProject> searchedProjects,
                                        RefactoringStatus status,
                                        IProgressMonitor monitor)
    {
        SubMonitor pm = SubMonitor.convert(monitor, 10);
        if (status.hasFatalError())
            return status;
        Set<PrologModelPredicate> affectedPreds = affected.getAffectedPreds();
        Collection<Tuple> affectedTuples = affected.getAffectedTuples();
        IName newName = getValidatedName();
        if (newName.equals(getPredRef().getName())) {
            return status;
        }
        SubMonitor pm2 = SubMonitor.convert(pm.split(1), 3);
        boolean newPredicateExists = false;
        if (!newPredicateExists) {
            SubMonitor pm3 = pm2.split(1).setWorkRemaining(affectedTuples.size());
            for (Tuple tuple : affectedTuples) {
                PrologLoadUnitModel model = tuple.getModel();
                IQualifiedFunctorReference ref = tuple.getRef();
                IQualifiedFunctorReference newPredRef = PrologLoadUnitModelManager.makePredicateKey(newName,
                                                                                                    ref.getArity(),
                                                                                                    ref.getModule());
                PrologModelPredicate newPred = getPredicate(model,newPredRef,pm3.split(1));
                if (newPred != null) {
                    newPredicateExists = true;
                    break;
                }
            }
        }
        if (!newPredicateExists) {
            SubMonitor pm3 = pm2.split(1).setWorkRemaining(affectedPreds.size());
            for (PrologModelPredicate p : affectedPreds) {
                for (PrologModelClause c : p.getClauses()) {
                    // In local-only mode, clauses from other load units are not checked, because
                    // their text will not be edited.
                    if (isLocalOnly() && !getLocalUnit().equals(c.getModel().getUnit())) {
                        assert Utils.happens();
                        continue;
                    }
                    IName em = c.getExplicitHeadModule();
                    PrologLoadUnitModel model = c.getModel();
                    IQualifiedFunctorReference ref = c.getPredRef();
                    IQualifiedFunctorReference newPredRef = PrologLoadUnitModelManager.makePredicateKey(newName,
                                                                                                        ref.getArity(),
                                                                                                        em);
                    PrologModelPredicate newPred = getPredicate(model,newPredRef,pm3.split(1));
                    if (newPred != null) {
                        newPredicateExists = true;
                        break;
                    }
                }
            }
        }
        // The plural wording is chosen when more than one name/arity is being renamed, e.g. foo/1
        // and foo/2 under the all-arities option.
        if (newPredicateExists) {
            mergeError(status,
                       matchingNameArities.size() > 1 ?
                           "Some of the new predicates already exist in some of the affected files. The refactoring may be incomplete or incorrect." :
                             "The new predicate already exists in some of the affected files. The refactoring may be incomplete or incorrect.");
        }
        return status;
    }
    
    /**
     * Passes the original and validated names to the static worker, which needs no instance state.
     */
    @Override protected Map<IPrologLoadUnitHandle, List<TextEdit>> computeUnitsEdits(Map<IPrologLoadUnitHandle, Tuple[]> unitsTuples,
                                                                            RefactoringStatus status,
                                                                            IProgressMonitor monitor) throws CoreException
    {
        return computeUnitsEdits(getOriginalName(), getValidatedName(), unitsTuples, status, monitor);
    }
    
    /**
     * The inherited result is copied into a HashSet so local arity variants can be added. Example:
     * renaming foo/2 with all arities also adds local foo/1 and foo/3 in the same module, but not
     * bar/2 or foo/2 from another module. Objects.equals lets a null module match a null module.
     */
    @Override protected Set<IQualifiedFunctorReference> getReferencesToRefactor(RefactoringStatus status) throws CoreException {
        Set<IQualifiedFunctorReference> matchingRefs = new HashSet<IQualifiedFunctorReference>(super.getReferencesToRefactor(status));
        if (!status.hasFatalError()) {
            if (getRenameallArities()) {
                for (IQualifiedFunctorReference localPredRef : getLocalModel().getLocalPredicateReferences()) {
                    if (getOriginalName().equals(localPredRef.getName()) &&
                            Objects.equals(getPredRef().getModule(), localPredRef.getModule()))
                        matchingRefs.add(localPredRef);
                }
                assert Utils.expect(matchingRefs.contains(getPredRef()));
            }
            // The selected reference must be in the set whatever the flag, otherwise nothing would
            // rename the predicate the user picked.
            mustHold(matchingRefs.contains(getPredRef()));
        }
        // Any fatal error, including one set by the inherited search, yields an empty set so
        // callers rename nothing.
        if (status.hasFatalError())
            return Collections.emptySet();
        return matchingRefs;
    }
    
    /**
     * The model is read from the first tuple of each unit, so every tuple array must be non-empty.
     * The invariant requires all tuples in a unit to share that model. Units whose computation
     * yields no edits are left out of the result map.
     */
    private static Map<IPrologLoadUnitHandle, List<TextEdit>> computeUnitsEdits(IName oldName, IName newName,
                                                                                Map<IPrologLoadUnitHandle, Tuple[]> unitTuples,
                                                                                RefactoringStatus status,
                                                                                IProgressMonitor monitor) throws CoreException
    {
        SubMonitor unitsMonitor = SubMonitor.convert(monitor, unitTuples.size());
        Map<IPrologLoadUnitHandle, List<TextEdit>> unitsEdits = new HashMap<IPrologLoadUnitHandle, List<TextEdit>>();
        for (Map.Entry<IPrologLoadUnitHandle, Tuple[]> e : unitTuples.entrySet()) {
            IPrologLoadUnitHandle unit = e.getKey();
            PrologLoadUnitModel model = e.getValue()[0].getModel();
            IDocument document = model.getContentsDocument();
            Tuple[] tuples = e.getValue();
            Map<PrologModelTextElement, List<Tuple>> elementsTuples =
                    new HashMap<PrologModelTextElement, List<Tuple>>();
            // Tuples are grouped per text element so each clause is parsed and rewritten once,
            // with all of its renamed occurrences applied together.
            for (Tuple tuple : tuples) {
                elementsTuples.computeIfAbsent(tuple.getElement(), k -> new ArrayList<>())
                        .add(tuple);
            }
            assert Utils.invariant(Arrays. asList(tuples)
                                          .stream()
                                          .allMatch(tuple -> tuple.getModel() == model));
            // After any fatal error, the remaining units are still grouped but produce no edits.
            if (status.hasFatalError())
                continue;
            List<TextEdit> unitEdits = computeUnitEdits(unit, model, document, elementsTuples, oldName, newName, status, unitsMonitor.split(1));
            if (!unitEdits.isEmpty())
                unitsEdits.put(unit, unitEdits);
            else
                assert Utils.unexpected();
        }
        
        return unitsEdits;
    }
    
    /**
     * For each text element, the clause text is re-read from the document and must be equivalent
     * to the model's term; this catches a document that has drifted from the model. The renamed
     * term is written back with the element's layout information. Monitor work is two units per
     * element: one for rewriting and one for adding the edit.
     */
    private static List<TextEdit> computeUnitEdits(IPrologLoadUnitHandle unit,
                                                   PrologLoadUnitModel model, IDocument document,
                                                   Map<PrologModelTextElement, List<Tuple>> elementsTuples,
                                                   IName oldName, IName newName,
                                                   RefactoringStatus status,
                                                   IProgressMonitor monitor) throws CoreException
    {
        SubMonitor elementsMonitor = SubMonitor.convert(monitor, 2 * elementsTuples.size());
        List<TextEdit> unitEdits = new ArrayList<TextEdit>();
        for (Map.Entry<PrologModelTextElement,List<Tuple>> entry : elementsTuples.entrySet()) {
            PrologModelTextElement textElement = entry.getKey();
            List<Tuple> elementTuples = entry.getValue();
            
            RegionInfo regionInfo = null;
            try {
                // Both failures only log, leaving regionInfo null so the mustHold below stops the
                // refactoring.
                regionInfo = SelectElementHandler.getRegionInfo(document, model, textElement.getRegion());
            } catch (BadLocationException ex) {
                PluginLog.logError(ex);
            } catch (CoreException ex) {
                PluginLog.logError(ex);
            }
            mustHold(regionInfo != null);
            IRegion parseRegion = regionInfo.getClauseAndHeadingRegionOrNull();
            mustHold(parseRegion != null);
            String source;
            try {
                source = document.get(parseRegion.getOffset(), parseRegion.getLength());
            } catch (BadLocationException ex) {                                
                PluginLog.logError(ex);
                // Logs the current fatal message, if any, together with the unit before aborting
                // with an internal error.
                PluginLog.logError(status.getMessageMatchingSeverity(RefactoringStatus.FATAL) + ": " + unit);
                throw internalError();
            }
            
            String lineDelimiter = PrologCore.getDefaultLineDelimiter(model, document, source);
            // The syntax in effect at the clause's offset, plus the document's indenter and line
            // delimiter, controls both parsing and how the new text is written.
            PortraySyntax syntax = new PortraySyntax(model.getSyntaxAt(parseRegion.getOffset()), new PrologIndenter(document, model), lineDelimiter);
            Term sourceTerm = PrologCore.readFromString(source, syntax);
            mustHold(TermUtils.equivalent(sourceTerm, textElement.getTerm().getTerm()));
            
            PortrayedTermInfo portrayedInfo = null;
            try {
                portrayedInfo = computeNewElementSource(oldName, newName, elementTuples, source,
                                                        syntax, status,
                                                        elementsMonitor.split(1));
            } catch (BadLocationException ex) {
                PluginLog.logError(ex);
                PluginLog.logError(status.getMessageMatchingSeverity(RefactoringStatus.FATAL) + ": " + unit);
                throw internalError();                
            } catch (CoreException ex) {
                PluginLog.logError(ex);
                PluginLog.logError(status.getMessageMatchingSeverity(RefactoringStatus.FATAL) + ": " + unit);
                throw internalError();                
            }
            assert Utils.invariant(!status.hasFatalError());
            mustHold(portrayedInfo != null);
            
            ITerm termBefore = portrayedInfo.getTermBefore();
            ITerm termAfter = portrayedInfo.getTermAfter();

            Writer termWriter = new Writer(syntax, portrayedInfo.getPortrayInfos());
            String oldText = null;
            String newText = termWriter.writeq(termAfter, true);
            
            mustHold(termBefore instanceof ITextLocated);
            // The term's region is measured within source, which starts at the parse region's
            // offset. That is why its exclusive end serves as the length below: a term spanning
            // source 10..34 in a region at offset 120 replaces document text 120..154, leaving
            // what follows the term untouched.
            IRegion termBeforeSourceRegion = Utils.expectNonNull(((ITextLocated)termBefore).getRegion());
            mustHold(termBeforeSourceRegion != null);
            assert Utils.invariant(!status.hasFatalError());

            // Replace from the start of the parse region up to the end of the rewritten term
            IRegion replaceRegion = new Region(parseRegion.getOffset(), RegionUtils.exclusiveEnd(termBeforeSourceRegion));
            
            assert Utils.invariant(RegionUtils.isValid(replaceRegion));
            RefactoringCommandUtil.addReplaceEdit(replaceRegion, oldText, newText,
                                             unitEdits, status,
                                             elementsMonitor.split(1));
        }
        return unitEdits;
    }
    
    /**
     * The source is parsed with RewriteTermUtils so layout information can be kept for the
     * rewrite. If no term can be read, a fatal status is added and null is returned.
     */
    private static PortrayedTermInfo computeNewElementSource(IName oldName, IName newName,
                                                             List<Tuple> elementTuples,
                                                             String source,
                                                             PortraySyntax syntax,
                                                             RefactoringStatus status,
                                                             IProgressMonitor monitor) throws BadLocationException, CoreException
    {
        
        SubMonitor pm = SubMonitor.convert(monitor, 1);
        PrologTextItem readItem = RewriteTermUtils.parse(source, syntax);
        Term readTerm;
        if (readItem != null && (readTerm = readItem.getTerm(false)) != null) {
            PortrayInfos portrayInfos = PortrayedTermUtils.getPortrayInfos(readItem);
            return computeNewElementSource(oldName, newName,
                                           elementTuples,
                                           readTerm, portrayInfos, syntax,
                                           status,
                                           pm.split(1));
        } else {
            assert Utils.expect(readItem != null);
            assert Utils.unexpected();
            if (readItem != null) {
                PluginLog.logError("Parser error: " + readItem.getSyntaxError());
            }
            status.addFatalError("Syntax error during refactoring");
            return null;
        }
    }

    /**
     * Each tuple yields one single-entry substitution, from the old callable to one with the new
     * name and the same arguments, e.g. foo(X, bar) becomes baz(X, bar). rewriteTerm applies the
     * substitutions in tuple order to the freshly parsed term, and the result is returned along
     * with the unchanged original term.
     */
    private static PortrayedTermInfo computeNewElementSource(IName oldName, IName newName,
                                                             List<Tuple> elementTuples,
                                                             Term elementTerm, PortrayInfos elementPortrayInfos,
                                                             PortraySyntax syntax,
                                                             RefactoringStatus status,
                                                             IProgressMonitor monitor)
    {
        assert Utils.ignore(status);
        assert Utils.ignore(monitor);
        assert Utils.invariant(!elementTuples.isEmpty());
        // All tuples in the list share one element and model, so the first one stands for the
        // group in the path assertions.
        Tuple representativeTuple = elementTuples.get(0);
        List<Map<ITerm,ITerm>> substitutionSequence = new ArrayList<Map<ITerm,ITerm>>(elementTuples.size());
        for (Tuple tuple : elementTuples) {
            assert Utils.invariant(tuple.getElement() == representativeTuple.getElement());
            assert Utils.invariant(tuple.getModel() == representativeTuple.getModel());
            TermSelector pathToTerm;
            // For a reference tuple, the callable to rename is argument 0 of the tuple's term, as
            // the assertion checks, so the path goes one level further down.
            if (tuple.isRefTuple()) {
                pathToTerm = tuple.getPathToTerm().childSelector(0);
                assert Utils.invariant(pathToTerm.equals(TermUtils.pathTo(representativeTuple.getElement().getTerm().getTerm(), tuple.getTerm().getArg(0))));
            } else {
                pathToTerm = tuple.getPathToTerm();
                assert Utils.invariant(pathToTerm.equals(TermUtils.pathTo(representativeTuple.getElement().getTerm().getTerm(), tuple.getTerm())));
            }
            Term t = TermUtils.select(elementTerm, pathToTerm);
            assert Utils.invariant(Term.isCallable(t));
            assert Utils.invariant(Term.isCallable(t, oldName)); // TODO How about ':' and '<'/1 especially nasty combinations?
            ITerm[] callArgs = new ITerm[t.getArity()];
            for (int i = 0; i < t.getArity(); i++) {
                callArgs[i] = t.getArg(i);
            }
            ITerm newTerm = CallableTerm.create(newName, callArgs);
            substitutionSequence.add(Collections.<ITerm,ITerm>singletonMap(t,newTerm));
        }
        return new PortrayedTermInfo(elementTerm,
                                     RewriteTermRefactoring.rewriteTerm(substitutionSequence, elementTerm, elementPortrayInfos),
                                     elementPortrayInfos);
    }
    
    /**
     * Keeps the first fatal reason: a fatal message is added only when the status has none yet.
     */
    private static RefactoringStatus mergeNewFatal(RefactoringStatus status, String msg) {
        if (!status.hasFatalError())
            mergeFatal(status, msg);
        return status;
    }

    @Override protected String getChangeName() {
        return "Rename predicate";
    }
    
    /**
     * A newline comes before the full stop so that a symbol-char name such as + is not read
     * together with the dot as one token. Input that reads as a non-atom, e.g. foo(x) or X, is
     * rejected with a fatal error.
     */
    private Term validatePredicateNameText(String nameText, RefactoringStatus status) {
        assert Utils.expect(nameText != null);
        if (nameText == null || nameText.isEmpty()) {
            mergeFatal(status, "The name is not a valid predicate name.");
            return null;
        }
        Term t = PrologCore.readFromString(nameText + "\n.");
        if (t == null) {
            mergeFatal(status, "Incorrect atom syntax.");
            return null;
        } else if (!t.isAtom()) {
            mergeFatal(status, "Incorrect atom syntax.");
            return null;
        }
        assert Utils.invariant(t.getName() != null);
        return t;
    }
    
    /**
     * The fresh status is installed before validation, so it replaces any earlier one. On a fatal
     * error, the method returns before touching the fields, so the previously accepted name and
     * text stay in effect.
     */
    private RefactoringStatus setPredicateName(String nameText) {
        RefactoringStatus status = new RefactoringStatus();
        setStatus(status);
        Term t = validatePredicateNameText(nameText, status);
        if (status.hasFatalError())
            return status;
        // Take the name text as written, spanning the tokens of the unbracketed term
        CSTNodeTerm cst = t.getCST().unbracket();
        int start = Integer.MAX_VALUE, end = Integer.MIN_VALUE;
        for (Token tok : cst.getTokens())
        {
            int tStart = tok.getOffset();
            int tEnd = tStart + tok.getLength();
            start = Math.min(start, tStart);
            end = Math.max(end, tEnd);
        }
        assert Utils.invariant(start < end);
        assert Utils.invariant(start >= 0 && start < nameText.length());
        assert Utils.invariant(end > 0    && end    <= nameText.length());
        iNameText = nameText.substring(start, end);
        assert Utils.invariant(!iNameText.isEmpty());
        setValidatedName(t.getName());
        assert Utils.invariant(getValidatedName() != null);
        // The conflict check only adds an error, never a fatal one, so a clashing name can still
        // be accepted.
        if (!status.hasFatalError())
            status.merge(quickCheckPredicateNameConflicts());
        assert getValidatedName() == null || (iNameText != null && !iNameText.isEmpty());
        return status;
    }
    
    /**
     * A fast clash check made while the name is being typed. It looks up the new name with the
     * original arity and module in the local model only; other files are covered later by
     * checkAffected. The lookup uses a NullProgressMonitor and so cannot be cancelled.
     */
    private RefactoringStatus quickCheckPredicateNameConflicts() {
        RefactoringStatus status = new RefactoringStatus();
        if (getValidatedName() == null)
            return status;
        if (getValidatedName().equals(getPredRef().getName()))
            return status;
        IQualifiedFunctorReference newPredRef =
                PrologLoadUnitModelManager.makePredicateKey(getValidatedName(),
                                                            getPredRef().getArity(),
                                                            getPredRef().getModule());
        PrologModelPredicate newPred = getPredicate(getLocalModel(), newPredRef, new NullProgressMonitor());
        boolean alreadyExists = newPred != null;
        if (alreadyExists)
            mergeError(status,
                       "A predicate with that name already exists. The refactoring may be incomplete or incorrect.");
        return status;
    }
    
    /**
     * Returns null until a valid name has been set; otherwise the trimmed text as the user wrote
     * it, quotes included.
     */
    @Override public String getNameText() {
        return iNameText;
    }

    @Override public final RefactoringStatus setNewName(String nameText) {
        return setPredicateName(nameText);
    }

    @Override public boolean getForcePreview() {
        return super.getForcePreview();
    }

	@Override public boolean getRenameallArities() {
	    return iAllArities;
	}

	@Override public void setRenameallArities(boolean value) {
	    iAllArities = value;
	}
	
	/**
	 * Maps to the inherited local-only flag, which checkAffected consults to skip clauses outside
	 * the local unit.
	 */
	@Override public boolean getRenameLocalOnly() {
	    return isLocalOnly();
    }

    @Override public void setRenameLocalOnly(boolean value) {
        setLocalOnly(value);
    }

    private IName getValidatedName() {
        return iValidatedName;
    }

    private void setValidatedName(IName validatedName) {
        iValidatedName = validatedName;
    }
}
