package se.melnenex.sicstus.editor;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import se.melnenex.sicstus.core.IFloatTerm;
import se.melnenex.sicstus.core.IIntegerTerm;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.TermUtils;
import se.melnenex.sicstus.scanner.LayoutWrapper;
import se.melnenex.sicstus.scanner.PortrayInfo;
import se.melnenex.sicstus.scanner.Scanner;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.scanner.Token;
import se.melnenex.sicstus.utils.Utils;

/**
 * PORTRAY INFOS stores layout information and nameStrings.
 * 
 */

public class PortrayInfos
{
    /**
     * Shared empty array; it must never be written to.
     */
    public static final LayoutWrapper[] EMPTY_LAYOUT_WRAPPERS_ARRAY = new LayoutWrapper[0];
    /**
     * Key for the full-stop layout in the PortrayInfo map; trim always keeps it.
     */
    static final Object FULL_STOP_KEY = "full-stop";
    // mapping key to PortrayInfo
    private final Map<Object,PortrayInfo> iItemPortrayInfo;
    
    // key to PortrayedBracket pair
    private final Map<Object,PortrayedBracketPair> iPortrayedBracketPairs;
    
    // a mapping of terms to their name strings (or list markers)
    private final Map<Object,String> iItemNameStrings;
    
    // terms recorded as not being operators
    private final Set<ITerm> iNotOperators;
    
    // collection of trimmed layouts
    private final Set<LayoutWrapper> iTrimmed;
    
    public PortrayInfos(Map<Object,PortrayInfo> itemPortrayInfo,
                        Map<Object,PortrayedBracketPair> portrayedBracketPairs,
                        Map<Object,String> itemNameStrings,
                        Set<ITerm> notOperators)
    {
        // Starts with an empty set of trimmed layouts. The given maps and set are stored, not
        // copied, so later changes made by the caller show up here.
        this(itemPortrayInfo, portrayedBracketPairs, itemNameStrings, notOperators, new HashSet<LayoutWrapper>());

    }
    
    private PortrayInfos(Map<Object,PortrayInfo> itemPortrayInfo,
                         Map<Object,PortrayedBracketPair> portrayedBracketPairs,
                         Map<Object,String> itemNameStrings,
                         Set<ITerm> notOperators,
                         HashSet<LayoutWrapper> trimmed) {
        assert Utils.invariant(itemPortrayInfo != null);
        assert Utils.invariant(portrayedBracketPairs != null);
        assert Utils.invariant(trimmed != null);
        this.iItemPortrayInfo = itemPortrayInfo;
        this.iPortrayedBracketPairs = portrayedBracketPairs;
        this.iItemNameStrings = itemNameStrings;
        this.iNotOperators = notOperators;
        this.iTrimmed = trimmed;
    }
    
    /**
     * Copies all five collections, so changes made to the copy are not seen by template, and the
     * other way round. The PortrayInfo and bracket values themselves are shared.
     */
    public static PortrayInfos create(PortrayInfos template) {
        // copy the collections so that the new instance does not share them with template
        return new PortrayInfos(new HashMap<Object,PortrayInfo>(template.getPortrayInfo()),
                                new HashMap<Object,PortrayedBracketPair>(template.getPortrayedBracketPairs()),
                                new HashMap<Object,String>(template.getItemNameStringsInternal()),
                                new HashSet<ITerm>(template.getNotOperators()),
                                new HashSet<LayoutWrapper>(template.getTrimmed()));
    }
    
    /**
     * Adds the entries of other to this. Overlapping entries are not expected.
     * 
     * @param other (nullable)
     * @return <code>this</code>
     */
    public PortrayInfos merge(PortrayInfos other) {
        // Entries of other overwrite entries in this with the same key; the assertions report such
        // overlaps but do not stop them. A null other leaves this unchanged.
        if (other != null) {
            for (Iterator<Entry<Object, PortrayInfo>> it = other.getPortrayInfo().entrySet().iterator(); it.hasNext(); ) {
                Entry<Object, PortrayInfo> entry = it.next();
                PortrayInfo oldInfo = getPortrayInfo().put(entry.getKey(), entry.getValue());
                
                assert Utils.expect(oldInfo == null);
            }
            for (Iterator<Entry<Object, PortrayedBracketPair>> it = other.getPortrayedBracketPairs().entrySet().iterator(); it.hasNext(); ) {
                Entry<Object, PortrayedBracketPair> entry = it.next();
                PortrayedBracketPair oldBracketPair = getPortrayedBracketPairs().put(entry.getKey(), entry.getValue());
                
                assert Utils.expect(oldBracketPair == null);
            }
            for (Iterator<Entry<Object, String>> it = other.getItemNameStringsInternal().entrySet().iterator(); it.hasNext(); ) {
                Entry<Object, String> entry = it.next();
                String oldName = getItemNameStringsInternal().put(entry.getKey(), entry.getValue());
                
                assert Utils.expect(oldName == null);
            }
            for (Iterator<ITerm> it = other.getNotOperators().iterator(); it.hasNext(); ) {
                ITerm notOperator = it.next();
                boolean added = getNotOperators().add(notOperator);
                
                assert Utils.expect(added);
            }
            for (Iterator<LayoutWrapper> it = other.getTrimmed().iterator(); it.hasNext(); ) {
                LayoutWrapper trimmedLayout = it.next();
                boolean addedTrimmed = getTrimmed().add(trimmedLayout);
                
                assert Utils.expect(addedTrimmed);
            }
        }
        return this;
    }
    
