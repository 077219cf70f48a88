/*
 * Wizard page that creates a Prolog file from a bundled template whose Emacs local-variables
 * header is filled in from the plugin's preferences, encoded in the preferred Emacs encoding.
 * getInitialContents2 reads the template as UTF-8 and substitutes encoding, mode, tab and indent
 * settings; it falls back to the base page's contents when the template cannot be read.
 * validatePage accepts a name the platform maps to the Prolog file content type, or one ending in
 * .pro or .pl.
 */
package se.melnenex.sicstus.wizards;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.CharBuffer;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;

import se.melnenex.sicstus.core.model.EmacsVariablesRefactoringUtils;
import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.utils.Utils;

public class NewPrologFileWizardPage extends WizardNewFileCreationPage {

	private String[] validFileNameExtensions = new String[] { "pro", "pl" };

	public NewPrologFileWizardPage(IStructuredSelection selection) {
		super("NewPrologFileWizardPage", selection);
		setTitle("Prolog File");
		setDescription("Creates a new Prolog File");
	}

	@Override protected String getNewFileLabel() {
		return super.getNewFileLabel();
	}

	@Override protected InputStream getInitialContents() {
		// With the flag fixed at true, contents always come from getInitialContents2.
		final boolean newTemplate = true;
		if (newTemplate)
			return getInitialContents2();
		else
			return getInitialContentTemplate();
	}

	private InputStream getInitialContentTemplate() {
		try {
			// An IOException while opening the bundled template yields null rather than
			// propagating.
			return Plugin.getDefault().getBundle().getEntry("/templates/newFileContents.pro").openStream();
		} catch (IOException e) {
			return null;
		}
	}

	private String getDefaultEmacsEncoding(IPreferenceStore preferenceStore) {
		String encoding = preferenceStore.getString("P_SICSTUS_EMACS_ENCODING");
		// A missing or empty preference falls back to ISO-8859-1, after an assertion when
		// assertions are enabled, so the result is never null.
		if (encoding != null && !encoding.isEmpty()) {
			return encoding;
		}
		assert Utils.unexpected();
		encoding = "ISO-8859-1";
		return encoding;
	}

	private IProject getProjectFromPath(IPath path) {
		final IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IProject project = null;
		if (path != null) {
			// A path that validates as a project path is taken as a project name; any other path
			// is resolved as a file and its project is used, and a null path gives null.
			if (workspace.validatePath(path.toString(),
									   IResource.PROJECT).isOK()) {
				project = workspace.getRoot().getProject(path.toString());
			} else {
				project = workspace.getRoot()
					.getFile(path)
					.getProject();
			}
		}
		return project;
	}

