package se.melnenex.sicstus.ui.profile;

import java.net.URI;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.part.ViewPart;

import se.melnenex.sicstus.core.coverage.IData;
import se.melnenex.sicstus.core.coverage.IDataListener;
import se.melnenex.sicstus.core.coverage.IDataProvider;
import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.launching.IPrologProcess;
import se.melnenex.sicstus.ui.toplevel.IToplevelConsole;
import se.melnenex.sicstus.utils.Utils;
import se.melnenex.sicstus.views.toplevel.Toplevel;

/**
 * Base for views that show data from one IDataProvider at a time and keep the content description
 * in step with it. Provider listener callbacks may arrive off the UI thread, so viewer and status
 * work is posted to the UI thread.
 */
public abstract class AbstractDataListenerView<P extends IDataProvider<D>, D extends IData> extends ViewPart {
    interface IViewerRefreshListener {
	void viewerRefreshed(TableViewer viewer);
    }

    /** Access only on UI thread */
    private final ListenerList<IViewerRefreshListener> iViewerRefreshListeners = new ListenerList<IViewerRefreshListener>(ListenerList.IDENTITY);

    public void addViewerRefreshListener(IViewerRefreshListener listener) {
	iViewerRefreshListeners.add(listener);
    }

    public void removeViewerRefreshListener(IViewerRefreshListener listener) {
	iViewerRefreshListeners.remove(listener);
    }

    /**
     * Listeners run only after the refresh, so they see the viewer's new rows.
     */
    protected void refreshViewer(TableViewer viewer) {
	viewer.refresh();
	postViewerRefresh(viewer);
    }

    protected void postViewerRefresh(TableViewer viewer) {
	for (IViewerRefreshListener listener : iViewerRefreshListeners) {
	    listener.viewerRefreshed(viewer);
	}
    }

    protected abstract Viewer[] getProviderViewers();

    @Override
    public abstract void createPartControl(Composite parent);

    private final IDataListener<D> statusUpdateListener = new IDataListener<D>() {
	@Override
	public void newData(D replacementData) {
	    scheduleStatusUpdate();
	}

	@Override
	public void newSource(Object newSource) {
	    scheduleStatusUpdate();
	}
    };

    private IDataListener<D> iRefreshListener;
    private P provider;
    private D cachedData;

    public final void refreshModel() {
	refreshModelInternal(getProvider());
    }

    public final void refreshModel(P provider) {
	refreshModelInternal(provider);
    }

    /**
     * Same provider means only a data refresh; a different provider is swapped in first. With both
     * null, refresh() does nothing.
     */
    protected void refreshModelInternal(P provider) {
	assert Display.getCurrent() != null;
	P oldProvider = getProvider();
	if (oldProvider == provider) {
	    // at startup, both will be null
	    refresh();
	} else {
	    // FIXME how do we avoid a refresh in the case of switching
	    // from non-null to null provider?
	    setInputProvider(provider);
	    // FIXME this should not be necessary...
	    refresh();
	}
    }

    protected void refresh() {
	assert Utils.invariant(Display.getCurrent() != null);
	P currentProvider = getProvider();
	if (currentProvider != null) {
	    // Every call installs a fresh one-shot listener. An older one stays registered until its
	    // next event, when it removes itself and is ignored.
	    final RefreshListener refreshListener = new RefreshListener(currentProvider);
	    provider.addListener(refreshListener);
	    synchronized (this) {
		// Published before refreshData(), so a synchronous newData() from the provider already
		// finds this listener live instead of dropping its data.
		iRefreshListener = refreshListener;
	    }
	    provider.refreshData();
	}
    }

    protected void scheduleStatusUpdate() {
	final Viewer[] providerViewers;
	try {
	    providerViewers = getProviderViewers();
	    if (providerViewers.length != 0) {
		final Viewer viewer = providerViewers[0]; // Assume that they all have the same Display
		final Display display = viewer.getControl().getDisplay();
		display.asyncExec(new Runnable() {
		    @Override
		    public void run() {
			// The display may be disposed between posting and running.
			if (!display.isDisposed())
			    updateStatus();
		    }
		});
	    }
	} catch (SWTException ignore) {
	    // Display was disposed most likely
	    Utils.noop();
	}
    }

    void foo() {
    }

