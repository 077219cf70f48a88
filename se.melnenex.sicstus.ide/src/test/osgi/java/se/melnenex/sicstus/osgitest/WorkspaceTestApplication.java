package se.melnenex.sicstus.osgitest;

import java.io.PrintWriter;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.junit.platform.engine.DiscoverySelector;
import org.junit.platform.engine.TestExecutionResult;
import org.junit.platform.engine.discovery.DiscoverySelectors;
import org.junit.platform.launcher.EngineFilter;
import org.junit.platform.launcher.LauncherDiscoveryRequest;
import org.junit.platform.launcher.TagFilter;
import org.junit.platform.launcher.TestExecutionListener;
import org.junit.platform.launcher.TestIdentifier;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.junit.platform.launcher.listeners.SummaryGeneratingListener;
import org.junit.platform.launcher.listeners.TestExecutionSummary;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * The headless application of the test fragment: runs, inside the platform with its workspace, the
 * test classes of the fragment marked {@link InWorkspace}, prints each result and a closing line
 * "N passed, N failed", which it also writes to the file that the system property
 * se.melnenex.osgitest.result names (the build checks it, as EclipseStarter's main drops the exit code).
 */
public class WorkspaceTestApplication implements IApplication {

    @Override
    public Object start(IApplicationContext context) throws Exception {
        // The fragment's classes and the embedded JUnit share the host bundle's class loader.
        Bundle host = FrameworkUtil.getBundle(getClass());
        List<DiscoverySelector> selectors = new ArrayList<>();
        Enumeration<URL> entries = host.findEntries("/", "*Test.class", true);
        while (entries != null && entries.hasMoreElements()) {
            String path = entries.nextElement().getPath();
            selectors.add(DiscoverySelectors.selectClass(path.substring(1, path.length() - 6).replace('/', '.')));
        }
        Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
        LauncherDiscoveryRequest request = LauncherDiscoveryRequestBuilder.request().selectors(selectors)
            .filters(EngineFilter.includeEngines("junit-jupiter"), TagFilter.includeTags(InWorkspace.TAG)).build();
        SummaryGeneratingListener summary = new SummaryGeneratingListener();
        TestExecutionListener printer = new TestExecutionListener() {
            @Override
            public void executionFinished(TestIdentifier id, TestExecutionResult result) {
                if (id.isTest() || result.getStatus() != TestExecutionResult.Status.SUCCESSFUL) {
                    System.out.println(result.getStatus() + " " + id.getLegacyReportingName() + " " + id.getUniqueId());
                }
            }
        };
        LauncherFactory.create().execute(request, summary, printer);
        TestExecutionSummary s = summary.getSummary();
        s.printFailuresTo(new PrintWriter(System.out, true), 30);
        String line = s.getTestsSucceededCount() + " passed, " + s.getTotalFailureCount() + " failed";
        System.out.println(line);
        String result = System.getProperty("se.melnenex.osgitest.result");
        if (result != null) {
            Files.writeString(Path.of(result), line + "\n");
        }
        // EclipseStarter's main keeps the framework running after the application: stop it (it
        // stops asynchronously), so that the JVM ends.
        host.getBundleContext().getBundle(0).stop();
        return s.getTotalFailureCount() == 0 && s.getTestsFoundCount() > 0 ? EXIT_OK : Integer.valueOf(1);
    }

    @Override
    public void stop() {
    }
}
