/*
 * Models a load directive such as use_module together with its import list. The constructor takes
 * indicator terms and their predicate references from the first path's import information only.
 * Without that information, it falls back to no indicators and an empty reference array. It also
 * fixes the load type as the first load-kind flag in the given set. The two arrays are parallel,
 * and getPredRefIndicators relies on that to map a predicate reference back to the indicator terms
 * that named it.
 */
package se.melnenex.sicstus.core.model;

import java.util.Objects;
import java.util.Set;

import se.melnenex.sicstus.core.model.PrologLoadUnitModel.LoadDirectiveFlag;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.PredicateReference;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

/**
 * Represents a module directive, e.g., {@code :- use_module(library(lists)).}
 *
 */
public class PrologModelUseModuleDirective extends AbstractPrologModelLoadFilesDirective
{
    private static final PredicateReference[] NO_PREDICATE_REFERENCES = new PredicateReference[0];
    private final Term[] iIndicators;
    private final IQualifiedFunctorReference[] iPredRefs;
    private final LoadDirectiveFlag iLoadType;

    @Override
    public boolean isPredicateDefining()
    {
        return super.isPredicateDefining();
    }

    public PrologModelUseModuleDirective( Term importsTerm, Term rawTerm, IName moduleContext, PathInfo[] paths,
        Set<LoadDirectiveFlag> flags, PrologLoadUnitModel model )
    {
        super( moduleContext, rawTerm, importsTerm, paths, model );
        // unpack indicators
        {
            Term[] indicators = null;
            PredicateReference[] predRefs = null;
            IModuleInfo moduleInfo = null;
            // Paths lacking import or module information are skipped; only index 0 can supply
            // indicators, and later paths are expected to carry none.
            for( int i = 0; i < paths.length; i++ )
            {
                PathInfo info = paths[i];
                ImportInfo importInfo = info.iImportInfo;
                if( importInfo == null )
                    continue;
                moduleInfo = importInfo.getModuleInfo();
                if( moduleInfo == null )
                    continue;
                if( i == 0 )
                {
                    indicators = importInfo.getIndicatorTerms();
                    predRefs = importInfo.getIndicatorRefs();
                }
                else
                    assert Utils.expect( importInfo.getIndicatorTerms() == null
                        || importInfo.getIndicatorTerms().length <= 0 );
            }
            // When the first path gave no indicators, iIndicators stays null while iPredRefs
            // becomes empty, so in that case getPredRefs returns an empty array, not null.
            if( indicators != null )
            {
                this.iIndicators = indicators;
                this.iPredRefs = predRefs;
            }
            else
            {
                this.iIndicators = null;
                this.iPredRefs = NO_PREDICATE_REFERENCES;
            }
        }
        // unpack load type from flags
        this.iLoadType = Objects.requireNonNull( extractLoadType( flags ) );
    }

    private LoadDirectiveFlag extractLoadType( Set<LoadDirectiveFlag> flags )
    {
        // Returns the first flag, in the set's iteration order, that is a load kind; with several
        // such flags, the choice depends on the set implementation.
        for( LoadDirectiveFlag flag : flags )
        {
            switch( flag )
            {
                case USE_MODULE:
                case LOAD_FILES:
                case ENSURE_LOADED:
                case INCLUDE:
                case COMPILE:
                case CONSULT:
                case RECONSULT:
                case FULL_STOP:
                case PRELOAD:
                    return flag;
            }
        }
        assert Utils.invariant( false );
        return null;
    }

    @Override
    public String getLabel()
    {
        // For one imported module M this gives ":- use_module(M).", or ":- use_module(M,...)."
        // when an imports term exists.
        if( getImportedModules().length == 1 )
            return new StringBuilder( ":- use_module(" ).append( getImportedModules()[0] ).append(
                getImportsTerm() == null ? ")." : ",...)." ).toString();
        return super.toString();
    }

    @Override
    public String getName()
    {
        return "load";
    }

    @Override
    public Term[] getIndicators()
    {
        return this.iIndicators;
    }

    @Override
    public IQualifiedFunctorReference[] getPredRefs()
    {
        return this.iPredRefs;
    }

    @Override
    public Term[] getPredRefIndicators( IQualifiedFunctorReference predRef )
    {
        // Collects every indicator term whose parallel reference equals predRef. Refs [a/1, b/2,
        // a/1] with predRef a/1 give the terms at positions 0 and 2. Returns null when there are
        // no indicators or none match.
        Term[] indicators = null;
        Term[] indicatorTerms = this.getIndicators();
        IQualifiedFunctorReference[] indicatorRefs = this.getPredRefs();
        if( indicatorTerms != null )
        {
            assert indicatorTerms.length == indicatorRefs.length;
            for( int i = 0; i < indicatorRefs.length; i++ )
            {
                IQualifiedFunctorReference indicatorRef = indicatorRefs[i];
                if( predRef.equals( indicatorRef ) )
                {
                    Term indicatorTerm = indicatorTerms[i];
                    if( indicators == null )
                        indicators = new Term[] { indicatorTerm };
                    else
                        indicators = Utils.append( indicators, indicatorTerm );
                }
            }
            return indicators;
        }
        return indicators;
    }

    public LoadDirectiveFlag getLoadType()
    {
        return iLoadType;
    }
}