    public PortrayInfos() {
        this(new HashMap<Object,PortrayInfo>(),
             new HashMap<Object,PortrayedBracketPair>(),
             new HashMap<Object,String>(),
             new HashSet<ITerm>());
    }
    
    /**
     * The <code>partEOLLayouts</code> argument is ignored.
     * 
     * @param itemPortrayInfo
     * @param partEOLLayouts
     * @param portrayedBracketPairs
     * @param itemNameStrings
     * @param notOperators
     */
    public PortrayInfos(Map<Object, PortrayInfo> itemPortrayInfo,
                        Map<TermPartKey,LayoutWrapper[]> partEOLLayouts,
                        Map<Object, PortrayedBracketPair> portrayedBracketPairs,
                        Map<Object, String> itemNameStrings,
                        Set<ITerm> notOperators) {
        this(itemPortrayInfo, portrayedBracketPairs, itemNameStrings,
          notOperators);
    }
    
    public Map<Object,PortrayInfo> getPortrayInfo() { return iItemPortrayInfo; }
    
    public PortrayInfo getPortrayInfo(ITerm tp) { return getPortrayInfo().get(tp); }
    
    public PortrayInfo getPortrayInfo(PortrayedBracket bracket) { return getPortrayInfo().get(bracket); }
    
    public PortrayInfo getPortrayInfo(Object key) { 
        assert Utils.invariant((key instanceof ITerm) ||
                                (key instanceof PortrayedBracket));
        
        return getPortrayInfo().get(key);
    }
    
    public PortrayedBracket getPreBracket(ITerm tp) { 
        PortrayedBracketPair bracketPair = getPortrayedBracketPairs().get(tp);
        
        if (bracketPair != null) {
            return bracketPair.getPreBracket();
        }
        
        return null;
    }
    
    /**
     * Moves brackets from <code>oldTerm</code> to <code>newTerm</code>.
     * 
     * As a result, <code>getPreBracket(oldTerm)</code> will return <code>null</code>.
     * 
     * @param oldTerm
     * @param newTerm
     * @return whether or not brackets were moved
     */
    public boolean moveBrackets(ITerm oldTerm, ITerm newTerm) {
        // Put before remove so the pair is never absent from the map. If oldTerm and newTerm are
        // equal keys, the remove drops the pair just stored.
        PortrayedBracketPair bracketPair = getPortrayedBracketPairs().get(oldTerm);
        
        if (bracketPair != null) {
            getPortrayedBracketPairs().put(newTerm, bracketPair);
            getPortrayedBracketPairs().remove(oldTerm);
            
            return true;
        }
        
        return false;
    }
    
    public PortrayedBracket getPostBracket(ITerm tp) { 
        PortrayedBracketPair bracketPair = getPortrayedBracketPairs().get(tp);
        
        if (bracketPair != null) {
            return bracketPair.getPostBracket();
        }
        
        return null;
    }

    public PortrayedBracket getPreBracket(PortrayedBracket bracket) { 
        PortrayedBracketPair bracketPair = getPortrayedBracketPairs().get(bracket);
        
        if (bracketPair != null) {
            return bracketPair.getPreBracket();
        }
        
        return null;
    }
    
    public PortrayedBracket getPostBracket(PortrayedBracket bracket) { 
        PortrayedBracketPair bracketPair = getPortrayedBracketPairs().get(bracket);
        
        if (bracketPair != null) {
            return bracketPair.getPostBracket();
        }
        
        return null;
    }
    
    public PortrayInfo getFullStopInfo() { return getPortrayInfo().get(FULL_STOP_KEY); }
    
    private Map<Object,String> getItemNameStringsInternal() { return iItemNameStrings; }
    /**
     * 
     * @param term (non-null)
     * @return <code>null</code> if no nameString is registered
     */
    public String getNameString(ITerm term) {
        String nameString = getItemNameStringsInternal().get(term);
        
        if (nameString != null) {
            if (isMarkerName(nameString)) {
                // marker strings are not real names
                return null;
            }
        }
        
        return nameString;
    }
    
    /**
     * Marker strings are stored as nameStrings to record how a list should be
     * printed (instead of tracking this kind of information in a separate set).
     * 
     * @param nameString
     * @return whether or not nameString is one of the marker strings
     */
    public boolean isMarkerName(String nameString) {
        // Compared by reference, not equals: the three markers have equal text, so only identity
        // tells them apart, and a user name string with the same text is never taken for a marker.
        return nameString == BRACKETED_LIST_BRACKETED_MARKER ||
                nameString == BRACKETED_LIST_HT_MARKER ||
                nameString == BRACKETED_LIST_BRACKETED_HT_MARKER;
    }
    /**
     * 
     * @param term (non-null)
     * @param nameOrNull (nullable) the name, or null to reset
     */
    public void setNameString(ITerm term, String nameOrNull) {
        if (nameOrNull == null) {
            getItemNameStringsInternal().remove(term);
        } else {
            getItemNameStringsInternal().put(term, nameOrNull);
        }
    }
    
