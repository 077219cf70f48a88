package se.melnenex.sicstus.core;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.XMLMemento;

import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.preferences.IVMInstall;
import se.melnenex.sicstus.utils.Utils;

/**
 * Keeps predefined and user-defined search path values in separate maps and serves their
 * concatenation, predefined first, caching merged results only for names that have been read. Only
 * user-defined variables are persisted in the preference store.
 */
public class FileSearchPathVariableManager implements
		IFileSearchPathVariableManager {
	public static final String[] EMPTY_VALUES = new String[] {};
	static final String VARIABLE_PREFIX = "se.melnenex.sicstus.filesearchpath."; //$NON-NLS-1$
	private static final String PREF_KEY = "se.melnenex.sicstus.fileSearchPaths";
	private static final String TAG_FILE_SEARCH_PATHS = "se.melnenex.sicstus.fileSearchPaths";
	private static final String TAG_VARIABLE = "variable";
	// variable
	private static final String TAG_NAME = "name";
	// variable
	private static final String TAG_PATH = "path";
	private static final boolean PREDEFINED = true;
	/**
	 * Do not include previously predefined values
	 */
	private static final boolean EXCLUDE_PREDEFINED = true;
	/**
	 * For getPredefinedValues: If there are no explicitly predefined values,
	 * use default values for initially predefined values
	 */
	private static final boolean INCLUDE_DEFAULT_VALUES = true;
	/**
	 * For getValues: Whether to cache (re-used as caller will exclude the array
	 * from modification, see setPredefinedValues and setValues why)
	 */
	private static final boolean RECORD_ACCESS = true;

	private final ListenerList iVariablesChangeListeners;
	/**
	 * User-defined variables
	 */
	private final Map<String, String[]> iVarMap;
	/**
	 * Keys are names. Values are the predefined values
	 */
	private final Map<String, String[]> iPredefinedVarMap;
	private final Map<String, String[]> iMergedVarMap;
	private final String[] iPredefinedNames;
	private final IPreferenceStore preferences;

	public FileSearchPathVariableManager(final String[] predefinedNames) {
		iVariablesChangeListeners = new ListenerList(ListenerList.IDENTITY);
		iVarMap = new HashMap<>();
		iMergedVarMap = new HashMap<>();
		// Copied so later changes to the caller's array cannot alter the names that startup
		// resets.
		iPredefinedNames = predefinedNames.clone();
		{
			final HashMap<String, String[]> map = new HashMap<>();
			for (String predefined : predefinedNames) {
				map.put(predefined, EMPTY_VALUES); // lazy initialization
			}
			iPredefinedVarMap = map;
		}
		preferences = Plugin.getDefault().getPreferenceStore();
	}

	@Override
	public void addChangeListener(
			final IFileSearchPathVariablesChangeListener listener) {
		iVariablesChangeListeners.add(listener);
	}

	private void checkIsValidName(String name) throws CoreException {
		final IStatus status = validateName(name);
		if (!status.isOK()) {
			throw new CoreException(status);
		}
	}

	private void checkIsValidValue(String[] value) throws CoreException {
		final IStatus status = validateValue(value);
		if (!status.isOK()) {
			throw new CoreException(status);
		}
	}

	private void fireVariablesChangeEvent(
			final FileSearchPathVariableChangeEvent[] events) {
		// Each listener runs inside its own SafeRunner, so one that throws does not stop delivery
		// to the rest.
		for (Object obj : iVariablesChangeListeners.getListeners()) {
			final IFileSearchPathVariablesChangeListener l = ((IFileSearchPathVariablesChangeListener) obj);
			SafeRunner.run(new ISafeRunnable() {
				@Override
				public void handleException(Throwable exception) {
				}

				@Override
				public void run() throws Exception {
					l.pathVariablesChanged(events);
				}
			});
		}
	}

	private FileSearchPathVariableChangeEvent createEvent(
			final String varName, final String[] newValue,
			IFileSearchPathVariableChangeEvent.EventType eventType) {
		return new FileSearchPathVariableChangeEvent(this, varName, newValue,
				eventType);
	}

	@Override
	public String[] getPathVariableNames(boolean excludePredefined) {
		Set<String> names = new HashSet<>();
		// getVarMap asserts the monitor is held, so both map reads happen inside the lock.
		synchronized (this) {
			names.addAll(getVarMap(!PREDEFINED).keySet()); // user defined
			if (!excludePredefined) {
				names.addAll(getVarMap(PREDEFINED).keySet()); // predefined
			}
		}
		return names.toArray(new String[names.size()]);
	}

	/**
	 * Parses XML of the shape written by createMemento. A variable with no name, or with no
	 * non-empty path, is dropped. A parse failure is logged and yields an empty map.
	 */
	private Map<String, String[]> getUserDefinedPathCollectionFromPreferences() {
		Map<String, String[]> map = new HashMap<>();
		String rawValue = preferences.getString(PREF_KEY);
		if (!(rawValue == null || rawValue.length() == 0)) {
			try {
				XMLMemento memento = XMLMemento
						.createReadRoot(new StringReader(rawValue));
				IMemento[] children = memento.getChildren(TAG_VARIABLE);
				List<String> paths = new ArrayList<>();
				for (IMemento c : children) {
					paths.clear();
					String name = c.getString(TAG_NAME);
					if (name != null) {
						for (IMemento pathNode : c.getChildren(TAG_PATH)) {
							String path = pathNode.getTextData();
							if (path != null && path.length() > 0) {
								paths.add(path);
							} else {
								assert Utils.noop();
							}
						}
						if (paths.size() > 0) {
							map.put(name,
									paths.toArray(new String[paths.size()]));
						} else {
							assert Utils.noop();
						}
					} else {
						assert Utils.noop();
					}
				}
			} catch (WorkbenchException e) {
				PluginLog.logError(e);
			}
		}
		return map;
	}

	private void storePaths(Map<String, String[]> map) {
		final XMLMemento memento = createMemento(map);
		if (memento != null) {
			final Writer writer = new StringWriter();
			try {
				memento.save(writer);
				writer.close();
				preferences.setValue(PREF_KEY, writer.toString());
			} catch (IOException e) {
				PluginLog.logError(e);
			}
		}
	}

	/**
	 * Writes one variable element per map entry. Each element has a name attribute and one path
	 * child per value, in array order.
	 */
	private XMLMemento createMemento(Map<String, String[]> map) {
		XMLMemento root = XMLMemento.createWriteRoot(TAG_FILE_SEARCH_PATHS);
		IMemento m = root;
		for (Map.Entry<String, String[]> e : map.entrySet()) {
			final String variable = e.getKey();
			final String[] paths = e.getValue();
			if (paths.length == 0 || !isValidXMLText(variable)) {
				// skip variables without paths or with names that are not
				// valid XML text
				continue;
			}
			final IMemento c = m.createChild(TAG_VARIABLE);
			c.putString(TAG_NAME, variable);
			for (String path : paths) {
				if (!isValidXMLText(path)) {
					break;
				}
				final IMemento pc = c.createChild(TAG_PATH);
				pc.putTextData(path);
			}
		}
		return root;
	}

	/**
	 * Whether every character of the string is allowed in XML text
	 */
	private boolean isValidXMLText(String string) {
		int codePoint;
		// Steps by code point, so a surrogate pair counts as one character, for example U+1F600
		// advances i by 2.
		for (int i = 0; i < string.length(); i += Character
				.charCount(codePoint)) {
			codePoint = string.codePointAt(i);
			if ((codePoint == 0x9) || (codePoint == 0xA)
					|| // quick escape
					(codePoint == 0xD)
					|| // for speed
					((codePoint >= 0x20) && (codePoint <= 0xD7FF))
					|| ((codePoint >= 0xE000) && (codePoint <= 0xFFFD))
					|| ((codePoint >= 0x10000) && (codePoint <= 0x10FFFF))) {
				continue;
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return Conditions and postconditions: result array of Strings (not
	 *         containing Strings being empty) or EMPTY_VALUES if there are no
	 *         values. Warning: Postcondition: User is not allowed to modify
	 *         internal structures of return value. Variable name not being
	 *         checked for valid syntax.
	 */
	@Override
	public String[] getValues(String varName) {
		synchronized (this) {
			// The merged array is cached and shared with every caller, so callers must not modify
			// it.
			return getValues(varName, RECORD_ACCESS);
		}
	}

	/**
	 * The merged value is predefined values followed by user values. With recordAccess false, the
	 * result is computed without being cached.
	 */
	private String[] getValues(String varName, boolean recordAccess) {
		assert Utils.invariant(Thread.holdsLock(this));
		String[] mergedValues = iMergedVarMap.get(varName);
		if (mergedValues != null) {
			return mergedValues;
		}
		{
			final String[] predefinedValues = getPredefinedValues(varName,
					INCLUDE_DEFAULT_VALUES);
			final String[] userValues = getUserValues(varName,
					INCLUDE_DEFAULT_VALUES);
			mergedValues = mergedValues(predefinedValues, userValues);
		}
		if (recordAccess) {
			iMergedVarMap.put(varName, mergedValues);
		}
		return mergedValues;
	}

	private String[] getUserValues(String varName, boolean includeDefaultValues) {
		assert Utils.invariant(Thread.holdsLock(this));
		return getValuesInternal(varName, !PREDEFINED, includeDefaultValues);
	}

	private String[] getPredefinedValues(String varName,
			boolean outIncludeDefaultValues) {
		assert Utils.invariant(Thread.holdsLock(this));
		return getValuesInternal(varName, PREDEFINED,
				outIncludeDefaultValues);
	}

	/**
	 * @return Conditions and postconditions: result array of Strings (not
	 *         containing Strings being empty) or null if there are no values
	 *         <b>and</b> includeDefaultValues is <b>false</b>. Warning:
	 *         postcondition: User is not allowed to modify internal structures
	 *         of return value. Variable name not being checked for valid
	 *         syntax.
	 */
	private String[] getValuesInternal(String varName, boolean predefined,
			boolean includeDefaultValues) {
		assert Utils.invariant(Thread.holdsLock(this));
		String[] result = getVarMap(predefined).get(varName);
		if (result == null && includeDefaultValues) {
			String[] defaultValues;
			if (predefined) {
				if (!isPredefined(varName)) {
					defaultValues = null;
				} else {
					// The library variable defaults to the absolute library directory of the
					// verified default VM. Without such a VM or directory it defaults to no paths.
					if ("library".equals(varName)) {
						final IVMInstall defaultVM = Plugin.getDefault()
								.getVerifiedDefaultVM();
						String libraryPath;
						if (defaultVM != null) {
							final File libraryFile = defaultVM.getLibraryDir();
							libraryPath = libraryFile != null ? libraryFile
									.getAbsolutePath() : null;
						} else {
							libraryPath = null;
						}
						if (libraryPath == null) {
							defaultValues = EMPTY_VALUES;
						} else {
							defaultValues = new String[] { libraryPath };
						}
					} else {
						defaultValues = EMPTY_VALUES;
					}
				}
			} else {
				defaultValues = null;
			}
			// An entry already present here wins over the computed defaults. Otherwise the
			// defaults are stored, so later reads skip this computation.
			final Map<String, String[]> varMap = getVarMap(predefined);
			final String[] tmp = varMap.get(varName);
			if (tmp != null) {
				assert Utils.tellme(); // Unexpected situation!
				result = tmp;
			} else {
				if (defaultValues != null) {
					varMap.put(varName, defaultValues);
				}
				result = defaultValues;
			}
		}
		return result;
	}

	/**
	 * Internal name OK.
	 */
	private boolean isPredefined(String varName) {
		synchronized (this) {
			return getVarMap(PREDEFINED).containsKey(varName);
		}
	}

	@Override
	public void removeChangeListener(
			final IFileSearchPathVariablesChangeListener listener) {
		iVariablesChangeListeners.remove(listener);
	}

	@Override
	public void setPredefinedValues(final Map<String, String[]> changes)
			throws CoreException {
		setValues(changes, PREDEFINED);
	}

	@Override
	public void setValues(final Map<String, String[]> changes)
			throws CoreException {
		setValues(changes, !PREDEFINED);
	}

	private void setValues(final Map<String, String[]> changes,
			final boolean predefined) throws CoreException {
		// Every entry is validated before any change is applied, so one invalid entry leaves all
		// maps untouched.
		checkIsValid(changes);
		final List<FileSearchPathVariableChangeEvent> events = new ArrayList<>(
				changes.size());
		synchronized (this) {
			for (Map.Entry<String, String[]> e : changes.entrySet()) {
				final String varName = e.getKey();
				final String[] newValue = e.getValue();
				if (newValue == null) {
					assert Utils.invariant(!predefined); // We treat
															// null
															// values
															// differently
															// here.
				}
				final IFileSearchPathVariableChangeEvent.EventType eventType = setValueInternal(
						varName, newValue, predefined);
				if (eventType != null) {
					events.add(createEvent(varName, newValue, eventType));
				}
			}
			// Saved on any change: a variable no one has read yet gives no event but must be kept.
			if (!changes.isEmpty()) {
				if (!predefined) {
					// Save only non-predefined variables
					storePaths(getVarMap(!PREDEFINED));
				}
			} else {
				assert Utils.noop();
			}
		}
		// Listeners are notified only after the lock is released, so their code never runs while
		// this manager's monitor is held.
		if (!events.isEmpty()) {
			fireVariablesChangeEvent(events
					.toArray(new FileSearchPathVariableChangeEvent[events
							.size()]));
		}
	}

	/**
	 * Checks new values too. Throws exception if not valid
	 */
	private void checkIsValid(final Map<String, String[]> changes)
			throws CoreException {
		for (Map.Entry<String, String[]> e : changes.entrySet()) {
			final String varName = e.getKey();
			final String[] newValue = e.getValue();
			checkIsValidName(varName);
			checkIsValidValue(newValue);
		}
	}

	/**
	 * Returns
	 * <ul>
	 * <li><b>null</b> if there will be <b>no</b> change of merged value.</li>
	 * <li><i>IFileSearchPathVariablesChangeEvent.VARIABLE_CREATED</i>,
	 * <i>IFileSearchPathVariablesChangeEvent.VARIABLE_CHANGED</i> or
	 * <i>VARIABLE_DELETED</i> otherwise.</li>
	 * </ul>
	 */
	private IFileSearchPathVariableChangeEvent.EventType setValueInternal(
			final String varName, String[] newValue, boolean predefined)
			throws CoreException
	{
		// A null or empty array means the variable is removed.
		final boolean remove = newValue == null || newValue.length == 0;
		checkIsValidName(varName);
		if (predefined) {
			assert Utils.expect(isPredefined(varName));
		}
		if (!remove) {
			assert Utils.invariant(newValue != null);
			checkIsValidValue(newValue);
		}
		assert Thread.holdsLock(this);
		final String[] currentMergedValue;
		final String[] newMergedValue;
		final String[] newPredefinedValues;
		final String[] newUserValues;
		{
			// The old merged value is read without caching it, so computing it does not by itself
			// mark the name as read.
			currentMergedValue = getValues(varName, !RECORD_ACCESS);
			newPredefinedValues = predefined ? newValue : getValuesInternal(
					varName, PREDEFINED, INCLUDE_DEFAULT_VALUES);
			newUserValues = predefined ? getValuesInternal(varName,
					!PREDEFINED, INCLUDE_DEFAULT_VALUES) : newValue;
			newMergedValue = mergedValues(newPredefinedValues, newUserValues);
		}
		// update cache of merged value if appropriate
		// Proposition of invariance of merged value:
		// What is asked for before change has to be valid
		// after change
		final boolean isAsked;
		{
			// Only names already in the merge cache are refreshed. Names never read keep no cached
			// value and produce no event.
			if (iMergedVarMap.containsKey(varName)) {
				isAsked = true;
				iMergedVarMap.put(varName, newMergedValue);
			} else {
				isAsked = false;
			}
		}
		final IFileSearchPathVariableChangeEvent.EventType eventType;
		if (remove) {
			if (predefined) {
				assert Utils.invariant(false) : "Cannot remove a predefined variable";
				if (isPredefined(varName)) {
					getVarMap(PREDEFINED).put(varName, EMPTY_VALUES);
					eventType = IFileSearchPathVariableChangeEvent.VARIABLE_DELETED;
				} else {
					eventType = null;
				}
			} else {
				getVarMap(!PREDEFINED).remove(varName);
				eventType = IFileSearchPathVariableChangeEvent.VARIABLE_DELETED;
			}
		} else {
			assert Utils.invariant(newValue != null && newValue.length > 0);
			// The stored array is a copy, so the caller can reuse its own array without changing
			// this manager's state.
			getVarMap(predefined).put(varName, newValue.clone()); // don't risk
																	// passed
																	// array
																	// modifiction
																	// by
																	// caller
			eventType = (currentMergedValue == null || currentMergedValue.length == 0) ? IFileSearchPathVariableChangeEvent.VARIABLE_CREATED
					: IFileSearchPathVariableChangeEvent.VARIABLE_CHANGED;
		}
		if (!isAsked) {
			// there will be no change in merged value
			return null;
		} else {
			// A cached name whose merged value is unchanged, for example after re-setting
			// identical paths, yields no event.
			if (Arrays.deepEquals(newMergedValue, currentMergedValue)) {
				// isAsked: there still migth not be any change in merged value
				return null;
			} else {
				// definitively a change in merged value
				return eventType;
			}
		}
	}

	/**
	 * Concatenation example: {"/a"} and {"/b","/c"} give {"/a","/b","/c"}.
	 */
	private String[] mergedValues(String[] predefinedValues, String[] userValues) {
		return concatenate(predefinedValues, userValues);
	}

	/**
	 * Any of arguments array postconditions: <b>null</b> or an array of
	 * non-empty Strings. At least one non-null param. invariant: No side
	 * effects/changes of arguments
	 */
	private String[] concatenate(String[] values1, String[] values2) {
		// At least one is non-null
		String[] concatenated;
		// When one side is null or empty the other array is returned as is, so the result may be a
		// stored array itself.
		if (values1 == null) {
			concatenated = values2;
		} else if (values2 == null) {
			concatenated = values1;
		}
		// We know values1 and values2 are non-null
		else if (values1.length == 0) {
			concatenated = values2;
		} else if (values2.length == 0) {
			concatenated = values1;
		} else {
			concatenated = new String[values1.length + values2.length];
			System.arraycopy(values1, 0, concatenated, 0, values1.length);
			System.arraycopy(values2, 0, concatenated, values1.length,
					values2.length);
		}
		return concatenated;
	}

	/**
	 * No implementation. May be overridden.
	 */
	public void shutdown(IProgressMonitor monitor) {
	}

	/**
	 * Reloads user variables from preferences. It resets each predefined entry to null so its
	 * defaults are recomputed on first read, and empties the merge cache so no stale merge
	 * survives.
	 */
	public void startup(IProgressMonitor monitor) {
		// CONSIDER: progress monitor support
		final Map<String, String[]> pathCollection = getUserDefinedPathCollectionFromPreferences();
		synchronized (this) {
			final Map<String, String[]> userMap = getVarMap(!PREDEFINED);
			assert Utils.expect(userMap.isEmpty());
			userMap.clear();
			userMap.putAll(pathCollection);
			final Map<String, String[]> predefinedMap = getVarMap(PREDEFINED);
			assert Utils.expect(predefinedMap.keySet().equals(
					new HashSet<>(Arrays.asList(iPredefinedNames))));
			predefinedMap.clear();
			for (String predefined : iPredefinedNames) {
				predefinedMap.put(predefined, null); // lazy initialization
			}
			assert Utils.expect(iMergedVarMap.isEmpty());
			iMergedVarMap.clear();
		}
	}

	@Override
	public IStatus validateName(final String name) {
		if (name.length() == 0) {
			return PluginLog.createStatus(IStatus.ERROR, 0,
					"File search path name is empty", null);
		} else {
			return Status.OK_STATUS;
		}
	}

	/**
	 * @param value may be <b>null</b>
	 * @see se.melnenex.sicstus.core.IFileSearchPathVariableManager#validateValue(java.lang.String[])
	 */
	@Override
	public IStatus validateValue(String[] value) {
		if (value != null) {
			for (String v : value) {
				assert v != null; // Unexpected!
				if (v.length() == 0) {
					return PluginLog.createStatus(IStatus.ERROR, 0,
							"File search path is empty",
							null);
				}
			}
		}
		return Status.OK_STATUS;
	}

	private Map<String, String[]> getVarMap(boolean predefined) {
		assert Thread.holdsLock(this);
		return predefined ? iPredefinedVarMap : iVarMap;
	}

	/**
	 * Returns a copy of the map, so callers cannot change manager state through it. The arrays
	 * inside are shared, not copied.
	 */
	public HashMap<String, String[]> getPathVariables(boolean predefined) {
		synchronized (this) {
			final Map<String, String[]> source = predefined ? iPredefinedVarMap
					: iVarMap;
			return new HashMap<>(source);
		}
	}

}
