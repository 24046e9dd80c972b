/*
 * Stand-in for the device's geocoding provider: a Robolectric shadow of android.location.Geocoder,
 * registered in robolectric.properties, that looks up a small list of coast addresses. Robolectric's
 * own keeps its answers per instance and has no forward geocoding. Its named places are found by
 * name only, as a device finds a landmark with no street address near it.
 */
package stubs.device;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class GeocoderShadow {
    /** An address is found for a point within this many metres of it. */
    static final double NEAR_METRES = 300;
    static final Object[][] ADDRESSES = {
            {"989 Broadway St, Seaside, OR 97138, USA", 45.9932, -123.9226},
            {"163 E Gower Ave, Cannon Beach, OR 97110, USA", 45.8918, -123.9615},
            {"169 SW Coast Hwy, Newport, OR 97365, USA", 44.6335, -124.0530},
            {"115 Bolstad Ave W, Long Beach, WA 98631, USA", 46.3523, -124.0543},
            {"585 Point Brown Ave NW, Ocean Shores, WA 98569, USA", 46.9732, -124.1563},
    };
    /** Places found by name alone: no street address lies near them. */
    static final Object[][] FEATURES = {
            {"Haystack Rock, Cannon Beach, OR, USA", 45.8844, -123.9686},
    };

    private static Address address(Object[] entry) {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, (String) entry[0]);
        address.setLatitude((Double) entry[1]);
        address.setLongitude((Double) entry[2]);
        return address;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> found = new ArrayList<>();
        Object[] nearest = null;
        double best = NEAR_METRES;
        for (Object[] entry : ADDRESSES) {
            double dy = ((Double) entry[1] - latitude) * 111320;
            double dx = ((Double) entry[2] - longitude) * 111320 * Math.cos(Math.toRadians(latitude));
            double d = Math.hypot(dx, dy);
            if (d <= best) {
                best = d;
                nearest = entry;
            }
        }
        if (nearest != null && maxResults > 0) found.add(address(nearest));
        return found;
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        List<Address> found = new ArrayList<>();
        String query = locationName.trim().toLowerCase(Locale.US);
        for (Object[][] entries : new Object[][][]{ADDRESSES, FEATURES}) {
            for (Object[] entry : entries) {
                if (!query.isEmpty() && found.size() < maxResults && ((String) entry[0]).toLowerCase(Locale.US).contains(query)) {
                    found.add(address(entry));
                }
            }
        }
        return found;
    }
}
