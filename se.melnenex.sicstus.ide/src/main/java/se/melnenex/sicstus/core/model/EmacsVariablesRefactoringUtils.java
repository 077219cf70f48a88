/*
 * Builds an Emacs "-*- ... -*-" mode line from a fixed template and wraps it in a refactoring that
 * inserts it at the top of a Prolog document. computeEmacsLineRefactoring turns the indenter's
 * Emacs variables into strings with emacsValueString and adds defaults for mode and coding. It
 * then passes the map to the map overload of fillInEmacsLocalVariablesTemplate, which unpacks the
 * known keys into the positional overload. That overload fills each placeholder in turn through
 * insertModeLineLocalVariable, then strips any placeholder left over.
 */
package se.melnenex.sicstus.core.model;

import com.github.krukow.clj_ds.PersistentMap;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Region;

import se.melnenex.sicstus.core.EmacsLocalVariables;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.ReplaceTextRefactoring;
import se.melnenex.sicstus.editor.PrologIndenter;
import se.melnenex.sicstus.utils.Utils;

public class EmacsVariablesRefactoringUtils {
  
  public static final String EMACS_MODE_LINE_TEMPLATE =
      "-*-@EMACS_MODE@@EMACS_CODING@@EMACS_INDENT_TABS_MODE@@EMACS_INDENT_WIDTH@@HELLO@@EMACS_PAREN_INDENT@@EMACS_TAB_WIDTH@ -*-";
  
  public static final Pattern EMACS_CODING_PATTERN = Pattern.compile(Pattern.quote("@EMACS_CODING@"));
  private static final Pattern EMACS_MODE_PATTERN  = Pattern.compile(Pattern.quote("@EMACS_MODE@"));
  private static final Pattern EMACS_INDENT_TABS_MODE = Pattern.compile(Pattern.quote("@EMACS_INDENT_TABS_MODE@"));
  private static final Pattern EMACS_TAB_WIDTH        = Pattern.compile(Pattern.quote("@EMACS_TAB_WIDTH@"));
  private static final Pattern EMACS_INDENT_WIDTH     = Pattern.compile(Pattern.quote("@EMACS_INDENT_WIDTH@"));
  private static final Pattern EMACS_PAREN_INDENT     = Pattern.compile(Pattern.quote("@EMACS_PAREN_INDENT@"));
  private static final Pattern EMACS_COMMENT_COLUMN = Pattern.compile(Pattern.quote("@EMACS_COLUMN@"));
  // Matches any placeholder left over after filling in the template
  private static final Pattern EMACS_ANY = Pattern.compile(Pattern.quote("@")+"[^@]+"+Pattern.quote("@"));

  /**
   * Replaces every match of the placeholder with " name:value;", or with nothing when the value is
   * null, so an unset variable leaves no trace; for example name N and value "4" give " N:4;".
   */
  private static String insertModeLineLocalVariable(String content, Pattern pattern,
      String variableName,
      String variableValue) {
    assert Utils.invariant(content!=null);
    assert Utils.invariant(pattern!=null);
    assert Utils.invariant(variableName!=null);
    Matcher m = pattern.matcher(content);
    // quoteReplacement keeps any '$' or '\' in the value literal, since replaceAll would otherwise
    // read them as group references.
    if (variableValue!=null) {
      content = m.replaceAll(Matcher.quoteReplacement( 
          " " + variableName+":"+variableValue+";"  ));
    } else {
      content = m.replaceAll(Matcher.quoteReplacement("" ));      
    }
    return content;
  }

  /**
   * Reads only the keys "coding", "mode", "indent-tabs-mode", "prolog-indent-width",
   * "prolog-paren-indent" and "tab-width". Other keys are ignored, and a missing key yields null,
   * which drops that placeholder.
   */
  public static String fillInEmacsLocalVariablesTemplate(String content, Map<String, String> bindings) {
    return fillInEmacsLocalVariablesTemplate(
        bindings.get("coding"), 
        bindings.get("mode"), 
        bindings.get("indent-tabs-mode"), 
        bindings.get("prolog-indent-width"), 
        bindings.get("prolog-paren-indent"), 
        bindings.get("tab-width"), 
        content);
  }

