package org.dralara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.Context;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.UUID;
import org.dralara.standin.StandInHost;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The admin sign-in and UI-text publishing against the stand-in host. */
@RunWith(RobolectricTestRunner.class)
public class AdminClientTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        StandInHost.start();
    }

    @Test
    public void loginRefusesMalformedAndWrongCodes() throws Exception {
        try {
            AdminClient.validateCode("12345");
            fail("short code accepted");
        } catch (IOException expected) {
            // Refused before any network call.
        }
        String code = StandInHost.setting("admin.code");
        // Keeps the first eleven characters of the real code and makes the twelfth differ. The
        // test then expects the host's GeneralSecurityException rather than the IOException of the
        // format check.
        String wrong = code.substring(0, 11) + (code.charAt(11) == '0' ? '1' : '0');
        try {
            AdminClient.login(context, wrong);
            fail("wrong code accepted");
        } catch (GeneralSecurityException expected) {
            // The host refused it.
        }
    }

    @Test
    public void textUpdatesTakeTheNextRevisionOncePerCommand() throws Exception {
        AdminClient.Session session = AdminClient.login(context, StandInHost.setting("admin.code"));
        assertEquals("https://localhost/index.php",
                AdminClient.historyRoute(context, session).endpoint.url);
        Ledger ledger = new Ledger(context);
        // A random source starts at revision 0 on the host in every run, so the revisions below
        // count from there.
        String source = "متن آزمون " + UUID.randomUUID();
        UiTextUpdates.Patch first = AdminClient.publishText(context, ledger, session, source,
                "یک", 0, "command-1-" + source);
        assertEquals(1, first.revision);
        // Repeating the same command key returns the first event's id instead of producing
        // revision 2.
        assertEquals(first.id, AdminClient.publishText(context, ledger, session, source, "یک", 0,
                "command-1-" + source).id);
        try {
            AdminClient.publishText(context, ledger, session, source, "دو", 0,
                    "command-2-" + source);
            fail("stale base accepted");
        } catch (IOException expected) {
            // The host holds revision 1 now.
        }
        // Based on revision 1, the one the host now holds, the change is accepted as revision 2.
        assertEquals(2, AdminClient.publishText(context, ledger, session, source, "دو", 1,
                "command-3-" + source).revision);
        session.close();
        assertFalse(session.valid());
        try {
            AdminClient.publishText(context, ledger, session, source, "سه", 2,
                    "command-4-" + source);
            fail("closed session used");
        } catch (IOException expected) {
            // Sign in again.
        }
    }
}
