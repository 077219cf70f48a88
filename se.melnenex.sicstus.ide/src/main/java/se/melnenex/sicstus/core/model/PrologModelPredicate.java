package se.melnenex.sicstus.core.model;

import static se.melnenex.sicstus.utils.Utils.expect;
import static se.melnenex.sicstus.utils.Utils.happens;
import static se.melnenex.sicstus.utils.Utils.invariant;
import static se.melnenex.sicstus.utils.Utils.noop;
import static se.melnenex.sicstus.utils.Utils.tellme;
import static se.melnenex.sicstus.utils.Utils.unexpected;

import com.github.krukow.clj_lang.IPersistentList;
import com.github.krukow.clj_lang.PersistentHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;

import se.melnenex.sicstus.core.CallableTerm;
import se.melnenex.sicstus.core.IPrologElement;
import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.NumberTerm;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.PrologModelException;
import se.melnenex.sicstus.core.PrologModelManager;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReferenceHaver;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.PrePostOrderPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.scanner.Writer;
import se.melnenex.sicstus.utils.FourTuple;
import se.melnenex.sicstus.utils.Pair;
import se.melnenex.sicstus.utils.PersistentUtils;
import se.melnenex.sicstus.utils.Triple;
import se.melnenex.sicstus.utils.Utils;

