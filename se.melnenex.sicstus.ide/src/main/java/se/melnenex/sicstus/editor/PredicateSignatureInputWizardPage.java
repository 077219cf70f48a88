/*
 * Lets the user edit a predicate's new name and argument list for a signature refactoring, with a
 * table of arguments, buttons beside it and two option check boxes. The page keeps its own working
 * list of arguments, which is also the table viewer's input. The Add, Move up, Move down and
 * Remove buttons and the in-place name editor change that list directly, refresh the viewer and
 * call handleInputChanged, which pushes the name and the list into the refactoring and sets the
 * page message and completeness from the merged status. The check boxes write to the refactoring
 * as soon as they are clicked and are stored in the refactoring settings on dispose when the
 * dialog ended with OK.
 */
package se.melnenex.sicstus.editor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ICellEditorListener;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.ui.refactoring.UserInputWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

public class PredicateSignatureInputWizardPage extends UserInputWizardPage {

  /**
   * Upper bound on the number of arguments: the Add button is disabled, and its handler refuses to
   * insert, once the list holds 255 entries.
   */
  private static final int MAX_ARITY_INCLUSIVE = 255;

  /**
   * Column indices shared by the titles array, the label provider and the name column's text
   * provider; they must match the order in which the columns are created.
   */
  private static final int ARGNO_COLUMN = 0;
  private static final int NAME_COLUMN = 1;
  
  /**
   * Passed to viewer refresh so that labels of existing rows are recomputed, not just the row
   * structure.
   */
  protected static final boolean UPDATE_LABELS = true;

  /**
   * Named booleans used only to make layout constructor arguments readable; each call site negates
   * them where false is meant.
   */
  private static final boolean MAKE_COLUMNS_EQUAL_WIDTH = true;
  private static final boolean GRAB_EXCESS_HORIZONTAL_SPACE = true;
  private static final boolean GRAB_EXCESS_VERTICAL_SPACE = true;
  private static final boolean RESIZABLE=true;
  private static final boolean ADD_TRIM=true;
  private static final boolean REVEAL = true;

  private Button iAddButton;
  private Button iRemoveButton;
  private Button iEditButton;
  private Button iUpButton;
  private Button iDownButton;
  private TableViewer iArgListViewer;
  private Text iNameField;
  private Button iLocalOnlyButton;
  private Button iReformatButton;
  /**
   * Working copy of the argument list, edited in place by the buttons and the name editor and used
   * as the viewer input; the content provider asserts it is given exactly this instance.
   */
  private List<PredicateSignatureRefactoring.Argument> iArgList;

  public PredicateSignatureInputWizardPage(String name,
                                           List<PredicateSignatureRefactoring.Argument> argList) {
    super(name);
    // Copying the caller's list means the edits made here reach the refactoring only through
    // setNewArguments in handleInputChanged.
    iArgList = new ArrayList<>(Objects.requireNonNull(argList));
  }

