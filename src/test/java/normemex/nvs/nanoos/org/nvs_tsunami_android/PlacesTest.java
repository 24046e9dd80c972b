/*
 * Tests of the user's saved places. They cover adding a place by long press, at the device's
 * location or from a typed address, listing places in the drawer with their evacuation zone
 * colours, and editing or deleting them. Each test seeds a stub server user with place rows, logs
 * in and opens the map, then drives the map, the drawer and the add-place modal. Results are
 * checked on both sides: MapsActivity's myPlaces, PlacesMap and markerMap, and the places the stub
 * server holds for that user.
 */
package normemex.nvs.nanoos.org.nvs_tsunami_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import normemex.nvs.nanoos.org.nvs_tsunami_android.Models.Place;
import normemex.nvs.nanoos.org.nvs_tsunami_android.Views.MapsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

public class PlacesTest extends AppHarness {
    /**
     * A point whose reverse geocoding is expected to give BROADWAY_ADDRESS, inside the local
     * evacuation zone.
     */
    static final LatLng BROADWAY = new LatLng(45.9932, -123.9226);
    static final String BROADWAY_ADDRESS = "989 Broadway St, Seaside, OR 97138, USA";

    private List<JSONObject> savedPlaces(String user) {
        // The places the stub server holds for the user, as JSON, which shows what the app saved
        // or deleted.
        return server.users.get(user).places;
    }

    /** Logs a user with these places in and opens the map. */
    private void onTheMapAs(String name, Object[]... places) throws Exception {
        // Each row is {place_id, label, lat, lon, address}, and type and icon are the same for all
        // rows. With no rows, the wait below holds as soon as the login is done.
        StubServer.User user = server.addUser(name, "secret1", name + "@example.com");
        for (Object[] p : places) {
            user.places.add(new JSONObject().put("place_id", p[0]).put("label", p[1]).put("lat", p[2]).put("lon", p[3])
                    .put("description", "").put("type", "Generic").put("address", p[4]).put("icon", "place_icon_default"));
        }
        logIn(name, "secret1");
        waitFor(() -> MapsActivity.myPlaces.size() == places.length);
        click(R.id.mapsBtn);
    }

    private Place place(String label) {
        // Returns the first place with that label, or null, so waits can poll for a place to
        // appear.
        for (Place p : MapsActivity.myPlaces) if (p.label.equals(label)) return p;
        return null;
    }

    private ListView openDrawer() {
        click(R.id.myPlacesButton);
        waitFor(() -> view(R.id.places_drawer).getVisibility() == View.VISIBLE);
        return view(R.id.placesListView);
    }

    private View item(ListView list, int i) {
        // Builds a fresh row from the adapter with no recycled view, so it reflects the list's
        // current data even when the row is not on screen.
        return list.getAdapter().getView(i, null, list);
    }

