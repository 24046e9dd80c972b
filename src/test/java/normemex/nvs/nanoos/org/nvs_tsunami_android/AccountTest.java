/*
 * Robolectric tests of the account flows, driven through the real screens by AppHarness against
 * the stub web services. They cover logging in and out, a session that survives a restart,
 * creating an account and the form's per-field checks, and resetting a password. Each test seeds
 * users on StubServer, clicks and types, then uses waitFor until MapsActivity's static flags or a
 * toast show that the server's answer was handled. The checks read MapsActivity's static state,
 * the "pref" shared preferences, and the stub server's own records of users and logged requests.
 */
package normemex.nvs.nanoos.org.nvs_tsunami_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import java.util.ArrayList;

import normemex.nvs.nanoos.org.nvs_tsunami_android.Views.MapsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

public class AccountTest extends AppHarness {
    /**
     * The "pref" preferences file, where the tests below look for the stored session cookie and
     * username.
     */
    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("pref", Context.MODE_PRIVATE);
    }

    /**
     * Registers the user with password "secret1" and a matching example.com address, and gives
     * them one saved place and one setting, so a login can be seen loading both; for "alice" the
     * place id is "p-alice" and units_mode is "v1".
     */
    private StubServer.User userWithPlace(String name) throws Exception {
        StubServer.User user = server.addUser(name, "secret1", name + "@example.com");
        user.places.add(new JSONObject().put("place_id", "p-" + name).put("label", "Cabin").put("lat", 45.99).put("lon", -123.93)
                .put("description", "").put("type", "Generic").put("address", "Seaside").put("icon", "place_icon_default"));
        user.settings.put("units_mode", "v1");
        return user;
    }

    @Test
    public void logInSavesTheSessionAndLoadsPlacesAndSettings() throws Exception {
        userWithPlace("alice");
        logIn("alice", "secret1");
        // Places and settings arrive separately, so both are waited for before anything is
        // checked.
        waitFor(() -> MapsActivity.PLACES_ADDED && "v1".equals(MapsActivity.units_mode));
        // The default "" makes a missing cookie fail startsWith instead of throwing.
        assertTrue(prefs().getString("session-cookie", "").startsWith("PHPSESSID="));
        assertEquals("Log Out: alice", text(R.id.logoutBtn));
        assertEquals(View.VISIBLE, view(R.id.logoutBtn).getVisibility());
        assertEquals(View.GONE, view(R.id.getLogInFormBtn).getVisibility());
        assertEquals("Cabin", MapsActivity.PlacesMap.get("p-alice").label);
        assertTrue(MapsActivity.markerMap.containsKey("p-alice"));
    }

    @Test
    public void aSavedSessionMakesANewStartLoggedIn() throws Exception {
        userWithPlace("amy");
        logIn("amy", "secret1");
        // restart clears MapsActivity's statics but not the preferences, so LOGGED_IN here can
        // only come from the saved session.
        restart();
        assertTrue(MapsActivity.LOGGED_IN);
        assertEquals("Log Out: amy", text(R.id.logoutBtn));
        assertEquals(View.VISIBLE, view(R.id.logoutBtn).getVisibility());
        // The places and their markers load after the start, hence the wait.
        waitFor(() -> MapsActivity.markerMap.containsKey("p-amy"));
    }

    @Test
    public void aWrongPasswordClearsTheFields() {
        server.addUser("bob", "secret1", "bob@example.com");
        click(R.id.getLogInFormBtn);
        type(R.id.username, "bob");
        type(R.id.password, "wrong");
        click(R.id.loginBtn);
        waitFor(() -> "Incorrect username or password".equals(ShadowToast.getTextOfLatestToast()));
        // A refused login is expected to empty both fields and to store no cookie at all; the null
        // default tells an absent key from an empty one.
        assertEquals("", text(R.id.username));
        assertEquals("", text(R.id.password));
        assertFalse(MapsActivity.LOGGED_IN);
        assertNull(prefs().getString("session-cookie", null));
    }

    @Test
    public void logOutDropsTheSessionAndThePlaceMarkers() throws Exception {
        userWithPlace("carol");
        logIn("carol", "secret1");
        waitFor(() -> MapsActivity.PLACES_ADDED);
        // There is no waitFor after logging out, so everything below must already hold after the
        // looper idling that click does.
        click(R.id.logoutBtn);
        assertEquals("Logged out of NVS", ShadowToast.getTextOfLatestToast());
        assertNull(prefs().getString("session-cookie", null));
        assertNull(prefs().getString("username", null));
        assertNull(MapsActivity.session_cookie);
        assertFalse(MapsActivity.LOGGED_IN);
        assertTrue(MapsActivity.markerMap.isEmpty());
        assertTrue(MapsActivity.myPlaces.isEmpty());
        assertEquals(View.VISIBLE, view(R.id.getLogInFormBtn).getVisibility());
    }

    /**
     * Goes from the Home screen through the login panel to the account form, fills it with fixed
     * first and last names, and submits. It does not wait for the server, so callers either wait
     * or check what the form does by itself.
     */
    private void fillAccountForm(String name, String password, String confirm, String email) {
        click(R.id.getLogInFormBtn);
        click(R.id.create_account);
        type(R.id.username_field, name);
        type(R.id.first_name_field, "Dana");
        type(R.id.last_name_field, "Smith");
        type(R.id.password_field, password);
        type(R.id.confirm_password_field, confirm);
        type(R.id.email_field, email);
        click(R.id.create_account_button);
    }

    @Test
    public void createAccountRegistersAndLogsTheNewUserIn() {
        fillAccountForm("dana_s", "tide-2026", "tide-2026", "dana.smith@example.com");
        waitFor(() -> MapsActivity.LOGGED_IN);
        // The stub server's record shows the account really was registered, with the address from
        // the form.
        assertEquals("dana.smith@example.com", server.users.get("dana_s").email);
        assertEquals("Log Out: dana_s", text(R.id.logoutBtn));
        assertEquals("NVS Account created. Logged in as user: dana_s", ShadowToast.getTextOfLatestToast());
        // the password and the session cookie go only over TLS, and the password in no URL
        waitFor(() -> server.requests.stream().anyMatch(r -> r.contains("get_places")) && server.requests.stream().anyMatch(r -> r.contains("get_settings")));
        // A copy is walked, since the stub server records requests from its own threads; each
        // request is also the failure message, so a failure names it.
        for (String r : new ArrayList<>(server.requests)) {
            assertFalse(r, r.contains("tide-2026"));
            assertFalse(r, r.startsWith("http ") && (r.contains("PHPSESSID") || r.contains("login_user") || r.contains("user_accounts")));
        }
    }

    @Test
    public void createAccountChecksEachField() {
        // Each row breaks just one field. For the second row, the username error view must be the
        // only one shown and must end in "Invalid Username", while the three others stay gone.
        String[][] cases = { // name, password, confirm, email, the field whose error shows, its message
                {"", "tide-2026", "tide-2026", "dana@example.com", "username", "Username field is empty"},
                {"dana smith!", "tide-2026", "tide-2026", "dana@example.com", "username", "Invalid Username"},
                {"dana", "   ", "   ", "dana@example.com", "password", "Password field empty"},
                {"dana", "abc", "abc", "dana@example.com", "password", "Invalid Password"},
                {"dana", "tide-2026", "", "dana@example.com", "confirm", "Confirm password field is empty"},
                {"dana", "tide-2026", "tide-2027", "dana@example.com", "confirm", "Passwords do not match"},
                {"dana", "tide-2026", "tide-2026", "", "email", "Email field is empty"},
                {"dana", "tide-2026", "tide-2026", "dana@example", "email", "Invalid Email"},
        };
        // Parallel arrays: index i pairs an error view with the name used in the table's fifth
        // column.
        int[] fields = {R.id.username_error_field, R.id.password_error_field, R.id.confirm_password_error_field, R.id.email_error_field};
        String[] names = {"username", "password", "confirm", "email"};
        for (String[] c : cases) {
            fillAccountForm(c[0], c[1], c[2], c[3]);
            assertEquals(c[5], View.VISIBLE, view(R.id.error_popup).getVisibility());
            for (int i = 0; i < fields.length; i++) {
                boolean shown = names[i].equals(c[4]);
                assertEquals(c[5], shown ? View.VISIBLE : View.GONE, view(fields[i]).getVisibility());
                // endsWith allows text in front of the message in the error view.
                if (shown) assertTrue(text(fields[i]), text(fields[i]).endsWith(c[5]));
            }
            // Dismissing the popup is checked each round, and the next row starts again from
            // getLogInFormBtn.
            click(R.id.error_popup_confirm_button);
            assertEquals(View.GONE, view(R.id.error_popup).getVisibility());
        }
        // None of the rejected forms may have reached the server.
        assertFalse(server.users.containsKey("dana"));
    }

    @Test
    public void resetPasswordShowsTheConfirmation() {
        server.addUser("erin", "secret1", "erin@example.com");
        click(R.id.getLogInFormBtn);
        click(R.id.forgot_password);
        type(R.id.username_reset_field, "erin");
        type(R.id.email_reset_field, "erin@example.com");
        click(R.id.reset_password_button);
        waitFor(() -> view(R.id.reset_password_confirmation_panel).getVisibility() == View.VISIBLE);
    }

    @Test
    public void theServersRefusalsShowAsToasts() {
        server.addUser("frank", "secret1", "frank@example.com");
        fillAccountForm("frank", "tide-2026", "tide-2026", "frank.b@example.com");
        waitFor(() -> "The username frank is already taken".equals(ShadowToast.getTextOfLatestToast()));
        // The taken name keeps its first password, so the refused request changed nothing.
        assertEquals("secret1", server.users.get("frank").password);
        assertFalse(MapsActivity.LOGGED_IN);

        // forgot_password is clicked without reopening the login panel, with a username whose
        // e-mail address does not match.
        click(R.id.forgot_password);
        type(R.id.username_reset_field, "frank");
        type(R.id.email_reset_field, "someone@example.com");
        click(R.id.reset_password_button);
        waitFor(() -> "No account has that username and e-mail address".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, view(R.id.reset_password_confirmation_panel).getVisibility());
    }
}
