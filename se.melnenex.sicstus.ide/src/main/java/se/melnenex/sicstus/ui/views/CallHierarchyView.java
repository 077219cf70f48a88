/*
 * Shows an Eclipse view with a lazily expanded tree of the callers of a Prolog predicate, or of
 * the units that load a Prolog unit. A setRoot method wraps the start point in a one-element
 * ModelElement array. setInputInternal reads preferences, works out which projects may be
 * searched, and then, on the UI thread, stores those settings in the view's fields and hands the
 * array to the TreeViewer. When a node expands, DeferredTreeContentManager calls the node's
 * deferred adapter in a background job. That runs a ModelProcessor over the last post-indexing
 * event, which calls back process for each unit; each caller found there becomes a child node
 * through makeInput. Selecting a node opens its best-located call site, reference, definition or
 * unit in an editor.
 */
package se.melnenex.sicstus.ui.views;

import com.github.krukow.clj_lang.IPersistentList;
import com.github.krukow.clj_lang.PersistentList;
import com.google.common.base.Objects;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.progress.DeferredTreeContentManager;
import org.eclipse.ui.progress.IDeferredWorkbenchAdapter;
import org.eclipse.ui.progress.IElementCollector;
import org.eclipse.ui.progress.PendingUpdateAdapter;

import se.melnenex.sicstus.core.IPrologElement;
import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.IPrologModelParent;
import se.melnenex.sicstus.core.IPrologProject;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.IndexChangedEvent;
import se.melnenex.sicstus.core.ModelProcessor;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.PrologModelException;
import se.melnenex.sicstus.core.PrologModelManager;
import se.melnenex.sicstus.core.model.AbstractPrologModelLoadFilesDirective;
import se.melnenex.sicstus.core.model.LoadContext;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologLoadUnitModelManager;
import se.melnenex.sicstus.core.model.PrologModelClause;
import se.melnenex.sicstus.core.model.PrologModelDirective;
import se.melnenex.sicstus.core.model.PrologModelElement;
import se.melnenex.sicstus.core.model.PrologModelForeignDirective;
import se.melnenex.sicstus.core.model.PrologModelGoalExpansionDirective;
import se.melnenex.sicstus.core.model.PrologModelPredicate;
import se.melnenex.sicstus.core.model.PrologModelTextElement;
import se.melnenex.sicstus.core.model.PrologModelUseModuleDirective;
import se.melnenex.sicstus.editor.PrologEditor;
import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.indexer.PostIndexChangedEvent;
import se.melnenex.sicstus.indexer.PrologIndexerJob;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.ITextLocated;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Pair;
import se.melnenex.sicstus.utils.PersistentUtils;
import se.melnenex.sicstus.utils.Utils;

@SuppressWarnings("restriction")
public class CallHierarchyView extends ViewPart {
	

	/**
	 * The ID of the view as specified by the extension.
	 */
	public static final String ID = "se.melnenex.sicstus.views.id.callhierarchy";

	/**
	 * Returned by getChildren while the private children field is null; it is only set to null in
	 * this class, so real children reach the viewer through the deferred collector instead.
	 */
	private static final ModelElement[] NO_CHILDREN = new ModelElement[0];
	/**
	 * Shared default for call and reference term lists; persistent lists cannot be changed, so one
	 * instance can serve every node that has no terms.
	 */
	private static final IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>> NO_TERMS = PersistentList.emptyList();

	public static final int test = 0;
	public static final boolean ignoreCancel = false;

	/**
	 * Read again on each setInputInternal call, so preference changes apply to the next root that
	 * is set.
	 */
	private final IPreferenceStore iPreferenceStore = Plugin.getDefault().getPreferenceStore(); 
	/**
	 * The next four fields are written together on the UI thread in setInputInternal's runnable
	 * and read by process and isMatchingCallee during background fetches. When this is false,
	 * process skips units that lie in reference projects.
	 */
	private boolean searchReferenceProjects;
	private boolean searchUnrelatedProjects;
	/**
	 * Null means no project restriction; otherwise process skips units whose project is outside
	 * this set, unless unrelated projects are searched or the unit is in a reference project.
	 */
	private Set<IProject> searchedProjects;
	/**
	 * When true, isMatchingCallee never sets modelUnitMustMatch, so any name, module and arity
	 * match counts as a caller.
	 */
	private boolean iRelaxedUnitMatching;

	private TreeViewer treeViewer;

	LabelProvider labelProvider;

	/**
	 * One tree node: a predicate, directive or unit. It holds the terms that linked it to its
	 * parent node, and computes its children by scanning indexed units for code that calls or
	 * references it.
	 */
	public abstract class ModelElement extends PlatformObject {

		private static final boolean NEW_PROCESSED_LOGIC = true;

		/**
		 * The node this one was found under; null for roots. It drives isRecursive, equals and the
		 * content provider's getParent.
		 */
		private final ModelElement parentElement;

		/**
		 * Lets the generic ModelProcessor drive the walk over the last post-indexing event, while
		 * each visited unit is handed back to this node's process method with the collector
		 * captured at construction.
		 */
		private final class ModelProcessorExtension extends ModelProcessor {
			private final PostIndexChangedEvent iPostIndexingEvent;
			private final IElementCollector iCollector;
			private final Map<IPrologLoadUnitHandle, IPrologModelParent[]> iSeenParents;

			private ModelProcessorExtension(PostIndexChangedEvent postIndexingEvent, IElementCollector collector, Map<IPrologLoadUnitHandle, IPrologModelParent[]> seenParents) {
				iPostIndexingEvent = postIndexingEvent;
				iCollector = collector;
				iSeenParents = seenParents;
			}
			@Override
			protected void process(IPrologLoadUnitHandle unit, LoadContext loadContext, Set<IPrologLoadUnitHandle> processed, SubMonitor	sm) {
				ModelElement.this.process(unit, loadContext, iCollector, processed, sm);
			}
			@Override
			protected IPrologLoadUnitHandle getPreferredUnit() {
				return ModelElement.this.getPreferredUnit();
			}
			@Override
			protected boolean isPreferredUnit(IPrologLoadUnitHandle unit) {
				// True only when a preferred unit exists and equals the given unit; with no
				// referring unit and no unit, no unit is preferred.
				IPrologLoadUnitHandle preferredUnit = getPreferredUnit();
				if (preferredUnit != null && preferredUnit.equals(unit)) {
					return true;
				} else {
					return false;
				}
			}
			@Override
			protected String getDescription() {
				return "Looking for callers of " + ModelElement.this.getText();
			}
			@Override
			protected IPrologLoadUnitHandle[] getSelfContainedRootedUnits() {
				// Copies the event's set into an array; the event is the one captured when the
				// fetch started, so later index changes do not affect this walk.
				return iPostIndexingEvent.getSelfContainedRootedUnits().toArray(new IPrologLoadUnitHandle[iPostIndexingEvent.getSelfContainedRootedUnits().size()]);
			}
			@Override
			protected IPrologLoadUnitHandle[] getNonSelfContainedRootedUnits() {
				return iPostIndexingEvent.getNonSelfContainedRootedUnits().toArray(new IPrologLoadUnitHandle[iPostIndexingEvent.getNonSelfContainedRootedUnits().size()]);
			}
			@Override
			protected IPrologModelParent[] getSeenParents(IPrologLoadUnitHandle unit) {
				// Returns null for units the event has no entry for.
				return iSeenParents.get(unit);
			}
		}


		private ModelElement[] children;
		private final IName name;
		private final int arity;
		private final IName module;
		private final IPrologLoadUnitHandle unit;
		private final IPrologModelParent parent;
		private final PrologLoadUnitModel model;

		/**
		 * Returned from getAdapter so DeferredTreeContentManager treats every ModelElement as
		 * deferred: isContainer answers hasChildren, and fetchDeferredChildren runs in a
		 * background job. A null rule means the fetch job takes no scheduling rule.
		 */
		private final IDeferredWorkbenchAdapter deferredWorkbenchAdapter = new IDeferredWorkbenchAdapter() {

			public boolean isContainer() {
				return ModelElement.this.mayHaveChildren();
			}

			public Object[] getChildren(Object object) {
				assert object == ModelElement.this;
				return ModelElement.this.getChildren();
			}

			public void fetchDeferredChildren(Object object, IElementCollector collector, IProgressMonitor monitor) {
				assert object == ModelElement.this;
				ModelElement.this.fetchDeferredChildren(collector, monitor);
			}

			public String getLabel(Object o) {
				assert o == ModelElement.this;
				return getText();
			}

			public ImageDescriptor getImageDescriptor(Object object) {
				return null;
			}

			public Object getParent(Object o) {
				assert o == ModelElement.this;
				return null;
			}

			public ISchedulingRule getRule(Object object) {
				return null;
			}
		};

