/*
 * Renames a Prolog predicate and changes its argument list, then rewrites every affected clause or
 * directive text to match. The new name is held twice, as a parsed atom and as the validated
 * source text, and the two are always set together, either by the constructor from the current
 * name or by setNewName. The new signature is a list of Argument entries whose default is the
 * identity order of the old arguments. checkInitialConditions vets the predicate and the name, and
 * checkFinalConditions vets the argument list against builtins, repeated positions and suppressed
 * trailing arguments. The inherited edit phase then calls computeUnitsEdits, which groups the
 * tuples by text element, reparses each element, builds a substitution sequence for its references
 * and templates, rewrites the term and replaces the old text.
 */
package se.melnenex.sicstus.editor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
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
import se.melnenex.sicstus.core.VariableTerm;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologLoadUnitModelManager;
import se.melnenex.sicstus.core.model.PrologModelClause;
import se.melnenex.sicstus.core.model.PrologModelPredicate;
import se.melnenex.sicstus.core.model.PrologModelTerm;
import se.melnenex.sicstus.core.model.PrologModelTextElement;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.AbstractPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.CSTNodeTerm;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.ITextLocated;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.PrePostOrderPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.PrologTextItem;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.scanner.Token;
import se.melnenex.sicstus.scanner.Writer;
import se.melnenex.sicstus.ui.utils.RegionUtils;
import se.melnenex.sicstus.utils.Pair;
import se.melnenex.sicstus.utils.Utils;

/**
 * Relies on the inherited state of AbstractPredicateSignatureRefactoring for the predicate
 * reference, the local model and file, and the per-unit tuples. The subclass supplies the new
 * name, the new argument order and the code that turns tuples into text edits.
 */
