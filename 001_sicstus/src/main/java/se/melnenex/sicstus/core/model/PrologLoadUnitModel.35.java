/*
 * Builds the in-memory model of one Prolog load unit by scanning and parsing its source text under
 * a shared big lock. Problems found on the way go into a per-update collecting requestor. update
 * builds a LoadContext, either inherited from an including unit or made from the default template,
 * and checks the Emacs local variables for coding and tab-width. It then resolves preload units
 * from sibling files or configured absolute paths. Next it pulls items from the Parser until the
 * input ends or an end_of_file atom appears, passing each term to addTerm along with a stack of
 * conditional-compilation states. Fields named early live only for one update and are cleared in
 * its finally block; after that, top-level units release the building thread of every model in
 * their include tree.
 */
package se.melnenex.sicstus.core.model;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;
import se.melnenex.sicstus.core.EmacsLocalVariables;
import se.melnenex.sicstus.core.ErrorWithFormatArgs;
import se.melnenex.sicstus.core.IProblemRequestor;
import se.melnenex.sicstus.core.IPrologElement;
import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.ISourceCharsProvider;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.PrologModelException;
import se.melnenex.sicstus.core.PrologModelManager;
import se.melnenex.sicstus.core.PrologModelParent;
import se.melnenex.sicstus.ide.plugin.DebugTracer;
import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.CSTNodeTokenComment;
import se.melnenex.sicstus.scanner.CSTNodeTokenLayout;
import se.melnenex.sicstus.scanner.ILayoutProcessor;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Parser;
import se.melnenex.sicstus.scanner.Problem;
import se.melnenex.sicstus.scanner.PrologTextItem;
import se.melnenex.sicstus.scanner.Scanner;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.scanner.TokenStream;
import se.melnenex.sicstus.utils.Utils;

