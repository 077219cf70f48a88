/*
 * Spy breakpoints on a Prolog predicate, identified by module, name and arity, are stored as
 * Eclipse marker attributes and turned into goal text for a Prolog debug target. The public
 * installMarker picks a resource for the marker and passes it to the protected installMarker. That
 * method checks the predicate, fills in the attributes and message, and calls the inherited
 * installMarker. createRequest reads the same attributes back, builds an add-breakpoint goal whose
 * form depends on the client version, records the installed id and sends the goal. clearRequest
 * sends a remove goal for that id and resets it to -1, so the two calls pair up on the installed
 * id.
 */
package se.melnenex.sicstus.core.breakpoints;

import java.net.URI;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugException;

import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.debug.core.model.PrologDebugTarget;
import se.melnenex.sicstus.debug.core.model.Request;
import se.melnenex.sicstus.debug.core.model.TargetEvent;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.utils.Utils;

public class PrologSpyBreakpoint extends PrologBreakpoint {
    /**
     * Marker type id used by the protected installMarker when it creates the marker; getMarkerType
     * exposes it within the package.
     */
    private final static String MARKER_TYPE = "se.melnenex.sicstus.core.id.markerType.spyBreakpoint";

    static String getMarkerType() {
        return MARKER_TYPE;
    }

    /**
     * Target events are ignored; this breakpoint's state changes only through createRequest and
     * clearRequest.
     */
    @Override
    public void handleEvent(final TargetEvent event) {
    }

    /**
     * Returns -1 when the marker has no arity attribute, the same sentinel that createRequest and
     * installMarker treat as invalid.
     */
    public int getArity() throws DebugException {
        return getAttribute("se.melnenex.sicstus.core.attribute.arity", -1);
    }

    public IName getName() throws DebugException {
        return getAttribute("se.melnenex.sicstus.core.attribute.name", (IName)null);
    }

    public IName getModule() throws DebugException {
        return getAttribute("se.melnenex.sicstus.core.attribute.module", (IName)null);
    }

    /**
     * Uses the load unit's file as the marker resource, or the workspace root when the unit has no
     * workspace file, so a breakpoint can still be made for such a unit. The unit's URI is passed
     * on so its location is kept as an attribute.
     */
    public void installMarker(final IPrologLoadUnitHandle unitHandle, 
                                IQualifiedFunctorReference qualifiedFunctor,
                                final int charStart, 
                                final int charLen,
                                final int lineNumber) 
                                throws DebugException
    {
        IFile unitHandleFile = null;
        URI uri = null;
        
        unitHandleFile = unitHandle.getFile();
        uri = unitHandle.getURI();
        IResource resource = unitHandleFile != null ? unitHandleFile : ResourcesPlugin.getWorkspace().getRoot();
        installMarker(resource, uri, qualifiedFunctor, charStart, charLen, lineNumber);

    }
    
    /**
     * Logs an error and creates no marker when the module or name is missing or the arity is
     * negative. Otherwise the module, name and arity go in as plain strings and an integer, and
     * are read back by createRequest.
     */
    protected void installMarker(final IResource resource, final URI uri, 
                                 IQualifiedFunctorReference qualifiedFunctor,
                                 int charStart, int charLen, int lineNumber) 
    throws DebugException
    {
        Map<String,Object> attributes = getDefaultMarkerAttributes();
        IName module = qualifiedFunctor.getModule();
        IName name = qualifiedFunctor.getName();
        int arity = qualifiedFunctor.getArity();
        String mod = module != null ? module.getString() : null;
        String funct = name != null ? name.getString() : null;
        if (mod == null || funct == null || arity < 0) {
            PluginLog.logError("module, name or arity missing/invalid");
            return;
        }
        attributes.put("se.melnenex.sicstus.core.attribute.module",mod);
        attributes.put("se.melnenex.sicstus.core.attribute.name",funct);
        attributes.put("se.melnenex.sicstus.core.attribute.arity",arity);
        // Callers pass -1 for breakpoints not tied to a file, so the line number is set only when
        // it is positive.
        if(lineNumber > 0){ // -1 for non-file breakpoint
            attributes.put(IMarker.LINE_NUMBER, lineNumber);
        }
        // CHAR_END is the exclusive end, start plus length; for example, start 120 and length 8
        // give end 128. It is skipped when start is -1.
        if(charStart >= 0){ // -1 for non-file breakpoint
            attributes.put(IMarker.CHAR_START, charStart);
            assert(charLen >= 0);
            attributes.put(IMarker.CHAR_END, charStart + charLen); 
        }
        // Stored as the URI's string form; no URI attribute is written when the unit has none.
        if (uri != null) {
            attributes.put("se.melnenex.sicstus.core.attribute.uri",uri.toString());        
        }
        
        // For module lists, name append and arity 3 the text is "Spy breakpoint: lists:append/3",
        // HTML-quoted before it becomes the marker message.
        attributes.put(IMarker.MESSAGE,
                       PrologCore.htmlQuote(("Spy breakpoint: " +
                                             (mod != null ? (mod + ":") : "") + funct + "/" + arity), 
                                            /* segment */ false).toString());
        
        installMarker(resource,getMarkerType(),attributes);
    }

