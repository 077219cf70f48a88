package se.melnenex.sicstus.editor;

import org.eclipse.ui.editors.text.TextSourceViewerConfiguration;

public class PrologSourceViewerConfiguration extends TextSourceViewerConfiguration {
    public static class PrologAssistContext {}
}
