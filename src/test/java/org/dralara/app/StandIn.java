package org.dralara.app;

import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;
import org.dralara.standin.StandInHost;

/** Test access to the stand-in host of stubs/host: started once per JVM, on localhost:443. */
final class StandIn {
    private StandIn() {
    }

    static void start() throws Exception {
        StandInHost.start();
    }

    /** A setting of the stand-in host (stubs/host/standin.properties), such as "admin.code". */
    static String setting(String name) throws Exception {
        Properties settings = new Properties();
        try (InputStream in = Files.newInputStream(
                StandInHost.home().resolve("standin.properties"))) {
            settings.load(in);
        }
        return settings.getProperty(name);
    }
}