    /**
     * 
     * @param term
     * @return <code>true</code> if <code>term</code> is not a compound of arity at most 2,
     *         or is recorded as not being an operator
     */
    public boolean isNotOperator(ITerm term) {
        if ((!term.isCompound()) || term.getArity() > 2) {
            return true;
        }
        
        return getNotOperators().contains(term);
    }
    
    public Set<ITerm> getNotOperators() { return iNotOperators; }
    
    
    /**
     * Copies layout information, nameStrings, not-operator status and brackets
     * from <code>oldTerm</code> to <code>newTerm</code>.
     * 
     * @param oldTerm
     * @param newTerm
     * @param options (nullable)
     * @return whether or not anything was propagated
     */
    public boolean propagatePortrayInfo(ITerm oldTerm, ITerm newTerm, Set<PortrayOptions> options) {
        final PortrayInfos portrayInfos = this;
        boolean somethingHappened = false;
        
        assert Utils.expect(oldTerm != null);
        
        // The assertion is only checked with assertions on, so this test still keeps a null
        // oldTerm from reaching the lookups below.
        if (newTerm == null || oldTerm == null) {
            return false;
        }
        
        if (options == null || !options.contains(PortrayOptions.IGNORE_LAYOUT)) {
            PortrayInfo oldInfo = getOuterPortrayInfo(oldTerm, options, portrayInfos);
            
            if (oldInfo != null) {
                /*
                 * drop the functor EOL layout if newTerm contains oldTerm
                 */
                PortrayInfo adjustedInfo = oldInfo;
                // If newTerm contains oldTerm, the old functor EOL layout is dropped from the
                // copy, since otherwise the wrapping term and the inner term could both print that
                // layout.
                if (adjustedInfo.getFunctorEOLLayout().length > 0) {
                    boolean newTermContainsOldTerm = TermUtils.pathTo(newTerm, oldTerm) != null;
                    boolean doNotPropagateFunctorEOLLayouts = newTermContainsOldTerm;
                    if (doNotPropagateFunctorEOLLayouts) {
                        adjustedInfo = adjustedInfo.withFunctorEOLLayout();
                    }
                }
                
                {
                    boolean foo = true;
                    if (foo) {
                        // keep the functor EOL layout of newTerm if only it contains comments
                        PortrayInfo newInfo = getOuterPortrayInfo(newTerm, options, portrayInfos);
                        LayoutWrapper[] oldFunctorEOLLayout = adjustedInfo.getFunctorEOLLayout();
                        LayoutWrapper[] newFunctorEOLLayout = newInfo != null ? newInfo.getFunctorEOLLayout() : PortrayInfo.NO_LAYOUT;
                        
                        // A functor EOL layout on newTerm that has comments replaces the copied
                        // one only when the copied one has none, so comments already on newTerm
                        // are not lost.
                        if (Arrays.stream(newFunctorEOLLayout).anyMatch(LayoutWrapper::isComment) &&
                                !Arrays.stream(oldFunctorEOLLayout).anyMatch(LayoutWrapper::isComment)) {
                            adjustedInfo = adjustedInfo.withFunctorEOLLayout(newFunctorEOLLayout);
                        }
                    }
                }
                
                somethingHappened = true;
                // Overwrites any PortrayInfo newTerm already had; only its functor EOL layout, by
                // the rule above, can survive.
                portrayInfos.getPortrayInfo().put(newTerm, adjustedInfo);
            }
        }
        
        {
            // Copies user notation for numeric constants, callables and list markers.
            final String nameString = portrayInfos.getItemNameStringsInternal().get(oldTerm);
            if (nameString != null) {
                // A name string of a callable is copied only when newTerm is callable with the
                // same name; otherwise nothing is copied, which the assertion expects only for a
                // variable or a list marker.
                if (Term.isCallable(oldTerm)) {
                    if (Term.isCallable(newTerm, oldTerm.getName())) {
                        somethingHappened = true;
                        portrayInfos.getItemNameStringsInternal().put(newTerm, nameString);
                    } else {
                        assert Utils.happens(
                                Term.isVariable(newTerm)
                                || BRACKETED_LIST_BRACKETED_MARKER == nameString
                                || this.BRACKETED_LIST_BRACKETED_HT_MARKER == nameString
                                || this.BRACKETED_LIST_HT_MARKER == nameString);
                    }
                } else {
                    if (Term.isNumber(oldTerm) && Term.isNumber(newTerm)) {
                        IFloatTerm oldFloat = Term.asFloatTerm(oldTerm);
                        IFloatTerm newFloat = Term.asFloatTerm(newTerm);
                        IIntegerTerm oldInteger = Term.asIntegerTerm(oldTerm);
                        IIntegerTerm newInteger = Term.asIntegerTerm(newTerm);
                        
                        // For floats and for integers alike the name string is copied only when
                        // the values are equal;
                        // a maintainer changing either test changes which number notation
                        // survives.
                        if ((oldFloat != null) && (newFloat != null)) {
                            BigDecimal oldBigDecimal = oldFloat.getBigDecimal();
                            BigDecimal newBigDecimal = newFloat.getBigDecimal();
                            
                            if (oldBigDecimal != null && newBigDecimal != null) {
                                // BigDecimal.equals also compares scale, so 1.0 and 1.00 count as
                                // different here.
                                boolean unchanged = oldBigDecimal.equals(newBigDecimal);
                                
                                if (unchanged) {
                                    somethingHappened = true;
                                    portrayInfos.getItemNameStringsInternal().put(newTerm, nameString);
                                }
                            }
                        } else if (oldInteger != null && newInteger != null) {
                            BigInteger oldBigInteger = oldInteger.getBigInteger();
                            BigInteger newBigInteger = newInteger.getBigInteger();
                                
                            if (oldBigInteger != null && newBigInteger != null && oldBigInteger.equals(newBigInteger)) {
                                somethingHappened = true;
                                portrayInfos.getItemNameStringsInternal().put(newTerm, nameString);
                            }
                        } else {
                            // one float and one integer
                            assert Utils.tellme();
                        }
                        
                    } else {
                        // not callable, and not both numbers
                        assert Utils.expect(true);
                    }
                }
            }
        }
        
        // Not-operator status is kept only when newTerm has the same name and arity. A term that
        // is not a compound of arity at most 2 counts as not an operator even if unrecorded, so it
        // may be added to the set here.
        if (   Term.isCompound(oldTerm) 
            && Term.isCompound(newTerm) 
            && oldTerm.getArity() == newTerm.getArity()
            && Term.isCompound(newTerm, oldTerm.getName(), oldTerm.getArity())
            && portrayInfos.isNotOperator(oldTerm)) {
            somethingHappened = true;
            portrayInfos.getNotOperators().add(newTerm);
        }
        
        /*
         * propagate brackets as well as layouts
         */
        PortrayedBracketPair oldBrackets = portrayInfos.getPortrayedBracketPairs().get(oldTerm);
        
        // The same pair object is shared by oldTerm and newTerm after this, not copied.
        if (oldBrackets != null && (options == null || !options.contains(PortrayOptions.IGNORE_BRACKETS))) {
            portrayInfos.getPortrayedBracketPairs().put(newTerm, oldBrackets);
            somethingHappened = true;
        }
        return somethingHappened;
    }

