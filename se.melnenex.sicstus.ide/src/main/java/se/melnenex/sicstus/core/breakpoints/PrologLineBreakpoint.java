/*
 * Line breakpoint for Prolog source, kept as a resource marker and mirrored in a Prolog debug
 * target through text requests. installMarker fills in the marker attributes: the line, an
 * optional uri, the module, name and arity of the clauses' predicate, and a readable message.
 * createRequest reads those attributes back, sends an add_breakpoint request and records the id it
 * sent. clearRequest removes the breakpoint by that id. handleEvent looks at suspension events and
 * notifies the thread when the reported line matches this breakpoint.
 */
package se.melnenex.sicstus.core.breakpoints;

import java.net.URI;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugException;

import se.melnenex.sicstus.core.CallableTerm;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.IntegerTerm;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.PrologModelManager;
import se.melnenex.sicstus.core.model.PrologModelClause;
import se.melnenex.sicstus.debug.core.model.PrologDebugTarget;
import se.melnenex.sicstus.debug.core.model.Request;
import se.melnenex.sicstus.debug.core.model.TargetEvent;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Writer;
import se.melnenex.sicstus.utils.Utils;

/**
 * Line breakpoint
 */
public class PrologLineBreakpoint extends AbstractPrologLineBreakpoint {
    private static final String MARKER_TYPE = "se.melnenex.sicstus.core.id.markerType.lineBreakpoint";

    static String getMarkerType() {
        return MARKER_TYPE;
    }

    public void installMarker(IResource resource, PrologModelClause[] clauses, int lineNumber) throws DebugException {
        installMarker(resource, null, clauses, lineNumber);
    }

    /**
     * Only a URI is known, so the marker is placed on the workspace root and the URI is kept as an
     * attribute.
     */
    public void installMarker(URI uri, PrologModelClause[] clauses, int lineNumber) throws DebugException {
        installMarker(ResourcesPlugin.getWorkspace().getRoot(), uri, clauses, lineNumber);
    }

    /**
     * resource receives the marker. When uri is given, it becomes an attribute and also replaces
     * the resource name in the message.
     */
    public void installMarker(IResource resource, URI uri, PrologModelClause[] clauses, int lineNumber) throws DebugException {
        Map<String, Object> attributes = getDefaultMarkerAttributes();

        attributes.put(IMarker.LINE_NUMBER, lineNumber);

        IQualifiedFunctorReference predRef = null;
        // The predicate is kept only if every clause has the same one. An empty array, or clauses
        // of different predicates, leave predRef null, and then no module, name or arity
        // attributes are stored.
        for (PrologModelClause clause : clauses) {
            if (predRef == null) {
                predRef = clause.getPredRef();
            } else if (! predRef.equals(clause.getPredRef())) {
                assert Utils.tellme();
                predRef = null;
                break;
            }
        }

        IName module = null;
        String moduleName = null;
        String functorName = null;
        int arity = -1;
        String prettyPredRefString = null;
        if (predRef != null) {
            module = predRef.getModule();
            assert Utils.expect(module != null);
            moduleName = module != null ? module.getString() : null;
            functorName = predRef.getName().getString();
            arity = predRef.getArity();
            if (moduleName != null) {
                attributes.put("se.melnenex.sicstus.core.attribute.module", moduleName);
            }
            if (functorName != null) {
                attributes.put("se.melnenex.sicstus.core.attribute.name", functorName);
            }
            // Only arities from 0 up to below Integer.MAX_VALUE are stored; createRequest reads a
            // missing arity as -1 and then leaves out mfa.
            if (arity >= 0 && arity < Integer.MAX_VALUE) {
                attributes.put("se.melnenex.sicstus.core.attribute.arity", arity);
            }
            final ITerm moduleTerm;
            final ITerm functorTerm;
            final ITerm arityTerm;
            final ITerm functorArityTerm;
            final ITerm moduleFunctorArityTerm;
            moduleTerm = (module != null ? CallableTerm.create(module) : null);
            functorTerm = CallableTerm.create(predRef.getName());
            arityTerm = IntegerTerm.create(predRef.getArity());
            functorArityTerm = CallableTerm.create(Name.SLASH, functorTerm, arityTerm);
            moduleFunctorArityTerm = (module != null ? CallableTerm.create(Name.COLON, moduleTerm, functorArityTerm) : null);
            prettyPredRefString = new Writer().writeq(moduleFunctorArityTerm != null ? moduleFunctorArityTerm : functorArityTerm);
        }

        if (uri != null) {
            attributes.put("se.melnenex.sicstus.core.attribute.uri", uri.toString());
        }

        final String fileName;
        if (uri != null) {
            fileName = uri.toString();
        } else {
            fileName = resource.getName();
        }
        final String message = (
            "Line Breakpoint: "
            + fileName
            + " [line: "
            + lineNumber
            + (prettyPredRefString != null ? " in " + prettyPredRefString : "")
            + "]"
        );

        attributes.put(IMarker.MESSAGE, PrologCore.htmlQuote(message, false).toString());

        installMarker(resource, getMarkerType(), attributes);
    }

