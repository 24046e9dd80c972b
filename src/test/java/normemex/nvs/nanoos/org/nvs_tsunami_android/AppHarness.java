package normemex.nvs.nanoos.org.nvs_tsunami_android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import normemex.nvs.nanoos.org.nvs_tsunami_android.Views.MapsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.StubServer;

/** Launches MapsActivity as the host does, against the stub web services, and drives it as a user. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    /** The device's last known location: next to a geocoder address in Seaside. */
    static final LatLng HERE = new LatLng(45.9931, -123.9225);
    static StubServer server;
    ActivityController<MapsActivity> controller;
    MapsActivity activity;

    /** The server starts within a test, once Robolectric has put in its TLS provider, which the HTTPS side must use. */
    @Before
    public void launch() throws Exception {
        server = StubServer.start();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(HERE.latitude);
        here.setLongitude(HERE.longitude);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        start();
    }

    /** A new start of the app, as after the process was ended: MapsActivity's static state begins afresh. */
    void start() {
        if (MapsActivity.bulletin_timer != null) MapsActivity.bulletin_timer.cancel();
        MapsActivity.gMap = null;
        MapsActivity.LOGGED_IN = MapsActivity.INFO_WINDOW_OPEN = MapsActivity.animateCamera = false;
        MapsActivity.PLACES_ADDED = MapsActivity.BULLETIN_ADDED = MapsActivity.OVERLAYS_ADDED = false;
        MapsActivity.MARKERS_ADDED = MapsActivity.MARKERS_LOADED = MapsActivity.SETTINGS_LOADED = false;
        MapsActivity.REGIONS_VISIBLE = true;
        MapsActivity.session_cookie = MapsActivity.units_mode = MapsActivity.y_axis_mode = MapsActivity.lat_lon_format = null;
        MapsActivity.global_bulletin = null;
        MapsActivity.current_zoom = null;
        MapsActivity.clicked_marker = MapsActivity.currentMarker = MapsActivity.bulletin_marker = null;
        MapsActivity.brochures_list = null;
        MapsActivity.markerList = new ArrayList<>();
        MapsActivity.communitiesList = new ArrayList<>();
        MapsActivity.icons = new ArrayList<>();
        MapsActivity.iconBitMap = new HashMap<>();
        MapsActivity.markerMapbyID = new HashMap<>();
        MapsActivity.mapRegions = new ArrayList<>();
        MapsActivity.markerOptionsList = new ArrayList<>();
        MapsActivity.polygonOptionsList = new ArrayList<>();
        MapsActivity.lazyMarkers = new ArrayList<>();
        MapsActivity.markerMap = new HashMap<>();
        MapsActivity.myPlaces = new ArrayList<>();
        MapsActivity.PlacesMap = new HashMap<>();
        if (MapsActivity.requestQueue != null) MapsActivity.requestQueue.stop();
        MapsActivity.requestQueue = null;
        controller = Robolectric.buildActivity(MapsActivity.class).setup();
        activity = controller.get();
        // the Settings screen made at the start posts its defaults and highlights them once answered
        waitFor(() -> MapsActivity.gMap != null && !MapsActivity.lazyMarkers.isEmpty() && MapsActivity.BULLETIN_ADDED
                && highlighted(R.id.common_units_button) && highlighted(R.id.local_button) && highlighted(R.id.lat_lon_1));
    }

    boolean highlighted(int button) {
        return shadowOf(view(button).getBackground()).getCreatedFromResId() == R.drawable.button_selected;
    }

    @After
    public void stop() {
        MapsActivity.bulletin_timer.cancel();
        controller.pause().stop().destroy();
    }

    /** The app ended and started again, with what it saved on the device. */
    void restart() {
        stop();
        start();
    }

    /** Runs the main looper until the condition holds, while the stub server answers on its threads. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.nanoTime() + 20_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out: gMap " + MapsActivity.gMap + " markers " + MapsActivity.lazyMarkers.size() + " loaded " + MapsActivity.MARKERS_LOADED + " bulletin " + MapsActivity.BULLETIN_ADDED, System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the main looper's clock run, for the app's delayed steps and animations. */
    static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    @SuppressWarnings("unchecked")
    <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    void click(int id) {
        assertTrue(view(id).performClick());
        idle(600);
    }

    void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    View mapView() {
        return MapsActivity.mapFragment.getView();
    }

    void touchMap(LatLng at, long holdMillis) {
        Point p = MapsActivity.gMap.getProjection().toScreenLocation(at);
        long down = SystemClock.uptimeMillis();
        mapView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        idle(holdMillis);
        mapView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p.x, p.y, 0));
        idle(400); // past the double-tap wait, so the tap is confirmed
    }

    void tapMap(LatLng at) {
        touchMap(at, 50);
    }

    void longPressMap(LatLng at) {
        touchMap(at, 1000);
    }

    /** A user of the stub server, logged in through the Home screen's login panel. */
    void logIn(String name, String password) {
        if (!server.users.containsKey(name)) server.addUser(name, password, name + "@example.com");
        click(R.id.getLogInFormBtn);
        type(R.id.username, name);
        type(R.id.password, password);
        click(R.id.loginBtn);
        waitFor(() -> MapsActivity.LOGGED_IN);
    }
}