public final class PrologLoadUnitModel
    implements ISourceCharsProvider
{
    /**
     * Empty fallback used with getOrDefault when the model manager has no preload path strings for
     * a key.
     */
    private static final String[] NO_STRINGS;

    /**
     * Empty fallback for missing preload keys, and the target array passed to toArray when unit
     * lists are turned into arrays.
     */
    private static final IPrologLoadUnitHandle[] NO_UNITS;
    
    /**
     * update sets INITIALIZING before it reads anything and INITIALIZED in its finally block, so
     * INITIALIZED holds even after a failed or cancelled update.
     */
    public static final InitializationState INITIALIZING;
    public static final InitializationState INITIALIZED;

    /**
     * Used only inside an assert in the read loop, so nesting traces are produced only when
     * assertions are enabled.
     */
    private static DebugTracer DEBUG;

    /**
     * Holds the end_of_file atom term when the read loop stopped on one; update does not touch it
     * when the input simply runs out.
     */
    private Term iEndOfFile;

    /**
     * Every item the parser returns, appended in read order, including items whose term is null;
     * update only ever appends to it.
     */
    private final List<PrologTextItem> items = new ArrayList<>();

    /**
     * Replaced at the start of each update with a new LoadContext. If the field refers to a
     * different object after an item is handled, the parser's operators are reloaded from the new
     * context.
     */
    LoadContext loadContext;

    /**
     * Non-null only while update runs: update asserts it is null on entry, sets it to a new
     * collecting requestor and nulls it in the finally block.
     */
    private IProblemRequestor earlyProblemRequestor;

    /**
     * Holds update's SubMonitor while parsing is under way, and null otherwise.
     */
    private IProgressMonitor earlyProgressMonitor = null;

    /**
     * At the end of every update the finally block moves this map into latePredicateCulpritInfo
     * and sets this field to null.
     */
    private Map<PrologModelPredicate, Term[]> earlyPredicateCulpritInfo = new HashMap<>();
    private Map<PrologModelPredicate, Term[]> latePredicateCulpritInfo;

    /**
     * Problems gathered by the collecting requestor; assigned only when an update completes, so a
     * failed update leaves the previous list in place.
     */
    protected List<Problem> earlyProblems;

    /**
     * ORed with isRecovered() of every term read, so once set to true, update never sets it back
     * to false.
     */
    private boolean iRecovered = false;

    /**
     * Volatile, so a value written by another thread is visible to the updating thread. When it is
     * true, update reports E_HUGE_FILE with the P_HUGE_FILE_LIMIT_MIB preference value.
     */
    private volatile boolean iHugeFile;

    /**
     * All resolved preload units, with the prepreload units first and the preload units after
     * them.
     */
    private IPrologLoadUnitHandle[] iPreloadedUnits;

    /**
     * Decides whether processTaskMarkers runs once all items have been read.
     */
    private static final boolean LOOK_FOR_TASK_MARKERS;

    /**
     * Set during every update, either to the result of performPreLoad or to NO_PRELOADS; the code
     * asserts it is non-null after the preload step.
     */
    private IPrologLoadUnitHandle[] iEarlyPreloads;
    private static final IPrologLoadUnitHandle[] NO_PRELOADS;
    
    /**
     * One entry per conditional-compilation directive that is still open. It records whether text
     * is being skipped, whether a true branch or an else has been seen, and the opening directive
     * term, which is used to report a missing endif.
     */
    private final class ConditionalState {
        final boolean skipping;
        final boolean seenTrue;
        private final Term matchingDirective;
        private final boolean seenElse;
        public ConditionalState(boolean skip, boolean seenTrue, boolean seenElse, Term rawTerm) {
            this.skipping = skip;
            this.seenTrue = seenTrue;
            this.seenElse = seenElse;
            this.matchingDirective = rawTerm;
        }
        public boolean isSkipping() {
            return this.skipping;
        }
        public boolean isSeenTrue() {
            return this.seenTrue;
        }
        /**
         * Returns the directive term that opened this conditional. Entries where it is null are
         * passed over when unclosed conditionals are reported.
         */
        public Term getMatchingDirective() {
            return this.matchingDirective;
        }
        public boolean isSeenElse() {
            return this.seenElse;
        }
    }

    /**
     * Rebuilds this model from its current contents. Included units must be called with the big
     * lock already held and a context whose parent is an include; top-level units pass null or a
     * non-include context and must not hold the lock.
     */
    private void update(LoadContext inheritedLoadContext, IProgressMonitor pm)
            throws PrologModelException
    {
        // The unit counts as included only when the inherited context has a parent and that parent
        // is an include; a null context always means a top-level unit.
        boolean isIncluded = inheritedLoadContext != null &&
                             inheritedLoadContext.getParent() != null &&
                             inheritedLoadContext.getParent().isInclude();
        // Checks that the lock is held exactly when the unit is included. Java monitors are
        // reentrant, so the synchronized block below works whether or not the lock is already
        // held.
        assert Thread.holdsLock(getBigLock()) == isIncluded;
        // Local to this update; addTerm pushes and pops entries, and whatever is left after the
        // read loop is an unclosed conditional.
        LinkedList<ConditionalState> conditionalStack = new LinkedList<>();
        boolean successfullyUpdated = false;
        try {
            synchronized (getBigLock()) {
                CollectingProblemRequestor collectingProblemRequestor = new CollectingProblemRequestor();
                // The null check means a second update cannot start on this model while one is
                // still in progress.
                assert Utils.invariant(this.earlyProblemRequestor == null);
                this.earlyProblemRequestor = collectingProblemRequestor;
                
                setInitializationState (INITIALIZING);
                setDevSysInfo(PrologCore.getDevSysInfo());

                try {
                    // The new context is built from the inherited context, or from the default
                    // template for a top-level unit. The three resets then clear the recent
                    // operator delta, the operator delta and the recently-loaded set on the new
                    // object.
                    loadContext = new LoadContext(
                        inheritedLoadContext != null ? inheritedLoadContext
                            : defaultLoadContextTemplate());
                    loadContext.resetRecentOperatorDelta();
                    loadContext.resetOperatorDelta();
                    loadContext.resetRecentlyLoaded();

                    // Registers this unit as both an ancestor and a loaded unit before any item is
                    // read. It then takes its own parent and super model from the context and
                    // installs itself as the parent, at offset 0, and as the parent model for
                    // everything read below.
                    loadContext.addAncestor (getUnit (), this);
                    loadContext.addLoaded (getUnit (), this);
                    setParent(loadContext.getParent());
                    setSuperModel(loadContext.getParentModel());
                    loadContext.setParent(new PrologModelParent(getUnit (), 0, getParent()));
                    loadContext.setParentModel(this);

                    if (earlyProblemRequestor != null) {
                        earlyProblemRequestor.beginReporting();
                    }

                    boolean strictISO = getStrictISO();
                    String contents = getContents();
                    // The monitor gets two ticks per character, and at least two for empty
                    // contents. For example, 500 characters give 1000 ticks; the scanner's
                    // position advances consume up to 500, and the rest is handled when the
                    // remaining work is reset at the end.
                    SubMonitor subMonitor = SubMonitor.convert(pm, Math.max(contents.length(), 1) * 2);
                    earlyProgressMonitor = subMonitor;

                    // getCharset(true) also takes encodings that are not set on the file itself
                    // into account. A CoreException is logged and leaves fileCharset null, which
                    // the checks below allow for.
                    String fileCharset = null;
                    {
                        IFile file = getUnit ().getFile ();
                        if (file != null) {
                            try {
                                fileCharset = file.getCharset(true);
                            } catch (CoreException e) {
                                PluginLog.logError(e);
                            }
                        }
                    }
                    // The value -1 for both offsets means no coding name was taken from the Emacs
                    // property list.
                    String emacsEncodingName = null;
                    int encodingNameStart = -1;
                    int encodingNameEnd = -1;
                    
                    
                    EmacsLocalVariables emacsLocalVariables = getEmacsLocalVariables();
                    EmacsLocalVariables.EmacsLocalVariableInfo codingInfo = emacsLocalVariables.get("coding");
                    EmacsLocalVariables.Origin origin = (codingInfo != null) ? codingInfo.getOrigin() : null;
                    // A coding value from the property list supplies the encoding name and its
                    // span in the text. A coding value from the variable list is only reported as
                    // a warning placed on the variable name. Any other origin falls through to
                    // Utils.tellme.
                    if (codingInfo != null) {
                        if (origin == EmacsLocalVariables.Origin.PROP_LIST) {
                            emacsEncodingName = codingInfo.getVariableValue();
                            encodingNameStart = codingInfo.getVariableValueStart();
                            encodingNameEnd = encodingNameStart+codingInfo.getVariableValueLength(); 
                        } else if (origin == EmacsLocalVariables.Origin.VAR_LIST){
                            codingInfo.getVariableNameStart();
                            reportEarlyError (new WarningEmacsVariableListCoding(IProblemRequestor.E_CODING_IN_LOCAL_VARIABLE_LIST,
                                                                                  codingInfo,
                                                                                  emacsLocalVariables,
                                                                                  new Object[0]),
                                              codingInfo.getVariableNameStart(),
                                              codingInfo.getVariableNameLength(),
                                              earlyProblemRequestor);
                        } else {
                            Utils.tellme();
                        }
                    }
                    // All the encoding information gathered above, including the Eclipse charset,
                    // is passed here, and any problems are reported through the early requestor.
                    String encodingName = validateEncodingName(emacsEncodingName,
                            encodingNameStart, encodingNameEnd, fileCharset,
                            codingInfo, origin, emacsLocalVariables,
                            earlyProblemRequestor);
                    Utils.ignore(encodingName);

                    {
                        // Only a tab-width that comes from the file's own local variables is
                        // checked, and it is compared with the tabWidth preference. For example,
                        // tab-width 4 with a preference of 8 gives a warning with arguments {4,
                        // 8}, while 8 against 8 gives nothing.
                        EmacsLocalVariables.EmacsLocalVariableInfo tabWidthInfo = emacsLocalVariables.get("tab-width");
                        if (tabWidthInfo != null
                            && tabWidthInfo.getOrigin().isLocal())
                        {
                            int tabWidth = tabWidthInfo.getIntValue(-1);
                            int defaultTabWidth = this.getPreferenceStore().getInt("tabWidth");
                            if (tabWidth != defaultTabWidth) {
                                // -1 is the fallback passed to getIntValue. When it comes back,
                                // the warning shows the raw variable text instead of a number.
                                if (tabWidth == -1) {
                                    reportEarlyError(new WarningEmacsHeaderTabWidth(IProblemRequestor.E_TAB_WIDTH_NOT_SUPPORTED,
                                                            emacsLocalVariables,
                                                            new Object[] { tabWidthInfo.getVariableValue(),
                                                                           defaultTabWidth},
                                                            tabWidthInfo, 
                                                            defaultTabWidth),
                                                     tabWidthInfo.getVariableValueStart(),
                                                     tabWidthInfo.getVariableValueLength(),
                                                     this.earlyProblemRequestor);
                                } else {
                                    reportEarlyError(new WarningEmacsHeaderTabWidth(IProblemRequestor.E_TAB_WIDTH_NOT_SUPPORTED,
                                                            emacsLocalVariables,
                                                            new Object[] { tabWidth,
                                                                           defaultTabWidth },
                                                            tabWidthInfo,
                                                            defaultTabWidth),
                                                     tabWidthInfo.getVariableValueStart(),
                                                     tabWidthInfo.getVariableValueLength(),
                                                     this.earlyProblemRequestor);                                
                                }
                            }
                        }
                    }

                    //
                    // Check for missing emacs line
                    //
                    {
                        boolean warnIfMissingEmacsLine = true;
                        // With no Emacs property line, a warning is placed at offset 0, length 0.
                        // It carries the Emacs coding name matching the Eclipse charset, or the
                        // result for a null charset when that charset is unknown or unsupported by
                        // the JVM.
                        if (warnIfMissingEmacsLine &&
                            !emacsLocalVariables.hasOrigin(EmacsLocalVariables.Origin.PROP_LIST))
                        {
                            String eclipseCharsetName = fileCharset;
                            Charset eclipseCharset = null;
                            if (eclipseCharsetName != null && Charset.isSupported(eclipseCharsetName)) {
                                eclipseCharset = Charset.forName(eclipseCharsetName);
                            }
                            String emacsCodingName = EmacsLocalVariables.emacsCodingName(eclipseCharset);
                            reportEarlyError(new WarningMissingEmacsHeader(IProblemRequestor.E_MISSING_EMACS_LINE,
                                    new Object[0], emacsCodingName), 0, 0, earlyProblemRequestor);
                        }
                    }

                    // Comments are tokenized so that the parser passes them to the layout
                    // processor below instead of discarding them.
                    Scanner scanner = Scanner.builder().withTokenizeComments().withStrictISO(strictISO)
                            .withSource(contents)
                            .withProblemRequestor(earlyProblemRequestor).build();
                    setScanner(scanner);
                    if (getLegacyCharClassification()) {
                        assert Utils.unexpected ();
                        setLegacyCharClassification(getLegacyCharClassification());
                    }
                    
                    // Every comment node among the layout tokens is added to this model through
                    // addComment; all other layout nodes are ignored, and true is returned for
                    // every node.
                    ILayoutProcessor layoutProcessor = new ILayoutProcessor() {

                        @Override
                        public boolean processLayout(CSTNodeTokenLayout node) {
                            if (node instanceof CSTNodeTokenComment) {
                                CSTNodeTokenComment comment = (CSTNodeTokenComment) node;
                                PrologLoadUnitModel.this.addComment(comment);
                            }
                            return true;
                        }
                    };
                    // The parser takes its operators from the current load context. If a directive
                    // replaces loadContext, the read loop calls setOperators so the parser uses
                    // the new context's operators.
                    final Parser parser = new Parser(new TokenStream(scanner), loadContext
                            .getOperatorContext(true), layoutProcessor,
                            null,
                            earlyProblemRequestor);

                    // An included or loaded unit starts in its super model's module context; a
                    // unit with no super model uses the plugin's default module context.
                    setModuleContext(getSuperModel() != null ? getSuperModel().getModuleContext()
                                         : Plugin.getDefault().getDefaultDefaultModuleContext());

                    // An included unit continues its includer's element chain, so it must already
                    // have a next-last element and must not be its own include root. A top-level
                    // unit starts the chain with both markers set to unknown.
                    if (isIncluded()) {
                        assert Utils.invariant(isIncluded);
                        assert Utils.invariant(getNextLastElement() != null
                                           && getIncludeRootModel() != this);
                    } else {
                        assert Utils.invariant(!isIncluded);
                        setNextLastTextElementUnknown();
                        setNextLastElementUnknown();
                    }

                    try {
                        boolean preload = true;
                        if (preload) {
                            // Maps the keys "prepreload" and "preload" to their resolved units; a
                            // key is absent when nothing was found for it.
                            Map<String, IPrologLoadUnitHandle[]> preloadUnitsMap = new HashMap<>();
                            
                            {

                                boolean warnIfMissingSiblings = true;
                                if (warnIfMissingSiblings) {
                                    {
                                        String key = "preload";
                                        String suffix = "_spider_preload";
                                        // Looks for a sibling of this unit with the given suffix;
                                        // when one is found it becomes the only unit for its key.
                                        IPrologLoadUnitHandle unit = resolveSibling(suffix);
                                        if (unit != null) {
                                            preloadUnitsMap.put(key, new IPrologLoadUnitHandle[] { unit });
                                        }
                                    }
                                         
                                    {
                                        String key = "prepreload";
                                        String suffix = "_spider_pre_preload";
                                        IPrologLoadUnitHandle unit = resolveSibling(suffix);
                                        if (unit != null) {
                                            preloadUnitsMap.put(key, new IPrologLoadUnitHandle[] { unit });
                                        }
                                    }
                                }
                                
                                //
                                // Look for absolute preload paths
                                //
                                Map<String, String[]> preloadPathStringsMap = PrologModelManager
                                        .getPrologModelManager().getPreloadPaths(getUnit());
                                
                                // Configured absolute paths are used only for keys that have no
                                // sibling. For example, if a _spider_preload sibling exists, the
                                // configured "preload" paths are ignored, but the "prepreload"
                                // paths are still read when there is no _spider_pre_preload
                                // sibling.
                                for (String key : Arrays.asList("prepreload", "preload")) {
                                    IPrologLoadUnitHandle[] unitsForKey = preloadUnitsMap.getOrDefault(key, NO_UNITS);
                                    if (unitsForKey.length == 0) {
                                        // Only look up preload paths when no sibling preload was found
                                        List<IPrologLoadUnitHandle> preloadedUnits = new ArrayList<>();
                                        
                                        for (String preloadPathString : preloadPathStringsMap.getOrDefault(key, NO_STRINGS)) {
                                            
                                            if (preloadPathString != null && !preloadPathString.isEmpty()) {
                                                
                                                IPath path = new Path(preloadPathString);
                                                assert path.isAbsolute();
                                                
                                                IFile preloadFile = ResourcesPlugin.getWorkspace().getRoot().getFile(path);

                                                // A Prolog element is created for the path whether
                                                // or not the file exists, and it counts as existing
                                                // only when the workspace file exists. This gives
                                                // three outcomes: an existing load unit is added, no
                                                // element at all gives
                                                // E_CANNOT_RESOLVE_PRELOAD_PATH, and an element
                                                // whose file is missing gives
                                                // E_CANNOT_FIND_PRELOAD_FILE.
                                                IPrologElement nonExistingElement = PrologCore.create(preloadFile);
                                                IPrologElement existingElement = preloadFile.exists() ? nonExistingElement : null;
                                                
                                                if (existingElement instanceof IPrologLoadUnitHandle) {
                                                    IPrologLoadUnitHandle unit = (IPrologLoadUnitHandle) existingElement;
                                                    preloadedUnits.add(unit);
                                                } else {
                                                    assert Utils.expect(existingElement == null);
                                                    if (existingElement == null && nonExistingElement == null) {
                                                        reportEarlyError(new ErrorWithFormatArgs(
                                                                                 IProblemRequestor.E_CANNOT_RESOLVE_PRELOAD_PATH,
                                                                                 preloadPathString),
                                                                         0, 0, earlyProblemRequestor);
                                                    } else if (existingElement == null && nonExistingElement != null) {
                                                        String prettyName;
                                                        // For a missing file that would be a load unit, the
                                                        // error shows its readable location; otherwise it
                                                        // shows the configured path text.
                                                        if (nonExistingElement instanceof IPrologLoadUnitHandle) {
                                                            prettyName = PrologLoadUnitModelManager.getPrettyLocationString((IPrologLoadUnitHandle) nonExistingElement);
                                                        } else {
                                                            prettyName = preloadPathString;
                                                        }
                                                        reportEarlyError(new ErrorWithFormatArgs(
                                                                                 IProblemRequestor.E_CANNOT_FIND_PRELOAD_FILE,
                                                                                 prettyName),
                                                                         0, 0, earlyProblemRequestor);
                                                    } else {
                                                        assert Utils.unexpected();
                                                        // This branch is reached when the file exists but
                                                        // its element is not a load unit; it is reported as
                                                        // not found, using the raw path.
                                                        reportEarlyError(new ErrorWithFormatArgs(
                                                                                 IProblemRequestor.E_CANNOT_FIND_PRELOAD_FILE,
                                                                                 preloadPathString),
                                                                         0, 0, earlyProblemRequestor);
                                                    }
                                                }
                                            } else {
                                                assert Utils.unexpected();
                                            }
                                        }
                                        // Only a non-empty result is stored, so a key whose paths
                                        // all failed stays absent from the map.
                                        if (!preloadedUnits.isEmpty()) {
                                            preloadUnitsMap.put(key, preloadedUnits.toArray(NO_UNITS));
                                        }
                                    }
                                }
                                
                                List<IPrologLoadUnitHandle> allPreloadedUnitsList = new ArrayList<>();
                                // Flattens the map in a fixed order, prepreload first. For
                                // example, {prepreload: [A], preload: [B, C]} becomes [A, B, C].
                                for (String key : Arrays.asList("prepreload", "preload")) {
                                    for (IPrologLoadUnitHandle unit : preloadUnitsMap.getOrDefault(key, NO_UNITS)) {
                                        allPreloadedUnitsList.add(unit);
                                    }
                                }
                                IPrologLoadUnitHandle[] preloadedUnitsArray = allPreloadedUnitsList.toArray(NO_UNITS);
                                iPreloadedUnits = preloadedUnitsArray;
                                // When P_MODULE_PRELOADS_ONLY is set, the units are still recorded
                                // in iPreloadedUnits but performPreLoad is not called. Otherwise
                                // performPreLoad is expected to return exactly one entry per unit.
                                if (!getPreferenceStore().getBoolean("P_MODULE_PRELOADS_ONLY")) {
                                    IPrologLoadUnitHandle[] earlyPreloads = performPreLoad(preloadedUnitsArray);
                                    assert Utils.expect(earlyPreloads != null && earlyPreloads.length == preloadedUnitsArray.length);
                                    setEarlyPreloads(earlyPreloads);
                                } else {
                                    setEarlyPreloads(NO_PRELOADS);
                                }
                            }
                        } else {
                            setEarlyPreloads(NO_PRELOADS);
                        }
                        assert Utils.expect(iEarlyPreloads != null);
                        if (this.iHugeFile) {
                            int hugeFileLimitMi = this.getPreferenceStore().getInt(
                                                "P_HUGE_FILE_LIMIT_MIB");
                            reportEarlyError(new ErrorWithFormatArgs(IProblemRequestor.E_HUGE_FILE,
                                    hugeFileLimitMi), 0, 0, earlyProblemRequestor);
                        }
                        int nterms = 0;
                        
                        // Starts from the scanner's position, so each pass of the loop reports
                        // only the characters consumed since the previous pass.
                        int lastPos = scanner.getCurrentModelPosition();
                        assert Utils.noop();
                        // Read the source item by item until the end of the file
                        while (true) {
                            // Saved so that a context replaced while handling this item can be
                            // detected after the try block.
                            LoadContext oldLoadContext = this.loadContext;
                            // Cancellation is checked before each item. OperationCanceledException
                            // is rethrown by every catch below, so it is never logged as an error.
                            if (subMonitor.isCanceled()) {
                                throw new OperationCanceledException();
                            }
                            
                            int newPos = scanner.getCurrentModelPosition();
                            subMonitor.worked(newPos - lastPos);
                            lastPos = newPos;
                            PrologTextItem item = null;
                            Term term;
                            // Before each item, the pending next-last markers become the current
                            // last markers, and the next-last element is set back to unknown until
                            // this item supplies one.
                            setLastElement(getNextLastElement());
                            setLastTextElement(getNextLastTextElement());
                            setNextLastElementUnknown();
                            try {
                                item = parser.nextPrologTextItem(subMonitor);
                                // A null item means the input is used up; an item whose term is
                                // null stays in items but is not counted and is not passed to
                                // addTerm.
                                if (item == null) {
                                    break;
                                }
                                items.add(item);

                                term = item.getTerm(true);
                                if (term != null) {
                                    nterms++;
                                    assert DEBUG.NESTING("read: {0}", term);
                                    this.iRecovered |= term.isRecovered();
                                    // Reading stops at an end_of_file atom: the atom is stored but
                                    // not passed to addTerm, and any text after it is never
                                    // parsed.
                                    if (Term.isAtom(term, Name.END_OF_FILE)) {
                                        this.iEndOfFile = term;
                                        break;
                                    }
                                    
                                    // addTerm updates the conditional stack and returns true when
                                    // the term lies in a branch being skipped, in which case the
                                    // item and term are recorded as skipped.
                                    boolean conditionallySkipped = addTerm (term, conditionalStack);
                                    if (conditionallySkipped) {
                                        recordSkipped(item, term);
                                    }
                                } else {
                                    term = null;
                                }
                            } catch (OperationCanceledException e) {
                                throw e;
                            } catch (Exception e) {
                                PluginLog.logError (e);
                                assert Utils.unexpected();
                                term = null;
                            }
                            
                            if (oldLoadContext != this.loadContext) {
                                parser.setOperators(this.loadContext.getOperatorContext(true));
                            }
                            
                            setLastElement(getNextLastElement());
                        }

                        // Report every preloaded unit on this unit
                        for (IPrologLoadUnitHandle preloadedUnit : getPreloadedUnits()) {
                            String prettyName = PrologLoadUnitModelManager.getPrettyLocationString(preloadedUnit);
                            reportEarlyError(new ErrorPreloadPath(IProblemRequestor.E_PRELOAD_PATH,
                                                                  new Object[] { prettyName },
                                                                  prettyName,
                                                                  preloadedUnit),
                                             0, 0, earlyProblemRequestor);
                        }
                    } catch (OperationCanceledException e) {
                        throw e;
                    } catch (Exception e) {
                        PluginLog.logError(e);
                        throw new PrologModelException(e, 967);
                    }

                    int index = 1;
                    // Each entry left on the stack is a conditional that was opened but never
                    // closed; each one with an opening directive gets
                    // E_NO_MATCHING_ENDIF_DIRECTIVE placed at that directive.
                    for (ConditionalState c: conditionalStack) {
                        Term t = c.getMatchingDirective();
                        if (t != null) {
                            reportEarlyError(IProblemRequestor.E_NO_MATCHING_ENDIF_DIRECTIVE, t, earlyProblemRequestor);
                        }
                    }

                    if (LOOK_FOR_TASK_MARKERS) {
                        processTaskMarkers();
                    }

                    subMonitor.setWorkRemaining(2);
                    subMonitor.setWorkRemaining(1);
                    // Once parsing is over, the context's recently-loaded set, its ancestors and
                    // its parent model are cleared.
                    this.loadContext.resetRecentlyLoaded();
                    this.loadContext.resetAncestors();
                    this.loadContext.setParentModel(null);

                    if (earlyProblemRequestor != null) {
                        earlyProblemRequestor.endReporting();
                    }
                    // The collected problems are published only on this successful path, after
                    // endReporting has closed the requestor.
                    earlyProblems = collectingProblemRequestor.getProblems();
                    assert Utils.invariant(earlyProblems != null);
                    successfullyUpdated = true;
                } finally {
                    // Runs after success, failure and cancellation alike. It drops the per-update
                    // requestor, monitor and scanner, moves the culprit info to the late map and
                    // marks the model INITIALIZED, which is what the failure path asserts.
                    assert earlyProblemRequestor != null;
                    earlyProblemRequestor = null;
                    earlyProgressMonitor = null;
                    latePredicateCulpritInfo = earlyPredicateCulpritInfo;
                    earlyPredicateCulpritInfo = null;
                    setScanner(null);
                    setInitializationState(INITIALIZED);
                }
            }
        } catch (Throwable failure) {
            // On any failure, a top-level unit clears the building thread of every model in its
            // include tree before rethrowing the original throwable unchanged; included units
            // leave that to their root.
            assert Utils
                .invariant(isIncluded() || !Thread.holdsLock(getBigLock()));
            if (!isIncluded()) {
                assert Utils
                    .invariant(getInitializationState() == INITIALIZED);
                for (PrologLoadUnitModel m : getIncludeModelsSlowPathIncludeRoot()) {
                    m.setBuildingThread(null);
                }
                assert Utils.invariant(getIncludeTreeBuildingThread() == null);
            }
            throw failure;
        }

        assert Utils.invariant(isIncluded() || !Thread.holdsLock(getBigLock()));
        // On success, top-level units do the same include-tree cleanup as the failure path and
        // then run afterUpdateInitialization, which a failed update never reaches.
        if (!isIncluded()) {
            assert Utils.invariant(getInitializationState() == INITIALIZED);
            for (PrologLoadUnitModel m : getIncludeModelsSlowPathIncludeRoot()) {
                m.setBuildingThread(null);
            }
            assert Utils.invariant(getIncludeTreeBuildingThread() == null);
        }
        afterUpdateInitialization();
    }
}
