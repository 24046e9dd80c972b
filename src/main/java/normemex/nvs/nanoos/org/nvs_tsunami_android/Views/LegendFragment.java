package normemex.nvs.nanoos.org.nvs_tsunami_android.Views;

import android.net.Uri;

import androidx.fragment.app.Fragment;

/**
 * The map legend's fragment; BulletinFragment names its listener and makes it in newInstance.
 */
public class LegendFragment extends Fragment {

    public LegendFragment() {
        // Required empty public constructor
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
