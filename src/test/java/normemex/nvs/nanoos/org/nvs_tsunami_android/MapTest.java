/*
 * Tests of the map itself: tapping a region to zoom in, the markers and their info windows, the
 * lat/lon formats and units in the info window, the brochures of the communities in view, and the
 * tile overlays. Most tests begin with zoomIntoSeaside, which opens the map and taps a point in a
 * region. The tests then read the camera, the region polygons and the info window's views.
 */
package normemex.nvs.nanoos.org.nvs_tsunami_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;

import java.util.ArrayList;
import java.util.List;

import normemex.nvs.nanoos.org.nvs_tsunami_android.Models.Community;
import normemex.nvs.nanoos.org.nvs_tsunami_android.Views.MapsActivity;

import org.junit.Test;

public class MapTest extends AppHarness {
    /**
     * IN_SEASIDE is expected to fall inside a region polygon; ASSEMBLY_AREA is the position of an
     * Assembly Area marker shown once zoomed in.
     */
    static final LatLng IN_SEASIDE = new LatLng(45.985, -123.93);
    static final LatLng ASSEMBLY_AREA = new LatLng(45.9932, -123.9200);

    private void zoomIntoSeaside() {
        click(R.id.mapsBtn);
        tapMap(IN_SEASIDE);
    }

    /**
     * The info window's views are looked up under the map fragment's view, not the activity's.
     */
    private String infoText(int id) {
        return ((TextView) mapView().findViewById(id)).getText().toString();
    }

    @Test
    public void tappingARegionZoomsToItAndShowsItsMarkers() {
        assertEquals(5, MapsActivity.mapRegions.size());
        zoomIntoSeaside();
        // The tap must zoom past 11 onto a target about 45.995 north, and every region outline
        // hides once zoomed in.
        assertTrue(MapsActivity.gMap.getCameraPosition().zoom > 11);
        LatLng target = MapsActivity.gMap.getCameraPosition().target;
        assertEquals(45.995, target.latitude, 0.01);
        for (Polygon region : MapsActivity.mapRegions) assertFalse(region.isVisible());
        tapMap(ASSEMBLY_AREA);
        assertEquals("Assembly Area", infoText(R.id.type));

        // Zooming back out to 9 must show the regions again and remove the markers, brochures and
        // open info window, with no idling in between.
        MapsActivity.gMap.animateCamera(CameraUpdateFactory.zoomTo(9));
        for (Polygon region : MapsActivity.mapRegions) assertTrue(region.isVisible());
        assertFalse(MapsActivity.MARKERS_ADDED);
        assertEquals(View.GONE, view(R.id.brochures_container).getVisibility());
        assertTrue(mapView().findViewById(R.id.type) == null);
    }

    @Test
    public void tappingAMarkerOpensItsInfoWindow() {
        zoomIntoSeaside();
        tapMap(ASSEMBLY_AREA);
        assertEquals("Seaside Civic and Convention ...", infoText(R.id.name));
        assertEquals("Assembly Area", infoText(R.id.type));
        // Decimal degrees with four places and a degree sign.
        assertEquals("45.9932\u00b0", infoText(R.id.lat));
        assertEquals("989 Broadway St, Seaside, OR 97138, USA", infoText(R.id.address));
    }

    @Test
    public void theInfoWindowShowsTheChosenLatLonFormatAndUnits() {
        zoomIntoSeaside();
        // DMS works from the fraction. For lat 45.9932: 45°, then 0.9932 × 60 = 59.592 gives 59',
        // then 0.592 × 60 = 35.52". For lon -123.92: 0.92 × 60 = 55.2 gives 55' and 12.00". With
        // no format set, the lon shows as -123.92° without padding to four places.
        String[][] formats = { // format, lat, lon
                {"DD", "45.9932\u00b0", "-123.9200\u00b0"},
                {"DMS", "45\u00b0 59' 35.52\"", "-123\u00b0 55' 12.00\""},
                {"DDM", "45.0\u00b0 59.59'", "-123.0\u00b0 55.20'"},
                {null, "45.9932\u00b0", "-123.92\u00b0"},
        };
        for (String[] f : formats) {
            MapsActivity.lat_lon_format = f[0];
            tapMap(ASSEMBLY_AREA);
            assertEquals(f[1], infoText(R.id.lat));
            assertEquals(f[2], infoText(R.id.lon));
        }
        // v1 shows metres and v2 shows feet: 4.6 m × 3.28084 ≈ 15.09 ft.
        String[][] units = {{"v1", "4.6 m"}, {"v2", "15.09 ft"}};
        for (String[] u : units) {
            MapsActivity.units_mode = u[0];
            tapMap(ASSEMBLY_AREA);
            assertEquals(u[1], infoText(R.id.elevation));
        }
    }

    @Test
    public void theBrochuresOfTheVisibleCommunitiesOpenTheirPages() {
        zoomIntoSeaside();
        // After zooming in, the brochures button shows, but its list stays closed until it is
        // clicked.
        assertEquals(View.VISIBLE, view(R.id.brochures_container).getVisibility());
        ListView list = view(R.id.brochure_listview);
        assertEquals(View.GONE, list.getVisibility());
        click(R.id.brochures_button);
        assertEquals(View.VISIBLE, list.getVisibility());
        ListAdapter adapter = list.getAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) labels.add(((Community) adapter.getItem(i)).label);
        // Only communities in view are listed: Seaside but not Newport, with Custom Brochure as
        // the last item.
        assertTrue(labels.toString(), labels.contains("Seaside"));
        assertFalse(labels.toString(), labels.contains("Newport"));
        assertEquals("Custom Brochure", labels.get(labels.size() - 1));

        int seaside = labels.indexOf("Seaside");
        list.performItemClick(adapter.getView(seaside, null, list), seaside, 0);
        // Choosing a community is expected to open its brochure page with an ACTION_VIEW intent;
        // the custom brochure's page instead carries lat_n and further query parameters.
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://services.example/services/normemex_brochure.php?opt=load&community=seaside", page.getDataString());
        list.performItemClick(adapter.getView(labels.size() - 1, null, list), labels.size() - 1, 0);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().contains("normemex_brochure.php?opt=load&lat_n="));

        click(R.id.brochures_button);
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void theOverlaysGetTheirTilesFromTheTileServices() {
        String[] layers = {"ORTsuEvacPoly", "WATsuEvacPoly", "TsunamiEvacRoutes"};
        // Counts are taken before zooming in, so only tile requests made after it count.
        int[] before = new int[layers.length];
        for (int i = 0; i < layers.length; i++) before[i] = requests(layers[i]);
        zoomIntoSeaside();
        waitFor(() -> {
            for (int i = 0; i < layers.length; i++) if (requests(layers[i]) <= before[i]) return false;
            return true;
        });
    }

    private static int requests(String layer) {
        // tileRequests maps a layer name to a counter; a layer never asked for counts as 0.
        return server.tileRequests.containsKey(layer) ? server.tileRequests.get(layer).get() : 0;
    }
}