    /**
     * Returns the PortrayInfo for term. If brackets are ignored and term has brackets, then the pre bracket 
     * PortrayInfo and the post bracket PortrayInfo are used to construct a result 
     * PortrayInfo.
     * 
     * @param term
     * @param options
     * @param portrayInfos
     * @return
     */
    public PortrayInfo getOuterPortrayInfo(ITerm term, Set<PortrayOptions> options, PortrayInfos portrayInfos) {
        PortrayInfo oldInfo = null;
        
        // With IGNORE_BRACKETS, the result is a new PortrayInfo taking only the pre layout of the
        // outermost pre bracket and the post layout of the outermost post bracket; other layouts
        // of the term are not included. Without brackets, or without that option, the info stored
        // on term is returned.
        if (   options != null && options.contains(PortrayOptions.IGNORE_BRACKETS)) {
            PortrayedBracketPair outerBracketPair = getOuterBracketPair(term);
            
            if (outerBracketPair != null) {
                PortrayInfo preInfo = getPortrayInfo(outerBracketPair.getPreBracket());
                PortrayInfo postInfo = getPortrayInfo(outerBracketPair.getPostBracket());
                 
                oldInfo = PortrayInfo.create();
                
                if (preInfo != null) {
                    oldInfo = oldInfo.withPreLayout(preInfo.getPreLayout());
                }
                if (postInfo != null) {
                    oldInfo = oldInfo.withPostLayout(postInfo.getPostLayout());
                }
            }
        }
        if (oldInfo == null) {
            // Reads from the given portrayInfos, while the bracket lookups above use this.
            oldInfo = portrayInfos.getPortrayInfo().get(term);
        }
        return oldInfo;
    }
    
    /**
     * Returns the Object that is to be used to access the outermost post bracket,
     * or term itself if it has no brackets.
     * 
     * @param term (non-null)
     * @return
     */
    public Object getOuterPostKey(ITerm term) {
        // Follows post brackets outward, since a bracket can itself be a key in the bracket pair
        // map. Example: term keyed to pair (p1,q1), and q1 keyed to pair (p2,q2); the loop returns
        // q2. Ends once a bracket has no pair, so a cycle in the map would never end.
        for (PortrayedBracket termPostBracket = null, postBracket = getPostBracket(term);; ) {
            if (postBracket == null) { // also if term is not bracketed
                return termPostBracket != null ? termPostBracket : term;
                
            } else {
                termPostBracket = postBracket;
                postBracket = getPostBracket(postBracket);
            }
        }
    }
    
    /**
     * Returns the Object that is to be used to access the outermost pre bracket,
     * or term itself if it has no brackets.
     * 
     * @param term (non-null)
     * @return
     */
    public Object getOuterPreKey(ITerm term) {
        // Same walk as getOuterPostKey but over pre brackets; returns the outermost pre bracket,
        // or term itself when it has none.
        for (PortrayedBracket termPreBracket = null, preBracket = getPreBracket(term);; ) {
            if (preBracket == null) { // also if term is not bracketed
                return termPreBracket != null ? termPreBracket : term;
                
            } else {
                termPreBracket = preBracket;
                preBracket = getPreBracket(preBracket);
            }
        }
    }
    
    private Map<Object,PortrayedBracketPair> getPortrayedBracketPairs() { return iPortrayedBracketPairs; }

    public boolean hasExplicitListBrackets(ITerm term) {
        return this.isListBracketsMarker(getItemNameStringsInternal().get(term));
    }
    
