/*
 * Checks that a name search for q over one project finds both the call in a.pl and the clause head
 * in b.pl, which a.pl loads. Two files are created and a load unit handle is made for the loading
 * file. A PrologSearchQuery is then run with a scope holding the project and that unit. Each match
 * becomes a file@offset+length string in a sorted set, so the comparison does not depend on the
 * order of elements or matches.
 */
package se.melnenex.sicstus.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.TreeSet;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.search.ui.text.Match;
import org.junit.jupiter.api.Test;

import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.osgitest.InWorkspace;
import se.melnenex.sicstus.scanner.Name;

/** Prolog search by name over a file and the file it loads. */
@InWorkspace
class PrologSearchQueryTest {

    @Test
    void searchFindsCallAndDefinitionInBothFiles() throws Exception {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("searchtest");
        project.create(null);
        project.open(null);
        IFile a = project.getFile("a.pl");
        a.create(new ByteArrayInputStream(":- ensure_loaded(b).\np :- q(1).\n".getBytes(StandardCharsets.UTF_8)), true, null);
        IFile b = project.getFile("b.pl");
        b.create(new ByteArrayInputStream("q(X) :- X > 0.\n".getBytes(StandardCharsets.UTF_8)), true, null);
        IPrologLoadUnitHandle unit = PrologCore.create(a);

        PrologSearchQuery query = new PrologSearchQuery(Name.makeName("q"),
            PrologSearchPage.PrologSearchScope.newSearchScope(new IResource[] { project }, new IPrologLoadUnitHandle[] { unit }, "project"));
        assertTrue(query.run(new NullProgressMonitor()).isOK());
        TreeSet<String> found = new TreeSet<>();
        PrologSearchResult result = query.getSearchResult();
        for (Object element : result.getElements()) {
            for (Match match : result.getMatches(element)) {
                found.add(((IPrologLoadUnitHandle) element).getFile().getName() + "@" + match.getOffset() + "+" + match.getLength());
            }
        }
        // In a.pl the first line with its line end takes 21 characters and "p :- " 5 more, so the
        // call q(1) starts at 26. The head q(X) starts b.pl at 0. Both spans cover only the
        // one-letter name, and the TreeSet puts a.pl first.
        assertEquals("[a.pl@26+1, b.pl@0+1]", found.toString());
    }
}
