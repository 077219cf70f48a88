/*
 * Lets a term's child variables be read by index range. It builds them once through the subclass's
 * getVariablesSlowPath and caches the result. The cache is a volatile field filled under the
 * object lock, so concurrent callers may each build an array, but all of them return whichever
 * array was stored first.
 */
package se.melnenex.sicstus.debug.core.model;

import java.util.Arrays;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IIndexedValue;
import org.eclipse.debug.core.model.IVariable;

import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

public abstract class IndexedValue extends AbstractPrologValue implements IIndexedValue {

    private volatile IVariable[] iVariables;

    public IndexedValue(PrologDebugTarget target, Term value) {
        super(target, value);
    }

    /**
     * Copies a slice: offset 2 and length 3 on six variables returns entries 2, 3 and 4. A range
     * past the end fails in subList even when assertions are off.
     */
    public IVariable[] getVariables(int offset, int length) throws DebugException {
        assert Utils.expect(offset + length <= getVariables().length);
        return Arrays.asList(getVariables()).subList(offset, offset + length).toArray(NO_VARIABLES);
    }

    public int getSize() throws DebugException {
        return getVariables().length;
    }

    public int getInitialOffset() {
        return 0;
    }

    /** Returns the cached variables, computing and caching them on first use. */
    public IVariable[] getVariables() throws DebugException {
        IVariable[] variables = iVariables;
        if (variables == null)
            return getVariablesSlowPathAndCache();
        else
            return variables;
    }

    /**
     * Building happens outside the lock so a slow build does not block other readers; the lock
     * only decides which result is kept.
     */
    private IVariable[] getVariablesSlowPathAndCache() throws DebugException {
        IVariable[] variables = getVariablesSlowPath();
        synchronized(this) {
            IVariable[] tmp = iVariables;
            if (tmp != null) return tmp;
            iVariables = variables;
        }
        return variables;
    }

    protected abstract IVariable[] getVariablesSlowPath() throws DebugException;
}
