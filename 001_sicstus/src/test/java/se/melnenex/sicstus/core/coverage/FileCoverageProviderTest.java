package se.melnenex.sicstus.core.coverage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.melnenex.sicstus.ide.plugin.Plugin;

class FileCoverageProviderTest {

    /**
     * Reads a file as SaveCoverageFileHandler writes it. File names are resolved against the
     * workspace, so this needs the started plug-in.
     */
    @Test
    void savedCoverageFileIsReadIntoCoverageData(@TempDir Path dir) throws Exception {
        assumeTrue(Plugin.getDefault(true) != null, "needs the started plug-in");
        final File source = dir.resolve("foo.pl").toFile();
        final File file = dir.resolve("coverage_data.spcoverage").toFile();
        final String quoted = source.getCanonicalPath().replace("\\", "\\\\").replace("'", "\\'");
        Files.write(file.toPath(), ("sp42([\n"
                + "counter('" + quoted + "',user:p/0,1,3)-det(4),\n"
                + "counter('" + quoted + "',user:q/1,2,7)-nondet(0),\n"
                + "counter('" + quoted + "',user:r/1,1,0)-det(1)\n"
                + "],[]).\n").getBytes(StandardCharsets.UTF_8));

        final FileCoverageProvider provider = new FileCoverageProvider(file);
        final CountDownLatch latch = new CountDownLatch(1);
        provider.addListener(new IDataListener<CoverageData>() {
            @Override
            public void newData(CoverageData data) {
                latch.countDown();
            }

            @Override
            public void newSource(Object newSource) {
            }
        });
        provider.refreshData();
        assertTrue(latch.await(30, TimeUnit.SECONDS));

        final CoverageItem[] items = provider.getData().getItems();
        // The entry with the unknown line 0 is dropped.
        assertEquals(2, items.length);
        assertArrayEquals(new long[] { 3, 4, 1 }, new long[] { items[0].getLineNo(), items[0].getHits(), items[0].getClauseNo() });
        assertTrue(items[0].isDet());
        assertArrayEquals(new long[] { 7, 0 }, new long[] { items[1].getLineNo(), items[1].getHits() });
        assertTrue(!items[1].isDet());
        assertEquals(source.getCanonicalPath(), items[0].getFile().getString());
    }
}
