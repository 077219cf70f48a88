/*
 * Builds quick-fix proposals for a warning about a file's Emacs coding header, offering to set the
 * header to a preferred encoding. collectProposals picks one edit by where the current coding
 * variable lives. It replaces a coding value already in the -*- ... -*- property list, or inserts
 * a coding entry into an existing property list through computeVariableProposal, or adds a whole
 * -*- line. The inherited proposals are appended afterwards. computeVariableProposal places the
 * new entry next to its neighbours in the default variable order read from the plugin preferences.
 */
package se.melnenex.sicstus.core.model;

import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.contentassist.ICompletionProposal;

import se.melnenex.sicstus.core.EmacsLocalVariables;
import se.melnenex.sicstus.core.IError;
import se.melnenex.sicstus.core.ReplaceTextRefactoring;
import se.melnenex.sicstus.core.WarningEmacsHeader;
import se.melnenex.sicstus.core.WarningEmacsVariable;
import se.melnenex.sicstus.editor.PrologSourceViewerConfiguration;
import se.melnenex.sicstus.editor.RefactoringCorrectionProposal;
import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.utils.Utils;

class WarningEmacsHeaderCoding extends WarningEmacsHeader {

    /**
     * Encoding to propose. The constructor assert expects it to already equal its own Emacs coding
     * name, and null turns off all coding-specific proposals.
     */
    private final String iPreferredEmacsEncoding;

    WarningEmacsHeaderCoding(IError pParent,
                             EmacsLocalVariables pEmacsLocalVariables,
                             Set<WarningEmacsVariable.Option> pOptions,
                             EmacsLocalVariables.EmacsLocalVariableInfo pCulpritInfo,
                             EmacsLocalVariables.Origin pOrigin,
                             Object[] pFormatArguments,
                             String pPreferredEmacsEncoding) {
	super(pParent, pEmacsLocalVariables, pOptions, pCulpritInfo, pOrigin, pFormatArguments);
	assert Utils.invariant(Objects.equal(pPreferredEmacsEncoding, EmacsLocalVariables.emacsCodingName(pPreferredEmacsEncoding)));
	iPreferredEmacsEncoding = pPreferredEmacsEncoding;
    }

    public WarningEmacsHeaderCoding(IError pParent,
                                    EmacsLocalVariables pEmacsLocalVariables,
                                    EmacsLocalVariables.EmacsLocalVariableInfo pCulpritInfo,
                                    EmacsLocalVariables.Origin pOrigin,
                                    Object[] pFormatArguments,
                                    String pPreferredEmacsEncoding) {
	// The public form fixes the option set to OFFER_DELETE_VARIABLES alone.
	this(pParent,
	     pEmacsLocalVariables,
	     EnumSet.of(WarningEmacsVariable.Option.OFFER_DELETE_VARIABLES),
	     pCulpritInfo,
	     pOrigin,
	     pFormatArguments,
	     pPreferredEmacsEncoding);
    }

    @Override
    public ICompletionProposal[] collectProposals(PrologSourceViewerConfiguration.PrologAssistContext pPrologAssistContext) {
	List<ICompletionProposal> res = new ArrayList<>();

	if (iPreferredEmacsEncoding != null) {
	    final EmacsLocalVariables.EmacsLocalVariableInfo codingInfo = getEmacsLocalVariables().get("coding");

	    // Only a coding variable from the -*- property list is edited in place. One from another
	    // origin, or no coding variable at all, falls through to inserting a new entry.
	    if (codingInfo != null &&
                codingInfo.getOrigin() == EmacsLocalVariables.Origin.PROP_LIST) {
		// Easy: replace inside PROP_LIST
		final int start = codingInfo.getVariableValueStart();
		final int length = codingInfo.getVariableValueLength();
		// The assert only flags a bad range. The if below keeps code running with assertions
		// disabled from building an edit over an empty or negative region.
		assert Utils.expect(start >= 0 && length > 0);
		if (start >= 0 && length > 0) {
		    final ReplaceTextRefactoring newRefactoring =new ReplaceTextRefactoring("-*- ...; coding:" + iPreferredEmacsEncoding + "; ... -*-",
                                                                                            new Region(start, length),
                                                                                            iPreferredEmacsEncoding,
                                                                                            pPrologAssistContext.getModel(),
                                                                                            pPrologAssistContext.getEditor(),
                                                                                            pPrologAssistContext.getDocument());
		    res.add(new RefactoringCorrectionProposal("Change to what Eclipse uses",
						      newRefactoring));
		}
	    } else {
		// Converting to the Emacs name may give null, and then no insertion or line proposal is
		// made.
		final String emacsCoding = EmacsLocalVariables.emacsCodingName(iPreferredEmacsEncoding);
		if (emacsCoding != null) {
		    if (getEmacsLocalVariables().hasOrigin(EmacsLocalVariables.Origin.PROP_LIST)) {
			// Insert "coding:" + emacsCoding before/after some other variables in the PROP_LIST
			RefactoringCorrectionProposal<ReplaceTextRefactoring> addProposal = computeVariableProposal("Add Emacs coding",
                                                                                                                    "coding",
                                                                                                                    emacsCoding,
                                                                                                                    pPrologAssistContext);
			if (addProposal != null) {
			    res.add(addProposal);
			}
		    } else {
			// No PROP_LIST, add a whole -*- ... -*- line
			final RefactoringCorrectionProposal<ReplaceTextRefactoring> lineProposal = WarningEmacsHeader.computeEmacsLineProposal("Add Emacs-style -*- ... -*- line",
                                                                                                                                               iPreferredEmacsEncoding,
                                                                                                                                               pPrologAssistContext);
			if (lineProposal != null) {
			    res.add(lineProposal);
			}
                        assert Utils.noop();
		    }
		}
	    }
	}
	// Own proposals go first in the returned array, ahead of the generic ones from the superclass.
	Collections.addAll(res, super.collectProposals(pPrologAssistContext));
	return res.toArray(NO_PROPOSALS);
    }

