/*
 * Tests of how a bulletin is shown. Each test changes the stub server's bulletin list, asks the
 * activity for a bulletin as its timer would, and waits until MapsActivity.global_bulletin
 * reflects the answer. It then checks the Bulletin screen's texts and visibility, the navigation
 * badge and banner colour chosen by category, and the info window that the show button opens on
 * the map.
 */
package normemex.nvs.nanoos.org.nvs_tsunami_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.List;

import normemex.nvs.nanoos.org.nvs_tsunami_android.Views.MapsActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class BulletinTest extends AppHarness {
    private List<JSONObject> served;

    @Before
    public void keepTheDataFilesBulletins() {
        served = new ArrayList<>(server.bulletins);
    }

    @After
    public void serveTheDataFileAgain() {
        // Restores the list, since the tests clear it or add to it.
        server.bulletins.clear();
        server.bulletins.addAll(served);
    }

    /** The server's newest bulletin becomes one of this category; the app asks for it as its timer does. */
    private void newest(String category) throws Exception {
        // Copies the first served bulletin through its JSON text, so served stays as it was, then
        // overrides the fields the screen shows. The one <br> in the message is expected on screen
        // as a blank line between the two sentences.
        JSONObject b = new JSONObject(served.get(0).toString()).put("category", category).put("bulletin_id", "200")
                .put("title", "Tsunami " + category + " Number 1").put("statement", "A tsunami " + category + " is in effect.")
                .put("event_timestamp", "1797000000").put("lat", "44.10").put("lon", "-125.30").put("location", "Off the coast of Oregon")
                .put("magnitude", "8.4").put("depth_miles", "12").put("message", "Move inland.<br>Stay away from the shore.");
        server.bulletins.add(b);
        // Called directly rather than waiting for the bulletin timer.
        activity.getBulletin(activity.getApplicationContext());
        // Both id and category are checked because the category loop below reuses id "200" every
        // round, so the id alone would match the previous round's bulletin.
        waitFor(() -> MapsActivity.global_bulletin != null && MapsActivity.global_bulletin.bulletin_id.equals("200")
                && category.equals(MapsActivity.global_bulletin.category));
    }

    private int bulletinIcon() {
        BottomNavigationView nav = view(R.id.navigation);
        // Compares the badge's drawable resource id, as Robolectric records it, not its pixels.
        return shadowOf(nav.getMenu().findItem(R.id.Bulletin).getIcon()).getCreatedFromResId();
    }

    private int bannerColour() {
        // Expects the banner's background to be a plain ColorDrawable.
        return ((ColorDrawable) view(R.id.bulletin_banner).getBackground()).getColor();
    }

    @Test
    public void aWarningFillsTheBulletinScreen() throws Exception {
        newest("Warning");
        click(R.id.mapsBtn);
        click(R.id.Bulletin);
        assertTrue(MapsActivity.bulletinFragment.isVisible());
        assertEquals("Tsunami Warning Number 1", text(R.id.bulletin_title));
        assertEquals("A tsunami Warning is in effect.", text(R.id.bulletin_statement));
        assertEquals(activity.getColor(R.color.white), ((TextView) view(R.id.bulletin_statement)).getCurrentTextColor());
        // Day, month name, the year 2026, a 12-hour time with am or pm, then any further text.
        assertTrue(text(R.id.bulletin_time), text(R.id.bulletin_time).matches("\\d+ \\w+ 2026 \\d+:\\d\\d (am|pm) .+"));
        assertEquals("Off the coast of Oregon", text(R.id.bulletin_location));
        assertEquals("8.4", text(R.id.bulletin_magnitude));
        assertEquals("12", text(R.id.bulletin_depth));
        assertEquals("Move inland.\n\nStay away from the shore.", text(R.id.bulletin_message));
        CharSequence links = ((TextView) view(R.id.bulletin_additional_info)).getText();
        // The additional info must hold at least one tappable link.
        assertTrue(((Spanned) links).getSpans(0, links.length(), URLSpan.class).length > 0);
        assertEquals(View.VISIBLE, view(R.id.bulletin_details).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.show_bulletin_button).getVisibility());
        // The bulletin's marker is placed at the bulletin's lat of 44.10.
        assertEquals(44.10, MapsActivity.bulletin_marker.getPosition().latitude, 1e-9);
    }

    @Test
    public void eachCategorySetsTheBadgeAndTheBannerColour() throws Exception {
        // Each row gives a category, its expected badge drawable and its banner colour;
        // Information and Cancellation are expected to look like No Bulletin.
        Object[][] categories = {
                {"No Bulletin", R.drawable.bulletin_icon_green_badge, R.color.noBulletin},
                {"Watch", R.drawable.bulletin_icon_yellow_badge, R.color.bulletinWatch},
                {"Advisory", R.drawable.bulletin_icon_orange_badge, R.color.bulletinAdvisory},
                {"Warning", R.drawable.bulletin_icon_red_badge, R.color.bulletinWarning},
                {"Information", R.drawable.bulletin_icon_green_badge, R.color.noBulletin},
                {"Cancellation", R.drawable.bulletin_icon_green_badge, R.color.noBulletin},
        };
        for (Object[] c : categories) {
            // Clearing first leaves this round's bulletin as the only one served.
            server.bulletins.clear();
            newest((String) c[0]);
            assertEquals((String) c[0], (int) c[1], bulletinIcon());
            assertEquals((String) c[0], activity.getColor((int) c[2]), bannerColour());
        }
    }

    @Test
    public void anEmptyAnswerShowsThatThereIsNoBulletin() {
        // With no bulletin served, the details and show button are hidden, and the badge is the
        // plain icon rather than the green badge used for "No Bulletin".
        server.bulletins.clear();
        activity.getBulletin(activity.getApplicationContext());
        waitFor(() -> MapsActivity.global_bulletin == null);
        assertEquals(activity.getString(R.string.noBulletin), text(R.id.bulletin_statement));
        assertEquals(View.GONE, view(R.id.bulletin_details).getVisibility());
        assertEquals(View.GONE, view(R.id.show_bulletin_button).getVisibility());
        assertEquals(R.drawable.bulletin_icon, bulletinIcon());
        assertEquals(activity.getColor(R.color.noBulletin), bannerColour());
    }

    @Test
    public void theShowButtonOpensTheBulletinOnTheMap() {
        // The show button uses the data file's bulletin from the start, with its position shown in
        // degrees, minutes and seconds.
        MapsActivity.lat_lon_format = "DMS";
        click(R.id.mapsBtn);
        click(R.id.Bulletin);
        click(R.id.show_bulletin_button);
        assertTrue(MapsActivity.mapFragment.isVisible());
        assertEquals(5, MapsActivity.gMap.getCameraPosition().zoom, 0);
        TextView statement = mapView().findViewById(R.id.statement);
        assertEquals(MapsActivity.global_bulletin.statement, statement.getText().toString());
        assertEquals("Latitude: 49\u00b0 16' 12.00\"", ((TextView) mapView().findViewById(R.id.lat)).getText().toString());
        assertEquals("Longitude: -128\u00b0 27' .00\"", ((TextView) mapView().findViewById(R.id.lon)).getText().toString());
        assertTrue(MapsActivity.INFO_WINDOW_OPEN);
    }
}