		/**
		 * Call sites, each paired with the unit holding it, where this node's code calls the
		 * parent node. The label counts them and openSelection picks one to open.
		 */
		private final IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>> callTerms;

		/**
		 * Non-call references to the parent node, used in the same way as callTerms when no call
		 * term exists.
		 */
		private final IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>> referenceTerms;

		private final String text;

		/**
		 * Compared by sameAs; directive nodes store their directive here, so two directive nodes
		 * match only for the same directive.
		 */
		private final Object key;

		/**
		 * Unit from which the root was requested; getPreferredUnit puts it ahead of unit, so that
		 * unit's code is searched first.
		 */
		private final IPrologLoadUnitHandle referringUnit;

		private final PrologModelManager prologModelManager;

		/**
		 * Either text or name must be given and callTerms must not be null; when text is null the
		 * label is built from name, module and arity.
		 */
		public ModelElement(String text, IName name, int arity, IName module, IPrologLoadUnitHandle unit,
				IPrologModelParent parent, PrologLoadUnitModel model, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>> callTerms,
				IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>> referenceTerms, ModelElement parentElement, Object key, IPrologLoadUnitHandle referringUnit) {
			super();
			assert text != null || name != null;
			// For example, module lists, name append and arity 3 give "lists:append/3".
			this.text = text != null ? text : getText(name, module, arity);
			this.name = name;
			this.arity = arity;
			this.module = module;
			this.unit = unit;
			this.parent = parent;
			this.model = model;
			children = null;
			assert callTerms != null;
			this.callTerms = callTerms;
			this.referenceTerms = referenceTerms;
			this.parentElement = parentElement;
			this.key = key;
			this.referringUnit = referringUnit;
			this.prologModelManager = PrologModelManager.getPrologModelManager();
		}

		public ModelElement(IName name, int arity, IName module, IPrologLoadUnitHandle unit,
				IPrologModelParent parent, PrologLoadUnitModel model, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>> callTerms, 
				IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>> referenceTerms, ModelElement parentElement, IPrologLoadUnitHandle referringUnit) {
			this(null, name, arity, module, unit, parent, model, callTerms, referenceTerms, parentElement, null, referringUnit);
		}

		/**
		 * Uses getString and falls back to toString when it returns null; a negative arity means
		 * any arity and prints as "/[...]", so name foo with no module and arity -1 gives
		 * "foo/[...]".
		 */
		private String getText(IName name, IName module, int arity) {
			assert name != null;
			String nameString = name.getString();
			if (nameString == null)
				nameString = name.toString();
			String moduleString = null;
			if (module != null) {
				moduleString = module.getString();
				if (moduleString == null)
					moduleString = module.toString();
			}
			final String moduleStringSep = moduleString != null ? moduleString + ":" : "";
			return moduleStringSep + nameString + ( arity >= 0 ? "/" + Integer.toString(arity) : "/[...]");
		}

		public ModelElement[] getChildren() {
			if (children != null)
				return children;
			return NO_CHILDREN;
		}

