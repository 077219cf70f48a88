/*
 * Collects Prolog status values for one process from Eclipse debug events and keeps the latest
 * value for each status name. The constructor builds a debug event set listener. register() adds
 * it to the DebugPlugin, and unregister() removes it and discards it. Each batch of matching
 * events updates the map, and the batch's statuses are passed to every registered
 * IPrologStatusEventListener.
 */
package se.melnenex.sicstus.launching;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;

import se.melnenex.sicstus.debug.core.model.IPrologStatusEventListener;
import se.melnenex.sicstus.debug.core.model.PrologDebugTarget;
import se.melnenex.sicstus.debug.core.model.PrologDebugTarget.PrologStatus;
import se.melnenex.sicstus.utils.Utils;

class PrologStatusEventListenerSupport implements IPrologStatusEventListenerSupport {
	public static final PrologStatus[] NO_PROLOG_STATUSES = new PrologStatus[0];
	private Map<String, PrologStatus> statusMap;
	private final IPrologProcess prologProcess;
	private IDebugEventSetListener debugEventListener;
	/**
	 * Identity comparison means adding the same listener object twice keeps it only once.
	 */
	private ListenerList listeners = new ListenerList(ListenerList.IDENTITY);
	
	public PrologStatusEventListenerSupport(IPrologProcess prologProcess) {
		this.prologProcess = prologProcess;
		
		debugEventListener = new IDebugEventSetListener(){

			public void handleDebugEvents(DebugEvent[] events) {
				// two pass. In first pass, count Prolog status messages. Then allocate
				// an array of the right size, then fill it with messages from second pass
				PrologStatus[] statuses = null;
				// Pass 0 counts matching statuses and stops if there are none; pass 1 fills an
				// array of that size. For example, 5 events with 2 matching give an array of
				// length 2, and the else branch ends the loop after pass 1.
				for (int j=0;j<2;j++) {
					int nStatuses = 0;
					for (int i = 0; i < events.length; i++) {
						DebugEvent event = events[i];
						// Only model-specific events with detail DETAIL_DEBUG_EVENT_STATUS from a PrologDebugTarget
						// whose process is this one are counted. The filter must stay the same in
						// both passes, or the second pass would index past the array.
						if (event.getKind() == DebugEvent.MODEL_SPECIFIC
								&& event.getSource() instanceof PrologDebugTarget
								// detail code of Prolog status events
								&& event.getDetail() == PrologDebugTarget.DETAIL_DEBUG_EVENT_STATUS
								&& prologProcess.equals(((PrologDebugTarget)event.getSource()).getProcess())) {
							Object eventData = event.getData();
							if (eventData instanceof PrologStatus) {
								nStatuses++;
								if (statuses!=null) {
									PrologStatus status = (PrologStatus) eventData;
									assert nStatuses <= statuses.length && statuses[nStatuses-1] == null;
									statuses[nStatuses-1] = status;
								}
							} else {
								Utils.noop();
							}
						}
					}
					if (nStatuses > 0 && j==0) {
						assert statuses == null;
						statuses = new PrologStatus[nStatuses];
					} else {
						Utils.noop();
						break;
					}
				}
				
				if (statuses != null) {
					synchronized (PrologStatusEventListenerSupport.this) {
						if (statusMap == null) {
							statusMap = new HashMap<String, PrologStatus>();
						}
						for (PrologStatus s : statuses) {
							// A later status with the same name in one batch overwrites the
							// earlier one in the map, but both stay in the array passed to
							// listeners.
							statusMap.put(s.getName(), s);
						}
					}
					// Listeners are notified outside the lock.
					fireStatusChange(statuses);
				}
			}
		};
	}

	private void fireStatusChange(final PrologStatus[] statuses) {
		// getListeners returns a snapshot array, so a listener may unregister during notification.
		for (Object l : listeners.getListeners()) {
			((IPrologStatusEventListener)l).statusChanged(statuses);
		}
		Utils.noop();
	}
	
	
	public void registerStatusEventListener(IPrologStatusEventListener lis) {
		assert lis!=null;
		listeners.add(lis);
	}

	public void unRegisterStatusEventListener(IPrologStatusEventListener lis) {
		assert lis!=null;
		listeners.remove(lis);
	}

	public void register() {
		IDebugEventSetListener lis;
		synchronized (this) {
			lis = debugEventListener;
		}
		if (lis != null) {
			DebugPlugin.getDefault().addDebugEventListener(lis);
		} else {
			Utils.noop();
		}
	}

	/**
	 * The listener field is cleared, so calling register() after unregister() does nothing.
	 */
	public void unregister() {
		IDebugEventSetListener lis;
		synchronized (this) {
			lis = debugEventListener;
			debugEventListener = null;
		}
		if (lis != null) {
			DebugPlugin.getDefault().removeDebugEventListener(lis);
		}
	}
	
	public PrologStatus getStatus(String aName) {
		synchronized (this) {
			if (statusMap != null) {
				return statusMap.get(aName);
			}
		}
		return null;
	}

	/**
	 * Returns a copy of the map's values, in HashMap order.
	 */
	public PrologStatus[] getStatuses() {
		synchronized (this) {
			if (statusMap != null) {
				Collection<PrologStatus> coll = statusMap.values();
				return coll.toArray(new PrologStatus[coll.size()]);
			}
		}
		return PrologStatusEventListenerSupport.NO_PROLOG_STATUSES;
	}

}
