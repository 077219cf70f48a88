/*
 * Editor annotation that reports how often a piece of code was reached in a coverage run. The
 * constructor derives both the annotation subtype and the hover text from the count and the
 * non-determinism flag. A positive count gives a covered or nondet type, zero gives uncovered, and
 * a negative count gives null for both.
 */
package se.melnenex.sicstus.editor;

import org.eclipse.jface.text.source.Annotation;

import se.melnenex.sicstus.utils.Utils;

public class CoverageAnnotation extends Annotation {

    /**
     * Represents an annotation type for coverage information.
     */
    static final String ANNOTATION_TYPE = "se.melnenex.sicstus.editor.annotationType.coverage.info";
    /**
     * Full types are built as this prefix plus one of the subtype names below.
     */
    static final String ANNOTATION_TYPE_PREFIX = ANNOTATION_TYPE + ".";

    private final static String NON_DET_COVERED_SUB_TYPE = "nondet";
    private final static String COVERED_SUB_TYPE = "covered";
    private final static String UNCOVERED_SUB_TYPE = "uncovered";


    /**
     * Create a new annotation for the given coverage count.
     *
     * @param count The number of times the code was reached.
     * @param nonDet Whether some of the executions were non-deterministic.
     */
    public CoverageAnnotation (long count, boolean nonDet) {
      // Type and text are computed before the private constructor runs; for example, count 3 with
      // nonDet gives the nondet type and "Reached 3 times (some non-det)".
      this(typeFor(count, nonDet), count, nonDet, textFor(count, nonDet));
    }

    private CoverageAnnotation(String type, long count, boolean nonDet, String text) {
      // Marked non-persistent; count and nonDet are not stored on the annotation.
      super(type, /*isPersistent=*/false, text);
    }

    private static String textFor(long count, boolean nonDet) {
      String text;
      // A count of zero reads "Not reached", and a negative count yields no text.
      if (count > 0) {
        if (nonDet) {
          text = (  "Reached " + Long.toString(count)
                    + " times"
                    + " (some non-det)");
        } else {
          text = (  "Reached " + Long.toString(count)
                    + " times");
        }
      } else if (count == 0) {
        text = "Not reached";
      } else {
        Utils.noop();
        text = null;
      }
      return text;
    }

    private static String typeFor(long count, boolean nonDet) {
      // Uses the same three-way split on count as textFor, so the type and the text always
      // describe the same case.
      if (count > 0) {
        if (nonDet) {
          return ANNOTATION_TYPE_PREFIX + NON_DET_COVERED_SUB_TYPE;
        } else {
          return ANNOTATION_TYPE_PREFIX + COVERED_SUB_TYPE;
        }
      } else if (count == 0) {
        {
          return ANNOTATION_TYPE_PREFIX + UNCOVERED_SUB_TYPE;
        }
      } else {
        Utils.noop();
        return null;
      }
    }
}