    @Override
    protected void createRequest(PrologDebugTarget debugTarget) throws CoreException {
        final IMarker marker = getMarker();
        URI uri;
        // A stored uri attribute takes priority, otherwise the marker resource's location URI is
        // used. With neither, no request is sent and the installed id is left unchanged.
        String uriString = marker.getAttribute("se.melnenex.sicstus.core.attribute.uri", null);
        if (uriString != null) {
            uri = URI.create(uriString);
        } else {
            uri = getMarker().getResource().getLocationURI();
            if (uri != null) {
                uriString = uri.toASCIIString();
            }
        }
        if (uri == null) {
            // Nothing to install without a URI.
            return;
        }
        String fileString = getFileString();
        final int id = getPrologId();

        // Append mfa(...), if valid, to request
        String predRefString = null;
        // mfa(...) is added only when the P_QUERY_BREAKABLE_BREAKPOINTS preference is on and the
        // marker has a name and an arity >= 0. The module qualifier is added only when a module
        // attribute exists.
        boolean queryBreakableBreakpoints = PrologModelManager.getPrologModelManager().getPreferenceStore().getBoolean("P_QUERY_BREAKABLE_BREAKPOINTS");
        if (queryBreakableBreakpoints) {
            String module = marker.getAttribute("se.melnenex.sicstus.core.attribute.module", null);
            String predName = marker.getAttribute("se.melnenex.sicstus.core.attribute.name", null);
            int arity = marker.getAttribute("se.melnenex.sicstus.core.attribute.arity", -1);
            if (predName != null && arity >= 0) {
                final ITerm moduleTerm;
                final ITerm functorTerm;
                final ITerm arityTerm;
                final ITerm functorArityTerm;
                final ITerm moduleFunctorArityTerm;
                moduleTerm = (module != null ? CallableTerm.create(module) : null);
                functorTerm = CallableTerm.create(predName);
                arityTerm = IntegerTerm.create(arity);
                functorArityTerm = CallableTerm.create(Name.SLASH, functorTerm, arityTerm);
                moduleFunctorArityTerm = (module != null ? CallableTerm.create(Name.COLON, moduleTerm, functorArityTerm) : null);
                predRefString = Writer.writePortably(moduleFunctorArityTerm != null ? moduleFunctorArityTerm : functorArityTerm, false);
            }
        }
        // Quoted Prolog atoms double each single quote, so a file named it's.pl is sent as
        // file('it''s.pl'). The reply is passed to handleInstallReply together with this target.
        debugTarget.sendRequest(new Request(
            "DO "
            + "Actions=[show(silent),command(ask)],"
            + "ide_do("
            + "add_breakpoint("
            + "["
            + "line(" + getLineNumber() + ")"
            + (fileString == null ? "" : ",file('" + fileString.replace("'", "''") + "')")
            + (predRefString == null ? "" : ",mfa(" + predRefString + ")")
            + ","
            + "uri('" + uriString.replace("'", "''") + "')"
            + ","
            + "id('" + id + "')"
            + "]"
            + ", Reply),Reply,_)."
            , r -> handleInstallReply(r, debugTarget)
            ));
        // The id is recorded as soon as the request is sent, not when the reply arrives.
        // PrologBreakpointManager matches the breakpoint ids that targets report against this
        // value.
        setInstalledId(id);
    }

    @Override
    protected void clearRequest(final PrologDebugTarget debugTarget) throws CoreException {
        // -1 means not installed. After remove_breakpoint is sent the id is reset to -1, so a
        // second clear sends nothing.
        final int id = getInstalledId();

        assert Utils.happens(id != -1);
        if (id != -1) {
            debugTarget.sendRequest(new Request(
                "DO "
                + "Actions=[show(silent),command(ask)],"
                + "ide_do("
                + "remove_breakpoint("
                + "["
                + "id('" + id + "')"
                + "]"
                + ", Reply),Reply,_)."
                ));
            setInstalledId(-1);
        }
    }

    @Override
    public void handleEvent(TargetEvent event) {
        // For now we treat all breakpoint hits at line-level
        if (event.getData().startsWith("suspended breakpoint")) {
            handleHit(event);
        }
    }

    private void handleHit(TargetEvent event) {
        // The line number is the text after the last space of the event data. For example,
        // "suspended breakpoint 11" gives 11, which becomes 12 before the comparison.
        int lastSpace = event.getData().lastIndexOf(' ');
        if (lastSpace > 0) {
            String line = event.getData().substring(lastSpace+1);
            int lineNumber = Integer.parseInt(line);

            // Note: line numbers are handled from 0 but breakpoints framework uses 1.
            lineNumber++;

            try {
                if (getLineNumber() == lineNumber) {
                    // Only the breakpoint whose line equals the hit line notifies the target's
                    // thread; a CoreException from reading the line number is ignored.
                    notifyThread(event.getTarget());
                }
            } catch (CoreException e) {
                assert Utils.noop();
            }
        }
    }
}