    /** Only effective if this part is active */
    protected void updateStatus() {
	assert Display.getCurrent() != null;
	String statusText;
	final P currentProvider;
	final D currentData;
	// Provider and data are read together so the mismatch check compares one consistent pair.
	synchronized (this) {
	    currentProvider = getProvider();
	    currentData = getCachedData();
	}
	final boolean mismatch;
	if (currentData == null || currentProvider == null) {
	    mismatch = false;
	} else {
	    // currentData != null && currentProvider != null
	    final Object dataSource = currentData.getDataSource();
	    if (dataSource == null) {
		// unknown source, assume not mismatch
		mismatch = false;
	    } else {
		// see if currentProvider matches the source that produced the cachedData
		if (currentProvider.getDataSource() == dataSource) {
		    mismatch = false;
		} else {
		    // (dataSource != currentProvider.getDataSource())
		    mismatch = true;
		}
	    }
	}

	final String filterInfo;
	final int[] itemCounts;
	// For example, counts {120, 7} give "(Filter matched 7 of 120 items)". A missing array, fewer
	// than two entries or any negative count adds no filter text.
	if ((itemCounts = getItemCounts()) == null || itemCounts.length < 2) {
	    filterInfo = "";
	} else {
	    final int inputItemCount = itemCounts[0];
	    final int viewItemCount = itemCounts[1];
	    if (inputItemCount < 0 || viewItemCount < 0) {
		filterInfo = "";
	    } else {
		filterInfo = new StringBuilder()
		.append("(Filter matched ")
		.append(viewItemCount)
		.append(" of ")
		.append(inputItemCount)
		.append(" items)")
		.toString();
	    }

	}

	final String providerLabel = getProviderLabel(currentProvider);
	if (mismatch && currentData != null) {
	    // we showed something, but it is stale
	    statusText = new StringBuilder()
	    .append("Showing stale data")
	    .append((providerLabel != null && providerLabel.length() > 0) ? 
		    (" (refresh to show data from " + providerLabel + ")") : "")
		    .toString();
	} else if (providerLabel != null && providerLabel.length() > 0) {
	    // either we showed something from the correct provider, or we didn't
	    // know what it was.
	    statusText = 
		"Data from " + providerLabel;
	    if (!filterInfo.isEmpty()) {
		statusText
		+= " " + filterInfo; 
	    }
	} else if (currentProvider != null && currentProvider.getDataSource() != null) {
	    // A provider whose source is neither a process nor a URI has no label. The description is
	    // then cleared rather than claiming there is no data.
	    statusText = null;
	} else {
	    // a.k.a. (currentProvider == null || currentProvider.getDataSource() == null)
	    statusText = "No data available (no process)";
	}
	if (statusText != null) {
	    setContentDescription(statusText);
	} else {
	    setContentDescription("");
	}
    }

    /**
     * @return { inputItemCount, viewItemCount } if both are available
     * and viewer can be filtered, otherwise null.
     */
    protected abstract int [] getItemCounts();

    /**
     * @return A descriptive name for provider or null if none is available.
     */
    protected String getProviderLabel(P provider) {
	String providerLabel = null;
	if (provider != null) {
	    final Object dataSource = provider.getDataSource();
	    if (dataSource != null) {
		if (dataSource instanceof IPrologProcess) {
		    final IPrologProcess process = (IPrologProcess)dataSource;
		    providerLabel = process.getLabel();
		    // Try to make a nicer label:
		    for (IToplevelConsole console : Plugin.getDefault().getProcessConsoleManager().getConsoleManager().getConsoles()) {
			if (process == console.getProcess()) {
			    if (console instanceof Toplevel) {
				Toplevel topLevel = (Toplevel)console;
				providerLabel = topLevel.getLabel();
			    }
			}
		    }
		} else if (dataSource instanceof URI) {
		    final URI uri = (URI)dataSource;
		    final IPath path = URIUtil.toPath(uri);
		    if (path != null)
			providerLabel = path.toString();
		    else {
			assert Utils.unexpected();
			providerLabel = dataSource.toString();
		    }
		}
	    }
	}
	return providerLabel;
    }

    protected void setInputProvider(P provider) {
	assert Display.getCurrent() != null;
	// Both listeners come off the old provider before the field is overwritten.
	detach(getProvider());
	// Set new provider and attach listener
	setProvider(provider);
	D data = null;
	if (provider != null) {
	    // Registered before getData(), so a change after the snapshot still triggers a status
	    // update.
	    provider.addListener(getStatusUpdateListener());
	    data = provider.getData();
	}
	setInput(data);
    }

