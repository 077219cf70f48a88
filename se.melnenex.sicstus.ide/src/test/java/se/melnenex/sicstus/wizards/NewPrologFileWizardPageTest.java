package se.melnenex.sicstus.wizards;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.jupiter.api.Test;

import se.melnenex.sicstus.osgitest.InWorkspace;

/** The contents that the new-file wizard gives a new Prolog file. */
@InWorkspace
class NewPrologFileWizardPageTest {

    @Test
    void newFileStartsWithFilledInEmacsModeLine() throws Exception {
        NewPrologFileWizardPage page = new NewPrologFileWizardPage(StructuredSelection.EMPTY);
        String contents;
        try (InputStream in = page.getInitialContents()) {
            contents = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
        // From the plug-in's defaults: its encoding, spaces for tabs, indent 8, 4 after an open bracket, tab width 8.
        assertEquals("/* -*- Mode:Prolog; coding:iso-8859-1; indent-tabs-mode:nil; prolog-indent-width:8;"
            + " prolog-paren-indent:4; tab-width:8; -*- */", contents.trim());
    }
}