public class PredicateSignatureRefactoring
extends AbstractPredicateSignatureRefactoring
{
    /**
     * Source text of the new name, trimmed to the tokens of the atom by validatePredicateNameText.
     * It changes only together with iValidatedName, so the two never describe different names.
     */
    private String                    iNameText;

    /**
     * Parsed form of the new name, used to build lookup keys and the replacement terms. The
     * constructor sets it from the current name, so it is non-null until a later setNewName
     * validation succeeds with another name.
     */
    private IName                   iValidatedName = null;

    /**
     * New signature in order: entry i describes argument i of the new predicate. The constructor
     * fills it with Argument(0) to Argument(arity-1), so an unchanged foo/3 maps positions 0, 1
     * and 2 onto themselves.
     */
    private List<Argument>          iNewArguments;


    /**
     * One argument in the new signature: either an argument taken from an original position (optionally with a
     * variable name) or a new argument with a given variable name.
     */
    public static class Argument
    {
        /**
         * Zero-based index into the old argument list, or -1 for an added argument; isOriginal
         * tests exactly this sign.
         */
        private final int iOriginalPosition;

        /**
         * Null for a kept argument built without a name. For an added argument it is the base name
         * from which computeNewElementSource derives a fresh variable.
         */
        private final String iVariableName;


        /**
         * Creates an Argument that keeps the original argument at the given position.
         */
        public Argument(
            int originalPosition)
        {
            // Negative positions are refused here because -1 is reserved as the marker of an added
            // argument.
            assert Utils.invariant(originalPosition >= 0);
            this.iOriginalPosition = originalPosition;
            this.iVariableName = null;
        }

        /**
         * Creates an Argument for the given original position with a variable name.
         */
        public Argument(
            int originalPosition,
            String originalVariableName)
        {
            assert Utils.invariant(originalPosition >= 0);
            this.iOriginalPosition = originalPosition;
            // A kept argument can carry a variable name, but only added arguments read it when new
            // text is generated.
            this.iVariableName = Objects.requireNonNull(originalVariableName);
        }

        /**
         * Creates an added Argument; only the variable name given.
         */
        public Argument(
            String name)
        {
            // -1 makes isOriginal false, and getOriginalPosition must then not be called.
            this.iOriginalPosition = -1;
            this.iVariableName = Objects.requireNonNull(name);
        }



        public boolean isOriginal()
        {
            if (this.iOriginalPosition >= 0)
            {
                return true;
            }
            return false;
        }

        public int getOriginalPosition()
        {
            // Only kept arguments have a position, so calling this on an added argument breaks the
            // asserted rule.
            assert Utils.invariant(isOriginal());
            return this.iOriginalPosition;
        }

        public String getVariableName()
        {
            // Null for arguments made with Argument(int); computeNewElementSource reads it only
            // for added arguments, which always have a name.
            return this.iVariableName;
        }


        @Override
        public String toString()
        {
            // The variable name part is left out when it is null, so a plain kept argument prints
            // only its position.
            return "Argument [" + "iOriginalPosition=" + iOriginalPosition + ", "
                + (iVariableName != null ? "iVariableName=" + iVariableName : "") + "]";
        }
    }

    /**
     * Starts with the predicate's current name and arity as the new signature, so an unedited
     * refactoring describes no change.
     */
    public PredicateSignatureRefactoring(PrologLoadUnitModel localModel,
            PrologModelTextElement localTextElement, PrologModelTerm localTerm, IQualifiedFunctorReference predRef)
    {
        super(localModel, localTextElement, localTerm, predRef);
        // Writes the current name as a quoted atom, e.g. a name with a space comes out in quotes,
        // so that it can be read back as source text.
        final String nameText = new Writer().writeqAtomName(predRef.getName());
        // Reading back nameText followed by "\n." must give an atom with the same name; the
        // appended full stop lets the reader see a complete term.
        mustHold(Term.isAtom(
                PrologCore.readFromString(nameText + "\n.")
                     ,predRef.getName()));

        RefactoringStatus status = new RefactoringStatus();
        // Runs the same validation as setNewName, so iNameText has the same trimmed form whichever
        // way it was set.
        Pair<IName, String> result = validatePredicateNameText(nameText, status);
        mustHold(result != null && !status.hasFatalError());
        iValidatedName = Objects.requireNonNull(result.a);
        iNameText = Objects.requireNonNull(result.b);
        int arity = predRef.getArity();
        // Identity argument list: the entry at index i keeps old argument i.
        List<Argument> argList = new ArrayList<Argument>(arity);
        for(int i = 0; i < arity; i++){
            argList.add(new Argument(i));
        }
        iNewArguments = argList;

        assert getPredRef() != null && getPredRef().getName() != null && getOriginalName() != null;
        // States the rule kept by every setter: once a validated name exists, its text is
        // non-empty.
        assert getValidatedName() == null || (iNameText != null && !iNameText.isEmpty());
    }


    @Override
    public String getName()
    {
        return "Rename predicate refactoring";
    }


    // PHASE 1

    @Override
    public RefactoringStatus checkInitialConditions(IProgressMonitor monitor)
        throws CoreException, OperationCanceledException
    {
        // Of the ten progress units, the predicate lookup and the inherited initial checks each
        // take one.
        SubMonitor pm = SubMonitor.convert(monitor, 10);
        RefactoringStatus status = new RefactoringStatus();

        IName newName = getValidatedName();


        // Quick check of name for conflicts (if the name has been set).
        status.merge(quickCheckPredicateNameConflicts());


        // Name checks

        if (!status.hasFatalError() && newName == null)
        {
            mergeFatal(status, "Cannot determine the name.");
        }

        checkPredicateName(newName, status);

        if (!status.hasFatalError() && getLocalFile() == null)
        {
            mergeFatal(status, "This refactoring requires that the file is part of a project.");
        }

        if (!status.hasFatalError() && getBuiltinReference(getPredRef()) != null)
        {
            mergeFatal(status, "Cannot rename builtin predicate " + writeqToString(getPredRef()) + ".");
        }

        // ':' is the module qualification functor in Prolog, so a predicate with that name is
        // refused outright.
        if (!status.hasFatalError() && Name.COLON.equals(getPredRef().getName()))
        {
            mergeFatal(status, "Cannot rename a predicate with the name ':'.");
        }

        // The definition lookup runs even after an earlier fatal error, but mergeNewFatal adds its
        // message only when the status has none yet.
        if (!isDefined(getPredicate(getLocalModel(),
                getPredRef(), pm.split(1))))
        {
            mergeNewFatal(status, "Cannot rename undefined predicate " + writeqToString(getPredRef()) + ".");
        }

        checkInitialConditions(status, pm.split(1));

        // A status without a fatal error promises that the later phases have a local file to work
        // on.
        assert status.hasFatalError() || getLocalFile() != null;

        return status;
    }

    /**
     * Thin wrapper over the model lookup; the callers treat a null result as "no such predicate in
     * this model".
     */
    private static PrologModelPredicate getPredicate(final PrologLoadUnitModel model,
            final IQualifiedFunctorReference reference, IProgressMonitor monitor)
    {

        return model.getPredicate(reference, monitor);
    }


    /**
     * Builds Name/Arity as a term and writes it quoted for messages, e.g. a predicate named foo
     * with arity 2 prints as foo/2.
     */
    private String writeqToString(IQualifiedFunctorReference predRef)
    {
        CallableTerm refTerm = CallableTerm.create(Name.SLASH, CallableTerm.create(predRef.getName()),
            NumberTerm.create(predRef.getArity()));
        String refAsString = new Writer().writeq(refTerm);
        return refAsString;
    }

    // PHASE 2

    @Override
    public RefactoringStatus checkFinalConditions(final IProgressMonitor monitor)
        throws CoreException, OperationCanceledException
    {
        SubMonitor pm = SubMonitor.convert(monitor, 1);
        RefactoringStatus status = new RefactoringStatus();

        IName newName = getValidatedName();

        // The inherited set of references; the loop below asserts it holds exactly one entry.
        Set<IQualifiedFunctorReference> referencesToRefactor = getReferencesToRefactor(status);
        checkFinalConditions(referencesToRefactor, status, pm.split(1));

        List<Argument> newArguments = getNewArguments();
        mustHold(newArguments != null);

        // Old arity comes from the reference, new arity is simply the length of the argument list,
        // so adding an Argument(String) raises it by one.
        int oldArity = getPredRef().getArity();
        int newArity = newArguments.size();

        if(!status.hasFatalError())
        {
            checkPredicateName(newName, status);

            assert Utils.invariant(referencesToRefactor.size() == 1);
            for(IQualifiedFunctorReference ref : referencesToRefactor)
            {
                // The key uses the new name and new arity in the reference's own module, so a
                // clash with a builtin is found for the signature that the edited code will call.
                IQualifiedFunctorReference newRef = PrologLoadUnitModelManager.makePredicateKey(newName, newArity, ref.getModule());
                if (getBuiltinReference(newRef) != null)
                {
                    // Returns at once, so the argument checks and edit computation below are
                    // skipped for this status.
                    return mergeFatal(status,
                        "Cannot rename to builtin predicate " + writeqToString(newRef) + ".");
                }
            }
        }

        if(!status.hasFatalError())
        {
            // Each old position may appear at most once; positions may still be dropped. For
            // example [Argument(1), Argument(0), Argument(1)] fails on the third entry, while
            // [Argument(1)] for an old arity of 2 passes and drops argument 0.
            BitSet oldPosition = new BitSet();
            for(Argument a : newArguments)
            {
                if(a.isOriginal())
                {
                    // Each original position may be used at most once.
                    mustHold(!oldPosition.get(a.getOriginalPosition()));
                    oldPosition.set(a.getOriginalPosition());
                }
            }
        }

        {
            // Trailing arguments that some template leaves out must keep their place at the end.
            // Example: old arity 4 with a template of arity 3 gives maxSuppressed 1, so the last
            // new entry must be Argument(3); if the list ends with an added argument, the check
            // reports "suppressed argument 3".
            int maxSuppressed = maxSuppressed();
            mustHold(maxSuppressed <= oldArity);
            if(!status.hasFatalError())
            {
                for(int i = 0; i < maxSuppressed; i++)
                {
                    // Pairs the i-th suppressed old position with the i-th of the last
                    // maxSuppressed new positions, counting both from their ends.
                    int oldPosition = oldArity - maxSuppressed + i;
                    int newPosition = newArity - maxSuppressed + i;
                    assert Utils.invariant(newPosition < newArity);
                    // newPosition is negative when the new list is shorter than the number of
                    // suppressed arguments, and that case is reported as a move as well.
                    Argument newArg = newPosition >= 0 ? newArguments.get(newPosition) : null;
                    if(newPosition < 0 ||
                        !(newArg.isOriginal()) ||
                        newArg.getOriginalPosition() != oldPosition)
                    {
                        return mergeFatal(status, "Refactoring would move suppressed argument " + oldPosition + ".");
                    }
                    assert Utils.noop();
                }
            }
        }

        // Edit computation is requested through the inherited method after all checks above have
        // run.
        ensureUnitsEdits(status, pm.split(1));
        return status;
    }

    /**
     * The largest number of trailing arguments that some template of the predicate leaves out.
     */
    protected int maxSuppressed()
    {
        // Scans only template tuples; reference tuples of the form Name/Arity carry no arguments
        // to leave out. Example: old arity 3 with templates of arity 3 and 1 gives 2, since the
        // arity-1 template leaves out two trailing arguments.
        int oldArity = getPredRef().getArity();
        int maxSuppressed = 0;
        Map<IPrologLoadUnitHandle, Tuple[]> unitsTuples = getUnitsTuples();
        for (Map.Entry<IPrologLoadUnitHandle, Tuple[]> e : unitsTuples.entrySet())
        {
            Tuple[] tuples = e.getValue();
            for (Tuple t : tuples)
            {
                if(t.isRefTuple())
                {
                    assert Utils.noop();
                }
                else
                {
                    int templateArity = t.getTerm().getArity();
                    // Templates with the full arity or more add nothing, so the result stays 0
                    // when no template is short.
                    if(templateArity < oldArity)
                    {
                        maxSuppressed = Math.max(maxSuppressed, oldArity - templateArity);
                    }
                }
            }
        }
        return maxSuppressed;
    }

    /**
     * Checks whether a predicate with the new name already exists in any of the affected files.
     *
     * @return the status parameter
     */
    @Override
    protected RefactoringStatus checkAffected(Affected affected, Set<IQualifiedFunctorReference> matchingNameArities,
            Set<IProject> searchedProjects, RefactoringStatus status, IProgressMonitor monitor)
    {
        // Affected lists are only examined when earlier checks left no fatal error.
        SubMonitor pm = SubMonitor.convert(monitor, 10);
        if (status.hasFatalError())
        {
            return status;
        }

        Set<PrologModelPredicate> affectedPreds = affected.getAffectedPreds();
        Collection<Tuple> affectedTuples = affected.getAffectedTuples();
        IName newName = getValidatedName();

        // If the name isn't modified there is nothing to conflict with.
        if (newName.equals(getPredRef().getName()))
        {
            return status;
        }


        // If we find a file that currently defines such a predicate that's trouble.

        SubMonitor blockMonitor = SubMonitor.convert(pm.split(1), 3);
        boolean newPredicateExists = false;

        // Simplest test: just check if the exact predicate already exists.
        compute:
        {
            if (!newPredicateExists)
            {
                SubMonitor loopMonitor = blockMonitor.split(1).
                    setWorkRemaining(affectedTuples.size());
                for (Tuple tuple : affectedTuples)
                {
                    PrologLoadUnitModel model = tuple.getModel();
                    // Looks up the new name with each tuple's existing arity and module, in the
                    // model that holds the tuple.
                    IQualifiedFunctorReference ref = tuple.getRef();
                    IQualifiedFunctorReference newPredRef = PrologLoadUnitModelManager
                        .makePredicateKey(newName, ref.getArity(), ref.getModule());
                    PrologModelPredicate newPred = model.getPredicate(newPredRef,
                        loopMonitor.split(1));
                    if (newPred != null)
                    {
                        newPredicateExists = true;
                        break compute;
                    }
                }
            }

            // Second test: use the explicit head module of each clause to look up the new predicate.
            if (!newPredicateExists)
            {
                SubMonitor loopMonitor = blockMonitor.split(1).
                    setWorkRemaining(affectedPreds.size());
                for (PrologModelPredicate p : affectedPreds)
                {
                    // Second test: each clause's explicit head module is used as the module of the
                    // key, so a clause that defines the predicate for another module is checked
                    // against that module.
                    for (PrologModelClause c : p.getClauses())
                    {
                        // In local-only mode, clauses from other load units are not searched.
                        if (isLocalOnly() && !getLocalUnit().equals(c.getModel().getUnit()))
                        {
                            assert Utils.happens();
                            continue;
                        }
                        IName em = c.getExplicitHeadModule();
                        PrologLoadUnitModel model = c.getModel();
                        IQualifiedFunctorReference ref = c.getPredRef();
                        IQualifiedFunctorReference newPredRef = PrologLoadUnitModelManager
                            .makePredicateKey(newName, ref.getArity(),
                                em);
                        PrologModelPredicate newPred = model.getPredicate(newPredRef,
                                loopMonitor.split(1));
                        if (newPred != null)
                        {
                            newPredicateExists = true;
                            // This break leaves only the clause loop; the flag is already set when
                            // the predicate loop goes on.
                            break;
                        }
                    }
                }
            }
        }

        if (newPredicateExists)
        {
            // Reported as an error, not a fatal one, so the user can still go on; the message is
            // plural when more than one name and arity match.
            mergeError(status, matchingNameArities.size() > 1
                ? "Some of the new predicates already exist in some of the affected files. The refactoring may be incomplete or incorrect."
                :
                "The new predicate already exists in some of the affected files. The refactoring may be incomplete or incorrect.");
        }

        return status;
    }

    // PHASE 4


    /**
     * Creates the list of {@link TextEdit}s for each affected load unit.
     *
     * @param unitsTuples
     *            the affected tuples per load unit
     * @return a map from load unit handles to lists of edits to apply to that load unit.
     * @throws CoreException
     */
    @Override
    protected Map<IPrologLoadUnitHandle, List<TextEdit>> computeUnitsEdits(
        Map<IPrologLoadUnitHandle, Tuple[]> unitsTuples,
        RefactoringStatus status, IProgressMonitor monitor)
            throws CoreException
    {
        // Delegates to the static version with the current name, the new argument list and the
        // formatting choice read from the instance.
        assert Utils.invariant(!status.hasFatalError());
        return computeUnitsEdits(getOriginalName(),
            getValidatedName(), getNewArguments(), unitsTuples,
            isFormatAffectedCode(), status, monitor);
    }

    @Override
    protected Set<IQualifiedFunctorReference> getReferencesToRefactor(RefactoringStatus status)
        throws CoreException
    {
        // Same result as the inherited method.
        return super.getReferencesToRefactor(status);
    }

    /**
     * Creates the list of {@link TextEdit}s for each affected load unit.
     *
     * @param unitTuples
     *            the affected tuples per load unit
     * @param formatAffectedCode
     *            whether the new text should be formatted
     * @return a map from load unit handles to lists of edits to apply to that load unit.
     * @throws CoreException
     */
    private static Map<IPrologLoadUnitHandle, List<TextEdit>> computeUnitsEdits(
        IName oldName, IName newName, List<Argument> newArguments,
        Map<IPrologLoadUnitHandle, Tuple[]> unitTuples, boolean formatAffectedCode,
        RefactoringStatus status, IProgressMonitor monitor)
            throws CoreException
    {

        // One progress unit per load unit; each unit receives a list of text edits for its
        // document.
        SubMonitor unitsMonitor = SubMonitor.convert(monitor, unitTuples.size());
        Map<IPrologLoadUnitHandle, List<TextEdit>> unitsEdits = new HashMap<IPrologLoadUnitHandle, List<TextEdit>>();
        for (Map.Entry<IPrologLoadUnitHandle, Tuple[]> e : unitTuples.entrySet())
        {

            IPrologLoadUnitHandle unit = e.getKey();
            // The first tuple supplies the model, so each array must be non-empty; the assertion
            // below checks that every tuple shares that model.
            PrologLoadUnitModel model = e.getValue()[0].getModel();
            IDocument document = model.getContentsDocument();

            Tuple[] tuples = e.getValue();

            // Sort tuples per element
            Map<PrologModelTextElement, List<Tuple>> elementsTuples = new HashMap<PrologModelTextElement, List<Tuple>>();
            for (Tuple tuple : tuples)
            {
                elementsTuples.computeIfAbsent(tuple.getElement(), k -> new ArrayList<Tuple>()).add(tuple);
            }

            assert Utils.invariant(Arrays.asList(tuples).stream().allMatch(tuple -> tuple
                .getModel() == model));

            // Once a fatal error appears, the remaining units are passed over and get no entry in
            // the result.
            if (!status.hasFatalError())
            {
                List<TextEdit> unitEdits = computeUnitEdits(unit, model, document, elementsTuples, oldName,
                    newName, newArguments, formatAffectedCode, status, unitsMonitor.split(1));
                // Only units with at least one edit are put in the map.
                if (!unitEdits.isEmpty())
                {
                    unitsEdits.put(unit, unitEdits);
                }
                else
                {
                    assert Utils.unexpected();
                    continue;
                }
            }
        }
        return unitsEdits;
    }

    private static List<TextEdit> computeUnitEdits(IPrologLoadUnitHandle unit, PrologLoadUnitModel model,
        IDocument document, Map<PrologModelTextElement, List<Tuple>> elementsTuples, IName oldName,
        IName newName, List<Argument> newArguments, boolean formatAffectedCode, RefactoringStatus status,
        IProgressMonitor monitor)
            throws CoreException
    {
        final
        SubMonitor tuplesMonitor = SubMonitor.convert(monitor, elementsTuples.size());

        List<TextEdit> unitEdits = new ArrayList<TextEdit>();

        for (Map.Entry<PrologModelTextElement, List<Tuple>> entry : elementsTuples.entrySet())
        {

            SubMonitor pm = tuplesMonitor.split(4);

            PrologModelTextElement textElement = entry.getKey();
            List<Tuple> elementTuples = entry.getValue();

            //Get source
            RegionInfo regionInfo = null;
            try
            {
                // Exceptions from the region lookup are only logged; a null regionInfo then fails
                // the check that follows.
                regionInfo = SelectElementHandler.getRegionInfo(document, model, textElement.getRegion());
            }
            catch (BadLocationException ex)
            {
                PluginLog.logError(ex);
            }
            catch (CoreException ex)
            {
                PluginLog.logError(ex);
            }
            mustHold(regionInfo != null);

            // The text to rewrite is the region returned by getClauseAndHeadingRegionOrNull, which
            // must exist for the element.
            IRegion parseRegion = regionInfo.getClauseAndHeadingRegionOrNull();
            mustHold(parseRegion != null);

            String source;
            try
            {
                source = document.get(parseRegion.getOffset(), parseRegion.getLength());
            }
            catch (BadLocationException ex)
            {
                PluginLog.logError(ex);
                PluginLog.logError(status.getMessageMatchingSeverity(RefactoringStatus.FATAL) + ": " + unit);
                throw internalError();
            }

            // Line delimiter and syntax are taken at the element's position so the new text
            // matches the document around it.
            String lineDelimiter = PrologCore.getDefaultLineDelimiter(model,
                document, source);
            PortraySyntax syntax = new PortraySyntax(model.getSyntaxAt(parseRegion.getOffset()),
                new PrologIndenter(document, model), lineDelimiter);

            // Sanity check...

            Term sourceTerm = PrologCore.readFromString(source, syntax);
            // The reparsed source must be equivalent to the model's term, otherwise the stored
            // paths in the tuples could select other subterms of the fresh parse.
            mustHold(TermUtils.equivalent(sourceTerm, textElement.getTerm().getTerm()));


            // Edit!
            PortrayedTermInfo portrayedInfo;
            try
            {
                // Rewrites the fresh parse with all tuples of this element; any exception is
                // logged and turned into an internal error.
                portrayedInfo = computeNewElementSource(oldName, newName, newArguments, elementTuples,
                    source, syntax, status,
                    pm.split(1));
            }
            catch (BadLocationException ex)
            {
                PluginLog.logError(ex);
                PluginLog.logError(status.getMessageMatchingSeverity(RefactoringStatus.FATAL) + ": " + unit);
                throw internalError();
            }
            catch (CoreException ex)
            {
                PluginLog.logError(ex);
                PluginLog.logError(status.getMessageMatchingSeverity(RefactoringStatus.FATAL) + ": " + unit);
                throw internalError();
            }
            // Check whether the edit actually succeeded.
            assert Utils.invariant(!status.hasFatalError());
            mustHold(portrayedInfo != null);


            // Prep output

            ITerm termBefore = portrayedInfo.getTermBefore();

            // Computation of edits

            String oldText = null;

            final String newText;
            ITerm termAfter = portrayedInfo.getTermAfter();
            // Writes the rewritten term quoted with the portray infos of the original parse, under
            // the element's syntax.
            String newUnformattedText = new Writer(syntax, portrayedInfo.getPortrayInfos()).
                    writeq(termAfter, true);
            if (formatAffectedCode)
            {
                // Formatting is given no limit region and an implicit end of line, and it replaces
                // the unformatted text when enabled.
                final boolean implicitEOL = true;
                final IRegion limitRegion = null;
                final String newFormattedText = PortrayedTermUtils.portrayElement(newUnformattedText,
                    limitRegion, model, syntax,
                    implicitEOL,
                    pm.split(3));
                newText = newFormattedText;
            }
            else
            {
                newText = newUnformattedText;
            }
            assert Utils.noop();

            // The old term must know its source region, because its end decides how much text is
            // replaced.
            mustHold(termBefore instanceof ITextLocated);
            IRegion termBeforeSourceRegion = Utils.expectNonNull(((ITextLocated) termBefore).getRegion());

            mustHold(termBeforeSourceRegion != null);

            assert Utils.invariant(!status.hasFatalError());

            // Region takes an offset and a length. The old term's region is relative to the parsed
            // source string, so its exclusive end is the length to replace. Example: source at
            // document offset 100 with the term spanning 0 to 40 gives a replacement of 100..140.
            // Text after the term inside the parse region is left as it is.
            IRegion replaceRegion = new Region(parseRegion.getOffset(),
                RegionUtils.exclusiveEnd(termBeforeSourceRegion));
            assert Utils.invariant(RegionUtils.isValid(replaceRegion));

            // No old text is passed along with the region and the new text.
            RefactoringCommandUtil.addReplaceEdit(replaceRegion, oldText, newText, unitEdits, status,
                pm.split(1));
        }
        return unitEdits;
    }


    private static PortrayedTermInfo computeNewElementSource(IName oldName, IName newName,
            List<Argument> newArguments,
            List<Tuple> elementTuples, String source, PortraySyntax syntax,
            RefactoringStatus status, IProgressMonitor monitor)
                    throws BadLocationException, CoreException
    {

        SubMonitor pm = SubMonitor.convert(monitor, 1);
        // Read the original text
        PrologTextItem readItem = RewriteTermUtils.parse(source, syntax);
        Term readTerm;
        if(readItem != null && (readTerm = readItem.getTerm(false)) != null)
        {
            // get portray infos
            PortrayInfos portrayInfos = PortrayedTermUtils.getPortrayInfos(readItem);

            return computeNewElementSource(oldName, newName, newArguments, elementTuples,
                readTerm, portrayInfos, syntax, status,
                pm.split(1));
        }

        assert Utils.expect(readItem != null);
        assert Utils.unexpected();
        // On a failed parse the syntax error is logged when an item exists, a fatal status is set
        // and null is returned, which the caller then refuses.
        if(readItem != null)
        {
            PluginLog.logError("Parser error: " + readItem.getSyntaxError());
        }
        status.addFatalError("Syntax error during refactoring");
        return null;

    }

    private static PortrayedTermInfo computeNewElementSource(IName oldName, IName newName,
            List<Argument> newArguments,
            List<Tuple> elementTuples, Term elementTerm,
            PortrayInfos elementPortrayInfos,
            PortraySyntax syntax,
            RefactoringStatus status, IProgressMonitor monitor)
                    throws CoreException
    {
        // Builds one substitution per tuple and applies the whole sequence in one rewrite, so
        // edits to several references in one element are combined.
        SubMonitor sm = SubMonitor.convert(monitor, elementTuples.size());
        assert Utils.ignore(status);
        assert Utils.invariant(!elementTuples.isEmpty());
        // Construct a substitution sequence from the tuples
        int lastOldArity = -1;
        int newArity = newArguments.size();
        // The first tuple stands in for the element and model that all tuples share.
        Tuple representativeTuple = elementTuples.get(0);
        List<Map<ITerm, ITerm>> substitutionSequence = new ArrayList<Map<ITerm, ITerm>>(elementTuples.size());
        // Per-element counters for generated variable names, keyed by base name; an int array is
        // used so the count can be updated in place.
        Map<String, int[]> variableCounts = new HashMap<String, int[]>();
        Set<String> elementVarNames = null;
        final boolean fooContextSensitiveReplacement = true;
        Map<ITerm, PrePostOrderPrologTextTermVisitor.Parent> parentMap = null;
        for (Tuple tuple : elementTuples)
        {
            assert Utils.invariant(tuple.getElement() == representativeTuple.getElement());
            assert Utils.invariant(tuple.getModel() == representativeTuple.getModel());
            int oldArity = tuple.getRef().getArity();
            TermSelector pathToTerm = tuple.getPathToTerm();
            assert Utils.invariant(pathToTerm.equals(TermUtils.pathTo(representativeTuple.getElement()
                    .getTerm().getTerm(), tuple.getTerm())));
            // Selects the matching subterm of the fresh parse by the tuple's stored path, which
            // works because the caller checked both terms are equivalent.
            Term term = TermUtils.select(elementTerm, pathToTerm);

            // Edit the reference term.
            if (tuple.isRefTuple())
            {
                // A reference tuple is a Name/Arity term; argument 0, the name, is replaced only
                // when the new name object differs from the old one.
                if (newName != oldName)
                {
                    ITerm oldNameTerm = term.getArg(0);
                    ITerm newNameTerm = CallableTerm.create(newName);
                    assert Utils.
                        invariant(Term.isCallable(oldNameTerm, oldName, 0));
                    substitutionSequence.add(Collections.singletonMap(oldNameTerm, newNameTerm));
                }
                // Argument 1 of the reference is replaced when the arity changes, e.g. foo/2
                // becomes foo/3 after one added argument.
                if (newArity != oldArity)
                {
                    ITerm oldArityTerm = term.getArg(1);
                    ITerm newArityTerm = NumberTerm.create(newArity);
                    assert Utils.invariant(Term.asIntegerTerm(oldArityTerm, oldArity, oldArity) != null);
                    substitutionSequence.add(Collections.singletonMap(oldArityTerm, newArityTerm));
                }
            }
            // Edit the template term.
            else
            {
                Term templateTerm = term;
                assert Utils.invariant(Term.isCallable(templateTerm));
                assert Utils.invariant(Term.isCallable(templateTerm, oldName));
                mustHold(lastOldArity < 0 || lastOldArity == oldArity);
                lastOldArity = oldArity;
                // Exactly one of the two values is positive when the arity changes; the template
                // keeps the same number of omitted trailing arguments as before.
                int arityIncrease = newArity - oldArity;
                int arityDecrease = oldArity - newArity;

                mustHold(templateTerm.getArity() >= arityDecrease);
                // Example: old arity 3, template arity 2 (one suppressed), new arity 4 gives 3
                // call arguments, so the new last argument stays suppressed. With new arity 2 and
                // a full template of arity 3, the result has 2 arguments.
                ITerm[] callArgs = new ITerm[templateTerm.getArity() + arityIncrease];

                // The template never gets more arguments than the new signature lists, so
                // newArguments.get(i) below is in range.
                mustHold(callArgs.length <= newArguments.size());
                for(int i = 0; i < callArgs.length; i++)
                {
                    Argument a = newArguments.get(i);
                    // Original arguments are carried over from the template.
                    if(a.isOriginal())
                    {
                        int originalPosition = a.getOriginalPosition();
                        // A kept argument must be written in the template; the suppressed-argument
                        // check in checkFinalConditions keeps suppressed positions at the end.
                        mustHold(originalPosition < templateTerm.getArity(),
                            "Internal error: attempting to modify a suppressed argument");
                        // The old argument term is reused as is, so its text and variables carry
                        // over to the new position.
                        ITerm newArg = templateTerm.getArg(originalPosition);
                        callArgs[i] = newArg;
                    }
                    else
                    {
                        // A new argument becomes '?' in some declaration contexts, otherwise a fresh
                        // variable whose name is not already used in the element.
                        ITerm newArg = null;
                        // The flag is a constant true, so the context checks below always run.
                        if (fooContextSensitiveReplacement)
                        {
                            // The parent map of the whole element is built on first need and
                            // reused for every later added argument of the element.
                            if (parentMap == null)
                            {
                                PrologLoadUnitModel elementModel = tuple.getModel();
                                parentMap = PortrayedTermUtils.parentMap(elementTerm,
                                    false, true,
                                    elementModel,
                                    sm.split(1));
                            }
                            assert Utils.
                                expect(TermUtils.isValid(elementTerm,
                                    tuple.getPathToTerm()));
                            // Without a valid path no parent is found, and the added argument
                            // becomes a fresh variable.
                            if (TermUtils.isValid(elementTerm, tuple.getPathToTerm()))
                            {
                                ITerm selectedTerm = TermUtils.
                                    select(elementTerm, tuple.getPathToTerm());

                                PrePostOrderPrologTextTermVisitor.Parent parent = parentMap.get(selectedTerm);
                                if (parent != null)
                                {
                                    ITerm parentTerm = null;
                                    PrePostOrderPrologTextTermVisitor.Parent parentTermParent = null;
                                    // Finds the enclosing parent term and the parent of that term,
                                    // which the directive checks below test.
                                    PrePostOrderPrologTextTermVisitor.Parent p = PortrayedTermUtils.
                                        trueParent(selectedTerm, parent);
                                    if (Utils.expectNonNull(p) != null &&
                                        p.getParentTerm() != null)
                                    {
                                        parentTerm = p.getParentTerm();
                                        parentTermParent =
                                            PortrayedTermUtils.
                                                trueParent(parentTerm, p.getParent());
                                        assert Utils.
                                            noop();
                                    }
                                    else
                                    {
                                        assert Utils.
                                            tellme();
                                    }
                                    // In the combined template and head context newArg stays null,
                                    // so a fresh variable is used.
                                    if (parent.hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_TEMPLATE |
                                        AbstractPrologTextTermVisitor.Context.CONTEXT_HEAD
                                    ))
                                    {
                                        assert Utils.expect(parentTerm == null);
                                        assert Utils.noop();
                                    }
                                    else if (parent.hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_TEMPLATE))
                                    {
                                        if (parentTerm != null && parentTermParent != null)
                                        {
                                            if (parentTermParent.
                                                hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_DIRECTIVE_BODY))
                                            {
                                                if (parentTermParent.
                                                    hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_GOAL_EPHEMERAL))
                                                {
                                                    final int arity = parentTermParent.
                                                        getContext().
                                                        adjustArity(parentTerm.
                                                            getArity());
                                                    if (Term.isCallable(parentTerm, Name.MODE))
                                                    {
                                                        if (arity == 1)
                                                        {
                                                            assert Utils.
                                                                invariant(parentTermParent.getSuppressedArgs() == 0);
                                                            newArg = CallableTerm.
                                                                create(Name.QUESTIONMARK);
                                                        }
                                                        else
                                                        {
                                                            assert Utils.noop();
                                                        }
                                                    }
                                                    else if (Term.isCallable(parentTerm, Name.META_PREDICATE))
                                                    {
                                                        if (arity == 1)
                                                        {
                                                            assert Utils.invariant(parentTermParent.getSuppressedArgs() == 0);
                                                            //Mode is a "?"
                                                            newArg = CallableTerm.create(Name.QUESTIONMARK);
                                                        }
                                                        else
                                                        {
                                                            assert Utils.noop();
                                                        }
                                                    }
                                                    else
                                                    {
                                                        assert Utils.noop();
                                                    }
                                                    assert Utils.noop();
                                                }
                                                else
                                                {
                                                    assert Utils.noop();
                                                }
                                            }
                                            else
                                            {
                                                assert Utils.
                                                    noop();
                                            }
                                        }
                                        else
                                        {
                                            assert Utils.
                                                noop();
                                        }
                                        assert Utils.noop();
                                    }
                                    else
                                    {
                                        if (parent.hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_HEAD))
                                        {
                                            assert Utils.
                                                noop();
                                        }
                                        else
                                        {
                                            // Outside template and head contexts, a template that
                                            // is the left side of an is/2 goal in a :-/1 directive
                                            // body also gets '?' at the added position.
                                            boolean isIsDirectiveTemplate = false;
                                            
                                            if (parent.
                                                hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_DIRECTIVE_BODY))
                                            {
                                                if (Term.isCompound(parentTerm, Name.COLON_MINUS, 1))
                                                {
                                                    ITerm directiveBody = parentTerm.getArg(0);
                                                    if (Term.isCompound(directiveBody, Name.IS, 2))
                                                    {
                                                        ITerm isTerm = directiveBody;
                                                        // The left operand is compared by identity with the
                                                        // selected term, so only the template itself counts,
                                                        // not an equal term elsewhere.
                                                        if (isTerm.getArg(0) == selectedTerm)
                                                        {
                                                            isIsDirectiveTemplate = true;
                                                        }
                                                    }
                                                    
                                                }
                                            }
                                            if (isIsDirectiveTemplate)
                                            {
                                                newArg = CallableTerm.create(Name.QUESTIONMARK);
                                            }
                                            else
                                            {
                                                assert Utils.noop();
                                            }
                                        }
                                        assert Utils.
                                            noop();
                                    }
                                }
                            }
                            assert Utils.
                                noop();
                        }
                        // Fresh variable naming: the base name is tried first, then base plus a
                        // rising count, until the name is unused in the element. Example: base X
                        // where the element already uses X and X1 yields X2. A second added X in
                        // the same element continues the count and gets X3.
                        if (newArg == null)
                            {
                            // The element's variable names are collected once and not extended
                            // with generated names; the shared counter keeps generated names
                            // apart.
                            elementVarNames = ensureVariableNameStrings(elementTerm, elementVarNames);
                            String varName;
                            do
                            {
                                String baseVarName = a.getVariableName();

                                int[] countHolder = variableCounts.get(baseVarName);
                                if (countHolder == null)
                                {

                                    countHolder = new int[1];
                                    variableCounts.put(baseVarName, countHolder);

                                    varName = baseVarName;
                                }
                                else
                                {

                                    int count = countHolder[0];
                                    varName = baseVarName + Integer.
                                        toString(count, 10);
                                }
                                countHolder[0]++;
                            }
                            while (elementVarNames.contains(varName));
                            newArg = VariableTerm.create(varName);

                        }
                        callArgs[i] = newArg;
                    }
                }

                // The new template keeps the new name and the assembled arguments and replaces the
                // old template term whole.
                ITerm newTemplateTerm = CallableTerm.create(newName, callArgs);
                substitutionSequence.add(Collections.singletonMap(templateTerm, newTemplateTerm));
            }

        }
        // Returns the original parse, the rewritten term and the portray infos; the caller writes
        // the second and replaces up to the end of the first.
        return new PortrayedTermInfo(elementTerm,
                RewriteTermRefactoring.rewriteTerm(substitutionSequence, elementTerm, elementPortrayInfos),
                elementPortrayInfos);

    }


    /**
     * Computes the set on the first call and afterwards only asserts it still matches the term;
     * the term is not changed until the rewrite at the end.
     */
    protected static Set<String> ensureVariableNameStrings(ITerm term, Set<String> nameStrings)
        throws CoreException
    {
        if(nameStrings == null)
        {
            nameStrings = variableNameStrings(term);
        }
        else
        {
            assert Utils.invariant(nameStrings.equals(variableNameStrings(term)));
        }
        return nameStrings;
    }

    /**
     * Collects the string form of each variable name in the term; every name must have a string.
     */
    protected static Set<String> variableNameStrings(ITerm term)
        throws CoreException
    {
        Set<String> nameStrings = new HashSet<String>();
        for(IName n : Term.variableNames(term))
        {
            String s = n.getString();
            mustHold(s != null);
            nameStrings.add(s);
        }
        return nameStrings;
    }


    /**
     * Merges fatal error if there is no fatal error so far.
     */
    private static RefactoringStatus mergeNewFatal(RefactoringStatus status, String msg)
    {
        // Keeps the first fatal message; later messages are dropped when a fatal error is already
        // present.
        if (!status.hasFatalError())
        {
            mergeFatal(status, msg);
        }

        return status;
    }


    @Override
    protected String getChangeName()
    {
        return "Rename predicate";
    }



    /**
     * On a fatal validation result the previous name and text stay unchanged; otherwise both
     * fields are updated and a non-fatal conflict check follows.
     */
    private RefactoringStatus setPredicateName(String nameText)
    {

        RefactoringStatus status = new RefactoringStatus();
        Pair<IName, String> result = validatePredicateNameText(nameText, status);
        if (status.hasFatalError())
        {
            return status;
        }
        assert Utils.invariant(result != null);
        IName validatedName = result.a;
        String validatedNameText = result.b;

        iNameText = Objects.requireNonNull(validatedNameText);
        setValidatedName(validatedName);

        assert Utils.invariant(getValidatedName() != null);

        // Quick check of name for conflicts.
        if (!status.hasFatalError())
        {
            status.merge(quickCheckPredicateNameConflicts());
        }
        assert getValidatedName() == null || (iNameText != null && !iNameText.isEmpty());
        return status;
    }

    private static Pair<IName, String> validatePredicateNameText(String nameText, RefactoringStatus status)
    {
        assert Utils.expect(nameText != null);
        // Null or empty text is refused before parsing.
        if (nameText == null || nameText.isEmpty())
        {
            mergeFatal(status, "The name is not a valid predicate name.");
            return null;
        }
        // The appended "\n." ends the term for the reader, and the result must be a single atom,
        // not a compound or variable.
        Term t = PrologCore.readFromString(nameText + "\n.");
        if (t == null)
        {
            mergeFatal(status, "Incorrect atom syntax.");
            return null;
        }
        if (!t.isAtom())
        {
            mergeFatal(status, "Incorrect atom syntax.");
            return null;
        }
        assert Utils.invariant(t.getName() != null);
        // A status that already held a fatal error from the caller also ends validation here.
        if (status.hasFatalError())
        {
            return null;
        }

        // The atom's CST is unbracketed first so the span below covers the atom's own tokens.
        CSTNodeTerm cst = t.getCST().unbracket();

        // Smallest start and largest end over all tokens give the span of the atom inside
        // nameText. Example: input " 'a b' " yields the span of 'a b' with its quotes, dropping
        // the surrounding spaces. Tokens from the appended full stop are not part of the atom, so
        // the span stays within nameText.
        int start = Integer.MAX_VALUE;
        int end = Integer.MIN_VALUE;
        for (Token token : cst.getTokens())
        {
            int tStart = token.getOffset();
            int tEnd = tStart + token.getLength();
            start = Math.min(start, tStart);
            end = Math.max(end, tEnd);
        }
        assert Utils.invariant(start < end);
        assert Utils.invariant(start >= 0 && start < nameText.length());
        assert Utils.invariant(end > 0 && end <= nameText.length());
        String validatedText = nameText.substring(start, end);
        assert Utils.invariant(!validatedText.isEmpty());
        // Returns both forms: the parsed name for lookups and the trimmed text for display and
        // storage.
        IName validatedName = t.getName();
        return Pair.create(validatedName, validatedText);
    }

    private RefactoringStatus quickCheckPredicateNameConflicts()
    {
        return quickCheckPredicateNameConflicts(getValidatedName(), getPredRef().getArity());
    }

    /**
     * Checks only the local model, using the given name with the old arity in the predicate's
     * module; an unchanged or null name gives an empty status, and a hit is an error, not a fatal
     * one.
     */
    private RefactoringStatus quickCheckPredicateNameConflicts(IName name, int arity)
    {
        RefactoringStatus status = new RefactoringStatus();
        if (name != null && !name.equals(getPredRef().getName()))
        {

            final IQualifiedFunctorReference newPredRef = PrologLoadUnitModelManager.
                    makePredicateKey(name, arity, getPredRef().getModule());
            // A throwaway progress monitor is used since this check runs outside the monitored
            // phases.
            if (getPredicate(getLocalModel(), newPredRef, new NullProgressMonitor()) != null)
            {
                mergeError(status, "A predicate with that name already exists. The refactoring may be incomplete or incorrect.");
            }
        }
        return status;
    }



    @Override
    public String getNameText()
    {
        return iNameText;
    }

    /**
     * Final so that the name can only change through validation in setPredicateName.
     */
    @Override
    public final RefactoringStatus setNewName(String nameText)
    {
        return setPredicateName(nameText);
    }

    @Override
    public boolean getForcePreview()
    {
    	return super.getForcePreview();
    }

    private IName getValidatedName()
    {
        return iValidatedName;
    }

    private void setValidatedName(IName validatedName)
    {
        iValidatedName = validatedName;
    }

    /**
     * Returns the held list itself, so changes made through it alter the signature used by the
     * later phases.
     */
    public List<Argument> getNewArguments()
    {
        return iNewArguments;
    }

    /**
     * Stores the list without validation and returns an empty status; repeated positions and moved
     * suppressed arguments are checked in checkFinalConditions. A null list is refused by
     * requireNonNull.
     */
    public RefactoringStatus setNewArguments(List<Argument> newArguments)
    {
        RefactoringStatus status = new RefactoringStatus();
        this.iNewArguments = Objects.requireNonNull(newArguments);
        return status;
    }


}
