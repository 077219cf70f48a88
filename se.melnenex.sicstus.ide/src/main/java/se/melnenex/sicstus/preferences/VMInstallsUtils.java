/*
 * Builds, stores and checks the list of SICStus Prolog installations. getEffectiveVMInstalls
 * merges an explicit path preference, a list saved as XML in the preference store, and discovered
 * candidates into one VMInstalls with a chosen default. parseString and createList convert that
 * list to and from the XML format. verifyVMInstalls runs makeUsable, looksUsable and verify over
 * candidates to find a usable default and may save it back. The startup job in InitialInstallSetup
 * ties these together and posts a prompt to the UI thread that can open the path preference page.
 * The plugin's preference store and its verified-VMs field are the shared state.
 */
package se.melnenex.sicstus.preferences;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.XMLMemento;
import org.eclipse.ui.dialogs.PreferencesUtil;

import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.launching.PrologProcessUtils;
import se.melnenex.sicstus.utils.Utils;

public final class VMInstallsUtils {

	/**
	 * Named constants passed by position to the VMInstall constructor, so trusted and verified
	 * flags and the unknown name, library dir and version read clearly at call sites.
	 */
	public static final boolean	TRUSTED		= true;
	public static final IVersion	UNKNOWN_VERSION	= null;
	public static final boolean	UNTRUSTED	= false;
	public static final boolean	VERIFIED	= true;
	public static final boolean	UNVERIFIED	= false;

	public static final String	UNKNOWN_NAME		= null;
	public static final File	UNKNOWN_LIBRARY_DIR	= null;
	
	private VMInstallsUtils() {}

	
	/**
	 * Stores the list on the plugin instance; the initial setup job calls this before saving the
	 * same list to preferences.
	 */
	static void setVerifiedVMs(VMInstalls updatedVMs) {
		Plugin.getDefault().setVerifiedVMs(updatedVMs);
	}
	
	public static VMInstalls getEffectiveVMInstalls() {
		return getEffectiveVMInstalls("P_SICSTUS_PATH",
		                              "P_SICSTUS_INSTALLS",
		                              Plugin.getDefault().getPreferenceStore());
	}

	/**
	 * Order of the result: saved entries in saved order, then the explicit path at index 0 if no
	 * saved entry matched it, then discovered candidates whose absolute path is not yet listed.
	 * The explicit path wins as default over the saved default. Example: saved [A (default), B],
	 * explicit C, discovered [B, D] gives [C, A, B, D] with default C. A null pathPreferenceName
	 * means there is no explicit path.
	 */
	public static VMInstalls getEffectiveVMInstalls(final String pathPreferenceName,
			final String installsPreferenceName,
			final IPreferenceStore preferenceStore) {
		String explicitPath = pathPreferenceName != null ? preferenceStore.getString(pathPreferenceName) : "";
		// An empty preference means no explicit path; the null then never matches in equals below.
		if (explicitPath.isEmpty()) explicitPath = null;
		final String s = preferenceStore.getString(installsPreferenceName);
		final List<IVMInstall> unverifiedDefaults = getUnverifiedDefault();
		final VMInstalls savedInstalls = parseString(s);
		Set<String> seen = new HashSet<String>();
		List<IVMInstall> allInstalls = new ArrayList<IVMInstall>();
		String explicitAbsolutePath = explicitPath != null ? new File(explicitPath).getAbsolutePath() : null;
		IVMInstall defaultVM = null;
		boolean foundExplicit = false;
		for (IVMInstall i : savedInstalls.getVMInstalls()) {
			String absolutePath = i.getInstallLocation().getAbsolutePath();
			if (absolutePath.equals(explicitAbsolutePath)) {
				foundExplicit = true;
				// A saved entry at the explicit path is forced verified and trusted and becomes
				// the default.
				i = i.withVerified(true).withTrusted(true);
				assert Utils.expect(defaultVM == null);
				if (defaultVM == null) defaultVM = i;
			}
			allInstalls.add(i);
			seen.add(absolutePath);
		}
		// No saved entry matched: add a new trusted, verified entry with unknown name, library dir
		// and version at the front, and make it the default.
		if (!foundExplicit && explicitAbsolutePath != null) {
			IVMInstall i = new VMInstall(UNKNOWN_NAME, new File(explicitAbsolutePath), UNKNOWN_LIBRARY_DIR,
					UNKNOWN_VERSION, TRUSTED, VERIFIED);
			allInstalls.add(0, i);
			seen.add(i.getInstallLocation().getAbsolutePath());
			defaultVM = i;
		}
		// Saved entries take precedence over discovered ones at the same path, so their flags,
		// version and library dir are kept.
		for (IVMInstall i : unverifiedDefaults) {
			if (seen.contains(i.getInstallLocation().getAbsolutePath())) continue;
			allInstalls.add(i);
		}
		// Fall back to the entry flagged default in the saved XML, which may itself be null.
		if (defaultVM == null) defaultVM = savedInstalls.getDefaultVM();
		VMInstalls effectiveVMInstalls = new VMInstalls(allInstalls, defaultVM);
		return effectiveVMInstalls;
	}