		@SuppressWarnings("unused")
		protected boolean sameAs(ModelElement other) {
			if (this == other)
				return true;
			if (other == null)
				return false;
			if (!Objects.equal(name, other.name))
				return false;
			if (arity != other.arity)
				return false;
			if (!Objects.equal(unit, other.unit))
				return false;
			if (!Objects.equal(module, other.module))
				return false;
			if (!Objects.equal(parent, other.parent))
				return false;
			if (!Objects.equal(key, other.key))
				return false;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (!Arrays.equals(children, other.children))
				return false;
			assert Utils.expect(model != null);
			assert Utils.expect(other.model != null);
			boolean foo = true;
			if (!foo && !Objects.equal(model, other.model))
				return false;
			return true;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime * result + arity;
			result = prime * result + Arrays.hashCode(children);
			result = prime * result + ((model == null) ? 0 : model.hashCode());
			result = prime * result + ((module == null) ? 0 : module.hashCode());
			result = prime * result + ((name == null) ? 0 : name.hashCode());
			result = prime * result + ((parent == null) ? 0 : parent.hashCode());
			result = prime * result + ((parentElement == null) ? 0 : parentElement.hashCode());
			result = prime * result + ((unit == null) ? 0 : unit.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			final ModelElement other = (ModelElement) obj;
			if (!sameAs(other))
				return false;
			if (parentElement == null) {
				if (other.parentElement != null)
					return false;
			} else if (!parentElement.equals(other.parentElement))
				return false;
			return true;
		}

		@Override
		public String toString() {
			return getText();
		}

		public int getArity() {
			return arity;
		}

		public IName getModule() {
			return module;
		}

		public IPrologLoadUnitHandle getUnit() {
			return unit;
		}

		public IPrologModelParent getParent() {
			return parent;
		}

		public PrologLoadUnitModel getModel() {
			return model;
		}

		/**
		 * With no post-indexed event yet, nothing is added and the node shows as empty once the
		 * pending placeholder is removed.
		 */
		public void fetchDeferredChildren(IElementCollector collector, IProgressMonitor monitor) {
			IndexChangedEvent lastEvent = PrologModelManager
					.getPrologModelManager().getLastPostIndexedEvent();
			if (lastEvent != null)
				fetchDeferredChildren(lastEvent, collector, monitor);
		}

		protected void fetchDeferredChildren(IndexChangedEvent lastEvent, IElementCollector collector,
				IProgressMonitor monitor) {
			// Only a PostIndexChangedEvent carries the rooted units and seen parents the processor
			// needs; other event types add no children.
			if (lastEvent instanceof PostIndexChangedEvent) {
				PostIndexChangedEvent postIndexingEvent = (PostIndexChangedEvent)lastEvent;
				Map<IPrologLoadUnitHandle, IPrologModelParent[]> seenParents = postIndexingEvent.getSeenParents();
				final ModelProcessor processor = new ModelProcessorExtension(postIndexingEvent,
						collector, seenParents);
				// collect drives the walk and calls process, getPreferredUnit and the other
				// overrides of ModelProcessorExtension.
				processor.collect(monitor);
			}
		}

		/**
		 * Throwing unwinds the whole processor walk; a null monitor never cancels.
		 */
		private void checkCancelled(IProgressMonitor monitor) {
			if (monitor != null && monitor.isCanceled())
				throw new OperationCanceledException();
		}

		/**
		 * Decides whether a unit is searched at all, then loads its model and scans it. The first
		 * matching branch wins, and skipped units are not added to processed, so a later visit
		 * checks them again.
		 */
		private void process(IPrologLoadUnitHandle unit, LoadContext loadContext, IElementCollector collector, Set<IPrologLoadUnitHandle> processed,
				IProgressMonitor progressMonitor) {
			final boolean collectCallsForExternals = true;

			checkCancelled(progressMonitor);

			// Takes the project from the Prolog project first, then from the file; units with
			// neither, such as external files, keep a null project and pass the project filters.
			IProject unitProject = null;
			if (unitProject == null) {
				IPrologProject unitPrologProject = unit.getProject();
				if (unitPrologProject != null)
					unitProject = unitPrologProject.getProject();
			}
			if (unitProject == null) {
				IFile unitFile = unit.getFile();
				if (unitFile != null)
					unitProject = unitFile.getProject();
			}

			if (!searchReferenceProjects && prologModelManager.isInReferenceProject(unit)) {
				assert Utils.noop();
			} else if (searchedProjects != null && !searchUnrelatedProjects && unitProject != null && !searchedProjects.contains(unitProject) && !prologModelManager.isInReferenceProject(unit)) {
				assert Utils.happens();
			} else if (prologModelManager.isIgnored(unit)) {
				assert Utils.noop();
			} else if (unitProject != null && !unitProject.isAccessible()) {
				assert Utils.happens();
			} else if ((processed == null) || !processed.contains(unit)) {
				// collectCallsForExternals is true, so units without a workspace file are scanned
				// as well.
				if (unit.getFile() != null || collectCallsForExternals) {
					SubMonitor sm = SubMonitor.convert(progressMonitor, 100);
					sm.subTask("Collecting calls from " + unit);
					checkCancelled(sm);

					try {
						long t1= System.nanoTime();
						// Loading the model takes 90 of the 100 ticks and scanning takes 10; a
						// PrologModelException is logged and that unit contributes no callers.
						PrologLoadUnitModel model = unit.getModel(loadContext, sm.newChild(90));

						long t2= System.nanoTime();

						processModelTree(model, collector, processed, sm.newChild(10));

						long t3= System.nanoTime();
						long modelTime = t2-t1;
						long processTime = t3-t2;
						long totalTime = t3-t1;
						// Times are printed only while the indexer's profiling flag is on.
						if (PrologIndexerJob.TIME_PROFILING)
							System.err.println("Processing time "+totalTime/1000000+"ms ("+modelTime/1000000+" + "+processTime/1000000+") for"+model.getUnit());
					}
					catch (PrologModelException e) {
						PluginLog.logError(e);
					}
					sm.subTask("Done Searching for callers in " + unit);
				} else {
					assert Utils.noop();
					if (processed != null)
						processed.add(unit);
				}
			}
		}

		/**
		 * Scans each sub model of a top-level model once, in two passes: pass 0 handles only the
		 * preferred unit, and pass 1 handles the rest. Example: preferred U2 and sub models [U1,
		 * U2, U3]. Pass 0 scans U2 and adds it to processed, so pass 1 scans U1 and U3 and skips
		 * U2. With no preferred unit, i starts at 1 and only one pass runs.
		 */
		private void processModelTree(PrologLoadUnitModel model, IElementCollector collector, Set<IPrologLoadUnitHandle> processed, SubMonitor progressMonitor) {
			// Process each sub model separately, those of the preferred unit first.
			if (model.getSuperModel() != null) {
				assert Utils.unexpected();
				if (processed != null)
					processed.add(unit);
			} else {
				PrologLoadUnitModel[] subModels = model.getModels();
				SubMonitor sm = SubMonitor.convert(progressMonitor, (subModels.length));
				IPrologLoadUnitHandle preferredUnit = getPreferredUnit();
				int i = preferredUnit != null ? 0 : 1;
				for (; i < 2; i++) {
					for (PrologLoadUnitModel subModel : subModels) {
						IPrologLoadUnitHandle unit2 = subModel.getUnit();
						if (i == 0 && !preferredUnit.equals(subModel.getUnit())) {
							assert Utils.noop();
							continue;
						}
						boolean magic = false;
						// With magic false, this reduces to skipping sub models that are already
						// in processed, so a sub model shared by several roots is scanned once per
						// fetch.
						if (((!magic || subModel == model) && (processed != null && processed.contains(unit2)))) {
							assert Utils.noop();
							if (processed != null)
								processed.add(unit2);
						} else {
							if (processed != null)
								processed.add(unit2);
							processModel(subModel, collector, processed, sm.newChild(1));
						}
					}
				}
			}
		}

		private IPrologLoadUnitHandle getPreferredUnit() {
			return getReferringUnit() != null ? getReferringUnit() : getUnit();
		}

		/**
		 * Example of the work estimate: 3 predicates and 2 directives give 3*2 + 2*2 + 1 = 11
		 * units of work.
		 */
		protected void processModel(PrologLoadUnitModel model, IElementCollector collector, Set<IPrologLoadUnitHandle> processed, SubMonitor monitor) {
			SubMonitor sm = SubMonitor.convert(monitor, 10);
			checkCancelled(sm);
			PrologModelPredicate[] preds = model.getLocalPredicates();
			PrologModelDirective[] directives = model.getDirectives();
			int workRemaining = preds.length * 2 + directives.length * 2 + 1;
			sm.setWorkRemaining(workRemaining);

			Map<IQualifiedFunctorReference, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> references = new HashMap<IQualifiedFunctorReference, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>>();
			Map<IQualifiedFunctorReference, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> callees = new HashMap<IQualifiedFunctorReference, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>>();
			Map<IPrologElement, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> others = null;
			Map<IQualifiedFunctorReference, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> foreignSymbols = null;

			for (PrologModelPredicate pred : preds) {
				checkCancelled(sm);
				// The two maps are reused; clearing them stops callees of the previous predicate
				// from leaking into this one.
				references.clear();
				callees.clear();

				SubMonitor predMonitor = sm.newChild(1);
				workRemaining--;
				PrologModelClause[] clauses = pred.getClauses();
				predMonitor.setWorkRemaining(clauses.length + 1);
				// Callees of all clauses go into the same maps, so a predicate gets at most one
				// child node no matter how many of its clauses make the call.
				for (PrologModelClause clause : clauses) {
					clause.getCallees(predMonitor.newChild(1), callees, others, references, null, foreignSymbols, EnumSet.of(PrologModelTextElement.CalleesOption.RESOLVE_REFERENCES));
				}
				collect(pred, collector, predMonitor.newChild(1), callees, references);
			}
			assert workRemaining > directives.length;
			// After the predicate loop, 2 * directives + 1 remains, and this leaves one unit per
			// directive for the loop below.
			workRemaining -= directives.length;
			assert workRemaining >= 0;
			for (PrologModelDirective directive : directives) {
				// Foreign and goal-expansion directives are not scanned for calls.
				if (directive instanceof PrologModelForeignDirective) {
					assert Utils.happens();
				} else if (directive instanceof PrologModelGoalExpansionDirective) {
					assert Utils.happens();
				} else {
					references.clear();
					callees.clear();
					workRemaining--;
					directive.getCallees(sm.newChild(1), callees, others, references, null, foreignSymbols, EnumSet.of(PrologModelTextElement.CalleesOption.RESOLVE_REFERENCES));
					collect(directive, collector, sm.newChild(1), callees, references);
				}
			}
		}

		/**
		 * Finds the first key in each map that matches this node; HashMap order decides which one
		 * when several match, and only that key's terms are kept. Returns true when either map
		 * matched, even if makeInput then drops the child.
		 */
		protected boolean collect(PrologModelElement caller, IElementCollector collector, IProgressMonitor monitor,
				Map<IQualifiedFunctorReference, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> callees,
				Map<IQualifiedFunctorReference, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> references) {
			IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>> callTerms = NO_TERMS;
			IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>> referenceTerms = NO_TERMS;
			boolean isCaller = false;

			for (IQualifiedFunctorReference calleeRef : references.keySet()) {
				if (isMatchingCallee(caller, calleeRef)) {
					referenceTerms = references.get(calleeRef);
					isCaller = true;
					break;
				}
			}
			for (IQualifiedFunctorReference callerCalleeRef : callees.keySet()) {
				if (isMatchingCallee(caller, callerCalleeRef)) {
					callTerms = callees.get(callerCalleeRef);
					isCaller = true;
					break;
				}
			}

			if (isCaller) {
				collect(caller, callTerms, referenceTerms, collector, monitor);
			}
			return isCaller;
		}

		/**
		 * Net effect: after the name, module and arity tests pass, the caller matches whenever
		 * modelUnitMustMatch is false. When it is true, the caller matches only if the predicate
		 * the caller's model finds lives in this node's unit or shares its include root. Example:
		 * this is foo/2 in unit A, and a caller's model finds a non-multifile foo/2 in unit C with
		 * relaxed matching off, so the caller does not match. If foo/2 is declared multifile, it
		 * matches.
		 */
		protected boolean isMatchingCallee(PrologModelElement caller, IQualifiedFunctorReference callerCalleeRef) {
			boolean isCaller = false;
			boolean modelUnitMustMatch = false;
			if (callerCalleeRef.getName().equals(this.getName())) {
				assert Utils.noop();
				// Modules match when they are identical, including both null, or equal; an arity
				// of -1 on this node matches any arity.
				if (((callerCalleeRef.getModule() == this.getModule() || (callerCalleeRef.getModule() != null && callerCalleeRef
						.getModule().equals(this.getModule())))
						)
						&& (callerCalleeRef.getArity() == this.getArity() || this
								.getArity() == -1)) {
					IQualifiedFunctorReference calleePredRef = PrologLoadUnitModelManager.makePredicateKey(this.getName(), this.getArity(), this.getModule());
					IPrologLoadUnitHandle calleeUnitInCaller = null;
					IPrologLoadUnitHandle calleeIncludeRootUnitInCaller = null;
					IQualifiedFunctorReference calleePredRefInCaller = null;
					PrologLoadUnitModel callerModel = caller.getModel();
					if (callerModel != null) {
						PrologModelPredicate calleeInCaller = callerModel.getPredicate(calleePredRef, null);
						if (calleeInCaller != null) {
							calleePredRefInCaller = calleeInCaller.getPredRef();
							PrologLoadUnitModel calleeModelInCaller = calleeInCaller.getModel();
							calleeUnitInCaller = calleeModelInCaller.getUnit();
							calleeIncludeRootUnitInCaller = calleeModelInCaller.getIncludeRootModel().getUnit();
							// Strict unit matching applies only when relaxed matching is off and
							// the definition the caller sees is not multifile.
							if (!iRelaxedUnitMatching) {
								if (calleeInCaller.isDeclaredMultifile()) {
									assert Utils.noop();
								} else {
									modelUnitMustMatch = true;
								}
							}
						} else {
							assert Utils.noop();
						}
						if (calleePredRefInCaller == null) {
							calleePredRefInCaller = callerModel.resolveReference(calleePredRef, null);
						}
					}
					IPrologLoadUnitHandle elementUnit = this.getUnit();
					PrologLoadUnitModel elementIncludeRootModel = this.getModel() != null ? this.getModel().getIncludeRootModel() : null;
					IPrologLoadUnitHandle elementIncludeRootUnit = elementIncludeRootModel != null ? elementIncludeRootModel.getUnit() : null;
					// For a root built from a bare reference, unit and model are null, so the
					// first test holds whenever the caller's model finds no such predicate.
					if (calleeUnitInCaller == elementUnit
							|| ((calleeIncludeRootUnitInCaller == elementIncludeRootUnit)
									&& elementIncludeRootUnit != null)
									|| (calleeUnitInCaller != null && calleeUnitInCaller.equals(elementUnit))) {
						isCaller = true;
					} else {
						assert Utils.noop();
						if (calleePredRefInCaller != null && calleePredRefInCaller.equals(calleePredRef) && !modelUnitMustMatch) 
							isCaller = true;
					}
					if (!isCaller) {
						assert Utils.happens();
						if (!modelUnitMustMatch)
							isCaller = true;
					}
				}
			}
			return isCaller;
		}

		/**
		 * makeInput returns null when every call term was one of the predicate's own clause heads;
		 * no child is added then.
		 */
		protected void collect(PrologModelElement element, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>> callTerms,
				IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>> referenceTerms,
				IElementCollector collector, IProgressMonitor monitor) {
			ModelElement chInput = makeInput(element, callTerms, referenceTerms, ModelElement.this, null);
			if (chInput != null)
				collector.add(chInput, monitor);
		}

		public IName getName() {
			return name;
		}

		public ModelElement getParentElement() {
			return parentElement;
		}

		@Override
		public <T> T getAdapter(Class<T> adapter) {
			if (adapter == IDeferredWorkbenchAdapter.class) {
				return adapter.cast(getDeferredWorkbenchAdapter());
			}
			return super.getAdapter(adapter);
		}

		private IDeferredWorkbenchAdapter getDeferredWorkbenchAdapter() {
			return deferredWorkbenchAdapter;
		}

		public void removeListener(CallHierarchyContentProvider listener) {
		}

		public void addListener(CallHierarchyContentProvider listener) {
		}

		private CallHierarchyView getOuterType() {
			return CallHierarchyView.this;
		}

		/**
		 * Walks the ancestors and uses sameAs, which ignores depth. Example: foo called by bar,
		 * which is called by foo, marks the lower foo recursive. The label provider uses this to
		 * add the recursion overlay.
		 */
		public boolean isRecursive() {
			ModelElement ancestorModel = this.getParentElement();
			while (ancestorModel != null) {
				if (ancestorModel.sameAs(this))
					return true;
				ancestorModel = ancestorModel.getParentElement();
			}
			return false;
		}

		/**
		 * Leaf nodes override this to false, which turns off the expand arrow through isContainer.
		 */
		public boolean mayHaveChildren() {
			return true;
		}

		public IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>> getReferenceTerms() {
			return referenceTerms;
		}

		public IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>> getCallTerms() {
			return callTerms;
		}

		public String getText() {
			return text;
		}

		public Object getKey() {
			return key;
		}

		public IPrologLoadUnitHandle getReferringUnit() {
			return referringUnit;
		}

	}