    protected void detach(P oldProvider) {
	// We may be called several times when detaching an old provider.
	// E.g. via T.Console pageChanged() -> setInputProvider() -> detach().
	// Becomes a no-op on the second and subsequent detach() calls:
	// NOTE: We update iRefreshListener (to null) entirely first to avoid double
	// detach from oldProvider.
	final IDataListener<D> rListener;
	// Taken and cleared atomically, so only one caller gets the live refresh listener to remove.
	synchronized (this) {
	    rListener = iRefreshListener;
	    iRefreshListener = null;
	}
	if (oldProvider != null) {
	    // FIXME reconsider the listener update model
	    // FIXME: Or make update() & co no-op if partControl is disposed? setContentDescription() etc 
	    // must be guarded with !Display.isDisposed() for the whole duration anyway
	    oldProvider.removeListener(getStatusUpdateListener());
	    if (rListener != null) {
		oldProvider.removeListener(rListener);
	    }
	}
    }

    /** Only effective if this part is active */
    protected void setInput(D data) {
	// The cache is written immediately, from any thread. Only the viewer update is deferred to the
	// UI thread.
	setCachedData(data);
	scheduleInputAndStatusUpdate();
    }

    protected void scheduleInputAndStatusUpdate() {
	final Viewer[] providerViewers;
	try {
	    providerViewers = getProviderViewers();
	    if (providerViewers.length != 0) {
		final Viewer viewer = providerViewers[0]; // Assume that they all have the same Display
		final Display display = viewer.getControl().getDisplay();
		display.asyncExec(new Runnable() {
		    @Override
		    public void run() {
			if (!display.isDisposed())
			    updateInputAndStatus();
		    }
		});
	    }
	} catch (SWTException ignore) {
	    // Display was disposed most likely
	    Utils.noop();
	}
    }

    /** Only effective if this part is active */
    protected void updateInputAndStatus() {
	assert Display.getCurrent() != null;
	// Set input on viewer

	D input = getCachedData();
	// FIXME flush empty input somehow?

	for (Viewer viewer : getProviderViewers()) {
	    // If colums have changed, viewer must set new
	    // Columns *before* the input triggers
	    // _another_ refresh.
	    viewer.setInput(input);
	}
	// Status comes after all viewers have the new input, so item counts reflect it.
	updateStatus();
    }

    protected void setProvider(P provider) {
	this.provider = provider;
    }

    public final P getProvider() {
	return provider;
    }

    protected void setCachedData(D data) {
	// Shared with listener threads that call setInput().
	synchronized (this) {
	    cachedData = data;
	}
    }

    public D getCachedData() {
	synchronized (this) {
	    return cachedData;
	}
    }

    protected IDataListener<D> getStatusUpdateListener() {
	return statusUpdateListener;
    }

    /**
     * One-shot listener: the first event removes it. Only newData() on the listener that is still
     * current reaches setInput().
     */
    private final class RefreshListener implements IDataListener<D> {
	private final P iCurrentProvider;

	private RefreshListener(P currentProvider) {
	    this.iCurrentProvider = currentProvider;
	}

	@Override
	public void newData(D replacementData) {
	    if (uninstall()) {
		AbstractDataListenerView.this.setInput(replacementData);
	    } else {
		assert Utils.happens();
	    }
	}

	@Override
	public void newSource(Object newSource) {
	    // A new source ends this refresh without applying any data.
	    uninstall();
	}

	/**
	 * Cleanly remove this listener from the current provider.
	 * @return true iff this listener was live.
	 */
	private boolean uninstall() {
	    iCurrentProvider.removeListener(this);
	    // setInput may de-activate the part
	    synchronized (AbstractDataListenerView.this) {
		// Matches only if no later refresh() or detach() has replaced or cleared this listener.
		if (AbstractDataListenerView.this.iRefreshListener == this) {
		    AbstractDataListenerView.this.iRefreshListener = null;
		    return true;
		} else {
		    // FIXME -- Why do we get duplicates at times? This is ugly plumbing...
		    Utils.happens();
		    return false;
		}
	    }
	}
    }

}
