/*
 * Runs the home screen's account flows: it binds buttons and panels from an inflated layout, moves
 * panels with slide and fade animations, and sends form requests through the Volley queue that
 * MapsActivity hands out. Logging in, creating an account and resetting a password each queue a
 * request. The callbacks for these update the buttons and the static state kept on MapsActivity:
 * the session cookie, the login flag, the username and the user's places. onViewCreated builds the
 * panels in a fixed order, because createHomePanel looks up the buttons that createLoginPanel and
 * mapNotReady use afterwards. The cookie and username are also written to the "pref"
 * SharedPreferences, and the hosting activity must implement BottomNavigator to receive map button
 * presses.
 */
package normemex.nvs.nanoos.org.nvs_tsunami_android.Views;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import normemex.nvs.nanoos.org.nvs_tsunami_android.Models.Place;
import normemex.nvs.nanoos.org.nvs_tsunami_android.R;

public class HomeFragment extends Fragment {
    Button getLogInFormBtn;
    Button logoutBtn;
    Button mapsBtn;
    Button reset_password_confirmation_button;
    LinearLayout login_panel;
    TextView create_account_link;
    LinearLayout create_account_panel;
    Button create_account_cancel_button;
    Button create_account_button;
    /**
     * Last parsed login reply. Each login callback replaces it, and because it is static every
     * instance of the fragment shares it.
     */
    static JSONObject login_response;
    /**
     * The username and password are captured when a login is submitted. getParams reads them only
     * when Volley builds the request body, so they must be set before the request is queued, and a
     * later submission overwrites them.
     */
    static String user;
    static String pass;
    TextView forgot_password_link;
    LinearLayout reset_password_panel;
    Button reset_password_button;
    Button reset_password_cancel_button;
    LinearLayout reset_password_confirmation_panel;
    /**
     * Assigned in onCreate and holds the "session-cookie" and "username" keys. Any listener that
     * reads or writes it depends on onCreate having run first.
     */
    SharedPreferences sharedPreferences;

    private OnFragmentInteractionListener mListener;
    /**
     * Host activity cast in onAttach. Map button presses reach the activity through this field.
     */
    BottomNavigator callback;

    /**
     * Forwards a map button press to the host. callback is set only in onAttach, so calling this
     * on a detached, never-attached fragment throws NullPointerException.
     */
    public void notifyMapSwitched() {
        callback.mapButtonPressed();
    }

    /**
     * The host activity must implement this interface. onAttach enforces it by casting and fails
     * immediately if the host does not.
     */
    public interface BottomNavigator {
        void mapButtonPressed();
    }

