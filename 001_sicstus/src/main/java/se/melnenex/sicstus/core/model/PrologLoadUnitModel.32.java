/*
 * Resolves source offsets against a Prolog load unit model. getLastSafeOffset scans a range with a
 * token stream and reports where the last complete end token finishes. getReferenceAt first finds
 * the model term under an offset. If that term sits in a directive, it tries the directive's load
 * paths. Otherwise it looks the term up as a variable or as an element within the enclosing clause
 * or directive. Progress is split across these steps through one SubMonitor.
 */
package se.melnenex.sicstus.core.model;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.text.IRegion;
import se.melnenex.sicstus.core.IPrologElement;
import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.ISourceCharsProvider;
import se.melnenex.sicstus.ide.plugin.DebugTracer;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.Scanner;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.scanner.Token;
import se.melnenex.sicstus.scanner.TokenStream;
import se.melnenex.sicstus.utils.Utils;

public final class PrologLoadUnitModel implements ISourceCharsProvider {

	/**
	 * Used only inside assert statements, so tracing happens only when assertions are enabled.
	 */
	private static DebugTracer DEBUG;

	/**
	 * Returns the offset just after the last end token that lies strictly
	 * inside the scanned range, or startSourceOffset if there is none.
	 */
	public int getLastSafeOffset(final CharSequence source, final int startSourceOffset, final int length,
				     final int modelStartOffset)
		throws CoreException
	{
		int res;
		try {
			final Scanner scanner = Scanner.builder()
				.withLegacyCharClassification(getLegacyCharClassification())
				.withSource(source, startSourceOffset, length, modelStartOffset)
				.build();
			final TokenStream tokenStream = new TokenStream(scanner);
			Token lastEnd = null;
			// Scanning continues to end of input, so a later qualifying end token replaces an
			// earlier one.
			for (;;) {
				Token token = tokenStream.getNext();
				// 29: end token, 1: end of input
				if (token.getTokenId() == 29 && token.getOffset() + token.getLength() < startSourceOffset + length) {
					lastEnd = token;
				}
				if (token.getTokenId() == 1) {
					break;
				}
			}
			if (lastEnd != null) {
				res = lastEnd.getOffset() + lastEnd.getLength();
			} else {
				res = startSourceOffset;
			}
		}
		catch (final IndexOutOfBoundsException e) {
			PluginLog.logError(e);
			res = startSourceOffset;
		}
		return res;
	}

	/** @return can be null */
	public IPrologElement getReferenceAt(final int offset,
					     final IProgressMonitor pm) {
		final boolean waitForReconcile = true;
		try {
			return getReferenceAt(offset, waitForReconcile, pm);
		} catch (final CoreException e) {
			PluginLog.logError(e);
			return null;
		}
	}

	private IPrologElement getReferenceAt(final int offset,
					      final boolean waitForReconcile,
					      final IProgressMonitor monitor_)
		throws CoreException
	{
		// Ten work units in all: one for the directive path lookup, then eight or seven for the
		// variable or element lookup, with one left at the end.
		final SubMonitor sm = SubMonitor.convert(monitor_, 10);
		try {
			final PrologModelTerm modelTerm = getModelTermAt(offset);
			if (modelTerm==null) {
				return null;
			}
			final PrologModelClause clause = modelTerm.getParentClause();
			// The directive is consulted only when no clause encloses the term, so at most one of
			// clause and directive is non-null.
			final PrologModelDirective directive = (clause!=null ? null : modelTerm.getParentDirective());
			assert Utils.expect(clause != null && clause.getModel() == this || modelTerm.getModel() == this);
			IPrologElement foundByNewWay = null;

			if (directive != null) {
				foundByNewWay = getDirectivePathReferenceAt(offset, directive, sm.newChild(1));
			}
			// Reached when the term is not in a directive, or no load path under the offset had a
			// unit.
			if (foundByNewWay == null) {
				final PrologModelTextElement textElement = clause != null ? clause : directive;
				if (textElement != null) {
					final Term textTerm = textElement.getTerm().getTerm();
					final Term targetTerm = modelTerm.getTerm();
					final PrologLoadUnitModel elementModel = textElement.getModel();
					assert Utils.expect(elementModel == this);
					// Variables are resolved within the whole clause or directive term, not just
					// the term under the offset.
					if (Term.isVariable(targetTerm)) {
						sm.setWorkRemaining(9);
						foundByNewWay = getVariableReferenceAt(offset, textTerm, targetTerm, elementModel, sm.split(8));
					} else { // not a variable
						sm.setWorkRemaining(8);
						// if we have not yet looked for this reference
						if (foundByNewWay == null) {
							foundByNewWay = getPrologElementReferenceAt(offset, textElement, sm.split(7));
						}
					}
					sm.setWorkRemaining(1);
				}
			}

			return foundByNewWay;
		}
		finally {
			// Runs on every exit, including early null returns and exceptions, so the caller's
			// monitor is always finished.
			if (monitor_ != null) { monitor_.done(); }
		}
	}

	/**
	 * @return a pair of one IPrologLoadUnitHandle and one IRegion
	 */
	private IPrologElementWithRegion getDirectivePathReferenceAt(final int offset, final PrologModelDirective directive, SubMonitor monitor_) {
		if (directive != null) {
			assert Utils.expect(directive.getModel() == this);
			if (monitor_.isCanceled()) {
				throw new OperationCanceledException();
			}

			if (directive instanceof AbstractPrologModelLoadFilesDirective) {
				final AbstractPrologModelLoadFilesDirective loadFilesDirective = (AbstractPrologModelLoadFilesDirective)directive;
				for (AbstractPrologModelLoadFilesDirective.PathInfo pathInfo : loadFilesDirective.getPathInfos()) {
					final Term symbolicPath = pathInfo.iSymbolicPath;
					// The path covers a half-open range: a path at 40 with length 6 matches
					// offsets 40 to 45, but not 46.
					if (symbolicPath.getOffset() <= offset && offset < symbolicPath.getOffset() + symbolicPath.getLength()) {
						assert DEBUG.NESTING("In symbolic path " + symbolicPath);
						final IPrologLoadUnitHandle pathElement = pathInfo.iUnit;
						if (pathElement != null) {
							final IRegion region = symbolicPath.getRegion();
							return new IPrologElementWithRegion() {
								@Override
								public IPrologElement getElement() { return pathElement; }
								@Override
								public IRegion getRegion() { return region; }
							};
						}
						// The first path containing the offset ends the search; if it has no unit,
						// later paths are not examined and null is returned.
						break;
					}
				}
			}
		}
		return null;
	}
}