	public static List<IVMInstall> getUnverifiedDefault() {
		return PrologProcessUtils.findSICStusCandidates();
	}

	/**
	 * Element and attribute keys of the saved XML; parseString and createList must use the same
	 * keys for data to survive a round trip.
	 */
	static final String MEMENTO_VMINSTALLS = "vmInstalls";
	static final String MEMENTO_VMINSTALL = "vmInstall";
	static final String MEMENTO_VMINSTALL_NAME = "name";
	static final String MEMENTO_VMINSTALL_LOCATION = "location";
	static final String MEMENTO_VMINSTALL_LIBRARY = "library";
	static final String MEMENTO_VMINSTALL_DEFAULT = "default";
	static final String MEMENTO_VMINSTALL_VERIFIED = "verified";
	static final String MEMENTO_VMINSTALL_TRUSTED = "trusted";
	static final String MEMENTO_VMINSTALL_VERSION = "version";
	static final String MEMENTO_VERSION_MAJOR = "major";
	static final String MEMENTO_VERSION_MINOR = "minor";
	static final String MEMENTO_VERSION_REVISION = "revision";
	static final String MEMENTO_VERSION_BETA = "beta";

	/**
	 * data must be non-null; an empty string gives an empty list with a null default. Missing
	 * trusted or verified attributes read as false, and a library dir is kept only when absolute.
	 */
	public static VMInstalls parseString(String data) {
		ArrayList<IVMInstall> vms = new ArrayList<IVMInstall>();
		IVMInstall defaultVM = null;
		if (!data.isEmpty()) {
			try {
				// A parse failure throws here, before any entry is added, so the result is an
				// empty list and the error is logged.
				XMLMemento memento = XMLMemento.createReadRoot(new StringReader(data));
				for (IMemento elementMem : memento.getChildren(MEMENTO_VMINSTALL)) {
					String name = elementMem.getString(MEMENTO_VMINSTALL_NAME);
					String location = elementMem.getString(MEMENTO_VMINSTALL_LOCATION);
					String libraryDir = elementMem.getString(MEMENTO_VMINSTALL_LIBRARY);
					File libraryDirFile = libraryDir != null ? new File(libraryDir) : null;
					Boolean isDefaultVM = elementMem.getBoolean(MEMENTO_VMINSTALL_DEFAULT);
					Boolean isVerified = elementMem.getBoolean(MEMENTO_VMINSTALL_VERIFIED);
					Boolean isTrusted = elementMem.getBoolean(MEMENTO_VMINSTALL_TRUSTED);
					IVersion version = null;
					{
						IMemento versionMemento = elementMem.getChild(MEMENTO_VMINSTALL_VERSION);
						if (versionMemento != null) {
							Integer major = versionMemento.getInteger(MEMENTO_VERSION_MAJOR);
							Integer minor = versionMemento.getInteger(MEMENTO_VERSION_MINOR);
							Integer revision = versionMemento.getInteger(MEMENTO_VERSION_REVISION);
							Integer beta = versionMemento.getInteger(MEMENTO_VERSION_BETA);
							// A version needs major, minor and revision; a missing beta reads as
							// 0, so major 4, minor 3, revision 2 without beta gives Version(4, 3,
							// 2, 0).
							if (major != null && minor != null && revision != null) {
								version = new Version(major, minor, revision,
										beta != null ? beta.intValue() : 0);
							}
						}
					}
					// Entries with no location or a relative location are dropped, along with the
					// version and flags read above.
					if (location == null) continue;
					File locationFile = new File(location);
					assert Utils.expect(locationFile.isAbsolute());
					if (!locationFile.isAbsolute()) continue;
					final VMInstall vmInstall = new VMInstall(name,
							locationFile,
							libraryDirFile != null && libraryDirFile.isAbsolute() ? libraryDirFile : null,
							version,
							isTrusted != null && isTrusted,
							isVerified != null && isVerified);
					vms.add(vmInstall);
					// If several entries carry default=true, the last one read becomes the
					// default.
					if (isDefaultVM!=null && isDefaultVM) {
						assert Utils.expect(defaultVM == null);
						defaultVM = vmInstall;
					}
				}
			} catch (WorkbenchException e) {
				PluginLog.logError(e);
			}
		}
		return new VMInstalls(vms, defaultVM);
	}


