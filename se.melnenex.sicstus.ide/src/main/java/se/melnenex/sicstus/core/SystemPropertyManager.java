/*
 * Keeps named string properties in memory and mirrors them into the plugin preference store as one
 * XML value. startup loads the stored XML into varMap. setValue validates its input, updates
 * varMap, writes the whole map back, and then notifies listeners. Every access to varMap holds the
 * lock on this object, which getVarMap asserts, and listener notification happens after that lock
 * is released.
 */
package se.melnenex.sicstus.core;

import com.github.krukow.clj_lang.PersistentHashMap;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import se.melnenex.sicstus.utils.Utils;

public class SystemPropertyManager implements ISystemPropertyManager {

    static final String VARIABLE_PREFIX = "se.melnenex.sicstus.systemproperty.";
    private final static String PREF_KEY = "se.melnenex.sicstus.systemProperties";
    private static final String TAG_FILE_SEARCH_PATHS = "se.melnenex.sicstus.systemProperties";
    private static final String TAG_VARIABLE = "property";
    private static final String TAG_NAME = "name";
    private static final String TAG_PATH = "value";
    /**
     * Compares listeners by identity, so adding the same object twice keeps it once, while an
     * equal but distinct object is added again.
     */
    private final ListenerList listeners = new ListenerList(ListenerList.IDENTITY);
    private final IPreferenceStore preferences;
    /**
     * Guarded by the lock on this; reach it only through getVarMap.
     */
    private final Map<String, String> varMap = new HashMap<String, String>();

    public SystemPropertyManager() {
        this.preferences = Plugin.getDefault().getPreferenceStore();
    }

    @Override
    public void addChangeListener(ISystemPropertyChangeListener listener) {
        this.listeners.add(listener);
    }

    private void checkIsValidName(String name) throws CoreException {
        IStatus status = validateName(name);
        if (!status.isOK()) {
            throw new CoreException(status);
        }
    }

    private void checkIsValidValue(String value) throws CoreException {
        IStatus status = validateValue(value);
        if (!status.isOK()) {
            throw new CoreException(status);
        }
    }

    private void fireChangeEvent(final String name, final String value, int type) {
        // Works on the array of listeners taken at this moment, so adds and removes during
        // notification do not change this round.
        final Object[] listenersArray = this.listeners.getListeners();
        if (listenersArray.length == 0) {
            return;
        }
        final SystemPropertyChangeEvent pve = new SystemPropertyChangeEvent(this, name, value, type);
        for(Object listenerObject : listenersArray) {
            final ISystemPropertyChangeListener listener = (ISystemPropertyChangeListener) listenerObject;
            // Each listener runs through SafeRunner, so one that throws does not stop the rest
            // from being notified; handleException adds no handling of its own.
            SafeRunner.run(new ISafeRunnable() {
                public void handleException(Throwable exception) {
                }

                @Override
                public void run() throws Exception {
                    listener.systemPropertyChanged(pve);
                }
            });
         }
    }

    @Override
    public String[] getSystemPropertyNames() {
        String[] names;
        synchronized(this) {
            Map<String, String> map = getVarMap();
            // The names are copied into a new array under the lock, so the caller can keep using
            // it while other threads change the map.
            names = map.keySet().toArray(new String[map.keySet().size()]);
        }
        return names;
    }

    @Override
    public PersistentHashMap<String, String> getSystemProperties() {
        PersistentHashMap<String, String> map;
        synchronized(this) {
            // Builds an immutable snapshot under the lock; later setValue calls do not change the
            // returned map.
            map = PersistentHashMap.create(getVarMap());
        }
        return map;
    }

    /**
     * Each property element with a name attribute and at least one non-empty value child gives one
     * entry, taken from the first such value. Elements without a name are skipped. A parse failure
     * in createReadRoot is logged and yields an empty map.
     */
    private Map<String, String> getPathCollection() {
        Map<String, String> map = new HashMap<String, String>();
        String rawValue = this.preferences.getString(PREF_KEY);
        if (rawValue != null && rawValue.length() > 0) {
            try {
                XMLMemento memento = XMLMemento.createReadRoot(new StringReader(rawValue));
                IMemento[] children = memento.getChildren(TAG_VARIABLE);
                List<String> paths = new ArrayList<String>();
                for(IMemento child : children) {
                    // The list is reused for every element, so it must be cleared before
                    // collecting this element's values.
                    paths.clear();
                    String name = child.getString(TAG_NAME);
                    if (name != null) {
                        for(IMemento pathNode : child.getChildren(TAG_PATH)) {
                            String path = pathNode.getTextData();
                            if (path != null && path.length() > 0) {
                                paths.add(path);
                            } else {
                                assert Utils.tellme();
                            }
                        }
                        assert Utils.expect(paths.size() == 1);
                        if (paths.size() > 0) {
                            map.put(name, paths.get(0));
                        }
                    } else {
                        assert Utils.tellme();
                    }
                }
            } catch (WorkbenchException e) {
                PluginLog.logError(e);
            }
        }
        return map;
    }

