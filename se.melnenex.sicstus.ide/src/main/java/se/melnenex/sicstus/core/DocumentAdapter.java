/*
 * Adapts a document from the platform's text file buffer manager to the IBuffer interface. The
 * constructor checks the file size against a limit and connects to the buffer. It uses the
 * workspace file when there is one, otherwise a file store from the unit's URI, and then registers
 * as a document listener. Document events are relayed to IBufferChangeListeners and also update a
 * local modification stamp. A reference count starting at 1 governs the connection: addRef raises
 * it, and the release that brings it to zero detaches and disconnects. close only sets a flag and
 * notifies listeners.
 */
package se.melnenex.sicstus.core;

import java.io.IOException;
import java.net.URI;

import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.filebuffers.ITextFileBufferManager;
import org.eclipse.core.filebuffers.LocationKind;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResourceStatus;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension4;
import org.eclipse.jface.text.IDocumentListener;

import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.utils.Utils;

public class DocumentAdapter implements IBuffer, IDocumentListener {
    /** The first stamp after UNKNOWN_MODIFICATION_STAMP (IDocumentExtension4 has no such constant). */
    private static final long INITIAL_MODIFICATION_STAMP = IDocumentExtension4.UNKNOWN_MODIFICATION_STAMP + 1;

    /**
     * Starts at 1 for the creator. It is changed only under synchronized(this), in addRef and
     * release.
     */
    int count = 1;
    IPrologLoadUnitHandle unit;
    private final IDocument iDocument;

    /**
     * Set only when the unit has a workspace file. Its presence selects the path-based connection,
     * rather than the file store, in both initialize and closed.
     */
    private IFile file;

    /**
     * For workspace files this store is used only for the size check. Otherwise it is the
     * connection target.
     */
    private IFileStore fileStore;

    private ITextFileBuffer textFileBuffer;

    private final ListenerList<IBufferChangeListener> bufferChangeListeners = new ListenerList<IBufferChangeListener>(
            ListenerList.EQUALITY);

    private boolean isClosed;

    /**
     * Updated from document events and used only when the document lacks IDocumentExtension4.
     */
    private long iModificationStamp;

    /**
     * @see se.melnenex.sicstus.core.IBuffer#addBufferChangeListener(se.melnenex.sicstus.core.IBufferChangeListener)
     */
    @Override
    public void addBufferChangeListener(final IBufferChangeListener listener) {
        this.bufferChangeListeners.add(listener);
    }

    /**
     * @see se.melnenex.sicstus.core.IBuffer#removeBufferChangeListener(se.melnenex.sicstus.core.IBufferChangeListener)
     */
    @Override
    public void removeBufferChangeListener(final IBufferChangeListener listener) {
        this.bufferChangeListeners.remove(listener);
    }

    protected void bufferChanged() {
        // ListenerList iterates over a snapshot of its listeners. Listeners may therefore add or
        // remove listeners while being notified.
        for (final IBufferChangeListener listener : this.bufferChangeListeners) {
            listener.bufferChanged(this);
        }
    }

    protected void bufferAboutToBeChanged() {
        for (final Object listener : this.bufferChangeListeners.getListeners()) {
            ((IBufferChangeListener) listener).bufferAboutToBeChanged(this);
        }
    }

    public DocumentAdapter(final IPrologLoadUnitHandle unit,
            final long lengthLimit) throws CoreException {

        // Minus one equals UNKNOWN_MODIFICATION_STAMP, so the first event without a stamp yields
        // INITIAL_MODIFICATION_STAMP.
        this.iModificationStamp = -1;

        this.unit = unit;

        IFile file = unit.getFile();
        if (file != null) {
            this.file = file;

            final URI uri = file.getLocationURI();
            if (uri != null) {
                this.fileStore = EFS.getStore(uri);
                final IFileInfo info = this.fileStore.fetchInfo();
                long l = info.getLength();
                // An unknown length (EFS.NONE) counts as 0, so this check does not reject a file
                // whose size cannot be read. A 2000-byte file with a limit of 1000 throws
                // FileSizeException before any buffer is connected.
                if (l == EFS.NONE) {
                    l = 0;
                }
                if (l > lengthLimit) {
                    throw new FileSizeException(l, lengthLimit, unit);
                }
            }

        }
        else {
            final URI uri = unit.getURI();
            if (uri != null) {
                this.fileStore = EFS.getStore(uri);
            }
            else {
                // Assert.isLegal(false) throws IllegalArgumentException, so a unit with neither
                // file nor URI never reaches initialize.
                Assert.isLegal(false, "Unit must have path or URI");
            }
        }
        // The listener is registered only after initialize has returned a document. A failed
        // connection therefore leaves nothing attached.
        this.iDocument = initialize();
        iDocument.addDocumentListener(this);
    }