    /**
     * 
     * @param term
     * @return whether or not term carries the head/tail list marker
     */
    public boolean isExplicitListHT(ITerm term) {
        return this.isListHTMarker(getItemNameStringsInternal().get(term));
    }
    
    public enum PortrayOptions {
        /**
         * Brackets are not propagated; layout is taken from the outermost
         * brackets of a term instead.
         */
        IGNORE_BRACKETS,
        /**
         * Layout is not propagated.
         */
        IGNORE_LAYOUT,
        ;
        
        public static EnumSet<PortrayOptions> DEFAULT_OPTIONS = null;
    }
    
    
    // distinct marker instances, compared by identity
    public static final String BRACKETED_LIST_BRACKETED_MARKER    = new String("|");
    public static final String BRACKETED_LIST_HT_MARKER           = new String("|");
    public static final String BRACKETED_LIST_BRACKETED_HT_MARKER = new String("|");

    /**
     * Sets or clears the head/tail list marker of term.
     * 
     * @param enable (boolean)
     */
    public void setExplicitListHT(ITerm term, boolean enable) {
        String nameString = getItemNameStringsInternal().get(term);
        String newNameString =
                enable ? addListHTMarker(nameString) : removeListHTMarker(nameString);
                
        // Identity is enough here, since the add and remove helpers return either the same object
        // or one of the markers. A real name string is replaced by the marker when enabled, but
        // kept when disabled.
        if (nameString != newNameString) {
            if (newNameString != null) {
                getItemNameStringsInternal().put(term, newNameString);
            } else {
                if (nameString != null) {
                    getItemNameStringsInternal().remove(term);
                }
            }
        }
    }
    
    /**
     * Sets or clears the explicit list brackets marker of term.
     * 
     * @param enable (boolean)
     */
    public void setExplicitListBrackets(ITerm term, boolean enable) {
        String nameString = this.getItemNameStringsInternal().get(term);
        String newNameString = enable ?
                addListBracketsMarker(nameString) : 
                removeListBracketsMarker(nameString);
                        
        if (nameString != newNameString) {
            setNameString(term, newNameString);
        }
    }
    
    
    private boolean isListBracketsMarker(String nameString) {
        return 
                nameString == BRACKETED_LIST_BRACKETED_MARKER ||
                nameString == BRACKETED_LIST_BRACKETED_HT_MARKER;
    }
    
    private boolean isListHTMarker(String nameString) {
        return 
                nameString == BRACKETED_LIST_HT_MARKER ||
                nameString == BRACKETED_LIST_BRACKETED_HT_MARKER;
    }
    
    
    /**
     * Combines with the head/tail marker: HT becomes BRACKETED_HT, and any other value, a real
     * name string included, becomes BRACKETED.
     */
    private String addListBracketsMarker(String nameString) {
        if (nameString == BRACKETED_LIST_HT_MARKER) { 
            return BRACKETED_LIST_BRACKETED_HT_MARKER;
        }
        if (nameString == BRACKETED_LIST_BRACKETED_HT_MARKER) {
            return nameString;
        }
        
        return BRACKETED_LIST_BRACKETED_MARKER;
    }
    
    /**
     * Combines with the brackets marker: BRACKETED becomes BRACKETED_HT, and any other value, a
     * real name string included, becomes HT.
     */
    private String addListHTMarker(String nameString) {
        if (nameString == BRACKETED_LIST_BRACKETED_MARKER) { 
            return BRACKETED_LIST_BRACKETED_HT_MARKER;
        }
        if (nameString == BRACKETED_LIST_BRACKETED_HT_MARKER) {
            return nameString;
        }
        
        return BRACKETED_LIST_HT_MARKER;
    }
    
    /**
     * Drops only the brackets part: BRACKETED_HT becomes HT, BRACKETED becomes null, and any other
     * value is returned unchanged.
     */
    private String removeListBracketsMarker(String nameString) {
        if (nameString == BRACKETED_LIST_BRACKETED_HT_MARKER) { 
            return BRACKETED_LIST_HT_MARKER;
        }
        if (nameString == BRACKETED_LIST_BRACKETED_MARKER) {
            return null;
        }
        
        return nameString;
    }
    
    /**
     * Drops only the head/tail part: BRACKETED_HT becomes BRACKETED, HT becomes null, and any
     * other value is returned unchanged.
     */
    private String removeListHTMarker(String nameString) {
        if (nameString == BRACKETED_LIST_BRACKETED_HT_MARKER) { 
            return BRACKETED_LIST_BRACKETED_MARKER;
        }
        if (nameString == BRACKETED_LIST_HT_MARKER) {
            return null;
        }
        
        return nameString;
    }

