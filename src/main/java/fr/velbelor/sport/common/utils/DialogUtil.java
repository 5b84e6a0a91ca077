package fr.velbelor.sport.common.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import fr.velbelor.sport.R;

/**
 * This class is use as wrapper for creating effectively all the needed dialogs
 */
public class DialogUtil {


    /**
     * Show an error alert dialog box
     *
     * @param context        is used as the activity
     * @param message        as the message to show
     * @param negButtonTitle as the title of the negative button
     * @param posButtonTitle as the title of the positive button
     * @param negEvent       as the negative listener event
     * @param posEvent       as the positive listener event
     */
    public static void showErrorAlert(Context context, String message, final int negButtonTitle, final int posButtonTitle, final DialogInterface.OnClickListener negEvent, final DialogInterface.OnClickListener posEvent) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setTitle(R.string.app_name);
        builder.setMessage(message);
        if (negEvent != null && negButtonTitle != -1) {
            builder.setNegativeButton(negButtonTitle, negEvent);
        }
        if (posEvent != null && posButtonTitle != -1) {
            builder.setPositiveButton(posButtonTitle, posEvent);
        }
        builder.create().show();
    }

    /**
     * Show an error alert dialog box
     *
     * @param context        is used as the activity
     * @param title          as the custom title
     * @param message        as the message to show
     * @param negButtonTitle as the title of the negative button
     * @param posButtonTitle as the title of the positive button
     * @param negEvent       as the negative listener event
     * @param posEvent       as the positive listener event
     */
    public static void showErrorAlert(Context context, String title, String message, final int negButtonTitle, final int posButtonTitle, final DialogInterface.OnClickListener negEvent, final DialogInterface.OnClickListener posEvent) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setMessage(message);
        if (negEvent != null && negButtonTitle != -1) {
            builder.setNegativeButton(negButtonTitle, negEvent);
        }
        if (posEvent != null && posButtonTitle != -1) {
            builder.setPositiveButton(posButtonTitle, posEvent);
        }
        builder.create().show();
    }

    public static ProgressDialog showProgressDialog(Context context) {
        ProgressDialog mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage(context.getString(R.string.txt_update_info));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgress(0);

        return mProgressDialog;
    }
}
