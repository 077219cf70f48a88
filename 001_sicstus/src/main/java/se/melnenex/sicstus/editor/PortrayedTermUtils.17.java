package se.melnenex.sicstus.editor;
import java.util.List;
import java.util.Objects;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.scanner.CSTNodeSimpleCompound;
import se.melnenex.sicstus.scanner.CSTNodeTerm;
import se.melnenex.sicstus.scanner.CSTNodeTokenEnd;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.scanner.Token;
import se.melnenex.sicstus.ui.utils.RegionUtils;
import se.melnenex.sicstus.utils.Utils;

public class PortrayedTermUtils
{
    public static final class Parts<T extends ITerm>
    {
        private final IName module;
        private final T iTerm;


        /**
         * The term must not be null. The module may be null, and toString then prints "null:".
         */
        public Parts(T term, IName module)
        {
            assert term != null;
            this.iTerm = term;
            this.module = module;
        }

        public /*@ NotNull */ T getTerm()
        {
            return iTerm;
        }

        public IName getModule()
        {
            return module;
        }

        @Override
        public String toString()
        {
            return module + ":" + iTerm;
        }


        /**
         * Strips any <code>Module:Term</code> qualifications from the term.
         * The last qualifying module replaces <code>module</code>.
         *
         * @param term the possibly module-qualified term, or null
         * @param module the default module
         * @return the {@link Parts} of the term, or null if the term is null or
         *         the last qualifying module is not an atom.
         */
        public static <T extends ITerm> Parts<ITerm> getModule(ITerm term, IName module)
        {

            boolean invalidModule = false;

            // Each pass peels one Module:Term layer. Since ':' groups to the right, a:b:foo is
            // a:(b:foo) and yields module b and term foo.
            while (Term.isCompound(term, Name.COLON, 2)) {
                final ITerm moduleTerm = term.getArg(0);
                term = term.getArg(1);

                // Overwritten on every pass, so only the innermost qualifier decides validity. An
                // outer non-atom qualifier is accepted if a later one is an atom.
                invalidModule = !Term.isAtom(moduleTerm);

                // Assigned even when the qualifier is not an atom, but in that case the result is
                // null and this module is never returned.
                module = moduleTerm.getName();
            }



            final Parts<ITerm> parts;
            if (term == null) {
                parts = null;
            } else if (invalidModule) {
                parts = null;
            } else {
                parts = new Parts<>(term, module);
            }

            return parts;
        }
    }



    public enum Operatorness {
        NONE,
        INFIX,
        PREFIX,
        POSTFIX;

        /**
         * INFIX is the only value that takes arguments on both sides. NONE takes none.
         */
        public boolean takesLeftArgument() {
            return (this == INFIX || this == POSTFIX);
        }

        public boolean takesRightArgument() {
            return (this == INFIX || this == PREFIX);
        }

    }


    /**
     * Switches for legacy behaviour, read once from the combined preference store.
     */
    public static class ObscureSetting {
        /**
         * Preference P_USE_LEGACY_INDENT_LINES.
         */
        public static final boolean USE_LEGACY_INDENT_LINES;

        /**
         * Preference P_USE_LEGACY_PORTRAY_SELECT.
         */
        public static final boolean USE_LEGACY_PORTRAY_SELECT;

        /**
         * Preference P_USE_LEGACY_OPERATOR_SPACING.
         */
        public static final boolean USE_LEGACY_OPERATOR_SPACING;

        static {
            // Read once during class initialisation, so preference changes made after the first
            // access are not seen. The plugin must already be available at that point.
            USE_LEGACY_INDENT_LINES = Plugin.getDefault().getCombinedPreferenceStore().getBoolean("P_USE_LEGACY_INDENT_LINES");
            USE_LEGACY_PORTRAY_SELECT = Plugin.getDefault().getCombinedPreferenceStore().getBoolean("P_USE_LEGACY_PORTRAY_SELECT");
            USE_LEGACY_OPERATOR_SPACING = Plugin.getDefault().getCombinedPreferenceStore().getBoolean("P_USE_LEGACY_OPERATOR_SPACING");
        }
    }


    static final class NeckInfo
    {
        final int         iNeckLine;
        final IRegion       iExtendedBodyRegion;
        final CSTNodeSimpleCompound iNeckTerm;
        final boolean     iIsHeadBody;

        private NeckInfo(int neckLine, IRegion extendedBody, CSTNodeSimpleCompound lastClauseTerm, boolean isHeadBody)
        {
            iNeckLine = neckLine;
            iExtendedBodyRegion = extendedBody;
            iNeckTerm = lastClauseTerm;
            iIsHeadBody  = isHeadBody;
        }