    /**
     * Replaces the pre layout of key. A non-empty old layout is replaced wherever it is used.
     * 
     * @param key (ITerm || PortrayedBracket)
     * @param newPreLayout (non-null)
     */
    public void replacePreLayout(Object key, LayoutWrapper[] newPreLayout) {
        // Two cases: with no old pre layout, the new one is stored on key alone, creating a
        // PortrayInfo if none exists; with an old one, every place that shares its wrapper objects
        // is changed through replaceLayout, not just key. A new layout that is empty while the old
        // one is also empty stores nothing.
        PortrayInfo oldInfo = getPortrayInfo().get(key);
        LayoutWrapper[] oldPreLayout = oldInfo == null ? PortrayInfos.EMPTY_LAYOUT_WRAPPERS_ARRAY : oldInfo.getPreLayout();
                
        if (oldPreLayout.length == 0) {
            if (newPreLayout.length != 0) {
                getPortrayInfo().put(key,
                        (oldInfo != null ? oldInfo :
                            PortrayInfo.create()).withPreLayout(newPreLayout));
            }
        } else {
            // Layouts with the same text in each element count as equal, so no replacement happens
            // when only the wrapper objects differ.
            if (!PortrayInfos.isEquivalent(newPreLayout, oldPreLayout)) {
                boolean didReplace = replacePreLayout(oldPreLayout, newPreLayout);
                
                assert Utils.expect(didReplace);
            }
        }
    }
    
    /**
     * Replaces the post layout of key. A non-empty old layout is replaced wherever it is used.
     * 
     * @param key (ITerm || PortrayedBracket)
     * @param newPostLayout (non-null)
     */
    public void replacePostLayout(Object key, LayoutWrapper[] newPostLayout) {
        // Same two cases as replacePreLayout, for the post layout.
        PortrayInfo oldInfo =  getPortrayInfo().get(key);
        LayoutWrapper[] oldPostLayout = oldInfo == null ? PortrayInfos.EMPTY_LAYOUT_WRAPPERS_ARRAY : oldInfo.getPostLayout();
        
        if (oldPostLayout.length == 0) {
            if (newPostLayout.length != 0) {
                getPortrayInfo().put(key,
                        (oldInfo != null ? oldInfo :
                            PortrayInfo.create()).withPostLayout(newPostLayout));
            }
        } else {
            if (!PortrayInfos.isEquivalent(newPostLayout, oldPostLayout)) {
                boolean didReplace = replacePostLayout(oldPostLayout, newPostLayout);
                
                assert Utils.expect(didReplace);
            }
        }
    }
    
    /**
     * Replaces the functor EOL layout of key. A non-empty old layout is replaced wherever it is used.
     * 
     * @param key (ITerm || PortrayedBracket)
     * @param newLayout (non-null)
     */
    public void replaceFunctorEOLLayout(Object key, LayoutWrapper[] newLayout) {
        // Same two cases as replacePreLayout, for the functor EOL layout.
        PortrayInfo oldInfo =  getPortrayInfo().get(key);
        LayoutWrapper[] oldLayout = oldInfo == null ? PortrayInfos.EMPTY_LAYOUT_WRAPPERS_ARRAY : oldInfo.getFunctorEOLLayout();
        
        if (oldLayout.length == 0) {
            if (newLayout.length != 0) {
                getPortrayInfo().put(key,
                        (oldInfo != null ? oldInfo :
                            PortrayInfo.create()).withFunctorEOLLayout(newLayout));
            }
        } else {
            if (!PortrayInfos.isEquivalent(newLayout, oldLayout)) {
                boolean didReplace = replaceFunctorEOLLayout(oldLayout, newLayout);
                
                assert Utils.expect(didReplace);
            }
        }
    }
    
    /**
     * Replaces the term EOL layout of key. A non-empty old layout is replaced wherever it is used.
     * 
     * @param key (ITerm || PortrayedBracket)
     * @param newLayout (non-null)
     */
    public void replaceTermEOLLayout(Object key, LayoutWrapper[] newLayout) {
        // Same two cases as replacePreLayout, for the term EOL layout.
        PortrayInfo oldInfo =  getPortrayInfo().get(key);
        LayoutWrapper[] oldLayout = oldInfo == null ? PortrayInfos.EMPTY_LAYOUT_WRAPPERS_ARRAY : oldInfo.getTermEOLLayout();
        
        if (oldLayout.length == 0) {
            if (newLayout.length != 0) {
                getPortrayInfo().put(key,
                        (oldInfo != null ? oldInfo :
                            PortrayInfo.create()).withTermEOLLayout(newLayout));
            }
        } else {
            if (!PortrayInfos.isEquivalent(newLayout, oldLayout)) {
                boolean didReplace = replaceTermEOLLayout(oldLayout, newLayout);
                
                assert Utils.expect(didReplace);
            }
        }
    }
    
    
    /**
     * Compares element strings in order. Two nulls are equal through the identity test; one null
     * is not. Null elements inside an array are not allowed.
     */
    public static boolean isEquivalent(LayoutWrapper[] layout1, LayoutWrapper[] layout2) {
        if (layout1 == layout2) { return true; }
        
        if (    layout1 == null ||  layout2 == null 
             || layout1.length != layout2.length) {
            return false;
        }
        // compares deep contents.
        for (int i=0; i<layout2.length; i++) {
            if (!(layout1[i].getString().equals(layout2[i].getString()))) {
                return false;
            }
        }
        return true;
    }
    

    /**
     * @param originalLayout (non-null) the layout currently applied
     * @param newLayout the replacement layout
     * @return whether or not some replacements were made
     */
    private boolean replacePreLayout(LayoutWrapper[] originalLayout,
                                     LayoutWrapper[] newLayout)
    {
        return this.replaceLayout(originalLayout, newLayout);
    }
    
