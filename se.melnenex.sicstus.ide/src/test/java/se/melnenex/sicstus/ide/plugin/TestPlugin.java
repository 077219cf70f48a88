package se.melnenex.sicstus.ide.plugin;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;

/** Outside the workbench: the plug-in that the code under test reads, with an in-memory preference store. */
public final class TestPlugin {

	private TestPlugin() {
	}

	/** Installs the plug-in once per JVM; its store, plain and combined, starts empty (the defaults). */
	public static synchronized void install() throws Exception {
		if (Plugin.getDefault(true) != null) {
			return;
		}
		final PreferenceStore store = new PreferenceStore();
		final Plugin plugin = new Plugin() {
			@Override
			public IPreferenceStore getPreferenceStore() {
				return store;
			}

			@Override
			public IPreferenceStore getCombinedPreferenceStore() {
				return store;
			}
		};
		java.lang.reflect.Field field = Plugin.class.getDeclaredField("plugin");
		field.setAccessible(true);
		field.set(null, plugin);
	}
}