	protected InputStream getInitialContents2() {
		final IPreferenceStore preferenceStore = Plugin.getDefault().getCombinedPreferenceStore();

		InputStream templateStream = null;
		BufferedReader br = null;
		StringBuilder sb = null;
		String emacsEncoding = null;
		String emacsMode = null;
		String emacsIndentTabsMode = null;
		String emacsIndentWidth = null;
		String emacsParenWidth = null;
		String emacsTabWidth = null;

		emacsEncoding = getDefaultEmacsEncoding(preferenceStore);
		emacsMode = "Prolog";
		// The preference is inverted: using spaces for tabs gives nil, that is, indent-tabs-mode
		// off.
		emacsIndentTabsMode = emacsBoolean(preferenceStore.getBoolean("spacesForTabs"));
		emacsIndentWidth = emacsWidth(preferenceStore.getInt("P_DEFAULT_INDENT"));
		emacsParenWidth = emacsWidth(preferenceStore.getInt("P_INDENT_AFTER_OPEN"));
		emacsTabWidth = emacsWidth(preferenceStore.getInt("tabWidth"));

		final String defaultCharset = "ISO-8859-1";
		String charset = null;
		// Because getDefaultEmacsEncoding never returns null, charset is always the preference
		// value or ISO-8859-1.
		if (emacsEncoding != null) {
			charset = emacsEncoding;
		}
		if (charset == null) {
			charset = defaultCharset;
		}

		try {
			templateStream = getInitialContentTemplate();
			br = new BufferedReader(new InputStreamReader(templateStream, "UTF-8"));
			// Once the reader wraps the stream, closing the reader closes the stream too, so the
			// raw handle is dropped to avoid a second close in finally.
			templateStream = null;
			sb = readAll(br, 8192);
		} catch (UnsupportedEncodingException e) {
			PluginLog.logError(e);
			assert Utils.invariant(false); // UTF-8 is a builtin charset
		} catch (IOException e) {
			PluginLog.logError(e);
		}
		finally {
			try {
				if (br != null)
					br.close();
				else if (templateStream != null)
					templateStream.close();
			} catch (IOException e) { PluginLog.logError(e); }
		}

		String template = null;
		// A failed read leaves sb null, so no template is built and the base page's default
		// contents are returned.
		if (sb != null) {
			template = EmacsVariablesRefactoringUtils.fillInEmacsLocalVariablesTemplate(emacsEncoding, emacsMode, emacsIndentTabsMode, emacsIndentWidth, emacsParenWidth, emacsTabWidth, sb.toString());
		}
		if (template != null) {
			if (charset != null) {
				// An unsupported charset name is swallowed and the text is encoded with the
				// platform default instead.
				try {
					return new ByteArrayInputStream(template.getBytes(charset));
				} catch (UnsupportedEncodingException e) {}
			}
			return new ByteArrayInputStream(template.getBytes());
		}
		else {
			return super.getInitialContents();
		}
	}

	/**
	 * Non-positive widths become null, e.g. 4 gives "4" while 0 gives null.
	 */
	private String emacsWidth(int i) {
		if (i > 0)
			return String.valueOf(i);
		else
			return null;
	}

	private String emacsBoolean(boolean b) {
		return b ? "nil" : "t";
	}

	/**
	 * Appends the page's extension unless the name already ends with it: name foo with extension
	 * pl gives foo.pl, while foo.pl stays as is.
	 */
	private String getResourceName() {
		String fileName = getFileName();
		String extension =  getFileExtension();
		if (extension != null &&
			extension.length() > 0 &&
			!fileName.endsWith(new StringBuilder().append('.')
							   .append(extension)
							   .toString())) {
			fileName += '.';
			fileName += extension;
		}
		return fileName;
	}

	/**
	 * Reads the whole reader in chunks of numberOfBytes chars; flip exposes just the chars read
	 * for append, and clear resets the buffer for the next read.
	 */
	private static StringBuilder readAll(BufferedReader bufferedReader, int numberOfBytes) throws IOException {
		StringBuilder sb = new StringBuilder();
		CharBuffer cb = CharBuffer.allocate(numberOfBytes);
		while (bufferedReader.read(cb)!=-1){
			cb.flip();
			sb.append(cb);
			cb.clear();
		}
		return sb;
	}

	@Override protected boolean validatePage() {
		final boolean newSuffix = true;
		String extension;
		String fileName;

		if (!super.validatePage())
			return false;

		fileName = getFileName();
		if (fileName == null)
			return true;

		if (fileName.length() == 0) {
			setMessage("The file name cannot be empty");
			return false;
		}

		boolean ok = false;
		if (newSuffix) {
			final IContentType contentType;
			contentType = Platform.getContentTypeManager()
				.findContentTypeFor(fileName);
			// Either a content-type match on the Prolog file type id or one of the listed
			// extensions is enough; e.g. main.pl matches the .pl suffix even with no content type.
			if (contentType != null &&
				"se.melnenex.sicstus.contentTypeId.prologFile".equals(contentType.getId())) {
				ok = true;
			}
		}

		for (String validFileNameExtensions : this.validFileNameExtensions) {
			if (fileName
					.endsWith(new StringBuilder().append('.')
							.append(validFileNameExtensions)
							.toString()))
			{
				ok = true;
				break;
			}
		}

		if (!ok) {
			setMessage("The file name must end in a valid Prolog extension, e.g .pl or .pro");
			return false;
		}

		return true;
	}

	@Override public void handleEvent(Event event) {
		super.handleEvent(event);
	}


}
