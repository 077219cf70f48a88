/*
 * Checks how EmacsLocalVariables reads Emacs file variables from a document: the -*- property
 * line, the Local Variables list and which of the two wins, signed integer values, and the mapping
 * of coding names to Emacs names. Each variable found carries its value, its origin and the
 * offsets of its value in the text.
 */
package se.melnenex.sicstus.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.eclipse.jface.text.Document;
import org.junit.jupiter.api.Test;

class EmacsLocalVariablesTest {

    /**
     * Parses the whole text as a JFace Document, and every test here passes null as the second
     * argument.
     */
    private static EmacsLocalVariables parse(String text) {
        return EmacsLocalVariables.emacsLocalVariables(new Document(text), null);
    }

    @Test
    void propertyLineGivesVariablesWithTheirPlaces() {
        String text = "/* -*- Mode: Prolog; coding:utf-8 -*- */\nfoo.\n";
        EmacsLocalVariables vars = parse(text);
        EmacsLocalVariables.EmacsLocalVariableInfo coding = vars.get("coding");
        assertEquals("utf-8", coding.getVariableValue());
        assertEquals(EmacsLocalVariables.Origin.PROP_LIST, coding.getOrigin());
        // The offsets are document offsets, so taking the substring from start to exclusive end
        // gives back exactly the value.
        assertEquals("utf-8", text.substring(coding.getVariableValueStart(), coding.getVariableValueExlusiveEnd()));
        assertEquals("Prolog", vars.get("mode").getVariableValue());
        EmacsLocalVariables.OriginInfo header = vars.getOriginInfo(EmacsLocalVariables.Origin.PROP_LIST);
        // The PROP_LIST region covers the -*- markers and the text between them, but not the
        // comment signs around them.
        assertEquals("-*- Mode: Prolog; coding:utf-8 -*-", text.substring(header.getOffset(), header.getOffset() + header.getLength()));
    }

    @Test
    void headerAfterShebangAndModeOnlyForm() {
        // The header on the line after a shebang is still found, and a bare word between the
        // markers is read as the mode.
        EmacsLocalVariables vars = parse("#!/usr/bin/sicstus\n% -*- prolog -*-\n");
        assertEquals("prolog", vars.get("mode").getVariableValue());
        // A header that comes after a line of code gives no property-line origin at all.
        assertFalse(parse("foo.\n% -*- coding: utf-8 -*-\n").hasOrigin(EmacsLocalVariables.Origin.PROP_LIST));
    }

    @Test
    void localVariablesListOverridesPropertyLine() {
        String text = "% -*- tab-width: 8 -*-\nfoo.\n% Local Variables:\n% tab-width: 4\n% End:\n";
        EmacsLocalVariables vars = parse(text);
        EmacsLocalVariables.EmacsLocalVariableInfo tabWidth = vars.get("tab-width");
        // The list's 4 wins over the 8 on the property line, and the origin shows which of the two
        // it came from.
        assertEquals(4, tabWidth.getIntValue(-1));
        assertEquals(EmacsLocalVariables.Origin.VAR_LIST, tabWidth.getOrigin());
        EmacsLocalVariables.OriginInfo list = vars.getOriginInfo(EmacsLocalVariables.Origin.VAR_LIST);
        // The VAR_LIST region runs from the start of the Local Variables line through the newline
        // after End:.
        assertEquals("% Local Variables:\n% tab-width: 4\n% End:\n", text.substring(list.getOffset(), list.getOffset() + list.getLength()));
        // A list without End: is no list
        assertNull(parse("% Local Variables:\n% tab-width: 4\n").get("tab-width"));
    }

    @Test
    void signedNumberValueIsAnInteger() {
        // Both +4 and -1 read as integers, while a lone - stays a plain string value.
        EmacsLocalVariables vars = parse("% -*- fill-column: -1; tab-width: +4; comment-start: - -*-\n");
        assertEquals(-1, vars.get("fill-column").getIntValue(0));
        assertEquals(4, vars.get("tab-width").getIntValue(0));
        assertEquals("-", vars.get("comment-start").getVariableValue());
    }

    @Test
    void codingNamesFollowTr22Matching() {
        // As asserted, the transform lowercases the name and drops the underscore and the leading
        // zeros, so UTF_008 becomes utf8.
        assertEquals("utf8", EmacsLocalVariables.tr22Transform("UTF_008"));
        // Different spellings of one coding map to the same Emacs name, and an unknown name gives
        // null.
        assertEquals("utf-8", EmacsLocalVariables.emacsCodingName("UTF8"));
        assertEquals("iso-8859-1", EmacsLocalVariables.emacsCodingName("latin1"));
        assertEquals("iso-8859-1", EmacsLocalVariables.emacsCodingName("iso-latin-1"));
        assertNull(EmacsLocalVariables.emacsCodingName("no-such-coding"));
    }
}
