package se.melnenex.sicstus.debug.core.model;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IRegisterGroup;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.core.model.IVariable;

import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Operators;
import se.melnenex.sicstus.scanner.Parser;
import se.melnenex.sicstus.scanner.Scanner;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.scanner.TokenStream;

/**
 * One frame of a "stack" (or "native_stack") reply. The reply holds '#'-separated entries, bottom
 * frame first. An entry is either "..." (frames left out) or the Prolog term, without a final full
 * stop,
 * <pre>frame(Port, Goal, File, Line, ['Name'=Value, ...])</pre>
 * where Port is an atom (call, exit_det, exit_nondet, fail, redo, exception, block, unblock),
 * Goal the goal (shown with writeq), File an absolute path atom or [] when unknown, Line the
 * 1-based line or 0 when unknown, and the list binds variable names (atoms) to their values.
 */
public class StackFrame extends PrologTargetDebugElement implements IStackFrame {

	private static final String ELIPSES = "...";

	private final PrologTargetThread thread;
	private final String data;
	/** The frame above this one (towards the top), null for the top frame. */
	private final StackFrame next;
	private final boolean elipses;
	private String port;
	private Term goal;
	private String sourceName;
	private int line = -1;
	private final List<IVariable> variables = new ArrayList<IVariable>();

	/**
	 * @param next the frame above this one, null for the top frame
	 * @param bottomFrame whether this is the first entry of the reply (nothing reads it)
	 */
	public StackFrame(PrologTargetThread thread, String data, StackFrame next, boolean bottomFrame) {
		super(thread.getDebugTarget());
		this.thread = thread;
		this.data = data.trim();
		this.next = next;
		this.elipses = ELIPSES.equals(this.data);
		if (!elipses) {
			parse();
		}
	}

	private void parse() {
		// Read as PrologCore.readFromString reads, with the default operators.
		Scanner scanner = Scanner.builder().withSource(data + "\n.").build();
		Term t = new Parser(new TokenStream(scanner), new Operators(1, true)).nextTerm(false);
		if (!Term.isCompound(t, Name.makeName("frame"), 5)) {
			throw new IllegalArgumentException("Not a stack frame: " + data);
		}
		port = Term.getAtomString(t.getArg(0));
		goal = t.getArg(1);
		if (Term.isAtom(t.getArg(2)) && !Term.isAtom(t.getArg(2), Name.EMPTY_LIST)) {
			sourceName = Term.getAtomString(t.getArg(2));
		}
		int l = Term.intValue(t.getArg(3), 0);
		line = l > 0 ? l : -1;
		for (Term binding : Term.asList(t.getArg(4))) {
			if (Term.isCompound(binding, Name.EQUALSIGN, 2) && Term.isAtom(binding.getArg(0))) {
				variables.add(new PrologVariable(this, Term.getAtomString(binding.getArg(0)), binding.getArg(1), false));
			}
		}
	}

	public String getPort() {
		return port;
	}

	public boolean isTopFrame() {
		return next == null;
	}

	public boolean isElipses() {
		return elipses;
	}

	/** The absolute path of the frame's source file, or null. */
	public String getSourceName() {
		return sourceName;
	}

	public String getData() {
		return data;
	}

	public IThread getThread() {
		return thread;
	}

	public IVariable[] getVariables() throws DebugException {
		return variables.toArray(new IVariable[variables.size()]);
	}

	public boolean hasVariables() throws DebugException {
		return !variables.isEmpty();
	}

	public int getLineNumber() throws DebugException {
		return line;
	}

	public int getCharStart() throws DebugException {
		return -1;
	}

	public int getCharEnd() throws DebugException {
		return -1;
	}

	public String getName() throws DebugException {
		if (elipses)
			return ELIPSES;
		return goal.writeq();
	}

	public IRegisterGroup[] getRegisterGroups() throws DebugException {
		return new IRegisterGroup[0];
	}

	public boolean hasRegisterGroups() throws DebugException {
		return false;
	}

	public boolean canStepInto() {
		return thread.canStepInto();
	}

	public boolean canStepOver() {
		return thread.canStepOver();
	}

	public boolean canStepReturn() {
		return thread.canStepReturn();
	}

	public boolean isStepping() {
		return thread.isStepping();
	}

	public void stepInto() throws DebugException {
		thread.stepInto();
	}

	public void stepOver() throws DebugException {
		thread.stepOver();
	}

	public void stepReturn() throws DebugException {
		thread.stepReturn();
	}

	public boolean canResume() {
		return thread.canResume();
	}

	public boolean canSuspend() {
		return thread.canSuspend();
	}

	public boolean isSuspended() {
		return thread.isSuspended();
	}

	public void resume() throws DebugException {
		thread.resume();
	}

	public void suspend() throws DebugException {
		thread.suspend();
	}

	public boolean canTerminate() {
		return thread.canTerminate();
	}

	public boolean isTerminated() {
		return thread.isTerminated();
	}

	public void terminate() throws DebugException {
		thread.terminate();
	}

	/** A frame adapts to its own class, which the variable hover asks the debug context for. */
	@Override
	public <T> T getAdapter(Class<T> adapter) {
		if (adapter == StackFrame.class)
			return adapter.cast(this);
		return super.getAdapter(adapter);
	}

	@Override
	public String toString() {
		return "[StackFrame " + data + "]";
	}
}
