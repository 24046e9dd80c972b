/*
 * Runs the tsunami map screen: an activity that switches among map, home, bulletin, settings and
 * about fragments from a bottom bar, and draws evacuation tile overlays, community polygons, point
 * markers, one bulletin marker and the user's saved places on a GoogleMap. Data comes in on
 * separate paths. Volley requests fetch markers, places, settings and bulletins. One AsyncTask
 * builds tile providers, another turns the fetched map info into marker and polygon options, and
 * blocking threads look up evacuation zones. The map and the data become ready in no fixed order,
 * so shared state sits in static fields and flags that onMapReady and each loader check, letting
 * whichever finishes last add the layers. Zoom drives the display: above zoom 11 the regions hide
 * and lazy markers and brochures appear, and at or below it the regions come back and the markers
 * hide.
 */
package normemex.nvs.nanoos.org.nvs_tsunami_android.Views;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.androidmapsextensions.lazy.LazyMarker;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import normemex.nvs.nanoos.org.nvs_tsunami_android.Models.Bulletin;
import normemex.nvs.nanoos.org.nvs_tsunami_android.Models.Community;
import normemex.nvs.nanoos.org.nvs_tsunami_android.Models.Place;
import normemex.nvs.nanoos.org.nvs_tsunami_android.R;

/**
 * The interfaces it implements are the callbacks the fragments use to reach this activity;
 * mapButtonPressed and showBulletinButtonPressed are their methods here, and OnMapReadyCallback
 * delivers the map to onMapReady once loadMap has asked for it.
 */
