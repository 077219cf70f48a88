package se.melnenex.sicstus.editor;

import org.eclipse.jface.text.source.Annotation;

/**
 * <p>This class just creates simple source annotations.  It is based on
 * {@link org.eclipse.jface.text.source.Annotation}.
 */

public class PCAnnotation extends Annotation {
    
    /**
     * The type is first set to ANNOTATION_TYPE and then gets the port appended. For example, port
     * "call" gives ANNOTATION_TYPE + ".call", so all port types share one prefix.
     */
    public PCAnnotation(String port) {

        // calls on to the parent constructor
        // with a type of annotation, whether it
        // is persistent, and a default message
        this(ANNOTATION_TYPE /*type*/, false/*isPersistent*/, "A test PC annotation");
        
        // set the type of this annotation, but for all our port types under one type prefix
        setType(getTypeForPort(port));
    }

    private String getTypeForPort(String port) {
        return ANNOTATION_TYPE_PREFIX + port;
    }

    protected PCAnnotation(boolean isPersistent) {
        super(isPersistent);
    }

    protected PCAnnotation(String type, boolean isPersistent, String text) {
        super(type, isPersistent, text);
    }
    
    static final String ANNOTATION_TYPE = "se.melnenex.sicstus.editor.annotationType.pc";
    static final String ANNOTATION_TYPE_PREFIX = ANNOTATION_TYPE+".";
}
