/*
 * Data of type D is loaded from a URI in a background job, cached, and passed to listeners.
 * refreshData schedules a Job that reads the whole resource, parses its first Prolog term and
 * hands it to the subclass's parseData. A non-null result goes to newData, which caches it, takes
 * the data's own URI as the new source, and notifies each listener. The cached data and the source
 * URI share the object's lock.
 */
package se.melnenex.sicstus.core.coverage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.Operators;
import se.melnenex.sicstus.scanner.Parser;
import se.melnenex.sicstus.scanner.Scanner;
import se.melnenex.sicstus.scanner.TokenStream;
import se.melnenex.sicstus.utils.Utils;

public abstract class AbstractFileDataProvider<D extends IData>
    implements IDataProvider<D>
{
    private final ListenerList<IDataListener<D>> iListeners = new ListenerList<>(ListenerList.IDENTITY);
    private D iCachedData;
    /**
     * Starts as the constructor's URI; after each new data it becomes that data's source if it is
     * a URI, otherwise null.
     */
    private URI iURIDataSource;

    public AbstractFileDataProvider(URI dataSource) {
        assert(dataSource != null);
        this.iURIDataSource = dataSource;
    }

    public AbstractFileDataProvider(File dataSource) {
        this(dataSource.toURI());
    }

    @Override
    public void addListener(IDataListener<D> listener) {
        iListeners.add(listener);
    }

    @Override
    public void removeListener(IDataListener<D> listener) {
        iListeners.remove(listener);
    }

    protected void newData(D data) {
        assert(data != null);
        setData(data);
        for (IDataListener<D> listener : iListeners) {
            listener.newData(data);
        }
    }

    protected void newSource(Object source) {
        for (IDataListener<D> listener : iListeners) {
            listener.newSource(source);
        }
    }

    /**
     * Runs on the job's thread. parseData receives a null term when reading fails, and a null
     * result means listeners are not told anything.
     */
    private void refreshData(IProgressMonitor monitor) {
        URI source = getDataSource();
        URI demanged = URI.create(source.toString());
        ITerm term = readTerm();
        D message = parseData(term, demanged);
        if (message != null)
            newData(message);
    }

    /**
     * Returns at once; the job name shows the local file path when the URI maps to one, otherwise
     * the URI text. Results arrive later through newData.
     */
    @Override
    public void refreshData() {
        URI profileFile = getDataSource();
        IPath file_IPath = URIUtil.toPath(profileFile);
        String maybe_file_name;
        if (file_IPath != null) {
            maybe_file_name = file_IPath.toString();
        } else {
            assert(Utils.unexpected());
            maybe_file_name = profileFile.toString();
        }
        final Job job = new Job("Refreshing data from " + maybe_file_name) {
                @Override
                protected IStatus run(IProgressMonitor monitor) {
                    refreshData(monitor);
                    return Status.OK_STATUS;
                }
            };
        job.schedule();
    }

    /**
     * Maps the parsed term, possibly null, to data for the given source; returning null publishes
     * nothing.
     */
    abstract D parseData(ITerm type, URI dataSource);

    /**
     * Returns null when there is no source, no parser, or an IOException, which is logged. Only
     * the first term of the resource is read.
     */
    private ITerm readTerm() {
        Parser parser;
        URI trace = getDataSource();
        if (trace == null)
            return null;
        try {
            parser = parser(trace, "UTF-8");
            if (parser == null)
                return null;
            return parser.nextTerm(false);
        } catch (IOException ex) {
            PluginLog.logError(ex);
            return null;
        }
    }

    /**
     * Reads the whole resource into memory. The charset of the connection's content type is used if
     * present, otherwise defaultEncoding. Returns null when nothing could be read. The stream is
     * always closed, and an error on close is only logged.
     */
    public static Parser parser(URI uri, String defaultEncoding) throws IOException
    {
        InputStream input = null;
        URLConnection connection = null;
        try {
            connection = uri.toURL().openConnection();
            // The charset from the connection's content type takes precedence over the default
            // encoding passed in.
            String encoding = charsetOf(connection.getContentType());
            input = connection.getInputStream();
            StringBuilder allText = Utils.readAll(input, (encoding != null ? encoding : defaultEncoding));
            if (allText == null) {
                return null;
            }
            Scanner scanner
                = Scanner.builder()
                .withImpliedEnd(true)
                .withSource(allText.toString())
                .build();
            return new Parser(new TokenStream(scanner),
                              new Operators(1, true));
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ex) {
                    PluginLog.logError(ex);
                }
            }
        }
    }

    /**
     * Matches "charset=" without regard to case and strips double quotes, so "text/plain;
     * charset=\"UTF-8\"" gives UTF-8. Returns null when the content type is null or has no
     * charset.
     */
    public static String charsetOf(String contentType) {
        if (contentType == null)
            return null;
        for (String param : contentType.split(";")) {
            String p = param.trim();
            if (p.regionMatches(true, 0, "charset=", 0, 8))
                return p.substring(8).replace("\"", "").trim();
        }
        return null;
    }

    @Override
    public D getData() {
        synchronized (this) {
            return this.iCachedData;
        }
    }

    /**
     * The source is replaced together with the data, so getDataSource reflects where the latest
     * data came from.
     */
    private void setData(D data) {
        synchronized(this) {
            this.iCachedData = data;
            if (data != null) {
                Object maybeURI = data.getDataSource();
                if (maybeURI instanceof URI) {
                    this.iURIDataSource = (URI)maybeURI;
                } else {
                    this.iURIDataSource = null;
                }
            } else {
                this.iURIDataSource = null;
            }
        }
    }

    @Override
    public URI getDataSource() {
        synchronized (this) {
            return this.iURIDataSource;
        }
    }

}
