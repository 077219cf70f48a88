/*
 * Writes saved profile and coverage files into a temporary directory and reads them back through
 * FileProfileProvider and FileCoverageProvider. The read helper registers a listener, asks for a
 * refresh and waits for the first newData call before fetching the data. The assertions then check
 * each item's counters, caller and callee links and determinism. Each test is skipped, not failed,
 * when the plug-in is not started.
 */
package se.melnenex.sicstus.core.coverage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.osgitest.InWorkspace;

/**
 * Reads files as the Save*FileHandlers write them. Parsing looks up SICStus predicate info and
 * resolves file names in the workspace, so these tests need the started plug-in.
 */
@InWorkspace
class AbstractFileDataProviderTest {

    @TempDir
    Path dir;

    @BeforeEach
    void needsPlugin() {
        // assumeTrue aborts the test as skipped, so a run without the plug-in reports no failures
        // here.
        assumeTrue(Plugin.getDefault(true) != null, "needs the started plug-in");
    }

    private static <D extends IData> D read(AbstractFileDataProvider<D> provider) throws InterruptedException {
        // A count of one means the first newData call releases the wait, and later calls do
        // nothing.
        final CountDownLatch latch = new CountDownLatch(1);
        provider.addListener(new IDataListener<D>() {
            @Override
            public void newData(D data) {
                latch.countDown();
            }

            @Override
            public void newSource(Object newSource) {
            }
        });
        // The listener is added before refreshData so that data delivered at once is not missed.
        provider.refreshData();
        // Waits at most 30 seconds, and a timeout fails the test instead of going on with no data.
        assertTrue(latch.await(30, TimeUnit.SECONDS));
        // After the signal the data is fetched from the provider, not taken from the listener's
        // argument.
        return provider.getData();
    }

    private File write(String name, String content) throws Exception {
        final File file = dir.resolve(name).toFile();
        // Content is written as UTF-8 bytes, the same encoding used when the coverage path is
        // embedded below.
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    void savedProfileFileIsReadIntoProfileData() throws Exception {
        final File file = write("profile_data.spprofile", "sp42([\n"
                + "(user:p/0)-counter([(user:q/1)-nondet(2)],100,3,det(1)),\n"
                + "(user:q/1)-counter([],40,2,nondet(2))\n"
                + "],\n[]\n).\n");
        final ProfileData data = read(new FileProfileProvider(file));
        assertEquals(file.toURI(), data.getDataSource());
        final ProfileItem[] items = data.getItems().clone();
        // The provider's item order is not asserted, so the items are sorted by name, which puts
        // p/0 before q/1.
        Arrays.sort(items, Comparator.comparing((ProfileItem i) -> i.getName().getString()));
        assertEquals(2, items.length);
        final ProfileItem p = items[0], q = items[1];
        // From p's entry counter([...],100,3,det(1)): calls 1 comes from det(1), choice points 3
        // from the third argument and instructions 100 from the second.
        assertArrayEquals(new long[] { 1, 3, 100 }, new long[] { p.getCalls(), p.getChoicePoints(), p.getInstructions() });
        assertTrue(p.isDet());
        assertFalse(q.isDet());
        // q's caller is p because p's callee list names q/1.
        assertEquals(p, q.getCallers()[0].getItem());
        // The count 2 and the non-determinism come from nondet(2) in that callee entry.
        assertEquals(2, p.getCallees()[0].getCount());
        assertFalse(p.getCallees()[0].isDet());
    }

    @Test
    void savedCoverageFileIsReadIntoCoverageData() throws Exception {
        final String source = dir.resolve("foo.pl").toFile().getCanonicalPath();
        // Backslashes and single quotes are escaped so the path reads back as one quoted atom; on
        // Windows, for example, every backslash is doubled.
        final String quoted = source.replace("\\", "\\\\").replace("'", "\\'");
        final File file = write("coverage_data.spcoverage", "sp42([\n"
                + "counter('" + quoted + "',user:p/0,1,3)-det(4),\n"
                + "counter('" + quoted + "',user:q/1,2,7)-nondet(0),\n"
                + "counter('" + quoted + "',user:r/1,1,0)-det(1)\n"
                + "],[]).\n");
        final CoverageItem[] items = read(new FileCoverageProvider(file)).getItems();
        // The entry with the unknown line 0 is dropped.
        assertEquals(2, items.length);
        assertArrayEquals(new long[] { 3, 4, 1 }, new long[] { items[0].getLineNo(), items[0].getHits(), items[0].getClauseNo() });
        assertTrue(items[0].isDet());
        assertArrayEquals(new long[] { 7, 0 }, new long[] { items[1].getLineNo(), items[1].getHits() });
        assertFalse(items[1].isDet());
        // The file name read back is the canonical path that was written into the entry.
        assertEquals(source, items[0].getFile().getString());
    }
}
