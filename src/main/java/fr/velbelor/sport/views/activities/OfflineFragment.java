/*
 * Shows an offline screen with a retry button as one shared fragment instance, using the same
 * window flag pairing as the other full-screen fragments: set in onCreateView, cleared in
 * onDestroy. A retry click changes the button label and asks the host's controller to resume, so
 * the host must be a MainActivity.
 */
package fr.velbelor.sport.views.activities;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import fr.velbelor.sport.R;
import fr.velbelor.sport.common.bases.BaseFragment;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.concurrent.TimeUnit;

public class OfflineFragment extends BaseFragment implements View.OnClickListener {

    private static OfflineFragment instance = null;
    private Button mButton;
    private boolean isOfflineMode = true;

    public static synchronized OfflineFragment getInstance() {
        if (instance == null)
            instance = new OfflineFragment();
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_offline, container, false);
        // The button is found here but gets its listener in onActivityCreated, which runs after
        // the view is created, so mButton is already set by then.
        mButton = rootView.findViewById(R.id.retry_button);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getActivity().getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mButton.setOnClickListener(this);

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
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    @Override
    public void onClick(View v) {
        // The label change is posted to the main thread, which owns the button. Nothing waits for
        // it, so the controller resume below runs at once.
        Observable
                .fromCallable(() -> changeText(mButton))
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .delay(1, TimeUnit.SECONDS)
                .subscribe();
        ((MainActivity) getActivity()).getWAMainViewController().resume();

    }

    /**
     * Always sets the label on mButton, whatever button is passed in, and returns the argument so
     * fromCallable receives a non-null value. On Android 8.0 and later the text is set directly;
     * on older versions it goes through runOnUiThread, and is skipped when the fragment has no
     * activity.
     */
    private Button changeText(Button v) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mButton.setText(R.string.offline_retry_process);
        } else {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> mButton.setText(R.string.offline_retry_process));
            }
        }
        return v;
    }

    public Button getmButton() {
        return mButton;
    }

    /**
     * Replaces the button whose label changes on retry; the click listener stays on whichever
     * button was current when onActivityCreated ran.
     */
    public void setmButton(Button button) {
        this.mButton = button;
    }
}
