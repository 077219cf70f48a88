/*
 * Picks the goal just before the selected one in a conjunction, so that the base handler swaps the
 * selected goal one step earlier. Conjunctions are nested comma/2 terms: a, b, c is ','(a, ','(b,
 * c)).
 */
package se.melnenex.sicstus.editor;

import com.github.krukow.clj_lang.IPersistentList;

import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Pair;
import se.melnenex.sicstus.utils.PersistentUtils;
import se.melnenex.sicstus.utils.Utils;

public class MoveGoalEarlierCommandHandler
    extends MoveGoalCommandHandler
{

    @Override
    protected String getRefactoringName()
    {
        return "Move Goal Earlier";
    }

    @Override
    protected ITerm getOtherGoal(ITerm goalTerm,
                                 IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>> conjuncts)
    {
        ITerm parentConjunct = null;
        for (Pair<ITerm, IPrologLoadUnitHandle> pair : PersistentUtils.iterable(conjuncts)) {
            ITerm conjunct = pair.getA();
            assert Utils.invariant(Term.isCallable(conjunct, Name.COMMA) && conjunct.getArity() <= 2);
            if (!Term.isCompound(conjunct, Name.COMMA, 2)) {
                continue;
            }
            // If the goal is the right argument of a comma, its predecessor is the rightmost goal
            // of the left side; for c in ','(b, c), b is returned.
            if (conjunct.getArg(1) == goalTerm) {
                return RefactoringCommandUtil.rightmostConjunct(conjunct.getArg(0));
            } else if (conjunct.getArg(0) == goalTerm) {
                parentConjunct = conjunct;
                break;
            }
        }

        if (parentConjunct != null) {
            for (Pair<ITerm, IPrologLoadUnitHandle> pair : PersistentUtils.iterable(conjuncts)) {
                ITerm conjunct = pair.getA();
                if (!Term.isCompound(conjunct, Name.COMMA, 2)) {
                    continue;
                }
                if (conjunct.getArg(1) == parentConjunct) {
                    return RefactoringCommandUtil.rightmostConjunct(conjunct.getArg(0));
                }
            }
        }
        
        assert Utils.happens();
        return null;
    }

}
