/*
 * Serves help pages by mapping hrefs that start with the sicstushtml/ prefix to files under the
 * html subdirectory of the documentation directory that PrologCore reports, and returns each
 * file's stream to the help caller.
 */
package se.melnenex.sicstus.doc.content;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import org.eclipse.core.runtime.URIUtil;
import org.eclipse.help.IHelpContentProducer;
import org.eclipse.jface.preference.IPreferenceStore;

import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.ide.plugin.PluginLog;

public class HelpContentProducer
    implements IHelpContentProducer
{
    private static final String SICSTUSHTML = "sicstushtml/"; //$NON-NLS-1$
    
    public HelpContentProducer() {
    }

    /**
     * Returns null whenever the href lacks the prefix, names no file, the preference store is
     * null, no documentation directory is known, or opening fails.
     */
    public InputStream getInputStream(String pluginID, String href,
                                      Locale locale)
    {
        // example href:
        //     sicstushtml/index-THIS.html

        InputStream stream = null;
        final String prefix = SICSTUSHTML;
        final String subDir = "html";
        if (href.startsWith( prefix )) {
            String file = href.substring( prefix.length() );
            // Drops any query string, so "sicstushtml/index-THIS.html?x=1" becomes
            // "index-THIS.html" before the lookup.
            int idx = file.indexOf( '?' );
            if (idx >= 0) {
                file = file.substring( 0, idx );
            }
            if (file.length() > 0) {
                IPreferenceStore preferenceStore =  Plugin.getDefault().getPreferenceStore();
                if (preferenceStore != null) {
                    try {
                        URI docDirURI = PrologCore.getDevsysDocURI();
                        if (docDirURI == null)
                            return null;
                        // Builds docDir/html/file, for example docDir/html/index-THIS.html.
                        URI uri = URIUtil.append(URIUtil.append(docDirURI, subDir), file);
                        URL url = uri.toURL();
                        URLConnection connection = url.openConnection();
                        stream = connection.getInputStream();
                    } catch (MalformedURLException e) {
                        // Failures are logged and reported to the caller as null rather than
                        // thrown.
                        PluginLog.logError( e );
                        return null;
                    } catch (IOException e) {
                        PluginLog.logError( e );
                        return null;
                    }
                }
            }
        }
        
        return stream;
    }

}