    public HomeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity() is non-null here because onCreate runs after attachment. MODE_PRIVATE
        // keeps the "pref" file readable only by this app.
        sharedPreferences = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Panels are wired only when the view exists and MapsActivity.homeFragment has been set.
        // Otherwise every button keeps its layout defaults and has no listener. createHomePanel
        // must come first because it assigns getLogInFormBtn, logoutBtn and mapsBtn, which the
        // later calls dereference.
        if(getView() != null && MapsActivity.homeFragment != null) {
            createHomePanel();
            createLoginPanel();
            resetPasswordPanel();
            // Map and login buttons start greyed and disabled. They stay that way until mapReady
            // runs.
            mapNotReady();
        }
    }

    /**
     * Clears the stored cookie and username and the static cookie, then removes each of the user's
     * place markers from the map and from both lookup maps. The place list and the PLACES_ADDED
     * and LOGGED_IN flags are reset only inside the gMap check, so with no map they keep their
     * values.
     */
    public void logoutUser(){
        // Each removal is its own edit, and apply() writes it to disk asynchronously. The
        // in-memory preferences change at once, so a following getString already sees the key
        // gone.
        sharedPreferences.edit().remove("session-cookie").apply();
        sharedPreferences.edit().remove("username").apply();
        MapsActivity.session_cookie = null;
        Toast.makeText(getActivity(), "Logged out of NVS", Toast.LENGTH_SHORT).show();
        if(MapsActivity.gMap != null){
            for(Place p: MapsActivity.myPlaces){
                // This relies on every place in myPlaces having an entry in markerMap. A place
                // with no entry yields null, and calling remove() on it throws.
                MapsActivity.markerMap.get(p.place_id).remove();
                MapsActivity.markerMap.remove(p.place_id);
                MapsActivity.PlacesMap.remove(p.place_id);
            }
            // The loop removes entries only from the other maps, never from myPlaces. The list is
            // replaced after iteration ends, so the for-each loop is not disturbed.
            MapsActivity.myPlaces = new ArrayList<>();
            MapsActivity.PLACES_ADDED = false;
            MapsActivity.LOGGED_IN = false;
        }
    }

    /**
     * Guarded by getActivity() because getResources() needs an attached fragment. The buttons must
     * already be bound by createHomePanel, or this throws NullPointerException.
     */
    public void mapNotReady(){
        if(getActivity() != null) {
            mapsBtn.setBackgroundResource(R.drawable.home_menu_button_grey);
            mapsBtn.setEnabled(false);
            getLogInFormBtn.setBackgroundResource(R.drawable.button_border_disabled);
            getLogInFormBtn.setTextColor(getResources().getColor(R.color.greyed_text));
            getLogInFormBtn.setEnabled(false);
        }
    }

    /**
     * Reverses mapNotReady by restoring the active drawables, white text and enabled state. It has
     * no attachment guard, so it must only run while the fragment is attached and after
     * createHomePanel.
     */
    public void mapReady(){
        mapsBtn.setBackgroundResource(R.drawable.home_menu_button);
        mapsBtn.setEnabled(true);
        getLogInFormBtn.setBackgroundResource(R.drawable.button_border);
        getLogInFormBtn.setTextColor(getResources().getColor(R.color.white));
        getLogInFormBtn.setEnabled(true);
    }

    /**
     * Binds the home buttons, applies the asset fonts, and picks between the login and logout
     * buttons based on the static session cookie. The logout and map listeners are attached here.
     */
    public void createHomePanel(){
        TextView subtitle = getView().findViewById(R.id.subtitleTextView);
        TextView title = getView().findViewById(R.id.titleTextView);
        Typeface TitletextFont = Typeface.createFromAsset(getActivity().getAssets() ,"font/CAC Logo Alternate.ttf");
        Typeface textFont = Typeface.createFromAsset(getActivity().getAssets() ,"font/OpenSans-Regular.ttf");
        title.setTypeface(TitletextFont);
        // Scales glyph width by 1.25, so the title text draws 25% wider than the font's natural
        // width.
        title.setTextScaleX(1.25f);
        subtitle.setTypeface(TitletextFont);
        getLogInFormBtn = getView().findViewById(R.id.getLogInFormBtn);
        logoutBtn = getView().findViewById(R.id.logoutBtn);
        mapsBtn = getView().findViewById(R.id.mapsBtn);
        ImageView bgImage = getView().findViewById(R.id.backgroundImageView);
        bgImage.setImageResource(R.drawable.bg_image_home_720x720);
        // A non-null static cookie counts as logged in. The button label reads the username from
        // preferences with a null default, so if no username was saved the label becomes "Log Out:
        // null".
        if(MapsActivity.session_cookie != null){
            getLogInFormBtn.setVisibility(View.GONE);
            logoutBtn.setVisibility(View.VISIBLE);
            String btn_text = "Log Out: "+sharedPreferences.getString("username",null);
            logoutBtn.setText(btn_text);
        }
        else{
            logoutBtn.setVisibility(View.GONE);
        }
        // After logoutUser clears the session, the buttons are swapped back so the login form can
        // be opened again.
        logoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutUser();
                getLogInFormBtn.setVisibility(View.VISIBLE);
                logoutBtn.setVisibility(View.GONE);
            }
        });
        mapsBtn.setTypeface(textFont);
        getLogInFormBtn.setTypeface(textFont);
        logoutBtn.setTypeface(textFont);
        // The map button does no work locally and only notifies the host through the
        // BottomNavigator callback.
        mapsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                notifyMapSwitched();
            }
        });
    }

    /**
     * URLSpan subclass that keeps the span's link colour but turns off the underline. It is used
     * only to style the create-account and forgot-password labels, whose clicks are handled by
     * ordinary click listeners.
     */
    private class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) {
            super(url);
        }
        @Override public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }

    /**
     * Binds the login and create-account panels and hides them at first. It then wires the login
     * request, the client-side checks for account creation, and the account request, which logs in
     * with the new credentials when it succeeds.
     */
    public void createLoginPanel(){
        if(getView() != null) {
            login_panel = getView().findViewById(R.id.loginContainer);
            final Button confirmLoginBtn = getView().findViewById(R.id.loginBtn);
            Button cancelLoginBtn = getView().findViewById(R.id.cancelLoginBtn);
            final EditText username_edit_text = getView().findViewById(R.id.username);
            final EditText password = getView().findViewById(R.id.password);
            create_account_link = getView().findViewById(R.id.create_account);
            create_account_panel = getView().findViewById(R.id.create_account_panel);
            create_account_cancel_button = getView().findViewById(R.id.create_account_cancel_button);
            create_account_button = getView().findViewById(R.id.create_account_button);
            SpannableString link_text = new SpannableString("Create Account");
            // The span covers the whole label, from 0 to its length, and flag 0 is passed as the
            // span flags. The URL given is just the label text.
            link_text.setSpan(new URLSpanNoUnderline("Create Account"), 0, link_text.length(),0);

            if(create_account_link != null) {
                create_account_link.setText(link_text);
            }

            // hidden=true slides the panel down by its own height and sets it GONE after 500 ms.
            // Before layout, getHeight() returns 0, so the panel has no travel and simply
            // disappears when the delay ends.
            slide(login_panel, 0, 0, 0, login_panel.getHeight(),true);

            getLogInFormBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // slideUp makes the panel visible and animates it up from one panel-height
                    // below.
                    slideUp(login_panel);
                }
            });
            cancelLoginBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // slideDown hides the panel after its animation. The login button is made
                    // visible again in case it had been hidden.
                    slideDown(login_panel);
                    getLogInFormBtn.setVisibility(View.VISIBLE);
                }
            });

            confirmLoginBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The fields are copied into the static user and pass before queueing, because
                    // getParams reads those statics, not the EditTexts.
                    user = username_edit_text.getText().toString();
                    pass = password.getText().toString();
                    if(getActivity() != null) {
                        // Uses the shared queue from MapsActivity, so this request runs alongside
                        // the app's other requests.
                        RequestQueue queue = MapsActivity.getRequestQueue(getActivity());
                        String url = "https://evac.example/services/login_user.php";
                        // Form-encoded POST. The reply is parsed as JSON, and the "success" value
                        // read as a string decides between the logged-in and rejected branches.
                        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        try {
                                            login_response = new JSONObject(response);
                                            // getString throws JSONException if "success" is
                                            // missing, which falls into the "Unable to log in"
                                            // toast below.
                                            if (login_response.getString("success").equals("true")) {
                                                MapsActivity.LOGGED_IN = true;
                                                // The label reads the EditText again when the reply
                                                // arrives, not the captured user value, so an edit
                                                // made while the request was pending shows up here.
                                                logoutBtn.setText("Log Out: "+username_edit_text.getText().toString());
                                                sharedPreferences.edit().putString("username", username_edit_text.getText().toString()).apply();
                                                // The panel slides down off screen and is set GONE,
                                                // and then the login button is replaced by the
                                                // logout button.
                                                slide(login_panel, 0, 0, 0, login_panel.getHeight(), true);
                                                getLogInFormBtn.setVisibility(View.GONE);
                                                logoutBtn.setVisibility(View.VISIBLE);
                                                // Places and settings are fetched after the login
                                                // flag is set. parseNetworkResponse has already
                                                // stored the new session cookie before Volley
                                                // delivers this callback.
                                                MapsActivity.getUserPlaces(getActivity());
                                                MapsActivity.getUserSettings(getActivity());
                                                Toast.makeText(getActivity(), "Logged in to NVS", Toast.LENGTH_SHORT).show();
                                            }
                                            else
                                            {
                                                // A rejected login clears both fields, so the user
                                                // has to retype everything.
                                                username_edit_text.setText("");
                                                password.setText("");
                                                Toast.makeText(getActivity(), "Incorrect username or password", Toast.LENGTH_SHORT).show();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            // Reached when the reply is not JSON or has no
                                            // "success" key.
                                            Toast.makeText(getActivity(), "Unable to log in to NVS", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        // Covers network failures and non-success HTTP statuses
                                        // that Volley reports as errors.
                                        Toast.makeText(getActivity(), "Unable to log in to NVS", Toast.LENGTH_SHORT).show();
                                    }
                                }) {

                            // This override runs on Volley's worker thread before the listener, so
                            // the cookie is available when onResponse fetches user data.
                            @Override
                            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                                //Using response.headers you will be able to retrieve cookies
                                MapsActivity.session_cookie = response.headers.get("Set-Cookie");
                                // The cookie is stored on every reply, even a rejected one. If the
                                // header is absent the value is null, and putString with null
                                // removes the key.
                                sharedPreferences.edit().putString("session-cookie", MapsActivity.session_cookie).apply();
                                return super.parseNetworkResponse(response);
                            }

                            // Sets the form content type and a Referer header on the login
                            // request.
                            @Override
                            public Map<String, String> getHeaders() throws AuthFailureError {
                                Map<String, String> headers = new HashMap<>();
                                headers.put("Content-Type", "application/x-www-form-urlencoded");
                                headers.put("Referer", "http://evac.example/LogIn");
                                return headers;
                            }

                            // Volley URL-encodes this map into the request body. Its values are
                            // the statics captured when the request was submitted.
                            @Override
                            protected Map<String, String> getParams() throws AuthFailureError {
                                Map<String, String> param = new HashMap<>();
                                param.put("username", user);
                                param.put("password", pass);
                                return param;
                            }

                            // Matches the form encoding of getParams and declares UTF-8, which
                            // Volley uses by default for parameter encoding.
                            @Override
                            public String getBodyContentType() {
                                return "application/x-www-form-urlencoded; charset=UTF-8";
                            }
                        };
                        queue.add(postRequest);
                    }
                }
            });


            // Create-account inputs, their per-field error labels, and the modal error popup. The
            // listeners below capture all of them, so they are looked up once, here.
            final EditText username_field = getView().findViewById(R.id.username_field);
            final EditText password_field = getView().findViewById(R.id.password_field);
            final EditText  first_name_field = getView().findViewById(R.id.first_name_field);
            final EditText last_name_field = getView().findViewById(R.id.last_name_field);
            final EditText confirm_password_field = getView().findViewById(R.id.confirm_password_field);
            final EditText email_field = getView().findViewById(R.id.email_field);
            final LinearLayout modal_window = getView().findViewById(R.id.modal_window);
            final LinearLayout error_popup = getView().findViewById(R.id.error_popup);
            final TextView username_error_field = getView().findViewById(R.id.username_error_field);
            final TextView password_error_field = getView().findViewById(R.id.password_error_field);
            final TextView confirm_error_password_field = getView().findViewById(R.id.confirm_password_error_field);
            final TextView email_error_field = getView().findViewById(R.id.email_error_field);
            Button error_popup_confirm_button = getView().findViewById(R.id.error_popup_confirm_button);

            // Dismissing the popup fades out both the popup and the modal backdrop shown behind
            // it.
            error_popup_confirm_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fadeOut(error_popup);
                    fadeOut(modal_window);
                }
            });
            // Starts hidden by sliding right by its own width and then going GONE. As with the
            // login panel, a width of 0 before layout means no visible travel.
            slide(create_account_panel, 0, create_account_panel.getWidth(), 0, 0,true);
            create_account_cancel_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    slide(create_account_panel, 0, create_account_panel.getWidth(), 0, 0,true);
                }
            });
            if(create_account_link != null) {
                create_account_link.setText(link_text);
                create_account_link.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Slides in from one panel-width to the right and stays visible, because
                        // hidden=false leaves it shown after the animation.
                        slide(create_account_panel, create_account_panel.getWidth(), 0, 0, 0, false);
                    }
                });
            }
            // Collects the form into a parameter map, resets every error label, and validates
            // every field. It shows the error popup if any check failed, and otherwise posts the
            // registration.
            create_account_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String create_account_url = "https://www.accounts.example/services/user_accounts.php?sid=0.15118479057449252&opt=register_user";
                    // The map is filled at click time and returned by getParams, so later edits to
                    // the form do not change a request already queued.
                    final Map<String, String> create_account_params = new HashMap<>();
                    create_account_params.put("username", username_field.getText().toString());
                    create_account_params.put("password", password_field.getText().toString());
                    create_account_params.put("password_2", confirm_password_field.getText().toString());
                    create_account_params.put("email", email_field.getText().toString());
                    create_account_params.put("first_name", first_name_field.getText().toString());
                    create_account_params.put("last_name", last_name_field.getText().toString());
                    // Every check below sets this flag instead of returning early. That way all
                    // failing fields get their message in one pass.
                    Boolean error = false;
                    // Labels are cleared first so that messages from a previous attempt do not
                    // linger beside fields that now pass.
                    username_error_field.setVisibility(View.GONE);
                    username_error_field.setText("");
                    password_error_field.setVisibility(View.GONE);
                    password_error_field.setText("");
                    confirm_error_password_field.setVisibility(View.GONE);
                    confirm_error_password_field.setText("");
                    email_error_field.setVisibility(View.GONE);
                    email_error_field.setText("");
                    // TextUtils.isEmpty does not trim, so a username of only spaces passes this
                    // check and is then rejected by the pattern, which has no space.
                    if(TextUtils.isEmpty(username_field.getText().toString())) {
                        username_error_field.setVisibility(View.VISIBLE);
                        username_error_field.setText("\u2022  Username field is empty");
                        error = true;
                    }

                    else
                    {
                        // The username must be 2 to 36 characters from letters, digits,
                        // underscore, hyphen, dot and @. For example "jo_doe" passes, "j" fails
                        // for length and "jo doe" fails for the space. A failing username clears
                        // the field.
                        String pattern = "^[a-zA-Z0-9_\\-\\.@]{2,36}$";
                        if(!username_field.getText().toString().matches(pattern)){
                            username_field.setText("");
                            username_error_field.setVisibility(View.VISIBLE);
                            username_error_field.setText("\u2022  Invalid Username");
                            error = true;
                        }
                    }
                    // Trimming before the length check means a password of only spaces counts as
                    // empty here.
                    if(password_field.getText().toString().trim().length() == 0) {
                        password_error_field.setVisibility(View.VISIBLE);
                        password_error_field.setText("\u2022  Password field empty");
                        error = true;
                    }
                    else{
                        // The password must be 5 to 32 characters from letters, digits, space and
                        // ~!@#_$*+?-. For example "abc12" passes, "abcd" fails with only 4
                        // characters, and "abc%12" fails because % is not allowed. Unlike the
                        // other checks, an invalid password leaves the field filled.
                        String pattern ="^[a-zA-Z0-9~!@#_\\$\\*\\+\\?\\- ]{5,32}$";
                        if(!password_field.getText().toString().matches(pattern)){
                            password_error_field.setText("\u2022  Invalid Password");
                            password_error_field.setVisibility(View.VISIBLE);
                            error = true;
                        }
                    }
                    if(TextUtils.isEmpty(confirm_password_field.getText().toString())) {
                        confirm_error_password_field.setVisibility(View.VISIBLE);
                        confirm_error_password_field.setText("\u2022  Confirm password field is empty");
                        error = true;
                    }
                    else
                    {
                        // Both sides are trimmed, so "secret " and "secret" count as a match. A
                        // mismatch clears both password fields.
                        if(!password_field.getText().toString().trim().equals(confirm_password_field.getText().toString().trim())){
                            password_field.setText("");
                            confirm_password_field.setText("");
                            confirm_error_password_field.setVisibility(View.VISIBLE);
                            confirm_error_password_field.setText("\u2022 Passwords do not match");
                            error = true;
                        }
                    }
                    // A trimmed-empty email shows the empty message and skips the pattern check.
                    if(email_field.getText().toString().trim().length() == 0) {
                        email_error_field.setVisibility(View.VISIBLE);
                        email_error_field.setText("\u2022  Email field is empty");
                        error = true;
                    }
                    else {
                        String pattern ="^[a-zA-Z]+([_\\-\\.]{0,1}[a-zA-Z0-9]+)*@([a-z]+[a-z0-9]*[\\.|\\-]?[a-z]+[a-z0-9]*){1,4}\\.[a-z]{2,4}$";
                        if(!email_field.getText().toString().matches(pattern)){
                            email_field.setText("");
                            email_error_field.setVisibility(View.VISIBLE);
                            email_error_field.setText("\u2022  Invalid Email");
                            error = true;
                        }
                    }
                    // Any failed check shows the backdrop and popup and sends nothing. Each
                    // field's label already holds its message.
                    if(error){
                        fadeIn(modal_window);
                        fadeIn(error_popup);
                    }
                    else{
                        // getContext() is null once the fragment is detached. In that case a valid
                        // form is silently not submitted.
                        if(getContext() != null) {
                            RequestQueue createAccountQueue = MapsActivity.getRequestQueue(getContext());
                            // Posts the captured parameters. The JSON reply's "success" string
                            // chooses between logging in with the new account and showing the
                            // server's error message.
                            StringRequest postAccountRequest = new StringRequest(Request.Method.POST, create_account_url,
                                    new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String response) {
                                            try {
                                                JSONObject response_ = new JSONObject(response);
                                                if (response_.getString("success").equals("true")) {
                                                    // Both panels are slid right by their widths and set
                                                    // GONE. The login panel moves horizontally here
                                                    // rather than down by its height as in the other
                                                    // paths.
                                                    slide(create_account_panel, 0, create_account_panel.getWidth(), 0, 0,true);
                                                    slide(login_panel, 0, login_panel.getWidth(), 0, 0,true);
                                                    // The new credentials go into the shared statics,
                                                    // and a login request of the same shape as the login
                                                    // button's is sent at once, so account creation ends
                                                    // logged in.
                                                    user = username_field.getText().toString();
                                                    pass = password_field.getText().toString();
                                                    MapsActivity.username = user;
                                                    RequestQueue queue = MapsActivity.getRequestQueue(getActivity());
                                                    String url = "https://evac.example/services/login_user.php";
                                                    StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                                                            new Response.Listener<String>() {
                                                                @Override
                                                                public void onResponse(String response) {
                                                                    try {
                                                                        login_response = new JSONObject(response);
                                                                        if (login_response.getString("success").equals("true")) {
                                                                            MapsActivity.LOGGED_IN = true;
                                                                            logoutBtn.setText("Log Out: "+user);
                                                                            sharedPreferences.edit().putString("username", user).apply();
                                                                            getLogInFormBtn.setVisibility(View.GONE);
                                                                            logoutBtn.setVisibility(View.VISIBLE);
                                                                            MapsActivity.getUserPlaces(getActivity());
                                                                            MapsActivity.getUserSettings(getActivity());
                                                                            // The confirmation message reads the username field
                                                                            // again, not the captured user value.
                                                                            String message ="NVS Account created. Logged in as user: " + username_field.getText().toString();
                                                                            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                                                                        }
                                                                        else
                                                                        {
                                                                            Toast.makeText(getActivity(), "Unable to log in with new account", Toast.LENGTH_SHORT).show();
                                                                        }
                                                                    } catch (JSONException e) {
                                                                        e.printStackTrace();
                                                                        Toast.makeText(getActivity(), "Unable to log in with new account", Toast.LENGTH_SHORT).show();
                                                                    }
                                                                }
                                                            },
                                                            new Response.ErrorListener() {
                                                                @Override
                                                                public void onErrorResponse(VolleyError error) {
                                                                    Toast.makeText(getActivity(), "Unable to log in with new account", Toast.LENGTH_SHORT).show();
                                                                }
                                                            }) {

                                                        @Override
                                                        protected Response<String> parseNetworkResponse(NetworkResponse response) {
                                                            //Using response.headers you will be able to retrieve cookies
                                                            MapsActivity.session_cookie = response.headers.get("Set-Cookie");
                                                            sharedPreferences.edit().putString("session-cookie", MapsActivity.session_cookie).apply();
                                                            return super.parseNetworkResponse(response);
                                                        }

                                                        @Override
                                                        public Map<String, String> getHeaders() throws AuthFailureError {
                                                            Map<String, String> headers = new HashMap<>();
                                                            headers.put("Content-Type", "application/x-www-form-urlencoded");
                                                            headers.put("Referer", "http://evac.example/LogIn");
                                                            return headers;
                                                        }

                                                        @Override
                                                        protected Map<String, String> getParams() throws AuthFailureError {
                                                            Map<String, String> param = new HashMap<>();
                                                            param.put("username", user);
                                                            param.put("password", pass);
                                                            return param;
                                                        }

                                                        @Override
                                                        public String getBodyContentType() {
                                                            return "application/x-www-form-urlencoded; charset=UTF-8";
                                                        }
                                                    };
                                                    queue.add(postRequest);



                                                } else if (response_.getString("success").equals("false") || response_.getString("success") == null) {
                                                    // Only the first entry of "errors" is shown. A
                                                    // missing key, an empty array or an entry without
                                                    // "msg" makes org.json throw, which lands in the
                                                    // generic toast below.
                                                    try {
                                                        if(response_.getJSONArray("errors") != null){
                                                            JSONArray errors = response_.getJSONArray("errors");
                                                            if(errors != null){
                                                                JSONObject error = errors.getJSONObject(0);
                                                                String message = error.getString("msg");
                                                                if(message != null){
                                                                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                                                                }
                                                            }

                                                        }
                                                    } catch (JSONException e) {
                                                        Toast.makeText(getActivity(), "There was an error creating your account", Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                // The account reply was not JSON or had no "success"
                                                // key.
                                                Toast.makeText(getActivity(), "There was an error creating your account", Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    },
                                    new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            // Network failure or an HTTP error status on the
                                            // registration request.
                                            Toast.makeText(getActivity(), "There was an error creating your account", Toast.LENGTH_LONG).show();
                                        }
                                    }) {



                                // Only a Referer header is set. The body keeps Volley's default
                                // form content type, which is form-urlencoded with UTF-8.
                                @Override
                                public Map<String, String> getHeaders() throws AuthFailureError {
                                    Map<String, String> headers = new HashMap<>();
                                    headers.put("Referer", "http://www.accounts.example/myaccount/register.php");
                                    return headers;
                                }

                                // Returns the map built at click time, so Volley encodes exactly
                                // the values that passed validation.
                                @Override
                                protected Map<String, String> getParams() throws AuthFailureError {
                                    return create_account_params;
                                }
                            };
                            createAccountQueue.add(postAccountRequest);
                        }
                    }
                }
            });
        }
    }

    /**
     * Binds the reset panel and its confirmation panel, and styles the forgot-password label. It
     * then wires a GET request that sends the username and email in the query string, and shows
     * the confirmation panel on success.
     */
    public void resetPasswordPanel(){
        forgot_password_link = getView().findViewById(R.id.forgot_password);
        reset_password_panel = getView().findViewById(R.id.reset_password_panel);
        reset_password_button = getView().findViewById(R.id.reset_password_button);
        reset_password_cancel_button = getView().findViewById(R.id.reset_password_cancel_button);
        reset_password_confirmation_panel = getView().findViewById(R.id.reset_password_confirmation_panel);
        reset_password_confirmation_button = getView().findViewById(R.id.reset_password_confirmation_button);

        // The layout's existing label text is reused for the span, so the label keeps its wording
        // and only loses the underline.
        SpannableString link_text = new SpannableString(forgot_password_link.getText());
        link_text.setSpan(new URLSpanNoUnderline(forgot_password_link.getText().toString()), 0, forgot_password_link.getText().length(),0);
        forgot_password_link.setText(link_text);

        final EditText username_reset_field = getView().findViewById(R.id.username_reset_field);
        final EditText email_reset_field = getView().findViewById(R.id.email_reset_field);

        // Hidden at first by sliding right by its width, then going GONE after 500 ms.
        slide(reset_password_panel, 0, reset_password_panel.getWidth(), 0, 0,true);
        reset_password_cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                slide(reset_password_panel, 0, reset_password_panel.getWidth(), 0, 0,true);
            }
        });

        reset_password_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both values are URL-encoded with the single-argument encode, which uses the
                // platform default charset. For example "a b" becomes "a+b", so spaces and &
                // cannot break the query string.
                String reset_password_url = "https://www.accounts.example/services/user_accounts.php?sid=0.15118479057449252&opt=reset_user_password&username="+
                        URLEncoder.encode(username_reset_field.getText().toString())
                        +"&email="+URLEncoder.encode(email_reset_field.getText().toString());
                // getContext() is null once the fragment is detached. In that case the click sends
                // nothing.
                if(getContext() != null) {
                    RequestQueue resetAccountQueue = MapsActivity.getRequestQueue(getContext());
                    StringRequest resetRequest = new StringRequest(Request.Method.GET, reset_password_url,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    try {
                                        JSONObject response_ = new JSONObject(response);
                                        // On success the confirmation panel is brought to the
                                        // front and made visible over the reset panel. Nothing is
                                        // animated here.
                                        if (response_.getString("success").equals("true")) {
                                            reset_password_confirmation_panel.bringToFront();
                                            reset_password_confirmation_panel.setVisibility(View.VISIBLE);
                                        } else if (response_.getString("success").equals("false") || response_.getString("success") == null) {
                                            // Writes the whole error reply to standard output
                                            // before the message is shown.
                                            System.out.print(response_);
                                            try {
                                                        // Same extraction as account creation: the "msg" of
                                                        // the first "errors" entry becomes the toast text.
                                                        JSONArray errors = response_.getJSONArray("errors");
                                                        if(errors != null){
                                                            JSONObject error = errors.getJSONObject(0);
                                                            String message = error.getString("msg");
                                                            if(message != null){
                                                                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                                                            }
                                                        }

                                            } catch (JSONException e) {
                                                // When the error extraction throws, this chooses
                                                // between a generic failure and a fill-in-the-fields
                                                // message depending on whether both field texts are
                                                // non-null.
                                                if(username_reset_field.getText() != null && email_reset_field.getText()!= null) {
                                                    Toast.makeText(getActivity(), "There was an error resetting your password", Toast.LENGTH_LONG).show();
                                                }
                                                else{
                                                    Toast.makeText(getActivity(), "Please fill out the required fields", Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        // The reply was not JSON or had no "success" key.
                                        Toast.makeText(getActivity(), "There was an error resetting your password", Toast.LENGTH_LONG).show();
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // Network failure or an HTTP error status on the reset
                                    // request.
                                    Toast.makeText(getActivity(), "There was an error resetting your password", Toast.LENGTH_LONG).show();
                                }
                            }) {



                        // The GET carries only a Referer header. Everything else is in the query
                        // string.
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            Map<String, String> headers = new HashMap<>();
                            headers.put("Referer", "http://www.accounts.example/myaccount/reset_password.php");
                            return headers;
                        }
                    };
                    resetAccountQueue.add(resetRequest);
                }
            }
        });
        // Slides the reset panel in from one panel-width to the right and leaves it visible.
        forgot_password_link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                slide(reset_password_panel, reset_password_panel.getWidth(), 0, 0, 0,false);
            }
        });
        // Confirming first hides the login panel downward. After 500 ms, once that slide has
        // finished, the create-account, reset and confirmation panels are hidden to the right. The
        // confirmation panel uses the create-account panel's width as its travel distance.
        reset_password_confirmation_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                slide(login_panel, 0, 0, 0, login_panel.getHeight(),true);
                new android.os.Handler().postDelayed(
                        new Runnable() {
                            public void run() {
                                slide(create_account_panel, 0, create_account_panel.getWidth(), 0, 0,true);
                                slide(reset_password_panel, 0, reset_password_panel.getWidth(), 0, 0,true);
                                slide(reset_password_confirmation_panel, 0, create_account_panel.getWidth(), 0, 0,true);
                            }
                        },
                        500);
            }
        });

    }

    /**
     * The Activity overload of onAttach is used here. A host that does not implement
     * BottomNavigator fails at attach time with a ClassCastException naming the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try
        {
            callback = (BottomNavigator) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + "must implement BottomNavigator");
        }
    }

    /**
     * Only mListener is cleared. callback keeps its reference to the old activity after detaching.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Fades a view in over 500 ms with the fill-after effect, then clears the animation and sets
     * VISIBLE after a matching 500 ms delay. The no-argument Handler binds to the calling thread's
     * Looper, so this must be called from the main thread.
     */
    public static void fadeIn(final View v){
        v.setVisibility(View.INVISIBLE);
        v.bringToFront();
        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(500);
        fadeIn.setFillAfter(true);
        v.startAnimation(fadeIn);
        new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        v.clearAnimation();
                        v.setVisibility(View.VISIBLE);
                    }
                },
                500);
    }

    /**
     * Mirror of fadeIn that fades from 1 to 0. The delayed cleanup sets GONE, so the view stops
     * taking layout space once it has faded.
     */
    public static void fadeOut(final View v){
        v.setVisibility(View.VISIBLE);
        v.bringToFront();
        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setDuration(500);
        fadeOut.setFillAfter(true);
        v.startAnimation(fadeOut);
        new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        v.clearAnimation();
                        v.setVisibility(View.GONE);
                    }
                },
                500);
    }


    /**
     * Animates up from one view-height below into place. There is no delayed cleanup, so the
     * fill-after transform stays until the next animation on the view.
     */
    public static void slideUp(final View v) {
        v.setVisibility(View.VISIBLE);
        v.bringToFront();
        TranslateAnimation animate = new TranslateAnimation(0,0,v.getHeight(),0);
        animate.setDuration(500);
        animate.setFillAfter(true);
        v.startAnimation(animate);
    }

    /**
     * Animates down by the view's height. After 500 ms the animation is cleared and the view set
     * GONE, so it does not snap back into sight.
     */
    public static void slideDown(final View v) {
        v.bringToFront();
        v.setVisibility(View.VISIBLE);
        TranslateAnimation  animate = new TranslateAnimation(0,0,0,v.getHeight());
        animate.setDuration(500);
        animate.setFillAfter(true);
        v.startAnimation(animate);

        new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        v.clearAnimation();
                        v.setVisibility(View.GONE);
                    }
                },
                500);
    }

    /**
     * Shared panel mover: the view travels from (x1, y1) to (x2, y2) pixels relative to its layout
     * position over 500 ms, and is set GONE afterwards when hidden is true. For example,
     * slide(panel, 0, 400, 0, 0, true) pushes a 400 px panel off to the right and hides it, and
     * slide(panel, 400, 0, 0, 0, false) brings it back. The 500 ms delay matches the duration, so
     * changing one without the other cuts the animation short or leaves it hanging.
     */
    public static void slide(final View v, float x1, float x2, float y1, float y2, final boolean hidden) {
        v.bringToFront();
        v.setVisibility(View.VISIBLE);
        TranslateAnimation animate = new TranslateAnimation(x1, x2, y1, y2);
        animate.setDuration(500);
        animate.setFillAfter(true);
        v.startAnimation(animate);

        new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        v.clearAnimation();
                        // Clearing the animation drops the fill-after offset, so the view returns
                        // to its layout position. For shown panels that matches an end of (0, 0),
                        // and hidden panels are set GONE in the same step before the jump can be
                        // drawn.
                        if(hidden) v.setVisibility(View.GONE);
                    }
                },
                500);
    }

}
