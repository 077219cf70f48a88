package se.melnenex.sicstus.editor;

/**
 * Constants used to hook command ids to handlers in the editor.
 */
public interface IPrologEditorCommandConstants {

    /**
     * Each value must equal the command id it is hooked to, so renaming one here means renaming
     * the declared command as well.
     */
    public static final String TOGGLE_COMMENT = "se.melnenex.sicstus.editor.command.id.toggle.comment";
    public static final String ADD_BLOCK_COMMENT = "se.melnenex.sicstus.editor.command.id.add.block.comment";
    public static final String REMOVE_BLOCK_COMMENT = "se.melnenex.sicstus.editor.command.id.remove.block.comment";
    public static final String GOTO_MATCHING_BRACKET = "se.melnenex.sicstus.editor.command.id.goto.matching.bracket";

}