    private void enter(String address) {
        type(R.id.placesInput, address);
        // Only a key-down Enter is sent, and the tests expect that alone to submit the address.
        view(R.id.placesInput).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void aLongPressAddsAPlaceAndCancelDeletesIt() throws Exception {
        onTheMapAs("hana");
        // Zooms into Seaside first, as MapTest does, before the long press.
        tapMap(MapTest.IN_SEASIDE);
        longPressMap(BROADWAY);
        // The modal shows at once, while the place is saved in the background under its geocoded
        // address; Cancel must then delete it from the server and the map.
        assertEquals(View.VISIBLE, view(R.id.add_place_modal).getVisibility());
        waitFor(() -> place(BROADWAY_ADDRESS) != null);
        Place added = place(BROADWAY_ADDRESS);
        assertEquals("local", added.evac_zone_type);
        assertTrue(added.evac_zone_string.startsWith("In the local tsunami evacuation zone"));
        assertEquals(BROADWAY_ADDRESS, savedPlaces("hana").get(0).getString("label"));
        assertTrue(MapsActivity.markerMap.containsKey(added.place_id));
        click(R.id.addPlaceCancelButton);
        waitFor(() -> savedPlaces("hana").isEmpty() && !MapsActivity.markerMap.containsKey(added.place_id));
        assertEquals(View.GONE, view(R.id.add_place_modal).getVisibility());
        assertTrue(MapsActivity.myPlaces.isEmpty());

        // A point with no address gets a label from its coordinates rounded to one place: 45.975
        // becomes 46.0 and -123.94 becomes -123.9.
        longPressMap(new LatLng(45.975, -123.94));
        waitFor(() -> savedPlaces("hana").size() == 1);
        // Yes closes the modal and keeps the place that was already saved.
        click(R.id.addPlaceYesButton);
        assertEquals(View.GONE, view(R.id.add_place_modal).getVisibility());
        assertEquals("Place at (46.0, -123.9)", savedPlaces("hana").get(0).getString("label"));
        waitFor(() -> place("Place at (46.0, -123.9)") != null);
        assertEquals("distant", place("Place at (46.0, -123.9)").evac_zone_type);

        openDrawer(); // that place has no address, and my location is still added
        click(R.id.addPlaceAtMyLocationBtn);
        waitFor(() -> place("My Location") != null);
    }

    @Test
    public void loggedOutNothingIsAdded() {
        click(R.id.mapsBtn);
        longPressMap(BROADWAY);
        // While logged out, the modal's add button shows its disabled drawable.
        assertEquals(R.drawable.map_button_add_place_disabled, shadowOf(view(R.id.addPlaceYesButton).getBackground()).getCreatedFromResId());
        click(R.id.addPlaceCancelButton);
        assertEquals(View.GONE, view(R.id.add_place_modal).getVisibility());
        // An address typed while logged out gives a toast and adds nothing.
        enter("Broadway");
        assertEquals("Please log in to NVS to add a place", ShadowToast.getTextOfLatestToast());
        assertTrue(MapsActivity.myPlaces.isEmpty());
    }

    @Test
    public void myLocationIsAddedOnce() throws Exception {
        onTheMapAs("ivan");
        openDrawer();
        click(R.id.addPlaceAtMyLocationBtn);
        waitFor(() -> place("My Location") != null && MapsActivity.markerMap.containsKey(place("My Location").place_id));
        // The place at the device's location, HERE, gets the Broadway address, and the camera
        // centres on it at zoom 12.
        assertEquals(BROADWAY_ADDRESS, place("My Location").address);
        assertEquals(HERE.latitude, MapsActivity.gMap.getCameraPosition().target.latitude, 1e-9);
        assertEquals(12, MapsActivity.gMap.getCameraPosition().zoom, 0);
        waitFor(() -> savedPlaces("ivan").size() == 1);

        // A second press at the same location is refused with a toast, leaving one place.
        click(R.id.addPlaceAtMyLocationBtn);
        assertEquals("Place at this location already saved", ShadowToast.getTextOfLatestToast());
        assertEquals(1, MapsActivity.myPlaces.size());
    }

    @Test
    public void anAddressIsGeocodedAndAdded() throws Exception {
        onTheMapAs("jade");
        openDrawer();
        // The typed text is geocoded to a full Newport address; the camera moves to it and the
        // input is cleared.
        enter("169 sw coast hwy");
        String address = "169 SW Coast Hwy, Newport, OR 97365, USA";
        waitFor(() -> place(address) != null && MapsActivity.markerMap.containsKey(place(address).place_id));
        assertEquals(44.6335, MapsActivity.gMap.getCameraPosition().target.latitude, 1e-9);
        assertEquals("", ((EditText) view(R.id.placesInput)).getText().toString());
        waitFor(() -> savedPlaces("jade").size() == 1);

        // An address the geocoder cannot find gives a toast and adds nothing.
        enter("Atlantis");
        assertEquals("Please enter a valid address", ShadowToast.getTextOfLatestToast());
        assertEquals(1, MapsActivity.myPlaces.size());

        enter("Haystack Rock"); // found by name, with no street address near it
        waitFor(() -> place("Haystack Rock") != null);
    }

    @Test
    public void theDrawerListsThePlacesAndGoesToOne() throws Exception {
        onTheMapAs("kim", new Object[]{"k1", "Beach house", 45.99, -123.94, "Beach house, Seaside"},
                new Object[]{"k2", "Farm", 45.5, -123.5, "Farm, Tillamook"});
        ListView list = openDrawer();
        assertEquals(2, list.getAdapter().getCount());
        // Expected drawer colours per place: the Beach house near Seaside gets menu_tez_hazard2
        // and the Farm gets menu_tez_outside.
        int[] colours = {R.drawable.menu_tez_hazard2, R.drawable.menu_tez_outside};
        for (int i = 0; i < 2; i++) {
            ImageView colour = item(list, i).findViewById(R.id.evac_color);
            assertEquals(colours[i], shadowOf(colour.getDrawable()).getCreatedFromResId());
        }
        assertEquals("Beach house", ((TextView) item(list, 0).findViewById(R.id.places_text_view)).getText().toString());

        // Tapping a row moves the camera to the place, closes the drawer, and opens its info
        // window with the distant threat label and an orange square.
        list.performItemClick(item(list, 0), 0, 0);
        idle(600);
        assertEquals(45.99, MapsActivity.gMap.getCameraPosition().target.latitude, 1e-9);
        assertEquals(View.GONE, view(R.id.places_drawer).getVisibility());
        assertEquals("Beach house", ((TextView) mapView().findViewById(R.id.name)).getText().toString());
        assertTrue(((TextView) mapView().findViewById(R.id.threat_label)).getText().toString().startsWith("In the distant tsunami"));
        ImageView threat = mapView().findViewById(R.id.threat_color);
        assertEquals(R.drawable.orange_square, shadowOf(threat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aPlaceWhoseZoneCouldNotBeFoundIsListedAsOutside() throws Exception {
        // The zone service fails only while the places load at login, and finally turns it back on
        // even if the login fails; a place with no zone is then listed as outside.
        server.zoneServiceDown = true;
        try {
            onTheMapAs("nia", new Object[]{"n1", "Beach house", 45.99, -123.94, "Beach house, Seaside"});
        } finally {
            server.zoneServiceDown = false;
        }
        ImageView colour = item(openDrawer(), 0).findViewById(R.id.evac_color);
        assertEquals(R.drawable.menu_tez_outside, shadowOf(colour.getDrawable()).getCreatedFromResId());
    }

    /** The drawer in edit mode, with the user's one place tapped. */
    private ListView editTheOnlyPlaceOf(String name) throws Exception {
        // The place id is the name plus "1", and its label is Cabin.
        onTheMapAs(name, new Object[]{name + "1", "Cabin", 45.99, -123.94, "Cabin, Seaside"});
        ListView list = openDrawer();
        // Turns on edit mode straight away with performClick, then taps the only row.
        view(R.id.switchEditPlacesMode).performClick();
        list.performItemClick(item(list, 0), 0, 0);
        return list;
    }

    @Test
    public void editingAPlaceSavesItsNewLabel() throws Exception {
        ListView list = editTheOnlyPlaceOf("lee");
        assertEquals(View.VISIBLE, view(R.id.editPlacesFormContainer).getVisibility());
        assertEquals("Cabin", text(R.id.label_edit_text));
        type(R.id.label_edit_text, "Grandma's cabin");
        // Going back from the form is what saves the new label, both on the server and in the
        // drawer's row.
        click(R.id.backToPlacesBtn);
        waitFor(() -> "Grandma's cabin".equals(savedPlaces("lee").get(0).optString("label")));
        assertEquals("Grandma's cabin", ((TextView) item(list, 0).findViewById(R.id.places_text_view)).getText().toString());
        assertEquals(View.GONE, view(R.id.editPlacesFormContainer).getVisibility());
    }

    @Test
    public void deletingAPlaceRemovesItAndItsMarker() throws Exception {
        ListView list = editTheOnlyPlaceOf("max");
        // Deleting must remove the place from the server, markerMap, the drawer's adapter and
        // PlacesMap.
        click(R.id.delete_places_btn);
        waitFor(() -> savedPlaces("max").isEmpty() && !MapsActivity.markerMap.containsKey("max1"));
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(MapsActivity.PlacesMap.containsKey("max1"));
    }
}
