/*
 * Defines the base for reportable Prolog problem kinds. Each instance registers itself, and its
 * name plus "_SEVERITY" as a preference key, in IProblemRequestor's shared registries as it is
 * constructed. It keeps a MessageFormat template that it formats into HTML-quoted text. Subclasses
 * override isError, isWarning or isTask to choose the default severity, and getErrorType to change
 * which kind the created Problems carry.
 */
package se.melnenex.sicstus.core;

import java.text.Format;
import java.text.MessageFormat;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.editor.PrologSourceViewerConfiguration;
import se.melnenex.sicstus.scanner.Problem;
import se.melnenex.sicstus.utils.Utils;

public abstract class AbstractError implements se.melnenex.sicstus.core.IError
{
    private static final String PREFERENCE_SEVERITY_KEY_SUFFIX = "_SEVERITY";

    private final String name;
    private final String iSeverityPreferenceKey;
    private final String message;
    private final String description;

    
    /**
     * Registration is a side effect of construction, so building an instance always adds it to
     * REGISTERED_ERRORS and adds its severity key to the indexing-affecting keys.
     */
    AbstractError(String iName, String iDescription, String iMessage)
    {
        assert iName!=null;
        assert iDescription!=null;
        assert iMessage!=null;
        this.name = iName;
        this.iSeverityPreferenceKey = iName+PREFERENCE_SEVERITY_KEY_SUFFIX;
        this.description = iDescription;
        // Ensures a trailing period, so "Bad argument" becomes "Bad argument." while "Done." is
        // kept as is.
        if (!iMessage.endsWith(".")) iMessage+=".";
        this.message = iMessage;
        IProblemRequestor.REGISTERED_ERRORS.add(this);
        registerIndexingAffectingPreferenceKey(this.iSeverityPreferenceKey);
    }
    
    /**
     * Returns its argument, so a caller can register a key and assign it in one expression.
     */
    public static String registerIndexingAffectingPreferenceKey(String key)
    {
        assert key!=null;
        IProblemRequestor.REGISTERED_INDEXING_AFFECTING_PREFERENCE_KEYS.add(key);
        return key;
    }
    
    AbstractError(String iName, String iMessage)
    {
        // The description is derived before the constructor adds the period, so it has only the
        // template's own punctuation.
        this(iName, descriptionFromMessage(iMessage), iMessage);
    }
    
    private static String descriptionFromMessage(String iMessage)
    {
        // Removes each placeholder with its leading spaces and optional parentheses: "Unknown
        // predicate ({0})." becomes "Unknown predicate.".
        String d = iMessage.replaceAll(" *\\(?\\{[0-9]+\\}\\)?", "");
        if (d.equals(iMessage)) return iMessage;
        return d;
    }
  
    @Override
    public String toString()
    {
        return getName();
    }

    public boolean isError()
    {
        return false;
    }

    public boolean isWarning()
    {
        return false;
    }

    public boolean isTask() 
    {
        return false;
    }
    
    /**
     * Get the error message from the underlying {@link MessageFormat} string,
     * so that {0}, {1}, etc are substituted for the values from args.  This
     * is used to pass along additional data to the IDE about syntax errors
     * and problems.
     *  
     * @param args error arguments
     * @return the formatted, HTML-quoted message
     */
    public String getMessage(Object[] args)
    {
        // Callers must supply at least as many arguments as the template has format elements.
        assert Utils.expect(getNumberOfMessageArguments()<=args.length);
        // Formats first and quotes after, so the argument values are HTML-quoted along with the
        // template text.
        return PrologCore.htmlQuote(MessageFormat.format(message, args), false).toString();
    }
    
    public String getMessage()
    {
        return getMessage(IProblemRequestor.EMPTY_FORMAT_ARGS);
    }
    
    /**
     * Get the number of arguments used by this message. 
     * @return the number of format elements in the message
     */
    public int getNumberOfMessageArguments()
    {
        MessageFormat mf = new MessageFormat(message);
        // getFormats yields one entry per format element, so "{0} and {0}" counts as two.
        Format[] formats = mf.getFormats();
        return formats.length;
    }
    
    @Override
    public String getSeverityPreferenceKey()
    {
        return iSeverityPreferenceKey;
    }
    
    @Override
    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }
    
    
    
    @Override
    public Severity getDefaultSeverity()
    {
        // The checks run in order, so a kind that answers true to both isError and isWarning gets
        // ERROR, and one that answers none of them gets IGNORE.
        if (isError())
            return Severity.ERROR;
        else if (isWarning())
            return Severity.WARNING;
        else if (isTask())
            return Severity.INFO;
        else
            return Severity.IGNORE;
    }
    
    public boolean isDeferredSeverity()
    {
        return false;
    }
    
    public Problem createProblem(PrologLoadUnitModel model, int offset, int length)
    {
        // Passes getErrorType() so that a subclass can report its problems under another kind.
        return createProblem(getErrorType(), model, offset, length);
    }
    
    public Problem createProblem(IError errorType, PrologLoadUnitModel model, int offset, int length)
    {
        Problem problem = new Problem(errorType, offset, length);
        return problem;
    }
    
    protected IError getErrorType()
    {
        return this;
    }
    
    public boolean isQuickFixable()
    {
        return false;
    }

    public ICompletionProposal[] collectProposals(PrologSourceViewerConfiguration.PrologAssistContext prologAssistContext)
    {
        return NO_PROPOSALS;
    }
    
}
