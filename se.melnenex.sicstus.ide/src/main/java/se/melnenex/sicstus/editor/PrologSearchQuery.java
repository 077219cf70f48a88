/*
 * Runs an Eclipse search over Prolog load units, matching terms either by callable name or by a
 * template that must subsume a subterm. run clears the result, lets the model manager hand indexed
 * units to the inner processor, then processes any scope units that phase did not reach. Both
 * phases share one visited set, so a unit's terms are scanned only when it is first added to that
 * set, and units outside the scope are marked but not scanned. Each match becomes a FileMatch
 * whose LineElement carries the text of the line holding the term.
 */
package se.melnenex.sicstus.editor;

import com.github.krukow.clj_lang.PersistentHashSet;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IRegion;
import org.eclipse.search.ui.ISearchQuery;

import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.PrologModelException;
import se.melnenex.sicstus.core.PrologModelManager;
import se.melnenex.sicstus.core.TermUtils;
import se.melnenex.sicstus.core.model.LoadContext;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.Operators;
import se.melnenex.sicstus.scanner.PrologTextItem;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.scanner.Writer;
import se.melnenex.sicstus.utils.Utils;

public class PrologSearchQuery implements ISearchQuery
{
  /**
   * Passed to getTerm for every item, so the terms scanned are those getTerm returns when asked to
   * include recovered ones.
   */
  protected static final boolean DO_INCLUDE_RECOVERED = true;

  /**
   * Created lazily by getSearchResult and kept across reruns; run empties it before each search.
   */
  private PrologSearchResult iSearchResult;
  /**
   * Decides which units are scanned (isFiltered), adds units beyond the indexed ones in run, and
   * supplies the text used in the result label.
   */
  private final PrologSearchPage.PrologSearchScope iScope;

  /**
   * The constructors set exactly one of iTemplate and iName; visitTerm picks the search mode by
   * which one is non-null.
   */
  private final ITerm iTemplate;
  private final IName iName;
  /**
   * Quoted written form of the name or template, fixed at construction and shown in the result
   * label.
   */
  private final String iSearchString;

  /**
   * Name search: the label text comes from writeqAtomName, so an atom needing quotes is shown
   * quoted.
   */
  public PrologSearchQuery(final IName name,
      PrologSearchPage.PrologSearchScope scope)
  {
    assert Utils.invariant(name != null);
    iName = name;
    iTemplate = null;
    iScope = scope;
    iSearchString = new Writer().writeqAtomName(name);
  }

  /**
   * Template search: any subterm the template subsumes counts as a match.
   */
  public PrologSearchQuery(final ITerm template,
      PrologSearchPage.PrologSearchScope scope)
  {
    assert Utils.invariant(template != null);
    iName = null;
    iTemplate = template;
    iScope = scope;
    iSearchString = new Writer().writeq(template);
  }


  /**
   * Callback object for visitIndexedModels; it holds the same visited set that run later uses to
   * skip units already done.
   */
  private final class IndexedModelProcessorImplementation implements PrologModelManager.IIndexedModelProcessor
  {
    private final PrologSearchResult iSearchResult;
    private final Set<IPrologLoadUnitHandle> iVisitedUnits;

    private IndexedModelProcessorImplementation(PrologSearchResult searchResult,
        Set<IPrologLoadUnitHandle> visitedUnits)
    {
      iSearchResult = searchResult;
      iVisitedUnits = visitedUnits;
    }

    /**
     * Tells the model manager to skip units already scanned, whether reached directly or through
     * another unit's load tree.
     */
    @Override
    public boolean shouldVisit(IPrologLoadUnitHandle unit)
    {
      return !iVisitedUnits.contains(unit);
    }

    @Override
    public void processSelfContained(IPrologLoadUnitHandle unit, IProgressMonitor monitor)
        throws CoreException
    {
      processUnit(iVisitedUnits, unit, monitor);
    }

    @Override
    public void processNonSelfContained(IPrologLoadUnitHandle unit, IProgressMonitor monitor)
        throws CoreException
    {
      processUnit(iVisitedUnits, unit, monitor);
    }

    /**
     * Splits the monitor into two ticks, one for loading the unit's model and one for scanning
     * every model loaded under its root; an already visited unit is skipped, and the monitor is
     * closed in every case.
     */
    protected void processUnit(Set<IPrologLoadUnitHandle> visitedUnits, IPrologLoadUnitHandle unit, IProgressMonitor monitor)
        throws PrologModelException
    {
      SubMonitor sm = SubMonitor.convert(monitor, 2);
      try
        {
          if (!visitedUnits.contains(unit))
            {
              // Climbing to the root model lets the scan cover the whole load tree the unit
              // belongs to, not only the unit itself.
              PrologLoadUnitModel rootModel = unit.getModel(getLoadContext(unit), sm.newChild(1)).getRootModel();

              processRootedModel(rootModel, visitedUnits, sm.newChild(1));
            }
        }
      finally
        {
          if (monitor != null)
            monitor.done();
        }
    }

