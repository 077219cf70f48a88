/*
 * Finds the region of the identifier or digit run around a document offset, scanning backwards and
 * forwards from the character at that offset.
 */
package se.melnenex.sicstus.editor;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;

import se.melnenex.sicstus.utils.Utils;

public class PrologWordFinder
{

  private static final int UNKNOWN = 0;
  private static final int IDENT = 1;
  private static final int NUM = 2;


  /**
   * A letter or underscore at offset starts identifier mode and a digit starts number mode;
   * otherwise the region is just that one character. For "foo_bar(X)" at offset 4 the back scan
   * stops before index 0 and the forward scan stops at '(', giving region (0, 7).
   */
  public static IRegion findWord(IDocument document, int offset) {

    int start= -1;
    int end= -1;

    try {

      int docLength = document.getLength();
      int pos = offset;
      char c= document.getChar(pos);
      int context;

      if (is_ident_lead(c))
        context = IDENT;
      else if (is_number_lead(c))
        context = NUM;
      else
        context = UNKNOWN;
      assert pos >= 0;
      // Backwards the lead predicates are used, so the scan stops at the first character that
      // cannot start the word, or at the document start.
      while (--pos >= 0) {
        c= document.getChar(pos);
        switch (context)
          {
          case IDENT:
            if (is_ident_lead(c)) continue;
            else break;
          case NUM:
            if (is_number_lead(c)) continue;
            else break;
          default:
            break;
          }
        break;
      }
      start= pos + 1;

      pos= offset;
      assert pos < docLength;

      // Forwards the continue predicates are used, so identifiers may also take digits; the scan
      // stops at the first non-matching character or the document end.
      while (++pos < docLength) {
        c= document.getChar(pos);
        switch (context)
          {
          case IDENT:
            if (is_ident_continue(c)) continue;
            else break;
          case NUM:
            if (is_number_continue(c)) continue;
            else break;
          default:
            break;
          }
        break;
      }
      end= pos;

      if (start >= 0 && end >= start)
        return new Region(start, end - start);
      else
        {
          assert Utils.unexpected();
          assert end == -1;
          return null;
        }

    } catch (BadLocationException x) {
      // An offset equal to the document length has no character to read, so getChar throws and the
      // method returns null.
      assert Utils.expect(document != null && offset == document.getLength());
    }

    return null;
  }

  private static final boolean is_ident_lead(char c)
  {
    if
    (('a' <= c && c <= 'z') ||
        ('A' <= c && c <= 'Z') ||
        ('_' == c)) return true;
    return false;
  }


  private static final boolean is_ident_continue(char c)
  {
    if
    (is_ident_lead(c) ||
        is_decimal_digit(c)) return true;
    return false;
  }

  private static final boolean is_number_lead(char c)
  {
    return is_decimal_digit(c);
  }

  private static final boolean is_number_continue(char c)
  {
    return is_decimal_digit(c);
  }

  private static final boolean is_decimal_digit(char c)
  {
    if
    ('0' <= c && c <= '9') return true;
    return false;
  }

}