    /**
     * @param originalLayout (non-null) the layout currently applied
     * @param newLayout the replacement layout
     * @return whether or not some replacements were made
     */
    private boolean replacePostLayout(LayoutWrapper[] originalLayout,
                                      LayoutWrapper[] newLayout)
    {
        return this.replaceLayout(originalLayout, newLayout);
    }
    
    /**
     * @param originalLayout (non-null) the layout currently applied
     * @param newLayout the replacement layout
     * @return whether or not some replacements were made
     */
    private boolean replaceFunctorEOLLayout(LayoutWrapper[] originalLayout,
                                            LayoutWrapper[] newLayout)
    {
        return this.replaceLayout(originalLayout, newLayout);
    }
    
    /**
     * @param originalLayout (non-null) the layout currently applied
     * @param newLayout the replacement layout
     * @return whether or not some replacements were made
     */
    private boolean replaceTermEOLLayout(LayoutWrapper[] originalLayout,
                                         LayoutWrapper[] newLayout) 
    {
        return this.replaceLayout(originalLayout, newLayout);
    }
    
    /**
     * Replaces every pre, post, functor EOL and term EOL layout whose elements are
     * identical to those of <code>originalLayout</code> with <code>newLayout</code>.
     * 
     * @param originalLayout
     * @param newLayout
     * @return whether or not some replacements were made
     */
    public boolean replaceLayout(LayoutWrapper[] originalLayout, 
                                 LayoutWrapper[] newLayout) 
    {
        boolean didReplace = false;
        
        // An empty original layout would match every empty layout in the map, so the loop is
        // skipped for it and false is returned.
        assert Utils.expect(originalLayout.length > 0);
        
        if  (originalLayout.length > 0) {
            final Map<Object,PortrayInfo> infos = this.getPortrayInfo();
            
            for (Iterator<Entry<Object, PortrayInfo>> it = infos.entrySet().iterator(); it.hasNext(); ) {
                Entry<Object, PortrayInfo> entry = it.next();
                Object key = entry.getKey();
                
                LayoutWrapper[] postInfoLayout = entry.getValue().getPostLayout();
                
                if (postInfoLayout.length == originalLayout.length) {
                    boolean mismatch = false;
                    for (int i=0; i<postInfoLayout.length; i++) {
                        if (postInfoLayout[i] != originalLayout[i]) {
                            mismatch = true;
                            break;
                        }
                    }
                    
                    if (!mismatch) {
                        // found a PortrayInfo's postLayout we should update
                        PortrayInfo updatedInfo = entry.getValue().withPostLayout(newLayout);
                        // Updating through Entry.setValue is allowed while iterating; put on the
                        // map here could fail the iteration.
                        entry.setValue(updatedInfo);
                        
                        didReplace = true;
                    }
                }
                
                // Re-reads entry.getValue(), so a later check sees the info already updated by an
                // earlier one in the same entry.
                LayoutWrapper[] preInfoLayout = entry.getValue().getPreLayout();
                
                if (preInfoLayout.length == originalLayout.length) {
                    boolean mismatch = false;
                    for (int i=0; i<preInfoLayout.length; i++) {
                        if (preInfoLayout[i] != originalLayout[i]) {
                            mismatch = true;
                            break;
                        }
                    }
                    
                    if (!mismatch) {
                        // found a PortrayInfo's preLayout we should update
                        PortrayInfo updatedInfo = entry.getValue().withPreLayout(newLayout);
                        entry.setValue(updatedInfo);
                        
                        didReplace = true;
                    }
                }
                
                LayoutWrapper[] functorInfoLayout = entry.getValue().getFunctorEOLLayout();
                
                if (functorInfoLayout.length == originalLayout.length) {
                    boolean mismatch = false;
                    for (int i=0; i<functorInfoLayout.length; i++) {
                        if (functorInfoLayout[i] != originalLayout[i]) {
                            mismatch = true;
                            break;
                        }
                    }
                    
                    if (!mismatch) {
                        // found a PortrayInfo's functor EOL layout we should update
                        PortrayInfo updatedInfo = entry.getValue().withFunctorEOLLayout(newLayout);
                        entry.setValue(updatedInfo);
                        
                        didReplace = true;
                    }
                }
                
                LayoutWrapper[] termInfoLayout = entry.getValue().getTermEOLLayout();
                
                if (termInfoLayout.length == originalLayout.length) {
                    boolean mismatch = false;
                    for (int i=0; i<termInfoLayout.length; i++) {
                        if (termInfoLayout[i] != originalLayout[i]) {
                            mismatch = true;
                            break;
                        }
                    }
                    
                    if (!mismatch) {
                        // found a PortrayInfo's term EOL layout we should update
                        PortrayInfo updatedInfo = entry.getValue().withTermEOLLayout(newLayout);
                        entry.setValue(updatedInfo);
                        
                        didReplace = true;
                    }
                }
                assert Utils.ignore(key);
            }
        }
        return didReplace;
    }
    
    /**
     * Clears the functor EOL layout of every entry in the map, not of one term. Returns true if
     * any entry had one.
     */
    public boolean removeFunctorEOLLayout() {
        boolean didReplace = false;
        
        for (Iterator<Entry<Object, PortrayInfo>> it = getPortrayInfo().entrySet().iterator(); it.hasNext(); ) {
            Entry<Object, PortrayInfo> entry = it.next();
            
            final LayoutWrapper[] infoLayout = entry.getValue().getFunctorEOLLayout();
            
            if (infoLayout.length > 0) {
                entry.setValue(entry.getValue().withFunctorEOLLayout(LayoutWrapper.EMPTY_ARRAY));
                
                didReplace = true;
            }
        }
        return didReplace;
    }

