/*
 * Provides an SWT group that lists, adds, edits and removes file search path variables, where each
 * variable may hold several path values, and writes them back through the path variable manager.
 * Values are staged in a sorted map keyed by raw names: a variable with several values gets one
 * key per value, made of its name, "#" and a weight such as "#10". A set records raw names dropped
 * by remove or rename. The constructor loads the staged state, createContents builds the label,
 * table and buttons, and each button handler changes the staged state and then rebuilds the table
 * through updateWidgetState. performOk merges removals with the staged entries, regroups them per
 * variable ordered by weight with fromRawMap, hands them to the manager and reloads.
 */
package se.melnenex.sicstus.preferences;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

import se.melnenex.sicstus.core.IFileSearchPathVariableManager;
import se.melnenex.sicstus.core.PrologModelManager;
import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.utils.Pair;
import se.melnenex.sicstus.utils.Utils;

/**
 * Super simple file system path variable editor.
 * 
 */
public class PathVariablesGroup {

	public static class PathVariableElement {
		public String name;
		public String[] paths;
	}

	/**
	 * Width hint, in pixels, of this control to use as a hint to the layout manager.
	 */
	private static final int SIZING_SELECTION_PANE_WIDTH = 400;

	/** Exclude predefined variables from list. */
	private static final boolean EXCLUDE_PREDEFINED = true;

	/**
	 * Set by createContents and used as the parent of the variable dialogs and the error dialog,
	 * so it is unset before the contents exist.
	 */
	private Shell fShell;

	/**
	 * The label above the list of variables.
	 */
	private Label fVariableLabel;

	/**
	 * The rectangular table viewer containing the list of variables.
	 */
	private Table fVariableTable;
	/**
	 * Button that adds a new variable.
	 */
	private Button fAddButton;

	/**
	 * Button that edits the selected variable.
	 */
	private Button fEditButton;

	/**
	 * Button that removes the selected variables from the table.
	 */
	private Button fRemoveButton;

	/**
	 * The cached font metrics using the current preference store font.
	 */
	private FontMetrics fFontMetrics;

	/**
	 * Whether multiple variables or arguments may be selected.
	 */
	private boolean fMultiSelect;

