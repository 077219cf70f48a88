package se.melnenex.sicstus.core.model;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import se.melnenex.sicstus.core.EmacsLocalVariables;
import se.melnenex.sicstus.core.IProblemRequestor;
import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.ISourceCharsProvider;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.PrologModelException;
import se.melnenex.sicstus.core.WarningEmacsVariable;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.Problem;
import se.melnenex.sicstus.scanner.PrologTextItem;
import se.melnenex.sicstus.scanner.Scanner;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.scanner.Token;
import se.melnenex.sicstus.utils.Utils;

public final class PrologLoadUnitModel implements ISourceCharsProvider {
    private final static String[] NO_STRINGS;
    private final static String[] iTASK_TAGS;
    private final static int[] iTASK_PRIORITIES;

    private final static boolean iTASK_TAGS_CASE_INSENSITIVE;
    private final static int iTASK_TAGS_MINIMUM_LENGTH;
    private final static Pattern iTODO_PATTERN;

    final boolean HANDLE_TEMPLATE_DECLARATION;

    private static final Map<String, String> JAVA_ENCODING_TR22_MAP;

    // Resolves the unit whose name is this unit's name with suffix inserted before the extension.
    private IPrologLoadUnitHandle resolveSibling(String suffix)
    {
        final boolean mustExist = true;
        final String uName = PrologCore.getUnitName(getUnit());
        assert Utils.expect(uName != null);
        if (uName != null)
        {
            String base = uName;
            String extension = "";
            final int extensionStart = uName.lastIndexOf('.');
            if (extensionStart >= 0)
            {
                base = uName.substring(0, extensionStart);
                extension = uName.substring(extensionStart);
            }
            return resolvePaths(new String[] {base + suffix + extension}, NO_STRINGS, mustExist);
        }
        return null;
    }

    private void afterUpdateInitialization()
    {
    }

    private void processTaskMarkers()
    { // Maybe defer this until getScanner() has been called!? Use token stream instead?
	if (!(iTASK_TAGS.length > 0)) return;

	final List<PrologModelComment> lComments = getCommentsInternal();
	Matcher matcher = null;
	for (PrologModelComment comment : lComments) {
	    for (Token token:comment.getNode().getTokens()) {
		if (token.getLength() > iTASK_TAGS_MINIMUM_LENGTH+1
		    && token.getText() != null
		    && (iTASK_TAGS_CASE_INSENSITIVE
			|| containsAny(token.getText(), iTASK_TAGS))
		    ) {
		    if (matcher != null)
			matcher.reset(token.getText());
		    else
			matcher = iTODO_PATTERN.matcher(token.getText());
		    while (matcher.find()) {
			final int groupNumber = 1;
			final String msg = matcher.group(groupNumber);
			if (msg != null && msg.length() > 0) {
			    final int priority;
			    int tmpPriority = 2;
			    for (int i=0; i<iTASK_TAGS.length; i++) {
				final String tag = iTASK_TAGS[i];
				final Pattern p = compileTaskTags(iTODO_PATTERN.flags(), new String[] {tag});
				if (p.matcher(token.getText()).matches()) {
				    tmpPriority = iTASK_PRIORITIES[i];
				    break;
				}
			    }
			    priority = tmpPriority;
			    final int groupOffset = matcher.start(groupNumber);
			    final int groupEnd = matcher.end(groupNumber);
			    final int groupLength = groupEnd-groupOffset;
			    addTaskMarker(token.getOffset()+groupOffset, groupLength, msg, priority);
			}
		    }
		}
	    }
	}
	return;
    }

    private boolean containsAny(final String target, final String[] strings)
    {
	for (String string : strings)
	    if (target.contains(string))
		return true;
	return false;
    }


    // Set of non-null PrologTextItem or Term.  Redundant information.
    private Set<Object> skippedObjects;
    private void recordSkipped(PrologTextItem item, Term term)
    {
        assert Thread.holdsLock(getBigLock());
	if (skippedObjects == null)
	    skippedObjects = new HashSet<Object>();
	if (item != null)
	    skippedObjects.add(item);
	if (term != null)
	    skippedObjects.add(term);
    }
    public boolean isSkipped(PrologTextItem item)
    {
        return isSkippedObject(item);
    }
    public boolean isSkipped(Term term)
    {
        return isSkippedObject(term);
    }
    // Precondition: isInitialized()
    //
    // This function could be split up into two functions:
    // isSkippedToken and isSkippedTerm
    private boolean isSkippedObject(Object x)
    {
        assert Utils.expect(isInitialized());
	synchronized (getBigLock())
	{
	    if (skippedObjects == null)
		return false;
	    return skippedObjects.contains(x);
	}
    }



