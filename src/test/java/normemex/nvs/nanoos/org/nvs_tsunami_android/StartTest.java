/*
 * Checks the app's first screens through the harness: the state at start, what the map button
 * shows, and that each bottom-navigation item shows only its own fragment. The fragments are read
 * from static fields on MapsActivity.
 */
package normemex.nvs.nanoos.org.nvs_tsunami_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;

import normemex.nvs.nanoos.org.nvs_tsunami_android.Views.MapsActivity;

import org.junit.Test;

public class StartTest extends AppHarness {
    @Test
    public void startShowsHomeAndEnablesMapAndLogInOnceTheMapIsReady() {
        assertTrue(MapsActivity.homeFragment.isVisible());
        assertFalse(MapsActivity.bulletinFragment.isVisible());
        assertEquals(View.GONE, view(R.id.navigation).getVisibility());
        assertTrue(view(R.id.mapsBtn).isEnabled());
        assertTrue(view(R.id.getLogInFormBtn).isEnabled());
        assertEquals(View.GONE, view(R.id.logoutBtn).getVisibility());
    }

    @Test
    public void mapButtonShowsTheMapWithNavigationAndPlacesButton() {
        click(R.id.mapsBtn);
        assertEquals(View.VISIBLE, view(R.id.navigation).getVisibility());
        assertTrue(MapsActivity.mapFragment.isVisible());
        assertFalse(MapsActivity.homeFragment.isVisible());
        assertEquals(View.VISIBLE, view(R.id.myPlacesButton).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.map_dock_container).getVisibility());
    }

    @Test
    public void eachNavigationItemShowsItsScreenAndHidesTheOthers() {
        click(R.id.mapsBtn);
        int[] items = {R.id.Bulletin, R.id.Settings, R.id.About, R.id.Map, R.id.Home};
        for (int item : items) {
            click(item);
            // The fragments are read again after each click and are listed in the same order as
            // items, so screens[i] belongs to items[i].
            Fragment[] screens = {MapsActivity.bulletinFragment, MapsActivity.settingsFragment, MapsActivity.aboutFragment,
                    MapsActivity.mapFragment, MapsActivity.homeFragment};
            for (int i = 0; i < items.length; i++) {
                // The message names the item and the screen index, so a failure inside the loop
                // shows which pair was wrong.
                assertEquals("item " + item + ", screen " + i, items[i] == item, screens[i].isVisible());
            }
        }
    }
}
