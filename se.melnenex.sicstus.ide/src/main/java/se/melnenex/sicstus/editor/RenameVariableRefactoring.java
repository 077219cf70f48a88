/*
 * Implements a rename refactoring for one Prolog variable in a load unit. The constructor records
 * the selected variable term and the named variables in scope. It also collects the occurrences
 * whose name equals the selected one, and checks that the current name reads back as a variable.
 * setNewName must be called before checkFinalConditions and createChange, because it stores the
 * replacement text and the validated name that those methods use. createChange then replaces the
 * name region of each chosen occurrence in the file with the new text, either for all same-named
 * occurrences or only for the selected term.
 */
package se.melnenex.sicstus.editor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.text.IRegion;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.CompositeChange;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.TextFileChange;
import org.eclipse.text.edits.MultiTextEdit;
import org.eclipse.text.edits.ReplaceEdit;

import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.PrologModelManager;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologModelTerm;
import se.melnenex.sicstus.core.model.PrologModelTextElement;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

public class RenameVariableRefactoring extends RenameRefactoring {
	
	public static final boolean RENAME_ONLY_TERM = true;
	
	/* @NonNull */
	private final PrologLoadUnitModel iModel;
	private final /*@NonNull*/ IPrologLoadUnitHandle iUnit;
	private final /*@NonNull*/ IFile iFile;
	private final /*@Nullable*/ PrologModelTextElement iTextElement;
	private final /*@NonNull*/ PrologModelTerm iTerm;
	/*@Nullable*/ // can be null in case of parse error
	private final IName iOriginalName;
	/**
	 * Named variables in scope, copied from the caller. They are used both to find occurrences and
	 * to detect name clashes.
	 */
	private final /*@NonNull*/ Term[] iVariables;
	/*@NonNull*/
	private final Term[] iOccurrences;
	/*@Nullable*/
	@SuppressWarnings("null")
	private String iNameText;
	/*@Nullable*/
	@SuppressWarnings("null")
	private IName iValidatedName;
	/** True if only the occurrence references (by PrologModelTerm) should be renamed.
	 * False if all variables with the same name in scope should be renamed.
	 */
	private final boolean iRenameOnlyTerm;
	
	
	/* Creates a rename variable refactoring so that it is ready for
	 * RenameRefactoring.checkInitialConditions and RenameRefactoring.checkFinalConditions.
	 * 
	 * The variable name is not validated.
	 */
	public RenameVariableRefactoring(/*@Nullable*/ PrologLoadUnitModel model, /*@Nullable*/ PrologModelTextElement textElement, /*@NonNull*/ PrologModelTerm term, /*@NonNull*/ Term[] variables, boolean renameOnlyTerm) {
		// The selected term must be a variable and the model must be present, since the unit and
		// the file are taken from it straight away.
		assert Utils.invariant(term.getTerm().isVariable());
		assert Utils.invariant(model != null) && model != null;
		iModel = /*@NonNull*/ model;
		iUnit = model.getUnit();
		iFile = iUnit.getFile();
		iTextElement = textElement;
		iTerm = term;
		iRenameOnlyTerm = renameOnlyTerm;
		// Cloned so that later changes to the caller's array do not alter the scope used for
		// conflict checks.
		iVariables = variables.clone();
		iOriginalName = term.getTerm().getName();
		iValidatedName = iOriginalName;
		if (iValidatedName != null) {
			final String text = iValidatedName.getString();
			Term parsed;
			if (text != null) {
				// The name is read back as a clause ended by a newline and a period. The current
				// name is kept only if that parse yields a variable with the same name; otherwise
				// both iNameText and iValidatedName end up null.
				parsed = PrologCore.readFromString(text + "\n.");
			} else {
				parsed = null;
			}
			if (Term.isVariable(parsed, iValidatedName))
				iNameText = text;
			else {
				assert Utils.unexpected();
				iNameText = null;
			}
		} else {
			assert Utils.unexpected();
			iNameText = null; 
		}
		if (iNameText == null) {
			iValidatedName = null;
		}
		assert iValidatedName == null || (iNameText != null && !iNameText.isEmpty());
		assert Utils.expect(iValidatedName != null);
		
		// Occurrences are the variables whose name equals the original one; with variables X, Y, X
		// and original name X this yields the two X terms. If the name failed validation the list
		// stays empty.
		List<Term> occurrences = new ArrayList<>(variables.length);
		if (iValidatedName != null) {
			for (Term v : variables) {
				if (iValidatedName.equals(v.getName()))
					occurrences.add(v);
			}
		}
		iOccurrences = occurrences.toArray(new Term[occurrences.size()]);
	}
	