    /**
     * Builds the text of a Prolog compound term, for example compound("f", "a", "b") gives "f(a,
     * b)". With no arguments only the functor is returned, so compound("x") gives "x".
     */
    private static String compound(String functor, String ... args) {
        StringBuilder sb = new StringBuilder(functor);
        String sep = "(";
        for (String arg : args) {
            sb.append(sep).append(arg);
            sep = ", ";
        }
        if (args.length > 0)
            sb.append(")");
        return sb.toString();
    }

    /**
     * Returns the text as a single-quoted Prolog atom.
     */
    private static String quoteAtom(String text) {
        // Backslashes are doubled and single quotes doubled inside the quotes, for example it's
        // becomes 'it''s'.
        return "'" + text.replace("\\", "\\\\").replace("'", "''") + "'";
    }

    /**
     * Returns without sending anything, and leaves the installed id as it was, when a marker
     * attribute is missing. Otherwise the goal carries the breakpoint's Prolog id so the debug
     * target can match later replies and removals to this breakpoint.
     */
    @Override
    protected void createRequest(final PrologDebugTarget target) throws CoreException {
        int id = getPrologId ();
        String module 
            = getAttribute("se.melnenex.sicstus.core.attribute.module", 
                           (String)null);
        String functor 
            = getAttribute("se.melnenex.sicstus.core.attribute.name", 
                           (String)null);
        int arity 
            = getAttribute("se.melnenex.sicstus.core.attribute.arity", 
                           -1);
        
        if (module == null || functor == null || arity < 0) {
            PluginLog.logError("Missing module, functor or arity for spy breakpoint marker");
            return;
        }
        String goal;
        // A client version above 1 takes the short ide_do(add_breakpoint(...)) form; older clients
        // get the whole breakpoint-adding logic inline in the goal.
        boolean o17p1Onwards = target.getClientVersion() > 1;
        if (o17p1Onwards) {
            // For module lists, functor append, arity 3 and id 7 this yields
            // ide_do(add_breakpoint([test([pred(:('lists', /('append', 3)))]),id('7')],
            // Reply),Reply,_) after the Actions prefix.
            goal = ("DO Actions=[show(silent),command(ask)],ide_do(add_breakpoint([" +
                    compound("test", 
                             "["+compound("pred",
                                          compound(":", quoteAtom(module), 
                                                   compound("/", quoteAtom(functor), "" + arity)))+"]") +
                    "," + compound("id", "'"+id+"'") + "]" +
                    ", Reply),Reply,_).");
        } else {
            // The fragments are joined with no separator into one line, so each must end with its
            // own comma or bracket and the embedded Prolog comments must be block comments. The
            // goal first removes any existing breakpoint whose condition carries the same id
            // property, then adds the new one and replies "BID <bid> '<id>' <type>".
            goal = buildString(new String[] { 
                    "DO Actions=[show(silent),command(ask)],",
                    "PredMod=("+quoteAtom(module)+"),",
                    "F=("+quoteAtom(functor)+"),",
                    "A=("+arity+"),",
                    "MFA=(PredMod:F/A)," ,
                    "Options = [id('"+id+"')"+",", //line field omitted
                    "test([pred(MFA)])],",
                    "(", 
                    "\t\t   /* need explicit module since add_breakpoint/3 is not */",
                    "\t\t   /* meta. Otherwise current_breakpoint will not find it! */",
                    "\t\t   my_module(M),",
                    "\t\t   Tests = M:Tests1,",
                    "\t\t   ( memberchk(line(Line), Options), memberchk(file(File), Options) ->",
                    "\t\t      integer(Line), Line > 0,",
                    "\t\t      atom(File),",
                    "\t\t      Tests1 = [line(File, Line)|Tests2]",
                    "\t\t   ; otherwise ->",
                    "\t\t      Tests1 = Tests2",
                    "\t\t   ),",
                    "\t\t   ( memberchk(id(Id), Options) ->",
                    "\t\t      atomic(Id),",
                    "\t\t      /* a hack for adding a property to the breakpoint */",
                    "\t\t      Tests2 = [true(_=property(id(Id)))|Tests3]",
                    "\t\t   ; otherwise ->",
                    "\t\t      Tests2 = Tests3",
                    "\t\t   ),",
                    "\t\t   ( memberchk(test(TestOption), Options) ->",
                    "             append(TestOption, Tests4, Tests3)",
                    "\t\t   ; otherwise ->",
                    "\t\t      Tests3 = Tests4",
                    "\t\t   ),",
                    "\t\t   Tests4 = [],",
                    "\t\t   ( nonvar(Id) ->",
                    "\t\t       /* Need to remove old definition, if any */",
                    "\t\t       /* There should really be at most one with id(Id) but this will cleanup if some stray breakpoint remains */",
                    "\t\t       findall(OldBID, ",
                    "\t\t               (",
                    "\t\t                 current_breakpoint(OldCondition, OldBID, _Status, _Kind, _Type), /* BT */",
                    "\t\t                 memberchk(true(_=property(id(Id))), OldCondition)",
                    "\t\t               ), OldBIDs),",
                    "\t\t       prolog:remove_breakpoints(OldBIDs, _Msgs)",
                    "\t\t   ; otherwise ->",
                    "\t\t       true",
                    "\t\t   ),",
                    "\t\t   /* prolog:add_breakpoint(Tests, BID, Msgs), */",
                    "\t\t   prolog:add_breakpoint_raw(Tests, BID, Type, Msgs, add_breakpoint(Tests, BID, Msgs), 1),",
                    "\t\t   spider_format_to_codes('BID ~d \\'~w\\' ~w', [BID, Id, Type], Reply),",
                    "\t\t   spider_log('DBG: Added IDE breakpoint ~q, reply \"~s\"~n', [add_breakpoint(Tests, BID, Msgs), Reply]),",
                    "\t\t   true",
                    ")." });
        }
        
        // The id is recorded before the request is sent, so a clearRequest that runs before the
        // reply arrives still finds an id to remove.
        setInstalledId(id);
        // The reply goes to handleInstallReply together with the target that received the goal.
        target.sendRequest(new Request(goal, r -> this.handleInstallReply(r,target)));
    }

