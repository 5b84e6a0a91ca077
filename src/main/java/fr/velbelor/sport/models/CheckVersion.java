/*
 * Holds version-check data as plain string fields and lets Android pass it between components as a
 * Parcelable. Writing and reading go field by field in one fixed order of eleven strings. The
 * Parcel constructor and writeToParcel must therefore change together, or every value after the
 * change lands in the wrong field. Some fields have getters but no setters.
 */
package fr.velbelor.sport.models;

import android.os.Parcel;
import android.os.Parcelable;

public class CheckVersion implements Parcelable {

    private String t;
    private String m;
    private String osmin;
    private String v;

    /**
     * These start as null. vmin, mmin and updateurl have no setters, so they only get values from
     * the Parcel constructor.
     */
    private String vmin = null;
    private String mmin = null;
    private String updateurl = null;
    private String webapp = null;
    private String webappmin = null;
    private String webappPackagePath = null;
    private String webappPackageFile = null;

    public String getT() {
        return t;
    }

    public void setT(String t) {
        this.t = t;
    }

    public String getM() {
        return m;
    }

    public void setM(String m) {
        this.m = m;
    }

    public String getV() {
        return v;
    }

    public void setV(String v) {
        this.v = v;
    }

    public String getVmin() {
        return vmin;
    }

    public String getMmin() {
        return mmin;
    }

    public String getUpdateurl() {
        return updateurl;
    }

    public String getWebapp() {
        return webapp;
    }

    public void setWebapp(String webapp) {
        this.webapp = webapp;
    }

    public String getWebappmin() {
        return webappmin;
    }

    public void setWebappmin(String webappmin) {
        this.webappmin = webappmin;
    }

    public String getWebappPackagePath() {
        return webappPackagePath;
    }

    public void setWebappPackagePath(String webappPackagePath) {
        this.webappPackagePath = webappPackagePath;
    }

    public String getWebappPackageFile() {
        return webappPackageFile;
    }

    public void setWebappPackageFile(String webappPackageFile) {
        this.webappPackageFile = webappPackageFile;
    }

    /**
     * Reads in exactly the order writeToParcel writes, with t first and webappPackageFile last.
     */
    protected CheckVersion(Parcel in) {
        t = in.readString();
        m = in.readString();
        osmin = in.readString();
        v = in.readString();
        vmin = in.readString();
        mmin = in.readString();
        updateurl = in.readString();
        webapp = in.readString();
        webappmin = in.readString();
        webappPackagePath = in.readString();
        webappPackageFile = in.readString();
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(t);
        dest.writeString(m);
        dest.writeString(osmin);
        dest.writeString(v);
        dest.writeString(vmin);
        dest.writeString(mmin);
        dest.writeString(updateurl);
        dest.writeString(webapp);
        dest.writeString(webappmin);
        dest.writeString(webappPackagePath);
        dest.writeString(webappPackageFile);
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild instances, including arrays,
     * from a Parcel.
     */
    public static final Creator<CheckVersion> CREATOR = new Creator<CheckVersion>() {
        @Override
        public CheckVersion createFromParcel(Parcel in) {
            return new CheckVersion(in);
        }

        @Override
        public CheckVersion[] newArray(int size) {
            return new CheckVersion[size];
        }
    };

    public String getOsmin() {
        return osmin;
    }
}
