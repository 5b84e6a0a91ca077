/*
 * Shows the splash layout as one shared fragment instance with an optional progress spinner.
 * getInstance stores the spinner choice in the fragment arguments and onActivityCreated reads it
 * to set the spinner's visibility. onCreateView creates a WASplashViewController, which the
 * lifecycle methods resume, pause and destroy. The window's no-limits flag is set in onCreateView
 * and cleared in onDestroy, as in the other full-screen fragments.
 */
package fr.velbelor.sport.views.fragments;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;

import fr.velbelor.sport.R;
import fr.velbelor.sport.common.bases.BaseFragment;
import fr.velbelor.sport.controllers.WASplashViewController;

public class SplashFragment extends BaseFragment {

    private static SplashFragment mFragment = null;
    private WASplashViewController mWaSplashViewController;
    private ProgressBar mLoadProgress;

    // Shared instance, with the spinner visibility passed as argument

    public static SplashFragment getInstance(boolean showSpinner) {
        // The instance lives in a static field, so each call reuses it and only updates its stored
        // showSpinner value.
        if (mFragment == null) {
            mFragment = new SplashFragment();
        }


        Bundle arguments = new Bundle();
        arguments.putBoolean("showSpinner", showSpinner);

        // After the first call, the existing arguments bundle is updated in place rather than
        // replaced. For example, getInstance(true) followed by getInstance(false) leaves the key
        // set to false.
        if (mFragment.getArguments() == null) {
            mFragment.setArguments(arguments);
        } else {
            mFragment.getArguments().putAll(arguments);
        }

        return mFragment;
    }

    // Implementation of BaseFragment

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_splash, container, false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getActivity().getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

        // A new controller is created each time the view is created.
        this.mWaSplashViewController = new WASplashViewController();
        this.mLoadProgress = rootView.findViewById(R.id.id_progress);


        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);

        if (getArguments() != null) {
            // A missing key counts as true, which shows the spinner. With no arguments at all, the
            // spinner keeps its visibility from the layout.
            boolean showSpinner = getArguments().getBoolean("showSpinner", true);

            if (showSpinner) {
                this.mLoadProgress.setVisibility(View.VISIBLE);
            } else {
                this.mLoadProgress.setVisibility(View.INVISIBLE);
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        this.mWaSplashViewController.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.mWaSplashViewController.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The controller exists only once onCreateView has run, hence the null check before
        // destroying it.
        if (this.mWaSplashViewController != null) {
            this.mWaSplashViewController.onDestroy();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }
}
