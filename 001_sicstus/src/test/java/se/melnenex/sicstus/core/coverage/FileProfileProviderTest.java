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

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.melnenex.sicstus.ide.plugin.Plugin;

class FileProfileProviderTest {

    /**
     * Reads a file as SaveProfileFileHandler writes it. Items without a model take their
     * declarations from the SICStus info, so this needs the started plug-in.
     */
    @Test
    void savedProfileFileIsReadIntoProfileData(@TempDir Path dir) throws Exception {
        assumeTrue(Plugin.getDefault(true) != null, "needs the started plug-in");
        final File file = dir.resolve("profile_data.spprofile").toFile();
        Files.write(file.toPath(), ("sp42([\n"
                + "user:p/0-counter([user:q/1-nondet(2)],100,3,det(1)),\n"
                + "user:q/1-counter([],40,2,nondet(2))\n"
                + "],\n[]\n).\n").getBytes(StandardCharsets.UTF_8));

        final FileProfileProvider provider = new FileProfileProvider(file);
        final CountDownLatch latch = new CountDownLatch(1);
        provider.addListener(new IDataListener<ProfileData>() {
            @Override
            public void newData(ProfileData data) {
                latch.countDown();
            }

            @Override
            public void newSource(Object newSource) {
            }
        });
        provider.refreshData();
        assertTrue(latch.await(30, TimeUnit.SECONDS));

        final ProfileData data = provider.getData();
        assertEquals(file.toURI(), data.getDataSource());
        final ProfileItem[] items = data.getItems().clone();
        Arrays.sort(items, Comparator.comparing((ProfileItem i) -> i.getName().getString()));
        assertEquals(2, items.length);
        final ProfileItem p = items[0], q = items[1];
        assertArrayEquals(new long[] { 1, 3, 100 }, new long[] { p.getCalls(), p.getChoicePoints(), p.getInstructions() });
        assertTrue(p.isDet());
        assertFalse(q.isDet());
        assertEquals(1, q.getCallers().length);
        assertEquals(p, q.getCallers()[0].getItem());
        assertEquals(2, p.getCallees()[0].getCount());
        assertFalse(p.getCallees()[0].isDet());
    }
}
