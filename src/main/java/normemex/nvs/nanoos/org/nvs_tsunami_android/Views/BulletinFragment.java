/*
 * Displays the bulletin held in MapsActivity.global_bulletin, or a no-bulletin message and banner
 * colour when that field is null. Creating the view only inflates the layout, and updateBulletin
 * does the filling. updateBulletin must run after the view exists, because it looks up every
 * widget through getView(). The show button switches the bottom navigation to the map and centres
 * the camera on the bulletin. It then pans by pixel offsets from dimension resources and opens the
 * marker's info window, recording that in MapsActivity's static fields.
 */
package normemex.nvs.nanoos.org.nvs_tsunami_android.Views;

import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import normemex.nvs.nanoos.org.nvs_tsunami_android.Models.Bulletin;
import normemex.nvs.nanoos.org.nvs_tsunami_android.R;

public class BulletinFragment extends Fragment {

    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    // TODO: Rename and change types of parameters
    private String mParam1;
    private String mParam2;

    /**
     * Receives show-bulletin presses through notifyShowBulletinButtonPressed; it has to be
     * assigned before that method runs, since the call has no null check.
     */
    ShowBulletin callback;
    private LegendFragment.OnFragmentInteractionListener mListener;

    public interface ShowBulletin {
        void showBulletinButtonPressed();
    }

    public void notifyShowBulletinButtonPressed() {
        callback.showBulletinButtonPressed();
    }

    public BulletinFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * a fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment LegendFragment.
     */
    // TODO: Rename and change types and number of parameters
    public static LegendFragment newInstance(String param1, String param2) {
        LegendFragment fragment = new LegendFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional; without a bundle, both parameters stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_bulletin, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    /**
     * Rebuilds the whole display from MapsActivity.global_bulletin each time it is called, so it
     * can be run again whenever that field changes. getView() must be non-null, meaning the view
     * has been created and not yet destroyed. Bulletin fields that are null keep whatever text the
     * view already showed.
     */
    public void updateBulletin() {
        // populate the UI with the global_bulletin, if it exists
        LinearLayout banner = getView().findViewById(R.id.bulletin_banner);
        final TableLayout showButton = getView().findViewById(R.id.show_bulletin_button);
        ScrollView details = getView().findViewById(R.id.bulletin_details);
        TextView title = getView().findViewById(R.id.bulletin_title);
        TextView statement = getView().findViewById(R.id.bulletin_statement);
        TextView time = getView().findViewById(R.id.bulletin_time);
        TextView location = getView().findViewById(R.id.bulletin_location);
        TextView magnitude = getView().findViewById(R.id.bulletin_magnitude);
        TextView depth = getView().findViewById(R.id.bulletin_depth);
        TextView message = getView().findViewById(R.id.bulletin_message);
        TextView additionalInfo = getView().findViewById(R.id.bulletin_additional_info);

        // todo other fields
        if (MapsActivity.global_bulletin != null) {

            // Local reference for the field reads below; the click listener instead rereads
            // MapsActivity.global_bulletin when tapped, so it acts on whichever bulletin is
            // current at that moment.
            final Bulletin current_bulletin = MapsActivity.global_bulletin;

            details.setVisibility(View.VISIBLE);
            showButton.setVisibility(View.VISIBLE);
            showButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // change to the map view
                    BottomNavigationView nav = getActivity().findViewById(R.id.navigation);
                    // Made visible in case it was hidden, then the Map item is selected.
                    nav.setVisibility(View.VISIBLE);
                    nav.setSelectedItemId(R.id.Map);
                    // show the bulletin info window
                    Double lat_double = Double.parseDouble(MapsActivity.global_bulletin.lat);
                    // lat and lon arrive as decimal strings; parseDouble throws
                    // NullPointerException on null and NumberFormatException on non-numeric text,
                    // which would end the click handling.
                    Double lon_double = Double.parseDouble(MapsActivity.global_bulletin.lon);
                    // moveCamera is instantaneous, so the projection read below is computed for
                    // this zoom-5 view of the bulletin position.
                    MapsActivity.gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat_double, lon_double), 5));
                    //offset the cam.
                    int map_offset_dx = getResources().getDimensionPixelSize(R.dimen.map_dx);
                    // getDimensionPixelSize turns both offsets into whole pixels for the current
                    // screen density.
                    int map_offset_dy = getResources().getDimensionPixelSize(R.dimen.bulletin_map_dy);
                    Projection proj = MapsActivity.gMap.getProjection();
                    // Uses the marker's own position, so global_bulletin.marker must be set before
                    // the button is tapped.
                    Point markerScreenPosition = proj.toScreenLocation(MapsActivity.global_bulletin.marker.getPosition());
                    // For example, a marker drawn at (540, 900) with dx 0 and dy 150 gives the
                    // point (540, 1050).
                    markerScreenPosition.offset(map_offset_dx, map_offset_dy);
                    // Centring the camera on this shifted point leaves the marker displaced from
                    // the map centre by the offsets, in the opposite direction.
                    LatLng markerPosition = proj.fromScreenLocation(markerScreenPosition);
                    MapsActivity.gMap.animateCamera(CameraUpdateFactory.newLatLng(markerPosition));