	/* Creates a rename variable refactoring so that it is ready for
	 * RenameRefactoring.checkInitialConditions and RenameRefactoring.checkFinalConditions.
	 * 
	 * The variable name is not validated.
	 */
	public RenameVariableRefactoring(/*@Nullable*/ PrologLoadUnitModel model, /*@Nullable*/ PrologModelTextElement textElement, /*@NonNull*/ PrologModelTerm term, /*@NonNull*/ Term[] variables) {
		this(model, textElement, term, variables, false);
	}
	
	@Override
	public /*@NonNull*/ String getName() {
		return "";
	}
	
	@Override
	public /*@NonNull*/ RefactoringStatus checkInitialConditions(/*@Nullable*/IProgressMonitor pm) throws CoreException, OperationCanceledException {
		if (pm != null) {
			pm.beginTask("", 1000); //$NON-NLS-1$
		}
		try {
			final RefactoringStatus res = new RefactoringStatus();
			
			// Each check runs only while no fatal error has been recorded, and it returns at once
			// when it adds one, so only the first fatal problem is reported.
			if (!(res).hasFatalError() && iFile == null) {
				res.merge(RefactoringStatus.createFatalErrorStatus("This refactoring requires that the file is part of a project.")); //$NON-NLS-1$
				return res;
			}
			if (!(res).hasFatalError() && iOriginalName == null) {
				res.merge(RefactoringStatus.createFatalErrorStatus("Could not determine the name to change.")); //$NON-NLS-1$
				return res;
			}
			if (!(res).hasFatalError()) {
				final /*@NonNull*/ PrologModelManager modelManager = PrologModelManager.getPrologModelManager();
				// A file in a reference project gives only a warning when the superclass setting
				// allows changing it, and a fatal error otherwise.
				if (modelManager.isInReferenceProject(iUnit)) {
					if (getPerformChangeInReferenceProject()) {
						res.merge(RefactoringStatus.createWarningStatus("This file is in a reference project."));
					} else {
						res.merge(RefactoringStatus.createFatalErrorStatus("This file is in a reference project and cannot be modified by this refactoring.")); //$NON-NLS-1$
					}
				}
				// Allow reference project
			}
			// A term recovered from syntax errors gives a non-fatal error, so the user can still
			// go ahead after previewing.
			if (!(res).hasFatalError() && getTextElement() != null && getTextElement()./*@NonNull*/getTerm().getTerm().isRecovered()) {
				res.merge(RefactoringStatus.createErrorStatus(
					"The refactoring may be incorrect due to syntax errors. Please preview the changes."
				));
			}
			assert (res).hasFatalError() || iFile != null;
			assert (res).hasFatalError() || getOriginalName() != null;
			return res;
		} finally {
			if (pm != null)
				pm.done();
		}
	}
	
	@Override
	public /*@NonNull*/ RefactoringStatus checkFinalConditions(/*@Nullable*/IProgressMonitor pm) throws CoreException, OperationCanceledException {
		if (pm != null) {
			pm.beginTask("", 1000); //$NON-NLS-1$
		}
		try {
			final RefactoringStatus res = new RefactoringStatus();
			/*@Nullable*/ IName finalName = iValidatedName;
			// iValidatedName is null when setVariableName rejected the text or the constructor
			// could not validate the original name, so this blocks the change.
			if (finalName == null) {
				return RefactoringStatus.createFatalErrorStatus("The name cannot be used as a variable name.");
			}
			assert iFile != null;
			return res;
		} finally {
			if (pm != null)
				pm.done();
		}
	}
	
