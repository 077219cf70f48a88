/*
 * Binds the shared toplevel view command handler base to the
 * ToplevelView.ITopLevelContentAssistHandler type, which it passes to the superclass constructor.
 */
package se.melnenex.sicstus.ui.toplevel;

import se.melnenex.sicstus.views.toplevel.ToplevelView;

/**
 * @sicstus.exclude end-user ReferenceManual
 */
public class TopLevelContentAssistHandler extends
		AbstractToplevelViewCommandHandler {
	public TopLevelContentAssistHandler() {
		super(ToplevelView.ITopLevelContentAssistHandler.class);
	}
}
