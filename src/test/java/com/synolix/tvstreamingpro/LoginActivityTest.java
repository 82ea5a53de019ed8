/*
 * Drives LoginActivity against StubServer. Each test fills the username and password fields,
 * clicks the login button and waits with Launcher.settle() for the request to finish. It then
 * checks AccountStore, the preferences and the started intents. storePortal() runs before every
 * test, so the portal already points at StubServer.url() when the screen is created.
 */
package com.synolix.tvstreamingpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.synolix.tvstreamingpro.UpdateContents.UpdateContents;
import com.synolix.tvstreamingpro.Util.Config;
import com.synolix.tvstreamingpro.database.AccountStore;
import com.synolix.tvstreamingpro.model.ServerAccount;
import com.synolix.tvstreamingpro.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * The app's preferences file under Config.bundleId. The portal is written to it, and the login
     * results are read back from it.
     */
    SharedPreferences prefs;

    @Before
    public void storePortal() {
        Launcher.host();
        // The portal as the licence check stores it.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences(Config.bundleId, Context.MODE_PRIVATE);
        // commit() writes synchronously, so the value is in place before the screen is built.
        prefs.edit().putString("portal", StubServer.url()).commit();
    }

    private LoginActivity logIn(String username, String password) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.ed_username)).setText(username);
        ((EditText) login.findViewById(R.id.ed_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        // Waits for the login's background work and anything it posts back, so the assertions see
        // its final effects.
        Launcher.settle();
        return login;
    }

    @Test
    public void goodLoginSavesTheAccountAndOpensHomeWithTheUpdate() throws Exception {
        LoginActivity login = logIn(StubServer.USERNAME, StubServer.PASSWORD);
        ServerAccount account = new AccountStore(login).getAccount();
        assertEquals(StubServer.url(), account.getServerUrl());
        assertEquals(StubServer.USERNAME, account.getUsername());
        assertEquals(StubServer.PASSWORD, account.getPassword());
        assertEquals("ts", prefs.getString("streamFormat", null));
        assertNotNull(prefs.getString("status_acc", null));
        assertNotNull(prefs.getString("timezone", null));
        // The most recent first: the update was started over the home screen.
        assertEquals(UpdateContents.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals(ChannelListActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyUsernameShowsAnErrorAndStoresNothing() throws Exception {
        LoginActivity login = logIn("", StubServer.PASSWORD);
        // The empty username is rejected with an error on the field, and the next two lines
        // require that nothing was saved or started.
        assertNotNull(((EditText) login.findViewById(R.id.ed_username)).getError());
        assertNull(new AccountStore(login).getAccount());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordShowsAMessageAndStoresNothing() throws Exception {
        // Appending x keeps the username right while the password no longer matches.
        LoginActivity login = logIn(StubServer.USERNAME, StubServer.PASSWORD + "x");
        assertNotNull(ShadowToast.getLatestToast());
        assertNull(new AccountStore(login).getAccount());
        // contains() is used rather than a null check on getString(), because the key must not
        // exist at all.
        assertFalse(prefs.contains("status_acc"));
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
