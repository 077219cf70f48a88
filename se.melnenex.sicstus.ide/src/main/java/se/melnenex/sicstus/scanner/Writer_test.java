/*
 * Checks the quoted writer by round-tripping terms. For each rooted load unit in the latest
 * post-index event, it reparses the unit's contents one term at a time, writes each term with
 * writeq, and reads the text back with the same operators. When the read-back is null or not a
 * variant of the original, it prints the original CST, the written text and the read-back to
 * stderr. Progress gets one tick per unit, split into a model fetch and the test itself. If there
 * is no index event, nothing is tested.
 */
package se.melnenex.sicstus.scanner;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;

import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.PrologModelException;
import se.melnenex.sicstus.core.PrologModelManager;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.indexer.PostIndexChangedEvent;
import se.melnenex.sicstus.utils.Utils;

public class Writer_test
{
    public static void test(final IProgressMonitor progressMonitor)
    {
        final PostIndexChangedEvent idx =
            PrologModelManager.getPrologModelManager().getLastPostIndexedEvent();
        // With no post-index event, there are no units to test and the method returns at once.
        if (idx != null) {
            final IPrologLoadUnitHandle[] selfContainedRootedUnits =
                idx.getSelfContainedRootedUnits()
                .toArray(new IPrologLoadUnitHandle[0]);
            final IPrologLoadUnitHandle[] nonSelfContainedRootedUnits =
                idx.getNonSelfContainedRootedUnits()
                .toArray(new IPrologLoadUnitHandle[0]);
            // The total work is the number of units in both arrays; for example, 3 self-contained
            // and 2 other units give 5 ticks, one per testUnit call.
            SubMonitor sm =
                SubMonitor.convert(progressMonitor,
                                   selfContainedRootedUnits.length
                                   + nonSelfContainedRootedUnits.length);
            for (IPrologLoadUnitHandle unit : selfContainedRootedUnits) {
                testUnit(unit, sm.newChild(1));
            }
            for (IPrologLoadUnitHandle unit : nonSelfContainedRootedUnits) {
                testUnit(unit, sm.newChild(1));
            }
        }
    }

    private static void testUnit(final IPrologLoadUnitHandle unit, final IProgressMonitor progressMonitor)
    {
        final SubMonitor sm = SubMonitor.convert(progressMonitor, 2);
        // Cancellation is checked once per unit, and the exception leaves the whole test loop.
        if (sm.isCanceled()) throw new OperationCanceledException();
        PrologLoadUnitModel model;
        try {
            model = unit.getModelDoNotUse(sm.newChild(1));
        } catch (PrologModelException e) {
            // A model that fails to load is treated as absent, so that unit is skipped.
            model = null;
        }
        if (model != null) {
            testModel(model, sm.newChild(1));
        }
        else {
            // Uses up the unread tick for the skipped test step so the parent's progress stays
            // accurate.
            sm.setWorkRemaining(0);
        }
    }

    private static void testModel(PrologLoadUnitModel model, SubMonitor pm)
    {
        pm.beginTask("Testing writeq on "+model.getUnit().toString(), 2);
        // The finally block calls done on every exit path, including the early returns below.
        try {
            // Reparse unit to create a term-at-a-time CST
            String contents;
            try {
                contents = model.getContents();
            } catch (PrologModelException e1) {
                e1.printStackTrace();
                assert Utils.tellme();
                return;
            }
            if (contents == null) return;
            final boolean STRICT_ISO = true;

            Scanner scanner =
                Scanner.builder()
                .withSource(contents).build();
            Operators operators;
            try {
                operators =
                    model.getOperatorsAt(Integer.MAX_VALUE);
            } catch (CoreException e2) {
                e2.printStackTrace();
                assert Utils.tellme();
                operators = new Operators(1);
            }
            Parser parser =
                new Parser(new TokenStream(scanner),
                           operators);
            Term originalTerm;
            // nextTerm returns null once the contents are used up, which ends the loop.
            while ((originalTerm = parser.nextTerm(false)) != null) {
                final StringBuilder out = new StringBuilder();
                new Writer().writeq(originalTerm, true, operators, out);
                final Term readWrittenTerm = PrologCore.readFromString(out.toString(), operators);
                // A variant matches up to renaming of variables, so different variable names in
                // the written text do not count as a mismatch.
                if (readWrittenTerm == null || !originalTerm.isVariant(readWrittenTerm)) {
                    System.err.println("ERROR: Read->write->read mismatch:");
                    System.err.println("  ERROR: Read:");
                    System.err.println("###");
                    System.err.println(originalTerm.getCST().toString());
                    System.err.println("###");
                    System.err.println("  ERROR: Wrote:");
                    System.err.println("###");
                    System.err.println(out.toString());
                    System.err.println("###");
                    System.err.println("  ERROR: Read back:"+(readWrittenTerm == null ? " null" : ""));
                    if (readWrittenTerm != null) {
                        System.err.println("###");
                        System.err.println(readWrittenTerm.getCST().toString());
                        System.err.println("###");
                    }
                    System.err.println();
                }
            }
        }
        finally
        {
            pm.done();
        }
    }
}
