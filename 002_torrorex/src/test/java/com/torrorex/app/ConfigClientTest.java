/*
 * Checks how ConfigClient builds an Environment from YAML files found through the thread's context
 * class loader. Each test writes application.yml into a temporary folder beside fixed profile and
 * extra files, points a loader at that folder only, and reads properties back. The expected order,
 * from weakest to strongest, is the base file, then the active profile's file, then a file named
 * by config.url. A profile given in the arguments beats one given in the YAML.
 */
package com.torrorex.app;

import com.torrorex.spring.ConfigClient;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.core.env.Environment;

import static org.junit.Assert.assertEquals;

public class ConfigClientTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void writeProfiles() throws Exception {
        // The profile files and the extra file each set app.port to a distinct value (2, 3 and 4),
        // so the port shows which source won.
        write("application-dev.yml", "app:\n  port: 2\n");
        write("application-prod.yml", "app:\n  port: 3\n");
        write("ext.yml", "app:\n  port: 4\n");
    }

    @Test
    public void baseFileFlattenedToDottedKeys() throws Exception {
        // Nested YAML keys become dotted names. A list is present too, but only scalar keys are
        // checked.
        Environment env = remoteEnv("app:\n  name: base\n  port: 1\n  tags: [a, b]\n");
        assertEquals("base", env.getProperty("app.name"));
        assertEquals("1", env.getProperty("app.port"));
    }

    @Test
    public void profileFromArgumentsOrAnyLayoutAddsItsFile() throws Exception {
        String base = "app:\n  name: base\n  port: 1\n";
        // --spring.profiles.active=prod in the arguments selects application-prod.yml, whose port
        // 3 overrides the base value 1.
        assertEquals("3", remoteEnv(base, "--spring.profiles.active=prod").getProperty("app.port"));
        // The profile may be written as a flat dotted key, half nested, or fully nested; each form
        // selects dev.
        assertEquals("2", remoteEnv(base + "spring.profiles.active: dev\n").getProperty("app.port"));
        assertEquals("2", remoteEnv(base + "spring:\n  profiles.active: dev\n").getProperty("app.port"));
        Environment env = remoteEnv(base + "spring:\n  profiles:\n    active: dev\n");
        assertEquals("2", env.getProperty("app.port"));
        // Keys that the profile file lacks still come from the base file.
        assertEquals("base", env.getProperty("app.name"));
        // When both name a profile, the argument wins: the result is prod's 3, not dev's 2.
        assertEquals("3", remoteEnv(base + "spring:\n  profiles:\n    active: dev\n", "--spring.profiles.active=prod").getProperty("app.port"));
    }

    @Test
    public void configUrlAddsItsYamlOverBoth() throws Exception {
        String ext = new File(folder.getRoot(), "ext.yml").toURI().toString();
        // config.url names ext.yml as a file URI. Its port 4 overrides both the base and dev,
        // while app.name still comes from the base.
        Environment env = remoteEnv("app:\n  name: base\nspring:\n  profiles:\n    active: dev\nconfig:\n  url: " + ext + "\n");
        assertEquals("4", env.getProperty("app.port"));
        assertEquals("base", env.getProperty("app.name"));
    }

    private Environment remoteEnv(String applicationYml, String... args) throws Exception {
        // Each call overwrites application.yml, so one test can build several environments.
        write("application.yml", applicationYml);
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        // With a null parent, the loader delegates only to the bootstrap loader, so it sees just
        // these files and no application.yml from the test classpath.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{folder.getRoot().toURI().toURL()}, null)) {
            // The context loader is swapped for this call and restored in finally, even when
            // loading throws.
            Thread.currentThread().setContextClassLoader(loader);
            return new ConfigClient(args).getRemoteEnv("remote");
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(folder.getRoot(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
