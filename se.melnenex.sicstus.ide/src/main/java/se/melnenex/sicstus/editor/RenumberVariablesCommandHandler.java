package se.melnenex.sicstus.editor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.text.edits.ReplaceEdit;
import org.eclipse.text.edits.TextEdit;
import org.eclipse.ui.texteditor.ITextEditor;

import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.IVariableTerm;
import se.melnenex.sicstus.core.PrologModelException;
import se.melnenex.sicstus.core.TextEditRefactoring;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologModelClause;
import se.melnenex.sicstus.core.model.PrologModelDirective;
import se.melnenex.sicstus.core.model.PrologModelTerm;
import se.melnenex.sicstus.core.model.PrologModelTextElement;
import se.melnenex.sicstus.ide.plugin.DebugTracer;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

/**
 * Eclipse command handler that renumbers Prolog variables sharing a base name (the name minus
 * trailing digits) within the clause or directive at the selection, so that each base name gets a
 * bare name and numbered names in a fixed order.
 */
public class RenumberVariablesCommandHandler extends AbstractHandler implements IHandler {

    final static IName DEFAULT_VARIABLE_NAME = Name.makeName("Var");
    final static DebugTracer DEBUG = new DebugTracer();
    final static Term[] NO_TERMS = new Term[] {};