                    MapsActivity.global_bulletin.marker.showInfoWindow();
                    // Keeps MapsActivity's shared info-window state in step with the window just
                    // opened.
                    MapsActivity.INFO_WINDOW_OPEN = true;
                    MapsActivity.clicked_marker = MapsActivity.global_bulletin.marker;
                }
            });
            // A null title or statement leaves the previous text in place.
            if (MapsActivity.global_bulletin.title != null) {
                title.setText(MapsActivity.global_bulletin.title);
                title.setTextColor(getResources().getColor(R.color.black));
            }
            if (MapsActivity.global_bulletin.statement != null) {
                statement.setText(current_bulletin.statement);
                statement.setTextColor(getResources().getColor(R.color.black));
            }
            // category must be non-null here or equals throws; Warning switches title and
            // statement to white, so this check has to follow the blocks that set black.
            if (MapsActivity.global_bulletin.category.equals("Warning"))
            {
                statement.setTextColor(getResources().getColor(R.color.white));
                title.setTextColor(getResources().getColor(R.color.white));
            }
            // warning_color is applied as a packed colour value, not looked up as a resource.
            banner.setBackgroundColor(current_bulletin.warning_color);
            // For example, "1600000000" seconds becomes 1600000000000 ms; parseLong throws
            // NumberFormatException if the string is null or not numeric.
            Date date = new Date(Long.parseLong(current_bulletin.event_timestamp)*1000L);
            // Day without padding, short month name, four-digit year, 12-hour time with its AM/PM
            // marker, then the zone name, all in the default locale and time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy h:mm a z", Locale.getDefault());
            String dateString = sdf.format(date);
            // These replacements lowercase the marker only where the locale prints it as AM or PM.
            dateString = dateString.replace("AM","am");
            dateString = dateString.replace("PM","pm");
            time.setText(dateString);

            if (MapsActivity.global_bulletin.location != null) {
                location.setText(current_bulletin.location);
            }
            if (MapsActivity.global_bulletin.magnitude != null) {
                magnitude.setText(current_bulletin.magnitude);
            }
            if (MapsActivity.global_bulletin.depth_miles != null) {
                depth.setText(current_bulletin.depth_miles);
            }
            if (MapsActivity.global_bulletin.message != null) {
                message.setText(current_bulletin.message);
                // Each <br> tag becomes two newlines, so the message's breaks show as blank lines.
                message.setText(current_bulletin.message.replaceAll("<br>", "\n\n"));
            }

            additionalInfo.setText(R.string.bulletin_additional_info_link);
            // LinkMovementMethod makes links in this text respond to taps.
            additionalInfo.setMovementMethod(LinkMovementMethod.getInstance());

        } else {
            // With no bulletin, details and the show button are hidden, and time, location and the
            // other fields are left untouched.
            statement.setText(R.string.noBulletin);
            banner.setBackgroundColor(getResources().getColor(R.color.noBulletin));
            details.setVisibility(View.GONE);
            showButton.setVisibility(View.GONE);
        }

    }

    // TODO: Rename method, update argument and hook method into UI event
    public void onButtonPressed(Uri uri) {
        // Forwards only when onAttach found a host implementing the listener; otherwise the press
        // is dropped.
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener has LegendFragment's interface type; a host that doesn't implement it
        // leaves mListener null.
        if (context instanceof LegendFragment.OnFragmentInteractionListener) {
            mListener = (LegendFragment.OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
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