    private volatile EmacsLocalVariables iEmacsLocalVariables;
    public EmacsLocalVariables getEmacsLocalVariables()
    {
        final EmacsLocalVariables lEmacsLocalVariables = iEmacsLocalVariables;
        if (lEmacsLocalVariables == null)
        {
            return getEmacsLocalVariablesSlowPath();
        }
        else
        {
            return lEmacsLocalVariables;
        }
    }
    private EmacsLocalVariables getEmacsLocalVariablesSlowPath()
    {
        final EmacsLocalVariables tmpEmacsLocalVariables = computeEmacsLocalVariables();
        // Can be executed concurrently.  This is ok.  The
        // write of a reference is atomic.
        iEmacsLocalVariables = tmpEmacsLocalVariables;
        return tmpEmacsLocalVariables;
    }
    private EmacsLocalVariables computeEmacsLocalVariables()
    {
    	try {
    		return EmacsLocalVariables.emacsLocalVariables(getContentsDocument(), getUnit());
    	} catch (PrologModelException cause) {
    		PluginLog.logError(cause);
    		assert Utils.unexpected();
    		return EmacsLocalVariables.emptyLocalVariables();
    	}
    }

    private static final Problem[] NO_PROBLEMS;
    protected List<Problem> earlyProblems; // Thread-safety: Guarded by BigLock

    private String validateEncodingName(final String emacsEncodingName,
						final int encodingNameStart,
						final int encodingNameEnd,
						final String eclipseCharsetName,
						final EmacsLocalVariables.EmacsLocalVariableInfo culpritInfo,
						final EmacsLocalVariables.Origin origin,
	EmacsLocalVariables emacsLocalVariables,
						final IProblemRequestor problemRequestor)
    {
	boolean warnedEncoding = false;

	Charset eclipseCharset = null;
	if (eclipseCharsetName != null)
	    if (Charset.isSupported(eclipseCharsetName))
		eclipseCharset = Charset.forName(eclipseCharsetName);

	final String preferredEmacsEncoding = EmacsLocalVariables.emacsCodingName(eclipseCharset);

	if (emacsEncodingName != null)
	    {
		final String tr22Name = EmacsLocalVariables.tr22Transform(emacsEncodingName);

		// E_ENCODING_NOT_SUPPORTED
		final String javaEncodingName = JAVA_ENCODING_TR22_MAP.get(tr22Name);
		if (!warnedEncoding
                    && javaEncodingName == null)
		    {
			reportEarlyError(new WarningEmacsHeaderCoding(IProblemRequestor.E_ENCODING_NOT_SUPPORTED,
                                                                      emacsLocalVariables,
                                                                      culpritInfo,
                                                                      origin,
                                                                      new Object[] {emacsEncodingName},
                                                                      preferredEmacsEncoding /* may be null */),
					 encodingNameStart, encodingNameEnd-encodingNameStart,
					 problemRequestor);

			warnedEncoding = true;
		    }


		// E_ENCODING_MISMATCH
		if (!warnedEncoding)
		    if (eclipseCharset != null)
			{
                            final Charset emacsCharset = javaEncodingName != null ? Charset.forName(javaEncodingName) : null;
                            if (!(eclipseCharset.equals(emacsCharset)))
				{
				    reportEarlyError(new WarningEmacsHeaderCoding(IProblemRequestor.E_ENCODING_MISMATCH,
										  emacsLocalVariables,
										  culpritInfo,
										  origin,
										  new Object[] {emacsEncodingName,
												eclipseCharsetName
										  },
										  preferredEmacsEncoding /* may be null */),
						     encodingNameStart, encodingNameEnd-encodingNameStart,
						     problemRequestor);

				    warnedEncoding = true;
				}
			}

		if (javaEncodingName != null)
		    return javaEncodingName;
	    }
	else // ("coding" variable not specified in emacs variable list)
	    {
		// E_ENCODING_NOT_DEFAULT
		if (eclipseCharset != null)
		    {
                        // XXX Pass parameter instead of constant list!
                        final String[] LATIN1_CHAR_SUB_SET_NAMES
                            = new String[] {
                            "ISO-8859-1",
                                "US-ASCII",
                            };
                        Charset found = null;
                        for (String latin1CharsubSetName : LATIN1_CHAR_SUB_SET_NAMES)
                            {
                                Charset latin1CharSubSet = Charset.forName(latin1CharsubSetName);
                                if (latin1CharSubSet.equals(eclipseCharset))
                                    {
                                        found = latin1CharSubSet;
                                        break;
                                    }
                            }
			if (!warnedEncoding
                            && found == null)
			    {
				reportEarlyError(new WarningEmacsHeaderCoding(IProblemRequestor.E_ENCODING_NOT_DEFAULT,
									      emacsLocalVariables,
                                                                              EnumSet.noneOf(WarningEmacsVariable.Option.class),
									      culpritInfo,
									      origin,
									      new Object[] {eclipseCharsetName},
									      preferredEmacsEncoding /* may be null */),
						 0, 0,
						 problemRequestor);
				warnedEncoding = true;
			    }
		    }
	    }

	return null; // (Code could be changed to return non-null if no error was signalled.)
    }