    /**
     * {@inheritDoc}
     */
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        return doExecute(event);
    }

    /**
     * Hands out the suffixes for one base name: the empty suffix at most once, then consecutive
     * integers. For example, with firstIndex 1 the calls give "", "1", "2" and so on.
     */
    private static class SuffixSupplier {
        public static SuffixSupplier create(int firstIndex) {
            return new SuffixSupplier(firstIndex);
        }

        private boolean iEmptySuffixUsed = false;
        private int iNextIndex;

        private SuffixSupplier(int firstIndex) {
            iNextIndex = firstIndex;
        }

        /**
         * Marks the empty suffix as used and returns it. May only be called once.
         */
        public String useEmptySuffix() {
            assert Utils.invariant(!iEmptySuffixUsed);
            iEmptySuffixUsed = true;
            return "";
        }

        /**
         * If the empty suffix has not been used yet then return {@code useEmptySuffix}.
         * Otherwise return a String formed from the next integer (starting at {@code firstIndex} on
         * creation).
         */
        public String useNextSuffix() {
            // The first suffix taken always becomes the empty one unless useEmptySuffix was called
            // before, so no base name can end up with two bare occurrences.
            if (!iEmptySuffixUsed) {
                return useEmptySuffix();
            } else {
                String result = String.valueOf(iNextIndex);
                iNextIndex++;
                return result;
            }
        }

        @Override
        public String toString() {
            return "SuffixSupplier [iEmptySuffixUsed=" + iEmptySuffixUsed + ", iNextIndex=" + iNextIndex + "]";
        }
    }

    private Object doExecute(ExecutionEvent event) throws ExecutionException {
        assert (DEBUG.ENTER("Enter RenameVariableToNamedSingletonCommandHandler#execute()"));
        try {
            RefactoringCommandUtil.SelectionInfo selectionInfo = RefactoringCommandUtil.selectionInfo(event);
            assert (DEBUG.NESTING("selectionInfo: {0}", selectionInfo));
            if (selectionInfo == null) {
                return null;
            }
            String refactoringName = "Renumber Variables";
            ITextEditor editor = HandlerUtil.getActiveTextEditor(event);
            IDocument document = HandlerUtil.getActiveTextEditor(event).getDocumentProvider()
                    .getDocument(org.eclipse.ui.handlers.HandlerUtil.getActiveEditorInputChecked(event));
            PrologModelTerm modelTerm = selectionInfo.getPrologModelTerm();
            // Selecting a variable renumbers only that variable's base name. Any other selection,
            // or no selection at all, renumbers every base name in the element.
            boolean renumberAllVariables;
            if (modelTerm == null) {
                renumberAllVariables = true;
            } else {
                renumberAllVariables = !Term.isVariable(modelTerm.getTerm());
            }
            PrologLoadUnitModel model = selectionInfo.getModel();
            PrologModelTextElement textElement = selectionInfo.getPrologModelTextElement();
            PrologModelClause clause = null;
            PrologModelDirective directive = null;
            // Clause wins over directive. A directive has no head, so its whole term is treated as
            // body and only the body pass applies.
            clause = textElement == null ? null : textElement.getParentClause();
            directive = textElement == null ? null : textElement.getParentDirective();
            Term elementTerm = 
                    clause == null ? directive == null ? null : directive.getTerm().getTerm() : clause.getTerm().getTerm();
            Term head;
            Term body;
            if (clause != null && clause != null) {
                head = ((clause)).getHead();
                body = clause.getBody();                
            } else {
                head = null;
                body = elementTerm;
            }
            // Nothing is renamed outside a clause or directive. This check comes after head and
            // body are picked, so those are never used with a null element.
            if (elementTerm == null) {
                return null;
            }

            // Use 0 if some name ends in 0, otherwise 1
            int firstIndexCandidate = 1;
            for (IVariableTerm vPrime : Term.namedVariables(elementTerm)) {
                if (endsInZero(vPrime.getName())) {
                    firstIndexCandidate = 0;
                    break;
                }
            }
            final int firstIndex = firstIndexCandidate;

            // Maps an old variable name to its new name. The map is shared across all base names,
            // but the base names are distinct, so entries never collide.
            Map<IName, IName> renamedTo = new HashMap<IName, IName>();

            /*
             * We collect occurrences of base names
             */
            Map<IName, List<IVariableTerm>> baseNameOccurrences = new LinkedHashMap<IName, List<IVariableTerm>>();
            for (IVariableTerm v : Term.namedVariables(elementTerm)) {
                IName baseName = baseName(v.getName());
                if (baseName != null) {
                    assert Utils.invariant(!baseName.isEmpty());
                    List<IVariableTerm> list = baseNameOccurrences.computeIfAbsent(baseName, (ignore) -> new ArrayList<>());
                    list.add(v);
                }
            }
            
            /*
             * For all variables that have a non-trivial base name we rename to an initial occurrence, and then subsequently renumber  
             */
            Set<IName> baseNames;
            // LinkedHashSet keeps the first-occurrence order of the base names, so the result is
            // deterministic for a given term.
            if (renumberAllVariables) {
                // Compute all distinct base names for variables
                baseNames = new LinkedHashSet<IName>();
                for (IVariableTerm v : Term.namedVariables(elementTerm)) {
                    IName baseName = baseName(v.getName());
                    if (baseName != null) {
                        baseNames.add(baseName);
                    }
                }
            } else {
                // Operating on a single variable
                baseNames = new LinkedHashSet<IName>();
                IName variableName;
                if (Term.isNonAnonymousVariable(modelTerm == null ? null : modelTerm.getTerm())) {
                    variableName = modelTerm.getTerm().getName();
                    IName baseName = baseName(variableName);
                    // A null base name means the selected name is not a capitalised name with a
                    // non-digit part, so nothing is renumbered.
                    if (baseName != null && !baseName.isEmpty()) {
                        baseNames.add(baseName);
                    }
                }
            }
            
            for (IName vARN : baseNames) {
                final IName baseName = vARN;
                // Each base name restarts at firstIndex, and its bare form is still unused.
                SuffixSupplier suffixSupplier = SuffixSupplier.create(firstIndex);

                assert (Utils.invariant(model != null));

                /*
                 * The last occurrence in the clause head gets the bare base name
                 */
                if (head != null) {
                    ITerm lastOccurrenceInHead = null;
                    for (IVariableTerm vPrime : Term.namedVariables(head)) {
                        if (baseName(vPrime.getName()) == baseName) {
                            lastOccurrenceInHead = vPrime;
                        }
                    }
                    if (lastOccurrenceInHead != null) {
                        IName oldName = lastOccurrenceInHead.getName();
                        assert Utils.expect(!renamedTo.containsKey(oldName));
                        if (!renamedTo.containsKey(oldName)) {
                            IName newName = baseName;
                            suffixSupplier.useEmptySuffix();
                            renamedTo.put(oldName, newName);
                        }
                    }
                }

                /*
                 * Then the first occurrence in the clause head gets the next suffix
                 */
                if (head != null) {
                    for (IVariableTerm v : Term.namedVariables(head)) {
                        IName oldName = v.getName();
                        if (baseName(oldName) != baseName) continue;
                        if (!renamedTo.containsKey(oldName)) {
                            IName newName = baseName;
                            String suffix = suffixSupplier.useNextSuffix();
                            newName = baseName.concat(Name.makeName(suffix)); 
                            renamedTo.put(oldName, newName);                                
                        }
                        break;
                    }
                }

                /*
                 * For all variables in body: names already renamed keep their new name,
                 * otherwise create a new name.
                 */
                for (IVariableTerm v : Term.namedVariables(body)) {
                    IName oldName = v.getName();
                    if (baseName(oldName) != baseName) continue;
                    if (!renamedTo.containsKey(oldName)) {
                        IName newName = baseName;
                        String suffix = suffixSupplier.useNextSuffix();
                        newName = baseName.concat(Name.makeName(suffix)); 
                        renamedTo.put(oldName, newName);                                
                    }
                }

                /*
                 * Rename the remaining variables in the head
                 */
                if (head != null) {
                    for (IVariableTerm v : Term.namedVariables(head)) {
                        IName oldName = v.getName();
                        if (baseName(oldName) != baseName) continue;
                        if (!renamedTo.containsKey(oldName)) {
                            IName newName = baseName;
                            String suffix = suffixSupplier.useNextSuffix();
                            newName = baseName.concat(Name.makeName(suffix)); 
                            renamedTo.put(oldName, newName);                                
                        }
                    }
                }

            }
            // The edits cover every occurrence of each renamed name in the element, and names
            // whose mapping did not change produce no edits.
            List<TextEdit> edits = renameVariablesEdits(elementTerm, renamedTo);

            if (!edits.isEmpty()) {
                TextEditRefactoring refactoring = new TextEditRefactoring(edits, refactoringName, model, document);
                RefactoringStatus status = RefactoringCommandUtil.doRefactor(refactoring, new NullProgressMonitor());
                // Only fatal errors are reported to the user, and a missing editor gives a dialog
                // without a parent shell.
                if (status != null && status.hasFatalError()) {
                    MessageDialog.openError(editor != null 
                                            ? editor.getSite().getShell()
                                            : null, 
                                            refactoringName,
                                            "The operation cannot be performed due to the following problem:\n" 
                                            + status.getMessageMatchingSeverity(RefactoringStatus.FATAL));
                }
            }
        } catch (PrologModelException e) {
            PluginLog.logError(e);
        } finally {
            assert (DEBUG.EXIT("Exit RenameVariableToNamedSingletonCommandHandler#execute()"));
        }

        return null;
    }

    /**
     * Creates one replace edit for each named variable in {@code term} that is renamed in {@code renamedTo}.
     */
    private List<TextEdit> renameVariablesEdits(Term term, Map<IName, IName> renamedTo) {
        List<TextEdit> edits = new ArrayList<>();
        for (IVariableTerm v : Term.namedVariables(term)) {
            IName oldName = v.getName();
            IName newName = renamedTo.get(oldName);
            // Compares by reference, so if a name maps to itself no edit is created.
            if (oldName != newName && newName != null) {
                String newNameString = newName.getString();
                assert Utils.invariant(newNameString != null);
                assert Utils.invariant(v instanceof Term);
                /*
                 * Replace the source text of the variable with the new name.
                 */
                Term tv = (Term)v;
                // Replaces the source span of the occurrence. This relies on every variable term
                // carrying a source offset and length.
                int offset = tv.getOffset();
                int length = tv.getLength(); 
                ReplaceEdit replaceEdit = new ReplaceEdit(offset, length, newNameString);
                edits.add(replaceEdit);
            }
        }
        return edits;
    }

    /**
     * Returns whether name starts with an uppercase letter A-Z and ends in exactly one
     * decimal digit, which is 0.
     */
    private boolean endsInZero(IName name) {
        int j;
        int codePointCount = name.codePointCount(); 
        /*
         * Skip trailing decimal digits; afterwards [j…codePointCount) are the trailing digits.
         */
        for (j = codePointCount; j > 0; j--) {
            int cp = name.codePointAt(j-1);
            if ('0' <= cp && cp <= '9') {
                /* nothing */ 
            } else {
                break;
            }
        }

        if (j > 0) {
            /*
             * Not all characters were decimal digits; the name must start with an uppercase letter.
             */
            int firstCodePoint = name.codePointAt(0);
            if ('A' <= firstCodePoint && firstCodePoint <= 'Z') {
                /* nothing */ 
            } else {
                return false;
            }
        }
        
        /*
         * There is exactly one trailing digit, and it must be '0'.
         */
        if (j > 0 && j + 1 == codePointCount) {
            int cp = name.codePointAt(codePointCount - 1);
            if (cp == '0') {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
    
    /**
     * Returns the base name of {@code templateName}, or {@code null} if this name does not qualify.
     * A name qualifies if it starts with an uppercase letter A-Z and is not all decimal digits.
     * The base name is the name without its trailing decimal digits.
     */
    private IName baseName(IName templateName) {
        int i = 0;
        int j;
        int codePointCount = templateName.codePointCount(); 
        /*
         * Skip trailing decimal digits; afterwards [i…j) is the name without them.
         */
        for (j = codePointCount; i < j; j--) {
            int cp = templateName.codePointAt(j-1);
            if ('0' <= cp && cp <= '9') {
                /* nothing */ 
            } else {
                break;
            }
        }

        if (i < (j)) {
            int firstCodePoint = templateName.codePointAt(i);
            if ('A' <= firstCodePoint && firstCodePoint <= 'Z') {
                /* nothing */ 
            } else {
                /* If the first character of the base name is not in the uppercase range, then we have an atom,
                 * not a variable 
                 */
                j = i;
            }
        }
        
        if (i < j) {
            // The whole name is returned unchanged when it has no trailing digits. In that case
            // comparing by reference elsewhere depends on subname yielding the same instance for
            // equal names.
            if (i <= 0 && j >= codePointCount) {
                return templateName;
            } else {
                return templateName.subname(i, j-i);
            }
        } else {
            return null;
        }
    }
    
}