    /**
     * Connects to the shared buffer and returns its document. needDisconnect stays true from
     * connect until the document is obtained. Any failure in between, including the CoreException
     * thrown for a bad status, therefore undoes the connection in finally.
     */
    private IDocument initialize() throws CoreException {
        final ITextFileBufferManager manager = ITextFileBufferManager.DEFAULT;
        boolean needDisconnect = false;
        LocationKind locationKind = null;
        IPath path = null;
        IDocument document = null;
        try {
            if (this.file != null) {
                locationKind = LocationKind.IFILE;
                path = this.file.getFullPath();
                manager.connect(path, locationKind, null);
                needDisconnect = true;
                this.textFileBuffer = manager.getTextFileBuffer(path,
                        locationKind);
            }
            else {
                manager.connectFileStore(this.fileStore, null);
                needDisconnect = true;
                this.textFileBuffer = manager
                        .getFileStoreTextFileBuffer(this.fileStore);
            }

            final IStatus status = this.textFileBuffer.getStatus();
            // A non-OK status is always rethrown as a CoreException, and the switch only decides
            // whether to log it first. Missing resources and "File not found" read errors are not
            // logged. Out-of-sync and all other codes are logged.
            if (status != null && !status.isOK()) {
                switch (status.getCode()) {
                case IResourceStatus.OUT_OF_SYNC_LOCAL:
                    PluginLog.logError(status);
                    break;
                case IResourceStatus.RESOURCE_NOT_FOUND:
                    // not logged, only rethrown below
                    break;
                case IResourceStatus.FAILED_DESCRIBING_CONTENTS:
                    if (status.getException() instanceof IOException) {
                        final IOException ioException = (IOException) status
                                .getException();
                        final String m = ioException.getMessage();
                        if (m != null && m.contains("File not found")) {
                            break;
                        }
                    }
                    PluginLog.logError(status);
                    break;
                default:
                    PluginLog.logError(status);
                }
                throw new CoreException(status);
            }
            document = this.textFileBuffer.getDocument();
            needDisconnect = false;
        }
        finally {
            if (needDisconnect) {
                if (this.file != null) {
                    manager.disconnect(path, locationKind, null);
                }
                else {
                    manager.disconnectFileStore(this.fileStore, null);
                }
            }
        }
        return document;
    }

    @Override
    public int addRef() {
        synchronized (this) {
            return ++this.count;
        }
    }

    @Override
    public int release() {
        // Only the call that takes the count from 1 to 0 runs closed. For example, after one
        // addRef the count is 2: the first release returns 1 and the second disconnects. The
        // assertion catches more releases than references.
        int newCount;
        synchronized (this) {
            --this.count;
            newCount = this.count;
            assert newCount >= 0;
        } // must clean up outside synchronized
        if (newCount == 0) {
            closed();
            return 0;
        }
        return newCount;
    }

    /**
     * Reverses the constructor: removes this listener, then disconnects using the same
     * file-or-store choice as initialize. A failed disconnect is logged rather than thrown, and
     * isClosed is not set here.
     */
    protected void closed() {
        ITextFileBufferManager manager = ITextFileBufferManager.DEFAULT;
        if (this.iDocument != null) {
            this.iDocument.removeDocumentListener(this);
        }
        try {
            if (this.file != null) {
                LocationKind locationKind = LocationKind.IFILE;
                IPath path = this.file.getFullPath();
                manager.disconnect(path, locationKind, null);
            }
            else {
                manager.disconnectFileStore(this.fileStore, null);
            }
        }
        catch (CoreException e) {
            PluginLog.logError(e);
        }
    }

    /**
     * @see se.melnenex.sicstus.core.IBuffer#getContents()
     */
    @Override
    public String getContents() {
        return iDocument.get();
    }

    /*
     * @see IDocumentListener#documentAboutToBeChanged
     */
    @Override
    public void documentAboutToBeChanged(final DocumentEvent event) {
        // Events from any other document are ignored.
        if (event.getDocument() == this.iDocument) {
            bufferAboutToBeChanged();
        }
    }

    @Override
    public void documentChanged(final DocumentEvent event) {
        if (event.getDocument() == this.iDocument) {
            // The document's own stamp is kept when it has one. An unknown stamp is replaced by a
            // locally generated one, and this happens before listeners are notified.
            final long eventStamp = event.getModificationStamp();
            if (eventStamp == IDocumentExtension4.UNKNOWN_MODIFICATION_STAMP) {
                this.iModificationStamp = nextModificationStamp();
            }
            else {
                this.iModificationStamp = eventStamp;
            }
            bufferChanged();
        }
    }

    /**
     * Returns the stamp after the current one. An unknown stamp or Long.MAX_VALUE restarts at
     * INITIAL_MODIFICATION_STAMP, which avoids overflowing into negative values. Otherwise it
     * returns current plus one, so 41 gives 42.
     */
    private long nextModificationStamp() {
        long currentStamp;
        synchronized (this) {
            currentStamp = this.iModificationStamp;
            if (currentStamp == IDocumentExtension4.UNKNOWN_MODIFICATION_STAMP) {
                return INITIAL_MODIFICATION_STAMP;
            }
            else if (currentStamp == Long.MAX_VALUE) {
                return INITIAL_MODIFICATION_STAMP;
            }
        }
        assert currentStamp + 1 != IDocumentExtension4.UNKNOWN_MODIFICATION_STAMP;
        return currentStamp + 1;
    }

    @Override
    public boolean isClosed() {
        return this.isClosed;
    }

    @Override
    public void close() {
        // Notifies listeners only on the first call. It neither removes the document listener nor
        // disconnects; that happens only when release brings the count to zero.
        if (!this.isClosed) {
            this.isClosed = true;
            bufferChanged();
        }

    }

    @Override
    public long getModificationStamp() {
        // The document's own stamp takes precedence. The locally tracked stamp is returned only
        // for documents without IDocumentExtension4.
        if (iDocument instanceof IDocumentExtension4) {
            final IDocumentExtension4 extension4 = (IDocumentExtension4) iDocument;
            final long m = extension4.getModificationStamp();
            assert Utils.expect(m != IDocumentExtension4.UNKNOWN_MODIFICATION_STAMP);
            return m;
        }
        else {
            assert Utils.unexpected();
            return this.iModificationStamp;
        }
    }
}
