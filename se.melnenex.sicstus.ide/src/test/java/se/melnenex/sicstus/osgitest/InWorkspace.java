package se.melnenex.sicstus.osgitest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.condition.EnabledIfSystemProperty;

/**
 * Marks a test class that needs the running platform and its workspace (PrologCore, the model
 * manager, EditorsUI). Surefire skips it; the OSGi test run of `mvn verify` (the test fragment's
 * WorkspaceTestApplication in src/test/osgi) runs it.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Tag(InWorkspace.TAG)
@EnabledIfSystemProperty(named = "osgi.instance.area", matches = ".+", disabledReason = "runs in the OSGi test run")
public @interface InWorkspace {
    String TAG = "workspace";
}