public class MapsActivity extends FragmentActivity implements
        OnMapReadyCallback,
        SettingsFragment.OnFragmentInteractionListener,
        AboutFragment.OnFragmentInteractionListener,
        HomeFragment.OnFragmentInteractionListener,
        HomeFragment.BottomNavigator,
        BulletinFragment.ShowBulletin {

    /**
     * Assigned only inside OverlayLoader.doInBackground, so they stay null until that task has
     * run; the overlay fields receive whatever addTileOverlay returns in onMapReady or
     * OverlayLoader.onPostExecute.
     */
    public static TileProvider WA, OR, ROUTES;
    public static TileOverlay WA_Overlay, OR_Overlay, ROUTES_Overlay;
    /**
     * Set only in onMapReady; it is static so the static loaders, AsyncTasks and Volley callbacks
     * can reach it, and they test it for null because their data can arrive before the map exists.
     */
    public static GoogleMap gMap;
    public static JSONArray communities_Json, markers_Json;
    /**
     * Holds the whole get_info response; loadMarkers stores it here before starting markerDrawer,
     * which reads it on its background thread, so the field must be set before execute is called.
     */
    public static JSONObject mapInfo;
    /**
     * Rebuilt from scratch on every showZoomedMapElements call; the Map tab reads its size to
     * decide whether the brochure container should reappear.
     */
    public static ArrayList<Community> brochures_list;
    public static SupportMapFragment mapFragment;
    public static PlacesListAdapter placesListAdapter;

    /**
     * Views looked up in onCreate; they are null before that lookup, which is why several
     * navigation cases test them before use.
     */
    public LinearLayout mapDockContainer, placesDrawer, placesButton, addPlaceAtMyLocationBtn, brochureContainer, brochure_button, addPlaceModal;
    public BottomNavigationView navigationView;
    /**
     * LOGGED_IN becomes true only when a session cookie was found at onCreate. INFO_WINDOW_OPEN
     * lets the Map tab reopen clicked_marker's window after another tab was shown. animateCamera
     * asks the next successful addUserPlace response to fly to the new place, which then clears
     * it.
     */
    public static Boolean LOGGED_IN = false, PERMISSION_GRANTED = false, INFO_WINDOW_OPEN = false, animateCamera = false;
    /**
     * Sent as the Cookie header on every places and settings request; when it is null the user
     * counts as logged out and place editing is refused.
     */
    public static String session_cookie = null;
    public static Fragment settingsFragment = null, aboutFragment = null, homeFragment = null, bulletinFragment = null;
    /**
     * Captured from the camera each time a bottom-bar item is selected while gMap exists; the Map
     * case and mapButtonPressed compare it with 11 to decide on the brochure container, and it
     * stays null until such a selection happens with a map present.
     */
    public static Float current_zoom;
    /**
     * currentMarker is the marker whose info contents were built last, clicked_marker the marker
     * tapped last (cleared on a plain map tap), and bulletin_marker the bulletin marker, which is
     * removed before each replacement so only one is on the map.
     */
    public static Marker currentMarker, clicked_marker, bulletin_marker;
    /**
     * Model markers parsed by markerDrawer; markerMapbyID keys them by marker_id, which is also
     * the title of each map marker, so getInfoContents can find the model behind a tapped marker.
     */
    public static ArrayList<normemex.nvs.nanoos.org.nvs_tsunami_android.Models.Marker> markerList = new ArrayList<>();
    public static ArrayList<Community> communitiesList = new ArrayList<>();
    /**
     * Distinct icon URLs collected while parsing markers; a URL is added once no matter how many
     * markers share it, so each icon is downloaded once.
     */
    public static ArrayList<String> icons = new ArrayList<>();

    /**
     * Only URLs that passed isImageValid get a descriptor here; markers whose URL is missing fall
     * back to a drawable chosen by their type.
     */
    public static HashMap<String, BitmapDescriptor> iconBitMap = new HashMap<>();
    public static HashMap<String, normemex.nvs.nanoos.org.nvs_tsunami_android.Models.Marker> markerMapbyID = new HashMap<>();

    public static String map_data = "", get_places_url = "https://services.example/services/places.php?opt=get_places&load_common=false", get_settings_url = "https://services.example/services/settings.php?opt=get_settings", username = "";

    public ListView placesListView;
    public ListView brochureListView;
    /**
     * MARKERS_LOADED means markerDrawer has finished building options; MARKERS_ADDED means the
     * lazy markers are currently visible, not just created; REGIONS_VISIBLE turns false once
     * showZoomedMapElements hides the polygons.
     */
    public static Boolean PLACES_ADDED = false, BULLETIN_ADDED = false, OVERLAYS_ADDED = false, MARKERS_ADDED = false, MARKERS_LOADED = false, REGIONS_VISIBLE = true, MAP_WITHIN_OREGON_BOUNDS = false;
    /**
     * Spans latitude 42 to 46.25 and longitude -124.6 to -123.6; when any corner of the visible
     * map falls inside it, showZoomedMapElements offers a custom brochure for the visible area.
     */
    public static LatLngBounds OREGON_BOUNDS = new LatLngBounds(new LatLng(42, -124.6), new LatLng(46.25, -123.6));
    /**
     * With editPlacesMode on, tapping a place opens the edit form instead of flying to the place;
     * placesDrawerIsOpen records whether the drawer was slid in, and every path that slides it out
     * resets it.
     */
    public Boolean editPlacesMode = false, placesDrawerIsOpen = false;
    public Button editPlacesBtn, addPlaceCancelButton, addPlaceYesButton;

    public LinearLayout editPlacesFormContainer;
    public Button backToPlacesBtn;
    public Button deletePlacesBtn;
    public EditText label_edit_text;
    public Switch switchEditPlacesMode;
    /**
     * Polygons actually added to the map, one per community; they are the regions shown at low
     * zoom and hidden above zoom 11.
     */
    public static ArrayList<Polygon> mapRegions = new ArrayList<>();

    /**
     * Options built off the UI thread by markerDrawer; map objects must be made on the UI thread,
     * so markerDrawer.onPostExecute or onMapReady does it, whichever finds both map and options
     * ready. A non-empty lazyMarkers shows this already happened.
     */
    public static ArrayList<MarkerOptions> markerOptionsList = new ArrayList<>();
    public static ArrayList<PolygonOptions> polygonOptionsList = new ArrayList<>();
    public static ArrayList<LazyMarker> lazyMarkers = new ArrayList<>();
    /**
     * Maps a place_id to the map marker of that user place; placing, centring, and deleting places
     * all look markers up here.
     */
    public static HashMap<String, Marker> markerMap = new HashMap<>();

    /**
     * Filled by getUserSettings. Until then, info windows show raw degrees and no elevation.
     * units_mode "v1" shows metres and any other value feet; lat_lon_format picks DD, DMS or DDM.
     */
    public static String units_mode = null, y_axis_mode = null, lat_lon_format = null;
    /**
     * getUserSettings sets this to false when new settings arrive; the Settings tab then swaps in
     * a fresh SettingsFragment before showing it and sets the flag back to true.
     */
    public static Boolean SETTINGS_LOADED = false;

    public String userPlacesData = "", info;
    public EditText placesInput;
    public FusedLocationProviderClient mFusedLocationClient;
    /**
     * Filled from the last known location after location permission is granted; it stays null when
     * no provider has a fix.
     */
    public Double currentLat, currentLon;
    /**
     * The place being edited: set when a row is tapped in edit mode, and saved by the back button
     * of the edit form.
     */
    public static Place currentPlace = null;
    /**
     * Static so the one running timer can always be cancelled; onCreate and onResume each cancel
     * any existing timer before starting a new one, so at most one keeps polling.
     */
    public static Timer bulletin_timer = null;
    /**
     * Latest bulletin from getBulletin, or null when the service reported none; the info window
     * and onMapReady read its string fields.
     */
    public static Bulletin global_bulletin;
    /**
     * Shared list behind the places adapter; PlacesMap keys the same places by place_id, which is
     * also each place marker's title, so info windows can find the place for a tapped marker.
     */
    public static ArrayList<Place> myPlaces = new ArrayList<>();
    public static HashMap<String, Place> PlacesMap = new HashMap<>();

    /**
     * Must run after onCreate has created mapFragment; the map arrives later, on the UI thread, in
     * onMapReady.
     */
    public void loadMap(){
        mapFragment.getMapAsync(this);
    }

    @Override
    protected void onResume() {
        // Restarts bulletin polling that onPause cancelled. The first fetch runs at once (delay
        // 0), then every 5 × 60 × 1000 = 300000 ms. Timer runs tasks on its own thread, so
        // getBulletin only queues a Volley request, and Volley delivers the response on the main
        // thread.
        super.onResume();
        if(bulletin_timer != null) {
            bulletin_timer.cancel();
        }
        bulletin_timer = new Timer();
        bulletin_timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                getBulletin(getApplicationContext());
            }
        }, 0, (5 * 60 * 1000));
    }

    @Override
    protected void onPause() {
        // Stops polling while the activity is not in the foreground; onResume starts a new timer,
        // since a cancelled Timer cannot be reused.
        super.onPause();
        bulletin_timer.cancel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        // Requests the Firebase instance token; a failure is only logged.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w("TAG!!!!", "getInstanceId failed", task.getException());
                            return;
                        }
                        // Get new Instance ID token
                        task.getResult().getToken();
                    }
                });

        // Leaves the staging bulletin topic and joins tsunami-bulletins, so pushes arrive through
        // that topic only; each result is only logged.
        FirebaseMessaging.getInstance().unsubscribeFromTopic("tsunami-bulletins-staging")
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            Log.d("TAG!!!!!!!!!!!!!", "topic unsubscribed");
                        }
                    }
                });

        FirebaseMessaging.getInstance().subscribeToTopic("tsunami-bulletins")
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            Log.d("TAG!!!!!!!!!!!!!", "topic subscribed");
                        }
                    }
                });

        // Tile providers are built off the UI thread. If the map is already ready when the task
        // finishes, its onPostExecute adds the overlays; otherwise onMapReady does.
        new OverlayLoader().execute("run");

        // poll for bulletins every five minutes
        if(bulletin_timer != null) {
            bulletin_timer.cancel();
        }
        // Same polling setup as onResume; onResume runs after onCreate and replaces this timer
        // with its own.
        bulletin_timer = new Timer();
        bulletin_timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                getBulletin(getApplicationContext());
            }
        }, 0, (5 * 60 * 1000));

        //populate map markers
        loadMarkers(getApplicationContext());

        //load Places
        getUserPlaces(this.getApplicationContext());
        // Used by the add-place-at-my-location button to read the last known location.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("pref", MODE_PRIVATE);
        // The cookie is stored under session-cookie in the "pref" preferences; its presence alone
        // decides LOGGED_IN, and it is never checked against the server here.
        this.session_cookie = sharedPreferences.getString("session-cookie", null);

        if (this.session_cookie != null){
            this.LOGGED_IN = true;
        }

        // All five fragments go into the same container in one transaction and are later shown or
        // hidden rather than replaced, apart from settings; mapFragment is the
        // androidmapsextensions subclass, which offers getMapAsync like the plain one.
        mapFragment = new com.androidmapsextensions.SupportMapFragment();
        homeFragment = new HomeFragment();
        aboutFragment = new AboutFragment();
        settingsFragment = new SettingsFragment();
        bulletinFragment = new BulletinFragment();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.content, mapFragment, "map")
                .add(R.id.content, bulletinFragment, "bulletin")
                .add(R.id.content, aboutFragment, "about")
                .add(R.id.content, settingsFragment, "settings")
                .add(R.id.content, homeFragment, "home")
                .commit();

        // A request is made only when both fine and coarse permission are denied.
        // onRequestPermissionsResult then calls loadMap whether or not the user grants it; request
        // code 1 must match the case handled there.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // permission is not granted yet; ask!
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else {
            // permission is given; load!
            loadMap();
        }

        navigationView = findViewById(R.id.navigation);
        navigationView.setOnNavigationItemSelectedListener(navListener);
        // Selecting Home here runs navListener at once, which hides every other fragment and shows
        // the home screen.
        navigationView.setSelectedItemId(R.id.Home);
        // The bar stays hidden until HomeFragment calls mapButtonPressed.
        navigationView.setVisibility(View.GONE);
        mapDockContainer = findViewById(R.id.map_dock_container);
        placesInput = findViewById(R.id.placesInput);
        placesInput.setTextColor(getResources().getColor(R.color.greyed_text));
        addPlaceAtMyLocationBtn = findViewById(R.id.addPlaceAtMyLocationBtn);
        brochureContainer = findViewById(R.id.brochures_container);
        brochureListView = findViewById(R.id.brochure_listview);
        brochure_button = findViewById(R.id.brochures_button);
        brochures_expand_button = findViewById(R.id.brochures_expand_button);

        addPlaceModal = findViewById(R.id.add_place_modal);
        addPlaceCancelButton = findViewById(R.id.addPlaceCancelButton);
        addPlaceYesButton = findViewById(R.id.addPlaceYesButton);

        placesDrawer = findViewById(R.id.places_drawer);
        switchEditPlacesMode = findViewById(R.id.switchEditPlacesMode);
        placesListView = findViewById(R.id.placesListView);
        editPlacesBtn = findViewById(R.id.editPlacesBtn);
        placesButton = findViewById(R.id.myPlacesButton);
        placesButton.setVisibility(View.GONE);
        // The adapter wraps the static myPlaces list; because the adapter ignores observers, later
        // changes show only when configurePlaceView or another handler builds a new one.
        placesListAdapter = new PlacesListAdapter(getApplicationContext(), R.layout.places_list_item, myPlaces);
        placesListView.setAdapter(placesListAdapter);
        editPlacesFormContainer = findViewById(R.id.editPlacesFormContainer);
        backToPlacesBtn = findViewById(R.id.backToPlacesBtn);
        deletePlacesBtn = findViewById(R.id.delete_places_btn);

        // Saves the label typed into the edit form. label_edit_text is looked up in
        // PlacesListAdapter.getView, so a list row must have been drawn first. The form slides
        // down at once, the list is rebuilt, and update_place_info is sent with all current
        // fields.
        backToPlacesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                slideDown(editPlacesFormContainer);
                // use local currentPlace
                currentPlace.label = label_edit_text.getText().toString();
                // Rebuilding right after setting the label makes the new text show in the drawer
                // before the server answers.
                configurePlaceView();
                // Fields are URL-encoded, description is sent empty, elevation_m is the literal
                // null, and rand comes from getRandom; type must already be set, which
                // addUserPlace and populateMyPlaces do.
                String url = "https://services.example/services/places.php?sid=0.15118479057449252&opt=update_place_info&vizer_place_id=u_place_&place_id="+ URLEncoder.encode(currentPlace.place_id)+"&label="+ URLEncoder.encode(currentPlace.label)+"&description="+ "&address=" + URLEncoder.encode(currentPlace.address)+"&url=&image=&type=" + URLEncoder.encode(currentPlace.type)+"&icon=place_icon_default&lat="+currentPlace.lat+"&lon="+currentPlace.lon+"&elevation_m=null&rand="+getRandom();
                RequestQueue queue = getRequestQueue(getApplicationContext());
                StringRequest updateRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The 400 ms wait lets slideDown's animation finish; clearAnimation then
                        // drops its fill-after offset before the form is set to GONE.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                editPlacesFormContainer.clearAnimation();
                                editPlacesFormContainer.setVisibility(View.GONE);
                            }

                        }, 400);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                })
                {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        // Each places request carries the same Referer and the session cookie,
                        // which is how the service knows whose places to change.
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("Referer", "http://services.example/TsunamiEvac");
                        params.put("Cookie", session_cookie);
                        return params;
                    }
                };
                queue.add(updateRequest);
            }
        });

        // Opening fetches get_places_url and slides the drawer in only once a response arrives, so
        // with no network the drawer stays shut. The rows come from myPlaces, not from this
        // response. Closing needs no request: the drawer slides out and the button colour is
        // restored.
        placesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!placesDrawerIsOpen){
                    // Cleared before each open.
                    userPlacesData = "";
                    RequestQueue queue = getRequestQueue(getApplicationContext());
                    StringRequest placesRequest = new StringRequest(Request.Method.GET, get_places_url, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            placesDrawerIsOpen = true;
                            configurePlaceView();
                            slideRight(placesDrawer);
                            placesButton.setBackgroundColor(getResources().getColor(R.color.yellow_accent));
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    }) {
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("Referer", "http://services.example/TsunamiEvac");
                            params.put("Cookie", session_cookie);
                            return params;
                        }
                    };
                    queue.add(placesRequest);
                }else{
                    // Flag, animation and button colour are changed together here, as on every
                    // other path that closes the drawer.
                    placesDrawerIsOpen = false;
                    slideLeft(placesDrawer);
                    placesButton.setBackgroundColor(getResources().getColor(R.color.NVSbackground));
                }
            }
        });

        // Null tint keeps each menu icon's own colours, so the coloured bulletin badge set by
        // getBulletin shows as drawn.
        navigationView.setItemIconTintList(null);
    }

    /**
     * Each case hides all other fragments and shows one in a single transaction, and also hides or
     * shows the map-only widgets. The map fragment's view gets its visibility set directly as
     * well, besides the fragment hide and show. Returning true marks the item as selected.
     */
    BottomNavigationView.OnNavigationItemSelectedListener navListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            if(gMap != null){
                // The zoom is saved before the map is hidden, so the Map case and mapButtonPressed
                // can later compare it with 11.
                current_zoom = gMap.getCameraPosition().zoom;
            }

            switch (item.getItemId()){
                case R.id.Home:
                    // Each tab releases any fixed orientation that a fragment might have
                    // requested.
                    setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    if(mapDockContainer != null){ mapDockContainer.setVisibility(View.GONE); }
                    if(placesDrawerIsOpen){
                        placesDrawerIsOpen = false;
                        slideLeft(placesDrawer);
                        placesButton.setBackgroundColor(getResources().getColor(R.color.NVSbackground));
                    }
                    // placesButton is still null during the first Home selection made in onCreate,
                    // before the views are looked up, so this step is skipped then.
                    if(placesButton != null){
                        placesDrawer.clearAnimation();
                        placesDrawer.setVisibility(View.GONE);
                    }
                    if(currentMarker != null){
                        currentMarker.hideInfoWindow();
                    }
                    if(brochureContainer != null){ brochureContainer.setVisibility(View.GONE); }
                    transaction.hide(mapFragment);
                    transaction.hide(aboutFragment);
                    transaction.hide(settingsFragment);
                    transaction.hide(bulletinFragment);
                    if (mapFragment.getView() != null){ mapFragment.getView().setVisibility(View.GONE); }
                    transaction.show(homeFragment).commit();
                    // Home hides the bar; it returns only through mapButtonPressed.
                    navigationView.setVisibility(View.GONE);
                    return true;
                case R.id.Map:
                    setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    // Reopens the window that was showing when the user left the map; the flag is
                    // cleared by map taps, window taps and polygon taps.
                    if (INFO_WINDOW_OPEN){ clicked_marker.showInfoWindow(); }
                    if(mapDockContainer != null){ mapDockContainer.setVisibility(View.VISIBLE); }
                    // The single & evaluates every operand, current_zoom included. The container
                    // reappears only above zoom 11 and only when the last showZoomedMapElements
                    // run found at least one brochure.
                    if(brochureContainer != null & brochures_list != null & current_zoom > 11){
                        if(brochures_list.size() > 0){
                            brochureContainer.setVisibility(View.VISIBLE);
                        }
                    }
                    transaction.hide(aboutFragment);
                    transaction.hide(settingsFragment);
                    transaction.hide(homeFragment);
                    transaction.hide(bulletinFragment);
                    transaction.show(mapFragment).commit();
                    if (mapFragment != null){
                        if(mapFragment.getView() != null){
                            mapFragment.getView().setVisibility(View.VISIBLE);
                        }
                    }
                    // The places button is shown only after the map tab has been picked at least
                    // once; onCreate starts it as GONE.
                    placesButton.setVisibility(View.VISIBLE);

                    // The drawer was hidden when the user left the map, so the flag is reset
                    // without any animation.
                    placesDrawerIsOpen = false;

                    return true;
                case R.id.Bulletin:
                    setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    if(mapDockContainer != null){ mapDockContainer.setVisibility(View.GONE); }
                    if(placesButton != null){
                        placesDrawer.clearAnimation();
                        placesDrawer.setVisibility(View.GONE);
                    }
                    if(placesDrawerIsOpen){
                        placesDrawerIsOpen = false;
                        slideLeft(placesDrawer);
                        placesButton.setBackgroundColor(getResources().getColor(R.color.NVSbackground));
                    }
                    if(currentMarker != null){
                        currentMarker.hideInfoWindow();
                    }
                    if(brochureContainer != null){ brochureContainer.setVisibility(View.GONE); }
                    transaction.hide(mapFragment);
                    transaction.hide(homeFragment);
                    transaction.hide(settingsFragment);
                    transaction.hide(aboutFragment);
                    if (mapFragment != null){ mapFragment.getView().setVisibility(View.GONE); }
                    transaction.show(bulletinFragment).commit();
                    return true;
                case R.id.Settings:
                    setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    if(mapDockContainer != null){ mapDockContainer.setVisibility(View.GONE); }
                    if(placesButton != null){
                        placesDrawer.clearAnimation();
                        placesDrawer.setVisibility(View.GONE);
                    }
                    if(placesDrawerIsOpen){
                        placesDrawerIsOpen = false;
                        slideLeft(placesDrawer);
                        placesButton.setBackgroundColor(getResources().getColor(R.color.NVSbackground));
                    }
                    if(currentMarker != null){
                        currentMarker.hideInfoWindow();
                    }
                    if(brochureContainer != null){ brochureContainer.setVisibility(View.GONE); }
                    transaction.hide(mapFragment);
                    transaction.hide(aboutFragment);
                    transaction.hide(settingsFragment);
                    transaction.hide(bulletinFragment);
                    if (mapFragment.getView() != null){ mapFragment.getView().setVisibility(View.GONE); }
                    // When new settings have arrived, the old fragment is removed and a new,
                    // untagged SettingsFragment is added in the same transaction, so the tab shows
                    // a fresh instance after each settings load.
                    if (!SETTINGS_LOADED){
                        transaction.remove(settingsFragment);
                        settingsFragment = new SettingsFragment();
                        transaction.add(R.id.content, settingsFragment);
                        SETTINGS_LOADED = true;
                    }
                    transaction.show(settingsFragment).commit();
                    return true;
                case R.id.About:
                    setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    if(mapDockContainer != null){ mapDockContainer.setVisibility(View.GONE); }
                    if(placesButton != null){
                        placesDrawer.clearAnimation();
                        placesDrawer.setVisibility(View.GONE);
                    }
                    if(placesDrawerIsOpen){
                        placesDrawerIsOpen = false;
                        slideLeft(placesDrawer);
                        placesButton.setBackgroundColor(getResources().getColor(R.color.NVSbackground));
                    }
                    if(currentMarker != null){
                        currentMarker.hideInfoWindow();
                    }
                    if(brochureContainer != null){ brochureContainer.setVisibility(View.GONE); }
                    transaction.hide(mapFragment);
                    transaction.hide(homeFragment);
                    transaction.hide(bulletinFragment);
                    transaction.hide(settingsFragment);
                    if (mapFragment.getView() != null){ mapFragment.getView().setVisibility(View.GONE); }
                    transaction.show(aboutFragment).commit();
                    return true;
            }

            return true;
        }
    };

    /**
     * Slides the view in from one width to its left to its place. For a 300 px wide drawer, x goes
     * from -300 to 0 over 500 ms, and fill-after keeps it at the end position.
     */
    public static void slideRight(View view){
        view.bringToFront();
        view.setVisibility(View.VISIBLE);
        TranslateAnimation animate =
                new TranslateAnimation(0 - view.getWidth(), 0, 0, 0);
        animate.setDuration(500);
        animate.setFillAfter(true);
        view.startAnimation(animate);
    }

    /**
     * Mirror of slideRight. A view animation moves only the drawing, not the view's bounds, so the
     * delayed step clears the animation and sets GONE once the 500 ms slide ends.
     */
    public static void slideLeft(final View view){
        view.bringToFront();
        view.setVisibility(View.VISIBLE);
        TranslateAnimation animate =
                new TranslateAnimation(0, 0 - view.getWidth(), 0, 0);
        animate.setDuration(500);
        animate.setFillAfter(true);
        view.startAnimation(animate);
        // The delay equals the animation's 500 ms, so the view vanishes just as the slide
        // finishes.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.clearAnimation();
                view.setVisibility(View.GONE);
            }
        }, 500);
    }

    /**
     * Starts one view-height below the final place and rises to it; for a 200 px form, y goes from
     * 200 to 0.
     */
    public static void slideUp(View view){
        view.setVisibility(View.VISIBLE);
        view.bringToFront();
        TranslateAnimation animate =
                new TranslateAnimation(
                        0, 0, view.getHeight(), 0);
        animate.setDuration(500);
        animate.setFillAfter(true);
        view.startAnimation(animate);
    }

    /**
     * Moves the view down by its own height and leaves it VISIBLE; callers hide it after a delay
     * of their own (400 ms after the save reply, 500 ms after a delete).
     */
    public static void slideDown(View view){
        view.bringToFront();
        view.setVisibility(View.VISIBLE);
        TranslateAnimation animate =
                new TranslateAnimation(
                        0, 0, 0, view.getHeight());
        animate.setDuration(500);
        animate.setFillAfter(true);
        view.startAnimation(animate);
    }

    /**
     * Shifts a view by the drawer's width rather than its own, so it keeps pace with the sliding
     * drawer; slideBtnLeft plays the same move in reverse.
     */
    public void slideBtnRight(View view){
        TranslateAnimation animate =
                new TranslateAnimation(
                        0, placesDrawer.getWidth(), 0, 0);
        animate.setDuration(500);
        animate.setFillAfter(true);
        view.startAnimation(animate);
    }

    public void slideBtnLeft(View view){
        TranslateAnimation animate =
                new TranslateAnimation(
                        placesDrawer.getWidth() , 0, 0, 0);
        animate.setDuration(500);
        animate.setFillAfter(true);
        view.startAnimation(animate);
    }

    @Override
    public void onMapReady(GoogleMap googleMap){
        // HomeFragment is told the map exists before any layers are added.
        if (homeFragment != null){
            ((HomeFragment)homeFragment).mapReady();
        }
        // From here on, loaders that finish later add their own layers, since gMap is no longer
        // null.
        gMap = googleMap;

        // The blue my-location layer is enabled only when both fine and coarse permission are
        // granted.
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            gMap.setMyLocationEnabled(true);
        }

        // OVERLAYS_ADDED is set here and by OverlayLoader.onPostExecute; here it keeps this step
        // from running when the loader has already added the overlays. Each overlay is drawn at
        // transparency 0.5.
        if(!OVERLAYS_ADDED){
            OR_Overlay = gMap.addTileOverlay(new TileOverlayOptions().transparency(0.5f).tileProvider(OR));
            WA_Overlay = gMap.addTileOverlay(new TileOverlayOptions().transparency(0.5f).tileProvider(WA));
            ROUTES_Overlay = gMap.addTileOverlay(new TileOverlayOptions().transparency(0.5f).tileProvider(ROUTES));
            OVERLAYS_ADDED = true;
        }

        // add regions and markers if they finished loading before the map was ready
        if(lazyMarkers.isEmpty()){ // MARKERS_ADDED tells whether they are shown
            // When markerDrawer finished before the map existed, its onPostExecute found gMap
            // null, so the regions are added here visible and the markers hidden until zoom rises
            // above 11.
            if(MARKERS_LOADED){
                for(PolygonOptions pOpt : polygonOptionsList){
                    Polygon polygon = gMap.addPolygon(pOpt);
                    polygon.setVisible(true);
                    mapRegions.add(polygon);
                }

                for(MarkerOptions mOpt : markerOptionsList){
                    LazyMarker marker = new LazyMarker(gMap, mOpt);
                    marker.setVisible(false);
                    lazyMarkers.add(marker);
                }
            }
        }

        // getBulletin may have stored a bulletin before the map existed; this adds its marker.
        // Latitude and longitude are strings parsed to doubles, z-index 2 puts it above the
        // markers at 1, and the "warning" snippet is the key the click and info-window code check.
        if(!BULLETIN_ADDED){
            if(global_bulletin != null){
                if(global_bulletin.lat != null  & global_bulletin.lon != null){
                    LatLng bulletinPos = new LatLng(Double.parseDouble(global_bulletin.lat), Double.parseDouble(global_bulletin.lon));
                    BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.bulletin_marker_icon);

                    MarkerOptions mOpt = new MarkerOptions()
                            .position(bulletinPos)
                            .title("Tsunami Information Statement")
                            .icon(icon)
                            .snippet("warning")
                            .zIndex(2f);

                    if(bulletin_marker != null){
                        bulletin_marker.remove();
                    }
                    bulletin_marker = gMap.addMarker(mOpt);
                    global_bulletin.marker = bulletin_marker;
                    BULLETIN_ADDED = true;
                }
            }
        }

        // The places fetch started in onCreate skipped drawing markers because gMap was null, so a
        // logged-in user's places are fetched again now.
        if(LOGGED_IN){
            if(!PLACES_ADDED){
                getUserPlaces(getApplicationContext());
            }
        }

        // Returns true so the map's default marker handling does not run. The camera centre
        // becomes the marker's screen point plus (dx, dy); if dy were 200 px, the camera would
        // centre 200 px below the marker, leaving the marker 200 px above centre and room for its
        // window.
        gMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                clicked_marker = marker;
                marker.showInfoWindow();

                // Offsets come from dimension resources, so they scale with screen density.
                int dY = getResources().getDimensionPixelSize(R.dimen.map_dy);
                int dX = getResources().getDimensionPixelSize(R.dimen.map_dx);
                if(marker.getSnippet() != null){
                    if(marker.getSnippet().equals("warning")){
                        // Below zoom 5 the camera zooms in first; 500 ms later the offset is
                        // computed from the new projection, because a projection only holds for
                        // the zoom it was read at.
                        if(gMap.getCameraPosition().zoom < 5){
                            gMap.animateCamera(CameraUpdateFactory.zoomTo(5));
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Projection projection = gMap.getProjection();
                                    Point markerPoint = projection.toScreenLocation(marker.getPosition());
                                    Point newPoint = new Point(markerPoint.x+dX, markerPoint.y+getResources().getDimensionPixelSize(R.dimen.bulletin_map_dy));
                                    LatLng newLatLng = projection.fromScreenLocation(newPoint);
                                    gMap.animateCamera(CameraUpdateFactory.newLatLng(newLatLng));
                                }
                            }, 500);
                        }
                        else{
                            Projection projection = gMap.getProjection();
                            Point markerPoint = projection.toScreenLocation(marker.getPosition());
                            Point newPoint = new Point(markerPoint.x+dX, markerPoint.y+getResources().getDimensionPixelSize(R.dimen.bulletin_map_dy));
                            LatLng newLatLng = projection.fromScreenLocation(newPoint);
                            gMap.animateCamera(CameraUpdateFactory.newLatLng(newLatLng));
                        }
                        // After 500 ms, once the camera has moved, the window is shown again and
                        // the polygon listener is replaced by one that only clears
                        // INFO_WINDOW_OPEN; onInfoWindowClose restores the zoom-to-region listener
                        // 500 ms after the window closes.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                marker.showInfoWindow();
                                INFO_WINDOW_OPEN = true;

                                gMap.setOnPolygonClickListener(new GoogleMap.OnPolygonClickListener() {
                                    @Override
                                    public void onPolygonClick(Polygon polygon) {
                                        INFO_WINDOW_OPEN = false;
                                    }
                                });
                            }
                        }, 500);
                    }
                    else if(marker.getSnippet().equals("place")){
                        // Place markers get the same offset as server markers and keep their
                        // window open at once, with no zoom step.
                        Projection projection = gMap.getProjection();
                        Point markerPoint = projection.toScreenLocation(marker.getPosition());
                        Point newPoint = new Point(markerPoint.x+dX, markerPoint.y+dY);
                        LatLng newLatLng = projection.fromScreenLocation(newPoint);
                        gMap.animateCamera(CameraUpdateFactory.newLatLng(newLatLng));
                        marker.showInfoWindow();
                        INFO_WINDOW_OPEN = true;

                        gMap.setOnPolygonClickListener(new GoogleMap.OnPolygonClickListener() {
                            @Override
                            public void onPolygonClick(Polygon polygon) {
                                INFO_WINDOW_OPEN = false;
                            }
                        });
                    }
                }
                else {
                    // Server markers carry no snippet; markerDrawer builds their options with a
                    // title only.
                    Projection projection = gMap.getProjection();
                    Point markerPoint = projection.toScreenLocation(marker.getPosition());
                    Point newPoint = new Point(markerPoint.x+dX, markerPoint.y+dY);
                    LatLng newLatLng = projection.fromScreenLocation(newPoint);
                    gMap.animateCamera(CameraUpdateFactory.newLatLng(newLatLng));
                    marker.showInfoWindow();
                    INFO_WINDOW_OPEN = true;

                    gMap.setOnPolygonClickListener(new GoogleMap.OnPolygonClickListener() {
                        @Override
                        public void onPolygonClick(Polygon polygon) {
                            INFO_WINDOW_OPEN = false;
                        }
                    });
                }

                // Consumes the click in every branch.
                return true;
            }
        });

        // Fits the camera to the tapped polygon's points with 12 px padding. moveCamera is not
        // animated, and showZoomedMapElements is called straight away instead of waiting for the
        // camera listener.
        gMap.setOnPolygonClickListener(new GoogleMap.OnPolygonClickListener() {
            @Override
            public void onPolygonClick(Polygon polygon) {
                // Get the bounds of the new region
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (LatLng latLng : polygon.getPoints()) {
                    builder.include(latLng);
                }

                // Update camera to center on the new region
                CameraUpdate cUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), 12);
                // moveCamera jumps at once, so showZoomedMapElements reads the visible region
                // after the move.
                gMap.moveCamera(cUpdate);
                showZoomedMapElements();

                INFO_WINDOW_OPEN = false;
            }
        });

        // Shows the add-place modal at once. For a logged-in user the place is saved through
        // addUserPlace before any answer: Yes only closes the modal and the drawer, while Cancel
        // deletes the saved place again. The address and zone lookups block the UI thread until
        // they return.
        gMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                addPlaceModal.setVisibility(View.VISIBLE);
                INFO_WINDOW_OPEN = false;

                // The place is final so the Cancel listener set below can find it once
                // addUserPlace has given it an id.
                final Place place = new Place();
                if(LOGGED_IN){
                    place.description = "No Description";
                    place.address = getAddressFromLocation(getApplicationContext(), latLng.latitude, latLng.longitude);
                    place.lat = latLng.latitude;
                    place.lon = latLng.longitude;

                    if(place.address != null){
                        place.label = place.address;
                    } else{
                        // Used when reverse geocoding gives no address; with one decimal,
                        // (45.5231, -122.6765) becomes the label "Place at (45.5, -122.7)".
                        DecimalFormat df = new DecimalFormat("#.0");
                        place.label = "Place at (" + df.format(place.lat) + ", " + df.format(place.lon) +")";
                    }
                    place.evac_zone_type = getZone(place.lat, place.lon);
                    place.evac_zone_string = getZoneMsg(place.lat, place.lon);
                    // addUserPlace fills place_id and the markerMap entry only when the server
                    // replies.
                    addUserPlace(place, getApplicationContext());
                }

                // These listeners are replaced on every long press, so each press's own place is
                // the one Yes and Cancel act on.
                addPlaceYesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(LOGGED_IN){
                            addPlaceModal.setVisibility(View.GONE);
                            if(placesDrawerIsOpen){
                                placesDrawerIsOpen = false;
                                slideLeft(placesDrawer);
                                placesButton.setBackgroundColor(getResources().getColor(R.color.NVSbackground));
                            }
                        }
                    }
                });

                // A logged-out user sees the disabled button look; Yes then does nothing and
                // Cancel only hides the modal.
                if (!LOGGED_IN){
                    addPlaceYesButton.setBackgroundResource(R.drawable.map_button_add_place_disabled);
                }
                else{
                    addPlaceYesButton.setBackgroundResource(R.drawable.map_button_add_place);
                }

                addPlaceCancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(LOGGED_IN){
                            addPlaceModal.setVisibility(View.GONE);
                            // Needs the add response to have arrived, since that sets place_id and
                            // the markerMap entry; the place is removed from myPlaces here without
                            // waiting for the delete reply.
                            markerMap.get(place.place_id).remove();
                            deleteUserPlace(place, getApplicationContext());
                            myPlaces.remove(place);
                        }
                        else{
                            addPlaceModal.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });


        // Returns quietly when neither location permission is granted. The last known location may
        // be null, and then nothing happens. A place is saved only when no saved place has the
        // same geocoded address, and isLocationSaved shows a toast when one does.
        addPlaceAtMyLocationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    //location permission required
                    return;
                }

                // The callback runs on the main thread, so the geocoding and zone lookups below
                // block the UI while they run.
                mFusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {

                        if (location != null) {
                            Place place = new Place();
                            place.label = "My Location";
                            place.address = getAddressFromLocation(getApplicationContext(), location.getLatitude(), location.getLongitude());
                            place.lat = location.getLatitude();
                            place.lon = location.getLongitude();
                            if(LOGGED_IN){
                                place.evac_zone_type = getZone(place.lat, place.lon);
                                place.evac_zone_string = getZoneMsg(place.lat, place.lon);
                            }

                            // animateCamera is set even for a logged-out user, but only
                            // addUserPlace's success reply acts on it and clears it.
                            if(!isLocationSaved(getApplicationContext(), place.address)){
                                animateCamera = true;
                                if(LOGGED_IN){
                                    addUserPlace(place, getApplicationContext());
                                }
                            }

                            if(placesDrawerIsOpen){
                                placesDrawerIsOpen = false;
                                slideLeft(placesDrawer);
                                placesButton.setBackgroundColor(getResources().getColor(R.color.NVSbackground));
                            }
                        }
                    }
                });
            }
        });

        // Enter in the search field geocodes the typed text and saves a place there. addUserPlace
        // shows a login toast when the user is logged out. Both outcomes clear the field, close
        // the drawer and hide the keyboard.
        placesInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int key, KeyEvent keyEvent) {
                // Only the key-down of Enter is handled and consumed; every other key returns
                // false so the EditText still receives it.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    if (key == KeyEvent.KEYCODE_ENTER) {
                        Place place = new Place();

                        String addressInput = placesInput.getText().toString();
                        LatLng loc = getLocationFromAddress(getApplicationContext(), addressInput);

                        if(loc != null){
                            place.address = getAddressFromLocation(getApplicationContext(), loc.latitude, loc.longitude);
                            // The typed text becomes the label when reverse geocoding finds no
                            // address for the coordinates found.
                            place.label = place.address != null ? place.address : addressInput;
                            place.lat = loc.latitude;
                            place.lon = loc.longitude;
                            if(LOGGED_IN){
                                place.evac_zone_type = getZone(place.lat, place.lon);
                                place.evac_zone_string = getZoneMsg(place.lat, place.lon);
                            }

                            animateCamera = true;
                            addUserPlace(place, getApplicationContext());
                            placesInput.setText("");
                            if(placesDrawerIsOpen){
                                placesDrawerIsOpen = false;
                                slideLeft(placesDrawer);
                                placesButton.setBackgroundColor(getResources().getColor(R.color.NVSbackground));
                            }
                            if(view != null){
                                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                            }

                            return true;
                        }
                        else{
                            Toast.makeText(getApplicationContext(), "Please enter a valid address", Toast.LENGTH_SHORT).show();
                            placesInput.setText("");
                            if(placesDrawerIsOpen){
                                placesDrawerIsOpen = false;
                                slideLeft(placesDrawer);
                                placesButton.setBackgroundColor(getResources().getColor(R.color.NVSbackground));
                            }
                            if(view != null){
                                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                            }

                            return true;
                        }
                    }
                }
                return false;
            }
        });

        // Runs on every camera move. Below zoom 3 the clicked window is hidden. Above zoom 11
        // showZoomedMapElements runs on each event, so the brochure list keeps up with panning. At
        // or below 11 the regions return, the lazy markers hide and the brochures disappear.
        gMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                CameraPosition cameraPosition = gMap.getCameraPosition();
                if(cameraPosition.zoom < 3){
                    if(clicked_marker != null){
                        clicked_marker.hideInfoWindow();
                    }
                }
                if(cameraPosition.zoom > 11) {
                    //show lazy markers
                    showZoomedMapElements();

                } else{
                    //show regions and hide zoomed-in markers
                    if(!REGIONS_VISIBLE){
                        for(Polygon polygon : mapRegions){
                            polygon.setVisible(true);
                        }
                    }
                    // Markers are hidden only when they are shown; MARKERS_ADDED is cleared inside
                    // the loop, so it stays set when lazyMarkers is empty.
                    if(MARKERS_ADDED){
                        for(LazyMarker marker : lazyMarkers){
                            marker.setVisible(false);
                            MARKERS_ADDED = false;
                        }
                    }
                    // The brochure container is hidden at low zoom whatever it held.
                    brochureContainer.setVisibility(View.GONE);
                }
            }
        });

        // Tapping a window closes it and clears the flag, so the Map tab will not reopen it.
        gMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                INFO_WINDOW_OPEN = false;
                marker.hideInfoWindow();
            }
        });

        // A plain tap forgets the tapped marker and closes the drawer.
        gMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                INFO_WINDOW_OPEN = false;
                clicked_marker = null;
                // close drawer
                if(placesDrawerIsOpen){
                    placesDrawerIsOpen = false;
                    slideLeft(placesDrawer);
                    placesButton.setBackgroundColor(getResources().getColor(R.color.NVSbackground));
                }
            }
        });

        // getInfoWindow always returns null, so the map keeps its default frame and asks
        // getInfoContents for what goes inside.
        gMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                // the default frame is used; contents come from getInfoContents
                if(marker.getSnippet() != null){
                    getLayoutInflater().inflate(R.layout.info_window, null);
                }
                else{
                    View v = getLayoutInflater().inflate(R.layout.info_window, null);
                    TextView elevationTextView = v.findViewById(R.id.elevation);
                    elevationTextView.setVisibility(View.GONE);
                }

                // Returning null, not a view, is what routes the map to getInfoContents.
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                // currentMarker tracks the marker whose contents were built last, so the tab
                // handlers can hide its window.
                currentMarker = marker;
                // An anchor of (0.5, 0.5) places the window's tip at the centre of the marker
                // image rather than at its top.
                marker.setInfoWindowAnchor(0.5f, 0.5f);
                if(marker.getSnippet() != null) {
                    if(marker.getSnippet().equals("place")){
                        View v = getLayoutInflater().inflate(R.layout.place_info_window, null, false);
                        // Place marker titles are place_ids; when no place matches, the unfilled
                        // layout is returned.
                        Place myPlace = PlacesMap.get(marker.getTitle());
                        if(myPlace != null){
                            //view elements
                            TextView name = v.findViewById(R.id.name);
                            TextView lat = v.findViewById(R.id.lat);
                            TextView lon = v.findViewById(R.id.lon);
                            TextView address = v.findViewById(R.id.address);
                            TableRow address_row = v.findViewById(R.id.address_row);
                            ImageView threat_color = v.findViewById(R.id.threat_color);
                            TextView threat_label = v.findViewById(R.id.threat_label);
                            TextView threat_title = v.findViewById(R.id.threat_title);


                            String latString = "";
                            String lonString = "";

                            // Several zone names share a colour: four hazard or local names map to
                            // yellow, two distant names to orange, and any name not listed falls
                            // to dark grey like outside. A null zone leaves the image cleared.
                            String colorId = myPlace.evac_zone_type;
                            if(colorId != null){

                                threat_color.setImageDrawable(null);
                                switch (colorId){
                                    case "outside":
                                        threat_color.setImageDrawable(getResources().getDrawable(R.drawable.dark_grey_square));
                                        break;
                                    case "safe":
                                        threat_color.setImageDrawable(getResources().getDrawable(R.drawable.green_square));
                                        break;
                                    case "mostly_safe":
                                        threat_color.setImageDrawable(getResources().getDrawable(R.drawable.mostly_safe_icon));
                                        break;
                                    case "seattle_fault":
                                    case "hazard":
                                    case "hazard-local":
                                    case "local":
                                        threat_color.setImageDrawable(getResources().getDrawable(R.drawable.yellow_square));
                                        break;
                                    case "hazard-distant":
                                    case "distant":
                                        threat_color.setImageDrawable(getResources().getDrawable(R.drawable.orange_square));
                                        break;
                                    default:
                                        threat_color.setImageDrawable(getResources().getDrawable(R.drawable.dark_grey_square));
                                        break;
                                }
                            }

                            if(myPlace.evac_zone_string != null){
                                threat_label.setText(myPlace.evac_zone_string);
                            }

                            threat_title.setText("Tsunami Zone Information");

                            // A null format shows the raw doubles with a degree sign, e.g.
                            // "45.5231°". A format other than DD, DMS or DDM leaves both strings
                            // empty.
                            if(lat_lon_format != null){
                                switch (lat_lon_format) {
                                    case "DD":
                                        ArrayList <String> latLonDD = formatDD(myPlace.lat, myPlace.lon);
                                        latString = latLonDD.get(0);
                                        lonString = latLonDD.get(1);
                                        break;
                                    case "DMS":
                                        ArrayList <String> latLonDMS = formatDMS(myPlace.lat, myPlace.lon);
                                        latString = latLonDMS.get(0);
                                        lonString = latLonDMS.get(1);
                                        break;
                                    case "DDM":
                                        ArrayList <String> latLonDDM = formatDDM(myPlace.lat, myPlace.lon);
                                        latString = latLonDDM.get(0);
                                        lonString = latLonDDM.get(1);
                                        break;

                                }
                            } else{
                                latString = myPlace.lat.toString()+"\u00b0";
                                lonString = myPlace.lon.toString()+"\u00b0";
                            }

                            // When the label is the address itself, only the text before the first
                            // comma is shown, e.g. "12 Main St, Town, State" becomes "12 Main St",
                            // truncated to 30 characters.
                            if(myPlace.address != null){
                                String splitAddress = myPlace.address.split(",")[0];
                                if(myPlace.label.equals(myPlace.address)){
                                    name.setText(truncateString(splitAddress,30));
                                }
                                else{
                                    name.setText(truncateString(myPlace.label,30));
                                }
                                address.setText(Html.fromHtml(myPlace.address));
                            }
                            else{
                                name.setText(myPlace.label);
                                address_row.setVisibility(View.GONE);
                            }

                            lat.setText(Html.fromHtml(latString));
                            lon.setText(Html.fromHtml(lonString));
                        }
                        return v;
                    }
                    else if(marker.getSnippet().equals("warning")){
                        // Builds the bulletin window from global_bulletin, which getBulletin must
                        // have filled; every field is read as a string.
                        View v = getLayoutInflater().inflate(R.layout.warning_info_window, null);
                        TextView statement = v.findViewById(R.id.statement);
                        statement.setText(global_bulletin.statement);

                        String category = global_bulletin.category;
                        // Watch, Advisory and Warning each get their own border; Warning also
                        // turns the text white; a category not listed keeps the layout's default
                        // look.
                        switch (category){
                            case "No Bulletin":
                            case "Cancellation":
                            case "Information":
                                statement.setBackgroundDrawable(getResources().getDrawable(R.drawable.no_bulletin_green_border));
                                break;
                            case "Watch":
                                statement.setBackgroundDrawable(getResources().getDrawable(R.drawable.bulletin_watch_border));
                                break;
                            case "Advisory":
                                statement.setBackgroundDrawable(getResources().getDrawable(R.drawable.bulletin_advisory_border));
                                break;
                            case "Warning":
                                statement.setBackgroundDrawable(getResources().getDrawable(R.drawable.bulletin_warning_border));
                                statement.setTextColor(getResources().getColor(R.color.white));
                                break;
                        }
                        TextView magnitude = v.findViewById(R.id.magnitude);
                        magnitude.setText(Html.fromHtml("<b>Magnitude:</b> "+global_bulletin.magnitude));
                        TextView depth = v.findViewById(R.id.depth);
                        depth.setText(Html.fromHtml("<b>Depth:</b> "+global_bulletin.depth_miles));
                        TextView time = v.findViewById(R.id.time);
                        // event_timestamp holds seconds since the epoch, so it is multiplied by
                        // 1000 for Date, which expects milliseconds.
                        Date date = new java.util.Date(Long.parseLong(global_bulletin.event_timestamp)*1000L);
                        SimpleDateFormat sdf = new java.text.SimpleDateFormat("dd MMM yyyy h:mm a z", Locale.getDefault());
                        // AM and PM are lowercased after formatting, and the time zone comes from
                        // the device.
                        String event_time = sdf.format(date).replace("AM","am").replace("PM","pm");
                        time.setText(Html.fromHtml("<b>Time:</b> "+event_time));
                        TextView lat = v.findViewById(R.id.lat);
                        TextView lon = v.findViewById(R.id.lon);

                        TextView title = v.findViewById(R.id.title_text);
                        if(global_bulletin.title!=null){
                            title.setText(global_bulletin.title);
                        }


                        TextView warning_message = v.findViewById(R.id.warning_message);
                        // The message is set as plain text, so <br> tags are turned into newlines
                        // here instead of being parsed as HTML.
                        warning_message.setText(global_bulletin.message.replaceAll("<br>","\n"));
                        String latString = "";
                        String lonString = "";
                        // The bulletin's coordinates are stored as strings and parsed only when a
                        // format has been set.
                        if(lat_lon_format != null){
                            Double latitude = Double.parseDouble(global_bulletin.lat);
                            Double longitude = Double.parseDouble(global_bulletin.lon);
                            switch (lat_lon_format) {
                                case "DD":
                                    ArrayList <String> latLonDD = formatDD(latitude, longitude);
                                    latString = latLonDD.get(0);
                                    lonString = latLonDD.get(1);
                                    break;
                                case "DMS":
                                    ArrayList <String> latLonDMS = formatDMS(latitude, longitude);
                                    latString = latLonDMS.get(0);
                                    lonString = latLonDMS.get(1);
                                    break;
                                case "DDM":
                                    ArrayList <String> latLonDDM = formatDDM(latitude, longitude);
                                    latString = latLonDDM.get(0);
                                    lonString = latLonDDM.get(1);
                                    break;
                            }
                        } else{
                            latString = global_bulletin.lat+"\u00b0";
                            lonString = global_bulletin.lon+"\u00b0";
                        }

                        lat.setText(Html.fromHtml("<b>Latitude:</b> "+latString));
                        lon.setText(Html.fromHtml("<b>Longitude:</b> "+lonString));

                        TextView location = v.findViewById(R.id.location);
                        location.setText(Html.fromHtml("<b>Location:</b> "+global_bulletin.location));

                        return v;
                    }
                }
                // Server markers: the title is the marker_id, so the model comes from
                // markerMapbyID.
                View v = getLayoutInflater().inflate(R.layout.info_window, null);
                normemex.nvs.nanoos.org.nvs_tsunami_android.Models.Marker thisMarker = markerMapbyID.get(marker.getTitle());

                TextView nameTextView = v.findViewById(R.id.name);
                nameTextView.setText(truncateString(thisMarker.label,30));

                TextView typeTextView = v.findViewById(R.id.type);
                typeTextView.setText(thisMarker.type);

                TextView latTextView = v.findViewById(R.id.lat);
                TextView lonTextView = v.findViewById(R.id.lon);


                String latString = "";
                String lonString = "";
                if(lat_lon_format != null){
                    switch (lat_lon_format) {
                        case "DD":
                            ArrayList <String> latLonDD = formatDD(thisMarker.lat, thisMarker.lon);
                            latString = latLonDD.get(0);
                            lonString = latLonDD.get(1);
                            break;
                        case "DMS":
                            ArrayList <String> latLonDMS = formatDMS(thisMarker.lat, thisMarker.lon);
                            latString = latLonDMS.get(0);
                            lonString = latLonDMS.get(1);
                            break;
                        case "DDM":
                            ArrayList <String> latLonDDM = formatDDM(thisMarker.lat, thisMarker.lon);
                            latString = latLonDDM.get(0);
                            lonString = latLonDDM.get(1);
                            break;

                    }
                } else{
                    latString = thisMarker.lat.toString()+"\u00b0";
                    lonString = thisMarker.lon.toString()+"\u00b0";
                }

                latTextView.setText(latString);
                lonTextView.setText(lonString);

                TextView elevationTextView = v.findViewById(R.id.elevation);
                // Units "v1" show the stored metres unchanged; any other setting converts to feet
                // with two decimals, e.g. 12.5 m × 3.281 = 41.0125, shown as "41.01 ft". With no
                // settings loaded or no elevation, the field keeps the layout text.
                DecimalFormat df = new DecimalFormat("#.00");
                if (units_mode != null){
                    if(thisMarker.elevation != null){
                        if(units_mode.equals("v1")){
                            elevationTextView.setText(thisMarker.elevation+" m");
                        }
                        else{
                            elevationTextView.setText(df.format(thisMarker.elevation*3.281)+" ft");
                        }
                    }
                }

                TextView addressTextView = v.findViewById(R.id.address);
                // Reverse geocoding runs each time the window is built, blocking the UI thread
                // until the Geocoder returns.
                addressTextView.setText(getAddressFromLocation(getApplicationContext(), thisMarker.lat, thisMarker.lon));

                return v;
            }
        });

        // Marker clicks replace the polygon listener with one that only clears a flag; 500 ms
        // after a window closes, the zoom-to-region listener is put back.
        gMap.setOnInfoWindowCloseListener(new GoogleMap.OnInfoWindowCloseListener() {
            @Override
            public void onInfoWindowClose(Marker marker) {
                new android.os.Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        gMap.setOnPolygonClickListener(new GoogleMap.OnPolygonClickListener() {
                            @Override
                            public void onPolygonClick(Polygon polygon) {
                                // Get the bounds of the new region
                                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                for (LatLng latLng : polygon.getPoints()) {
                                    builder.include(latLng);
                                }

                                // Update camera to center on the new region
                                CameraUpdate cUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), 12);
                                gMap.moveCamera(cUpdate);
                                showZoomedMapElements();

                                INFO_WINDOW_OPEN = false;
                            }
                        });
                    }
                }, 500);
            }
        });


        // Opens at zoom 5 on (47.6, -122.3), below the zoom-11 threshold, so regions show and
        // markers stay hidden at first.
        LatLng oregon = new LatLng(47.6, -122.3);
        gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(oregon, 5));

    }

    @Override
    public void mapButtonPressed(){
        // Showing the bar and selecting Map runs navListener's Map case, which shows the map
        // fragment and the places button.
        navigationView.setVisibility(View.VISIBLE);
        navigationView.setSelectedItemId(R.id.Map);
        // INVISIBLE keeps the container's layout space while hiding it below zoom 11.
        if(current_zoom < 11){
             brochureContainer.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public void showBulletinButtonPressed(){

    }

    /**
     * Blocks on the network, so it must run off the UI thread; markerDrawer calls it in the
     * background. Icons whose URL contains tez_elevation.png are scaled to 40×40 px, all others to
     * 75×90, without filtering. An IOException gives null.
     */
    public static Bitmap getBitmapFromURL(String src) {
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap image = BitmapFactory.decodeStream(input);
            if(src.contains("tez_elevation.png")) {
                image = Bitmap.createScaledBitmap(image, 40, 40, false);
            }
            else {
                image = Bitmap.createScaledBitmap(image, 75, 90, false);
            }
            return image;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Blocks while the Geocoder looks up one result and returns its first address line. It returns
     * null when there are no results, and also after an IOException, since address is still null
     * then.
     */
    public static String getAddressFromLocation(Context context, Double lat, Double lng){
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        String address = null;
        try {
            // An empty result list makes get(0) throw IndexOutOfBoundsException, which the second
            // catch turns into null.
            List<Address> addresses = geocoder.getFromLocation(lat, lng,1);
            address = addresses.get(0).getAddressLine(0);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IndexOutOfBoundsException ex){
            return null;
        }
        return  address;
    }

    /**
     * Forward geocodes up to five matches and uses the first. A null input, no match, or an
     * IOException all give null, which the search handler reports as an invalid address.
     */
    public static LatLng getLocationFromAddress(Context context, String inputtedAddress) {
        Geocoder coder = new Geocoder(context);
        if (inputtedAddress != null){
            try {
                // May throw an IOException
                List<Address> address = coder.getFromLocationName(inputtedAddress, 5);
                // Covers an empty list.
                if (address.size() <= 0){
                    return null;
                }
                Address loc = address.get(0);
                return new LatLng(loc.getLatitude(), loc.getLongitude());
            } catch (IOException ex) {
                ex.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Linear scan by place_id; populateMyPlaces uses it so a repeated fetch does not add the same
     * place twice.
     */
    public static Boolean isPlaceSaved(String placeId){
        for(Place p: myPlaces){
            if(p.place_id.equals(placeId)) {
                System.out.println("place already saved");
                return true;
            }
        }
        return false;
    }

    /**
     * Compares geocoded address strings; a null address never matches. A match also shows a toast,
     * so callers get user feedback from the check itself.
     */
    public static Boolean isLocationSaved(Context context, String address){
        for(Place p: myPlaces){
            if(address != null && address.equals(p.address)) {
                Toast.makeText(context, "Place at this location already saved", Toast.LENGTH_LONG).show();
                return true;
            }
        }
        return false;
    }

    /**
     * Shared buffer: the worker thread writes it and the caller reads it after join. getZone and
     * getZoneMsg are both static synchronized, so they lock the class and never interleave on this
     * field.
     */
    public static String evac_zone_data = "";
    /**
     * The request runs on a new thread because Android forbids network calls on the main thread,
     * but join makes the caller wait for the whole reply anyway. It returns the reply's zone
     * string, or null when the reply is empty, is not JSON, or lacks that key.
     */
    public static synchronized String getZone(final Double lat, final Double lon){
        final String get_zone = "http://services.example/services/normemex.php?opt=get_evac_region&lat="+lat+"&lon="+lon;
        Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
                try {
                    evac_zone_data = "";
                    URL url = new URL(get_zone);
                    InputStream in = url.openStream();
                    Scanner scanner = new Scanner(in);

                    // Lines are joined with no separator, which JSON parsing does not need.
                    while (scanner.hasNext()) {
                        String line = scanner.nextLine();
                        evac_zone_data += line;
                    }
                    scanner.close();

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
        try {
            // An interrupt ends the wait early, and then the parse below sees whatever the buffer
            // holds.
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try {
            // An empty buffer after a failed read fails to parse and lands in the JSONException
            // branch.
            JSONObject obj = new JSONObject(evac_zone_data);
            return obj.getString("zone");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sends the same request as getZone and returns the zone_msg field instead; callers that need
     * both make two separate requests.
     */
    public static synchronized String getZoneMsg(final Double lat, final Double lon){
        final String get_zone = "http://services.example/services/normemex.php?opt=get_evac_region&lat="+lat+"&lon="+lon;
        Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
                try {
                    evac_zone_data = "";
                    URL url = new URL(get_zone);
                    InputStream in = url.openStream();
                    Scanner scanner = new Scanner(in);

                    while (scanner.hasNext()) {
                        String line = scanner.nextLine();
                        evac_zone_data += line;
                    }
                    scanner.close();


                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
        try {
            thread.join();

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try {
            JSONObject obj = new JSONObject(evac_zone_data);
            return obj.getString("zone_msg");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Handles request code 1 from onCreate. loadMap runs whether or not permission was granted, so
     * the map loads either way; only a grant also reads a last known location.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    loadMap();

                    LocationManager mLocationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);

                    // A missing LocationManager gives null, and Boolean.TRUE.equals treats null as
                    // false, so the network branch is taken.
                    Boolean isGPSEnabled = mLocationManager != null ? mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) : null;
                    Location myLocation;
                    if (Boolean.TRUE.equals(isGPSEnabled)) {
                        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        // The re-check satisfies the lint rule for calls that need permission; the
                        // request asked for fine location, so a grant passes it.
                        myLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    }
                    //Use network location provider if GPS is disabled
                    else {
                        myLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }

                    if (myLocation != null) {
                        currentLat = myLocation.getLatitude();    //Get Current Latitude
                        currentLon = myLocation.getLongitude();   //Get Current Longitude
                    }

                } else {
                    loadMap();
                }
                return;
            }
        }
    }

    /**
     * Parses the places array and adds every place whose id is not yet in myPlaces to both
     * myPlaces and PlacesMap. Each new place costs two blocking zone lookups. A JSON error stops
     * the loop but keeps the places already added.
     */
    public static void populateMyPlaces(String response){
        try{
            JSONObject obj = new JSONObject(response);
            JSONArray places = obj.getJSONArray("places");

            for(int i = 0; i < places.length(); i++) {
                JSONObject placeObj = (JSONObject)places.get(i);
                // Skipping known ids lets getUserPlaces run again from onMapReady without
                // duplicating entries.
                if(!isPlaceSaved(placeObj.getString("place_id"))){
                    Place p = new Place();
                    p.place_id = placeObj.getString("place_id");
                    p.label = placeObj.getString("label");
                    p.lat = placeObj.getDouble("lat");
                    p.lon = placeObj.getDouble("lon");
                    p.description = placeObj.getString("description");
                    p.evac_zone_string = getZoneMsg(p.lat, p.lon);
                    p.evac_zone_type = getZone(p.lat, p.lon);
                    p.type = placeObj.getString("type");
                    p.address = placeObj.getString("address");
                    p.icon = placeObj.getString("icon");
                    myPlaces.add(p);
                    PlacesMap.put(p.place_id, p);
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    public static RequestQueue requestQueue;

    /** The app's one request queue, made on first use. */
    public static synchronized RequestQueue getRequestQueue(Context context){
        // synchronized so two first calls cannot build two queues; the application context keeps
        // the queue from holding on to this activity.
        if(requestQueue == null){
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * Fetches the user's places and merges them through populateMyPlaces. Markers are drawn only
     * when the map exists and places have not been drawn yet; otherwise onMapReady fetches again.
     */
    public static void getUserPlaces(final Context context){
        RequestQueue queue = getRequestQueue(context);
        StringRequest placesRequest = new StringRequest(Request.Method.GET, get_places_url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        populateMyPlaces(response);

                        // Each marker's title is its place_id, which the click, info-window and
                        // delete code use to find the place.
                        if(!PLACES_ADDED && gMap != null){ // before the map is ready, onMapReady asks again
                            for(Place p: myPlaces){
                                LatLng place = new LatLng(p.lat, p.lon);
                                BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.places_marker);
                                Marker marker = gMap.addMarker(new MarkerOptions()
                                        .position(place)
                                        .snippet("place")
                                        .title(p.place_id)
                                        .icon(icon));
                                markerMap.put(p.place_id, marker);
                                // Set inside the loop, so an empty list leaves it false and
                                // onMapReady will fetch again.
                                PLACES_ADDED = true;
                            }
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        //on error
                    }
                })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Referer", "http://services.example/TsunamiEvac");
                params.put("Cookie", session_cookie);
                return params;
            }
        };
        queue.add(placesRequest);
    }

    /**
     * Sends delete_place for the place's id. On success it removes the marker and the markerMap
     * and PlacesMap entries. Removing from myPlaces is the caller's job, and both callers do it
     * without waiting for the reply.
     */
    public static void deleteUserPlace(final Place p, final Context context){
        String url = "https://services.example/services/places.php?sid=0.4965823810377483&opt=delete_place&vizer_place_id=u_place_"+p.place_id+"&place_id="+p.place_id+"&rand="+getRandom();
        RequestQueue queue = getRequestQueue(context);
        StringRequest deleteRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        System.out.println(response);
                        // Requires a marker for this id.
                        markerMap.get(p.place_id).remove();
                        markerMap.remove(p.place_id);
                        PlacesMap.remove(p.place_id);
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        //on error
                    }
                })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Referer", "http://services.example/TsunamiEvac");
                params.put("Cookie", session_cookie);
                return params;
            }
        };
        queue.add(deleteRequest);
    }

    /**
     * Logged out: only a toast. Logged in: add_place is sent, the reply's place_id is stored, the
     * place is added to the lists and the map, the camera flies there if asked, and
     * update_place_info is sent with the same fields.
     */
    public static void addUserPlace(final Place place, final Context context){
        if(!LOGGED_IN){
            Toast.makeText(context, "Please log in to NVS to add a place", Toast.LENGTH_LONG).show();
        }
        else{
            String address = "";
            // The address parameter is left out when reverse geocoding found none.
            if(place.address != null){
                address = "&address="+URLEncoder.encode(place.address);
            }
            // The address part follows an empty description. Label "Home" and address "1 A St"
            // give "...&label=Home&description=&address=1+A+St&url=...", since URLEncoder turns
            // spaces into "+".
            String url = "https://services.example/services/places.php?sid=0.15118479057449252&opt=add_place&vizer_place_id=u_place_&label="+URLEncoder.encode(place.label)+"&description="+address+"&url=&image=&type=Generic"+"&icon=place_icon_default&lat="+place.lat+"&lon="+place.lon+"&elevation_m=null&rand="+getRandom();
            RequestQueue queue = getRequestQueue(context);
            StringRequest addRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>()
                    {
                        @Override
                        public void onResponse(String response) {
                            // response

                            try{
                                JSONObject obj = new JSONObject(response);
                                // Nothing is added locally until the server has given an id, so a
                                // failed request leaves no trace in the lists or on the map.
                                place.place_id = obj.getString("place_id");
                                place.type = "Generic";
                                myPlaces.add(place);
                                PlacesMap.put(place.place_id, place);
                                BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.places_marker);
                                LatLng placeLatLng = new LatLng(place.lat, place.lon);
                                // The reply handler needs gMap to be set when it runs.
                                Marker marker = gMap.addMarker(new MarkerOptions()
                                        .position(placeLatLng)
                                        .snippet("place")
                                        .title(place.place_id)
                                        .icon(icon));
                                markerMap.put(place.place_id, marker);


                                // move the camera to the new place once it has an id
                                if(animateCamera){
                                    // Zoom 12 is above the zoom-11 threshold, so the camera
                                    // listener reveals markers and brochures around the new place.
                                    CameraUpdate cameraUpdate =  CameraUpdateFactory.newLatLngZoom(placeLatLng, 12);
                                    gMap.animateCamera(cameraUpdate);
                                    animateCamera = false;
                                }

                                String address = "";
                                if(place.address != null){
                                    address = "&address="+URLEncoder.encode(place.address);
                                }
                                // The same fields as the add call are sent again, now with the new
                                // place_id and the type Generic set just above.
                                String url = "https://services.example/services/places.php?sid=0.15118479057449252&opt=update_place_info&vizer_place_id=u_place_&place_id="+ URLEncoder.encode(place.place_id)+"&label="+ URLEncoder.encode(place.label)+"&description="+ address+"&url=&image=&type=" + URLEncoder.encode(place.type)+"&icon=place_icon_default&lat="+place.lat+"&lon="+place.lon+"&elevation_m=null&rand="+getRandom();
                                RequestQueue queue2 = getRequestQueue(context);
                                StringRequest updateRequest = new StringRequest(Request.Method.GET, url,
                                        new Response.Listener<String>()
                                        {
                                            @Override
                                            public void onResponse(String response) {
                                                // response
                                                System.out.println(response);
                                            }
                                        },
                                        new Response.ErrorListener()
                                        {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                //on error
                                            }
                                        })
                                {
                                    @Override
                                    public Map<String, String> getHeaders() throws AuthFailureError {
                                        Map<String, String> params = new HashMap<String, String>();
                                        params.put("Referer", "http://services.example/TsunamiEvac");
                                        params.put("Cookie", session_cookie);
                                        return params;
                                    }
                                };
                                queue2.add(updateRequest);
                            } catch (JSONException e){
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            //on error
                        }
                    })
            {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Referer", "http://services.example/TsunamiEvac");
                    params.put("Cookie", session_cookie);
                    return params;
                }
            };
            queue.add(addRequest);
        }
    }

    /**
     * Replaces the adapter with a new one over myPlaces, so recent changes show, and reinstalls
     * the row-click and edit-switch listeners. Callers run it before opening the drawer and after
     * editing a place.
     */
    public void configurePlaceView(){
        // The adapter ignores data-set observers, so a new adapter is the only way the list
        // redraws.
        placesListView.setAdapter(null);
        placesListAdapter = new PlacesListAdapter(getApplicationContext(), R.layout.places_list_item, myPlaces);
        placesListView.setAdapter(placesListAdapter);
        placesListView.setDivider(null);

        placesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, final View view, int i, long l) {
                final Place myPlace = placesListAdapter.getItem(i);
                // Normal mode: close the drawer, hide the keyboard, jump to the place at zoom 12,
                // and 300 ms later show the zoomed elements and refresh the brochures. A marker
                // must exist in markerMap for the place.
                if(!editPlacesMode){
                    slideLeft(placesDrawer);
                    placesDrawerIsOpen = false;
                    placesButton.setBackgroundColor(getResources().getColor(R.color.NVSbackground));
                    if(view != null){
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            placesDrawer.clearAnimation();
                            placesDrawer.setVisibility(View.GONE);
                        }
                    }, 500);

                    // A place fetched before the map existed has no marker yet until onMapReady's
                    // fetch draws it.
                    Marker marker = markerMap.get(myPlace.place_id);
                    gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 12));
                    // The short delay lets the jumped camera settle before showZoomedMapElements
                    // reads the visible region.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            brochureContainer.setVisibility(View.GONE);
                            showZoomedMapElements();
                        }
                    }, 300);

                    marker.showInfoWindow();
                }
                else{
                    // Edit mode: the form slides up with the place's label, and currentPlace tells
                    // the back button which place to save.
                    slideUp(editPlacesFormContainer);
                    currentPlace = myPlace;
                    label_edit_text.setText(myPlace.label);
                    // The delete listener is replaced on each tap so it always acts on the row
                    // tapped last.
                    deletePlacesBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            deleteUserPlace(myPlace, getApplicationContext());
                            // The list is updated at once, without waiting for the server's reply.
                            myPlaces.remove(myPlace);
                            placesListView.setAdapter(null);
                            placesListAdapter = new PlacesListAdapter(getApplicationContext(), R.layout.places_list_item, myPlaces);
                            placesListView.setAdapter(placesListAdapter);
                            slideDown(editPlacesFormContainer);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    editPlacesFormContainer.clearAnimation();
                                    editPlacesFormContainer.setVisibility(View.GONE);
                                }

                            }, 500);
                        }
                    });
                }
            }
        });

        // Both branches rebuild the adapter; only the editPlacesMode value differs, and getView
        // reads it to draw a border around each row in edit mode.
        switchEditPlacesMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    editPlacesMode = true;
                    placesListView.setAdapter(null);
                    placesListAdapter = new PlacesListAdapter(getApplicationContext(), R.layout.places_list_item, myPlaces);
                    placesListView.setAdapter(placesListAdapter);
                    placesListView.setDivider(null);
                }
                else{
                    editPlacesMode = false;
                    placesListView.setAdapter(null);
                    placesListAdapter = new PlacesListAdapter(getApplicationContext(), R.layout.places_list_item, myPlaces);
                    placesListView.setAdapter(placesListAdapter);
                    placesListView.setDivider(null);
                }
            }
        });
    }

    /**
     * Gives a five-digit number from 10000 to 99999, sent as rand so repeated requests have
     * distinct URLs.
     */
    public static int getRandom(){
        int max=9;
        int min=1;

        Random r = new Random();

        // A leading digit 1 to 9 keeps five digits: digit 4 and rest 27 give 4 × 10000 + 27 =
        // 40027.
        int randomDigit = r.nextInt((max - min) + 1) + min;
        int randomDigits = r.nextInt(10000);

        return (randomDigit * 10000) + randomDigits;
    }

    /**
     * Four decimals with a degree sign; 45.52306 gives "45.5231°". The optional "#" drops a zero
     * integer part, so 0.5 gives ".5000°".
     */
    public static ArrayList<String> formatDD(Double lat, Double lon){
        DecimalFormat df = new DecimalFormat("#.0000");
        ArrayList <String> latLon = new ArrayList<String>();
        latLon.add(df.format(lat)+"\u00b0");
        latLon.add(df.format(lon)+"\u00b0");
        return latLon;
    }

    /**
     * Degrees are the truncated integer part. The remainder is turned into seconds rounded to
     * hundredths and split into minutes and seconds. 45.5231 gives 0.5231 × 360000 = 188316, that
     * is 1883.16 s, so 31' and 23.16", shown as 45° 31' 23.16".
     */
    public static ArrayList<String> formatDMS(Double lat, Double lon){
        ArrayList <String> latLon = new ArrayList<String>();
        DecimalFormat df = new DecimalFormat("#.00");
        int numLatDegree = lat.intValue();
        // The sign stays on the degrees only: -122.6765 gives degrees -122, remainder 0.6765, that
        // is 2435.40 s, shown as -122° 40' 35.40".
        double latSeconds = Math.round(Math.abs(lat-numLatDegree)*360000)/100.0;
        int latMinutes = (int)(latSeconds/60);
        latLon.add(numLatDegree+"\u00b0"+" "+latMinutes+"'"+" "+df.format(latSeconds-(60*latMinutes))+"\"");
        int numLonDegree = lon.intValue();
        double lonSeconds = Math.round(Math.abs(lon-numLonDegree)*360000)/100.0;
        int lonMinutes = (int)(lonSeconds/60);
        latLon.add(numLonDegree+"\u00b0"+" "+lonMinutes+"'"+" "+df.format(lonSeconds-(60*lonMinutes))+"\"");
        return latLon;
    }

    /**
     * Degrees are printed as a Double, so they keep ".0", and the minutes have two decimals:
     * 45.5231 gives "45.0° 31.39'", since 0.5231 × 60 = 31.386.
     */
    public static ArrayList<String> formatDDM(Double lat, Double lon){
        ArrayList <String> latLon = new ArrayList<String>();
        DecimalFormat df = new DecimalFormat("#.00");
        Double numLatDegree = (double) lat.intValue();
        // The absolute value keeps the minutes positive for negative longitudes, leaving the sign
        // on the degrees.
        Double latMinutes = Math.abs(lat-numLatDegree)*60;
        latLon.add(numLatDegree.toString()+"\u00b0"+" "+df.format(latMinutes)+"'");
        Double numLonDegree = (double) lon.intValue();
        Double lonMinutes = Math.abs(lon-numLonDegree)*60;
        latLon.add(numLonDegree.toString()+"\u00b0"+" "+df.format(lonMinutes)+"'");
        return latLon;
    }

    /**
     * Fetches the user's display settings with the session cookie; a successful reply replaces all
     * three format fields, and the next visit to the Settings tab rebuilds that fragment.
     */
    public static void getUserSettings(final Context context){
        RequestQueue queue = getRequestQueue(context);
        StringRequest settingsRequest = new StringRequest(Request.Method.GET, get_settings_url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        try{
                            JSONObject json = new JSONObject(response);
                            String success = json.getString("success");
                            // success is compared as a string, so the reply must carry the text
                            // "true".
                            if (success.equals("true")){
                                // The three values are read one after another, so a missing key
                                // stops at that point and leaves the fields already set in place.
                                units_mode = json.getJSONObject("settings").getString("units_mode");
                                y_axis_mode = json.getJSONObject("settings").getString("y_axis_mode");
                                lat_lon_format = json.getJSONObject("settings").getString("lat_lon_format");
                                //reload fragment
                                SETTINGS_LOADED = false;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        //on error
                    }
                })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Referer", "http://services.example/TsunamiEvac");
                params.put("Cookie", session_cookie);
                return params;
            }
        };
        queue.add(settingsRequest);
    }

    /**
     * Reads the whole response body in 4 KB chunks into memory. It returns null on any
     * IOException, and the tile providers turn that into a null tile. It runs on the map's tile
     * threads.
     */
    public static byte[] downloadData(URL url) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        InputStream is = null;

        try {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Every tile request carries this Referer header.
            connection.addRequestProperty("Referer", "services.example");

            is = connection.getInputStream();
            byte[] buf = new byte[4096];
            int n;

            // The loop stops when read returns -1 at end of stream (or 0).
            while ((n = is.read(buf)) > 0) {
                baos.write(buf, 0, n);
            }
        } catch (IOException ex) {
            System.err.printf("Failed while reading bytes from %s: %s", url.toExternalForm(), ex.getMessage());
            ex.printStackTrace();
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return baos.toByteArray();
    }

    /**
     * Found in onCreate; its icon switches between plus and minus as the brochure list opens and
     * closes.
     */
    public ImageView brochures_expand_button;

    /**
     * Runs when the view is zoomed past 11 or jumped to a region. It hides the region polygons,
     * shows the lazy markers once, and rebuilds the brochure list from what is on screen.
     */
    public void showZoomedMapElements(){
        // REGIONS_VISIBLE is set only inside the loop, so it stays unchanged when no regions
        // exist.
        for(Polygon polygon : mapRegions){
            polygon.setVisible(false);
            REGIONS_VISIBLE = false;
        }
        // MARKERS_ADDED stops repeated camera moves from setting visibility on every marker again.
        if(!MARKERS_ADDED){
            for(LazyMarker marker : lazyMarkers){
                marker.setVisible(true);
                MARKERS_ADDED = true;
            }
        }

        brochures_list = new ArrayList<>();
        // check whether any visible corner lies within Oregon
        LatLngBounds visibleBounds = gMap.getProjection().getVisibleRegion().latLngBounds;
        // The four corners of the visible box, in order NE, SE, SW, NW.
        ArrayList<LatLng> visibleCorners = new ArrayList<LatLng>();
        visibleCorners.add(visibleBounds.northeast);
        visibleCorners.add(new LatLng(visibleBounds.southwest.latitude,visibleBounds.northeast.longitude));
        visibleCorners.add(visibleBounds.southwest);
        visibleCorners.add(new LatLng(visibleBounds.northeast.latitude,visibleBounds.southwest.longitude));

        // Stops at the first corner inside OREGON_BOUNDS, and the flag is false only when none of
        // the four is inside.
        for(LatLng latLng: visibleCorners){
            if(OREGON_BOUNDS.contains(latLng)){
                MAP_WITHIN_OREGON_BOUNDS = true;
                break;
            }
            else{
                MAP_WITHIN_OREGON_BOUNDS = false;
            }
        }

        // A community is listed when any of its four box corners is on screen, and only once; one
        // that covers the whole view with no corner visible is not listed.
        for(Community community : communitiesList){
            ArrayList<LatLng> polyCorners = new ArrayList<LatLng>();

            //form polygon corners based on coordinates
            polyCorners.add(new LatLng(community.lat_n, community.lon_e));
            polyCorners.add(new LatLng(community.lat_s, community.lon_e));
            polyCorners.add(new LatLng(community.lat_s, community.lon_w));
            polyCorners.add(new LatLng(community.lat_n, community.lon_w));
            // The contains check on brochures_list keeps a community from being added once per
            // visible corner.
            for(LatLng latLng : polyCorners) {
                //if any of this community's corners is visible, add it to the brochures list
                if(visibleBounds.contains(latLng) && !brochures_list.contains(community)) {
                    brochures_list.add(community);
                }
            }
        }

        // The custom brochure describes exactly the visible box.
        if(MAP_WITHIN_OREGON_BOUNDS){
            // custom brochure for the visible area
            Community customBrochure = new Community();
            // BrochuresListAdapter finds this entry by its label to give it its own colours.
            customBrochure.label = "Custom Brochure";
            customBrochure.lat_n = visibleBounds.northeast.latitude;
            customBrochure.lat_s = visibleBounds.southwest.latitude;
            customBrochure.lon_e = visibleBounds.northeast.longitude;
            customBrochure.lon_w = visibleBounds.southwest.longitude;
            // The places parameter starts empty and gets one "lat*lon," pair per visible place, so
            // a place at (45.5, -123.9) adds "45.5*-123.9,", which leaves a trailing comma.
            customBrochure.brochure = "http://services.example/services/normemex_brochure.php?opt=load&lat_n="+customBrochure.lat_n+"&lat_s="+customBrochure.lat_s+"&lon_w="+customBrochure.lon_w+"&lon_e="+customBrochure.lon_e+"&places=";
            //build a places string here
            // add user places
            for(Place place : myPlaces){
                // Only places inside the visible box are added to the brochure.
                if(visibleBounds.contains(new LatLng(place.lat, place.lon))){
                    customBrochure.brochure += place.lat.toString()+"*"+place.lon.toString()+",";
                }
            }
            // The custom entry is always last, after the community brochures.
            brochures_list.add(customBrochure);
        }



        // When nothing qualifies, the container keeps its previous visibility.
        if (brochures_list.size()>0){
            brochureContainer.setVisibility(View.VISIBLE);

            // Tapping the header toggles the list between open and closed, switching the plus or
            // minus icon and the background colour.
            brochure_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(brochureListView.getVisibility() == View.VISIBLE){
                        brochureListView.setVisibility(View.GONE);
                        brochures_expand_button.setBackground(getResources().getDrawable(R.drawable.plus_sign));
                        brochureContainer.setBackgroundColor(getResources().getColor(R.color.half_opacity_white));
                    }
                    else{
                        brochureListView.setVisibility(View.VISIBLE);
                        brochures_expand_button.setBackground(getResources().getDrawable(R.drawable.minus_sign));
                        brochureContainer.setBackgroundColor(getResources().getColor(R.color.white));
                    }
                }
            });
            // A new adapter each call, because the adapter ignores observers.
            final BrochuresListAdapter brochuresListAdapter = new BrochuresListAdapter(brochures_list);
            brochureListView.setAdapter(brochuresListAdapter);
            brochureListView.setDivider(null);

            brochureListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, final View view, int i, long l) {

                    final Community community = (Community) brochuresListAdapter.getItem(i);
                    // ACTION_VIEW hands the brochure URL to whichever app handles it, usually a
                    // browser.
                    Intent brochure_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(community.brochure));
                    startActivity(brochure_intent);
                }
            });

        }

    }

    /**
     * An ArrayAdapter whose count and items come from its own placesList reference. Observer
     * registration is overridden to do nothing, so notifyDataSetChanged cannot reach the ListView,
     * which is why callers build a new adapter after each change.
     */
    public class PlacesListAdapter extends ArrayAdapter {

        ArrayList<Place> placesList;
        /**
         * Built from the application context when the adapter is created.
         */
        LayoutInflater inf = LayoutInflater.from(getApplicationContext());

        private PlacesListAdapter(Context context, int resource, ArrayList<Place> list) {
            super(context, resource, list);
            this.placesList = list;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        /**
         * Swaps the list and notifies the adapter in the static field, which is the current one;
         * with observers ignored, the ListView does not redraw.
         */
        public void updatePlacesList(ArrayList<Place> newPlacesList){
            placesList = newPlacesList;
            placesListAdapter.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Counts from placesList, the shared myPlaces list, so changes to myPlaces change the
            // count seen by the next adapter.
            return placesList.size();
        }

        @Override
        public Place getItem(int i) {
            return placesList.get(i);
        }

        /**
         * A new row is inflated for every call and the recycled view is ignored.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup){
            final Place place = getItem(i);
            View v = inf.inflate(R.layout.places_list_item, null);

            TextView tv = v.findViewById(R.id.places_text_view);
            final ImageView evac_color = v.findViewById(R.id.evac_color);

            if(place !=null){

                // When the label is the address, the text before the first comma is shown, cut to
                // 14 characters plus "..." once it is longer than 18: "1234 Northwest Long Road"
                // gives "1234 Northwest...".
                if(place.label.equals(place.address)){
                    String splitAddress = place.address.split(",")[0];
                    if(splitAddress.length() > 18){
                        splitAddress = splitAddress.substring(0,14)+"...";
                    }
                    tv.setText(splitAddress);
                }
                else{
                    tv.setText(place.label);
                }

                // String.valueOf turns a null zone into "null", which goes to the default outside
                // icon.
                String colorId = String.valueOf(place.evac_zone_type);

                switch (colorId){
                    case "outside":
                        evac_color.setImageDrawable(getResources().getDrawable(R.drawable.menu_tez_outside));
                        break;
                    case "safe":
                        evac_color.setImageDrawable(getResources().getDrawable(R.drawable.menu_tez_safe));
                        break;
                    case "mostly_safe":
                        evac_color.setImageDrawable(getResources().getDrawable(R.drawable.menu_tez_mostly_safe));
                        break;
                    case "local":
                    case "hazard-local":
                    case "hazard":
                        evac_color.setImageDrawable(getResources().getDrawable(R.drawable.menu_tez_hazard1));
                        break;
                    case "hazard-distant":
                    case "distant":
                        evac_color.setImageDrawable(getResources().getDrawable(R.drawable.menu_tez_hazard2));
                        break;
                    default:
                        evac_color.setImageDrawable(getResources().getDrawable(R.drawable.menu_tez_outside));
                        break;
                }

                // The edit field sits in the activity layout, not the row; it is looked up here so
                // the edit form's label field is set once any row has been drawn.
                label_edit_text = findViewById(R.id.label_edit_text);

                // In edit mode each row gets a bordered look as a sign that tapping it edits the
                // place.
                if(editPlacesMode){
                    tv.setBackground(getDrawable(R.drawable.button_border));
                }
            }
            return v;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0, which fits hasStableIds returning false.
            return 0;
        }

        @Override
        public int getItemViewType(int i) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public boolean isEnabled(int i) {
            return true;
        }

        /**
         * Left empty, so the ListView never hears about changes.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver dataSetObserver) {

        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {

        }
    }

    /**
     * A plain ListAdapter over the brochure list passed in; like the places adapter it ignores
     * observers, so showZoomedMapElements makes a new one each time.
     */
    public class BrochuresListAdapter implements ListAdapter{
        LayoutInflater inf = LayoutInflater.from(getApplicationContext());

        ArrayList<Community> communitiesList;
        private BrochuresListAdapter(ArrayList<Community> communities) {
            this.communitiesList = communities;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int i) {
            return true;
        }

        /**
         * Left empty, so the ListView never hears about changes.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver dataSetObserver) {

        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {

        }

        @Override
        public int getCount() {
            return communitiesList.size();
        }

        @Override
        public Object getItem(int i) {
            return communitiesList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Shows the community label on a freshly inflated row.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup){
            final Community community = (Community) getItem(i);
            View v = inf.inflate(R.layout.brochure_list_item, null);
            TextView tv = v.findViewById(R.id.brochure_name);
            tv.setText(community.label);
            // The entry labelled "Custom Brochure" is drawn white on the custom blue colour.
            if(community.label.equals("Custom Brochure")){
                tv.setTextColor(getResources().getColor(R.color.white));
                tv.setBackgroundColor(getResources().getColor(R.color.custom_brochure_blue));
                v.setBackgroundColor(getResources().getColor(R.color.custom_brochure_blue));
            }
            return v;
        }

        @Override
        public int getItemViewType(int i) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }
    }

    public static class OverlayLoader extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            // Creating the providers is cheap; each getTile call later runs on the map's tile
            // threads and downloads synchronously there.
            OR = new TileProvider() {
                @Override
                public Tile getTile(int x, int y, int zoom) {

                    // The first two URLs take zoom, y, x in that order as path segments; the
                    // routes URL takes zoom, x, y as query parameters. Locale.US keeps the digits
                    // ASCII whatever the device locale is.
                    String tsunamiEvacUrl = String.format(Locale.US,
                            "http://tiles.example/eis-staging/tiles/ORTsuEvacPoly/v2/ValueLocList/%d/%d/%d.png", zoom, y, x);

                    URL url;
                    try {
                        url = new URL(tsunamiEvacUrl);
                    }
                    catch (MalformedURLException e) {
                        // The format always yields a well-formed URL, so a MalformedURLException
                        // is treated as impossible.
                        throw new AssertionError(e);
                    }

                    byte[] image = downloadData(url);
                    // Tiles are 256 × 256 pixels; a failed download returns null instead of a
                    // tile.
                    return image != null ? new Tile(256, 256, image) : null;
                }
            };

            WA = new TileProvider() {
                @Override
                public Tile getTile(int x, int y, int zoom) {

                    String tsunamiEvacUrl = String.format(Locale.US,
                            "http://tiles.example/eis-staging/tiles/WATsuEvacPoly/v2/ValueLocList/%d/%d/%d.png", zoom, y, x);

                    URL url;
                    try {
                        url = new URL(tsunamiEvacUrl);
                    }
                    catch (MalformedURLException e) {
                        throw new AssertionError(e);
                    }

                    byte[] image = downloadData(url);
                    return image != null ? new Tile(256, 256, image) : null;
                }
            };

            ROUTES = new TileProvider() {
                @Override
                public Tile getTile(int x, int y, int zoom) {

                    String tsunamiEvacUrl = String.format(Locale.US,
                            "http://geodata.example/geoserver/gwc/service/gmaps?layers=tsunamis:TsunamiEvacRoutes&zoom=%d&x=%d&y=%d&format=image/png", zoom, x, y);

                    URL url;
                    try {
                        url = new URL(tsunamiEvacUrl);
                    }
                    catch (MalformedURLException e) {
                        throw new AssertionError(e);
                    }

                    byte[] image = downloadData(url);
                    return image != null ? new Tile(256, 256, image) : null;
                }
            };

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // Runs on the UI thread; when the map is not ready yet, onMapReady adds the overlays
            // instead.
            if(gMap != null){
                OR_Overlay = gMap.addTileOverlay(new TileOverlayOptions().transparency(0.5f).tileProvider(OR));
                WA_Overlay = gMap.addTileOverlay(new TileOverlayOptions().transparency(0.5f).tileProvider(WA));
                ROUTES_Overlay = gMap.addTileOverlay(new TileOverlayOptions().transparency(0.5f).tileProvider(ROUTES));
                OVERLAYS_ADDED = true;
            }

        }
    }

    /**
     * Blocking GET used by markerDrawer on its worker thread. It returns true only for HTTP 200
     * and false for every other status or I/O error.
     */
    public static Boolean isImageValid(String url){
        try {
            URL u = new URL(url);
            HttpURLConnection huc = (HttpURLConnection) u.openConnection();
            huc.setRequestMethod("GET");
            huc.connect();
            int code = huc.getResponseCode();
            // Only an exact 200 counts; redirects and other codes fall through to false.
            if (code == HttpURLConnection.HTTP_OK ){
                return true;
            }
            else if(code == HttpURLConnection.HTTP_NOT_FOUND || code == HttpURLConnection.HTTP_BAD_REQUEST){
                return false;
            }
        }  catch (MalformedURLException mue) {
            return false;
        } catch (ProtocolException pe) {
            return false;
        } catch (IOException ioe) {
            return false;
        }

        return false;
    }

    /**
     * Fetches the map info with no cookie header, stores it in mapInfo, and starts markerDrawer to
     * build marker and polygon options off the UI thread.
     */
    public static void loadMarkers(Context context){
        RequestQueue queue = getRequestQueue(context);
        StringRequest stringRequest = new StringRequest(Request.Method.GET,"http://services.example/services/normemex.php?opt=get_info",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // mapInfo must be set before execute, since doInBackground reads it.
                            mapInfo = new JSONObject(response);
                            new markerDrawer().execute();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        queue.add(stringRequest);
    }

    /**
     * Fetches the single newest bulletin and updates global_bulletin, the bottom-bar badge and the
     * bulletin marker. When the list is empty it clears all three. In both cases it refreshes the
     * BulletinFragment found by its "bulletin" tag.
     */
    public void getBulletin(Context context){
        // max_num_bulletins=1 asks only for the newest bulletin.
        String url = "http://services.example/services/WCATWC.php?opt=get_bulletins&max_num_bulletins=1";
        RequestQueue queue = getRequestQueue(context);
        StringRequest bulletinRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        try{
                            JSONObject obj = new JSONObject(response);
                            // A reply with success false changes nothing, not even the fragment.
                            if(obj.getBoolean("success")){
                                if(obj.getJSONArray("bulletins").length() > 0){
                                    JSONArray bulletins_array = obj.getJSONArray("bulletins");
                                    JSONObject b = (JSONObject)bulletins_array.get(0);
                                    Bulletin bulletin = new Bulletin();

                                    bulletin.bulletin_id = b.getString("bulletin_id");
                                    bulletin.wcatwc_event_id = b.getString("wcatwc_event_id");
                                    bulletin.event_bulletin_num = b.getString("event_bulletin_num");
                                    bulletin.category = b.getString("category");
                                    bulletin.title = b.getString("title");
                                    bulletin.statement = b.getString("statement");
                                    bulletin.description = b.getString("description");
                                    bulletin.location = b.getString("location");
                                    bulletin.magnitude = b.getString("magnitude");
                                    bulletin.depth_miles = b.getString("depth_miles");
                                    bulletin.lat = b.getString("lat");
                                    bulletin.lon= b.getString("lon");
                                    bulletin.message = b.getString("message");
                                    bulletin.event_timestamp = b.getString("event_timestamp");


                                    // global_bulletin points to this object before the switch, so
                                    // writes through either name change the same bulletin.
                                    global_bulletin = bulletin;
                                    int drawable_id = R.drawable.bulletin_icon_green_badge;
                                    // updating bulletin colors based on response
                                    String category = bulletin.category;
                                    // Each category sets a badge, a short message and a colour. A
                                    // category not listed keeps the green badge set above and
                                    // leaves the message unset.
                                    switch (category){
                                        case "No Bulletin":
                                            drawable_id = R.drawable.bulletin_icon_green_badge;
                                            bulletin.warning = "No watch, warning, or advisory is in effect.";
                                            bulletin.warning_color = getResources().getColor(R.color.noBulletin);
                                            break;
                                        case "Watch":
                                            drawable_id = R.drawable.bulletin_icon_yellow_badge;
                                            bulletin.warning = "An earthquake has occurred. The danger level is not yet known. Stay alert for more information.";
                                            bulletin.warning_color = getResources().getColor(R.color.bulletinWatch);
                                            break;
                                        case "Advisory":
                                            drawable_id = R.drawable.bulletin_icon_orange_badge;
                                            bulletin.warning = "An earthquake has occurred. Strong currents are likely. Stay away from the shore.";
                                            bulletin.warning_color = getResources().getColor(R.color.bulletinAdvisory);
                                            break;
                                        case "Warning":
                                            drawable_id = R.drawable.bulletin_icon_red_badge;
                                            // global_bulletin is the same object as bulletin here,
                                            // so this sets the new bulletin's fields.
                                            global_bulletin.warning = "An earthquake has occurred. Inundating waves are possible. Full evacuation is suggested..";
                                            global_bulletin.warning_color = getResources().getColor(R.color.bulletinWarning);
                                            break;
                                        case "Information":
                                            drawable_id = R.drawable.bulletin_icon_green_badge;
                                            bulletin.warning = "An earthquake has occurred, but does not pose a tsunami threat.";
                                            bulletin.warning_color = getResources().getColor(R.color.noBulletin);
                                            break;
                                        case "Cancellation":
                                            drawable_id = R.drawable.bulletin_icon_green_badge;
                                            bulletin.warning = "An earthquake has occurred. The prior watch, advisory, or warning has been cancelled.";
                                            bulletin.warning_color = getResources().getColor(R.color.noBulletin);
                                            break;
                                    }
                                    // Volley delivers on the main thread, so the bottom-bar menu
                                    // can be changed here directly.
                                    navigationView.getMenu().findItem(R.id.Bulletin).setIcon(drawable_id);
                                    if(gMap != null) {
                                        // change bulletin marker here!
                                        LatLng bulletinPos = new LatLng(Double.parseDouble(global_bulletin.lat), Double.parseDouble(global_bulletin.lon));
                                        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.bulletin_marker_icon);

                                        MarkerOptions mOpt = new MarkerOptions()
                                                .position(bulletinPos)
                                                .title("Tsunami Information Statement")
                                                .icon(icon)
                                                .snippet("warning")
                                                .zIndex(2f);

                                        if (bulletin_marker != null) {
                                            bulletin_marker.remove();
                                        }
                                        bulletin_marker = gMap.addMarker(mOpt);
                                        global_bulletin.marker = bulletin_marker;
                                        BULLETIN_ADDED = true;
                                    }
                                }
                                else{
                                    // With no bulletin in effect, the old marker is removed and
                                    // the plain icon restored.
                                    if(global_bulletin != null){
                                        if(bulletin_marker != null){
                                            bulletin_marker.remove();
                                        }
                                    }
                                    global_bulletin = null;
                                    navigationView.getMenu().findItem(R.id.Bulletin).setIcon(R.drawable.bulletin_icon);
                                    // Set even with no bulletin, so onMapReady does not try to add
                                    // a marker for a null bulletin.
                                    BULLETIN_ADDED = true;
                                }
                                // Looked up by the tag given in onCreate, and null before the
                                // fragments are added.
                                BulletinFragment bFrag = (BulletinFragment) getSupportFragmentManager().findFragmentByTag("bulletin");
                                if(bFrag != null){
                                    bFrag.updateBulletin();
                                }
                            }
                        } catch (JSONException e){
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        //on error
                    }
                });
        queue.add(bulletinRequest);
    }


    /**
     * Turns mapInfo into communities, region polygon options, model markers, downloaded icons and
     * marker options, all in the background. onPostExecute then puts the polygons and lazy markers
     * on the map when it exists; otherwise onMapReady does it.
     */
    public static class markerDrawer extends AsyncTask<String, Void, String>{

        @Override
        protected String doInBackground(String... strings) {

            try {
                // A missing communities key leaves communities_Json as it was, null on a first
                // run, and the loop below is skipped.
                communities_Json = mapInfo.getJSONArray("communities");
                System.out.println(mapInfo.toString());
            } catch (JSONException e) {
            }

            // A community with a bad field is dropped at the failing field; one that fails after
            // communitiesList.add stays listed but gets no polygon.
            if(communities_Json != null){
                for (int i = 0; i < communities_Json.length(); i++) {
                    Community community = new Community();
                    try {
                        JSONObject communityObj = communities_Json.getJSONObject(i);
                        community.id = communityObj.getString("id");
                        community.label = communityObj.getString("label");
                        community.brochure = communityObj.getString("brochure");
                        JSONObject pointObj = communityObj.getJSONObject("points");
                        community.lat_n = pointObj.getDouble("lat_n");
                        community.lat_s = pointObj.getDouble("lat_s");
                        community.lon_w = pointObj.getDouble("lon_w");
                        community.lon_e = pointObj.getDouble("lon_e");
                        communitiesList.add(community);

                        // When a community has an explicit polygon its points are used; otherwise
                        // its box is drawn as a rectangle NW, NE, SE, SW.
                        JSONArray polys = communityObj.optJSONArray("polygon");
                        if (polys != null){
                            PolygonOptions pOpt = new PolygonOptions();
                            // The styling calls repeat for each point but only set the same values
                            // again, so the result equals setting them once.
                            for(int j = 0; j < polys.length(); j++){
                                JSONObject c_point = polys.getJSONObject(j);
                                pOpt.add(new LatLng(c_point.getDouble("lat"), c_point.getDouble("lon")))
                                        .clickable(true)
                                        .zIndex(2f)
                                        .strokeWidth(2f)
                                        .fillColor(0x1A000000);
                            }
                            polygonOptionsList.add(pOpt);
                        }
                        else{
                            PolygonOptions rectOptions = new PolygonOptions()
                                    .add(new LatLng(community.lat_n, community.lon_w))
                                    .add(new LatLng(community.lat_n, community.lon_e))
                                    .add(new LatLng(community.lat_s, community.lon_e))
                                    .add(new LatLng(community.lat_s, community.lon_w))
                                    .clickable(true)
                                    .zIndex(2f)
                                    .strokeWidth(2f)
                                    .fillColor(0x1A000000);
                            polygonOptionsList.add(rectOptions);
                        }

                    } catch (JSONException e) {

                    }
                }

            }

            try {
                markers_Json = mapInfo.getJSONArray("markers");
            } catch (JSONException e) {

            }



            if (markers_Json != null){
                for (int i = 0; i < markers_Json.length(); i++) {
                    normemex.nvs.nanoos.org.nvs_tsunami_android.Models.Marker marker = new normemex.nvs.nanoos.org.nvs_tsunami_android.Models.Marker();
                    // A missing field stops parsing for this marker but it is still added, e.g. no
                    // elevation_m leaves elevation null and the info window then shows no
                    // elevation.
                    try {
                        JSONObject markerObj = markers_Json.getJSONObject(i);
                        marker.marker_id = markerObj.getString("marker_id");
                        marker.label = markerObj.getString("label");
                        marker.lat = markerObj.getDouble("lat");
                        marker.lon = markerObj.getDouble("lon");
                        marker.type = markerObj.getString("type");
                        marker.icon_img_url = markerObj.getString("icon_img_url");
                        marker.elevation = markerObj.getDouble("elevation_m");
                    } catch (JSONException e) {

                    }
                    // Duplicate URLs are skipped, so each icon is checked and downloaded once.
                    if(!icons.contains(marker.icon_img_url)){
                        icons.add(marker.icon_img_url);
                    }
                    markerList.add(marker);
                    markerMapbyID.put(marker.marker_id, marker);

                }
            }
            // Each icon costs two requests, isImageValid and then getBitmapFromURL; only valid
            // ones go into iconBitMap.
            for( String icon_link : icons){
                if(isImageValid(icon_link)){
                    Bitmap icon = getBitmapFromURL(icon_link);
                    BitmapDescriptor bitMap = BitmapDescriptorFactory.fromBitmap(icon);
                    iconBitMap.put(icon_link,bitMap);
                }
                else{
                    System.out.println("INVALID LINK --> " + icon_link);
                }

            }


            BitmapDescriptor icon;
            for(normemex.nvs.nanoos.org.nvs_tsunami_android.Models.Marker currentMarker : markerList){
                LatLng position = new LatLng(currentMarker.lat, currentMarker.lon);
                MarkerOptions mOpt;

                // A downloaded icon takes precedence; otherwise the type picks a bundled drawable.
                if(iconBitMap.containsKey(currentMarker.icon_img_url)){
                    mOpt = new MarkerOptions()
                            .position(position)
                            .title(currentMarker.marker_id)
                            .icon(iconBitMap.get(currentMarker.icon_img_url))
                            .zIndex(1);
                } else{
                    icon = null;

                    // A type not listed leaves icon null, and the marker then keeps the map's
                    // default pin.
                    switch (currentMarker.type){
                        case "Lighthouse":
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.tez_lighthouse_b);
                            break;
                        case "Tsunami Warning Siren":
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.tez_tsunami_warning_siren_b);
                            break;
                        case "Evacuation Shelter":
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.tez_evac_shelter_b);
                            break;
                        case "Vertical Evacuation Structure":
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.tez_vert_evac_structure_b);
                            break;
                        case "Bridge":
                        case "Bridge (not vulnerable)":
                        case "Retrofitted Bridge":
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.tez_bridge_b);
                            break;
                        case "Bridge Alert":
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.tez_bridge_alert_b);
                            break;
                        case "Assembly Area":
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.tez_airport_b);
                            break;
                        case "Airport":
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.tez_airport_b);
                            break;
                        case "Coast Guard":
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.tez_coast_guard_b);
                            break;
                        case "Elevation":
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.tez_elevation);
                            break;
                        case "Beach Access":
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.tez_beach_access_b);
                            break;
                        case "School":
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.tez_school_b);
                            break;
                        case "Hospital":
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.tez_hospital_b);
                            break;
                        case "Fire Station":
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.tez_fire_department_b);
                            break;
                        case "Law Enforcement":
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.tez_law_enforcement_b);
                            break;
                        case "City Hall":
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.tez_city_hall_b);
                            break;
                    }

                    // Markers get z-index 1, below the regions and the bulletin marker at 2.
                    mOpt = new MarkerOptions()
                            .position(position)
                            .title(currentMarker.marker_id)
                            .zIndex(1);
                    if(icon != null){
                        mOpt.icon(icon);
                    }

                }
                // Options are only collected here; map objects are made later on the UI thread.
                markerOptionsList.add(mOpt);


            }
            return null;
        }


        @Override
        protected void onPostExecute(String s) {
            // Set before the map check, so onMapReady can add the layers if the map is not ready
            // yet.
            MARKERS_LOADED = true;
            if (gMap != null) {
                // A non-empty lazyMarkers means onMapReady has already added the layers.
                if(lazyMarkers.isEmpty()){
                    //add all polygonOptions
                    for(PolygonOptions pOpt : polygonOptionsList){
                        Polygon polygon = gMap.addPolygon(pOpt);
                        polygon.setVisible(true);
                        mapRegions.add(polygon);
                    }

                    //add all markerOptions
                    for(MarkerOptions mOpt : markerOptionsList){
                        LazyMarker marker = new LazyMarker(gMap, mOpt);
                        marker.setVisible(false);
                        lazyMarkers.add(marker);
                    }
                }

            }
        }
    }

    /**
     * Keeps num - 1 characters and adds "...": a 35-character text with num 30 becomes 29
     * characters plus "...", 32 in all. Text of num characters or fewer is returned unchanged.
     */
    public String truncateString(String text, int num){
        if(text.length() > num){
            return text.substring(0,num-1)+"...";
        }
        return  text;
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    /**
     * Hides the soft keyboard for whichever view has focus in the activity.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        //check if no view has focus:
        View v = activity.getCurrentFocus();
        // With nothing focused, a new detached View stands in; its window token is null.
        if (v == null)
            v = new View(activity);
        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        return;
    }

    /**
     * Logs in pieces of 3000 characters because logcat cuts long entries, so a 7000-character
     * string comes out as 3000, 3000 and 1000. Earlier pieces use the tag "TEST" and the last one
     * "test".
     */
    public static void logLargeString(String str) {
        if(str.length() > 3000) {
            Log.i("TEST", str.substring(0, 3000));
            logLargeString(str.substring(3000));
        } else {
            Log.i("test", str);
        }
    }



}
