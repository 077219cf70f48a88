package se.melnenex.sicstus.ui.toplevel;

import org.eclipse.jface.text.IEventConsumer;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.events.VerifyEvent;

/**
 * @sicstus.exclude end-user ReferenceManual
 */
public class SplitDocumentProtector
{
  public void detach(ISourceViewer sourceViewer)
  {
      sourceViewer.setEventConsumer(null);
  }

  public void attach(ISourceViewer sourceViewer, final ISplitDocument splitDocument)
  {
    assert sourceViewer != null;
    IEventConsumer consumer = new IEventConsumer() {
        // The eventConsumer receives a VerifyEvent before the SourceViewer's IDocumentListener is invoked, but also more often (eg also at scrolling)
        public void processEvent(VerifyEvent e) {
            // Events already vetoed elsewhere stay vetoed and are not inspected again.
            if(!e.doit)
                return;
            // Edits that start before the user part of the document are rejected
            if(e.start < splitDocument.getUserStart()){
                // Forbid IDocumentListeners by aborting the event early
                // (to avoid lots of spurious events sent to Prolog)
                e.doit = false;
            }
        }
    };
    
    // Only one consumer is kept per viewer, so this replaces any earlier one; detach clears it.
    sourceViewer.setEventConsumer(consumer);
    
  }
}