	/**
	 * Node for a load unit. Its children are the units that preload it or load it with use_module,
	 * plus the predicates defined in it that code in other units calls or references.
	 */
	public class UnitElement extends ModelElement {

		UnitElement(IPrologLoadUnitHandle unit,
				IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>> referringTerms, ModelElement parentInput, IPrologLoadUnitHandle referringUnit) {
			// Name is null and arity is -1, so labels use the unit's terse text and sameAs relies
			// on the unit.
			super(PrologLoadUnitModelManager.getTerseText(unit), null, -1, null, unit, null, null,
					NO_TERMS, referringTerms, parentInput, null, referringUnit);
		}

		/**
		 * Recursion for units means the same unit already appears among the ancestors.
		 */
		@Override
		public boolean isRecursive() {
			assert getUnit() != null;
			ModelElement ancestorModel = this.getParentElement();
			while (ancestorModel != null) {
				if (getUnit().equals(ancestorModel.getUnit()))
					return true;
				ancestorModel = ancestorModel.getParentElement();
			}
			return false;
		}

		/**
		 * Returns the predicate that a reference from another unit resolves to, but only if that
		 * predicate is defined in this unit. A caller in this same unit, or a reference that
		 * resolves elsewhere, gives null.
		 */
		private PrologModelPredicate getMatchingCallee(PrologModelElement caller,
				IQualifiedFunctorReference callerCalleeRef) {
			if (caller.getModel().getUnit().equals(getUnit()))
				return null;
			PrologModelPredicate callee = caller.getModel().getPredicate(callerCalleeRef, null);
			if (callee != null && callee.getModel().getUnit().equals(getUnit()))
				return callee;
			else {
				return null;
			}
		}
		/**
		 * Unlike the base class, each matching reference adds the called predicate of this unit as
		 * a child, not the caller, and every matching key in both maps adds its own child.
		 */
		@Override
		protected boolean collect(PrologModelElement caller, IElementCollector collector, IProgressMonitor monitor,
				Map<IQualifiedFunctorReference, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> callees,
				Map<IQualifiedFunctorReference, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> references) {
			boolean isCaller = false;
			// Only callers of predicates defined in this unit, from other units
			for (IQualifiedFunctorReference calleeRef : references.keySet()) {
				PrologModelPredicate callee = getMatchingCallee(caller, calleeRef);
				if (callee != null) {
					isCaller = true;
					ModelElement parentInput = this;
					// With empty term lists makeInput strips nothing, so it never returns null
					// here.
					collector.add(makeInput(callee, parentInput), monitor);
				}
			}
			for (IQualifiedFunctorReference callerCalleeRef : callees.keySet()) {
				PrologModelPredicate callee = getMatchingCallee(caller, callerCalleeRef);
				if (callee != null) {
					isCaller = true;
					ModelElement parentInput = this;
					collector.add(makeInput(callee, parentInput), monitor);
				}
			}
			return isCaller;
		}
		@Override
		protected void fetchDeferredChildren(IndexChangedEvent lastEvent, IElementCollector collector, IProgressMonitor monitor) {
			super.fetchDeferredChildren(lastEvent, collector, monitor);
		}
		/**
		 * Adds the loading units first, then runs the normal predicate and directive scan, which
		 * calls the collect override above.
		 */
		@Override
		protected void processModel(PrologLoadUnitModel model, IElementCollector collector, Set<IPrologLoadUnitHandle> processed, SubMonitor monitor) {
			processModelUnits(model, collector, processed, monitor);
			super.processModel(model, collector, processed, monitor);
		}
		/**
		 * Adds the units that load this unit: a preload adds the loading unit with no terms, and a
		 * use_module path that resolves to this unit adds it with that path term, so selecting the
		 * node opens the directive's path.
		 */
		private void processModelUnits(PrologLoadUnitModel model, IElementCollector collector, Set<IPrologLoadUnitHandle> processed, SubMonitor monitor) {
			SubMonitor sm = SubMonitor.convert(monitor, 10);
			// Find preloads and use_module directives that load this unit
			PrologModelDirective[] directives = model.getDirectives();
			IPrologLoadUnitHandle[] preloadedUnits = model.getPreloadedUnits();
			int workRemaining = directives.length + preloadedUnits.length;
			sm.setWorkRemaining(workRemaining);
			for (IPrologLoadUnitHandle u : preloadedUnits) {
				assert workRemaining > 0;
				workRemaining--;
				if (u.equals(getUnit())) {
					collect(model.getUnit(), NO_TERMS, collector, sm.newChild(1));
				} else {
					// Lowering the remaining work accounts for the tick this preloaded unit did
					// not use.
					sm.setWorkRemaining(workRemaining);
				}
			}
			assert workRemaining >= directives.length;
			for (PrologModelDirective directive : directives) {
				assert workRemaining > 0;
				workRemaining--;
				if (directive instanceof PrologModelForeignDirective) {
					sm.setWorkRemaining(workRemaining);
				} else if (directive instanceof PrologModelUseModuleDirective) {
					SubMonitor useModuleMonitor = sm.newChild(1);
					PrologModelUseModuleDirective loadDirective = (PrologModelUseModuleDirective) directive;
					AbstractPrologModelLoadFilesDirective.PathInfo[] pathInfos = loadDirective.getPathInfos();
					useModuleMonitor.setWorkRemaining(pathInfos.length);
					for (AbstractPrologModelLoadFilesDirective.PathInfo pathInfo : pathInfos) {
						IPrologLoadUnitHandle loadedUnit = pathInfo.iUnit;
						// A path that did not resolve has a null unit and is skipped.
						if (loadedUnit != null && loadedUnit.equals(getUnit()))
							collect(model.getUnit(),
									PersistentUtils.<Pair<ITerm, IPrologLoadUnitHandle>>createList(Pair.<ITerm, IPrologLoadUnitHandle>create(pathInfo.iSymbolicPath, loadDirective.getModel().getUnit())),
									collector, useModuleMonitor.newChild(1));
					}
				} else {
					sm.setWorkRemaining(workRemaining);
				}
			}
		}
		/**
		 * Wraps the loading unit in a UnitElement whose parent is this node, so it can be expanded
		 * further to find its own loaders.
		 */
		private void collect(IPrologLoadUnitHandle loadedUnit,
				IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>> referringTerms, IElementCollector collector, SubMonitor monitor) {
			ModelElement chInput = makeInput(loadedUnit, referringTerms, this, null);
			collector.add(chInput, monitor);
		}
	}
	
