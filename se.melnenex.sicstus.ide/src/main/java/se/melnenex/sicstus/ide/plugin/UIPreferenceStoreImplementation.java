/*
 * Exposes another preference store through a separate final type. Values, defaults, unsaved-change
 * state and listener registrations all live in the wrapped store, and each method passes its
 * arguments straight through and returns the delegate's result unchanged, so this object adds no
 * caching or conversion of its own.
 */
package se.melnenex.sicstus.ide.plugin;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;

/**
 * Preference store that forwards every call to a delegate store.
 */
final class UIPreferenceStoreImplementation implements IPreferenceStore {
  
  /**
   * Set once by the constructor and never replaced, so every call for this object's lifetime
   * reaches the same store.
   */
  private final IPreferenceStore iDelegateStore;
  
  /**
   * The delegate is not checked; a null one fails with NullPointerException only on the first
   * forwarded call.
   */
  public UIPreferenceStoreImplementation(IPreferenceStore delegateStore) {
    iDelegateStore = delegateStore;
  }

  /**
   * Listeners are registered on the delegate itself, so they also hear changes made directly
   * through it.
   */
  public void addPropertyChangeListener(IPropertyChangeListener listener) {
    iDelegateStore.addPropertyChangeListener(listener);
  }

  public boolean contains(String name) {
    return iDelegateStore.contains(name);
  }

  /**
   * Fires to the listeners held by the delegate, which include any added through this wrapper.
   */
  public void firePropertyChangeEvent(String name, Object oldValue,
      Object newValue) {
    iDelegateStore.firePropertyChangeEvent(name, oldValue, newValue);
  }

  public boolean getBoolean(String name) {
    return iDelegateStore.getBoolean(name);
  }

  public boolean getDefaultBoolean(String name) {
    return iDelegateStore.getDefaultBoolean(name);
  }

  public double getDefaultDouble(String name) {
    return iDelegateStore.getDefaultDouble(name);
  }

  public float getDefaultFloat(String name) {
    return iDelegateStore.getDefaultFloat(name);
  }

  public int getDefaultInt(String name) {
    return iDelegateStore.getDefaultInt(name);
  }

  public long getDefaultLong(String name) {
    return iDelegateStore.getDefaultLong(name);
  }

  public String getDefaultString(String name) {
    return iDelegateStore.getDefaultString(name);
  }

  public double getDouble(String name) {
    return iDelegateStore.getDouble(name);
  }

  public float getFloat(String name) {
    return iDelegateStore.getFloat(name);
  }

  public int getInt(String name) {
    return iDelegateStore.getInt(name);
  }

  public long getLong(String name) {
    return iDelegateStore.getLong(name);
  }

  public String getString(String name) {
    return iDelegateStore.getString(name);
  }

  public boolean isDefault(String name) {
    return iDelegateStore.isDefault(name);
  }

  /**
   * Reflects unsaved changes made through either this wrapper or the delegate, since only the
   * delegate holds state.
   */
  public boolean needsSaving() {
    return iDelegateStore.needsSaving();
  }

  /**
   * Per the IPreferenceStore contract this sets a value without firing a property change event,
   * unlike setValue.
   */
  public void putValue(String name, String value) {
    iDelegateStore.putValue(name, value);
  }

  public void removePropertyChangeListener(IPropertyChangeListener listener) {
    iDelegateStore.removePropertyChangeListener(listener);
  }

  /**
   * The setDefault overloads change only defaults in the delegate; a name whose current value
   * equals its default is reported by isDefault.
   */
  public void setDefault(String name, double value) {
    iDelegateStore.setDefault(name, value);
  }

  public void setDefault(String name, float value) {
    iDelegateStore.setDefault(name, value);
  }

  public void setDefault(String name, int value) {
    iDelegateStore.setDefault(name, value);
  }

  public void setDefault(String name, long value) {
    iDelegateStore.setDefault(name, value);
  }

  public void setDefault(String name, String defaultObject) {
    iDelegateStore.setDefault(name, defaultObject);
  }

  public void setDefault(String name, boolean value) {
    iDelegateStore.setDefault(name, value);
  }

  /**
   * Resets the named preference in the delegate to its default value.
   */
  public void setToDefault(String name) {
    iDelegateStore.setToDefault(name);
  }

  /**
   * The setValue overloads write through to the delegate, which fires any change events to its
   * listeners.
   */
  public void setValue(String name, double value) {
    iDelegateStore.setValue(name, value);
  }

  public void setValue(String name, float value) {
    iDelegateStore.setValue(name, value);
  }

  public void setValue(String name, int value) {
    iDelegateStore.setValue(name, value);
  }

  public void setValue(String name, long value) {
    iDelegateStore.setValue(name, value);
  }

  public void setValue(String name, String value) {
    iDelegateStore.setValue(name, value);
  }

  public void setValue(String name, boolean value) {
    iDelegateStore.setValue(name, value);
  }
}
