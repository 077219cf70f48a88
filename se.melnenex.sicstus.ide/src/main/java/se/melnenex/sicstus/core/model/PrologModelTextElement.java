/*
 * Base for model elements backed by one source term with a module context and an owning load-unit
 * model. The constructor wraps the raw term in a model term whose parent is this element. It
 * records offset and length from the bracketed syntax tree once, so later position queries do not
 * touch the term. Callee collection funnels into the abstract recorder-based getCallees. The
 * static helpers run a goal visitor over a term only when the recorder accepts the element.
 */
package se.melnenex.sicstus.core.model;

import com.github.krukow.clj_lang.IPersistentList;

import java.util.EnumSet;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

import se.melnenex.sicstus.core.IPrologElement;
import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.scanner.CSTNodeTerm;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Pair;

public abstract class PrologModelTextElement extends PrologModelElement implements IOverridesGetModel
{

    /**
     * This type determines what kind of callees to find.
     */
    public enum CalleesOption
    {
        RESOLVE_REFERENCES,
        /** Only compute callees that are not database read operations. */
        EXCLUDE_DATABASE_READS,
        /** Only compute callees that are not database references. */
        EXCLUDE_DATABASE_REFERENCES,

        VISIT_CONTROL,
        ONLY_REACHABLE,
        NO_REWRITES,
    };

    private final IName iModuleContext;
    private final PrologModelTerm iTerm;
    private final PrologLoadUnitModel iModel;
    private final int iOffset;
    private final int iLength;

    public PrologModelTextElement( Term rawTerm, IName moduleContext, PrologLoadUnitModel model )
    {
        assert rawTerm != null;
        // Passing this before the other fields are set works because the term model only stores
        // its parent and, with lazy children, builds nothing during construction.
        this.iTerm = new PrologModelTerm( rawTerm, this );
        this.iModuleContext = moduleContext;
        assert model != null;
        assert model != null;
        this.iModel = model;
        // Taken from the bracketed syntax tree, the same span PrologModelTerm uses for its offset
        // lookups.
        CSTNodeTerm cst = rawTerm.getBracketedCST();
        this.iOffset = cst.getOffset();
        this.iLength = cst.getLength();
    }

    @Override
    public final PrologLoadUnitModel getModel()
    {
        return this.iModel;
    }

    @Override
    public final int getOffset()
    {
        return this.iOffset;
    }

    @Override
    public final int getLength()
    {
        return this.iLength;
    }

    public final PrologModelTerm getTerm()
    {
        return this.iTerm;
    }

    @Override
    public final IName getModuleContext()
    {
        return this.iModuleContext;
    }

    /**
     * Collects the callees of this element into the given maps.
     */
    public final void getCallees( IProgressMonitor pm,
        Map<IQualifiedFunctorReference, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> callees,
        Map<IPrologElement, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> others,
        Map<IQualifiedFunctorReference, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> references,
        Map<IName, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> modules,
        Map<IQualifiedFunctorReference, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> foreignSymbols,
        EnumSet<CalleesOption> options )
    {
        // All five maps go into one recorder, so each subclass implements only the recorder
        // overload.
        Recorder recorder = new Recorder( callees, others, references, modules, foreignSymbols );
        getCallees( pm, recorder, options );
    }

    /**
     * Records the callees of this element with the given recorder.
     */
    public abstract void getCallees( IProgressMonitor pm, Recorder recorder, EnumSet<CalleesOption> options );

    public static void getGenericElementCallees( PrologModelTextElement element, Recorder recorder, IProgressMonitor pm,
        EnumSet<CalleesOption> options )
    {
        // Uses the raw term held by the model term of the element's text element, together with
        // the element's own model and module context.
        getGenericElementCallees( element, element.getTextElement().getTerm().getTerm(), element.getModel(),
            element.getModuleContext(), recorder, pm, options );
    }

    /**
     * Visits the goals of {@code textTerm} if the recorder records {@code element}.
     */
    public static void getGenericElementCallees( PrologModelTextElement element, ITerm textTerm, PrologLoadUnitModel model,
        IName module, Recorder recorder, IProgressMonitor pm, EnumSet<CalleesOption> options )
    {
        // Elements the recorder does not record are skipped without visiting any goals.
        if( recorder.isRecordingElement( element ) )
        {
            new PrologTextGoalVisitor2( model, element, textTerm, recorder, options, pm ).process( module );
        }
    }
}