    private boolean isNewline(int codePoint)
    {
        switch(codePoint)
            {
            case '\n':
                return true;
            case '\r':
                return true;
            default:
                return false;
            }
    }

    private Scanner iScanner;
    private void setScanner(Scanner lScanner)
    {
        assert iScanner == null || lScanner == null;
        iScanner = lScanner;
    }
    private Scanner getScanner()
    {
        // XXX getScanner()==null before ready()
        return iScanner;
    }

    // This uses implicit field earlyProblems.
    public void propagateEarlyProblems(IProblemRequestor problemRequestor,
    				       IProgressMonitor pm)
    {
        final SubMonitor sm = SubMonitor.convert(pm, 80);
        if (problemRequestor != null)
        {
            problemRequestor.beginReporting();
            try
            {
                for (Problem p : getFinalizedEarlyProblems(sm.newChild(80)))
                {
                    problemRequestor.acceptProblem(p);
                }
            }
            finally
            {
                problemRequestor.endReporting();
            }
        }
    }


    public void propagateLateProblems(IProblemRequestor problemRequestor,
    				      IProgressMonitor pm)
    {
        final SubMonitor sm = SubMonitor.convert(pm, 100);
        try {
            assert !Thread.holdsLock(getBigLock());
            assert Utils.expect(isInitialized());

            if (HANDLE_TEMPLATE_DECLARATION)
            {
                handleTemplateDeclarations(sm.newChild(10));
            } else {
                sm.setWorkRemaining(90);
            }

            if (problemRequestor != null)
            {
                problemRequestor.beginReporting();
                try {
                    for (Problem p : getFinalizedLateProblems(sm.newChild(90)))
                    {
                        problemRequestor.acceptProblem(p);
                    }
                }
                finally
                {
                    problemRequestor.endReporting();
                }
            }
        } finally {
            if (pm != null)
            {
                pm.done();
            }
        }
    }


    private Problem[] getEarlyProblems()
    {
        // isInitialized() need not be true here.
        synchronized(getBigLock())
        {
            if (earlyProblems == null)
            {
                assert Utils.invariant(false);
                return NO_PROBLEMS;
            }
            else
            {
                assert Utils.invariant(earlyProblems != null);
                return earlyProblems.toArray(NO_PROBLEMS);
            }
        }
    }

    // Must not be called while holding BigLock.
    private Problem[] getLateProblems(IProgressMonitor pm)
    {
        // Precondition: isInitialized()
        assert isInitialized();
        assert !Thread.holdsLock(getBigLock());

        Problem[] tmp = getCachedLateProblems();
        assert Utils.expect(tmp == null);
        if (tmp == null)
        {
            final SubMonitor sm = SubMonitor.convert(pm, 2);
            Utils.ignore(getRootModel());
            assert Utils.invariant(getRootModel().hasResolverMap_DBG());
            final List<Problem> tmpList = collectLateProblems(sm.split(1));
            assert tmpList != null;
            tmp = tmpList.toArray(NO_PROBLEMS);
            cacheLateProblems(tmp);
        }
        assert tmp != null;
        return tmp;
    }

    private Problem[] finalizeProblems(final Problem[] p, IProgressMonitor pm)
    {
    	List<Problem> acc = new ArrayList<Problem>(p.length);
        SubMonitor sm = SubMonitor.convert(pm, p.length);
    	for (Problem q : p)
    	{
    		Problem r = q.getFinalizedProblem(this, sm.split(1));
    		if (r != null)
    			acc.add(r);
    	}
    	return acc.toArray(NO_PROBLEMS);
    }

    // Thread-safe
    private Problem[] getFinalizedEarlyProblems(IProgressMonitor pm)
    {
        return finalizeProblems(getEarlyProblems(), pm);
    }

    // Thread-safe
    private Problem[] getFinalizedLateProblems(IProgressMonitor pm)
    {
        SubMonitor sm = SubMonitor.convert(pm, 2);
        return finalizeProblems(getLateProblems(sm.split(1)), sm.split(1));
    }


    // FIXME: Cache.
    private void cacheLateProblems(Problem[] tmp)
    {
    }
    private Problem[] getCachedLateProblems()
    {
        // For now we do no caching.
        return null;
    }

}