        public static NeckInfo create(int neckLine,
                                      CSTNodeTerm bodyTerm,
                                      CSTNodeSimpleCompound neckTerm,
                                      boolean isHeadBody)
        {
            final IRegion bodyRegion = bodyTerm.getRegion();
            final IRegion fullRegion = neckTerm.getRegion();
            final IRegion termRegion = neckTerm.getTermRegion();
            final IRegion extendedBodyRegion;

            // When the neck term's full region matches its term region, there is no trailing end
            // token to cover, so the body region is used as it is.
            if (RegionUtils.equal(fullRegion, termRegion)) {
                extendedBodyRegion = bodyRegion;
            } else {
                final int extendedOffset = bodyRegion.getOffset();
                final int fullEnd = RegionUtils.exclusiveEnd(fullRegion);
                final CSTNodeTokenEnd endNode = neckTerm.getEndNode();
                final int fullStopOffset = fullEnd - 1;
                assert Utils.invariant(endNode != null);
                assert Utils.invariant(fullStopOffset == endNode.getOffset());
                assert Utils.invariant(fullStopOffset > extendedOffset);
                // The extended region runs from the body start through the full stop, inclusive.
                // For a body at offset 10 and a full region ending at exclusive offset 25, the
                // stop is at 24 and the length is 1 + 24 - 10 = 15.
                final int extendedLength = 1 + fullStopOffset - extendedOffset;
                extendedBodyRegion = new Region(extendedOffset, extendedLength);
            }

            return new NeckInfo(neckLine, extendedBodyRegion, neckTerm, isHeadBody);
        }

        @Override
        public String toString()
        {
            return "NeckInfo [iNeckLine=" + iNeckLine + ", iBodyRegion=" + iExtendedBodyRegion + ", iNeckTerm=" + iNeckTerm + ", iIsHeadBody=" + iIsHeadBody + "]";
        }
    }



    /**
     * A string together with an optional limit region within it. The parts
     * of the string before and after the limit region are protected.
     */
    static final class LimitedString
    {
        /*@ NotNull */ public final String  iString;
        /*@ Nullable */ public final IRegion iLimitRegion;

        @SuppressWarnings("nls")
        @Override
        public String toString()
        {
            return "LimitedString [iString=" + iString + ", iLimitRegion=" + iLimitRegion + "]";
        }

        @Override
        public int hashCode()
        {
            // Hashes the same two fields that equals compares, so equal instances hash alike.
            return Objects.hash(iLimitRegion, iString);
        }

        @SuppressWarnings("nls")
        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            LimitedString other = (LimitedString)obj;
            if (Objects.equals(iLimitRegion, other.iLimitRegion) &&
                Objects.equals(iString, other.iString))
                return true;
            return false;
        }


        private LimitedString(/*@ NotNull */ String string, /*@ Nullable */ IRegion limitRegion)
        {
            iString = string;
            iLimitRegion = limitRegion;
        }

        public LimitedString create(final /*@ NotNull */ String string)
        {
            // An equal string returns this same instance, so callers can detect "no change" by
            // identity.
            if (iString.equals(string)) {
                return this;
            } else {
                // Keeps the protected prefix and suffix lengths and lets the limit region absorb
                // the change in length. For "abcXYZdef" with limit (3,3), a new length of 11 gives
                // limit (3,5).
                IRegion lr = adjustLimitRegion(this, string.length());
                if (lr != null && iLimitRegion != null) {
                    /* Checks that the protected prefix and suffix are unchanged. */
                    @SuppressWarnings("unused")
                    int
                        lrProtectedPrefixLength = lr.getOffset(),
                        lrProtectedSuffixLength = string.length() - RegionUtils.exclusiveEnd(lr);
                    assert Utils.invariant(lrProtectedPrefixLength>=0);
                    assert Utils.invariant(lrProtectedSuffixLength>=0);
                    assert Utils.invariant(lrProtectedPrefixLength + lrProtectedSuffixLength <= string.length());
                    assert Utils.invariant(lr.getOffset() >= 0 && lr.getLength() >= 0);
                    @SuppressWarnings("unused")
                    int
                        protectedPrefixLength = iLimitRegion.getOffset(),
                        protectedSuffixLength = iString.length() - RegionUtils.exclusiveEnd(iLimitRegion);
                    assert Utils.invariant(protectedPrefixLength >= 0);
                    assert Utils.invariant(protectedSuffixLength >= 0);
                    assert Utils.invariant(protectedPrefixLength + protectedSuffixLength <= iString.length());
                    // The new region must leave exactly as much protected text before and after it
                    // as the old one did.
                    assert Utils.invariant(lrProtectedPrefixLength == protectedPrefixLength);
                    assert Utils.invariant(lrProtectedSuffixLength == protectedSuffixLength);

                    assert Utils.invariant(protectedPrefixLength < iString.length());
                    assert Utils.invariant(protectedPrefixLength < string.length());
                    // The protected prefix and suffix text themselves must be identical in both
                    // strings, not just equal in length.
                    assert Utils.invariant(
                        Objects.equals(iString.substring(0, protectedPrefixLength)
                                      ,string.substring(0, protectedPrefixLength)));

                    assert Utils.invariant(protectedSuffixLength < iString.length());
                    assert Utils.invariant(protectedSuffixLength < string.length());
                    assert Utils.invariant(
                        Objects.equals(iString.substring(iString.length() - protectedSuffixLength)
                                      ,string.substring(string.length() - protectedSuffixLength)));
                }
                return create(string, lr);
            }
        }

