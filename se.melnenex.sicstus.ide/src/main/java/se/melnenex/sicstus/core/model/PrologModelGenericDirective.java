/*
 * Directive element whose getName returns null and whose callees are collected by passing this
 * directive, the recorder, the progress monitor and the options to the inherited
 * getGenericElementCallees.
 */
package se.melnenex.sicstus.core.model;

import java.util.EnumSet;

import org.eclipse.core.runtime.IProgressMonitor;

import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.Term;

/**
 * Directive Term that contains no nested directives Term or elements
 */
public class PrologModelGenericDirective extends PrologModelDirective {

    public PrologModelGenericDirective(Term term, IName moduleContext,
            PrologLoadUnitModel model) {
        super(term, moduleContext, model);
    }

    public String getName() {
        return null;
    }

    public void getCallees(IProgressMonitor pm, Recorder recorder,
            EnumSet<CalleesOption> options) {
        getGenericElementCallees(this,recorder, pm, options);
    }
}
