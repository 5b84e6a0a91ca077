/*
 * Shows the geo-IP screen as one shared fragment instance and lets the host window draw past the
 * system bars while the fragment exists. onCreateView sets the window's no-limits layout flag on
 * KitKat and later, and onDestroy clears it, so the two must stay paired.
 */
package fr.velbelor.sport.views.activities;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import fr.velbelor.sport.R;
import fr.velbelor.sport.common.bases.BaseFragment;

public class GeoIPFragment extends BaseFragment {

    private static GeoIPFragment instance = null;

    /**
     * Lazily creates the instance and keeps it in a static field for the rest of the process, so
     * every later call returns the same object; synchronized so two first callers cannot each
     * build one.
     */
    public static synchronized GeoIPFragment getInstance() {
        if (instance == null)
            instance = new GeoIPFragment();
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_geoip, container, false);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getActivity().getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The flag is cleared on the host activity's window after the base teardown, which undoes
        // the setFlags call in onCreateView.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }
}