	/**
	 * Leaf node for a directive that calls or references the parent node; the directive is used as
	 * its key.
	 */
	public class DirectiveElement extends ModelElement {

		public DirectiveElement(PrologModelDirective directive, IPrologLoadUnitHandle unit,
				IPrologModelParent parent, PrologLoadUnitModel model, IPersistentList<Pair<ITerm,IPrologLoadUnitHandle>> callTerms,
				IPersistentList<Pair<ITerm,IPrologLoadUnitHandle>> referenceTerms, ModelElement parentInput, Object key, IPrologLoadUnitHandle referringUnit) {
			// A named directive is labelled with its name plus " directive", and an unnamed one
			// with just "directive".
			super(directive.getName() != null ? directive.getName() + " directive" : "directive", null, -1, null, unit, parent, model, callTerms, referenceTerms, parentInput, directive, referringUnit);
		}
		@Override
		public boolean mayHaveChildren() {
			return false;
		}
		/**
		 * Directives are leaves and are never marked recursive.
		 */
		@Override
		public boolean isRecursive() {
			return false;
		}
		@Override
		public boolean equals(Object obj) {
			if (super.equals(obj))
				return true;
			return false;
		}
	}

	/**
	 * Node for a predicate, either a root or a predicate found as a caller; its behaviour is all
	 * inherited.
	 */
	public class PredicateReferenceElement extends ModelElement {
		public PredicateReferenceElement(IName name, int arity, IName module,
				IPrologLoadUnitHandle unit, IPrologModelParent parent, PrologLoadUnitModel model,
				IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>> callTerms,
			    IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>> referenceTerms,
			    ModelElement parentElement, IPrologLoadUnitHandle referringUnit) {
			super(name, arity, module, unit, parent, model, callTerms, referenceTerms, parentElement, referringUnit);
		}
		@Override
		public boolean mayHaveChildren() {
			return super.mayHaveChildren();
		}
		@Override
		public boolean isRecursive() {
			return super.isRecursive();
		}
		@Override
		public boolean equals(Object obj) {
			return super.equals(obj);
		}
	}
	
	/**
	 * Connects the TreeViewer to DeferredTreeContentManager: roots come straight from the input
	 * array, and children come from the manager, which shows a pending placeholder while the
	 * node's deferred adapter fetches in the background.
	 */
	class CallHierarchyContentProvider implements ITreeContentProvider {
		
		private DeferredTreeContentManager manager;
		protected TreeViewer viewer;
		private Object iInput;

		@SuppressWarnings("unused")
		public void dispose() {
			Object oldInput = iInput;
			if (oldInput != null) {
				assert Utils.tellme();
				iInput = null;
				removeListenerFrom(oldInput);
			}
		}

		public void inputChanged(Viewer viewer, Object oldInput,
				Object newInput) {
			if (viewer instanceof AbstractTreeViewer) {
				AbstractTreeViewer abstractTreeViewer = (AbstractTreeViewer) viewer;
				// A new manager is built on each input change, and getChildren and hasChildren
				// depend on it.
				manager = new DeferredTreeContentManager(abstractTreeViewer,
						getSite());
				abstractTreeViewer.setComparator(COMPARATOR);
			}
			this.viewer = (TreeViewer) viewer;
			// The viewer is expected to pass back the input this provider recorded last time.
			if (oldInput != null) {
				assert Utils.expect(oldInput.equals(iInput));
				removeListenerFrom(oldInput);
				iInput = null;
			}
			if (newInput != null) {
				addListenerTo(newInput);
				iInput = newInput;
			}
		}

		protected void removeListenerFrom(Object input) {
			if (input instanceof ModelElement[]) {
				for (ModelElement chInput : (ModelElement[])input) {
					chInput.removeListener(this);
				}
			} else if (input instanceof ModelElement) {
				ModelElement chInput = (ModelElement) input;
				chInput.removeListener(this);
			}
			
		}
		
		protected void addListenerTo(Object input) {
			if (input instanceof ModelElement[]) {
				for (ModelElement chInput : (ModelElement[])input) {
					chInput.addListener(this);
				}
			} else if (input instanceof ModelElement) {
				ModelElement chInput = (ModelElement) input;
				chInput.addListener(this);
			}
		}

		/**
		 * For deferred elements the manager returns a placeholder at once and starts the
		 * background fetch.
		 */
		public Object[] getChildren(Object parentElement) {
			return manager.getChildren(parentElement);
		}

		public Object getParent(Object element) {
			if (element instanceof ModelElement[]) {
				return null;
			} else if (element instanceof ModelElement) {
				ModelElement chInput = (ModelElement) element;
				return chInput.getParentElement();
			} else {
				return null;
			}
		}

		/**
		 * ModelElements are answered through the adapter's isContainer, that is mayHaveChildren;
		 * the pending placeholder never has children.
		 */
		public boolean hasChildren(Object element) {
			if (manager != null && manager.isDeferredAdapter(element)) {
				return manager.mayHaveChildren(element);
			} else if (element instanceof PendingUpdateAdapter) {
				return false;
			} else {
				assert Utils.unexpected();
				return false;
			}
		}

		/**
		 * The input must be a ModelElement array, as every setRoot builds it; a single element
		 * gives no roots.
		 */
		public Object[] getElements(Object inputElement) {
			if (inputElement instanceof ModelElement[]) {
				return (Object[]) inputElement;
			} else {
				if (inputElement instanceof ModelElement)
					assert Utils.noop();
				return null;
			}
		}

	}
	
