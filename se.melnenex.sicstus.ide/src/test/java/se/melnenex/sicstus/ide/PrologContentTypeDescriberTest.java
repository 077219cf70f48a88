package se.melnenex.sicstus.ide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.junit.jupiter.api.Test;

import se.melnenex.sicstus.osgitest.InWorkspace;

/** The charset of workspace Prolog files, as the content type of plugin.xml describes them. */
@InWorkspace
class PrologContentTypeDescriberTest {

    private static final String PROLOG_FILE = "se.melnenex.sicstus.contentTypeId.prologFile";

    private static IFile file(IProject project, String name, byte[] contents) throws CoreException {
        IFile file = project.getFile(name);
        file.create(new ByteArrayInputStream(contents), true, null);
        return file;
    }

    @Test
    void bomEmacsCodingAndHashBangDecideCharsetAndType() throws Exception {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("contenttypetest");
        project.create(null);
        project.open(null);
        byte[] utf16 = "p.\n".getBytes(StandardCharsets.UTF_16LE);
        byte[] bom = new byte[utf16.length + 2];
        bom[0] = (byte) 0xff;
        bom[1] = (byte) 0xfe;
        System.arraycopy(utf16, 0, bom, 2, utf16.length);
        // The platform names the charset of a UTF-16 byte order mark without its order.
        assertEquals("UTF-16", file(project, "bom.pl", bom).getCharset());
        assertEquals("ISO-8859-15",
            file(project, "emacs.pl", "% -*- Mode: Prolog; coding: iso-8859-15 -*-\np.\n".getBytes()).getCharset());
        IFile plain = file(project, "plain.pro", "p.\n".getBytes());
        assertEquals(PROLOG_FILE, plain.getContentDescription().getContentType().getId());
        assertEquals("ISO-8859-1", plain.getCharset());
        // A "#!" script is no Prolog source, and no other type claims a .pl file.
        assertNull(file(project, "script.pl", "#!/usr/bin/env sicstus\np.\n".getBytes()).getContentDescription());
    }
}