	/**
	 * Delegates to Version.decreasingVersionCompare on the two installs' versions, which may be
	 * null.
	 */
	public static final Comparator<IVMInstall> DECREASING_VERSION_COMPARATOR = new Comparator<IVMInstall>() {
		@Override
		public int compare(final IVMInstall i1, final IVMInstall i2) {
			return Version.decreasingVersionCompare(i1.getVersion(), i2.getVersion());
		}
	};

	/**
	 * Negates the decreasing comparison to reverse the order.
	 */
	public static final Comparator<IVMInstall> INCREASING_VERSION_COMPARATOR = new Comparator<IVMInstall>() {
		@Override
		public int compare(final IVMInstall i1, final IVMInstall i2) {
			return -Version.decreasingVersionCompare(i1.getVersion(), i2.getVersion());
		}
	};

	/**
	 * Produces the XML read by parseString; returns null when the array is null or writing fails.
	 */
	public static String createList(VMInstalls vmInstalls) {
		return createList(vmInstalls.getVMInstalls(), vmInstalls.getDefaultVM());
	}

	private static String createList(IVMInstall[] vmInstalls, IVMInstall defaultVM) {
		String data = null;
		if (vmInstalls != null) {
			ArrayList<IVMInstall> sortedVMS = new ArrayList<IVMInstall>();
			Collections.addAll(sortedVMS, vmInstalls);
			assert defaultVM == null || Utils.expect(sortedVMS.contains(defaultVM));

			// Entries are written in VMINSTALL_COMPARATOR order, not array order, so parseString
			// returns them in that order.
			Collections.sort(sortedVMS, VMInstallComparator.VMINSTALL_COMPARATOR);

			XMLMemento rootMemento = XMLMemento.createWriteRoot(MEMENTO_VMINSTALLS);
			for (IVMInstall vmInstall : sortedVMS) {
				assert Utils.invariant(vmInstall != null);
				IMemento elementMem = rootMemento.createChild(MEMENTO_VMINSTALL);
				elementMem.putString(MEMENTO_VMINSTALL_NAME, vmInstall.getName());
				elementMem.putString(MEMENTO_VMINSTALL_LOCATION, vmInstall.getInstallLocation().getAbsolutePath());
				File libraryDir = vmInstall.getLibraryDir();
				if (libraryDir != null) {
					elementMem.putString(MEMENTO_VMINSTALL_LIBRARY, libraryDir.getAbsolutePath());
				}
				// Only true flags are written; parseString reads an absent flag as false, so false
				// values still round-trip.
				if (vmInstall.isTrusted()) elementMem.putBoolean(MEMENTO_VMINSTALL_TRUSTED, true);
				if (vmInstall.isVerified()) elementMem.putBoolean(MEMENTO_VMINSTALL_VERIFIED, true);
				{
					IVersion version = vmInstall.getVersion();
					if (version != null) {
						IMemento versionMemento = elementMem.createChild(MEMENTO_VMINSTALL_VERSION);
						versionMemento.putInteger(MEMENTO_VERSION_MAJOR, version.getMajor());
						versionMemento.putInteger(MEMENTO_VERSION_MINOR, version.getMinor());
						versionMemento.putInteger(MEMENTO_VERSION_REVISION, version.getRevision());
						// Beta is written only for beta versions, matching parseString's default
						// of 0 when absent.
						if (version.isBeta()) versionMemento.putInteger(MEMENTO_VERSION_BETA, version.getBeta());
					}
				}
				// The default is matched by identity, so defaultVM must be the very object in the
				// array to be flagged.
				if (defaultVM == vmInstall) {
					elementMem.putBoolean(MEMENTO_VMINSTALL_DEFAULT, true);
				}
			}
			StringWriter writer = new StringWriter();
			try {
				rootMemento.save(writer);
				data = writer.toString();
			} catch (IOException e) {
				PluginLog.logError(e);
			}
		}
		return data;
	}