    /**
     * Keeps only not-operator entries and PortrayInfo entries whose key is a subterm of terms; the
     * full-stop entry is always kept. Entries keyed by brackets are removed, and name strings,
     * bracket pairs and trimmed layouts are left as they are. Returns true if anything was
     * removed.
     */
    public boolean trim(Collection<ITerm> terms) {
        Set<ITerm> allSubterms = allSubterms(terms);
        
        boolean changed = false;
        
        changed |= iNotOperators.retainAll(allSubterms);
        
        Set<Object> allObjects = new HashSet<Object>(allSubterms);
        
        allObjects.add(PortrayInfos.FULL_STOP_KEY);
        
        changed |= iItemPortrayInfo.keySet().retainAll(allObjects);
        
        
        return changed;
    }
    
    private Set<ITerm> allSubterms(Collection<ITerm> terms) {
        Set<ITerm> subTerms = new HashSet<ITerm>();
        
        for (Iterator<ITerm> it = terms.iterator(); it.hasNext(); ) {
            ITerm term = it.next();
            
            subTerms.addAll(Term.subTermsSet(term));
        }
        
        return subTerms;
    }
    
    /**
     * Removes the pre layout of term (or of its outermost pre bracket) that comes
     * before the first comment. The first comment and everything after it is kept.
     * 
     * @param term (non-null) the term affected
     */
    public void suppressPreWhitespaceFor(ITerm term) {
        assert Utils.tellme();
        
        PortrayedBracketPair outerBracketPair = getOuterBracketPair(term);
        Object outer;
        if (outerBracketPair != null) {
            outer = outerBracketPair.getPreBracket();
        } else {
            outer = term;
        }
        
        PortrayInfo argInfo = getPortrayInfo().get(outer);
        
        if (argInfo != null) {
            if (argInfo.getPreLayout().length > 0) {
                List<LayoutWrapper> newPrelayoutList = new ArrayList<LayoutWrapper>(); 
                boolean seenComment = false;
                for (LayoutWrapper layout : argInfo.getPreLayout()) {
                    if (layout.isComment()) {
                        seenComment = true;
                    }
                    
                    if (seenComment) {
                        newPrelayoutList.add(layout);
                    }
                }
                
                getPortrayInfo().put(outer, argInfo.withPreLayout(newPrelayoutList.toArray(LayoutWrapper.EMPTY_ARRAY)));
            }
        }
    }

    /**
     * Walks outward through pre brackets only. The assertion requires that a pair's pre and post
     * brackets map to the same outer pair, which is what makes following just the pre side enough.
     * Returns null when term has no brackets.
     */
    public PortrayedBracketPair getOuterBracketPair(ITerm term) {
        PortrayedBracketPair outerBracketPair = null;
        // The loop ends when no pair is found; a cyclic chain of brackets would not end.
        for (Object key = term;; ) {
            PortrayedBracketPair bracketPair = getPortrayedBracketPairs().get(key);
        
            if (bracketPair == null) {
                break;
            }
            
            outerBracketPair = bracketPair;
            
            assert Utils.invariant(getPortrayedBracketPairs().get(bracketPair.getPreBracket()) == getPortrayedBracketPairs().get(bracketPair.getPostBracket()));
            key = bracketPair.getPreBracket();
        }
        
        
        return  outerBracketPair;
    }
    
    /**
     * 
     * @param term
     */
    public void addBracketPair(ITerm term)  {
        // The pair is stored under term and overwrites any existing pair; the assertion only
        // reports that.
        Token left = Token.makeOpenToken(Scanner.TokenIDOpen,0);
        Token right = Token.makeCloseToken(Scanner.TokenIDClose,0);
        
        PortrayedBracketPair pair = new PortrayedBracketPair(new PortrayedBracket(left),
                                                             new PortrayedBracket(right));        
        PortrayedBracketPair old = getPortrayedBracketPairs().put(term, pair);
        
        // we may want to overwrite
        assert old == null || Utils.tellme();
        
    }
    
    private Set<LayoutWrapper> getTrimmed() { return iTrimmed; }
    
    /**
     * Adds the same wrapper objects, not copies; isTrimmed tests membership in this set.
     */
    public void addTrimmed(LayoutWrapper ... layouts) {
        boolean allowComments = true;
        
        if (!allowComments) {
            for (LayoutWrapper layout : layouts) {
                if (layout.isComment()) {
                    return;
                }
            }
        }
        
        Collections.addAll(getTrimmed(), layouts);
    }
    
    public void addTrimmed(PortrayInfo info) {
        if (info != null) {
            addTrimmed(info.getPreLayout());    // ok to include comments here
            addTrimmed(info.getPostLayout());
            addTrimmed(info.getFunctorEOLLayout());
            addTrimmed(info.getTermEOLLayout());
        }
    }
    
    public void addTrimmed(ITerm term) {
        addTrimmed(getPortrayInfo(term));
    }
    
    public boolean isTrimmed(LayoutWrapper l) {
        return getTrimmed().contains(l);
    }
}