	@Override
	public /*@NonNull*/ Change createChange(
			/*@Nullable*/ IProgressMonitor pm)
			throws CoreException, OperationCanceledException {
		final SubMonitor monitor = SubMonitor.convert(pm, "Creating change...", 1);
		try {
			assert Utils.invariant(iFile != null);
			return createVariableRenameChange(monitor.newChild(1));
		} finally {
			if (pm != null)
				pm.done();
		}
	}
	
	
	private /*@NonNull*/ Change createVariableRenameChange(/*@Nullable*/ IProgressMonitor pm) {
		final SubMonitor subMonitor = SubMonitor.convert(pm, 1);
		try {
			final CompositeChange compositeChange = new CompositeChange("Rename variable");
			compositeChange.markAsSynthetic();
			
			/*@Nullable*/ IName finalName = iValidatedName;
			// When the new name equals the original, the composite change is returned empty and
			// performing it edits nothing.
			if (iOriginalName.equals(finalName)) {
				assert Utils.noop(); // name unchanged, nothing to edit
			} else {
				final /*@NonNull*/ PrologModelManager modelManager = PrologModelManager.getPrologModelManager();
				// Repeats the reference-project rule from checkInitialConditions, so no edit is
				// built for a file that may not be changed.
				if (!modelManager.isInReferenceProject(iUnit) || getPerformChangeInReferenceProject()) {
					final TextFileChange change = new TextFileChange("Rename variable", iFile);
					// All replacements go into one MultiTextEdit on the file, so they are applied
					// together as a single change.
					change.setEdit(new MultiTextEdit());
					Term[] occurrences = getOccurrencesToRename();
					subMonitor.setWorkRemaining(occurrences.length);
					for (Term v : occurrences) {
						// Each occurrence must still carry the original name. The replacement is
						// iNameText, the text as passed to setVariableName, not a normalized form
						// of the validated name.
						if (getOriginalName().equals(v.getName())) {
							assert Utils.invariant(v.isVariable());
							/*@Nullable*/ IRegion nameRegion = v.getNameRegion();
							assert Utils.invariant(nameRegion != null);
							if (nameRegion != null)
								change.addEdit(new ReplaceEdit(nameRegion.getOffset(), nameRegion.getLength(), iNameText));
						} else {
							assert Utils.unexpected();
						}
						subMonitor.worked(1);
					}
					compositeChange.add(change);
				}
			}
			return compositeChange;
		} finally {
			if (pm != null)
				pm.done();
		}
	}
	
	
	
	
	@Override
	public String toString() {
		// At most ten occurrences are printed, to keep the string short.
		final int maxLen = 10;
		StringBuilder builder = new StringBuilder();
		builder.append(this.getClass().getSimpleName()+" [");
		if (iModel != null) {
			builder.append("iModel=");
			builder.append(iModel);
			builder.append(", ");
		}
		if (iOccurrences != null) {
			builder.append("iOccurrences=");
			builder.append(Arrays.asList(iOccurrences).subList(0, Math.min(iOccurrences.length, maxLen)));
		}
		builder.append("]");
		return builder.toString();
	}
	
	public Term[] getOccurrencesToRename() {
		// In rename-only-term mode with two or more occurrences, only the selected term is
		// returned. With zero or one occurrence the full array is returned in either mode.
		if (iOccurrences.length > 1 && isRenameOnlyTerm())
			return new Term[] { getTerm().getTerm() };
		return iOccurrences;
	}
	public Term[] getAllOccurrences() {
		return iOccurrences;
	}
	
	protected /*@NonNull*/ PrologLoadUnitModel getModel() {
		assert iModel != null;
		return iModel;
	}
	
