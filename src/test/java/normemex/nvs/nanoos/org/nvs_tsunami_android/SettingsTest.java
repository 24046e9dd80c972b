/*
 * Drives the settings screen through the harness. The first test logs in, opens Settings from the
 * map's navigation, and clicks each choice in turn. After each click it checks three things: the
 * button's highlight within its group, the value the stub server keeps for the user, and the
 * matching static field on MapsActivity. The second test stores settings on the server before
 * logging in and checks that they are loaded and shown.
 */
package normemex.nvs.nanoos.org.nvs_tsunami_android;

import static org.junit.Assert.assertEquals;

import normemex.nvs.nanoos.org.nvs_tsunami_android.Views.MapsActivity;

import org.junit.Test;

import stubs.server.StubServer;

public class SettingsTest extends AppHarness {
    /**
     * Each row holds the buttons of one setting, and only one button of a row may be highlighted.
     */
    private static final int[][] GROUPS = {
            {R.id.scientific_button, R.id.common_units_button},
            {R.id.global_button, R.id.local_button},
            {R.id.lat_lon_1, R.id.lat_lon_2, R.id.lat_lon_3},
    };

    /** The chosen button of its group is highlighted, the others not. */
    private boolean onlyHighlighted(int button) {
        for (int[] group : GROUPS) {
            for (int b : group) {
                // Only the row that holds the button is checked, so the other settings' highlights
                // do not matter here.
                for (int other : group) if (b == button && highlighted(other) != (other == button)) return false;
            }
        }
        return true;
    }

    private void openSettings() {
        click(R.id.mapsBtn);
        click(R.id.Settings);
    }

    @Test
    public void eachButtonStoresItsChoiceAndIsHighlighted() {
        logIn("olga", "secret1");
        openSettings();
        StubServer.User user = server.users.get("olga");
        // DD is clicked after DMS and DDM, so every lat-lon button changes the stored value away
        // from another one.
        Object[][] choices = { // button, setting, value
                {R.id.scientific_button, "units_mode", "v1"}, {R.id.common_units_button, "units_mode", "v2"},
                {R.id.global_button, "y_axis_mode", "global"}, {R.id.local_button, "y_axis_mode", "local"},
                {R.id.lat_lon_2, "lat_lon_format", "DMS"}, {R.id.lat_lon_3, "lat_lon_format", "DDM"}, {R.id.lat_lon_1, "lat_lon_format", "DD"},
        };
        for (Object[] c : choices) {
            click((int) c[0]);
            // Waits until the highlight shows before the asserts read the server and MapsActivity.
            waitFor(() -> onlyHighlighted((int) c[0]));
            assertEquals(c[2], user.settings.get((String) c[1]));
            // Any setting other than units_mode and y_axis_mode is read from lat_lon_format.
            String kept = c[1].equals("units_mode") ? MapsActivity.units_mode
                    : c[1].equals("y_axis_mode") ? MapsActivity.y_axis_mode : MapsActivity.lat_lon_format;
            assertEquals(c[2], kept);
        }
    }

    @Test
    public void logInLoadsTheUsersSavedSettings() {
        StubServer.User user = server.addUser("pia", "secret1", "pia@example.com");
        user.settings.put("units_mode", "v1");
        user.settings.put("y_axis_mode", "global");
        user.settings.put("lat_lon_format", "DMS");
        logIn("pia", "secret1");
        // Waits until the loaded settings reach MapsActivity before the screen is opened to show
        // them.
        waitFor(() -> "DMS".equals(MapsActivity.lat_lon_format));
        openSettings();
        waitFor(() -> onlyHighlighted(R.id.scientific_button) && onlyHighlighted(R.id.global_button) && onlyHighlighted(R.id.lat_lon_2));
        assertEquals("DMS", MapsActivity.lat_lon_format);
    }
}