    /**
     * Walks every model loaded under the root; a unit reached from several roots is scanned once
     * because only its first add to the set succeeds.
     */
    private void processRootedModel(PrologLoadUnitModel rootModel,
        Set<IPrologLoadUnitHandle> visitedUnits, SubMonitor sm)
    {
      assert Utils.invariant(rootModel.getRootModel() == rootModel);
      PrologLoadUnitModel[] allLoadedModels = rootModel.getAllLoadedModels();
      int workRemaining = allLoadedModels.length;
      sm.setWorkRemaining(workRemaining);
      for ( PrologLoadUnitModel m : allLoadedModels )
        {
          IPrologLoadUnitHandle unit = m.getUnit();
          // The add runs before the scope check, so out-of-scope units are still recorded as
          // visited and are never looked at again in this run.
          if (visitedUnits.add(unit) && !isFiltered(unit))
            {
              visitModelTerms(m, sm.newChild(1));
            }
          else
            {
              // Skipped units lower the remaining work count instead of taking a child tick.
              workRemaining--;
              sm.setWorkRemaining(workRemaining);
            }
        }
    }

    /**
     * One tick per item; the holder is fresh per model, so that model's text is loaded at most
     * once and only when a match needs a line.
     */
    private void visitModelTerms(PrologLoadUnitModel model, SubMonitor sm)
    {
      PrologTextItem[] items = model.getItems();
      sm.setWorkRemaining(items.length);
      final Document[] docHolder = new Document[1];
      for ( PrologTextItem item : items )
        {
          visitModelItem(item, model, docHolder, sm.newChild(1));
        }
    }

    private void visitModelItem(PrologTextItem item, PrologLoadUnitModel model,
        final Document[] docHolder, SubMonitor sm)
    {
      // Items whose getTerm returns null have nothing to match and are skipped.
      Term term = item.getTerm(DO_INCLUDE_RECOVERED);
      if (term != null)
        {
          visitTerm(term, model, docHolder, sm);
        }
    }

    /**
     * Name mode takes precedence: each subterm is passed to matchTermName; otherwise each subterm
     * the template subsumes, meaning subsumes returns non-null, is added as a match.
     */
    private void visitTerm(Term term, PrologLoadUnitModel model, final Document[] docHolder,
        SubMonitor sm)
    {
      final IName name = PrologSearchQuery.this.getName();
      if (name != null)
        {
          for ( Term t : term.subTerms() )
            {
              matchTermName(t, name, iSearchResult, docHolder, model);
            }
          return;
        }
      final ITerm template = PrologSearchQuery.this.getTemplate();
      if (template != null)
        {
          for ( Iterator<Term> iterator = term.subTerms().iterator(); iterator.hasNext(); )
            {
              Term t = iterator.next();
              if (TermUtils.subsumes(template, t) != null)
                {
                  iterator.remove();
                  String lineContents = "some line contents";

                  // If the model text cannot be read the error is logged and an empty document is
                  // used, so offsets past its end fall into the catch below and the line shows as
                  // "<unknown>".
                  if (docHolder[0] == null)
                    {
                      String contents;
                      try
                        {
                          contents = model.getContents();
                        }
                      catch (PrologModelException e)
                        {
                          PluginLog.logError(e);
                          contents = "";
                        }
                      docHolder[0] = new Document(contents);
                    }
                  Document doc = docHolder[0];
                  IRegion lineInfo;
                  try
                    {
                      // The line holding the term's start offset is taken from the document, and
                      // its text becomes the line shown for the match.
                      lineInfo = doc.getLineInformationOfOffset(t.getOffset());
                      lineContents = doc.get(lineInfo.getOffset(), lineInfo.getLength());
                    }
                  catch (BadLocationException e)
                    {
                      PluginLog.logError(e);
                      lineContents = "<unknown>";
                      lineInfo = null;
                    }
                  boolean matchEntireMatch = true;
                  // With matchEntireMatch true, the highlighted region is the whole term rather
                  // than just its name.
                  IRegion matchRegion = matchEntireMatch ? null : t.getNameRegion();
                  if (matchRegion == null) {
                    matchRegion = t.getRegion();
                  }
                  iSearchResult.addMatch(new FileMatch(model.getUnit(),
                      matchRegion,
                      new LineElement(model.getUnit(), matchRegion, lineContents)));
                }
            }
          return;
        }
    }