	/**
	 * Shared workbench images; they are looked up rather than created, and dispose does not
	 * release them.
	 */
	private final Image FILE_IMG = PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FILE);
	private final Image FOLDER_IMG = PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FOLDER);
	/**
	 * Warning icon for values whose path is missing or could not be resolved; created by
	 * createContents and released by dispose.
	 */
	private Image imageUnknown;

	private int variableType;

	/**
	 * raw name -> value
	 */
	private SortedMap<String, String> iTempRawPathVariables;
	/**
	 * raw names
	 */
	private Set<String> iRemovedRawVariableNames;
	/**
	 * Fetched once in the constructor; it supplies names and values on load and receives the
	 * changes in performOk.
	 */
	private final IFileSearchPathVariableManager iPathVariableManager;

	/**
	 * Creates a variable selection group.
	 * 
	 * @param multiSelect
	 *            whether multiple variables/arguments may be selected
	 */
	public PathVariablesGroup(boolean multiSelect, int variableType) {
		fMultiSelect = multiSelect;
		this.variableType = variableType;
		iPathVariableManager = PrologModelManager.getPrologModelManager().getFileSearchPathVariableManager();
		iRemovedRawVariableNames = new HashSet<String>();
		iTempRawPathVariables = new TreeMap<String, String>();
		// Must come after both collections exist, since it clears and refills them.
		initTemporaryState();
	}

	private void addNewVariable() {
		// Passes 1 where editSelectedVariable passes 2, together with the staged raw names and an
		// empty name and value.
		PathVariableDialog dialog = new PathVariableDialog(fShell, 1, variableType,
				iPathVariableManager, iTempRawPathVariables.keySet(), "", "");
		// A cancelled dialog leaves the staged state untouched.
		if (dialog.open() == Window.CANCEL) {
			return;
		}
		String rawVariableName = dialog.getRawVariableName();
		String newVariableValue = dialog.getVariableValue();
		assert Utils.expect(rawVariableName != null && !rawVariableName.trim().isEmpty());
		assert Utils.expect(newVariableValue != null && !newVariableValue.trim().isEmpty());
		// If the raw name is already staged, put replaces its old value.
		iTempRawPathVariables.put(rawVariableName, newVariableValue);
		updateWidgetState(rawVariableName);
	}

	public Control createContents(Composite parent) {
		int numColumns = 2;

		Font font = parent.getFont();

		// The warning image is created once and reused if createContents runs again.
		if (imageUnknown == null) {
			ImageDescriptor descriptor = Plugin.getImageDescriptor("$nl$/icons/full/obj16/warning.gif");
			imageUnknown = descriptor.createImage();
		}
		// Must run before createButtonGroup, because setButtonLayoutData reads the font metrics
		// stored here.
		initializeDialogUnits(parent);

		fShell = parent.getShell();
		Composite pageComponent = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = numColumns;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		pageComponent.setLayout(layout);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.widthHint = SIZING_SELECTION_PANE_WIDTH;
		pageComponent.setLayoutData(data);
		pageComponent.setFont(font);

		fVariableLabel = new Label(pageComponent, SWT.LEFT);
		fVariableLabel.setText("Defined variables");
		data = new GridData();
		data.horizontalAlignment = GridData.FILL;
		data.horizontalSpan = 2;
		fVariableLabel.setLayoutData(data);
		fVariableLabel.setFont(font);

		int tableStyle = SWT.BORDER | SWT.FULL_SELECTION;
		if (fMultiSelect) {
			tableStyle |= SWT.MULTI;
		}
		fVariableTable = new Table(pageComponent, tableStyle);
		fVariableTable.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Keeps Edit and Remove in step with the user's selection.
				updateEnabledState();
				Listener selectionListener = null;
				if (selectionListener != null) {
					selectionListener.handleEvent(new Event());
				}
			}
		});
		GridData gridData = new GridData();
		gridData.verticalAlignment = GridData.BEGINNING;
		gridData.horizontalSpan = 1;
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = false;
		gridData.heightHint = fVariableTable.getItemHeight() * 7;
		gridData.horizontalAlignment = GridData.FILL;
		data = gridData;
		fVariableTable.setLayoutData(data);
		fVariableTable.setFont(font);

		createButtonGroup(pageComponent);

		// Fills the table from the staged state; with no name to match, the first row, if any, is
		// selected.
		updateWidgetState(null);

		return pageComponent;
	}

	/**
	 * Releases only the warning image that this class created. A second call does nothing because
	 * the field is reset to null.
	 */
	public void dispose() {
		if (imageUnknown != null) {
			imageUnknown.dispose();
			imageUnknown = null;
		}
	}

	private void editSelectedVariable() {
		// Relies on Edit being enabled only when exactly one row is selected; the row's data holds
		// its raw name.
		TableItem item = fVariableTable.getItem(fVariableTable.getSelectionIndex());
		String rawVariableName = (String) item.getData();
		String variableValue = iTempRawPathVariables.get(rawVariableName);

		// Passes 2 where addNewVariable passes 1, and seeds the dialog with the selected raw name
		// and its value.
		PathVariableDialog dialog = new PathVariableDialog(fShell, 2, variableType,
				iPathVariableManager, iTempRawPathVariables.keySet(), rawVariableName, variableValue);
		if (dialog.open() == Window.CANCEL) {
			return;
		}
		// The old raw name is recorded as removed and unstaged before the new one is put, so a
		// rename leaves only the new key. If the name is unchanged, the put restores it, and
		// performOk then leaves it out of the removals because it is staged again.
		iRemovedRawVariableNames.add(rawVariableName);
		iTempRawPathVariables.remove(rawVariableName);

		String newRawVariableName = dialog.getRawVariableName();
		String newVariableValue = dialog.getVariableValue();
		assert Utils.invariant(newVariableValue != null);
		iTempRawPathVariables.put(newRawVariableName, newVariableValue);

		updateWidgetState(newRawVariableName);
	}

	/**
	 * @return pair(name, #num) where num defaults to ""
	 */
	public static Pair<String, String> splitRawVariableName(String rawVariableName) {
		assert Utils.invariant(rawVariableName != null);
		// Only a suffix of "0" or of one to nine digits with no leading zero counts, so the number
		// always fits in an int for Integer.parseInt in fromRawMap. "A#12" splits into ("A", "12")
		// and "A#0" into ("A", "0"), while "A#012" and "A#" stay whole with an empty number.
		final String regexp = "^(.+)#(0|[1-9][0-9]{0,8})$";
		final Pattern REGEXP = Pattern.compile(regexp);
		// The greedy first group makes the match use the last "#", so "A#5#10" splits into ("A#5",
		// "10").
		Matcher matcher = REGEXP.matcher(rawVariableName);
		if (matcher.matches()) {
			String g1 = matcher.group(1);
			String g2 = matcher.group(2);
			assert Utils.noop();
			return Pair.create(g1, g2);
		} else {
			assert Utils.noop();
			return Pair.create(rawVariableName, "");
		}
	}

	/**
	 * @param num
	 *            Weight starting from zero
	 */
	public static String buildRawVariableName(String variableName, int num) {
		assert Utils.invariant(variableName != null);
		assert Utils.invariant(num >= 0);
		// A positive weight always gets a suffix, e.g. ("A", 20) gives "A#20".
		if (0 < num) {
			return variableName + "#" + Integer.toString(num);
		} else {
			// For weight 0 the bare name is kept, e.g. ("A", 0) gives "A", unless the name already
			// looks like a raw name. In that case "#0" is appended so that splitting returns the
			// name: "A#5" becomes "A#5#0", which splits into ("A#5", "0").
			Pair<String, String> pair = splitRawVariableName(variableName);
			if (pair.getB().isEmpty()) {
				return variableName;
			} else {
				return variableName + "#" + Integer.toString(num);
			}
		}
	}

	/**
	 * Returns the enabled state for this group.
	 * 
	 * @return <code>true</code> for enabled, <code>false</code> for disabled
	 */
	public boolean getEnabled() {
		// Before createContents, or after the table is disposed, the group reports enabled.
		if (fVariableTable != null && !fVariableTable.isDisposed()) {
			return fVariableTable.getEnabled();
		}
		return true;
	}

	/**
	 * Creates the buttons for this group.
	 * 
	 * @param parent
	 *            the parent component
	 */
	private void createButtonGroup(Composite parent) {
		Font font = parent.getFont();

		// Create composite.
		Composite groupComponent = new Composite(parent, SWT.NONE);
		GridLayout groupLayout = new GridLayout();
		groupLayout.marginWidth = 0;
		groupLayout.marginHeight = 0;
		groupComponent.setLayout(groupLayout);
		GridData data = new GridData();
		data.verticalAlignment = GridData.FILL;
		data.horizontalAlignment = GridData.FILL;
		groupComponent.setLayoutData(data);
		groupComponent.setFont(font);

		// Create add button.
		fAddButton = new Button(groupComponent, SWT.PUSH);
		fAddButton.setText("Add");
		fAddButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				addNewVariable();
			}
		});
		fAddButton.setFont(font);
		setButtonLayoutData(fAddButton);

		// Create edit button.
		fEditButton = new Button(groupComponent, SWT.PUSH);
		fEditButton.setText("Edit");
		fEditButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				editSelectedVariable();
			}
		});
		fEditButton.setFont(font);
		setButtonLayoutData(fEditButton);

		// Create remove button.
		fRemoveButton = new Button(groupComponent, SWT.PUSH);
		fRemoveButton.setText("Remove");
		fRemoveButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				removeSelectedVariables();
			}
		});
		fRemoveButton.setFont(font);
		setButtonLayoutData(fRemoveButton);
	}

	private static IFileInfo getFileInfo(IPath pathName) {
		// Converts the local path to a file URI; null means EFS could not provide a store for it.
		IFileStore store = getFileStore(pathName.toFile().toURI());
		if (store == null)
			return null;
		IFileInfo info = store.fetchInfo();
		return info;
	}

	private static IFileStore getFileStore(URI uri) {
		try {
			return EFS.getStore(uri);
		} catch (CoreException e) {
			PluginLog.logError(e);
			return null;
		}
	}

	protected void initializeDialogUnits(Control control) {
		// The GC is needed only to read the metrics and is disposed at once to free its native
		// resources.
		GC gc = new GC(control);
		gc.setFont(control.getFont());
		fFontMetrics = gc.getFontMetrics();
		gc.dispose();
	}

	private void initTemporaryState() {
		String[] varNames = iPathVariableManager.getPathVariableNames(EXCLUDE_PREDEFINED);
		// Clearing first makes this a full reload, which performOk relies on after writing.
		iTempRawPathVariables.clear();
		for (String variableName : varNames) {
			final String[] values = iPathVariableManager.getValues(variableName);
			// check if there is more than one value, in which case we make the
			// variables names unique
			{
				// Null values are skipped both in this count and in the loop below, so they get no
				// raw name.
				int numberOfValues = 0;
				for (String value : values) {
					assert Utils.expect(value != null);
					if (value != null) {
						numberOfValues++;
					}
				}
				int index = numberOfValues > 1 ? 1 : 0; // variables start at #10
				// E.g. values "/a" and "/b" of V give "V#10" and "V#20", while a single value
				// gives plain "V" through weight 0.
				for (String value : values) {
					if (value != null) {
						// use #10, #20, etc instead of #1, #2 to allow space for new ones
						String rawVariableName = buildRawVariableName(variableName, index * 10);
						iTempRawPathVariables.put(rawVariableName, value);
						index++;
					}
				}
			}
		}
		// After a reload nothing is pending, so earlier removals are forgotten.
		iRemovedRawVariableNames.clear();
	}

	/**
	 * Updates the enabled state of the buttons.
	 */
	private void updateEnabledState() {
		boolean editable;

		// Every selected row counts as editable, so Edit is enabled for exactly one selected row
		// and Remove for one or more.
		int editableItemsSelectedCount = 0;
		int[] selectedIndices = fVariableTable.getSelectionIndices();
		int itemsSelectedCount = selectedIndices.length;
		for (int index : selectedIndices) {
			editable = true;
			if (editable) {
				editableItemsSelectedCount++;
			}
		}
		fEditButton.setEnabled(itemsSelectedCount == editableItemsSelectedCount && editableItemsSelectedCount == 1);
		fRemoveButton.setEnabled(itemsSelectedCount == editableItemsSelectedCount && editableItemsSelectedCount > 0);
	}

	private void updateVariableTable(String selectedRawVarName) {
		// Rows are rebuilt in TreeMap order, which sorts raw names as strings rather than by
		// weight, so "A#100" comes before "A#20".
		fVariableTable.removeAll();
		int selectedVarIndex = 0;// when no selected var, try to select first
		for (Entry<String, String> e : iTempRawPathVariables.entrySet()) {
			String rawVarName = e.getKey();
			String value = e.getValue();
			final TableItem item = new TableItem(fVariableTable, 0);
			IFileInfo file = null;
			if (value != null) {
				file = getFileInfo(new Path(value));
			}
			// Only the base name is shown, so several values of one variable appear as rows with
			// the same name; the raw name kept as item data tells them apart for Edit and Remove.
			item.setText("" + splitRawVariableName(rawVarName).getA() + " \u2014 " + value);
			item.setData(rawVarName);
			Image image;
			if (file != null) {
				// Folder for an existing directory, file for any other existing entry, and warning
				// when the path is missing or no file info was obtained.
				image = file.exists() ? (file.isDirectory() ? FOLDER_IMG : FILE_IMG) : imageUnknown;
			} else {
				image = imageUnknown;
			}
			item.setImage(image);
			// A matching raw name replaces the default index 0 with its own row index.
			if (rawVarName.equals(selectedRawVarName)) {
				// last is selected
				selectedVarIndex = fVariableTable.getItemCount() - 1;
			}
		}
		Listener selectionListener = null;
		// Any non-empty table gets a selection, either the matched row or the first. Setting it
		// from code raises no SWT selection event, which is why updateWidgetState calls
		// updateEnabledState afterwards.
		if (fVariableTable.getItemCount() > selectedVarIndex) {
			fVariableTable.setSelection(selectedVarIndex);
			if (selectionListener != null) {
				selectionListener.handleEvent(new Event());
			}
		} else if (fVariableTable.getItemCount() == 0) {
			if (selectionListener != null) {
				selectionListener.handleEvent(new Event());
			}
		}
	}

	public boolean performOk() {
		try {
			// Each removed raw name goes in with a null value unless it was staged again, for
			// instance by an edit that kept the name.
			Map<String, String> rawChanges = new HashMap<String, String>();
			for (String removedRawVariableName : iRemovedRawVariableNames) {
				if (!iTempRawPathVariables.containsKey(removedRawVariableName)) {
					rawChanges.put(removedRawVariableName, null);
				}
			}
			// Every staged entry is sent, not only the changed ones, so each staged variable
			// reaches the manager with its full list of values.
			rawChanges.putAll(iTempRawPathVariables);
			// With nothing staged and nothing removed, the manager is not called.
			if (!rawChanges.isEmpty()) {
				Map<String, String[]> changes = fromRawMap(rawChanges);
				iPathVariableManager.setValues(changes);
			}
			// Reloading renumbers the raw names to #10, #20 and so on, and clears the removals.
			initTemporaryState();
			return true;
		} catch (CoreException ce) {
			// On failure the staged state is kept, so the edits remain in the table.
			ErrorDialog.openError(fShell, null, null, ce.getStatus());
			return false;
		}
	}

	/**
	 * Turns raw names back into one array of values per variable, ordered by weight, with null for
	 * a variable whose raw names were all removed.
	 */
	private Map<String, String[]> fromRawMap(Map<String, String> rawVariableValues) {
		Map<String, String[]> multiMap = new TreeMap<String, String[]>();
		List<Entry<String, String>> sortedEntries = new ArrayList<Entry<String, String>>(rawVariableValues.entrySet());
		// Sorts by base name and then by weight, with a missing suffix counting as 0, so "A#20",
		// "A", "A#10" become "A", "A#10", "A#20".
		Collections.sort(sortedEntries, new Comparator<Entry<String, String>>() {
			@Override
			public int compare(Entry<String, String> o1, Entry<String, String> o2) {
				Pair<String, String> o1Parts = splitRawVariableName(o1.getKey());
				Pair<String, String> o2Parts = splitRawVariableName(o2.getKey());
				int cmp = 0;
				if (cmp == 0) {
					cmp = o1Parts.getA().compareTo(o2Parts.getA());
				}
				if (cmp == 0) {
					int o1Num = o1Parts.getB().isEmpty() ? 0 : Integer.parseInt(o1Parts.getB());
					int o2Num = o2Parts.getB().isEmpty() ? 0 : Integer.parseInt(o2Parts.getB());
					cmp = Integer.compare(o1Num, o2Num);
				}
				return cmp;
			}
		});
		// Appends each non-null value to its variable's array in sorted order; copying into an
		// array one longer keeps earlier values in place.
		for (Entry<String, String> e : sortedEntries) {
			String rawVariableName = e.getKey();
			String value = e.getValue();
			if (value != null) {
				Pair<String, String> parts = splitRawVariableName(rawVariableName);
				String variableName = parts.getA();
				String[] existingValues = multiMap.get(variableName);
				String[] newValues;
				if (existingValues == null) {
					newValues = new String[] { value, };
				} else {
					newValues = Arrays.copyOf(existingValues, existingValues.length + 1);
					newValues[existingValues.length] = value;
				}
				multiMap.put(variableName, newValues);
			}
		}
		// setup removed vars
		for (Entry<String, String> e : sortedEntries) {
			String rawVariableName = e.getKey();
			String value = e.getValue();
			if (value == null) {
				Pair<String, String> parts = splitRawVariableName(rawVariableName);
				String variableName = parts.getA();
				if (multiMap.containsKey(variableName)) {
					// the variable still has other values, so the removal is ignored
					assert Utils.noop();
				} else {
					multiMap.put(variableName, null);
				}
			}
		}
		return multiMap;
	}

	private void removeSelectedVariables() {
		// Start values that any real index replaces; with no selection they stay as they are and
		// no row is chosen below.
		int firstRemovedIndex = Integer.MAX_VALUE;
		int lastRemovedIndex = -1;
		int[] selectedIndices = fVariableTable.getSelectionIndices();
		for (int i = 0; i < selectedIndices.length; i++) {
			int removedIndex = selectedIndices[i];
			firstRemovedIndex = Math.min(firstRemovedIndex, removedIndex);
			lastRemovedIndex = Math.max(lastRemovedIndex, removedIndex);
			// Rows stay in the table until updateWidgetState rebuilds it, so these indices and the
			// ones below still refer to the old rows.
			final TableItem selectedItem = fVariableTable.getItem(removedIndex);
			String rawVariableName = (String) selectedItem.getData();
			iRemovedRawVariableNames.add(rawVariableName);
			iTempRawPathVariables.remove(rawVariableName);
		}
		TableItem newSelection;
		// Prefers the row just above the first removed one, which cannot be removed itself because
		// it lies before the smallest selected index; otherwise the row just after the last
		// removed one. E.g. removing rows 0 and 1 of four selects old row 2.
		if (1 <= firstRemovedIndex && firstRemovedIndex - 1 < fVariableTable.getItemCount()) {
			// the item before the first removed
			newSelection = fVariableTable.getItem(firstRemovedIndex - 1);
		} else if (0 <= lastRemovedIndex && lastRemovedIndex + 1 < fVariableTable.getItemCount()) {
			// the rest of the items
			newSelection = fVariableTable.getItem(lastRemovedIndex + 1);
		} else {
			// the last one or none
			newSelection = null;
		}

		// The raw name must be read before the rebuild disposes the old items; null makes
		// updateVariableTable select the first remaining row.
		updateWidgetState(newSelection != null ? (String) newSelection.getData() : null);
	}

	private GridData setButtonLayoutData(Button button) {
		GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		// Buttons are at least the standard dialog button width, converted from dialog units, and
		// wider if their label needs it.
		int widthHint = Dialog.convertHorizontalDLUsToPixels(fFontMetrics, IDialogConstants.BUTTON_WIDTH);
		gridData.widthHint = Math.max(widthHint, button.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
		button.setLayoutData(gridData);
		return gridData;
	}

	/**
	 * Sets the enabled state for this group.
	 * 
	 * @param enabled
	 *            the new enabled state
	 */
	public void setEnabled(boolean enabled) {
		if (fVariableTable != null && !fVariableTable.isDisposed()) {
			fVariableLabel.setEnabled(enabled);
			fVariableTable.setEnabled(enabled);
			fAddButton.setEnabled(enabled);
			// Enabling recomputes Edit and Remove from the current selection instead of forcing
			// them on.
			if (enabled) {
				updateEnabledState();
			} else {
				fEditButton.setEnabled(enabled);
				fRemoveButton.setEnabled(enabled);
			}
		}
	}

	/**
	 * @param selectedRawVarName
	 *            may be <code>null</code> in case of more than one removed
	 */
	private void updateWidgetState(String selectedRawVarName) {
		// Table first, then buttons, because the button state is read from the selection that the
		// rebuild sets.
		updateVariableTable(selectedRawVarName);
		updateEnabledState();
	}

}
