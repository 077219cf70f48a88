package se.melnenex.sicstus.launching;

import org.eclipse.core.runtime.ListenerList;

import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.coverage.IDataListener;
import se.melnenex.sicstus.core.coverage.IDataProvider;
import se.melnenex.sicstus.debug.core.model.IPrologStatusEventListener;
import se.melnenex.sicstus.debug.core.model.PrologDebugTarget.PrologStatus;

/**
 * Data of a running process, fed by one kind of STATUS event. refreshData sends a goal that makes
 * Prolog answer with "STATUS &lt;name&gt; &lt;term&gt; ."; each such status is parsed, cached and
 * passed to the listeners. The process is the data source.
 */
abstract class PrologProcessDataProviderSupport<D> implements IDataProvider<D> {

	private final IPrologProcess process;
	private final String statusName;
	private final ListenerList<IDataListener<D>> listeners = new ListenerList<>(ListenerList.IDENTITY);
	private volatile D data;

	private final IPrologStatusEventListener statusListener = new IPrologStatusEventListener() {
		public void statusChanged(PrologStatus[] statuses) {
			for (PrologStatus status : statuses) {
				if (statusName.equals(status.getName())) {
					D parsed = parse(status.getTerm(), process);
					if (parsed != null) {
						data = parsed;
						for (IDataListener<D> listener : listeners) {
							listener.newData(parsed);
						}
					}
				}
			}
		}
	};

	PrologProcessDataProviderSupport(IPrologProcess process, String statusName) {
		this.process = process;
		this.statusName = statusName;
	}

	protected abstract D parse(ITerm term, Object dataSource);

	protected abstract String requestGoal();

	public void register() {
		process.registerStatusEventListener(statusListener);
	}

	public void unregister() {
		process.unRegisterStatusEventListener(statusListener);
	}

	public void addListener(IDataListener<D> listener) {
		listeners.add(listener);
	}

	public void removeListener(IDataListener<D> listener) {
		listeners.remove(listener);
	}

	public void refreshData() {
		if (!process.isTerminated()) {
			process.sendGoal(requestGoal());
		}
	}

	public D getData() {
		return data;
	}

	public Object getDataSource() {
		return process;
	}
}