	/**
	 * pathConfigured only chooses the dialog title; on a yes answer the SICStus path preference
	 * page opens in a dialog parented on shell.
	 */
	public static void askToConfigureSICStusPath(boolean pathConfigured, Shell shell) {
		String message = "Do you want to configure the path to SICStus Prolog now?";
		String title;
		if (!pathConfigured) { /* No path configured at all on the system. */
			title = "SICStus Prolog Path Not Configured";
		} else { /* Path is configured but something is wrong */
			title = "Could not launch SICStus Prolog";
		}

		// askToConfigure returns TRUE only for yes and FALSE for every other outcome, including a
		// suppressed prompt.
		Boolean ok = askToConfigure(shell, message, title);
		if (Boolean.TRUE.equals(ok)) {
			String prefPageID = "se.melnenex.sicstus.preferences.SICStusPathPreferencePage";
			String[] preferencePageIds = new String[] { prefPageID };
			boolean all = true;
			PreferencesUtil
			        .createPreferenceDialogOn(shell, preferencePageIds[0], null, null).open();
		} // else: no

	}


	// TODO: Refactor all that askToConfigure stuff into its own file.
	private static Boolean askToConfigure(Shell shell, String message,
	        String title) {
		// The answer is collapsed to TRUE or FALSE, so a null result from the prompt counts as no.
		boolean foo = false;
		if (foo)
			return Boolean.TRUE.equals(askToConfigure1(shell, message, title));
		else
			return Boolean.TRUE.equals(askToConfigure2(shell, message, title));
	}

	/**
	 * Question dialog with no remember option, requested as a sheet through SWT.SHEET.
	 */
	private static Boolean askToConfigure1(Shell shell,
	        String message, String title) {
		boolean ok = MessageDialog.open(MessageDialog.QUESTION_WITH_CANCEL, shell, title,
		        message, SWT.SHEET);
		return ok;
	}

	/**
	 * Uses the P_ASK_TO_CONFIGURE_BROKEN_SICSTUS preference as the flag that controls whether the
	 * prompt appears.
	 */
	private static Boolean askToConfigure2(Shell shell, String message,
	        String title) {
		return promptToLaunch(shell,
		        "P_ASK_TO_CONFIGURE_BROKEN_SICSTUS", message,
		        title);
	}

	/**
	 * Must run on the UI thread. Returns null without a dialog when the preference is false, null
	 * on cancel or close, TRUE for yes and FALSE for no. With the toggle ticked, no stores false
	 * so later calls return null silently, while yes stores true and keeps the prompt.
	 */
	private static Boolean promptToLaunch(Shell shell,
	        String booleanShouldPromptPrefKey, String message, String title) {
		assert Utils.invariant(Display.getCurrent() != null);
		IPreferenceStore store = Plugin.getDefault().getPreferenceStore();
		boolean doPrompt = store.getBoolean(booleanShouldPromptPrefKey);
		if (!doPrompt)
			return null;
		MessageDialogWithToggle dialog = MessageDialogWithToggle
		        .openYesNoCancelQuestion(shell, title, message,
		                "Remember my decision", false, null, null);

		// The dialog is modal, so the return code and toggle are read after the user has closed
		// it.
		int result = dialog.getReturnCode();
		boolean rememberDecision = dialog.getToggleState();

		// SWT.DEFAULT: the dialog was closed without pressing a button
		if (result != IDialogConstants.CANCEL_ID
		        && result != SWT.DEFAULT) {
			if (rememberDecision) {
				boolean yesPressed = dialog.getReturnCode() == IDialogConstants.YES_ID;
				boolean noPressed = dialog.getReturnCode() == IDialogConstants.NO_ID;
				assert Utils.expect(yesPressed ^ noPressed);
				if (noPressed) {
					store.setValue(booleanShouldPromptPrefKey, false);
				} else if (yesPressed) {
					store.setValue(booleanShouldPromptPrefKey, true);
				}
			}
			// Example: yes with the toggle ticked stores true and returns TRUE; no without the
			// toggle stores nothing and returns FALSE.
			return dialog.getReturnCode() == IDialogConstants.YES_ID;
		}
		return null;
	}