	public static final boolean USE_COMPARATOR = true; 
	/**
	 * Sorts by category and then by label: predicates (10) come first, directives and units share
	 * 50 and mix by label, and the pending placeholder (100) goes last.
	 */
	private static final ViewerComparator COMPARATOR = new ViewerComparator() {
		private static final int PREDICATE_CATEGORY = 10;
		private static final int DIRECTIVE_CATEGORY = 50;
		private static final int UNIT_CATEGORY = 50;
		private static final int PENDING_UPDATE_CATEGORY = 100;
		
		@Override
		public int compare(Viewer viewer, Object e1, Object e2) {
			return super.compare(viewer, e1, e2);
		}
		
		public int category(Object element) {
			if (element instanceof PendingUpdateAdapter) {
				return PENDING_UPDATE_CATEGORY;
			}
			if (element instanceof DirectiveElement) {
				return DIRECTIVE_CATEGORY;
			}
			if (element instanceof UnitElement) {
				return UNIT_CATEGORY;
			}
			if (element instanceof PredicateReferenceElement) {
				return PREDICATE_CATEGORY;
			} else {
				assert Utils.unexpected();
				return PREDICATE_CATEGORY;
			}
		}
	};

	/**
	 * Builds the labels and icons; images it creates are kept in fgImageCache and disposed with
	 * the provider.
	 */
	@SuppressWarnings("all")
	private static final class LabelProviderExtension extends LabelProvider {

		private final Map<ImageDescriptor, Image> fgImageCache = new HashMap<ImageDescriptor, Image>();
		
		/**
		 * Adds the recursion overlay in slot 2 of the five overlay slots, which is
		 * IDecoration.BOTTOM_LEFT. If the registry has no such image, the base image is returned
		 * unchanged.
		 */
		Image getDecoratedImage(Image baseImage, boolean isRecursive) {
			ImageDescriptor[] overlayImages;
			boolean hasOverlay = false;
			overlayImages = new ImageDescriptor[5];
			if (isRecursive) {
				ImageDescriptor overlayDescriptor = Plugin.getDefault().getImageRegistry().getDescriptor("IMG_OVR_OBJ_RECURSIVE");
				if (overlayDescriptor != null) {
					overlayImages[2] = overlayDescriptor;
					hasOverlay = true;
				}
			}
			if (hasOverlay) {
				Image decoratedImage;
				// The overlay icon is sized to the base image so the composite keeps the same
				// size.
				ImageDescriptor overlay = new DecorationOverlayIcon(baseImage, overlayImages, new Point(baseImage.getBounds().width, baseImage.getBounds().height));
				decoratedImage = getImage(overlay);
				return decoratedImage;
			} 
			return baseImage;
		}
		
		/**
		 * Must run on the UI thread; each descriptor's image is created once and then owned by the
		 * cache.
		 */
		private Image getImage(ImageDescriptor descriptor) {
			assert Display.getCurrent()!=null;
			Image image = fgImageCache.get(descriptor);
	
			if (image == null) {
				image = descriptor.createImage();
				fgImageCache.put(descriptor, image);
			}
			return image;
		}
		
		/**
		 * Example label: "append/3: lists - <location> (3 matches)". Nodes without a name use
		 * their stored text instead. The module follows the name, and the location follows when a
		 * unit is set. The match count sums call and reference terms for every element and is
		 * shown only when above 1.
		 */
		public String getText(Object element) {
			if (element instanceof ModelElement) {
				ModelElement modelElement = (ModelElement) element;
				String text;
				if (modelElement.getName() == null) {
					text = modelElement.getText();
				} else {
					text = modelElement.getName().toString();
					if (modelElement.getArity() != -1) {
						text += "/" + modelElement.getArity();
					} else {
						text += "/[...]";
					}
				}
				String recursiveText = null; 
				// recursiveText is null, so recursion is never shown in the text; it shows only as
				// an icon overlay.
				if (recursiveText != null && modelElement.isRecursive()) {
					text += recursiveText;
				}
				String moduleText = null;
				if (modelElement.getModule() != null) {
					moduleText = modelElement.getModule().getString();
					if (moduleText == null)
						moduleText = modelElement.getModule().toString();
				}
				if (moduleText != null) {
					text += ": " + moduleText;
				}
				IPrologLoadUnitHandle elementUnit = modelElement.getUnit();
				if (elementUnit != null)
					text += " - "+PrologLoadUnitModelManager.getPrettyLocationString(elementUnit); //$NON-NLS-1$
					int matches = 0;
					matches += modelElement.getCallTerms().count();
					matches += modelElement.getReferenceTerms().count();
					if (matches > 1) {
						text += " (" + Integer.toString(matches) + " matches)"; 
					}
				return text;
			} else if (element != null) {
				return element.toString();
			}
			return null;
		}

		/**
		 * Looks for an icon in this order: the local predicate's own image, then adapters from the
		 * unit, file and URI, and then the editor registry's image for the file name and content
		 * type. The result gets the recursion overlay, and null is returned when nothing is found.
		 */
		public Image getImage(Object element) {
			if (element instanceof ModelElement) {
					Image baseImage = null;
					ModelElement modelElement = (ModelElement) element;
					PrologLoadUnitModel model = modelElement.getModel();
					IName name = modelElement.getName();
					int arity = modelElement.getArity();
					IName module = modelElement.getModule();
					PrologModelPredicate predicate = null;
					// Only nodes with a model, a name and a known arity can look up a local
					// predicate.
					if (model != null && name != null && arity >= 0) {
						IQualifiedFunctorReference predRef = PrologLoadUnitModelManager.makePredicateKey(name, arity,
								module);
						predicate = model.getLocalPredicate(predRef);
					}
	
					if (predicate != null) {
						baseImage = predicate.getImage();
					}
	
					if (baseImage == null) {
						IPrologLoadUnitHandle unit = modelElement.getUnit();
						IFile file = unit != null ? unit.getFile() : null;
						URI uri = unit != null ? unit.getURI() : null;
						{
							Image unitImage = null;
							if (unitImage == null) 
								unitImage = PrologCore.adaptTo(unit, Image.class);
							if (unitImage == null) 
								unitImage = PrologCore.adaptTo(file, Image.class);
							if (unitImage == null) 
								unitImage = PrologCore.adaptTo(uri, Image.class);
							if (unitImage == null) {
								IContentType contentType = null;
								String fileName = null;
								if (file != null) {
									contentType = IDE.getContentType(file);
									fileName = file.getName();
								} else if (uri != null) {
									assert unit != null;
									fileName = URIUtil.lastSegment(unit.getURI());
									if (fileName != null)
										contentType = Platform.getContentTypeManager().findContentTypeFor(fileName);
								}
								if (contentType != null || fileName != null) {
									ImageDescriptor imageDescriptor = PlatformUI.getWorkbench()
											.getEditorRegistry().getImageDescriptor(fileName,
													contentType);
									unitImage = getImage(imageDescriptor);
									assert unitImage != null;
								}
							}
							if (unitImage != null) 
								baseImage = unitImage;
						}
						
					}
					if (baseImage != null) {
						Image decoratedImage = getDecoratedImage(baseImage, modelElement.isRecursive());
						return decoratedImage;
					}
			}	
			return null;
		}
		
		/**
		 * Disposes only the images this provider created, which are the overlay and
		 * editor-registry images; base images from predicates or adapters are not cached here.
		 */
		@Override
		public void dispose() {
			for (Iterator<Image> iter= fgImageCache.values().iterator(); iter.hasNext(); ) {
				Image image = iter.next();
				image.dispose();
			}
			fgImageCache.clear();
			super.dispose();
		}
	};

	/**
	 * The constructor.
	 */
	public CallHierarchyView() {
	}

	/**
	 * This is a callback that will allow us to create the viewer and initialize
	 * it.
	 */
	public void createPartControl(Composite parent) {
		// Activating through the part site's service scopes the call hierarchy context, and its
		// key bindings, to when this view is active.
		IContextService contextService = getSite().getService(IContextService.class);
		contextService.activateContext("se.melnenex.sicstus.editor.context.id.callHierarchy");

		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.verticalSpacing = 2;
		layout.marginWidth = 0;
		layout.marginHeight = 2;
		parent.setLayout(layout);

		GridData layoutData = new GridData();
		layoutData.grabExcessHorizontalSpace = true;
		layoutData.horizontalAlignment = GridData.FILL;
		
		
		// The view has a single child, the tree, and its content provider turns each expansion
		// into a background caller search.
		treeViewer = new TreeViewer(parent);
		treeViewer.setContentProvider(new CallHierarchyContentProvider());

		labelProvider = new LabelProviderExtension();
		treeViewer.setLabelProvider(labelProvider);

		// The tree fills the composite in both directions.
		if (USE_COMPARATOR) {
			layoutData = new GridData();
			layoutData.grabExcessHorizontalSpace = true;
			layoutData.grabExcessVerticalSpace = true;
			layoutData.horizontalAlignment = GridData.FILL;
			layoutData.verticalAlignment = GridData.FILL;
			
			treeViewer.getControl().setLayoutData(layoutData);
		}
		
		hookListeners();
		// Asks the viewer to expand newly set input up to three levels, each of which starts its
		// own deferred search.
		treeViewer.setAutoExpandLevel(3);
	}

