/*
 * Base class for the app's activities, combining fragment navigation, overlay fragments,
 * foreground tracking and a shared analytics object. replaceFragment uses each fragment's class
 * name as both its tag and its back-stack entry name. getLastFragment and getFragment rely on that
 * convention to find fragments again. The geo-IP and offline overlays are added into
 * R.id.id_content under caller-supplied tags and are kept off the back stack. isInFront is set in
 * onCreate and onResume and cleared in onPause, and isActivityRunning reads it.
 */
package fr.velbelor.sport.common.bases;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import fr.velbelor.sport.R;
import fr.velbelor.sport.analytics.AnalyticsVersion;
import fr.velbelor.sport.views.activities.GeoIPFragment;
import fr.velbelor.sport.views.activities.MainActivity;
import fr.velbelor.sport.views.activities.OfflineFragment;

public abstract class BaseActivity extends AppCompatActivity {

    static {
        // Runs once when the class loads, so vector drawables from resources are enabled before
        // any subclass inflates a view.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * True from onCreate and onResume until onPause; isActivityRunning reads it.
     */
    public boolean isInFront;

    /**
     * Stays null until onCreate runs, so getWAGAnalyticsService returns null before then.
     */
    private AnalyticsVersion mWAGAnalyticsService     = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The soft keyboard starts hidden, and when it opens the window pans instead of resizing.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        isInFront = true;
        mWAGAnalyticsService  = new AnalyticsVersion(this);
    }

    /**
     * Does nothing when the fragment on top of the back stack is already of the same class. For
     * example, a second request for a fragment class that is already shown leaves the screen
     * unchanged.
     */
    public void replaceFragment(BaseFragment fragment, int containerId, boolean isAnimate) {
        FragmentManager fm = getSupportFragmentManager();

        if (! fragment.getClass().isInstance(getLastFragment(fm))) {
            String backStateName = fragment.getClass().getName();
            FragmentTransaction transaction = fm.beginTransaction();
            if (isAnimate) {
                transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
            }

            // A fragment not yet added replaces the container content and is pushed under its
            // class name, so Back pops it and getLastFragment finds it. An added fragment is only
            // shown, with no new back-stack entry.
            if (!fragment.isAdded()) {
                transaction.replace(containerId, fragment, backStateName);
                transaction.addToBackStack(backStateName);
                Log.d("Tag", "Fragment Transaction Commit");
                transaction.commit();
            }
            else {
                transaction.show(getFragment(fm, fragment.getClass())).commit();
            }
        }
    }

    /**
     * Reads the name of the top back-stack entry, which replaceFragment sets to the class name,
     * and looks that name up as a fragment tag. An empty stack gives null.
     */
    public BaseFragment getLastFragment(FragmentManager fm) {
        if (fm.getBackStackEntryCount() > 0) {
            String tag = null;
            int index = fm.getBackStackEntryCount() - 1;
            if (index < 0) {
                index = 0;
            }
            tag = fm.getBackStackEntryAt(index).getName();
            return (BaseFragment) fm.findFragmentByTag(tag);
        }
        return null;
    }

    /**
     * Uses the same class-name tag as replaceFragment, so it returns null when no fragment of that
     * class has been added that way.
     */
    public BaseFragment getFragment(FragmentManager fm, Class clazz) {
        return (BaseFragment) fm.findFragmentByTag(clazz.getName());
    }

