package se.melnenex.sicstus.editor;

import static org.junit.jupiter.api.Assertions.assertNull;

import org.eclipse.core.commands.ExecutionEvent;
import org.junit.jupiter.api.Test;

class HandlerUtilTest {

    /** Open Call Hierarchy also runs from a file selection, with no editor open. */
    @Test
    void noActiveEditorGivesNoTextEditor() {
        assertNull(HandlerUtil.getActiveTextEditor(new ExecutionEvent()));
    }
}