	/**
	 * Reads the text back as a clause ended by a period and returns its variable name. Empty,
	 * unparsable or non-variable text adds a fatal error to status and returns null.
	 */
	private /*@Nullable*/ IName validateVariableName(/*@Nullable*/ String text, /*@NotNull*/ RefactoringStatus status) {
		assert Utils.expect(text != null);
		if (text == null || text.isEmpty()) {
			status.merge(RefactoringStatus.createFatalErrorStatus("The name is not a valid variable name."));
			return null;
		}
		Term t = PrologCore.readFromString(text + "\n.");
		if (t == null) {
			status.merge(RefactoringStatus.createFatalErrorStatus("The name is not a valid variable name."));
			return null;
		}
		if (!t.isVariable()) {
			status.merge(RefactoringStatus.createFatalErrorStatus("The name is not a valid variable name syntax."));
			return null;
		}
		IName name = t.getName();
		assert Utils.invariant(name != null);
		return name;
	}

	/**
	 * Records the status on the superclass first and stores the raw text even when it is invalid.
	 * It then replaces iValidatedName with the result of validation, which is null on a fatal
	 * error.
	 */
	public RefactoringStatus setVariableName(String text) {

		final RefactoringStatus status = new RefactoringStatus();
		setStatus(status);
		
		assert Utils.expect(text != null);
		iNameText = text;
		iValidatedName = validateVariableName(text, status);
		if (status.hasFatalError())
			return status;

		IName finalName = iValidatedName;
		
		// An anonymous name for a variable that occurs more than once warns only when all
		// occurrences are renamed, since each would become a separate anonymous variable.
		if (Name.isAnonymousName(finalName) && iOccurrences.length > 1 && !isRenameOnlyTerm())
			status.merge(RefactoringStatus.createWarningStatus(
				"The variable occurs more than once so making it anonymous could change the meaning of the program."
			));
		// The conflict check runs only while the status is still OK, so it is skipped once the
		// anonymous warning has been added.
		if (status.isOK())
			status.merge(checkVariableNameConflicts());
		return status;
	}

	/**
	 * Warns when the first in-scope variable with the new name is not the original: renaming X to
	 * Y while Y is present warns, but keeping X does not. Empty and anonymous names are never
	 * checked.
	 */
	private /*@NonNull*/ RefactoringStatus checkVariableNameConflicts() {
		final RefactoringStatus status = new RefactoringStatus();
		final IName name = iValidatedName;
		if (name == null || name.isEmpty() || Name.isAnonymousName(name))
			return status;
		Term sameNameVariable = null;
		for (Term v : getVariables()) {
			if (name.equals(v.getName())) {
				sameNameVariable = v;
				break;
			}
		}
		if (sameNameVariable != null && !sameNameVariable.getName().equals(getOriginalName())) {
			status.merge(RefactoringStatus.createWarningStatus("A variable with the same name already exists."));
		}
		return status;
	}

	/*@NonNull*/
	protected Term[] getVariables() {
		return iVariables;
	}

	/*@CheckForNull*/
	protected PrologModelTextElement getTextElement() {
		return iTextElement;
	}
	
	/*@NonNull*/
	protected PrologModelTerm getTerm() {
		return iTerm;
	}

	public/*@Nullable*/ IName getOriginalName() {
		return iOriginalName;
	}
	
	@Override
	public /*@Nullable*/ String getNameText() {
		return iNameText;
	}
	
	@Override
	public /*@NonNull*/ RefactoringStatus setNewName(/*@NonNull*/ String text) {
		return setVariableName(text);
	}

	@Override
	public boolean getForcePreview() {
		// A preview is forced when the selected text element's term or the whole model was
		// recovered from syntax errors, matching the error status from checkInitialConditions.
		if (getTextElement() != null && getTextElement().getTerm().getTerm().isRecovered()) {
			assert Utils.invariant(iModel == null || iModel.isRecovered());
			return true;
		}
		if (iModel != null && iModel.isRecovered())
			return true;
		return false;
	}

	public boolean isRenameOnlyTerm() {
		return iRenameOnlyTerm ;
	}
}