  @Override
  public void createControl(Composite pageParent) {
    // Create parent.
    Composite parent = new Composite(pageParent, SWT.NONE);
    setControl(parent);

    // The refactoring supplies the initial name and local-only default, and receives the check box
    // states directly.
    final PredicateSignatureRefactoring refactoring = getRefactoring();
 
    final int numColumns = 2;
    GridLayout layout = new GridLayout();
    layout.numColumns = numColumns;
    layout.marginWidth = 0;
    layout.marginHeight = 0;

    parent.setLayout(layout);
    //
    // [Predicate name:______________]
    //
    final Composite nameComposite = new Composite(parent, SWT.NONE);

    GridData gd = new GridData(SWT.FILL, SWT.FILL, GRAB_EXCESS_HORIZONTAL_SPACE, !GRAB_EXCESS_VERTICAL_SPACE);
    gd.horizontalSpan = numColumns;
    nameComposite.setLayoutData(gd);

    GridLayout gLayout = new GridLayout();
    gLayout.numColumns = 2;
    gLayout.marginWidth = 0;
    gLayout.marginHeight = 0;
    gLayout.horizontalSpacing = 5;
    nameComposite.setLayout(gLayout);
     
    Label label = new Label(nameComposite, SWT.NONE);
    label.setText("Name:");
    label.setLayoutData(new GridData());
    final Text nameField = createNameField(nameComposite);
    // The modify listener is added after the initial text is set, so filling in the field does not
    // run handleInputChanged before the table exists.
    nameField.setText(refactoring.getNameText());
    iNameField = nameField;
    nameField.addModifyListener(e -> handleInputChanged());
    //
    // [argument name table][+][-][^][v]
    //
    TableViewer tableViewer = null;
    {
      Composite tableComposite = new Composite(parent, SWT.NONE);
      int verticalAlignment = GRAB_EXCESS_VERTICAL_SPACE ? SWT.FILL : SWT.TOP;
      GridData tableGridData = new GridData(SWT.FILL, verticalAlignment, true, true);
      tableGridData.horizontalSpan = 1;
      tableGridData.heightHint = 200;
      tableComposite.setLayoutData(tableGridData);
      TableColumnLayout tableColumnLayout = new TableColumnLayout();
      tableComposite.setLayout(tableColumnLayout);
      final Table argListTable = new Table(tableComposite,
                                           SWT.FULL_SELECTION |
                                           SWT.BORDER);
      argListTable.setLinesVisible(true);
      argListTable.setHeaderVisible(true);
      int defaultWidth = 350;
      final String[] titles = { "#", "Name" };
      // With two titles this gives 175 pixels per column, but the TableColumnLayout data set below
      // (30 pixels fixed for "#", weight 60 for Name) decides the widths actually used.
      int columnWidth = defaultWidth/Math.max(titles.length, 1);
      ArgListLabelProvider argListLabelProvider = new ArgListLabelProvider();

      tableViewer = new TableViewer(argListTable);
      tableViewer.setLabelProvider(argListLabelProvider);
      // Rows are the list entries in list order; the provider keeps no state, so dispose and
      // inputChanged have nothing to do.
      tableViewer.setContentProvider(new IStructuredContentProvider() {
          @Override
          public Object[] getElements(Object input) {
            assert Utils.expect(input == iArgList);
            return ((List<?>)input).toArray();
          }
          public void dispose() {
            // Ignore.
          }
          public void inputChanged(Viewer viewer,
                                   Object oldInput, Object newInput) {
            // Ignore.
          }
        });
      tableViewer.setUseHashlookup(true);

      // Every selection change recomputes which buttons are enabled.
      tableViewer.addSelectionChangedListener(evt -> enableButtons(evt));

      // column 0: #
      TableColumn column = new TableColumn(argListTable, SWT.NONE);
      column.setWidth(columnWidth);
      column.setText(titles[ARGNO_COLUMN]);
      tableColumnLayout.setColumnData(column, new ColumnPixelData(30, RESIZABLE, ADD_TRIM));
      // column 1: Name
      TableViewerColumn viewerColumn = new TableViewerColumn(tableViewer, SWT.FILL);
      {
        TableColumn nameColumn = viewerColumn.getColumn();
        nameColumn.setWidth(columnWidth);
        nameColumn.setText(titles[NAME_COLUMN]);
        tableColumnLayout.setColumnData(nameColumn, new ColumnWeightData(60, RESIZABLE));
      }
      // The anonymous subclass runs handleInputChanged after a successful or failed edit so the
      // refactoring sees the renamed argument; validator errors are shown as the page's error
      // message.
      viewerColumn.setEditingSupport(new NameEditingSupport(tableViewer, (message) -> setErrorMessage(message)) {
          @Override
          protected void setValue(Object element, Object userInputValue) {
            super.setValue(element, userInputValue);
            handleInputChanged();
          }
        });
      // The Name column gets its text from the same label provider as the "#" column, so both
      // columns share one formatting rule.
      viewerColumn.setLabelProvider(ColumnLabelProvider.createTextProvider((obj) -> argListLabelProvider.getColumnText(obj, NAME_COLUMN))); 
      // The input is set only after the content provider, label provider and columns are in place,
      // so the first fill uses them.
      tableViewer.setInput(iArgList);
      iArgListViewer = tableViewer;
    }
    // The button box fills the second grid column, next to the table, which takes the first.
    createButtonBoxControl(parent);
    //
    // [Reformat affected code]
    //
    final Button reformatButton  = new Button(parent, SWT.CHECK);
    {
      final GridData  gData = new GridData();
      gData.horizontalSpan = 2;
      reformatButton.setLayoutData(gData); 
      reformatButton.setText("Reformat affected code");
      // Stored setting wins; with no stored value reformatting starts enabled.
      final boolean reformatSelection = getBooleanSetting("P_REFACTOR_DIALOG_RENAME_PREDICATE_REFORMAT", true);
      reformatButton.setSelection(reformatSelection);
      reformatButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> refactoring.setFormatAffectedCode(reformatButton.getSelection())));
      iReformatButton = reformatButton;
      // The selection listener fires only on user clicks, so the initial value is pushed into the
      // refactoring here.
      refactoring.setFormatAffectedCode(reformatSelection);
    }
    //
    // [Local only]
    //
    final Button localOnlyButton  = new Button(parent, SWT.CHECK);
    {
      final GridData  gData = new GridData();
      gData.horizontalSpan = 2;
      localOnlyButton.setLayoutData(gData); 
      localOnlyButton.setText("Local only");
      // With localOnly fixed to false, the tooltip is always set, the box is always enabled and
      // its initial state comes from the stored setting, falling back to the refactoring's current
      // value.
      final boolean localOnly = false;
      if (localOnly == false) {
        localOnlyButton.setToolTipText("Only change references in the current file and do not look for references in other files.");
      }
      final boolean localOnlyEnablement = localOnly == false;
      final boolean localOnlySelection;
      if (localOnly == true) {
        localOnlySelection = true;
      } else {
        localOnlySelection = getBooleanSetting("P_REFACTOR_DIALOG_RENAME_PREDICATE_LOCAL_ONLY", refactoring.isLocalOnly());
      }
      localOnlyButton.setEnabled(localOnlyEnablement);
      localOnlyButton.setSelection(localOnlySelection);
      // The listener reads the field assigned on the next line; clicks can only happen after
      // createControl returns, so the field is set by then.
      localOnlyButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> refactoring.setLocalOnly(iLocalOnlyButton.getSelection())));
      iLocalOnlyButton = localOnlyButton;
      // As with reformat, the initial state is written to the refactoring explicitly because no
      // selection event fires for it.
      refactoring.setLocalOnly(localOnlySelection);
    }

    // Initial state with nothing selected: Up, Down and Remove are off and Add is on while the
    // list has fewer than 255 entries.
    enableButtons(null);
  }

  /**
   * Cell editing for the Name column: one shared text editor validates that the typed text reads
   * as a Prolog variable, reports validity through the error consumer, and on commit replaces the
   * edited argument in the viewer's list with a new argument object carrying the new name.
   */
  static /*non-final*/ class NameEditingSupport extends EditingSupport {

    private final TableViewer iViewer;
    final CellEditor iEditor;
    private final Consumer<String> iErrorMessageConsumer;

    public NameEditingSupport(TableViewer viewer, Consumer<String> consumer) {
      super(viewer);
      iViewer = viewer;
      // A single TextCellEditor serves every row; getCellEditor returns it for any element.
      iEditor = new TextCellEditor(viewer.getTable());
      iErrorMessageConsumer = consumer;
      // Each change of validity is forwarded to the page; applying or cancelling the edit clears
      // any shown error.
      iEditor.addListener(new ICellEditorListener() {
          @Override
          public void applyEditorValue() {
            setErrorText(null);
          }
          @Override
          public void cancelEditor() {
            setErrorText(null);
          }
          @Override
          public void editorValueChanged(boolean oldValidState,
                                         boolean newValidState) {
            if (newValidState == false) {
              setErrorText(iEditor.getErrorMessage());
            } else {
              setErrorText(null);
            }
          }
        });
      // The text gets a newline and a full stop appended so the reader sees a complete clause; for
      // example "Count" reads as a variable and is accepted (null), while "count" reads as an atom
      // and gives "Invalid variable name".
      iEditor.setValidator((value) -> {
          if (value instanceof String) {
            String string = (String)value;
            Term term = PrologCore.readFromString(new StringBuilder(string).append("\n.").toString());
            if (Term.isVariable(term)) {
              return null;
            } else {
              return "Invalid variable name";
            }
          } else {
            assert Utils.unexpected();
            return null;
          }
        });
    }

    final void setErrorText(String message) {
      if (iErrorMessageConsumer != null) {
        iErrorMessageConsumer.accept(message);
      }
    }
    
    @Override
    protected CellEditor getCellEditor(Object element) {
      return iEditor;
    }

    /**
     * Only arguments that are not original, that is ones added on this page, can be renamed; any
     * other element is refused.
     */
    @Override
    protected boolean canEdit(Object element) {
      if (element instanceof PredicateSignatureRefactoring.Argument) {
        PredicateSignatureRefactoring.Argument argument = (PredicateSignatureRefactoring.Argument)element;
        // Can edit the name of added variables only.
        return argument.isOriginal() == false;
      } else {
        return false;
      }
    }

    /**
     * Arguments without a variable name open the editor with an empty string rather than null.
     */
    @Override
    protected Object getValue(Object element) {
      assert Utils.invariant(element instanceof PredicateSignatureRefactoring.Argument);
      final String variableName;
      if (element instanceof PredicateSignatureRefactoring.Argument) {
        PredicateSignatureRefactoring.Argument argument = (PredicateSignatureRefactoring.Argument)element;
        variableName = argument.getVariableName();
      } else {
        variableName = null;
      }
      return variableName == null ? "" /*empty string*/ : variableName;
    }

    /**
     * The text is parsed again the same way as in the validator, and the name stored is the one
     * taken from the parsed variable term rather than the raw input.
     */
    @Override
    protected void setValue(Object element, Object userInputValue) {
      assert Utils.invariant(element instanceof PredicateSignatureRefactoring.Argument);
      final boolean success;
      if (element instanceof PredicateSignatureRefactoring.Argument
          && userInputValue instanceof String) {
        final String originalName = (String)userInputValue;
        @SuppressWarnings({"unused"})
        String validatedNameString = originalName;
        Term term = PrologCore.readFromString(new StringBuilder(originalName).append("\n.").toString());
        if (Term.isVariable(term)) {
          validatedNameString = term.getName().getString();
          assert Utils.invariant(validatedNameString != null);
        } else {
          validatedNameString = null;
        }
        if (validatedNameString != null) {
          // The old argument is located by indexOf and replaced by a fresh object; an original
          // argument keeps its original position, an added one is created as a new argument with
          // just the name.
          PredicateSignatureRefactoring.Argument oldArgument = (PredicateSignatureRefactoring.Argument)element;
          List<PredicateSignatureRefactoring.Argument> argList = getArgList();
          int index = argList.indexOf(oldArgument);
          assert Utils.expect(index >= 0);
          if (index >= 0) {
            final PredicateSignatureRefactoring.Argument newArgument;
            if (oldArgument.isOriginal()) {
              newArgument = new PredicateSignatureRefactoring.Argument(oldArgument.getOriginalPosition(), validatedNameString);
            } else {
              newArgument = new PredicateSignatureRefactoring.Argument(validatedNameString);
            }
            argList.set(index, newArgument);
            // Labels are refreshed because the replaced element is a different object with a
            // different name.
            iViewer.refresh(PredicateSignatureInputWizardPage.UPDATE_LABELS);
            success = true;
          } else {
            success = false;
          }
        } else {
          success = false;
        }
      } else {
        success = false;
      }
      // On any failure the list is left as it was and the row is redrawn from the unchanged
      // element, discarding the typed text from the display.
      if (! success) {
        assert Utils.unexpected();
        iViewer.update(element, null);
      }
    }

    /**
     * Returns the viewer input as an argument list, or null when the input is null, not a List, or
     * holds any element that is not an argument.
     */
    public List<PredicateSignatureRefactoring.Argument> getArgList() {
      Object input = iViewer.getInput();
      if (input instanceof List) {
        for (Object e : (List<?>)input) {
          if (e instanceof PredicateSignatureRefactoring.Argument) {
            // OK.
          } else {
            assert Utils.unexpected();
            return null;
          }
      }
      @SuppressWarnings("unchecked")
      final List<PredicateSignatureRefactoring.Argument> argList =
        (List<PredicateSignatureRefactoring.Argument>)input;
        return argList;

      } else {
        assert Utils.expect(input == null);
        return null;
      }
    }
    
  }

  /**
   * Creates Add, Move up, Move down and Remove; each handler edits the working list, then calls
   * handleInputChanged, refreshes the viewer without relabelling and updates button enablement.
   */
  private void createButtons(Composite parent) {
    iAddButton = createPushButton(parent, "Add", null);
    iAddButton.setToolTipText("Add an argument after the selected argument, or last if none");
    iAddButton.addListener(SWT.Selection, _evt -> {
          List<PredicateSignatureRefactoring.Argument> argList = iArgList;
          final int arity = argList.size();

          final IStructuredSelection selection = iArgListViewer.getStructuredSelection();

          // Example: with [A, B, C] and B selected, index 1 gives insertAt 2 and the list becomes
          // [A, B, NewArg, C]; with no single selection index is -1 and the new argument is
          // appended.
          int index = getSelectedArgumentIndex(selection, argList);
          final int insertAt = index == -1 ? argList.size() : index + 1;
          if (insertAt >= 0
              && arity < MAX_ARITY_INCLUSIVE) {
            PredicateSignatureRefactoring.Argument newArgument = new PredicateSignatureRefactoring.Argument("NewArg");
            argList.add(insertAt, newArgument);
            assert Utils.invariant(arity+1 == argList.size());
            handleInputChanged();
            iArgListViewer.refresh(false);
            // The new argument is selected and scrolled into view so it can be renamed right away.
            setSelectedArgument(Collections.singletonList(newArgument), iArgListViewer);
            enableButtons(null);
          } else {
            assert Utils.unexpected();
          }
        });
    final boolean useEditButton = false;
    iUpButton = createPushButton(parent, "Move up", null);
    iUpButton.setToolTipText("Move the selected argument earlier in the argument list");
    iUpButton.addListener(SWT.Selection, (_evt) -> {
          List<PredicateSignatureRefactoring.Argument> argList = iArgList;
          final int arity = argList.size();

          final IStructuredSelection selection = iArgListViewer.getStructuredSelection();

          // Example: with [A, B, C] and C selected, index 2 moves C to position 1, giving [A, C,
          // B]; the first row (index 0) or no selection cannot move up.
          int index = getSelectedArgumentIndex(selection, argList);
          if (index > 0) {
            PredicateSignatureRefactoring.Argument selected = Objects.requireNonNull(argList.remove(index));
            argList.add(index-1, selected);
            assert Utils.invariant(arity == argList.size());
            handleInputChanged();
            iArgListViewer.refresh(false);
            enableButtons(null);
          } else {
            assert Utils.unexpected();
          }
        });
    iDownButton = createPushButton(parent, "Move down", null);
    iDownButton.setToolTipText("Move the selected argument later in the argument list");
    iDownButton.addListener(SWT.Selection, (_evt) -> {
          List<PredicateSignatureRefactoring.Argument> argList = iArgList;
          final int arity = argList.size();

          final IStructuredSelection selection = iArgListViewer.getStructuredSelection();

          // Moving down needs a selected row that is not last; for [A, B, C] only A or B qualify.
          int index = getSelectedArgumentIndex(selection, argList);
          if (index >= 0 && index < argList.size() - 1) {
            PredicateSignatureRefactoring.Argument selected = Objects.requireNonNull(argList.remove(index));
            argList.add(index+1, selected);
            assert Utils.invariant(arity == argList.size());
            handleInputChanged();
            iArgListViewer.refresh(false);
            enableButtons(null);
          } else {
            assert Utils.unexpected();
          }
        });
    iRemoveButton = createPushButton(parent, "Remove", null);
    iRemoveButton.setToolTipText("Remove the selected argument from the argument list");
    iRemoveButton.addListener(SWT.Selection, (_evt) -> {
          Set<PredicateSignatureRefactoring.Argument> selected = getSelectedArguments(iArgListViewer);
          if (selected.isEmpty()) {
            // Ignore.
          } else {
            // The last argument of the selection, in selection order, marks where the removed
            // block ends; counting the rows after it lets the handler find its neighbour once the
            // list has shrunk.
            final PredicateSignatureRefactoring.Argument lastRemoved = new ArrayList<>(selected).get(selected.size()-1);
            final int lastRemovedIndex = iArgList.lastIndexOf(lastRemoved);
            final int elementsRemainingAfterLastRemoved = iArgList.size() - 1 - lastRemovedIndex;
            iArgList.removeAll(selected);
            handleInputChanged();
            iArgListViewer.refresh(false);
            // Hack for the case where the selected list was contiguous (which is always the case in this UI).
            if (iArgList.size() > elementsRemainingAfterLastRemoved) {
              final PredicateSignatureRefactoring.Argument newSelectedArgument =
                iArgList.get(iArgList.size() - 1 - elementsRemainingAfterLastRemoved);
              setSelectedArgument(Collections.singletonList(newSelectedArgument), iArgListViewer);
            }
          }
        });
  }
  private static Set<PredicateSignatureRefactoring.Argument> getSelectedArguments(StructuredViewer viewer) {
    return getSelectedArguments(viewer.getStructuredSelection());
  }
  private static void setSelectedArgument(Collection<PredicateSignatureRefactoring.Argument> arguments,
                                          StructuredViewer viewer) {
    IStructuredSelection selection = new StructuredSelection(new ArrayList<>(Objects.requireNonNull(arguments)));
    viewer.setSelection(selection, REVEAL);
  }
  /**
   * Collects the selected arguments in selection order without duplicates; elements that are not
   * arguments are skipped.
   */
  private static Set<PredicateSignatureRefactoring.Argument> getSelectedArguments(final IStructuredSelection selection) {
    Set<PredicateSignatureRefactoring.Argument>  selectionSet = new LinkedHashSet<PredicateSignatureRefactoring.Argument>();
    for (final Iterator<?> iterator = selection.iterator(); iterator.hasNext(); ) {
      final Object s = iterator.next();
      if (s instanceof PredicateSignatureRefactoring.Argument) {
        selectionSet.add((PredicateSignatureRefactoring.Argument)s);
        continue;
      } else {
        assert Utils.invariant(false);
        continue;
      }
    }
    return selectionSet;
  }
  /**
   * Returns null unless exactly one argument is selected.
   */
  private static PredicateSignatureRefactoring.Argument getSingleSelectedArgument(final IStructuredSelection selection) {
    Set<PredicateSignatureRefactoring.Argument> set = getSelectedArguments(selection);
    PredicateSignatureRefactoring.Argument selected = set.size() == 1 ? set.iterator().next() : null;
    return selected;
  }
  /**
   * Returns -1 when there is no single selected argument or it is not in the list, otherwise its
   * position found through indexOf.
   */
  private static int getSelectedArgumentIndex(final IStructuredSelection selection,
                                                     List<PredicateSignatureRefactoring.Argument> list) {
    {
      PredicateSignatureRefactoring.Argument selected = getSingleSelectedArgument(selection);
      if (selected != null) {
        return list.indexOf(selected);
      } else {
        return -1;
      }
    }
  }
  
  /**
   * Either label or image may be null; buttons fill the box width so they share one width.
   */
  private Button createPushButton(Composite parent,
                                  String label,
                                  Image image) {
    final Button button = new Button(parent, SWT.PUSH);
    if (image != null) {
      button.setImage(image);
    }
    if (label != null) {
      button.setText(label);
    }
    button.setFont(parent.getFont());
    GridData gd = new GridData(SWT.FILL, SWT.CENTER, GRAB_EXCESS_HORIZONTAL_SPACE, !GRAB_EXCESS_VERTICAL_SPACE);
    button.setLayoutData(gd);
    return button;
  }

  /**
   * The enablement is computed from the viewer's current selection, not from the event, so the
   * method can also be called with null after the buttons change the list.
   */
  private void enableButtons(SelectionChangedEvent evt) {
    ISelection eventSelection = evt != null ? evt.getSelection() : null;
    IStructuredSelection listSelection = iArgListViewer.getStructuredSelection();
    assert Utils.expect(eventSelection == null || (eventSelection instanceof IStructuredSelection
                                                   && listSelection.getFirstElement() == ((IStructuredSelection)eventSelection).getFirstElement()));
    final int selectionCount = listSelection.size();

    List<PredicateSignatureRefactoring.Argument> argList = iArgList;
    int index = getSelectedArgumentIndex(listSelection, argList);
    // Example: with three arguments and the last selected (index 2), Move up is enabled and Move
    // down is not.
    iUpButton.setEnabled(index > 0);
    iDownButton.setEnabled(index >= 0 && index < argList.size() - 1);

    if (iEditButton != null) {
      iEditButton.setEnabled(selectionCount == 1);
    }
    iRemoveButton.setEnabled(selectionCount > 0);
    assert Utils.expect(argList.size() >= selectionCount);
    // Add needs room below 255 arguments and at most one selected row, since the insertion point
    // is taken from a single selection.
    iAddButton.setEnabled(argList.size() < MAX_ARITY_INCLUSIVE
                          && (selectionCount == 0
                              || (selectionCount == 1
                                  && ! argList.isEmpty())));
  }

  /**
   * Builds a one-column box for the buttons in the second grid column of the page.
   */
  private Composite createButtonBoxControl(Composite parent) {
    Composite buttonBox = new Composite(parent, SWT.NONE);
    {
      GridLayout layout = new GridLayout(1, !MAKE_COLUMNS_EQUAL_WIDTH);
      layout.marginWidth = 0;
      layout.marginHeight = 0;
      buttonBox.setLayout(layout);
      buttonBox.setFont(parent.getFont());
      GridData gd = new GridData(SWT.BEGINNING, SWT.BEGINNING, !GRAB_EXCESS_HORIZONTAL_SPACE, !GRAB_EXCESS_VERTICAL_SPACE);
      gd.horizontalSpan = 1;
      buttonBox.setLayoutData(gd);
    }
    createButtons(buttonBox);
    // Clears the button fields when the box is disposed so no handler uses disposed widgets
    // through them.
    buttonBox.addDisposeListener((event) -> {
          iAddButton = null;
          iRemoveButton = null;
          iEditButton = null;
          iUpButton = null;
          iDownButton = null;
        });
    return buttonBox;
  }

  /**
   * Supplies the text for both columns and per-row colours; fonts are left to the table default.
   */
  private class ArgListLabelProvider extends LabelProvider
  implements ITableLabelProvider, IFontProvider, IColorProvider{

    private Font iBold =  null;

    @Override
    public String getColumnText(Object element,
                                int columnIndex) {
      if (element instanceof PredicateSignatureRefactoring.Argument) {
        PredicateSignatureRefactoring.Argument argument = (PredicateSignatureRefactoring.Argument)element;
        if (columnIndex == NAME_COLUMN) {
          String variableName = argument.getVariableName();
          // Added arguments show their own name; an argument without a name shows "Arg_" and its
          // 1-based original position, for example original position 0 shows "Arg_1".
          return variableName != null
            ? variableName : new StringBuilder("Arg_").append(Integer.toString(argument.getOriginalPosition()+1, 10)).toString();
        } else if (columnIndex == ARGNO_COLUMN) {
          // "#" shows the 1-based original position, for example position 2 shows "3"; arguments
          // added on this page show "-".
          if (argument.isOriginal()) {
            return Integer.toString(argument.getOriginalPosition()+1, 10);
          } else {
            return "-";
          }
        }
      }
      assert Utils.unexpected();
      // Fallback text for unknown elements or columns, built so the row still shows something
      // readable.
      return "" + "Column #" + columnIndex + ": " + element;
    }

    @Override
    public Image getColumnImage(Object element,
                                @SuppressWarnings("unused") int columnIndex) {
      return null /* label icons */;
    }

    @Override
    public Font getFont(Object element) {
      return null;
    }

    @Override
    public void dispose() {
      // The field is cleared before the font is disposed so a second dispose call does not release
      // it again.
      Font font = iBold;
      iBold = null;
      if (font != null) {
        font.dispose();
      }
      super.dispose();
    }

    @Override
    public Color getForeground(Object element) {
      // Display.getCurrent is only non-null on the UI thread, where label providers are called.
      if (isUnmodifiable(element)) {
        return Display.getCurrent().getSystemColor(SWT.COLOR_INFO_FOREGROUND);
      } else {
        return null;
      }
    }

    @Override
    public Color getBackground(Object element) {
      if (isUnmodifiable(element)) {
        return Display.getCurrent().getSystemColor(SWT.COLOR_INFO_BACKGROUND);
      } else {
        return null;
      }
    }

    /**
     * With modifiable fixed to true this returns false for every element, so the table keeps its
     * default colours.
     */
    boolean isUnmodifiable(Object element) {
      final boolean modifiable = true;
      if (modifiable) {
        return false;
      }
      if (element instanceof PredicateSignatureRefactoring.Argument) {
        if (((PredicateSignatureRefactoring.Argument)element).isOriginal()) {
          return true;
        }
      }
      return false;
    }
    
  }

  private Text createNameField(Composite parent) {
    Text field = new Text(parent, SWT.LEFT | SWT.SINGLE | SWT.BORDER);
    field.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    return field;
  }
  @Override
  protected PredicateSignatureRefactoring getRefactoring() {
    return (PredicateSignatureRefactoring) super.getRefactoring();
  }

  /**
   * Runs after every name keystroke and every list change: both setters report a status, they are
   * merged, and the page can be finished unless the result holds a fatal error.
   */
  private void handleInputChanged() {
    RefactoringStatus status = new RefactoringStatus();

    final PredicateSignatureRefactoring refactoring = getRefactoring();
    status.merge(refactoring.setNewName(Objects.requireNonNull(iNameField.getText())));
    status.merge(refactoring.setNewArguments(iArgList));

    setPageComplete(! status.hasFatalError());

    int severity = status.getSeverity();
    String message = status.getMessageMatchingSeverity(severity);
    // Info, warning and error messages are shown at their severity; an OK status clears the
    // message area.
    if (severity >= RefactoringStatus.INFO) {
      setMessage(message, severity);
    } else {
      setMessage("", NONE);
    }
  }

  /**
   * Boolean.valueOf makes any stored value other than "true", ignoring case, read as false.
   */
  private boolean getBooleanSetting(String key, boolean defaultValue) {
    String value = getRefactoringSettings().get(key);
    if (value != null) {
      return Boolean.valueOf(value).booleanValue();
    } else {
      return defaultValue;
    }
  }

  /**
   * A null check box is skipped, so nothing is stored for a button that was never created.
   */
  private void saveBooleanSetting(String key, Button checkBox) {
    if (checkBox != null) {
      getRefactoringSettings().put(key, checkBox.getSelection());
    }
  }

  /**
   * Inside a dialog, settings are kept only when it closed with OK; other containers always save.
   */
  private boolean shouldSaveSettings() {
    if (getContainer() instanceof Dialog) {
      return ((Dialog)getContainer()).getReturnCode() == Window.OK;
    } else {
      return true;
    }
  }
  
  @Override
  public void dispose() {
    // Settings are read from the check boxes before the superclass disposes the page.
    if (shouldSaveSettings()) {
      saveBooleanSetting("P_REFACTOR_DIALOG_RENAME_PREDICATE_LOCAL_ONLY", iLocalOnlyButton);
      saveBooleanSetting("P_REFACTOR_DIALOG_RENAME_PREDICATE_REFORMAT", iReformatButton);
    }
    super.dispose();
  }
}