        public static LimitedString create(final /*@ NotNull */ String string, final /*@ Nullable */ IRegion limitRegion) {

            return new LimitedString(
                Objects.requireNonNull(string),
                limitRegion);

        }

        private static IRegion adjustLimitRegion(LimitedString ls, int newLength) {
            final int oldLength = ls.iString.length();
            final IRegion oldLimitRegion = ls.iLimitRegion;
            // Without a limit region nothing is protected, and the new string also gets none.
            if (oldLimitRegion == null) {
                return null;
            } else {
                // Offsets are clamped at zero, so a region starting before the string or ending
                // after it protects nothing on that side.
                int
                protectedPrefixLength = Math.max(0, oldLimitRegion.getOffset()),
                protectedSuffixLenght = Math.max(0, oldLength - RegionUtils.exclusiveEnd(oldLimitRegion));

                return new Region(protectedPrefixLength, newLength - (protectedPrefixLength+protectedSuffixLenght));
            }
        }
    }



    private static class DocState
    {
        private final List<Token> iTokens;
        private int iCurrentTokenIndex;
        private int iLastPlDocStart;
        private int iLastPlDoc;

        public DocState(List<Token> tokens) {
            iTokens = tokens;
            // -1 marks an index that has not been set yet.
            iCurrentTokenIndex = -1;
            iLastPlDocStart = -1;
            iLastPlDoc = -1;
        }

        /**
         * Moves the cursor in place and returns the same object, so calls can be chained.
         */
        public DocState at(int tokenIndex) {
            iCurrentTokenIndex = tokenIndex;
            return this;
        }
    }

    private static class BlankLineStretch {
        final int iFirstTokenIndex;
        final int iTokenCount;
        final List<BlankLine> iBlankLines;

        BlankLineStretch(final int firstTokenIndex, final int tokenCount, final List<BlankLine> blankLines) {
            // A stretch always spans at least one token and holds at least one blank line.
            assert Utils.invariant(firstTokenIndex >= 0
                                   && tokenCount > 0
                                   && blankLines != null
                                   && !blankLines.isEmpty()
                                  );
            iFirstTokenIndex = firstTokenIndex;
            iTokenCount = tokenCount;
            iBlankLines = blankLines;
        }

        @SuppressWarnings("nls")
        @Override
        public String toString()
        {
            return "BlankLineStretch [iFirstTokenIndex=" + iFirstTokenIndex + ", iTokenCount=" + iTokenCount + ", iBlankLines=" + iBlankLines + "]";
        }

    }

    private static class BlankLine {
        final int iIndex;
        final int iLength;
        final List<Token> iTokens;
        final boolean iProtected;

        /**
         * The flag is passed as "unprotected" and stored inverted in iProtected. The length is
         * fixed to the token count at construction.
         */
        public BlankLine(int k, List<Token> tokens, boolean unprotected) {
            assert Utils.invariant(k >= 0);
            assert Utils.invariant(!tokens.isEmpty());
            iIndex = k;
            iLength = tokens.size();
            iTokens = tokens;
            iProtected = !unprotected;
        }

        @SuppressWarnings("nls")
        @Override
        public String toString()
        {
            return "BlankLine [iIndex=" + iIndex + ", iLength=" + iLength + ", iTokens=" + iTokens + ", iProtected=" + iProtected + "]";
        }


    }

}
