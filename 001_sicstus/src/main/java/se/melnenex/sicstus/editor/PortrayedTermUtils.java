package se.melnenex.sicstus.editor;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.IVariableTerm;
import se.melnenex.sicstus.core.TermUtils;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.LayoutWrapper;
import se.melnenex.sicstus.scanner.PrologTextItem;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

public class PortrayedTermUtils {

    private static final String   LIBDOC_PREFIX                   = "%@";

    private static final boolean  OUTPUT_FULL_STOP           = true;

    private static final boolean  INCLUDE_RECOVERED          = true;

    private static final boolean  IS_HEAD_BODY               = true;

    private static final boolean  IMPLICIT_EOL               = true;

    private static final boolean  INDENT_ONLY                = true;

    private static final boolean  AT_BOL                     = true;

    private static final LayoutWrapper[] EMPTY_LAYOUT_WRAPPER_ARRAY = new LayoutWrapper[0];

    private static final char CR      = '\r';

    private static final char LF      = '\n';

    private static final String LF_STRING   = "\n";

    private static final String CRLF_STRING = "\r\n";

    private static final String CR_STRING   = "\r";

    private static final char SPACE   = ' ';

    private static final String SPACE_STRING = " ";

    private static final char TAB     = '\t';

    private static final char FF      = '\f';

    private static final boolean USE_PART_EOL_LAYOUTS = false;

    public static final boolean USE_LARGEST_GOAL_COLUMN = true;

    private static final boolean PRESERVE_EOL = true;

    private static final boolean PRESERVE_LEADING_EOL = true;

    private static final boolean PRESERVE_INNER_EOL = true;

    private static final boolean RECORD_REFERENCES = true;

    public static final boolean INCLUDE_VARIABLES = true;

    public static final boolean INCLUDE_ARITHMETICS = true;

    public static boolean USE_LEGACY_INDENT_LINES_OVERRIDE = false;

    /**
     * Parses the template with the given syntax and replaces each named variable that has an entry
     * in bindings with its bound term. Returns the parsed term, the substituted term and the
     * portray infos, or null if parsing or portray-info lookup fails. bindings must not be null.
     */
    public static PortrayedTermInfo portrayTemplate(String template, PortraySyntax syntax,
                                                    Map<IName,ITerm> bindings) {
        PrologTextItem readItem = RewriteTermUtils.parse(template, syntax);
        assert Utils.expect(readItem != null);
        Map<ITerm,ITerm> replacements  = new HashMap<ITerm,ITerm>();
        Map<ITerm,ITerm> rebuiltTerms  = new HashMap<ITerm,ITerm>();
        Term t;
        PortrayInfos portrayInfos;
        if(readItem != null &&
           (t = readItem.getTerm(false)) != null &&
           (portrayInfos = getPortrayInfos(readItem)) != null) {
            Map<ITerm, ITerm> substitutions = new HashMap<ITerm, ITerm>();
            // don't substitute same term more than once!
            Set<ITerm> seen = new HashSet<ITerm>();
            for(IVariableTerm v: Term.namedVariables(t)) {
                ITerm value = bindings.get(v.getName());
                // A variable with no binding is left in place in the result.
                if(value != null) {
                    final ITerm r;
                    // Only the first variable bound to a given value gets that value itself; later
                    // ones get a deep copy, so no term object sits at two places in the result.
                    // The order of namedVariables decides which variable gets the original.
                    if(seen.add(value))   r = value;
                    else                  r = TermUtils.deepCopyITerm(value);
                    substitutions.put(v, r);
                }
            }
            ITerm newTerm = RefactoringCommandUtil.substitute(t, portrayInfos,
                    substitutions,
                    replacements,
                    rebuiltTerms);
            assert Utils.invariant(newTerm != null);
            return new PortrayedTermInfo(t, newTerm, portrayInfos);
        } else {
            // Assertions may be disabled, so callers still have to handle the null return.
            assert Utils.unexpected();
            return null;
        }
    }
}