    private void storeValues(Map<String, String> map) {
        // The XML replaces the whole stored value each time, so the map passed in must hold every
        // property.
        XMLMemento memento = createMemento(map);
        if (memento != null) {
            Writer writer = new StringWriter();
            try {
                memento.save(writer);
                writer.close();
                this.preferences.setValue(PREF_KEY, writer.toString());
            } catch (IOException e) {
                PluginLog.logError(e);
            }
        }
    }

    private XMLMemento createMemento(Map<String, String> map)
    {
        XMLMemento root = XMLMemento.createWriteRoot(TAG_FILE_SEARCH_PATHS);
        IMemento parent = root;
        for ( Map.Entry<String, String> e : map.entrySet())
        {
            String variable = e.getKey();
            String value = e.getValue();
            if (value == null)
            {
                continue;
            }
            // Entries containing characters that XML cannot hold are left out of the stored XML
            // but stay in varMap, so they are gone after the next startup.
            if ( ! isValidXMLText(variable) || ! isValidXMLText(value)) {
                continue;
            }
            IMemento child = parent.createChild(TAG_VARIABLE);
            child.putString(TAG_NAME, variable);
            IMemento valueChild = child.createChild(TAG_PATH);
            valueChild.putTextData(value);
        }
        return root;
     }

    /**
     * Scans by code point. Tab, LF and CR are allowed; other characters below 0x20, U+FFFE, U+FFFF
     * and surrogates are not. codePointAt joins a valid surrogate pair into one code point above
     * 0xFFFF, so only unpaired surrogates fall in the rejected range. Example: U+1F600 takes two
     * chars, so i advances by 2.
     */
    private boolean isValidXMLText(String s)
    {
        for (int i = 0; i < s.length(); ) {
            int c = s.codePointAt(i);
            switch (c) {
                case '\t':
                case '\n':
                case '\r':
                    break;
                default:
                    if (c < 0x20) {
                        return false;
                    } else if ((0xD800 <= c) && (c <= 0xDFFF)) {
                        return false;
                    } else if ((0xFFFE <= c) && (c <= 0xFFFF)) {
                        return false;
                    }
            }
            i += Character.charCount(c);
        }
        return true;
    }

    @Override
    public String getValue(String varName) {
        assert Utils.invariant(varName != null);
        assert varName != null;
        // The lock is reentrant, so setValue can call this while it already holds the lock.
        synchronized(this) {
            return getVarMap().get(varName);
        }
    }

    @Override
    public boolean isDefined(String varName) {
        if (varName == null) {
            return false;
        }
        if (getValue(varName) != null) {
            return true;
        }
        return false;
    }

    @Override
    public void removeChangeListener(ISystemPropertyChangeListener listener) {
        this.listeners.remove(listener);
    }

    @Override
    public void setValue(String varName, String newValue) throws CoreException {
        // Validation happens before the lock is taken. A null newValue passes and means remove,
        // while an empty value is rejected with a CoreException.
        checkIsValidName(varName);
        checkIsValidValue(newValue);
        int eventType;
        synchronized(this) {
            String currentValue = getValue(varName);
            boolean variableExists = (currentValue != null);
            // Removing an unknown name, or storing a value equal to the current one, stores
            // nothing and fires no event.
            if (!variableExists && newValue == null) {
                return;
            }
            if (variableExists && currentValue.equals(newValue)) {
                return;
            }
            if (newValue == null) {
                getVarMap().remove(varName);
                eventType = 3; // removed
            } else {
                getVarMap().put(varName, newValue);
                eventType = variableExists ? 1 : 2; // changed : added
            }
            // The whole map is written back while still locked, so the stored XML and varMap
            // change together.
            storeValues(getVarMap());
        }
        // Fired after the lock is released, so listeners can call back into this manager; for a
        // removal the event carries null as the value.
        fireChangeEvent(varName, newValue, eventType);
    }

    public void shutdown(IProgressMonitor monitor) {
    }

    /**
     * Reads the preferences outside the lock, then replaces varMap's contents in one locked step,
     * so readers never see a half-loaded map.
     */
    public void startup(IProgressMonitor monitor) {
        Map<String, String> map = getPathCollection();
        synchronized (this) {
            getVarMap().clear();
            getVarMap().putAll(map);
        }
    }

    @Override
    public IStatus validateName(String name) {
        assert Utils.invariant(name != null);
        if (name.length() == 0) {
            return PluginLog.createStatus(IStatus.ERROR, 0, "File search path name is empty", null);
        }
        return Status.OK_STATUS;
    }

    @Override
    public IStatus validateValue(String value) {
        // null is accepted because setValue uses it to remove a property; only the empty string is
        // rejected.
        if ((value != null) && (value.length() == 0)) {
            return PluginLog.createStatus(IStatus.ERROR, 0, "System property value is empty", null);
        }
        return Status.OK_STATUS;
    }

    private Map<String, String> getVarMap() {
        // Callers must already hold the lock on this object; the assert catches a missing lock
        // only when assertions are enabled.
        assert Thread.holdsLock(this);
        assert varMap != null;
        return varMap;
    }
}
