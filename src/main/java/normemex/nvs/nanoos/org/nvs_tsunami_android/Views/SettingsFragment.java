/*
 * Edits three display settings held in MapsActivity static fields: units (v1 or v2), y-axis mode
 * (global or local) and coordinate format (DD, DMS or DDM). Each setter checks its code, then
 * posts one setting name and value to the settings endpoint with the session cookie. Only the
 * success callback stores the value in MapsActivity and highlights the matching button. When the
 * view is created, each stored setting, or its default if null, is posted again so the buttons
 * reflect what the server accepted. A failed request changes nothing.
 */
package normemex.nvs.nanoos.org.nvs_tsunami_android.Views;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import normemex.nvs.nanoos.org.nvs_tsunami_android.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class SettingsFragment extends Fragment {



    /**
     * All three setters post exactly one setting_name_1/setting_value_1 pair to this endpoint.
     */
    public static String UPDATE_SETTINGS_URL = "https://evac-portal.example/ssa/settings.php?&opt=update_setting&num_items=1";
    /**
     * Cleared in onDetach; onButtonPressed forwards to it only when it is non-null.
     */
    private SettingsFragment.OnFragmentInteractionListener mListener;

    /**
     * Assigned in onViewCreated; the success callbacks dereference them, so no setter may run
     * before the view exists.
     */
    Button common, scientific, local, global;
    /**
     * Buttons for the DD, DMS and DDM formats, in that order.
     */
    Button lat_lon_1, lat_lon_2, lat_lon_3;

    public SettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    // TODO: Rename method, update argument and hook method into UI event
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Here getView() is the view onCreateView just inflated, so these lookups read the
        // settings layout.
        if (getView() != null) {
            common = getView().findViewById(R.id.common_units_button);
            scientific = getView().findViewById(R.id.scientific_button);
            global = getView().findViewById(R.id.global_button);
            local = getView().findViewById(R.id.local_button);
            lat_lon_1 = getView().findViewById(R.id.lat_lon_1);
            lat_lon_2 = getView().findViewById(R.id.lat_lon_2);
            lat_lon_3 = getView().findViewById(R.id.lat_lon_3);
        }

        // test for null - use default if so
        // check y axis setting
        if (MapsActivity.y_axis_mode != null) {
            setYAxis(MapsActivity.y_axis_mode);
        } else {
            setYAxis("local");
            // Defaults are written to MapsActivity at once, before the server answers, so they
            // stay even if the request fails.
            MapsActivity.y_axis_mode = "local";
        }

        // check units setting
        if (MapsActivity.units_mode != null) {
            setUnits(MapsActivity.units_mode);
        } else {
            // v2 is the code the common-units button sends.
            setUnits("v2");
            MapsActivity.units_mode = "v2";
        }

        // check Lat/lon format
        if (MapsActivity.lat_lon_format != null) {
            setLatLonFormat(MapsActivity.lat_lon_format);
        } else {
            // DD is the format of the first lat/lon button.
            setLatLonFormat("DD");
            MapsActivity.lat_lon_format = "DD";
        }

        // button listeners
        scientific.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setUnits("v1");
            }
        });
        common.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setUnits("v2");
            }
        });

        // global and local pass their own names as the y-axis code.
        global.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setYAxis("global");
            }
        }));
        local.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setYAxis("local");
            }
        }));

        // Each format button only starts a request; its highlight waits for the reply.
        lat_lon_1.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setLatLonFormat("DD");
            }
        }));
        lat_lon_2.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setLatLonFormat("DMS");
            }
        }));
        lat_lon_3.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setLatLonFormat("DDM");
            }
        }));

    }

    // will update each button and Maps Activity
    public void setUnits(final String unitsMode) {

        // Any other code is ignored: no request is made and nothing changes.
        if (unitsMode.equals("v1") || unitsMode.equals("v2")) {
            RequestQueue queue = MapsActivity.getRequestQueue(getActivity());
            // The request runs asynchronously and Volley delivers its callbacks later on the main
            // thread, so after rapid presses the response that arrives last decides the stored
            // mode and the highlight.
            StringRequest sr = new StringRequest(Request.Method.POST, UPDATE_SETTINGS_URL,
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {

                            // The body is not inspected; any successful response counts as
                            // confirmation and becomes the shared units mode.
                            MapsActivity.units_mode = unitsMode;
                            // Exactly one of the two buttons is marked selected; v1 belongs to
                            // scientific.
                            if (unitsMode.equals("v1")) {
                                common.setBackgroundResource(R.drawable.button_unselected);
                                scientific.setBackgroundResource(R.drawable.button_selected);
                            } else {
                                scientific.setBackgroundResource(R.drawable.button_unselected);
                                common.setBackgroundResource(R.drawable.button_selected);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        // On failure, both the highlight and MapsActivity.units_mode keep their
                        // previous values.
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    }
            ) {

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    // Pressing scientific, for example, sends setting_name_1=units_mode and
                    // setting_value_1=v1.
                    params.put("setting_value_1", unitsMode);
                    params.put("setting_name_1", "units_mode");
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Every update sends MapsActivity.session_cookie and a fixed Referer header.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Referer", "http://evac-portal.example/TsunamiEvac");
                    params.put("Cookie", MapsActivity.session_cookie);
                    params.put("Content-Type", "application/x-www-form-urlencoded");
                    return params;
                }

                @Override
                public String getBodyContentType() {
                    return "application/json";
                }
            };
            // Adding the request to the queue starts it; setUnits returns at once without a
            // result.
            queue.add(sr);
        }
    }


    /**
     * Same flow as setUnits, for the coordinate format: check the code, post it, then store it and
     * highlight on success.
     */
    public void setLatLonFormat(final String latLon) {
        if (latLon.equals("DD") || latLon.equals("DMS") || latLon.equals("DDM")) {

            RequestQueue queue = MapsActivity.getRequestQueue(getActivity());
            StringRequest sr = new StringRequest(Request.Method.POST, UPDATE_SETTINGS_URL,
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {

                            // Stored only after a successful reply, like the other settings.
                            MapsActivity.lat_lon_format = latLon;
                            // The check above guarantees that one case matches; each case selects
                            // one button and clears the other two.
                            switch (latLon) {
                                case "DD":
                                    lat_lon_1.setBackgroundResource(R.drawable.button_selected);
                                    lat_lon_2.setBackgroundResource(R.drawable.button_unselected);
                                    lat_lon_3.setBackgroundResource(R.drawable.button_unselected);
                                    break;
                                case "DMS":
                                    lat_lon_1.setBackgroundResource(R.drawable.button_unselected);
                                    lat_lon_2.setBackgroundResource(R.drawable.button_selected);
                                    lat_lon_3.setBackgroundResource(R.drawable.button_unselected);
                                    break;
                                case "DDM":
                                    lat_lon_1.setBackgroundResource(R.drawable.button_unselected);
                                    lat_lon_2.setBackgroundResource(R.drawable.button_unselected);
                                    lat_lon_3.setBackgroundResource(R.drawable.button_selected);
                                    break;
                            }

                        }
                    },
                    new Response.ErrorListener() {
                        // A failed request leaves lat_lon_format and the buttons as they were.
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    }
            ) {

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    // Choosing DMS, for instance, posts setting_name_1=lat_lon_format and
                    // setting_value_1=DMS.
                    params.put("setting_value_1", latLon);
                    params.put("setting_name_1", "lat_lon_format");
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Same cookie and Referer headers as the other settings.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Referer", "http://evac-portal.example/TsunamiEvac");
                    params.put("Cookie", MapsActivity.session_cookie);
                    params.put("Content-Type", "application/x-www-form-urlencoded");
                    return params;
                }

                @Override
                public String getBodyContentType() {
                    return "application/json";
                }
            };
            // Queued for asynchronous sending; the highlight changes only when the reply arrives.
            queue.add(sr);
        }
    }

    /**
     * Same flow again for the y-axis mode, accepting only global or local.
     */
    public void setYAxis(final String yAxis) {
        if (yAxis.equals("global") || yAxis.equals("local")) {

            RequestQueue queue = MapsActivity.getRequestQueue(getActivity());
            StringRequest sr = new StringRequest(Request.Method.POST, UPDATE_SETTINGS_URL,
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {

                            // Stored only on success, so MapsActivity.y_axis_mode reflects the
                            // last confirmed choice.
                            MapsActivity.y_axis_mode = yAxis;
                            // global highlights the global button; any other value that passed the
                            // check can only be local.
                            if (yAxis.equals("global")) {
                                local.setBackgroundResource(R.drawable.button_unselected);
                                global.setBackgroundResource(R.drawable.button_selected);
                            } else {
                                global.setBackgroundResource(R.drawable.button_unselected);
                                local.setBackgroundResource(R.drawable.button_selected);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        // A failed request leaves y_axis_mode and the buttons unchanged.
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    }
            ) {

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    // Pressing global sends setting_name_1=y_axis_mode and setting_value_1=global.
                    params.put("setting_value_1", yAxis);
                    params.put("setting_name_1", "y_axis_mode");
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Referer", "http://evac-portal.example/TsunamiEvac");
                    params.put("Cookie", MapsActivity.session_cookie);
                    params.put("Content-Type", "application/x-www-form-urlencoded");
                    return params;
                }

                @Override
                public String getBodyContentType() {
                    return "application/json";
                }
            };
            // Queued like the other settings; the method returns before any reply.
            queue.add(sr);
        }
    }


    @Override
    public void onDetach() {
        // Clears the listener reference when the fragment leaves its host.
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnFragmentInteractionListener {
        // TODO: Update argument type and name
        void onFragmentInteraction(Uri uri);
    }
}