	/**
	 * openOnSelect is true, so nodes open on single selection and the double-click listener is not
	 * registered.
	 */
	protected void hookListeners() {
		final boolean openOnSelect = true;
		final boolean openOnDoubleClick = !openOnSelect;
		if (openOnSelect) {
			treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {

				public void selectionChanged(SelectionChangedEvent event) {
					if (event.getSelection() instanceof IStructuredSelection) {
						openSelection((IStructuredSelection)event.getSelection());
					}
				}
			});
		}
		if (openOnDoubleClick) {
			treeViewer.addDoubleClickListener(new IDoubleClickListener() {
				
				public void doubleClick(DoubleClickEvent event) {
					if (event.getSelection() instanceof IStructuredSelection) {
						openSelection((IStructuredSelection)event.getSelection());
					}
				}
			});
		}
	}

	/**
	 * For each selected node, tries in turn the chosen call term, the chosen reference term, the
	 * predicate's definition and finally the unit. It returns after the first editor that opens;
	 * if none opens for a node, it moves on to the next selected one.
	 */
	public void openSelection(IStructuredSelection selection) {
		for (Iterator<?> it = selection.iterator(); it.hasNext();) {
			Object sel = it.next();
			PrologModelPredicate predicate = null; 
			ITerm locationTerm = null;
			IPrologLoadUnitHandle locationUnit = null;
			if (sel instanceof ModelElement) {
				ModelElement element = (ModelElement)sel;
				PrologLoadUnitModel model = element.getModel();
				IName name = element.getName();
				int arity = element.getArity();
				IName module = element.getModule();
				locationUnit = element.getUnit();
				IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>> callTerms = element.getCallTerms();
				IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>> referenceTerms = element.getReferenceTerms();
				// Call terms take priority; reference terms are looked at only when no call term
				// was chosen.
				Pair<ITerm, IPrologLoadUnitHandle> winningPair = heuristicWinner(callTerms);
				if (winningPair != null) {
					locationTerm = winningPair.getA();
					locationUnit = winningPair.getB();
				}
				if (locationTerm == null) {
					Pair<ITerm, IPrologLoadUnitHandle> referenceWinner = heuristicWinner(referenceTerms);
					if (referenceWinner != null) {
						locationTerm = referenceWinner.getA();
						locationUnit = referenceWinner.getB();
					}
				}
				// The predicate is looked up only in the node's own model, so unit nodes and
				// bare-reference roots never reach openPredicateDefinition.
				if (model != null && name != null && arity >= 0) {
					IQualifiedFunctorReference predRef = PrologLoadUnitModelManager.makePredicateKey(name, arity,
							module);
					predicate = model.getLocalPredicate(predRef); 
				}
				assert Utils.noop();
			}
			if (locationUnit != null && locationTerm != null) {
				assert Utils.expect(locationTerm instanceof ITextLocated);
				if (locationTerm instanceof ITextLocated) {
					ITextLocated loc = (ITextLocated)locationTerm;
					IRegion region = loc.getRegion();
					if (region != null) {
						// A false result falls through to the definition or unit fallback below.
						if (PrologEditor.openUnitInEditor(locationUnit, region, false))
							return;
						assert Utils.noop();
					}
				}
			}
			if (predicate != null) {
				if (openPredicateDefinition(predicate))
					return;
				assert Utils.noop();
			}
			if (locationUnit != null) {
				PrologEditor.openUnitInEditor(locationUnit, false);
				return;
			}
		}
	}

	/**
	 * Picks one term to open. The first pair is the seed; a text-located term replaces an
	 * unlocated current one; within the same unit, a located term with a smaller non-negative
	 * offset wins; terms in other units never replace the current one. Example: (t@120, U), then
	 * (t@40, U) gives t@40, and (t@10, V) is ignored. An empty list gives null.
	 */
	protected Pair<ITerm, IPrologLoadUnitHandle> heuristicWinner(IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>> callTerms) {
		ITerm locationTerm = null;
		IPrologLoadUnitHandle locationUnit = null;
		for (Pair<ITerm, IPrologLoadUnitHandle> pair : PersistentUtils.iterable(callTerms)) {
			ITerm term = pair.getA();
			IPrologLoadUnitHandle unit = pair.getB();
			if (locationUnit == null) {
				locationTerm = term;
				locationUnit = unit;
				continue;
			}
			if (term instanceof ITextLocated) {
				if (locationTerm instanceof ITextLocated) {
					// Within the same unit, prefer the earliest located term.
					if (locationUnit.equals(unit)) {
						int currentOffset = (((ITextLocated)locationTerm).getOffset());
						int termOffset = ((ITextLocated)term).getOffset();
						// A negative current offset means no position, so any located term in the
						// same unit replaces it.
						if  (currentOffset>=0 && (termOffset < 0 || termOffset >= currentOffset)) {
							// keep the current location
						} else {
							locationTerm = term;
							locationUnit = unit;
						}
						continue;
					}
				} else {
					locationTerm = term;
					locationUnit = unit;
					continue;
				}
			} else {
				assert Utils.tellme();
			}
		}
		if (locationUnit != null) {
			return Pair.create(locationTerm, locationUnit);
		}
		return null;
	}
	
	private boolean openPredicateDefinition(PrologModelPredicate predicate) {
				return PrologEditor.openPredicateDefinitionInEditor(predicate, false);
	}
	
	public void setFocus() {
	}
	
	/**
	 * Each setRoot overload ignores a null argument and leaves the current tree as it is.
	 */
	public void setRoot(PrologModelPredicate predicate, final IPrologLoadUnitHandle referringUnit) {
		if (predicate != null) {
			ModelElement[] newInput = new ModelElement[]{makeInput(predicate, NO_TERMS, NO_TERMS, null, referringUnit)};
			setInput(newInput);
		}
	}
	
	public void setRoot(final IQualifiedFunctorReference predRef, final IPrologLoadUnitHandle referringUnit) {
		if (predRef != null) {
			ModelElement[] newInput = new ModelElement[]{makeInput(predRef, referringUnit)};
			setInput(newInput);
		}
	}

	public void setRoot(final IPrologLoadUnitHandle unit, final IPrologLoadUnitHandle referringUnit) {
		if (unit != null) {
			ModelElement[] newInput = new ModelElement[]{makeInput(unit, NO_TERMS, null, referringUnit)};
			setInput(newInput);
		}
	}

	private void setInput(final ModelElement[] newInput) {
		setInputInternal(newInput);
	}
	

