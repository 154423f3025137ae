/*
 * Holds company settings as a lazily created singleton backed by default SharedPreferences. The
 * constructor loads the stored values once, and the setters for the secret key and base URL update
 * both the field and preferences. The name, prefix and broker host getters return fixed strings.
 */
package team.uplink.app.model.manager;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import team.uplink.app.MyApplication;

public class MyCompanyManager {
    private static final String SP_COMPANY_NAME = "c_name";
    private static final String SP_COMPANY_SECRET_KEY = "c_secret_key";
    private static final String SP_COMPANY_BASE_URL = "c_base_url";

    private static MyCompanyManager sMyCompanyManager;
    private SharedPreferences mPrefs;
    private String mName;
    private String mSecretKey;
    private String mBaseUrl;

    /**
     * A stored secret key or base URL that is missing reads as null, while a missing name reads as
     * an empty string.
     */
    private MyCompanyManager() {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.Companion.getContext());
        mName = mPrefs.getString(SP_COMPANY_NAME, "");
        mSecretKey = mPrefs.getString(SP_COMPANY_SECRET_KEY, null);
        mBaseUrl = mPrefs.getString(SP_COMPANY_BASE_URL, null);
    }

    public static MyCompanyManager getInstance() {
        if (sMyCompanyManager == null) {
            sMyCompanyManager = new MyCompanyManager();
        }
        return sMyCompanyManager;
    }

    private static void reset() {
        sMyCompanyManager = null;
    }

    public String getName() {
        return "Northwind";
    }
    public String getPrefix() { return "team.uplink.app.northwind."; }
    public String getBrokerHostName() { return "northwind.example"; }

    public void setName(String companyName) {
    }

    public String getSecretKey() {
        return mSecretKey;
    }

    /**
     * apply() updates the in-memory preferences at once and writes them to disk in the background,
     * so the new value is seen at once by this singleton.
     */
    public void setSecretKey(String secretKey) {
        this.mSecretKey = secretKey;
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(SP_COMPANY_SECRET_KEY, secretKey);
        editor.apply();
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }

    /**
     * Follows the same pattern as setSecretKey under its own preference key.
     */
    public void setBaseUrl(String baseUrl) {
        this.mBaseUrl = baseUrl;
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(SP_COMPANY_BASE_URL, baseUrl);
        editor.apply();
    }
}