    /**
     * Collects the default variable names that precede theVar in the default order, or all of them
     * if theVar is absent. Among property-list variables it then finds the earlier one whose value
     * ends last and the other one whose name starts first. Example: if the defaults were mode,
     * coding, tab-width and the line were -*- mode: prolog; tab-width: 8 -*-, mode counts as
     * earlier, so "; coding:X" goes right after "prolog".
     */
    private RefactoringCorrectionProposal<ReplaceTextRefactoring> computeVariableProposal(final String proposalName,
                                                                                          final String theVar,
                                                                                          final String theValue,
                                                                                          final PrologSourceViewerConfiguration.PrologAssistContext pPrologAssistContext) {
	final Set<String> earlier = new HashSet<>();
	final IPreferenceStore store = Plugin.getDefault().getPreferenceStore();
	for (Map.Entry<String,String> e : EmacsLocalVariables.defaultEmacsVariables(store).entrySet()) {
	    final String v = e.getKey();
	    if (theVar.equals(v)) {
		break;
	    }
	    earlier.add(v);
	}
	EmacsLocalVariables.EmacsLocalVariableInfo lastEarlierEntry = null;
	int earlierValueEnd = -1;
	EmacsLocalVariables.EmacsLocalVariableInfo earliestLaterEntry = null;
	int laterVarStart = -1;
	for (Map.Entry<String,EmacsLocalVariables.EmacsLocalVariableInfo> e : getEmacsLocalVariables().getLocalVariables().entrySet()) {
	    final EmacsLocalVariables.EmacsLocalVariableInfo value = e.getValue();
	    if (value.getOrigin() == EmacsLocalVariables.Origin.PROP_LIST) {
		if (earlier.contains(e.getKey())) {
		    final int valueEnd = value.getVariableValueExlusiveEnd();
		    if (lastEarlierEntry == null || earlierValueEnd < valueEnd) {
			lastEarlierEntry = value;
			earlierValueEnd = valueEnd;
		    }
		} else {
		    final int varStart = value.getVariableNameStart();
		    if (earliestLaterEntry == null || varStart < laterVarStart) {
			earliestLaterEntry = value;
			laterVarStart = varStart;
		    }
		}
	    }
	}
	int insertOffset;
	String insertString;
	// Inserting after an earlier variable needs a leading separator, while inserting before a
	// later one needs a trailing one, so entries stay separated by "; ".
	if (earlierValueEnd != -1) {
	    insertOffset = earlierValueEnd;
	    insertString  = "; " + theVar + ":" + theValue;
	} else if (laterVarStart != -1) {
	    insertOffset = laterVarStart;
	    insertString = theVar + ":" + theValue+ "; ";
	} else {
	    // unexpected
	    assert Utils.unexpected();
	    insertString = null;
	    insertOffset = -1;
	}
	// With no property-list variable to anchor on, insertString stays null and the caller receives
	// null, which collectProposals skips.
	if (insertString != null) {
            // A zero-length region turns the replacement into a pure insertion at insertOffset.
            final ReplaceTextRefactoring newRefactoring = new ReplaceTextRefactoring("-*- ...; " + theVar + ":" + theValue + "; ... -*-",
                                                                                     new Region(insertOffset, 0),
                                                                                     insertString,
                                                                                     pPrologAssistContext.getModel(),
                                                                                     pPrologAssistContext.getEditor(),
                                                                                     pPrologAssistContext.getDocument());
	    return new RefactoringCorrectionProposal<>(proposalName, newRefactoring);
	} else {
	    return null;
	}
    }

}