    /**
     * The terminator follows every string, including the last; for example ("\n", {"a", "b"})
     * gives "a\nb\n".
     */
    private static String buildString(String terminator, String[] strings) {
        StringBuilder sb = new StringBuilder();
        for (String line : strings) {
            sb.append(line).append(terminator);
        }
        String add_breakpoint_string = sb.toString();
        return add_breakpoint_string;
    }

    /**
     * With an empty terminator the strings are simply concatenated.
     */
    private static String buildString(String[] strings) {
        return buildString("", strings);
    }

    @Override
    protected void clearRequest(PrologDebugTarget target) throws CoreException {
        // The -1 check makes a second clear, or a clear before any install, a no-op. For id 7 the
        // goal ends in ide_do(remove_breakpoint([id('7')], Reply),Reply,_). It is sent without a
        // reply handler, and the id is reset right after.
        int prologId = getInstalledId ();
        assert(Utils.happens(prologId != -1));
        
        if(prologId == -1){
            return;
        }
        
        String goal =
            ("DO Actions=[show(silent),command(ask)],ide_do(remove_breakpoint(["+
             compound("id", "'"+prologId+"'")+"]"+
             ", Reply),Reply,_).");
    
        target.sendRequest(new Request(goal));
        
        setInstalledId(-1);
    }
    
}
