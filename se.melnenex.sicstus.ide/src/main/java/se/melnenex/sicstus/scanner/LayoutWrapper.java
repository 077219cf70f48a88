package se.melnenex.sicstus.scanner;

public class LayoutWrapper
{
  public static final LayoutWrapper[] EMPTY_ARRAY = new LayoutWrapper[0];

  public static final boolean SUPPRESS_AFTER_NEWLINE = true;

  private static final char CR = '\r';
  private static final char LF = '\n';

  private final String iString;
  private final boolean iSuppressAfterNewline;

  public LayoutWrapper(String str, boolean suppress)
  {
    this.iString = str;
    this.iSuppressAfterNewline = suppress;
  }

  public LayoutWrapper(String str)
  {
    // The one-argument form sets the flag to false.
    this(str, !SUPPRESS_AFTER_NEWLINE);
  }

  public String getString()
  {
    return iString;
  }

  @Override
  public String toString()
  {
    StringBuilder result = new StringBuilder();
    result.append("LayoutWrapper [");
    if (iSuppressAfterNewline) {
      result.append("SUPPRESS_AFTER_NEWLINE, ");
    }
    result.append("iString=\"");
    result.append(iString);
    result.append('"');
    result.append(']');
    return result.toString();
  }

  public boolean suppressAfterNewline()
  {
    return iSuppressAfterNewline;
  }

  public boolean isComment()
  {
    if (!isSingleLineComment() &&
        !isBracketedComment()) {
      return false;
    }
    return true;
  }

  public boolean isSingleLineComment() {
    return getString().startsWith("%");
  }
  public boolean isBracketedComment() {
    return getString().startsWith("/*");
  }

  /**
   * True if a CR or an LF appears anywhere, so "\r\n", a lone "\r" and a lone "\n" all count as a
   * line end.
   */
  public boolean hasLineEnd() {
    if (getString().indexOf(CR) >= 0 ||
        getString().indexOf(LF) >= 0) {
      return true;
    }
    return false;
  }

  /**
   * Only the two comment prefixes are tested, so any other text, even non-blank text, reports as
   * white space.
   */
  public boolean isWhiteSpace() {
    return !isComment();
  }
}