	/**
	 * Same flow as the boolean overload; a null default selects the not-configured title.
	 * InitialSetupPromptRunnable calls this on the UI thread.
	 */
	public static void askToConfigureSICStusPath(IVMInstall defaultVM, Shell shell) {
		String message = "Do you want to configure the path to SICStus Prolog now?";
		String title;
		if (defaultVM==null) { /* No path configured at all on the system. */
			title = "SICStus Prolog Path Not Configured";
		} else { /* Path is configured but something is wrong */
			title = "Could not launch SICStus Prolog";
		}

		boolean ok = askToConfigure(shell, message, title);
		if (ok) {
			String prefPageID = "se.melnenex.sicstus.preferences.SICStusPathPreferencePage";
			String[] preferencePageIds = new String[] { prefPageID };
			boolean all = true;
			PreferencesUtil
			.createPreferenceDialogOn(shell, preferencePageIds[0], null, null).open();
		} // else: no

	}


	public static final class InitialInstallSetup {
		
		private static Job INITIAL_SETUP_JOB
		 = new Job("Determine Prolog Install Location") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				// Only when there is no effective default and verification found one are the
				// verified installs stored and saved; the list is then re-read so the saved
				// default is picked up. If there is still no default, the prompt is posted to the
				// display thread, because dialogs need it; the runnable is created inside that
				// check and therefore gets null.
				SubMonitor sm = SubMonitor.convert(monitor, 10);
				try {
					VMInstalls effectiveVMInstalls = getEffectiveVMInstalls();
					IVMInstall defaultVM = effectiveVMInstalls.getDefaultVM();
					// verifyVMInstalls re-reads the effective installs itself, may save an updated
					// default, and gets 9 of the 10 progress ticks.
					VMInstalls verifiedInstalls = verifyVMInstalls(sm.newChild(9));
					if (defaultVM==null && verifiedInstalls.getDefaultVM() != null) {
						VMInstallsUtils.setVerifiedVMs(verifiedInstalls);
						Plugin.getDefault().saveVMsToPreferences(verifiedInstalls);
						// refresh
						effectiveVMInstalls = getEffectiveVMInstalls();
						defaultVM = effectiveVMInstalls.getDefaultVM();
					}
					if (defaultVM==null) {
						Display display = PlatformUI.getWorkbench().getDisplay();
						Runnable runnable = new InitialSetupPromptRunnable(defaultVM);
						display.asyncExec(runnable);
					}

					return Status.OK_STATUS;
				} finally {
					if (monitor != null) monitor.done();
				}
			}
		};


		public static void scheduleInitialInstallSetup() {
			INITIAL_SETUP_JOB.schedule();
		}
	}

	public static class VMManager_WIP {
		public interface IVMAvailableCallback {
			void run(SubMonitor sm);
		}

		/**
		 * Lock for cQueue; a new String instance, so it is not the interned literal that other
		 * code could also lock on.
		 */
		static final Object cQueueLock	= new String("queue lock");
		static final ArrayDeque<VMManager_WIP.IVMAvailableCallback> cQueue	= new ArrayDeque<VMManager_WIP.IVMAvailableCallback>();

		public static void callWhenAvailable(VMManager_WIP.IVMAvailableCallback r) {
			enqueue(r);
			QUEUE_JOB.schedule();
		}

		private static void enqueue(VMManager_WIP.IVMAvailableCallback r) {
			
		}

		/**
		 * Drains callbacks one at a time. Each callback runs under SafeRunner, so an exception is
		 * logged and the loop goes on; remaining work is reset to 10 before each callback, which
		 * gets one tick.
		 */
		private static Job QUEUE_JOB = new Job("VM Manager Queue Dispatcher") {

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				final SubMonitor sm = SubMonitor.convert(monitor, 10);
				try {
					VMManager_WIP.IVMAvailableCallback head;
					while ( (head = dequeOne()) != null) {
						final VMManager_WIP.IVMAvailableCallback callback = head;
						sm.setWorkRemaining(10);
						SafeRunner.run(new ISafeRunnable() {

							@Override
							public void run() throws Exception {
								callback.run(sm.newChild(1));
							}

							@Override
							public void handleException(Throwable e) {
								PluginLog.logError(e);
							}
						});
					}
					return Status.OK_STATUS;
				} finally {
					if (monitor != null) monitor.done();
				}
			}

			// Removes the head under cQueueLock so the dispatcher and callers that touch the queue
			// under the same lock see it consistently; returns null once the queue is empty.
			public IVMAvailableCallback dequeOne() {
				VMManager_WIP.IVMAvailableCallback callback;
				synchronized (cQueueLock) {
					callback = cQueue.pollFirst();
				}
				return callback;
			}
		};
	}
	
	/**
	 * Candidates are the current default followed, when auto setup is on, by every effective
	 * install; each is tried once. A candidate is passed through makeUsable, verified if it looks
	 * usable, is trusted and is still unsettled, and marked bad if it does not look usable.
	 * Replaced entries are recorded in updated. The first candidate that ends up verified and not
	 * bad becomes the default. The result keeps the original order with replacements applied, or
	 * is the input object itself when nothing changed.
	 */
	protected static VMInstalls verifyVMInstalls(IProgressMonitor monitor) {
		final SubMonitor sm = SubMonitor.convert(monitor, 10);

                VMInstalls effectiveVMInstalls	= getEffectiveVMInstalls();
		IVMInstall initialDefaultVM			= effectiveVMInstalls.getDefaultVM();
		final IVMInstall[] initialVMInstalls	= effectiveVMInstalls.getVMInstalls();
                        
                        Set<IVMInstall> tried				= new HashSet<IVMInstall>();
                        Map<IVMInstall, IVMInstall> updated	= new HashMap<IVMInstall, IVMInstall>();
                        // if the default install needs change, we do that 
                        // otherwise we take the first install that looks usable
                        List<IVMInstall> candidates					= new ArrayList<IVMInstall>();
                        if (initialDefaultVM!=null) candidates.add(initialDefaultVM);
                        if (Plugin.getDefault().getPreferenceStore().getBoolean(PreferenceConstants.P_SICSTUS_PATH_AUTO_SETUP)) {
                            Collections.addAll(candidates, effectiveVMInstalls.getVMInstalls());
                        }
                        sm.setWorkRemaining(candidates.size()+1);
                        IVMInstall updatedDefaultVM		= null;
                        for (IVMInstall vmInstall : candidates) {
                            // Reserves one tick per candidate up front, so skipped or early-exit
                            // candidates still account for their share.
                            sm.newChild(1); /* per candidate */
                            if (!tried.add(vmInstall)) continue; /* In case initial VMInstall also is First VMInstalls[]. */
                            IVMInstall updatedVMInstall = makeUsable(vmInstall);
                            if (looksUsable(updatedVMInstall)) {
                                if (!updatedVMInstall.isVerified() && !updatedVMInstall.isBad()
                                            && updatedVMInstall.isTrusted() // only invoke trusted SICStus installations -- don't run just anything
                                        ) {
                                        // substantiate isVerified
                                        updatedVMInstall = verify(updatedVMInstall);
                                        assert Utils.invariant(updatedVMInstall.isBad()
                                                               || updatedVMInstall.isVerified());
                                }
                            } else {
                                // An install that fails the file checks is marked bad so it cannot
                                // be chosen and is recorded as replaced.
                                updatedVMInstall = updatedVMInstall.withBad(true);
                            }
                            // Only updates that are a different object from the input are
                            // recorded.
                            if (updatedVMInstall != vmInstall) {
                                IVMInstall old = updated.put(vmInstall, updatedVMInstall);
                                assert Utils.expect(old == null);
                            }
                            IVMInstall candidate = updatedVMInstall;
                            // Because the default is first in the list, it keeps priority.
                            // Example: with auto setup on and list [D, E] with default D, if D
                            // fails verification and E passes, D is recorded as bad and E becomes
                            // the new default.
                            if (!candidate.isVerified()) continue;
                            assert Utils.invariant(candidate.isTrusted()) : "Implied by isVerified()";
                            if (candidate.isBad()) continue;
                            updatedDefaultVM = candidate;
                            break;
                        }
                        
                        sm.setWorkRemaining(2);
                        
                        IVMInstall resultingDefaultVM;
                        if (updatedDefaultVM!=null) {
                            resultingDefaultVM = updatedDefaultVM;
                        } else { 
                            // No candidate succeeded: keep the initial default, using its updated
                            // copy if it was replaced, for example now marked bad.
                            IVMInstall tmp = updated.get(initialDefaultVM);
                            if (tmp!=null) {
                                    resultingDefaultVM = tmp;
                            } else {
                                    // either initially null or still not updated
                                    resultingDefaultVM = initialDefaultVM;
                            }
                        }
                        
                        List<IVMInstall> updatedVMInstalls = new ArrayList<IVMInstall>();
                        // changed becomes true if the default object differs or any entry was
                        // replaced.
                        boolean changed = (initialDefaultVM != resultingDefaultVM);
                        for (IVMInstall vmInstall : effectiveVMInstalls.getVMInstalls()) {
                            IVMInstall updatedVMInstall = updated.get(vmInstall);
                            changed |= updatedVMInstall != null && updatedVMInstall != vmInstall;
                            updatedVMInstalls.add(updatedVMInstall != null ? updatedVMInstall : vmInstall);
                        }

                        if (changed) {
                            // Only saved when the new default is the updated copy of the old
                            // default, for example the same install now with a library dir. A
                            // different install chosen as default is returned but not saved here.
                            if (resultingDefaultVM != null
                                        && resultingDefaultVM != initialDefaultVM
                                        && updated.get(initialDefaultVM)==resultingDefaultVM
                                        && resultingDefaultVM.isVerified()) {
                                    // TODO: ask user if they want to update default
                                    boolean saveDefaultVMIfVerified = true;
                                    if (saveDefaultVMIfVerified) {
                                        // Works on a copy so the effective array is untouched;
                                        // only the slot holding the old default, found by
                                        // identity, is replaced, and other updated entries are not
                                        // saved.
                                        IVMInstall[] savedVMs = initialVMInstalls.clone();
                                        boolean found = false;
                                        for (int i=0; i<savedVMs.length; i++) {
                                            if (savedVMs[i] == initialDefaultVM) {
                                                savedVMs[i] = resultingDefaultVM;
                                                found = true;
                                            }
                                        }
                                        assert Utils.invariant(found);
                                        if (found) {
                                            VMInstalls newVMs = new VMInstalls(savedVMs, resultingDefaultVM);
                                            Plugin.getDefault().saveVMsToPreferences(newVMs);
                                        }
                                    }
                                    assert Utils.noop();
                            } // else: results are not usable
                            return new VMInstalls(updatedVMInstalls, resultingDefaultVM);
                        } else {
                            // Nothing changed, so the original effective object is returned as is.
                            return effectiveVMInstalls;
                        }
	}


	/**
	 * Returns the input unchanged when its library dir is already a readable directory, or it is
	 * untrusted, or it is bad, or auto setup is off and it is unverified. Otherwise it calls
	 * verify. With auto setup off, this means only installs that are already verified but lack a
	 * usable library dir are checked again.
	 */
	private static IVMInstall makeUsable(IVMInstall vmInstall) {
		File libraryDirFile = vmInstall.getLibraryDir();
		if (libraryDirFile != null && libraryDirFile.isDirectory() && libraryDirFile.canRead()) {
			return vmInstall;
		}

		if (!vmInstall.isTrusted()) return vmInstall;
		if (vmInstall.isBad())     return vmInstall;
		
		if (!Plugin.getDefault()
		    .getPreferenceStore()
		    .getBoolean(PreferenceConstants.P_SICSTUS_PATH_AUTO_SETUP)) {
			if (!vmInstall.isVerified()) return vmInstall;
			assert Utils.noop();
		}

		return verify(vmInstall);
	}

	/**
	 * A null library path from PrologProcessUtils marks the install bad; otherwise it becomes
	 * verified and takes that path as its library dir.
	 */
	public static IVMInstall verify(IVMInstall vmInstall) {
		String libraryDirPath = PrologProcessUtils.validateSICStusExecutable(vmInstall.getInstallLocation());
		if (libraryDirPath == null) { 
			return vmInstall.withBad(true);
		}
		return vmInstall.withVerified(true).withLibraryDir(new File(libraryDirPath));
	}


	/**
	 * Null and bad installs are not usable. A location that is set must be executable, and a
	 * library dir that is set must be a readable directory. Null fields skip their check, so an
	 * executable install with no library dir counts as usable.
	 */
	public static boolean looksUsable(IVMInstall vmInstall) {
		if (vmInstall==null) return false;
		boolean usable = !vmInstall.isBad();
		File exe = usable ? vmInstall.getInstallLocation() : null;
		File libraryDir = usable ? vmInstall.getLibraryDir() : null;
		if (usable && exe != null && !exe.canExecute()) {
			usable = false;
		}
		if (usable && libraryDir != null
		 && !(libraryDir.isDirectory() && libraryDir.canRead())) {
			usable = false;
		}
		return usable;
	}
	
}
