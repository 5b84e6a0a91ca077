/*
 * Pairs a view contract with a controller contract for the main web screen. View is a BaseView
 * typed to Controller. Controller adds a WebView configuration step and a create step that
 * receives the activity, WebView, pull-to-refresh layout, progress bar and two splash containers.
 */
package fr.velbelor.sport.interfaces;

import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fr.velbelor.sport.common.bases.BaseActivity;
import fr.velbelor.sport.common.bases.BaseController;
import fr.velbelor.sport.common.bases.BaseView;

/**
 * This class define all the needed methods for the WebView Control
 */
public interface UIMainViewInterface {


    public interface View extends BaseView<Controller> {

    }

    public interface Controller extends BaseController {

        void initConfigWebView(WebView webView);

        void create(BaseActivity mainActivity, WebView webView, SwipeRefreshLayout swipeRefreshLayout, ProgressBar progressBar, ConstraintLayout constraintLayoutSplashContainer, FrameLayout frameLayoutSplashContainer);


    }
}
