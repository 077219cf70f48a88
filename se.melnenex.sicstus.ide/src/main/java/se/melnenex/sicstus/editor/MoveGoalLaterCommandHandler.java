/*
 * Picks the goal just after the selected one in a conjunction, so that the base handler swaps the
 * selected goal one step later. Conjunctions are nested comma/2 terms: a, b, c is ','(a, ','(b,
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

public class MoveGoalLaterCommandHandler
    extends MoveGoalCommandHandler
{

    @Override
    protected String getRefactoringName()
    {
        return "Move Goal Later";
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
            // If the goal is the left argument of a comma, its successor is the leftmost goal of
            // the right side; for a in ','(a, ','(b, c)), b is returned.
            if (conjunct.getArg(0) == goalTerm) {
                return RefactoringCommandUtil.leftmostConjunct(conjunct.getArg(1));
            } else if (conjunct.getArg(1) == goalTerm) {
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
                if (conjunct.getArg(0) == parentConjunct) {
                    return RefactoringCommandUtil.leftmostConjunct(conjunct.getArg(1));
                }
            }
        }
        
        assert Utils.happens();
        return null;
    }

}