    /**
     * A subterm matches when Term.isCallable accepts it for the name; the name's region is
     * highlighted, falling back to the whole term region when the term has none.
     */
    protected void matchTermName(final Term t, final IName name,
        PrologSearchResult searchResult,
        final Document[] docHolder, PrologLoadUnitModel model)
    {
      if (Term.isCallable(t, name))
        {
          String lineContents = "some line contents";
          IRegion lineInfo ;

          // Same lazy load as in template mode: the shared holder fills once per model, and a read
          // failure leaves an empty document.
          if (docHolder[0] == null)
            {
              String contents;
              try
                {
                  contents = model.getContents();
                }
              catch (PrologModelException e)
                {
                  PluginLog.logError(e);
                  contents = "";
                }
              docHolder[0] = new Document(contents);
            }
          Document doc = docHolder[0];
          try
            {
              lineInfo = doc.getLineInformationOfOffset(t.getOffset());
              lineContents = doc.get(lineInfo.getOffset(), lineInfo.getLength());
            }
          catch (BadLocationException e)
            {
              PluginLog.logError(e);
              lineContents = "<unknown>";
              lineInfo = null;
            }
          IRegion matchRegion = t.getNameRegion();
          if (matchRegion == null)
            {
              assert Utils.tellme();
              matchRegion = t.getRegion();
            }
          searchResult.addMatch(new FileMatch(
              model.getUnit(),
              matchRegion,
              new LineElement(model.getUnit(), matchRegion, lineContents)));
        }
    }

    /**
     * Every unit gets a new LoadContext built from new Operators(1); the unit argument is not
     * consulted.
     */
    private LoadContext getLoadContext(IPrologLoadUnitHandle unit)
    {
      // FIXME implement wrt operators
      return new LoadContext(new Operators(1));
    }
  }

  /**
   * One tick goes to the indexed phase and the rest to scope units; a CoreException turns into an
   * error status with its severity, and the monitor is closed before returning.
   */
  @Override
  public IStatus run(IProgressMonitor monitor)
      throws OperationCanceledException
  {
    SubMonitor sm = SubMonitor.convert(monitor, 2);
    try
      {
        PrologSearchResult searchResult = getSearchResult();
        // Without this, a rerun would add its matches to those of the previous run.
        searchResult.removeAll();

        Set<IPrologLoadUnitHandle> visitedUnits = new HashSet<>();
        IndexedModelProcessorImplementation processor = new IndexedModelProcessorImplementation(searchResult, visitedUnits);
        PrologModelManager.getPrologModelManager().visitIndexedModels(processor, sm.split(1));

        // The scope may include non-indexed or not yet indexed files. 
        PersistentHashSet<IPrologLoadUnitHandle> units = iScope.getUnits();
        // An empty scope unit set leaves only the indexed phase.
        if (units.count() > 0)
          {
            // avoid redoing work
            Set<IPrologLoadUnitHandle> todo = new HashSet<>(units);
            todo.removeAll(visitedUnits);
            if (!todo.isEmpty())
              {
                // One tick per unit still to do, so progress follows the size of the leftover set.
                sm.setWorkRemaining(todo.size());
                for (IPrologLoadUnitHandle u : todo)
                  {
                    // Processing an earlier unit may already have visited this one.
                    if (!visitedUnits.contains(u))
                      processor.processUnit(visitedUnits, u, sm.split(1));
                  }
              }
          }
        assert Utils.noop();
      }
    catch (CoreException e)
      {
        assert Utils.tellme();
        // The status carries the plugin id, code 0 and the exception as cause.
        return new Status(e.getStatus().getSeverity(), Plugin.getPluginId(), 
            0, "Error processing search", e);
      }
    finally
      {
        if (monitor != null)
          monitor.done();
      }
    return Status.OK_STATUS;
  }

  /**
   * True for units the scope does not contain; such units are marked visited but their terms are
   * not scanned.
   */
  protected boolean isFiltered(IPrologLoadUnitHandle unit)
  {
    return ! iScope.contains(unit);
  }

  @Override
  public String getLabel()
  {
    return "Prolog Search";
  }

  /**
   * Picks singular or plural wording, e.g. "foo" with 3 matches gives 'foo' - 3 matches in plus
   * the scope description; the doubled quotes in the pattern print as single quotes, and
   * MessageFormat groups large counts such as 1,234.
   */
  public String getResultLabel(int nMatches)
  {
    String searchString = getSearchString();
    if (nMatches == 1) {
      Object[] args = {searchString, getScopeDescription()};
      return MessageFormat.format("''{0}'' - 1 match in {1}", args);
    } else {
      Object[] args = {searchString, nMatches, getScopeDescription()};
      return MessageFormat.format("''{0}'' - {1} matches in {2}", args);
    }
  }

  private String getScopeDescription()
  {
    PrologSearchPage.PrologSearchScope scope = getScope();
    return scope.getDescription();
  }

  private String getSearchString()
  {
    return iSearchString;
  }

  @Override
  public boolean canRerun()
  {
    return true;
  }

  @Override
  public boolean canRunInBackground()
  {
    return true;
  }

  /**
   * The first call creates the result bound to this query; later calls return the same instance.
   */
  @Override
  public PrologSearchResult getSearchResult()
  {
    if (iSearchResult == null)
      {
        iSearchResult = new PrologSearchResult(this);
      }
    return iSearchResult;
  }

  public IName getName()
  {
    return iName;
  }

  private PrologSearchPage.PrologSearchScope getScope()
  {
    return iScope;
  }

  /**
   * Always false.
   */
  public boolean isFileNameSearch() {
    return false;
  }


  public ITerm getTemplate()
  {
    return iTemplate;
  }

}