    public void clearFullStack() {
        try {
            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry; any exception is printed
            // and swallowed.
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* GEO */

    public void addGeoLocFragment(String tagGeoLocFragment) {
        FragmentManager fm                  = getSupportFragmentManager();
        FragmentTransaction transaction     = fm.beginTransaction();
        // An add that is still pending counts too: two checks that come back together add one overlay.
        fm.executePendingTransactions();

        // Because pending transactions ran just before, this lookup also sees an overlay whose add
        // was only queued.
        GeoIPFragment geoIPLocFragment = (GeoIPFragment)fm.findFragmentByTag(tagGeoLocFragment);

        if (geoIPLocFragment == null) {
            addFragment(tagGeoLocFragment, transaction, new GeoIPFragment());
        }
        Log.d("Tag", "Fragment Transaction Commit");
        // commitAllowingStateLoss lets this run after the state is saved; when the overlay already
        // exists the transaction is empty and is still committed.
        transaction.commitAllowingStateLoss();
    }

    public void removeGeoLocFragment(String tagGeoLocFragment) {
        FragmentManager fm                  = getSupportFragmentManager();
        FragmentTransaction transaction     = fm.beginTransaction();

        GeoIPFragment geoIPLocFragment = (GeoIPFragment)fm.findFragmentByTag(tagGeoLocFragment);

        // When no fragment carries the tag, removeFragment adds nothing and an empty transaction
        // is committed.
        removeFragment(transaction, geoIPLocFragment);

        Log.d("Tag", "Fragment Transaction Commit");
        transaction.commitAllowingStateLoss();
    }

    /* Offline*/

    public void addOffLineFragment(String tagOffLineFragment) {
        FragmentManager fm                  = getSupportFragmentManager();
        FragmentTransaction transaction     = fm.beginTransaction();

        // Pending transactions are not executed here first, so the lookup only sees overlays whose
        // add has already run.
        OfflineFragment offlineFragment = (OfflineFragment)fm.findFragmentByTag(tagOffLineFragment);

        if (offlineFragment == null) {
            addFragment(tagOffLineFragment, transaction, new OfflineFragment());
        }
        Log.d("Tag", "Fragment Transaction Commit");
        transaction.commitAllowingStateLoss();
    }

    public void removeOffLineFragment(String tagOffLineFragment) {
        FragmentManager fm                  = getSupportFragmentManager();
        FragmentTransaction transaction     = fm.beginTransaction();

        OfflineFragment offlineFragmentLoc = (OfflineFragment)fm.findFragmentByTag(tagOffLineFragment);

        removeFragment(transaction, offlineFragmentLoc);

        Log.d("Tag", "Fragment Transaction Commit");
        transaction.commitAllowingStateLoss();
    }

    /**
     * Accepts null and then leaves the transaction untouched, so the close transition is set only
     * when something is removed.
     */
    private void removeFragment(FragmentTransaction transaction, Fragment fragment) {
        if (fragment != null) {
            transaction.remove(fragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
        }
    }

    /**
     * Overlays are added on top of whatever fills R.id.id_content rather than replacing it, and
     * are not put on the back stack.
     */
    private void addFragment(String tag, FragmentTransaction transaction, Fragment fragment) {
        transaction.add(R.id.id_content, fragment , tag);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
    }

    /* Navigation */

    public void navigateToGeoIPActivity() {

    }

    public void navigateToMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The fade override must follow startActivity to apply to this switch, and finish drops
        // this activity so Back does not return to it.
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        this.finish();
    }

    /* Change text pour OFFLINE et degué */
    public void changeText(){
        // Only layouts that contain retry_button are changed; elsewhere the lookup gives null and
        // nothing happens.
        Button button = findViewById(R.id.retry_button);
        if(button != null){
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
                // runOnUiThread runs the update at once when already on the UI thread and posts it
                // otherwise.
                runOnUiThread(() -> button.setText(R.string.offline_retry));
            }
            else{
                button.setText(R.string.offline_retry);
            }
        }

    }

    /* Getter */

    public AnalyticsVersion getWAGAnalyticsService() {
        return mWAGAnalyticsService;
    }

    @Override
    protected void onResume() {
        super.onResume();

    	//app has lastly entered foreground, set flag status

        isInFront = true;
    }

    @Override
    protected void onPause() {
    	//set flag status

        isInFront = false;

        super.onPause();
    }

    public boolean isActivityRunning() {
        // True only while in front and not finishing. For example, after onPause it is false even
        // though the activity still exists.
        return isInFront && (! isFinishing());
    }
}
