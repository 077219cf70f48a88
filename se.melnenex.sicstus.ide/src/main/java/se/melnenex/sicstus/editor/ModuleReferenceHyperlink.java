/*
 * Follows a reference to a module to the place where that module is defined. open() resolves the
 * reference's load unit through the referring model and looks up that unit's module-defining
 * directive. If the directive has the form :-/1 or ?-/1 around module/2 or module/3, and its first
 * argument names the referenced module, the caret is put on that argument. Otherwise the unit is
 * opened with no position; a reference with no unit opens nothing.
 */
package se.melnenex.sicstus.editor;

import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;

import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologModelModuleDirective;
import se.melnenex.sicstus.scanner.IModuleReference;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

public class ModuleReferenceHyperlink
    extends ElementReferenceHyperlink<IModuleReference>
{
    /**
     * The referring model is kept so that open() can later ask it for the model of the target
     * unit.
     */
    public ModuleReferenceHyperlink(IRegion linkRegion, IModuleReference modRef, PrologLoadUnitModel referringModel)
    {
        super(linkRegion, modRef, null, referringModel);
    }

    @Override
    public void open()
    {
        IModuleReference moduleRef = getElementRef();
        IName module = moduleRef.getName();
        IPrologLoadUnitHandle unit = moduleRef.getUnit();
        
        // A reference without a load unit makes open() do nothing at all.
        if (unit != null) {
            PrologLoadUnitModel referringModel = getReferringModel();
            PrologLoadUnitModel unitModel = null;
            // Without a referring model, unitModel stays null and the jump falls back to opening
            // the unit with no position.
            if (referringModel != null) {
                unitModel = referringModel.getModel(unit);
            }
            Term moduleTerm = null;
            PrologModelModuleDirective definingDirective = null;
            if (unitModel != null && module != null) {
                definingDirective = unitModel.getModuleDefiningDirective(module);
            }
            if (definingDirective != null) {
                // Only a directive shaped like :- module(...) or ?- module(...) is inspected; any
                // other shape leaves moduleTerm null.
                if (Term.isCompound(definingDirective.getTerm().getTerm(), Name.COLON_MINUS, 1)
                    || Term.isCompound(definingDirective.getTerm().getTerm(), Name.QUESTIONMARK_MINUS, 1))
                {
                    Term tmp = definingDirective.getTerm().getTerm().getArg(0);
                    if (Term.isCallable(tmp, Name.MODULE) && (tmp.getArity() == 2 || tmp.getArity() == 3))
                    {
                        Term moduleArg = tmp.getArg(0);
                        IName moduleArgName = Term.getAtomName(moduleArg);
                        // The name in the directive must equal the referenced module, so a
                        // directive that declares a different module does not place the caret.
                        if (moduleArgName.equals(module)) {
                            moduleTerm = moduleArg;
                        }
                    }
                }
            }

            IRegion moduleRegion = null;
            if (moduleTerm != null) {
                moduleRegion = moduleTerm.getRegion();
            }
            // A negative offset counts as no usable position. The zero-length region puts the
            // caret at the start of the module name without selecting it.
            if (moduleRegion != null && moduleRegion.getOffset() >= 0) {
                PrologEditor.openUnitInEditor(unit,
                                            new Region(moduleRegion.getOffset(), 0/*length*/),
                                            true /*activate*/);

            } else {
                assert Utils.happens();

                PrologEditor.openUnitInEditor(unit, true /*activate*/);
            }
        }
    }

}
