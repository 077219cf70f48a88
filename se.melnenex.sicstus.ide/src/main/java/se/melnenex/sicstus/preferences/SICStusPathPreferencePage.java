/*
 * A preference page listing known SICStus installations through a SICStusInstallEditor, plus two
 * boolean options, all kept in the plugin's preference store set in init. Both OK and Apply go
 * through performOKOrApply. If an installation is checked, that method rejects it when it is
 * marked bad or verifies it with SICStusInstallEditor.busyVerifyVM. A failure sets the page error
 * message; on Apply it stops the save, while on OK values are still stored.
 */
package se.melnenex.sicstus.preferences;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.utils.Pair;
import se.melnenex.sicstus.utils.Utils;

public class SICStusPathPreferencePage extends FieldEditorPreferencePage implements
        IWorkbenchPreferencePage {
    /**
     * Created in createFieldEditors; performOKOrApply reads both the checked entry and the full
     * list from it, so saving relies on the page contents having been created.
     */
    private SICStusInstallEditor fJREBlock;

    public SICStusPathPreferencePage() {
        super(FieldEditorPreferencePage.GRID);
    }
    protected void createFieldEditors() {
        fJREBlock = new SICStusInstallEditor(
                "P_SICSTUS_INSTALLS",
                "P_SICSTUS_PATH",
                "Known SICStus Prologs",
                getFieldEditorParent());
        addField(fJREBlock);
        addBooleanFieldEditor
        ("P_ASK_TO_CONFIGURE_BROKEN_SICSTUS",
         "Ask to configure on start-up if no usable Prolog can be found");

        addBooleanFieldEditor(
                PreferenceConstants.P_TOPLEVEL_AUTO_START,
                "Start Prolog automatically",
                "Whether to start a Prolog process immediately when toplevel is created.");
    }
    private void addBooleanFieldEditor(String name, String label, String toolTip) {
        final BooleanFieldEditor bfe;
        final Composite parent;
        // The same parent serves both for creating the editor and for looking up its description
        // control, which is where the tooltip goes.
        addField(bfe = new BooleanFieldEditor(name, label, (parent = getFieldEditorParent())));
        if (toolTip != null) {
            bfe.getDescriptionControl(parent).setToolTipText(toolTip);
        }
    }
    private void addBooleanFieldEditor(String name, String label) {
        addBooleanFieldEditor(name, label, null);
    }
    public void init(IWorkbench workbench) {
        setPreferenceStore(Plugin.getDefault().getPreferenceStore());
        setDescription
        ("Add," +
         " remove," +
         " or search for" +
         " installed SICStus executables." +
         " The checked one will be used in the toplevel etc.");
    }
    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.preference.PreferencePage#performDefaults()
     */
    @Override
    protected void performDefaults() {
        super.performDefaults();
    }
    protected void performApply() {
        performOKOrApply(false);
    }
    @Override
    public boolean performOk() {
        return performOKOrApply(true);
    }
    private boolean performOKOrApply(boolean performOK) {
        final boolean performApply = !performOK;
        // Clears any message left from an earlier attempt, so only this check's error is shown.
        setErrorMessage(null);
        final IVMInstall defaultVM = fJREBlock.getCheckedJRE();
        IVMInstall vms[] = fJREBlock.getJREs();
        final List<IVMInstall> vmsList = Arrays.asList(vms);
        if ( defaultVM != null ) {
            assert Utils.expect(vmsList.contains(defaultVM));
            // A checked entry missing from the list is not verified at all, and saving proceeds as
            // if nothing were checked.
            if ( vmsList.contains(defaultVM) ) {
                // An installation already marked bad is rejected without running a new
                // verification.
                if (defaultVM.isBad()) {
                    setErrorMessage("Could not start development system");
                    if (performApply)
                        return false;
                }
                else {
                	// Only the status half of the returned pair is read; a non-OK status supplies
                	// the page error message.
                	Pair<IStatus,IVMInstall> pair = SICStusInstallEditor.busyVerifyVM(defaultVM);
                	IStatus status = pair.getA();
                    if ( !status.isOK() ) {
                        setErrorMessage(status.getMessage());
                        if (performApply)
                            return false;
                    }
                }
            }
        }
        // Reached on OK even after an error, so the field editors still store their values and the
        // check does not affect the return value.
        return super.performOk();
    }
}