	/**
	 * Reads the preferences and works out the search scope before going to the UI thread. If any
	 * root's referring unit is in a reference project, reference projects are searched with no
	 * project restriction. Otherwise, unless unrelated projects are allowed, the scope is each
	 * referring unit's accessible project plus its referenced and referencing projects.
	 */
	private void setInputInternal(final ModelElement[] newInput) {
		final boolean newRelaxedUnitMatching = iPreferenceStore.getBoolean("P_CALL_HIERARCHY_RELAXED_UNIT_MATCHING");
		PrologModelManager prologModelManager = PrologModelManager
				.getPrologModelManager();
		boolean callerInReferenceProject = false;
		final boolean prefSearchReferenceProjects = iPreferenceStore
				.getBoolean("P_CALL_HIERARCHY_IN_REFERENCE_PROJECT");
		if (newInput != null) {
			for (ModelElement element : newInput) {
				if (element.getReferringUnit() != null && prologModelManager.isInReferenceProject(element.getReferringUnit())) {
					callerInReferenceProject = true;
					break;
				}
			}
		}
		final boolean newSearchReferenceProjects;
		if (callerInReferenceProject)
			newSearchReferenceProjects = true;
		else newSearchReferenceProjects = prefSearchReferenceProjects;
		Set<IProject> tmpSearchedProjects = null;
		if (callerInReferenceProject) {
			tmpSearchedProjects = null;
		} else {
			boolean prefSearchUnrelatedProjects = iPreferenceStore
					.getBoolean("P_CALL_HIERARCHY_IN_UNRELATED_PROJECT");
			if (prefSearchUnrelatedProjects) {
				tmpSearchedProjects = null;
			} else if (newInput != null) {
				for (ModelElement element : newInput) {
					IPrologLoadUnitHandle referringUnit = element.getReferringUnit();
					if (referringUnit != null) {
						IProject project = null;
						IPrologProject prologProject = referringUnit
								.getProject();
						if (prologProject != null) {
							project = prologProject.getProject();
						} else {
							IFile referringFile = referringUnit.getFile();
							if (referringFile != null)
								project = referringFile.getProject();
						}
						if (project != null && project.isAccessible()) {
							if (tmpSearchedProjects == null)
								tmpSearchedProjects = new HashSet<IProject>();
							tmpSearchedProjects.add(project);
							try {
								tmpSearchedProjects.addAll(Arrays.asList(project
										.getReferencedProjects()));
								tmpSearchedProjects.addAll(Arrays.asList(project
										.getReferencingProjects()));
							} catch (CoreException e) {
								// If project references cannot be read, the scope falls back to
								// unrestricted.
								PluginLog.logError(e);
								tmpSearchedProjects = null;
								break;
							}
						}
					}
				}
			} else {
				tmpSearchedProjects = null;
			}
		}
		assert Utils.expect(tmpSearchedProjects == null
				|| !tmpSearchedProjects.isEmpty());
		final boolean newSearchUnrelatedProjects;
		final Set<IProject> newSearchedProjects;
		// When no referring unit gave an accessible project, the search is unrestricted.
		if (tmpSearchedProjects == null || tmpSearchedProjects.isEmpty()) {
			newSearchUnrelatedProjects = true;
			newSearchedProjects = null;
		} else {
			assert tmpSearchedProjects != null;
			// tmpSearchedProjects is non-null on this branch, so this is false.
			newSearchUnrelatedProjects = tmpSearchedProjects == null;
			// Wrapped as synchronized because background fetch jobs read it while the UI thread
			// may replace it.
			newSearchedProjects = Collections.synchronizedSet(tmpSearchedProjects);
		}
		IWorkbenchPartSite site = getSite();
		IWorkbenchWindow workbenchWindow = site.getWorkbenchWindow();
	
		Shell shell = workbenchWindow.getShell();
		// The fields are set in the same UI runnable just before setInput, so the fetches that
		// setInput starts see the new scope. With a disposed shell, the input is not changed.
		if (shell != null && !shell.isDisposed())
			shell.getDisplay().asyncExec(new Runnable() {
				
				public void run() {
					searchReferenceProjects = newSearchReferenceProjects;
					searchUnrelatedProjects = newSearchUnrelatedProjects;
					searchedProjects = newSearchedProjects;
					iRelaxedUnitMatching = newRelaxedUnitMatching;
					treeViewer.setInput(newInput);
				}
				
			});
	}

	/**
	 * Runs the refresh on the UI thread; the viewer fetches expanded nodes' children again against
	 * the latest index event.
	 */
	public void refresh() {
		IWorkbenchPartSite site = getSite();
		IWorkbenchWindow workbenchWindow = site.getWorkbenchWindow();
	
		Shell shell = workbenchWindow.getShell();
		if (shell != null && !shell.isDisposed())
			shell.getDisplay().asyncExec(new Runnable() {
				
				public void run() {
					treeViewer.refresh();
				}

			});
	}
	
	/**
	 * Child node with no terms and no referring unit, as used by UnitElement for the predicates it
	 * defines.
	 */
	protected ModelElement makeInput(PrologModelElement element, final ModelElement parentInput) {
		IPrologLoadUnitHandle referringUnit = null;
		return makeInput(element, NO_TERMS, NO_TERMS, parentInput, referringUnit); 
	}
	
	/**
	 * Builds a node for a predicate or directive found as a caller, or for a root predicate. For
	 * predicates, call terms that are the predicate's own clause heads, compared by identity, are
	 * dropped. Example: callTerms [head1, call@50] becomes [call@50]. If dropping leaves no call
	 * or reference terms, null is returned and no node is shown.
	 */
	protected ModelElement makeInput(PrologModelElement element, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>> callTerms,
			IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>> referenceTerms,
			final ModelElement parentInput, IPrologLoadUnitHandle referringUnit) {
		ModelElement chInput;

		PrologLoadUnitModel predModel = element.getModel();
		if (element instanceof PrologModelPredicate) {
			PrologModelPredicate pred = (PrologModelPredicate) element;
			// Drop call terms that are the predicate's own clause heads.
			PrologModelClause[] predClauses = pred.getClauses();
			Map<ITerm, Object> clauseHeads = new IdentityHashMap<ITerm, Object>(predClauses.length);
			for (PrologModelClause clause : predClauses) {
				Term headTerm = clause.getHead();
				clauseHeads.put(headTerm, headTerm);
			}
			ArrayList<Pair<ITerm, IPrologLoadUnitHandle>> realCallees = 
					new ArrayList<Pair<ITerm, IPrologLoadUnitHandle>>(callTerms.count());
			boolean strippedSome = false;
			for (Pair<ITerm, IPrologLoadUnitHandle> pair : PersistentUtils.iterable(callTerms)) {
				ITerm pairTerm = pair.getA();
				if (clauseHeads.containsKey(pairTerm)) {
					assert Utils.happens();
					strippedSome = true;
				} else {
					realCallees.add(pair);
				}
			}
			if (strippedSome) {
				assert realCallees.size() < callTerms.count();
				IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>> newCallTerms = PersistentList.emptyList();
				// Rebuilds the list by consing from the end, which keeps the original order.
				for (int i = realCallees.size(); i > 0; i--) {
					Pair<ITerm, IPrologLoadUnitHandle> pair = realCallees.get(i-1);
					newCallTerms = PersistentUtils.cons(newCallTerms, pair);
				}
				callTerms = newCallTerms;
			}
			if (strippedSome && callTerms.count() == 0 && referenceTerms.count() == 0) {
				assert Utils.noop();
				return null;
			}
			// The unit where the editor shows the definition is preferred over the model's own
			// unit, so the label and the unit fallback in openSelection point to where the
			// definition is shown.
			Pair<IPrologLoadUnitHandle, IRegion> definingLocation = PrologEditor.getDefiningEditorLocation(pred, null);
			IPrologLoadUnitHandle editorUnit = null;
			if (definingLocation != null) {
				editorUnit = definingLocation.getA();
			}
			if (editorUnit == null) {
				editorUnit = predModel.getUnit();
			}
			chInput = new PredicateReferenceElement(pred.getName(), pred.getArity(), pred.getModule(), editorUnit, predModel.getParent(),
					predModel, callTerms, referenceTerms, parentInput, referringUnit);
		} else if (element instanceof PrologModelDirective) {
			PrologModelDirective directive = (PrologModelDirective) element;
			
			// Directive nodes use the model's unit and parent directly.
			chInput = new DirectiveElement(directive, predModel.getUnit(),
					predModel.getParent(), predModel, callTerms, referenceTerms, parentInput, new Object(), referringUnit);
		} else {
			assert false;
			chInput = null;
		}
		return chInput;
	}
	
	/**
	 * Root for a bare predicate reference: no unit, model or parent, so isMatchingCallee compares
	 * units against null.
	 */
	private ModelElement makeInput(IQualifiedFunctorReference predRef, IPrologLoadUnitHandle referringUnit) {
		ModelElement chInput = new PredicateReferenceElement(predRef.getName(), predRef.getArity(), predRef.getModule(), null,
				null, null, NO_TERMS, NO_TERMS, null, referringUnit);
		return chInput;
	}
	/**
	 * Unit node; getTerseText supplies its label.
	 */
	private ModelElement makeInput(IPrologLoadUnitHandle unit, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>> referringTerms,
			final ModelElement parentInput, IPrologLoadUnitHandle referringUnit) {
		return new UnitElement(unit, referringTerms, parentInput, referringUnit);
	}

}