  public static String fillInEmacsLocalVariablesTemplate(String emacsCharset, String emacsMode,
      String indentTabsMode, String indentWidth, String parenIndent, String tabWidth,
      String content) {
    // Locale.ROOT keeps the lowercasing independent of the default locale, where for example a
    // Turkish locale maps 'I' to a dotless i.
    String canonicalCharsetName = emacsCharset == null ? null : emacsCharset.toLowerCase(Locale.ROOT);
    content = insertModeLineLocalVariable(content,
        EMACS_CODING_PATTERN,
        EmacsLocalVariables.prettyVarName("coding"), 
        canonicalCharsetName);
    content = insertModeLineLocalVariable(content,
        EMACS_MODE_PATTERN,
        EmacsLocalVariables.prettyVarName("mode"), 
        emacsMode);
    content = insertModeLineLocalVariable(content,
        EMACS_INDENT_WIDTH,
        EmacsLocalVariables.prettyVarName("prolog-indent-width"), 
        indentWidth);
    content = insertModeLineLocalVariable(content,
        EMACS_PAREN_INDENT,
        EmacsLocalVariables.prettyVarName("prolog-paren-indent"), 
        parenIndent);
    content = insertModeLineLocalVariable(content,
        EMACS_COMMENT_COLUMN,
        EmacsLocalVariables.prettyVarName("comment-column"), 
        parenIndent);
    content = insertModeLineLocalVariable(content,
        EMACS_INDENT_TABS_MODE,
        EmacsLocalVariables.prettyVarName("indent-tabs-mode"), 
        indentTabsMode);
    content = insertModeLineLocalVariable(content,
        EMACS_TAB_WIDTH,
        EmacsLocalVariables.prettyVarName("tab-width"), 
        tabWidth);
    // Runs after all values are inserted, so it removes unbound placeholders and also any "@...@"
    // text a value brought in. If every value is null the result is "-*- -*-".
    content = EMACS_ANY.matcher(content).replaceAll("");
    return content;
  }

  /**
   * Booleans become the Emacs values "t" or "nil", and every other value uses toString, so a null
   * value throws NullPointerException.
   */
  public static String emacsValueString(Object value) {
    return
        value instanceof Boolean ? ((Boolean)value).booleanValue()? "t":"nil" : value.toString();
  }
 
  /**
   * Computes a refactoring that inserts an Emacs mode line at the start of the document,
   * filled in from the indenter's Emacs variables, the mode and the coding.
   */
  public static ReplaceTextRefactoring
      computeEmacsLineRefactoring(String coding, PrologLoadUnitModel model, IDocument document) {
    EmacsLocalVariables emacsLocalVariables = model.getEmacsLocalVariables();
    assert Utils.ignore(emacsLocalVariables);
    PersistentMap<String, EmacsLocalVariables.EmacsLocalVariableInfo> localVariables = emacsLocalVariables.getLocalVariables();
    assert Utils.ignore(localVariables);
    String lineDelimiter = PrologCore.getDefaultLineDelimiter(model, document, null);
    PrologIndenter indenter = new PrologIndenter(document, model);
    Map<String, Object> indenterVariables = indenter.getEmacsVariables();
    Map<String, String> variables = new HashMap<>();
    for (Map.Entry<String, Object> e : indenterVariables.entrySet()) {
      Object value = e.getValue();
      assert Utils.invariant(value != null);
      variables.put(e.getKey(), emacsValueString(value));
    }
    // putIfAbsent lets the indenter's own values win; "mode" and "coding" are only filled in when
    // the indenter supplied none.
    variables.putIfAbsent("mode", "Prolog");
    String emacsCoding = EmacsLocalVariables.emacsCodingName(coding); 
    assert coding==null || emacsCoding!=null || Utils.tellme();
    // A coding with no Emacs name yields null; then no coding entry is added and the coding
    // placeholder is dropped from the line.
    if (emacsCoding!=null) {
      variables.putIfAbsent("coding", emacsCoding);
    }

    String emacsLine = EmacsVariablesRefactoringUtils.fillInEmacsLocalVariablesTemplate
      (EMACS_MODE_LINE_TEMPLATE, variables);

    // Offset 0 with length 0 makes this a pure insertion before the first character; no existing
    // text is replaced.
    int insertOffset = 0;
    int length = 0;
    // Wrapping the line in a block comment and ending it with the document's line delimiter makes
    // it a separate first line that Prolog reads as a comment.
    String insertString =
        "/* "+emacsLine+" */"+lineDelimiter;

    ReplaceTextRefactoring refactoring =
        new ReplaceTextRefactoring(emacsLine, new Region(insertOffset, length), insertString,
            model, document);
      
    return refactoring;
  }
  
}