public final class PrologModelPredicate
		extends PrologModelElement
		implements IQualifiedFunctorReferenceHaver, IOverridesGetModel {

	/**
	 * Icon data chosen by getImageEssentials when the predicate is not found in its module's
	 * export list.
	 */
	public static final PrologModelElementImageEssentials PRIVATE_IMAGE_ESSENTIALS =
			new PrologModelElementImageEssentials("IMG_PRED_PRI_OBJ");

	public static final PrologModelElementImageEssentials EXPORTED_IMAGE_ESSENTIALS =
			new PrologModelElementImageEssentials("IMG_PRED_PUB_OBJ");

	/**
	 * Sentinel built by the private constructor with Name.NOT_A_PREDICATE, arity 0, no module and
	 * no model; because iModel is null, isExported returns false and getDocumentation returns the
	 * empty string for it.
	 */
	public static final PrologModelPredicate NOT_A_PREDICATE = new PrologModelPredicate();

	/**
	 * getElement compares against this instance by identity, so callers must pass this exact
	 * object.
	 */
	public static final Kind KIND = new Kind("predicate");

	/**
	 * Returned by getDirectives while no directive has been added, so callers can iterate without
	 * a null check.
	 */
	private static final PrologModelDirective[] NO_DIRECTIVES =
			new PrologModelDirective[] {};
	/**
	 * With MULTILINE the anchors match at every line break, so each find yields one whole line
	 * without its terminator.
	 */
	public static final Pattern SINGLE_LINE_PATTERN =
			Pattern.compile("^.*$", Pattern.MULTILINE);

	/**
	 * Source excerpts in the hover are cut near this many characters, at a clause boundary when
	 * possible; see the excerpt selection in buildDocumentation.
	 */
	private static final int SOURCE_LENGTH_SOFT_LIMIT_FOR_INFO_POP = 500;
	/**
	 * Upper bound used when even the first clause alone is longer than the soft limit; at 1500
	 * characters the first clause is cut mid-text.
	 */
	private static final int SOURCE_LENGTH_HARD_LIMIT_FOR_INFO_POP = 500*3;
	private static final boolean prefHideLoneClause = true;

	/**
	 * Starting value of iAttributeDirectives; addAttributeDirective replaces the whole array
	 * rather than mutating it.
	 */
	private static final AbstractPrologModelPredicateAttributeDirective[] NO_ATTRIBUTES =
			new AbstractPrologModelPredicateAttributeDirective[] {};

	private static final PrologModelPredicateDeterminacyDirective[] NO_DETERMINACY_DIRECTIVES =
			new PrologModelPredicateDeterminacyDirective[] {};

	private static final PrologModelElement[] NO_COMMENTS = new PrologModelElement[] {};

	/**
	 * Never null for instances built by the public constructor, which asserts it.
	 */
	private final IName iName;
	private final int iArity;
	/**
	 * May be null, in which case labels and keys carry no module prefix and isExported returns
	 * false.
	 */
	private final IName iModule;
	/**
	 * Owning model; null only for the NOT_A_PREDICATE sentinel. Clauses and directives may belong
	 * to other models of the same include tree.
	 */
	private final PrologLoadUnitModel iModel;

	/**
	 * Key built once from name, arity and module; compared with export lists, directive indicators
	 * and hook sets.
	 */
	private final IQualifiedFunctorReference iPredRef;

	/**
	 * Clauses in the order addClause received them, possibly including clauses from other models
	 * once discontinuities exist. Read and written only under the monitor, as getClausesInternal
	 * asserts.
	 */
	private List<PrologModelClause> iClauses;

	/**
	 * Cached span of the contiguous clauses; meaningful only while iDiscontinuities is null. Both
	 * are -1 before the first clause and are reset to -1 for good once the predicate becomes
	 * discontiguous.
	 */
	private int iOffset;
	private int iLength;

	/**
	 * Null while every clause so far is contiguous and in the owning model. Otherwise it holds, in
	 * increasing order, the clause indices at which a new contiguous run starts; for example,
	 * clauses at indices 0 and 1 followed by a non-adjacent clause give [2].
	 */
	private List<Integer> iDiscontinuities;
	/**
	 * Created lazily by ensureDirectives; the LinkedHashSet keeps insertion order and drops a
	 * directive that is added twice.
	 */
	private Collection<PrologModelDirective> iDirectives;
	/**
	 * Argument indicators from the most recent meta or pseudo meta predicate directive; null until
	 * one is added.
	 */
	private volatile MetaInfo[] iMetaInfo;
	/**
	 * Replaced as a whole under the monitor, so readers that skip the lock still see a complete
	 * array through the volatile read.
	 */
	private volatile AbstractPrologModelPredicateAttributeDirective[] iAttributeDirectives;

	/**
	 * Set when a predicate-defining directive is added; isRecovered then also checks those
	 * directives.
	 */
	private volatile boolean isDirectiveDefined;
	/**
	 * Set by any clause or by a predicate-defining directive; isDefined(boolean) reads it.
	 */
	private volatile boolean isDefined;
	private volatile boolean isDeclaredDiscontiguous;
	private volatile boolean isDeclaredMultifile;
	private volatile boolean isDeclaredDynamic;
	private volatile boolean isDeclaredMetaPredicate;
	private volatile boolean isDeclaredPseudoMetaPredicate;
	private volatile boolean isDeclaredBlock;
	private volatile boolean isDeclaredForeign;
	/**
	 * Counts as a pseudo definition when isDefined is asked to include those.
	 */
	private volatile boolean isDeclaredGoalExpansion;
	private volatile boolean isDeclaredVolatile;
	private volatile boolean isDeclaredNotVolatile;
	private volatile boolean isDeclaredMode;
	private volatile boolean isDeclaredDeterminate;
	private volatile boolean isDeclaredNonDeterminate;
	private volatile boolean isDeclaredDeprecated;
	private volatile boolean isDeclaredNotSteadfast;
	private volatile boolean isDeclaredPublic;
	private volatile boolean isDeclaredCHRConstraint;
	private volatile boolean isDeclaredInline;
	private volatile boolean isDeclaredHook;
	private volatile boolean isDeclaredDefmultifile;

	/**
	 * Starts with no clauses, no discontinuities and offsets of -1; the asserts only run with
	 * assertions enabled, so callers must themselves pass a non-null name and model and a
	 * non-negative arity.
	 */
	public PrologModelPredicate(IName name, int arity, IName module,
								PrologLoadUnitModel model) {
		super();
		assert name != null;
		assert arity >= 0;
		assert model != null;

		// Computed once; getPredRef hands out this same reference.
		iPredRef = PrologLoadUnitModelManager.makePredicateKey(name, arity, module);
		iArity = arity;
		iName = name;
		iModule = module;
		iModel = model;
		iClauses = new ArrayList<PrologModelClause>();
		iDiscontinuities = null;
		iOffset = iLength = -1;
		iAttributeDirectives = NO_ATTRIBUTES;
	}

	/**
	 * Reads name, arity and module back from the key so the fields agree with how makePredicateKey
	 * represents the sentinel.
	 */
	private PrologModelPredicate() {
		super();

		IQualifiedFunctorReference predRef =
				PrologLoadUnitModelManager.makePredicateKey(Name.NOT_A_PREDICATE, 0, null);
		iPredRef = predRef;
		iArity = predRef.getArity();
		iName = predRef.getName();
		iModule = predRef.getModule();
		iModel = null;
		iClauses = new ArrayList<PrologModelClause>();
		iDiscontinuities = null;
		iOffset = iLength = -1;
		iAttributeDirectives = NO_ATTRIBUTES;
	}

	/**
	 * A predicate with at most one clause in its own model shows no children, since hasChildren
	 * requires two; when it does have children, the full clause array is returned, including
	 * clauses from other models.
	 */
	@Override
	public Object[] getChildren() {
		if (hasChildren()) {
			return getClauses();
		}
		return NO_CHILDREN;
	}

	/**
	 * Without discontinuities every clause is in the owning model, so the whole array is returned
	 * when the unit matches. Otherwise two passes over the list count and then copy the clauses
	 * whose model's unit equals the given unit, giving an array of exact size.
	 */
	@Override
	public Object[] getChildren(IPrologLoadUnitHandle unit) {
		synchronized (this) {
			if (!hasDiscontinuities()) {
				if (getModel().getUnit().equals(unit)) {
					return getClauses();
				}
				assert unexpected();
				return NO_CHILDREN;
			}

			// First pass only counts, so the array below can be allocated at its exact length.
			int count = 0;
			for (PrologModelClause c : getClausesInternal()) {
				if (c.getModel().getUnit().equals(unit)) {
					count++;
				}
			}

			if (count > 0) {
				PrologModelClause[] children = new PrologModelClause[count];
				int i = 0;
				for (PrologModelClause c : getClausesInternal()) {
					if (c.getModel().getUnit().equals(unit)) {
						children[i] = c;
						i++;
					}
				}
				// Both passes run under the same lock, so the count cannot change between them.
				assert i == count;
				return children;
			}
			return NO_CHILDREN;
		}
	}

	/**
	 * True only when at least two clauses lie in the owning model; in the discontiguous case
	 * clauses are matched by model identity and the scan stops at the second match.
	 */
	@Override
	public boolean hasChildren() {
		synchronized (this) {
			if (!hasDiscontinuities()) {
				return getClausesInternal().size() > 1;
			}
			int count = 0;
			for (PrologModelClause c : getClausesInternal()) {
				if (c.getModel() == getModel()) {
					count++;
					if (count > 1) return true;
				}
			}
			return false;
		}
	}

	/**
	 * Units are compared with equals here rather than models by identity. In the contiguous case a
	 * different unit can only know the predicate through directives, which the expectation checks.
	 */
	@Override
	public boolean hasChildren(IPrologLoadUnitHandle unit) {
		synchronized (this) {
			if (!hasDiscontinuities()) {
				if (getModel().getUnit().equals(unit)) {
					return getClausesInternal().size() > 1;
				}
				assert expect(getDirectives().length > 0);
				return false;
			}
			int count = 0;
			for (PrologModelClause c : getClausesInternal()) {
				if (c.getModel().getUnit().equals(unit)) {
					count++;
					if (count > 1) return true;
				}
			}
			return false;
		}
	}

	@Override
	public String getLabel() {
		return getLabel(null);
	}

	/**
	 * A module prefix is shown when the caller's module differs from the predicate's; otherwise
	 * only an explicit head module from a clause is shown. The first clause's type picks the
	 * format: for module m, name p and arity 3 a plain clause gives m:p/3, and for name p with
	 * arity 4 a DCG gives p//2.
	 */
	@Override
	public String getLabel(IName referringModule) {
		IName shownModule = null;
		if (referringModule != null && iModule != null
				&& !iModule.equals(referringModule)) {
			shownModule = iModule;
		} else {
			IName explicitModule = getExplicitModule();
			if (explicitModule != null) {
				shownModule = explicitModule;
			}
		}

		switch (getClauseType()) {
		case CLAUSE:
			break;
		case DCG:
			// Arity minus two, as the DCG translation adds two list arguments; arity 4 is shown as
			// //2.
			return ((shownModule != null ? shownModule + ":" : "")
					+ iName + "//" + (iArity - 2));
		// FD labels put the neck in place of the slash, for example p+:3, falling back to the
		// literal +: when no neck is known.
		case FD: {
			IName neck = getFDNeck();
			String neckString = neck != null ? neck.getString() : null;
			assert expect(neckString != null);
			return ((shownModule != null ? shownModule + ":" : "")
					+ iName + (neckString != null ? neckString : "+:") + iArity);
		}
		case CHR:
			return ((shownModule != null ? shownModule + ":" : "")
					+ iName + "/" + iArity);
		default:
			assert unexpected();
			break;
		}

		return ((shownModule != null ? shownModule + ":" : "")
				+ iName + "/" + iArity);
	}

	/**
	 * Scans clauses in list order and returns the first explicit head module found, or null if
	 * none has one.
	 */
	private IName getExplicitModule() {
		synchronized (this) {
			for (PrologModelClause clause : getClausesInternal()) {
				if (clause.getExplicitHeadModule() != null) {
					return clause.getExplicitHeadModule();
				}
			}
			return null;
		}
	}

	/**
	 * Returns from inside the loop on the first clause, so only that clause counts; with no
	 * clauses the type is CLAUSE.
	 */
	private ClauseType getClauseType() {
		synchronized (this) {
			for (PrologModelClause clause : getClausesInternal()) {
				// the first clause decides the type
				return clause.getClauseType();
			}
		}
		return ClauseType.CLAUSE;
	}

	/**
	 * The DCG translation adds two arguments, so an arity below two cannot be a DCG; otherwise one
	 * DCG clause is enough.
	 */
	public boolean isDCG() {
		if (getArity() >= 2) {
			synchronized (this) {
				for (PrologModelClause clause : getClausesInternal()) {
					if (clause.isDCG()) return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * True if any clause is recovered, or, for a predicate defined by a directive, if any defining
	 * directive is recovered.
	 */
	@Override
	public boolean isRecovered() {
		synchronized (this) {
			for (PrologModelClause clause : getClausesInternal()) {
				if (clause.isRecovered()) return true;
			}
			if (isDirectiveDefined) {
				Collection<PrologModelDirective> directives = iDirectives;
				assert expect(directives != null);
				if (directives != null) {
					for (PrologModelDirective directive : directives) {
						if (directive.isPredicateDefining()) {
							if (directive.isRecovered()) {
								return true;
							}
						}
					}
				}
			}
			return false;
		}
	}

	/**
	 * Only the first clause is inspected. A single FD clause yields its own neck, several clauses
	 * yield Name.PLUS_COLON, and a non-FD first clause or no clauses yields null.
	 */
	public IName getFDNeck() {
		synchronized (this) {
			for (PrologModelClause clause : getClausesInternal()) {
				if (clause.getClauseType() == ClauseType.FD) {
					if (getClausesInternal().size() == 1) {
						return clause.getFDNeck();
					} else {
						return Name.PLUS_COLON;
					}
				} else {
					return null;
				}
			}
			return null;
		}
	}

	/**
	 * Uses isExported, which looks up the root model's module definitions on every call.
	 */
	@Override
	public PrologModelElementImageEssentials getImageEssentials() {
		if (isExported()) {
			return EXPORTED_IMAGE_ESSENTIALS;
		}
		return PRIVATE_IMAGE_ESSENTIALS;
	}

	@Override
	public Object getParent() {
		return getModel();
	}

	@Override
	public PrologLoadUnitModel getModel() {
		return iModel;
	}

	/**
	 * Unlike getLabel, always prefixes the stored module when there is one, for example m:p/3.
	 */
	@Override
	public String toString() {
		return ((iModule != null ? iModule + ":" : "")
				+ iName + "/" + iArity);
	}

	@Override
	public int getOffset() {
		return getOffset(getModel());
	}

	/**
	 * While contiguous and a clause has arrived, the cached offset is returned without looking at
	 * m; otherwise the offset of the first region of m, or -1 when there are no clauses or none in
	 * m.
	 */
	public int getOffset(PrologLoadUnitModel m) {
		synchronized (this) {
			if (!hasDiscontinuities() && iOffset >= 0) return iOffset;
			if (getClausesInternal().isEmpty()) return -1;
			IRegion r = getRegionInternal(m);
			if (r != null) {
				return r.getOffset();
			}
			return -1;
		}
	}

	@Override
	public int getLength() {
		return getLength(getModel());
	}

	/**
	 * While contiguous this is iLength as cached, -1 before the first clause; otherwise the length
	 * of the first region of m.
	 */
	public int getLength(PrologLoadUnitModel m) {
		synchronized (this) {
			if (!hasDiscontinuities()) return iLength;
			if (getClausesInternal().isEmpty()) return -1;
			IRegion r = getRegionInternal(m);
			if (r != null) {
				return r.getLength();
			}
			return -1;
		}
	}

	public IRegion getRegion(PrologLoadUnitModel m) {
		synchronized (this) {
			return getRegionInternal(m);
		}
	}

	public IRegion getRegion(IPrologLoadUnitHandle unit) {
		synchronized (this) {
			return getRegionInternal(unit);
		}
	}

	/**
	 * Contiguous case: the cached span, only for the owning model. Discontiguous case: find the
	 * first clause from m, then end its run at the first discontinuity index greater than its
	 * position, or at the list end. For clauses [a0, a1, b2, a3] with discontinuities [2, 3] and m
	 * the model of a, the run is a0..a1, so a3 is not part of the result.
	 */
	private IRegion getRegionInternal(PrologLoadUnitModel m) {
		assert invariant(Thread.holdsLock(this));
		if (!hasDiscontinuities()) {
			if (m == getModel()) {
				if (iOffset < 0 || iLength < 0) {
					assert unexpected();
				} else {
					return new Region(iOffset, iLength);
				}
			}
			return null;
		}
		if (getClausesInternal().isEmpty()) {
			return null;
		}
		int i = 0;

		// getClauses re-enters the monitor already held here, which Java monitors allow.
		PrologModelClause[] clauses = getClauses();
		for (i = 0; i < clauses.length; ++i) {
			PrologModelClause firstContiguousClause = clauses[i];
			if (firstContiguousClause.getModel() == m) {

				/* find the end of the contiguous region starting at i */
				int limit = clauses.length;
				// The indices were appended in increasing order, so the first one above i is where
				// the run ends.
				for (Integer nextDiscontinuity : getDiscontinuities()) {
					if (nextDiscontinuity > i) {
						limit = nextDiscontinuity;
						break;
					}
				}

				PrologModelClause lastContiguousClause = clauses[limit - 1];
				return clausePairRegion(firstContiguousClause, lastContiguousClause);
			}
		}
		// Reached when no clause belongs to m.
		assert happens();
		return null;
	}

	/**
	 * Same run search as the model variant, but matching clause models by unit equality; in the
	 * contiguous case negative cached offsets are expected only when there are no clauses.
	 */
	private IRegion getRegionInternal(IPrologLoadUnitHandle unit) {
		assert invariant(Thread.holdsLock(this));
		if (!hasDiscontinuities()) {
			if (getModel().getUnit().equals(unit)) {
				if (iOffset < 0 || iLength < 0) {
					assert expect(getClausesInternal().isEmpty());
				} else {
					return new Region(iOffset, iLength);
				}
			}
			return null;
		}
		if (getClausesInternal().isEmpty()) {
			return null;
		}
		int i = 0;

		PrologModelClause[] clauses = getClauses();
		for (i = 0; i < clauses.length; ++i) {
			PrologModelClause firstContiguousClause = clauses[i];
			if (firstContiguousClause.getModel().getUnit().equals(unit)) {

				/* find the end of the contiguous region starting at i */
				int limit = clauses.length;
				for (Integer nextDiscontinuity : getDiscontinuities()) {
					if (nextDiscontinuity > i) {
						limit = nextDiscontinuity;
						break;
					}
				}

				PrologModelClause lastContiguousClause = clauses[limit - 1];
				return clausePairRegion(firstContiguousClause, lastContiguousClause);
			}
		}
		assert tellme();
		return null;
	}

	/**
	 * Both clauses must be in the same model. The region runs from the first clause's start to the
	 * last clause's end: first at 100, last at 180 with length 40 gives Region(100, 120). Returns
	 * null when an offset is negative or the clauses are out of order.
	 */
	private IRegion clausePairRegion(PrologModelClause firstClause,
									 PrologModelClause lastClause) {
		int firstOffset = firstClause.getOffset();
		int lastOffset = lastClause.getOffset();
		int lastLength = lastClause.getLength();
		assert invariant(firstClause.getModel() == lastClause.getModel());
		if (firstOffset >= 0 && lastOffset >= firstOffset && lastLength >= 0) {
			int lastEnd = lastOffset + lastLength;
			assert lastEnd >= firstOffset;
			return new Region(firstOffset, lastEnd - firstOffset);
		} else {
			assert unexpected();
			return null;
		}
	}

	/**
	 * Among the directives in the given unit, defining ones only unless includeNonDefining is set,
	 * picks the one with the smallest non-negative offset; on equal offsets the earlier in set
	 * order is kept because the test is strict. A null unit falls back to the owning model's unit.
	 */
	public IRegion getDeclarationRegion(IPrologLoadUnitHandle unit, boolean includeNonDefining) {
		PrologModelDirective earliestDirective = null;
		int earliestOffset = Integer.MAX_VALUE, earliestLength = 0;

		if (unit == null) {
			assert unexpected();
			unit = getModel().getUnit();
		}
		assert unit != null;

		synchronized (this) {
			if (iDirectives != null) {
				for (PrologModelDirective directive : iDirectives) {
					if (unit.equals(directive.getModel().getUnit())) {
						if (includeNonDefining || directive.isPredicateDefining()) {
							int off = directive.getOffset();
							if (off >= 0 && off < earliestOffset) {
								earliestOffset = off;
								earliestLength = directive.getLength();
								earliestDirective = directive;
							}
						}
					}
				}
			}
		}

		// For an indicator directive the region is narrowed to the single indicator that names
		// this predicate; getPredRefs and getIndicators are read with the same index.
		if (earliestDirective instanceof PrologModelPredicateIndicatorDirective) {
			IQualifiedFunctorReference predRef = getPredRef();
			PrologModelPredicateIndicatorDirective indicatorDirective =
					(PrologModelPredicateIndicatorDirective)earliestDirective;
			IQualifiedFunctorReference[] indicatorRefs = indicatorDirective.getPredRefs();
			for (int i = 0; i < indicatorRefs.length; i++) {
				IQualifiedFunctorReference indicatorRef = indicatorRefs[i];
				if (predRef.equals(indicatorRef)) {
					Term indicatorTerm = indicatorDirective.getIndicators()[i];
					earliestOffset = indicatorTerm.getOffset();
					earliestLength = indicatorTerm.getLength();
					break;
				}
			}
		}

		// An offset still at MAX_VALUE means no directive qualified.
		if (earliestOffset < Integer.MAX_VALUE)
			return new Region(earliestOffset, earliestLength);
		return null;
	}

	/**
	 * Prefers the earliest defining directive, then the earliest of any directive in the unit.
	 */
	public IRegion getDeclarationRegion(IPrologLoadUnitHandle unit) {
		IRegion definingRegion = getDeclarationRegion(unit, false);
		if (definingRegion != null) return definingRegion;
		IRegion nonDefiningRegion = getDeclarationRegion(unit, true);
		if (nonDefiningRegion != null) return nonDefiningRegion;
		return null;
	}

	/**
	 * While contiguous the cached offset is returned; otherwise the region from the first to the
	 * last clause of the owning model, covering any text between runs.
	 */
	@Override
	public int getFullOffset() {
		synchronized (this) {
			if (!hasDiscontinuities()) return iOffset;
			IRegion r = getFullRegionInternal(getModel());
			if (r != null) {
				return r.getOffset();
			}
			return -1;
		}
	}

	@Override
	public int getFullLength() {
		synchronized (this) {
			if (!hasDiscontinuities()) return iLength;
			IRegion r = getFullRegionInternal(getModel());
			if (r != null) {
				return r.getLength();
			}
			return -1;
		}
	}

	public IRegion getFullRegion(PrologLoadUnitModel m) {
		synchronized (this) {
			return getFullRegionInternal(m);
		}
	}

	/**
	 * Callers hold the monitor. Keeps the first and last clause whose model is identical to m; the
	 * span between them may include clauses of other predicates.
	 */
	private IRegion getFullRegionInternal(PrologLoadUnitModel m) {
		PrologModelClause firstClause = null;
		PrologModelClause lastClause = null;
		for (PrologModelClause c : getClausesInternal()) {
			if (c.getModel() == m) {
				if (firstClause == null) {
					firstClause = c;
				}
				lastClause = c;
			}
		}
		if (firstClause != null) {
			assert (lastClause != null);
			return clausePairRegion(firstClause, lastClause);
		}
		return null;
	}

	/**
	 * A predicate has no term of its own.
	 *
	 * @return always null
	 */
	public Term getTerm() {
		return null;
	}

	/**
	 * The invariant requires that a caller claiming the previous clause is of this predicate has
	 * such a clause from the same model. A clause from another model, or one not known to follow
	 * the previous clause, creates the discontinuity list, and unless it is the first clause its
	 * index is recorded as a new run start.
	 */
	void addClause(PrologModelClause clause,
				   boolean lastWasDefinitelyClauseOfSamePredicate) {
		synchronized (this) {
			assert invariant(lastWasDefinitelyClauseOfSamePredicate == false ||
					(getClausesInternal().size() > 0 &&
							getClausesInternal().get(getClausesInternal().size() - 1).getModel() == clause.getModel()));
			if (clause.getModel() != getModel() ||
					(lastWasDefinitelyClauseOfSamePredicate == false &&
							getClausesInternal().size() > 0)) {
				setTricky();
				assert hasDiscontinuities();
				if (lastWasDefinitelyClauseOfSamePredicate == false &&
						getClausesInternal().size() > 0) {
					getDiscontinuities().add(getClausesInternal().size());
				}
			}
			getClausesInternal().add(clause);
			isDefined = true;
			// Contiguous path: the first clause at offset 100 with length 30 gives iOffset 100 and
			// iLength 30; a following clause at 140 with length 20 extends iLength to 160 - 100 =
			// 60.
			if (getDiscontinuities() == null) {
				final int clauseOffset = clause.getOffset();
				final int clauseLength = clause.getLength();
				if (iOffset < 0) {
					assert expect(getClausesInternal().size() == 1);
					assert invariant(clause.getModel() == getModel());
					iOffset = clauseOffset;
					iLength = clauseLength;
				} else {
					assert iOffset >= 0;
					if (clauseOffset >= iOffset && clauseLength >= 0) {
						int clauseEnd = clauseOffset + clauseLength;
						iLength = (clauseEnd - iOffset);
					} else {
						assert tellme();
					}
				}
			} else {
				// Once discontiguous, the cache is cleared and regions are computed from clauses
				// from then on.
				iOffset = iLength = -1;
			}
		}
	}

	/**
	 * Must run in the include-tree building thread of the include root model; creates the empty
	 * list only once, so later calls keep the recorded indices.
	 */
	private void setTricky() {
		assert invariant(inIncludeTreeBuildingThread());
		if (!hasDiscontinuities()) {
			setDiscontinuities(new ArrayList<Integer>());
		}
	}

	private boolean inIncludeTreeBuildingThread() {
		return Thread.currentThread().equals(getModel().getIncludeRootModel().getIncludeTreeBuildingThread());
	}

	public boolean hasClauses() {
		synchronized (this) {
			return !getClausesInternal().isEmpty();
		}
	}

	public IName getName() {
		return iName;
	}

	public int getArity() {
		return iArity;
	}
	
	public IName getModule() {
		return iModule;
	}

	/**
	 * Uses List.indexOf, so the result is -1 when the clause is not part of this predicate.
	 */
	public int clauseIndex(PrologModelClause clause) {
		synchronized (this) {
			return getClausesInternal().indexOf(clause);
		}
	}

	/**
	 * For the predicate kind the inherited getElementDefault lookup is used; for any other kind
	 * the clauses of the owning model are searched in order and the first non-null hit is
	 * returned.
	 */
	@Override
	public PrologModelElement getElement(int offset, Kind kind) {
		if (KIND == kind) return getElementDefault(offset, kind);
		synchronized (this) {
			PrologModelElement element = null;
			for (PrologModelClause c : getClausesInternal()) {
				if (c.getModel() == getModel()) {
					assert invariant(c.getModel() == getModel());
					element = c.getElement(offset, kind);
					if (element != null) {
						assert invariant(element.getModel() == getModel());
						return element;
					}
				}
			}
		}
		return null;
	}

	@Override
	public Kind getKind() {
		return KIND;
	}

	/**
	 * Hands out the live list; every caller must hold the monitor for both reading and changing
	 * it.
	 */
	private List<PrologModelClause> getClausesInternal() {
		assert Thread.holdsLock(this);
		return iClauses;
	}

	/**
	 * Copies the list into a fresh array under the lock, so callers can iterate it without holding
	 * the monitor.
	 */
	public PrologModelClause[] getClauses() {
		synchronized (this) {
			final List<PrologModelClause> list = getClausesInternal();
			final PrologModelClause[] clauses = new PrologModelClause[list.size()];
			return list.toArray(clauses);
		}
	}

	public int getClausesCount() {
		synchronized (this) {
			return getClausesInternal().size();
		}
	}

	/**
	 * Returns false without a model or a module. Otherwise searches the root model's defined
	 * modules for one named like this predicate's module and checks that module's export list
	 * against a freshly built key; the search stops at the first module with that name.
	 */
	public boolean isExported() {
		PrologLoadUnitModel model = getModel();
		if (model == null) return false;
		IQualifiedFunctorReference predRef = PrologLoadUnitModelManager.makePredicateKey(getName(), getArity(), getModule());

		final IModuleInfo[] definedModules;
		if (getModule() != null) {
			final boolean lookInRootModel = true;
			if (lookInRootModel) {
				PrologLoadUnitModel rootModel = model.getRootModel();
				definedModules = rootModel.getDefinedModules();
				if (definedModules != null && definedModules.length > 0) {
					for (IModuleInfo definedModule : definedModules) {
						if (definedModule.getName().equals(getModule())) {
							for (IQualifiedFunctorReference exportedPred : definedModule.getExports()) {
								if (exportedPred.equals(predRef)) {
									return true;
								}
							}
							break;
						}
					}
				}
			}
			if (!lookInRootModel) {
				PrologModelModule m = model.getModule(getModule());
				if (m != null && m.isExported(predRef)) {
					if (lookInRootModel) {
						Utils.noop();
						assert false;
					}
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Goal expansion declarations count only when pseudo definitions are requested.
	 */
	public boolean isDefined(boolean includePseudoDefinitions) {
		if (isDefined) return true;
		if (includePseudoDefinitions) {
			if (isDeclaredGoalExpansion) return true;
		}
		return false;
	}

	@Override
	public IQualifiedFunctorReference getPredRef() {
		return iPredRef;
	}

	/**
	 * Never returns null: a model-less predicate, or a null result from buildDocumentation, gives
	 * the empty string.
	 */
	public String getDocumentation() {
		String newDocumentation = null;
		if (getModel() != null) {
			newDocumentation = buildDocumentation();
		}
		if (newDocumentation == null) {
			newDocumentation = "";
		}
		return newDocumentation;
	}

	/**
	 * Returns the comments, a representative term and optional built-in HTML. Directives are first
	 * sorted into the foreign one, defining ones, single-indicator non-defining ones and, when
	 * HANDLE_TEMPLATE_DECLARATION is set, all others. Comments are then sought in order: before
	 * the first clause, the foreign directive, defining indicator directives, non-defining
	 * directives, hook text elements, and finally the documentation lookup.
	 */
	public Triple<PrologModelElement[], PrologModelTerm, String> getDocumentationHelper() {
		PrologModelForeignDirective foreignDirective = null;
		List<PrologModelDirective> definingDirectives = null;
		List<PrologModelDirective> nonDefiningDirectives = null;
		List<PrologModelDirective> attributeDirectives = null;
		String htmlDocs = null;
		final PrologModelClause firstClause;

		// Only the first clause is read under the lock; the rest works on getDirectives' snapshot.
		synchronized (this) {
			if (!getClausesInternal().isEmpty()) {
				firstClause = getClausesInternal().get(0);
			} else {
				firstClause = null;
			}
		}

		for (PrologModelDirective dir : getDirectives()) {
			if (dir instanceof PrologModelForeignDirective) {
				PrologModelForeignDirective foreign =
						(PrologModelForeignDirective)dir;
				assert expect(foreignDirective == null);
				foreignDirective = foreign;
			} else if (dir.isPredicateDefining()) {
				if (definingDirectives == null) {
					definingDirectives = new ArrayList<PrologModelDirective>();
				}
				definingDirectives.add(dir);
			} else if (dir instanceof IPrologModelPredicateIndicatorDirective) {
				IPrologModelPredicateIndicatorDirective indicatorDirective = 
						(IPrologModelPredicateIndicatorDirective)dir;
				Term[] indicators = indicatorDirective.getIndicators();
				if (indicators != null) {
					// Indicator directives naming more than one predicate are not collected as
					// non-defining candidates.
					if (indicators.length == 1) {
						if (nonDefiningDirectives == null) {
							nonDefiningDirectives = new ArrayList<PrologModelDirective>();
						}
						nonDefiningDirectives.add(dir);
					}
				}
			} else {
				assert noop();
				if (getModel().HANDLE_TEMPLATE_DECLARATION) {
					if (nonDefiningDirectives == null) {
						nonDefiningDirectives = new ArrayList<PrologModelDirective>();
					}
					nonDefiningDirectives.add(dir);
					if (attributeDirectives == null) {
						attributeDirectives = new ArrayList<PrologModelDirective>();
					}
					attributeDirectives.add(dir);
				}
			}
		}

		PrologModelElement[] firstClauseComments;
		if (firstClause != null) {
			firstClauseComments = getClosePrecedingComment(firstClause);
		} else {
			firstClauseComments = NO_COMMENTS;
		}

		PrologModelElement[] comments;
		PrologModelTerm representativeTerm = null;
		// A non-trivial comment before the first clause wins, and that clause becomes the
		// representative term.
		if (isNonTrivialComments(firstClauseComments)) {
			comments = firstClauseComments;
			assert invariant(firstClause != null);
			if (firstClause != null) {
				representativeTerm = firstClause.getTerm();
			}
		} else {
			// Each following search step runs only while no comment has been found.
			PrologModelElement[] directiveComments = NO_COMMENTS;
			if (directiveComments.length == 0 &&
					foreignDirective != null) {
				PrologModelElement[] closePrecedingComment =
						getClosePrecedingComment(foreignDirective);
				if (isNonTrivialComments(closePrecedingComment)) {
					directiveComments = closePrecedingComment;
					representativeTerm = foreignDirective.getTerm();
				}
			}

			if (directiveComments.length == 0 &&
					definingDirectives != null) {
				// Preference order puts directives of the owning model first, by offset; only
				// defining directives with exactly one indicator are asked for a comment.
				sortByPreference(definingDirectives);
				for (PrologModelDirective d : definingDirectives) {
					if (!(d instanceof IPrologModelPredicateIndicatorDirective)) continue;
					IPrologModelPredicateIndicatorDirective indicatorDirective =
							(IPrologModelPredicateIndicatorDirective)d;
					Term[] indicators = indicatorDirective.getIndicators();
					if (indicators == null) continue;
					if (indicators.length != 1) continue;

					PrologModelDirective definingDirective = d;

					PrologModelElement[] closePrecedingComment =
							getClosePrecedingComment(definingDirective);
					if (isNonTrivialComments(closePrecedingComment)) {
						directiveComments = closePrecedingComment;
						representativeTerm = definingDirective.getTerm();
						break;
					}
				}
				// Even without a comment, the first defining directive in preference order
				// supplies the representative term.
				if (representativeTerm == null &&
						!definingDirectives.isEmpty()) {
					PrologModelDirective definingDirective = definingDirectives.get(0);
					representativeTerm = definingDirective.getTerm();
				}
			}

			if (directiveComments.length == 0 &&
					nonDefiningDirectives != null) {
				sortByPreference(nonDefiningDirectives);
				for (PrologModelDirective d : nonDefiningDirectives) {
					// The first non-defining directive in preference order becomes the
					// representative term if none was set, even when a later one supplies the
					// comment.
					if (representativeTerm == null) {
						representativeTerm = d.getTerm();
					}
					PrologModelElement[] closePrecedingComment =
							getClosePrecedingComment(d);
					if (isNonTrivialComments(closePrecedingComment)) {
						directiveComments = closePrecedingComment;
						break;
					}
				}
			}

			if (directiveComments.length == 0) {
				IQualifiedFunctorReference predRef = getPredRef();
				assert expect((getModel().getHooksInfos().containsKey(predRef)
						? getModel().getAllHooks().contains(predRef)
						: true));
				// For hooks, text elements in the model's hook information are searched for a
				// preceding comment in preference order.
				if (getModel().getAllHooks().contains(predRef)) {
					IPrologElement[] hookInfo =
							getModel().getHooksInfos().get(predRef);
					if (hookInfo != null) {
						List<PrologModelTextElement> textElements =
								new ArrayList<PrologModelTextElement>(hookInfo.length);
						for (IPrologElement element : hookInfo) {
							if (element instanceof PrologModelTextElement) {
								textElements.add((PrologModelTextElement)element);
							}
						}
						sortByPreference(textElements);
						for (PrologModelTextElement element : textElements) {
							PrologModelElement[] closePrecedingComment =
									getClosePrecedingComment(element);
							if (isNonTrivialComments(closePrecedingComment)) {
								directiveComments = closePrecedingComment;
								if (representativeTerm == null) {
									representativeTerm = element.getTerm();
								}
								break;
							}
						}
					}
					if (directiveComments.length == 0) {
						// Three keys are tried in turn and the first non-empty HTML wins; for
						// m:foo/2 they are m:foo/2, foo/2 without a module, and prolog:foo/2.
						final List<IQualifiedFunctorReference> defaultModuleKeys =
								Arrays.asList(predRef,
										PrologLoadUnitModelManager.makePredicateKey(predRef.getName(), predRef.getArity(), null),
										PrologLoadUnitModelManager.makePredicateKey(predRef.getName(), predRef.getArity(), Name.PROLOG)
								);
						boolean any = false;
						for (IQualifiedFunctorReference key : defaultModuleKeys) {
							htmlDocs = PrologModelManager.getPrologModelManager().getDocumentation(key);
							if (htmlDocs != null && htmlDocs.length() > 0) {
								any = true;
								break;
							}
						}
						if (any) {
							assert noop();
						}
					}
				}
			}

			comments = directiveComments;
		}

		// Without any other candidate, the first clause is the representative term.
		if (representativeTerm == null && firstClause != null) {
			representativeTerm = firstClause.getTerm();
		}
		assert invariant(comments != null &&
				(comments.length == 0 || isNonTrivialComments(comments)));
		return Triple.create(comments, representativeTerm, htmlDocs);
	}

	/**
	 * True if any element is a PrologModelComment that PrologCore judges non-trivial; an empty
	 * array gives false.
	 */
	public boolean isNonTrivialComments(PrologModelElement[] comments) {
		for (PrologModelElement e : comments) {
			if (e instanceof PrologModelComment) {
				if (PrologCore.isNonTrivialComment((PrologModelComment)e)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Collects the foreign directive and, when HANDLE_TEMPLATE_DECLARATION is set, the
	 * non-indicator attribute directives, then resolves comments and renders the HTML through the
	 * overload below.
	 */
	private String buildDocumentation() {
		PrologModelForeignDirective foreignDirective = null;
		List<PrologModelDirective> attributeDirectives = null;

		for (PrologModelDirective dir : getDirectives()) {
			if (dir instanceof PrologModelForeignDirective) {
				PrologModelForeignDirective foreign =
						(PrologModelForeignDirective)dir;
				assert expect(foreignDirective == null);
				foreignDirective = foreign;
			} else if (dir.isPredicateDefining()) {
				assert noop();
			} else if (dir instanceof IPrologModelPredicateIndicatorDirective) {
				assert noop();
			} else {
				assert noop();
				if (getModel().HANDLE_TEMPLATE_DECLARATION) {
					if (attributeDirectives == null) {
						attributeDirectives = new ArrayList<PrologModelDirective>();
					}
					attributeDirectives.add(dir);
				}
			}
		}

		FourTuple<PrologModelTerm, PrologModelElement[], PrologModelPredicate, String> resolvedDocumentation =
				resolveDocumentation();
		PrologModelTerm representativeTerm = resolvedDocumentation.getA();
		PrologModelElement[] docComments = resolvedDocumentation.getB();
		String htmlDocs = resolvedDocumentation.getD();

		Triple<PrologModelTerm, PrologModelElement[], PrologModelPredicate> heuristicInfo = null;
		// Same-named predicates of other arities are consulted only when neither this predicate
		// nor its documented-as target has comments.
		if (docComments.length == 0) {
			heuristicInfo = resolveHeuristicDocumentation(representativeTerm);
		}

		PrologModelElement[] comments;
		PrologModelPredicate heuristicCommentsFrom;
		if (heuristicInfo != null) {
			comments = heuristicInfo.getB();
			heuristicCommentsFrom = heuristicInfo.getC();
		} else {
			comments = docComments;
			heuristicCommentsFrom = null;
		}
		return buildDocumentation(comments,
				heuristicCommentsFrom, representativeTerm, foreignDirective,
				attributeDirectives, htmlDocs);
	}

	/**
	 * Collects the local predicates of the clause model that share this name and module, orders
	 * them, and returns the first other predicate whose comments come with a representative term
	 * in the same include root. Returns (term, comments, source predicate), or null.
	 */
	public Triple<PrologModelTerm, PrologModelElement[], PrologModelPredicate> resolveHeuristicDocumentation(
			PrologModelTerm representativeTerm) {
		List<PrologModelPredicate> allAritiesPreds = new ArrayList<PrologModelPredicate>();
		final PrologLoadUnitModel myModel = getClauseModel(this);

		// collect all predicates of same name from same module
		for (PrologModelPredicate p : myModel.getLocalPredicates()) {
			if (getName().equals(p.getName()) && getModule() == p.getModule()) {
				allAritiesPreds.add(p);
			}
		}

		// order by descending arity
		Collections.sort(allAritiesPreds, new Comparator<PrologModelPredicate>() {
			@Override
			public int compare(PrologModelPredicate o1,
							   PrologModelPredicate o2) {
				return -Integer.compare(o1.getArity(), o2.getArity());
			}
		});

		if (representativeTerm != null) {
			// sort by spatial distance
			final int representativeOffset = representativeTerm.getOffset();
			// Each predicate is placed by its first clause in myModel. One at or before the
			// representative offset gets MIN_VALUE plus its distance, which keeps it ahead of any
			// later one. With representative offset 1000, clauses at 950, 900 and 1100 give the
			// order 950, 900, 1100; predicates with no clause there get MAX_VALUE and sort last.
			Collections.sort(allAritiesPreds, new Comparator<PrologModelPredicate>() {
				@Override
				public int compare(final PrologModelPredicate o1, final PrologModelPredicate o2) {
					final PrologModelClause[] cls1 = o1.getClauses();
					final PrologModelClause[] cls2 = o2.getClauses();
					int offset1 = Integer.MAX_VALUE;
					int offset2 = Integer.MAX_VALUE;
					for (PrologModelClause c1 : cls1) {
						if (c1.getModel() == myModel) {
							offset1 = c1.getOffset();
							break;
						}
					}
					for (PrologModelClause c2 : cls2) {
						if (c2.getModel() == myModel) {
							offset2 = c2.getOffset();
							break;
						}
					}
					final int badness1;
					if (representativeOffset >= offset1) {
						badness1 = Integer.MIN_VALUE + (representativeOffset - offset1);
					} else {
						badness1 = offset1 - representativeOffset;
					}
					final int badness2;
					if (representativeOffset >= offset2) {
						badness2 = Integer.MIN_VALUE + (representativeOffset - offset2);
					} else {
						badness2 = offset2 - representativeOffset;
					}
					return Integer.compare(badness1, badness2);
				}
			});
		}

		// try to use those predicates' doc
		for (PrologModelPredicate p : allAritiesPreds) {
			// Skipping this predicate avoids reusing its own, already empty, comments.
			if (p == this) continue;
			PrologModelElement[] docComments;
			PrologModelTerm documenter = null;
			Pair<PrologModelElement[], PrologModelTerm> otherDocInfo = p.getDocumentationHelper();
			docComments = otherDocInfo.getA();
			if (docComments.length > 0) {
				documenter = otherDocInfo.getB();
				// Comments whose representative term lies outside this include root are passed
				// over.
				if (documenter == null || documenter.getModel().getIncludeRootModel() != myModel.getIncludeRootModel()) {
					assert happens();
					continue;
				}
				return Triple.create(documenter, otherDocInfo.getA(), p);
			}
		}
		return null;
	}

	/**
	 * Returns the owning model when some clause lives there or there are no clauses; otherwise the
	 * model of the first clause.
	 */
	public static PrologLoadUnitModel getClauseModel(PrologModelPredicate pred) {
		PrologLoadUnitModel myModel = null;
		for (PrologModelClause cl : pred.getClauses()) {
			if (cl.getModel() == pred.getModel()) {
				myModel = pred.getModel();
				break;
			}
		}
		if (myModel == null && pred.getClauses().length != 0) {
			PrologModelClause cl = pred.getClauses()[0];
			myModel = cl.getModel();
			return myModel;
		}

		myModel = pred.getModel();
		return myModel;
	}

	/**
	 * The first documented_as directive whose target is a local predicate of the owning model
	 * supplies the comments and is named as their source; the representative term and built-in
	 * HTML always come from this predicate.
	 */
	public FourTuple<PrologModelTerm, PrologModelElement[], PrologModelPredicate, String> resolveDocumentation() {
		Triple<PrologModelElement[], PrologModelTerm, String> thisDocInfo = getDocumentationHelper();
		Pair<PrologModelElement[], PrologModelTerm> documentedAsDocInfo = null;
		PrologModelPredicate documentedAsDocumenter = null;
		for (PrologModelDirective d : getDirectives()) {
			if (d instanceof PrologModelDocumentedAsDirective) {
				PrologModelDocumentedAsDirective documentedAsDirective =
						(PrologModelDocumentedAsDirective)d;
				PrologModelPredicate documenter =
						getModel().getLocalPredicate(documentedAsDirective.getDocumenterRef());
				if (documenter != null) {
					documentedAsDocInfo = documenter.getDocumentationHelper();
					documentedAsDocumenter = documenter;
					break;
				}
			}
		}

		FourTuple<PrologModelTerm, PrologModelElement[], PrologModelPredicate, String> tmp;

		PrologModelTerm representativeTerm = thisDocInfo.getB();
		String htmlDocs = thisDocInfo.getC();

		// use the comments from documentedAsDocumenter, but the
		// representativeTerm from the documented
		if (documentedAsDocInfo != null) {
			tmp = FourTuple.create(representativeTerm, documentedAsDocInfo.getA(), documentedAsDocumenter, htmlDocs);
		} else {
			tmp = FourTuple.
					create(representativeTerm, thisDocInfo.getA(), this, htmlDocs);
		}
		return tmp;
	}

	/**
	 * Gathers the meta, pseudo meta, block and mode declarations, parses the comments into
	 * documentation flavours, chooses a base HTML text, and builds sourceCodeHtml. Each annotation
	 * is inserted at position 0, so later sections appear above earlier ones, and the heading is
	 * inserted last at the very top.
	 */
	private String buildDocumentation(PrologModelElement[] comments,
			PrologModelPredicate commentsFrom,
			PrologModelTerm representativeTerm,
			PrologModelForeignDirective foreignDirective,
			List<PrologModelDirective> attributeDirectives,
			String htmlDocs) {
		Term metaTerm = null;
		PrologLoadUnitModel metaTermModel = null;
		Term pseudoMetaTerm = null;
		PrologLoadUnitModel pseudoMetaTermModel = null;

		// Uses the first meta predicate directive that names this predicate, takes its first
		// indicator term and strips any module qualifier from it.
		if (isDeclaredMetaPredicate()) {
			for (PrologModelDirective d : getDirectives()) {
				if (d instanceof PrologModelMetaPredicateDirective) {
					PrologModelMetaPredicateDirective metaDirective =
							(PrologModelMetaPredicateDirective)d;
					Term[] indicatorTerms = metaDirective.getPredRefIndicators(getPredRef());
					if (indicatorTerms != null) {
						metaTerm = indicatorTerms[0];
						PrologLoadUnitModelManager.Parts parts =
								PrologLoadUnitModelManager.getModule(metaTerm, null);
						if (parts != null) {
							metaTerm = parts.getTerm();
							assert metaTerm != null;
						} else {
							assert unexpected();
						}
						metaTermModel = metaDirective.getModel();
						break;
					}
				}
			}
		}

		if (isDeclaredPseudoMetaPredicate()) {
			for (PrologModelDirective d : getDirectives()) {
				if (d instanceof PrologModelPseudoMetaPredicateDirective) {
					PrologModelPseudoMetaPredicateDirective directive =
							(PrologModelPseudoMetaPredicateDirective)d;
					Term[] indicatorTerms = directive.getPredRefIndicators(getPredRef());
					if (indicatorTerms != null) {
						pseudoMetaTerm = indicatorTerms[0];
						PrologLoadUnitModelManager.Parts parts =
								PrologLoadUnitModelManager.getModule(pseudoMetaTerm, null);
						if (parts != null) {
							pseudoMetaTerm = parts.getTerm();
							assert invariant(pseudoMetaTerm != null);
						} else {
							assert unexpected();
						}
						pseudoMetaTermModel = directive.getModel();
						break;
					}
				}
			}
		}

		// Unlike meta and mode, every block indicator from every block directive is kept, each
		// paired with its directive's model.
		List<Pair<Term, PrologLoadUnitModel>> blockTerms = null;
		if (isDeclaredBlock()) {
			for (PrologModelDirective d : getDirectives()) {
				if (d instanceof PrologModelBlockDirective) {
					PrologModelBlockDirective blockDirective =
							(PrologModelBlockDirective)d;
					Term[] indicatorTerms = blockDirective.getPredRefIndicators(getPredRef());
					if (indicatorTerms != null) {
						if (blockTerms == null) {
							blockTerms = new ArrayList<Pair<Term, PrologLoadUnitModel>>(indicatorTerms.length);
						}
						for (Term blockTerm : indicatorTerms) {
							PrologLoadUnitModel blockTermModel = blockDirective.getModel();
							blockTerms.add(new Pair<Term, PrologLoadUnitModel>(blockTerm, blockTermModel));
						}
					}
				}
			}
		}

		// Only the first mode directive naming this predicate is shown, unqualified as written.
		Term modeTerm = null;
		PrologLoadUnitModel modeTermModel = null;
		if (isDeclaredMode()) {
			for (PrologModelDirective d : getDirectives()) {
				if (d instanceof PrologModelModeDirective) {
					PrologModelModeDirective modeDirective =
							(PrologModelModeDirective)d;
					Term[] indicatorTerms = modeDirective.getPredRefIndicators(getPredRef());
					if (indicatorTerms != null) {
						modeTerm = indicatorTerms[0];
						modeTermModel = modeDirective.getModel();
						break;
					}
				}
			}
		}

		StringBuffer libraryDoc = null;
		StringBuffer podDoc = null;
		StringBuffer bipsDoc = null;
		List<String> plDocComments = null;
		// parseCommentDocs splits the comments into library, pod and bips buffers plus PlDoc
		// comment strings; any of them may be null.
		if (comments != null) {
			FourTuple<StringBuffer, StringBuffer, StringBuffer, List<String>> tmp =
					PrologCore.parseCommentDocs(comments);
			if (tmp != null) {
				libraryDoc = tmp.getA();
				podDoc = tmp.getB();
				bipsDoc = tmp.getC();
				plDocComments = tmp.getD();
			}
		}

		String texinfoHTMLDoc = null;
		String plDocHTMLDoc = null;
		String podHTMLDoc = null;
		boolean fooUseBipsDocMarkup = true;
		// bips markup takes precedence over library markup, and both go through makeinfoToHTML;
		// PlDoc is used only when neither is present.
		if (fooUseBipsDocMarkup && bipsDoc != null) {
			assert expect(libraryDoc == null);
			texinfoHTMLDoc = PrologCore.makeinfoToHTML(bipsDoc).toString();
		} else if (libraryDoc != null) {
			texinfoHTMLDoc = PrologCore.makeinfoToHTML(libraryDoc).toString();
		} else if (plDocComments != null) {
			CharSequence plDocToHTML = PrologCore.plDocToHTML(plDocComments);
			if (plDocToHTML != null) {
				plDocHTMLDoc = plDocToHTML.toString();
			}
			assert noop();
		}

		// With merging on, the block below always runs and onlyAnnotations is true exactly when
		// texinfo HTML exists; then no source excerpt is shown, but declarations and inferred
		// information are still added.
		boolean mergeInAttributesInLibraryDoc = true;
		boolean onlyAnnotations = texinfoHTMLDoc != null && mergeInAttributesInLibraryDoc;
		if (texinfoHTMLDoc == null || mergeInAttributesInLibraryDoc) {
			StringBuffer htmlBuf;
			if (texinfoHTMLDoc != null && mergeInAttributesInLibraryDoc) {
				htmlBuf = new StringBuffer(texinfoHTMLDoc).append("<p>\n");
			} else if (plDocHTMLDoc != null) {
				htmlBuf = new StringBuffer(plDocHTMLDoc).append("<p>\n");
			} else if (podDoc == null && htmlDocs != null) {
				htmlBuf = new StringBuffer(htmlDocs);
			} else {
				htmlBuf = PrologCore.podDocToHTML(podDoc);
			}

			// Trailing paragraph tags and line breaks collapse to one: text<p> followed by two
			// newlines ends as text<p>, and text followed only by newlines ends with one newline.
			if (htmlBuf != null) {
				// keep a single trailing paragraph or line break
				String patP = "<p>";
				String patLF = "\n";
				String patCR = "\r";
				Set<String> seen = trimEnd(htmlBuf, Arrays.asList(patP, patLF, patCR));
				if (seen.contains(patP)) {
					htmlBuf.append(patP);
				} else if (seen.contains(patLF) || seen.contains(patCR)) {
					htmlBuf.append(patLF);
				}
			}

			// Credits borrowed comments, for example (documentation from foo/3) in italics.
			if (commentsFrom != null && commentsFrom != this && !onlyAnnotations) {
				StringBuffer tmpHtml = new StringBuffer();
				tmpHtml.insert(0, "<i>(documentation from ");
				CallableTerm fa = CallableTerm.create(Name.SLASH,
						CallableTerm.create(commentsFrom.getName()),
						NumberTerm.create(commentsFrom.getArity()));
				tmpHtml.append(new Writer(true).writeq(fa, false));
				tmpHtml.append(")</i><br>\n");
				htmlBuf.append(tmpHtml);
			}

			int sourceOffset = -1;
			int sourceLen = -1;
			// Without clauses the representative term's own text is shown instead, and it is not
			// marked as shortened.
			boolean useRepresentativeTerm = !hasClauses();
			PrologLoadUnitModel sourceModel;
			boolean shortened;
			if (onlyAnnotations) {
				sourceModel = null;
				shortened = true;
			} else if (useRepresentativeTerm && representativeTerm != null) {
				sourceModel = representativeTerm.getModel();
				sourceOffset = representativeTerm.getOffset();
				sourceLen = representativeTerm.getLength();
				shortened = false;
			} else if (hasClauses()) {
				final PrologModelClause firstClause;
				final PrologModelClause lastClause;
				final IRegion sourceRegion;
				synchronized (this) {
					// The excerpt comes from the first clause's model, and in the discontiguous
					// case from its first run only.
					firstClause = getClausesInternal().get(0);
					lastClause = getClausesInternal().get(getClausesInternal().size() - 1);
					sourceModel = firstClause.getModel();
					sourceRegion = getRegionInternal(sourceModel);
				}
				if (sourceRegion != null) {
					int sourceRegionOffset = sourceRegion.getOffset();
					int sourceRegionLength = sourceRegion.getLength();
					int sourceRegionEnd = sourceRegionOffset + sourceRegionLength;
					boolean allClausesAreContainedInSourceRegion;
					// Clauses outside that run make the excerpt partial, which adds the ... marker
					// below.
					if (lastClause.getModel() != sourceModel) {
						allClausesAreContainedInSourceRegion = false;
					} else {
						int lastClauseEnd = lastClause.getOffset() + lastClause.getLength();
						allClausesAreContainedInSourceRegion = lastClauseEnd == sourceRegionEnd;
					}
					boolean sourceRegionTruncated;
					// A region of up to 500 characters is shown whole. Otherwise the excerpt
					// starts at the first clause and either cuts that clause at 1500 characters or
					// takes whole clauses while they fit in 500.
					if (sourceRegionLength <= SOURCE_LENGTH_SOFT_LIMIT_FOR_INFO_POP) {
						sourceOffset = sourceRegionOffset;
						sourceLen = sourceRegionLength;
						sourceRegionTruncated = false;
					} else {
						sourceOffset = firstClause.getOffset();
						if (firstClause.getLength() >= SOURCE_LENGTH_HARD_LIMIT_FOR_INFO_POP) {
							sourceLen = SOURCE_LENGTH_HARD_LIMIT_FOR_INFO_POP;
							sourceRegionTruncated = firstClause.getLength() > sourceLen;
						} else {
							sourceRegionTruncated = true;
							sourceLen = SOURCE_LENGTH_SOFT_LIMIT_FOR_INFO_POP;
							// take as many whole clauses as fit within the soft limit
							synchronized (this) {
								for (PrologModelClause c : getClausesInternal()) {
									assert invariant(c.getModel() == sourceModel);
									int clauseEnd = c.getOffset() + c.getLength();
									assert invariant(sourceOffset <= clauseEnd && clauseEnd <= sourceRegionEnd);
									int sourceLenWithThisClause = clauseEnd - sourceOffset;
									if (sourceLenWithThisClause > SOURCE_LENGTH_SOFT_LIMIT_FOR_INFO_POP) {
										break;
									}
									sourceLen = sourceLenWithThisClause;
								}
							}
							assert invariant(sourceLen > 0);
						}
					}
					shortened = !allClausesAreContainedInSourceRegion || sourceRegionTruncated;
				} else {
					shortened = true;
				}
			} else {
				sourceModel = null;
				shortened = true;
			}

			// Contents are fetched only when there is a model and a non-empty range; modelContents
			// yields null if reading fails.
			String sourceModelContents = (sourceModel != null && sourceOffset >= 0 && sourceLen > 0)
					? modelContents(sourceModel) : null;
			StringBuffer sourceCodeHtml;
			if (sourceModelContents != null && !onlyAnnotations) {
				int sourceEnd = sourceOffset + sourceLen;
				// A range beyond the current text produces no source at all rather than a partial
				// one.
				if (sourceEnd <= sourceModelContents.length()) {
					StringBuffer dcgExpansions = null;
					boolean showDCGExpansion = false;
					if (showDCGExpansion) {
						dcgExpansions = new StringBuffer();
						boolean wasExpanded = false;
						for (PrologModelClause cl : getClauses()) {
							Term clauseTerm = cl.getTerm().getTerm();
							PrePostOrderPrologTextTermVisitor.TermExpansion expansion =
									PrologCore.expandDCG(clauseTerm, cl.getModel(), cl.getModuleContext());
							if (expansion != null && expansion.getExpansion() != clauseTerm) {
								wasExpanded = true;
								dcgExpansions.append(new Writer(true).writeq(expansion.getExpansion(), true))
										.append('\n');
							} else {
								dcgExpansions.append("...").append('\n');
							}
						}
						if (!wasExpanded) {
							dcgExpansions = null;
						}
					}
					if (dcgExpansions != null) {
						sourceCodeHtml = PrologCore.htmlQuote(dcgExpansions, false);
					} else {
						StringBuffer sourceCode = new StringBuffer();
						sourceCode.append(sourceModelContents, sourceOffset, sourceEnd);
						sourceCodeHtml = PrologCore.htmlQuote(sourceCode, false);
					}

					// expand tabs to spaces
					final int TAB_WIDTH = 8;
					final char TAB = '\t';
					final char CR = '\r';
					final char LF = '\n';
					final char SPACE = ' ';
					StringBuffer s = sourceCodeHtml;
					int tabColumnOffset = 0;
					int i = 0;
					while (i < s.length()) {
						char c = s.charAt(i);
						if (c == TAB) {
							int n;
							if (tabColumnOffset % TAB_WIDTH == 0) {
								n = TAB_WIDTH;
							} else {
								n = TAB_WIDTH - tabColumnOffset % TAB_WIDTH;
							}
							// The tab itself becomes one space and n - 1 more are inserted before
							// it, so i moves past all n.
							s.setCharAt(i, SPACE);
							for (int j = 1; j < n; j++) {
								s.insert(i, SPACE);
							}
							assert n > 0;
							i += n;
							tabColumnOffset = 0;
						} else if (c == CR && i + 1 < s.length() && s.charAt(i + 1) == LF) {
							i += 2;
							tabColumnOffset = 0;
						} else if (c == LF || c == CR) {
							i++;
							tabColumnOffset = 0;
						} else {
							i++;
							tabColumnOffset++;
						}
					}

					sourceCodeHtml.insert(0, "<pre>\n");
					if (shortened) {
						sourceCodeHtml.append("\n...\n");
					}
					sourceCodeHtml.append("</pre>\n");
				} else {
					sourceCodeHtml = new StringBuffer();
				}
			} else {
				sourceCodeHtml = new StringBuffer();
			}

			// Each attribute directive of the form :- Goal gets a declared line with Goal's source
			// text read from its own model, reusing the excerpt's contents when the models match.
			if (attributeDirectives != null && !attributeDirectives.isEmpty()) {
				for (PrologModelDirective d : attributeDirectives) {
					Term directiveTerm = d.getTerm().getTerm();
					if (Term.isCallable(directiveTerm, Name.COLON_MINUS, 1)) {
						Term term = directiveTerm.getArg(0);
						PrologLoadUnitModel termModel = d.getModel();
						String textContents = sourceModel == termModel
								? sourceModelContents : modelContents(termModel);
						StringBuffer text = termText(term, textContents);
						sourceCodeHtml.insert(0, "\n<br>\n");
						sourceCodeHtml.insert(0, PrologCore.htmlQuote(text, false));
						sourceCodeHtml.insert(0, "<b>" + PrologCore.htmlQuote("declared", false) + ":</b>&nbsp;");
					}
				}
			}

			// Indicator text is read from the directive's model so the declaration appears as
			// written, not reprinted.
			StringBuffer metaText = null;
			if (metaTerm != null) {
				String metaTextContents = metaTermModel == sourceModel
						? sourceModelContents : modelContents(metaTermModel);
				metaText = termText(metaTerm, metaTextContents);
			}
			if (metaText != null) {
				metaText.append('\n');
				sourceCodeHtml.insert(0, "\n<br>\n");
				sourceCodeHtml.insert(0, PrologCore.htmlQuote(metaText, false));
				sourceCodeHtml.insert(0, "<b>meta:</b>&nbsp;");
			}

			StringBuffer pseudoMetaText = null;
			if (pseudoMetaTerm != null) {
				String pseudoMetaTextContents = pseudoMetaTermModel == sourceModel
						? sourceModelContents : modelContents(pseudoMetaTermModel);
				pseudoMetaText = termText(pseudoMetaTerm, pseudoMetaTextContents);
			}
			if (pseudoMetaText != null) {
				pseudoMetaText.append('\n');
				sourceCodeHtml.insert(0, "\n<br>\n");
				sourceCodeHtml.insert(0, PrologCore.htmlQuote(pseudoMetaText, false));
				sourceCodeHtml.insert(0, "<b>pseudo meta:</b>&nbsp;");
			}

			// Several block declarations are joined with newlines under one block heading.
			if (blockTerms != null) {
				StringBuffer blockText = null;
				for (Pair<Term, PrologLoadUnitModel> p : blockTerms) {
					Term blockTerm = p.getA();
					PrologLoadUnitModel blockTermModel = p.getB();
					String blockTextContents = blockTermModel == sourceModel
							? sourceModelContents : modelContents(blockTermModel);
					StringBuffer oneBlockText = termText(blockTerm, blockTextContents);
					if (blockText == null) {
						blockText = oneBlockText;
					} else {
						blockText.append('\n');
						blockText.append(oneBlockText);
					}
				}
				if (blockText != null) {
					blockText.append('\n');
					sourceCodeHtml.insert(0, "\n<br>\n");
					sourceCodeHtml.insert(0, PrologCore.htmlQuote(blockText, false));
					sourceCodeHtml.insert(0, "<b>block:</b>&nbsp;");
				}
			}

			StringBuffer modeText = null;
			if (modeTerm != null) {
				String modeTextContents = sourceModel == modeTermModel
						? sourceModelContents : modelContents(modeTermModel);
				modeText = termText(modeTerm, modeTextContents);
			}
			if (modeText != null) {
				sourceCodeHtml.insert(0, "\n<br>\n");
				sourceCodeHtml.insert(0, PrologCore.htmlQuote(modeText, false));
				sourceCodeHtml.insert(0, "<b>mode:</b>&nbsp;");
			}

			if (isDeclaredDeprecated) {
				sourceCodeHtml.insert(0, "\n<br>\n");
				sourceCodeHtml.insert(0, "<b>deprecated</b>");
			}
			if (isDeclaredNotSteadfast) {
				sourceCodeHtml.insert(0, "\n<br>\n");
				sourceCodeHtml.insert(0, "<b>not steadfast</b>");
			}
			if (isDeclaredInline) {
				sourceCodeHtml.insert(0, "\n<br>\n");
				sourceCodeHtml.insert(0, "<b>declared inline</b>");
			}

			// Each determinacy directive is shown with its exact source text. Contents are
			// reloaded only when consecutive directives change model, and the term's toString is
			// used when the text is missing or too short.
			PrologModelPredicateDeterminacyDirective[] determinacyDirectives = getDeterminacyDirectives();
			if (determinacyDirectives.length > 0) {
				StringBuffer buf = new StringBuffer();
				PrologLoadUnitModel lastModel = sourceModel;
				String lastContents = sourceModelContents;
				for (PrologModelPredicateDeterminacyDirective determinacyDirective : determinacyDirectives) {
					int start = determinacyDirective.getOffset();
					int length = determinacyDirective.getLength();
					int end = start + length;
					if (determinacyDirective.getModel() != lastModel) {
						lastModel = determinacyDirective.getModel();
						lastContents = modelContents(lastModel);
					}
					String declText;
					if (lastContents != null && end <= lastContents.length()) {
						declText = lastContents.substring(start, end);
					} else {
						declText = determinacyDirective.getTerm().getTerm().toString();
					}
					buf.append(PrologCore.htmlQuote(declText, false));
					buf.append("<br>");
				}
				sourceCodeHtml.insert(0, "\n<br>\n");
				sourceCodeHtml.insert(0, buf);
				sourceCodeHtml.insert(0, "<b>Determinacy attributes:</b><br>");
			} else if (!isDeclaredDeterminate() && !isDeclaredNonDeterminate()) {
				String txt = null;
				DeterminismAnalyzer.NumberOfSolutionsDomain inferredDeterminism =
						DeterminismAnalyzer.getPredicateDomain(this);
				DeterminismAnalyzer.NumberOfSolutionsDomain det;
				if (inferredDeterminism != null) {
					det = inferredDeterminism;
				} else {
					DeterminismAnalyzer.NumberOfSolutionsDomain declaredDeterminism =
							DeterminismAnalyzer.getDeclaredDomain(this);
					det = declaredDeterminism;
				}
				if (det != null) {
					switch (det) {
					case ZERO:
						txt = "never succeed";
						break;
					case ONE:
						txt = "succeed exactly once";
						break;
					case ZERO_OR_ONE:
						txt = "succeed at most once";
						break;
					case ONE_OR_MORE:
						txt = "succeed at least once";
						break;
					default:
						break;
					}
				}
				if (txt != null) {
					StringBuffer buf = new StringBuffer();
					buf.append("Inferred to ");
					buf.append(txt);
					buf.append(".");
					sourceCodeHtml.insert(0, "\n<br>\n");
					sourceCodeHtml.insert(0, PrologCore.htmlQuote(buf, false));
					sourceCodeHtml.insert(0, "<b>detcheck:</b>&nbsp;");
				}
			} else {
				// Both flags can be set, for example by a det attribute and a nondet attribute,
				// which is reported explicitly.
				StringBuffer buf = new StringBuffer();
				buf.append("Declared ");
				if (isDeclaredDeterminate()) {
					if (isDeclaredNonDeterminate()) {
						buf.append("both determinate and non-determinate(!?)");
					} else {
						buf.append("determinate.");
					}
				} else {
					assert invariant(isDeclaredNonDeterminate());
					buf.append("non-determinate.");
				}
				sourceCodeHtml.insert(0, "\n<br>\n");
				sourceCodeHtml.insert(0, PrologCore.htmlQuote(buf, false));
				sourceCodeHtml.insert(0, "<b>detcheck:</b>&nbsp;");
			}

			// The foreign template is shown only when there is exactly one and it is a compound
			// with this predicate's name and arity.
			Term foreignTemplate = null;
			if (foreignDirective != null) {
				Term[] templates = foreignDirective.getPredRefIndicators(getPredRef());
				if (templates != null) {
					assert expect(templates.length == 1);
					if (templates.length == 1) {
						Term template = templates[0];
						if (Term.isCompound(template, getName(), getArity())) {
							foreignTemplate = template;
						}
					}
				}
			}
			if (foreignTemplate != null) {
				StringBuffer buf = new StringBuffer();
				buf.append(new Writer(true).writeq(foreignTemplate, true)).append('\n');
				sourceCodeHtml.insert(0, PrologCore.htmlQuote(buf, true));
				sourceCodeHtml.insert(0, "<b>Foreign type:</b>&nbsp;");
			}

			// Modes are normalised to their output positions, so modes that differ elsewhere
			// collapse into one entry of the persistent set. Each mode is printed with Name.OUT or
			// Name.QUESTIONMARK per argument, followed by its witness clause when the cached
			// analysis has one.
			PersistentHashSet<GoalDomain> rawModes = ModeAnalyzer.getPredicateDomain(this);
			if (rawModes != null) {
				assert expect(rawModes.count() > 0);
				PersistentHashSet<GoalDomain> modes = PersistentHashSet.emptySet();
				for (GoalDomain mode : rawModes) {
					modes = PersistentUtils.cons(modes, normalizeMode(mode));
				}
				if (modes.count() > 0) {
					StringBuffer buf = new StringBuffer();
					ITerm[] mergedModeIndicators = null;
					ModeAnalysisResult modelResult = ModeAnalyzer.getCachedAnalysis(getModel());
					for (GoalDomain mode : modes) {
						assert mode != null && mode.getArity() == getArity();
						ITerm[] modeIndicators = new ITerm[mode.getArity()];
						for (int i = 0; i < modeIndicators.length; i++) {
							IName argMode;
							if (mode.isOutputArgumentPosition(i)) {
								argMode = Name.OUT;
							} else {
								argMode = Name.QUESTIONMARK;
							}
							modeIndicators[i] = CallableTerm.create(argMode);
							// The merged template starts as a copy of the first mode and marks a
							// position as OUT if any later mode has it as output: (OUT, ?) and (?,
							// OUT) merge to (OUT, OUT) in either iteration order.
							if (mergedModeIndicators != null) {
								ITerm oldArgMode = mergedModeIndicators[i];
								if (!argMode.equals(oldArgMode.getName()) && Name.OUT.equals(argMode)) {
									mergedModeIndicators[i] = CallableTerm.create(argMode);
								}
							}
						}
						if (mergedModeIndicators == null && modes.size() > 1) {
							mergedModeIndicators = modeIndicators.clone();
						}
						CallableTerm modeTemplate = CallableTerm.create(getName(), modeIndicators);
						PrologModelClause witness = null;
						if (modelResult != null) {
							witness = modelResult.getCallDomainWitness(this, mode);
						}
						buf.append(new Writer(true).writeq(modeTemplate, witness == null));
						if (witness != null) {
							buf.append(" from ").append(witness).append(".");
						}
						buf.append('\n');
					}
					sourceCodeHtml.insert(0, PrologCore.htmlQuote(buf, true));
					if (modes.size() == 1) {
						sourceCodeHtml.insert(0, "<b>Inferred mode:</b>&nbsp;");
					} else {
						// The merged line and its label are inserted above the per-mode list, so
						// they appear first.
						sourceCodeHtml.insert(0, "<b>Inferred modes:</b><br>\n");
						CallableTerm modeTemplate = CallableTerm.create(getName(), mergedModeIndicators);
						buf.setLength(0);
						buf.append(new Writer(true).writeq(modeTemplate, true)).append('\n');
						sourceCodeHtml.insert(0, PrologCore.htmlQuote(buf, true));
						sourceCodeHtml.insert(0, "<b>Inferred merged mode:</b>&nbsp;");
					}
				}
			}

			htmlBuf.append(sourceCodeHtml);

			// The heading is the writeq form of module:name/arity in bold, followed by the
			// properties, for example <b>m:p/2</b> (exported, dynamic) and a line break.
			IName module = getModule();
			IName name = getName();
			int arity = getArity();
			String nameString = null;
			String moduleString = null;
			String mfaString = null;
			if (name != null && arity >= 0) {
				ITerm mfaTerm;
				ITerm faTerm = CallableTerm.create(Name.SLASH, CallableTerm.create(name), NumberTerm.create(arity));
				if (module != null) {
					mfaTerm = CallableTerm.create(Name.COLON, CallableTerm.create(module), faTerm);
				} else {
					mfaTerm = faTerm;
				}
				mfaString = new Writer(true).writeq(mfaTerm);
			} else {
				nameString = name == null ? null : name.getString();
				moduleString = module == null ? null : module.getString();
			}

			if (mfaString != null) {
				htmlBuf.insert(0, "<br>");
				StringBuffer b = new StringBuffer();
				String prefix = " (";
				if (isExported()) {
					b.append(prefix).append("exported");
					prefix = ", ";
				}
				if (isDeclaredPublic()) {
					b.append(prefix).append("public");
					prefix = ", ";
				}
				if (isDeclaredDynamic()) {
					b.append(prefix).append("dynamic");
					prefix = ", ";
				}
				if (isDeclaredMultifile()) {
					b.append(prefix).append("multifile");
					prefix = ", ";
				}
				if (isDeclaredVolatile()) {
					b.append(prefix).append("volatile");
					prefix = ", ";
				}
				if (isDeclaredNotVolatile()) {
					b.append(prefix).append("nonvolatile");
					prefix = ", ";
				}
				if (isDeclaredDiscontiguous()) {
					b.append(prefix).append("discontiguous");
					prefix = ", ";
				}
				if (isDeclaredGoalExpansion()) {
					b.append(prefix).append("goal_expansion");
					prefix = ", ";
				}
				if (isDeclaredExpansion()) {
					b.append(prefix).append("term expansion");
					prefix = ", ";
				}
				// A predicate counts as a hook when declared so or when the model lists its key
				// among all hooks.
				boolean isHook = isDeclaredHook();
				if (!isHook && getModel().getAllHooks().contains(getPredRef())) {
					isHook = true;
				}
				if (isHook) {
					b.append(prefix).append("hook");
					prefix = ", ";
				}
				if (b.length() > 0) {
					b.append(")");
					htmlBuf.insert(0, PrologCore.htmlQuote(b.toString(), false));
				}
				htmlBuf.insert(0, "</b>");
				htmlBuf.insert(0, PrologCore.htmlQuote(mfaString, false));
				htmlBuf.insert(0, "<b>");
			} else if (nameString != null) {
				htmlBuf.insert(0, "</b><br>");
				htmlBuf.insert(0, Integer.toString(arity));
				htmlBuf.insert(0, "/");
				htmlBuf.insert(0, PrologCore.htmlQuote(nameString, false));
				if (moduleString != null) {
					htmlBuf.insert(0, ":");
					htmlBuf.insert(0, PrologCore.htmlQuote(moduleString, false));
				}
				htmlBuf.insert(0, "<b>");
			}

			// Trailing breaks are dropped so the hover does not end in blank space.
			trimEnd(htmlBuf, Arrays.asList("<br>", "<p>", "\n", "\r"));
			podHTMLDoc = htmlBuf.toString();
		}

		String htmlDoc;
		// When annotations were merged into the texinfo text, podHTMLDoc holds that text plus the
		// annotations and is preferred.
		if (texinfoHTMLDoc != null && podHTMLDoc != null && onlyAnnotations) {
			htmlDoc = podHTMLDoc;
		} else if (texinfoHTMLDoc != null) {
			htmlDoc = texinfoHTMLDoc;
		} else {
			htmlDoc = podHTMLDoc;
		}
		if (htmlDoc != null) {
			return htmlDoc;
		}
		assert unexpected();
		return new String();
	}

	/**
	 * Repeatedly strips any listed suffix until none matches and returns the set of stripped
	 * patterns. For text ending in <p>, a newline and <br>, one pass strips <br> then the newline,
	 * and the next pass strips <p>.
	 */
	private static Set<String> trimEnd(StringBuffer htmlBuf,
									   java.util.List<String> patList) {
		Set<String> seen = new HashSet<String>();
		while (true) {
			boolean progress = false;
			for (String pat : patList) {
				if (htmlBuf.length() < pat.length()) continue;
				if (htmlBuf.substring(htmlBuf.length() - pat.length()).equals(pat)) {
					htmlBuf.setLength(htmlBuf.length() - pat.length());
					progress = true;
					seen.add(pat);
				}
			}
			if (!progress) break;
		}
		return seen;
	}

	/**
	 * Asks the element's own model, which may differ from this predicate's model.
	 */
	private PrologModelElement[] getClosePrecedingComment(
			PrologModelTextElement element) {
		return element.getModel().getClosePrecedingComment(element);
	}

	/**
	 * Builds a domain that keeps only the output positions; every other position stays null in the
	 * new array.
	 */
	private GoalDomain normalizeMode(GoalDomain mode) {
		final int arity = mode.getArity();
		final ArgumentDomain[] args = new ArgumentDomain[arity];
		for (int i = 0; i < arity; i++) {
			if (mode.isOutputArgumentPosition(i)) {
				args[i] = ArgumentDomain.OUTPUT;
			}
		}
		return new GoalDomain(args);
	}

	/**
	 * Elements in the same model are ordered by offset through Utils.compare; otherwise those in
	 * the owning model come first, and the rest are ordered by their unit's string form.
	 */
	private void sortByPreference(List<? extends PrologModelTextElement> definingDirectives) {
		Collections.sort(definingDirectives, new Comparator<PrologModelTextElement>() {
			@Override
			public int compare(PrologModelTextElement o1,
							   PrologModelTextElement o2) {
				final int O1_FIRST = -1;
				final int O2_FIRST = 1;
				assert o1 != null && o2 != null;
				if (o1.getModel() == o2.getModel()) {
					return Utils.compare(o1.getOffset(),
										 o2.getOffset());
				}
				if (o1.getModel() == PrologModelPredicate.this.getModel()) {
					return O1_FIRST;
				} else if (o2.getModel() == PrologModelPredicate.this.getModel()) {
					return O2_FIRST;
				} else {
					// both defined in some other include file
					return o1.getModel().getUnit().toString().compareTo(o2.getModel().getUnit().toString());
				}
			}
		});
	}

	/**
	 * Returns null when the offset is negative, the length is not positive, or the end lies beyond
	 * the text; otherwise a copy of the term's source text.
	 */
	private StringBuffer termText(Term term, final String contents) {
		// get text for term
		int metaOffset = term.getOffset();
		int metaLength = term.getLength();
		final int metaEnd = metaOffset + metaLength;
		if (metaOffset < 0 || metaOffset >= metaEnd) return null;
		if (metaEnd > contents.length()) return null;
		StringBuffer termText = new StringBuffer();
		termText.append(contents, metaOffset, metaEnd);
		return termText;
	}

	/**
	 * Read failures are logged and reported as null; every caller must cope with missing text.
	 */
	private String modelContents(PrologLoadUnitModel sourceModel) {
		// get full text for sourceModel
		try {
			String sourceModelContents = sourceModel.getContents();
			return sourceModelContents;
		} catch (PrologModelException e) {
			PluginLog.logError(e);
			return null;
		}
	}

	/**
	 * The caller holds this object's monitor, and the model's big lock is expected unless the
	 * directive arrives late. The set is created on first use.
	 */
	private Collection<PrologModelDirective> ensureDirectives(boolean late) {
		assert invariant(getModel() != null);
		assert expect(getModel() != null && (getModel().holdsBigLock_DEBUG() || late));
		// this lock is only to protect iDirectives
		assert invariant(Thread.holdsLock(this)) : "Must hold lock that protects iDirectives";
		if (iDirectives == null) {
			iDirectives = new LinkedHashSet<PrologModelDirective>();
		}
		return iDirectives;
	}

	/**
	 * Returns a snapshot array in insertion order, taken under the lock.
	 */
	public PrologModelDirective[] getDirectives() {
		synchronized (this) {
			if (iDirectives == null) {
				return NO_DIRECTIVES;
			} else {
				return iDirectives.toArray(new PrologModelDirective[iDirectives.size()]);
			}
		}
	}

	public void addDiscontiguousDirective(
			PrologModelDiscontiguousDirective directive) {
		isDeclaredDiscontiguous = true;
		addDirective(directive);
	}

	public boolean isDeclaredDiscontiguous() {
		return isDeclaredDiscontiguous;
	}

	public void addMultifileDirective(PrologModelMultifileDirective directive) {
		isDeclaredMultifile = true;
		addDirective(directive);
	}

	public boolean isDeclaredMultifile() {
		return isDeclaredMultifile;
	}

	public boolean isDeclaredDefmultifile() {
		return isDeclaredDefmultifile;
	}

	/**
	 * A defmultifile declaration also sets the multifile and discontiguous flags.
	 */
	public void addDefmultifileDirective(PrologModelDefmultifileDirective directive) {
		isDeclaredDefmultifile = true;
		isDeclaredMultifile = true;
		isDeclaredDiscontiguous = true;
		addDirective(directive);
	}

	public void addDynamicDirective(PrologModelDynamicDirective directive) {
		isDeclaredDynamic = true;
		addDirective(directive);
	}

	protected void addDirective(PrologModelDirective directive) {
		addDirective(directive, false);
	}

	/**
	 * Predicate-defining directives mark the predicate as defined even without clauses; adding the
	 * same directive again leaves the set unchanged.
	 */
	protected final void addDirective(PrologModelDirective directive, boolean late) {
		synchronized (this) {
			if (directive.isPredicateDefining()) {
				isDirectiveDefined = true;
				isDefined = true;
			}
			ensureDirectives(late).add(directive);
		}
	}

	public boolean isDeclaredDynamic() {
		return isDeclaredDynamic;
	}

	public void addVolatileDirective(PrologModelVolatileDirective directive) {
		isDeclaredVolatile = true;
		addDirective(directive);
	}
	
	public boolean isDeclaredVolatile() {
		return isDeclaredVolatile;
	}
	
	public boolean isDeclaredNotVolatile() {
		return isDeclaredNotVolatile;
	}

	/**
	 * Always false; the heading's term expansion property is therefore never shown.
	 */
	public boolean isDeclaredExpansion() {
		assert invariant(true);
		return false;
	}

	public void addPublicDirective(PrologModelPublicDirective directive) {
		isDeclaredPublic = true;
		addDirective(directive);
	}

	public void addCHRConstraintDirective(PrologModelCHRConstraintDirective directive) {
		isDeclaredCHRConstraint = true;
		addDirective(directive);
	}

	public boolean isDeclaredPublic() {
		return isDeclaredPublic;
	}

	public boolean isDeclaredCHRConstraint() {
		return isDeclaredCHRConstraint;
	}
	
	public void addModeDirective(PrologModelModeDirective directive) {
		isDeclaredMode = true;
		addDirective(directive);
	}

	/**
	 * Template directives are only stored; no flag records them.
	 */
	public void addTemplateDirective(PrologModelDirective d, boolean late) {
		addDirective(d, late);
	}

	public boolean isDeclaredMode() {
		return isDeclaredMode;
	}

	/**
	 * Sets exactly one of the two determinacy flags, depending on the directive.
	 */
	public void addDetDirective(AbstractPrologModelDetDirective directive) {
		if (directive.isDeterminate()) {
			isDeclaredDeterminate = true;
		} else {
			isDeclaredNonDeterminate = true;
		}
		addDirective(directive);
	}

	/**
	 * Sets the flag without storing any directive, so the determinacy section of the hover has no
	 * text to show for it.
	 */
	public void setNonDeterminate() {
		isDeclaredNonDeterminate = true;
	}

	public void setHook() {
		isDeclaredHook = true;
	}

	public boolean isDeclaredHook() {
		return isDeclaredHook;
	}

	public boolean isDeclaredDeterminate() {
		return isDeclaredDeterminate;
	}

	public boolean isDeclaredNotSteadfast() {
		return isDeclaredNotSteadfast;
	}

	public boolean isDeclaredNonDeterminate() {
		return isDeclaredNonDeterminate;
	}

	public boolean isDeclaredDeprecated() {
		return isDeclaredDeprecated;
	}

	public boolean isDeclaredInline() {
		return isDeclaredInline;
	}
	
	/**
	 * Sets the flag, stores the directive and, under the lock, replaces iMetaInfo with the
	 * indicator's argument information; a later pseudo meta directive overwrites it.
	 */
	public void addMetaPredicateDirective(
			PrologModelMetaPredicateDirective directive, MetaPredicateIndicator p) {
		isDeclaredMetaPredicate = true;
		addDirective(directive);
		synchronized (this) {
			assert happens(iMetaInfo != null);
			iMetaInfo = p.getArgIndicators();
		}
	}

	public void addPseudoMetaPredicateDirective(
			PrologModelPseudoMetaPredicateDirective directive, MetaPredicateIndicator p) {
		isDeclaredPseudoMetaPredicate = true;
		addDirective(directive);
		synchronized (this) {
			assert expect(iMetaInfo == null);
			iMetaInfo = p.getArgIndicators();
		}
	}
	
	/**
	 * Only the flag and the directive are kept; block terms are read back from the directive when
	 * documentation is built.
	 */
	public void addBlockDirective(
			PrologModelBlockDirective directive, MetaPredicateIndicator p) {
		isDeclaredBlock = true;
		addDirective(directive);
	}

	public boolean isDeclaredMetaPredicate() {
		return isDeclaredMetaPredicate;
	}

	public boolean isDeclaredPseudoMetaPredicate() {
		return isDeclaredPseudoMetaPredicate;
	}

	public boolean isDeclaredBlock() {
		return isDeclaredBlock;
	}

	public void addForeignDirective(PrologModelForeignDirective directive) {
		isDeclaredForeign = true;
		addDirective(directive);
	}

	public boolean isDeclaredForeign() {
		return isDeclaredForeign;
	}

	public void addGoalExpansionDirective(
			PrologModelGoalExpansionDirective directive) {
		isDeclaredGoalExpansion = true;
		addDirective(directive);
	}

	public boolean isDeclaredGoalExpansion() {
		return isDeclaredGoalExpansion;
	}

	/**
	 * Orders predicates by module, then name, both through Name.compareNames, then arity; any
	 * other kind of object compares as -2.
	 */
	@Override
	protected IPrologModelElementSortKey createSortKey() {
		return new IPrologModelElementSortKey() {

			@Override
			public int compareTo(Object other) {
				if (other instanceof PrologModelPredicate) {
					PrologModelPredicate otherPred = (PrologModelPredicate)other;
					int compareModule = Name.compareNames(getModule(), otherPred.getModule());
					if (compareModule != 0) return compareModule;
					int compareName = Name.compareNames(getName(), otherPred.getName());
					if (compareName != 0) return compareName;
					int compareArity = Integer.signum(getArity() - otherPred.getArity());
					return compareArity;
				} else {
					return -2;
				}
			}
		};
	}

	public MetaInfo[] getMetaInfo() {
		return iMetaInfo;
	}

	/**
	 * True once any discontinuity is recorded, which includes a first clause coming from another
	 * model.
	 */
	public boolean isMultiModel() {
		synchronized (this) {
			if (hasDiscontinuities()) return true;
			return false;
		}
	}

	private void setDiscontinuities(List<Integer> discontinuities) {
		assert invariant(Thread.holdsLock(this));
		iDiscontinuities = discontinuities;
	}

	private List<Integer> getDiscontinuities() {
		assert invariant(Thread.holdsLock(this));
		return iDiscontinuities;
	}

	public boolean hasDiscontinuities() {
		synchronized (this) {
			return getDiscontinuities() != null;
		}
	}

	/**
	 * Read without the lock; the volatile field always holds a whole array.
	 */
	public AbstractPrologModelPredicateAttributeDirective[] getAttributeDirectives() {
		return iAttributeDirectives;
	}

	/**
	 * Filters the attribute directives down to the determinacy ones, keeping their order.
	 */
	public PrologModelPredicateDeterminacyDirective[] getDeterminacyDirectives() {
		AbstractPrologModelPredicateAttributeDirective[] ads = getAttributeDirectives();
		if (ads.length == 0) return NO_DETERMINACY_DIRECTIVES;
		List<PrologModelPredicateDeterminacyDirective> determinacyDirectives =
				new ArrayList<PrologModelPredicateDeterminacyDirective>(ads.length);
		for (AbstractPrologModelPredicateAttributeDirective ad : ads) {
			if (ad instanceof PrologModelPredicateDeterminacyDirective) {
				determinacyDirectives.add((PrologModelPredicateDeterminacyDirective)ad);
			}
		}
		return determinacyDirectives.toArray(new PrologModelPredicateDeterminacyDirective[determinacyDirectives.size()]);
	}

	private void setAttributeDirectives(
			AbstractPrologModelPredicateAttributeDirective[] attributeDirectives) {
		assert invariant(Thread.holdsLock(this));
		iAttributeDirectives = attributeDirectives;
	}

	/**
	 * Name.NONDET and Name.MULTI set the non-determinate flag; Name.SEMIDET, Name.DET,
	 * Name.FAILING and Name.THROWING set the determinate flag. Inline, deprecated, not-steadfast
	 * and not-volatile set their own flags, and the other recognised attributes set nothing. The
	 * directive is then appended to the attribute array under the lock and also stored as an
	 * ordinary directive.
	 */
	public void addAttributeDirective(
			AbstractPrologModelPredicateAttributeDirective directive) {
		assert directive != null;
		if (Term.isAtom(directive.getAttribute(), Name.NONDET)) {
			isDeclaredNonDeterminate = true;
		} else if (Term.isAtom(directive.getAttribute(), Name.MULTI)) {
			isDeclaredNonDeterminate = true;
		} else if (Term.isAtom(directive.getAttribute(), Name.SEMIDET)) {
			isDeclaredDeterminate = true;
		} else if (Term.isAtom(directive.getAttribute(), Name.DET)) {
			isDeclaredDeterminate = true;
		} else if (Term.isAtom(directive.getAttribute(), Name.FAILING)) {
			isDeclaredDeterminate = true;
		} else if (Term.isAtom(directive.getAttribute(), Name.THROWING)) {
			isDeclaredDeterminate = true;
		} else if (Term.isCallable(directive.getAttribute(), Name.INLINE)) {
			isDeclaredInline = true;
		} else if (Term.isCallable(directive.getAttribute(), Name.DEPRECATED)) {
			isDeclaredDeprecated = true;
		} else if (Term.isAtom(directive.getAttribute(), Name.NOT_STEADFAST)) {
			isDeclaredNotSteadfast = true;
		} else if (Term.isAtom(directive.getAttribute(), Name.NOT_VOLATILE)) {
			isDeclaredNotVolatile = true;
		} else if (Term.isCompound(directive.getAttribute(), Name.EXPANDED_TO, 1)) {
			assert noop();
		} else if (Term.isCompound(directive.getAttribute(), Name.DOCUMENTED_AS, 1)) {
			assert noop();
		} else if (Term.isCompound(directive.getAttribute(), Name.EXTERNAL, 1) ||
				Term.isCompound(directive.getAttribute(), Name.EXTERNAL, 2)) {
			assert noop();
		} else if (Term.isAtom(directive.getAttribute(), Name.TEMPLATE_DECLARATION)) {
			assert noop();
		} else if (Term.isCompound(directive.getAttribute(), Name.FORMAT)) {
			assert noop();
		} else {
			assert unexpected();
		}
		synchronized (this) {
			setAttributeDirectives(Utils.append(getAttributeDirectives(), directive));
		}
		addDirective(directive);
	}

	/**
	 * Walks a snapshot of the clauses and lets each clause add its callees, references, modules
	 * and foreign symbols to the caller's maps.
	 */
	public void getCallees(IProgressMonitor pm, Map<IQualifiedFunctorReference,
			IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> callees,
			Map<IPrologElement, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> others,
			Map<IQualifiedFunctorReference,
					IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> references,
			Map<IName, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> modules,
			Map<IQualifiedFunctorReference,
					IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> foreignSymbols,
			EnumSet<PrologModelTextElement.CalleesOption> options) {
		for (PrologModelClause clause : getClauses()) {
			clause.getCallees(pm, callees, others, references, modules, foreignSymbols, options);
		}
	}

	public void addImportDirective(AbstractPrologModelLoadFilesDirective directive) {
		addDirective(directive);
	}

	/**
	 * Returns the parsed type spec of the first determinacy directive whose key is a compound with
	 * this predicate's arity, is not a plain name/arity indicator, and parses to one entry per
	 * argument; otherwise null.
	 */
	public ITerm[] getTypeInfo() {
		AbstractPrologModelPredicateAttributeDirective[] ads = getAttributeDirectives();
		if (ads.length != 0) {
			for (AbstractPrologModelPredicateAttributeDirective dir : ads) {
				if (dir instanceof PrologModelPredicateDeterminacyDirective) {
					PrologModelPredicateDeterminacyDirective detDirective =
							(PrologModelPredicateDeterminacyDirective)dir;
					Term key = detDirective.getKey();
					if (Term.isCompound(key, getArity())) {
						// For a two-argument predicate a key Name/2 is itself a two-argument
						// compound, so indicators are excluded explicitly before parsing.
						if (Term.isCallable(key, Name.SLASH, 2) &&
								Term.isAtom(key.getArg(0)) &&
								Term.isInteger(key.getArg(1))) {
							assert noop();
						} else {
							ITerm[] typeInfo = PrologCore.parseTypeSpec(key);
							if (typeInfo != null) {
								if (typeInfo.length == getArity()) {
									return typeInfo;
								}
								assert unexpected();
							}
						}
					}
					assert noop();
				}
				assert happens();
			}
			assert happens();
			return null;
		}
		return null;
	}
}
