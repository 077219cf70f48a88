/*
 * Forwards every find/replace request to the viewer's existing target and keeps the viewer for
 * subclasses, which can override single members such as isEditable. The two extension methods use
 * the target's regular-expression variants when it implements IFindReplaceTargetExtension3;
 * otherwise they fall back to the plain calls.
 */
package se.melnenex.sicstus.views.toplevel;

import org.eclipse.jface.text.IFindReplaceTarget;
import org.eclipse.jface.text.IFindReplaceTargetExtension3;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.graphics.Point;

/**
 * Find/replace target of the toplevel viewer: delegates to the viewer's own target, so a subclass
 * can change single members (such as isEditable).
 */
class FindReplaceTargetWrapper implements IFindReplaceTarget, IFindReplaceTargetExtension3 {

	private final SourceViewer viewer;
	private final IFindReplaceTarget target;

	FindReplaceTargetWrapper(SourceViewer viewer, IFindReplaceTarget target) {
		this.viewer = viewer;
		this.target = target;
	}

	/**
	 * Only subclasses reach the viewer; the wrapper itself never uses it.
	 */
	protected SourceViewer getViewer() {
		return viewer;
	}

	public boolean canPerformFind() {
		return target.canPerformFind();
	}

	public int findAndSelect(int widgetOffset, String findString, boolean searchForward, boolean caseSensitive,
			boolean wholeWord) {
		return target.findAndSelect(widgetOffset, findString, searchForward, caseSensitive, wholeWord);
	}

	public int findAndSelect(int offset, String findString, boolean searchForward, boolean caseSensitive,
			boolean wholeWord, boolean regExSearch) {
		if (target instanceof IFindReplaceTargetExtension3)
			return ((IFindReplaceTargetExtension3) target).findAndSelect(offset, findString, searchForward,
					caseSensitive, wholeWord, regExSearch);
		// Without the extension the regExSearch flag is dropped and the plain search runs.
		return target.findAndSelect(offset, findString, searchForward, caseSensitive, wholeWord);
	}

	public Point getSelection() {
		return target.getSelection();
	}

	public String getSelectionText() {
		return target.getSelectionText();
	}

	/**
	 * Forwarded as is; a subclass overriding this decides whether replace actions are offered.
	 */
	public boolean isEditable() {
		return target.isEditable();
	}

	public void replaceSelection(String text) {
		target.replaceSelection(text);
	}

	/**
	 * As with findAndSelect, regExReplace is ignored when the target lacks the extension.
	 */
	public void replaceSelection(String text, boolean regExReplace) {
		if (target instanceof IFindReplaceTargetExtension3)
			((IFindReplaceTargetExtension3) target).replaceSelection(text, regExReplace);
		else
			target.replaceSelection(text);
	}
}
