/*
 * Wraps the default SharedPreferences with typed getters and setters and builds every API address
 * through one helper that appends the act and encoded parameters. Most addresses carry the
 * encrypted user id that webLogin stores after a successful login. Some numeric keys are stored as
 * strings and go through getInt and putInt, others as real ints; each key must be read the same
 * way it is written.
 */
package ro.dorneza.nelucampean.fonoteca;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.File;
import java.util.Locale;

/**
 * The stored values (default SharedPreferences) and the addresses of the online API.
 */
public class Settings {

    static final String API_URL = "http://fonoteca.example/fonoteca/api/json.php";
    /**
     * Piesa.getStreamUrl appends the encoded relative file path to this.
     */
    static final String MP3_URL = "http://fonoteca.example/fonoteca/mp3/";

    private final Context context;
    private final SharedPreferences prefs;

    public Settings(Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Seconds as "mm:ss", or "h:mm:ss" from one hour on. Example: 125 gives "02:05".
     */
    public static String getTimeString(int seconds) {
        // Example: 3725 gives h = 1, (3725 % 3600) / 60 = 2 and 3725 % 60 = 5, so 1:02:05.
        int h = seconds / 3600;
        if (h > 0) return String.format(Locale.US, "%d:%02d:%02d", h, seconds % 3600 / 60, seconds % 60);
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Builds API_URL?act=<act> followed by &key=value for each pair of params; only values are
     * URL-encoded, and an odd last param is skipped by the i + 1 bound. Example: api("top", "tip",
     * "x y") gives API_URL?act=top&tip=x%20y.
     */
    private String api(String act, String... params) {
        StringBuilder url = new StringBuilder(API_URL).append("?act=").append(act);
        for (int i = 0; i + 1 < params.length; i += 2) {
            url.append('&').append(params[i]).append('=').append(Uri.encode(params[i + 1]));
        }
        return url.toString();
    }

    /**
     * For keys stored as strings: reading them with prefs.getInt would throw ClassCastException,
     * and a stored text that is not a whole number makes parseInt throw NumberFormatException.
     */
    private int getInt(String key, int defaultValue) {
        return Integer.parseInt(prefs.getString(key, String.valueOf(defaultValue)));
    }

    private void putInt(String key, int value) {
        prefs.edit().putString(key, String.valueOf(value)).apply();
    }

    // API addresses

    public String getSearchUrl(String term) {
        return api("search", "q", term, "u", getEncryptedUserID());
    }

    public String getTopUrl(String tip) {
        return api("top", "tip", tip);
    }

    public String getUrlLogDescarcari() {
        return api("log_d", "u", getEncryptedUserID());
    }

    public String getUrlLogAscultari() {
        return api("log_p", "u", getEncryptedUserID());
    }

    public String getUrlAutoriPreferati() {
        return api("log_ap", "u", getEncryptedUserID());
    }

    public String getUrlLogCautari() {
        return api("log_c", "u", getEncryptedUserID());
    }

    public String getUrlRandom(String cat, int limit) {
        return api("random", "cat", cat, "limit", String.valueOf(limit));
    }

    public String getUrlLogInsertAscultari(int id) {
        return api("log_ins_p", "id", String.valueOf(id), "u", getEncryptedUserID());
    }

    /**
     * The password arrives already URL-encoded from PreferenceFragmentUser.
     */
    public String getChangePassUrl(String encodedPassword) {
        // The password is appended as given, outside api(), so it is not encoded a second time.
        return api("change_pass", "u", getEncryptedUserID()) + "&pass=" + encodedPassword;
    }

    public String getUrlViewProfile() {
        return api("profile", "u", getEncryptedUserID());
    }

    public String getUrlUpdateProfile(String[] profil) {
        // profil must hold at least three entries, in the order name, email, info.
        return api("update_profile", "u", getEncryptedUserID(), "name", profil[0], "email", profil[1], "info", profil[2]);
    }

    String getUrlDownload(String encryptedPieceId) {
        // Called from Piesa.getUrlDownload with the piece's encrypted id.
        return api("download", "id", encryptedPieceId, "u", getEncryptedUserID());
    }

    // User

    public int getUserID() {
        // 0 until a login succeeds, and set back to 0 when one fails.
        return prefs.getInt("userID", 0);
    }

    public String getEncryptedUserID() {
        // Written and cleared together with userID by webLogin; the addresses above send it as the
        // u parameter.
        return prefs.getString("encriptedUserID", "");
    }

    public String getUserName() {
        return prefs.getString("userName", "");
    }

    public void setUserName(String userName) {
        prefs.edit().putString("userName", userName).apply();
    }

    public String getPassword() {
        return prefs.getString("password", "");
    }

    public void setPassword(String password) {
        prefs.edit().putString("password", password).apply();
    }

    public boolean isConnectedToInternet() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // True only when an active network exists and reports itself connected; no active network
        // gives false.
        return info != null && info.isConnected();
    }

    public void arataDialogNeconectat() {
        new AlertDialog.Builder(context)
                .setTitle("Fără conexiune")
                .setMessage("Nu există conexiune la internet!")
                .setNegativeButton("Ok", null)
                .show();
    }

    /**
     * Logs in with the stored name and password, in the background. On success the ids are
     * stored and MainActivity gets the extra loginSuccess, so it loads the catalogue. On failure
     * the ids are cleared. Only with arata does the user see the result.
     */
    public void webLogin(final boolean arata) {
        // Without a stored name nothing happens: no request, no toast, and the stored ids stay as
        // they were.
        if (getUserName().isEmpty()) return;
        final String url = api("login", "user", getUserName(), "pass", getPassword());
        // The request runs off the main thread in doInBackground, and onPostExecute runs back on
        // the main thread, where the toasts, preference edits and startActivity happen.
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... voids) {
                return new JSONParser().getJSONFromUrl(url);
            }

            @Override
            protected void onPostExecute(JSONObject json) {
                // JSONParser gives null for a body that is not JSON and an empty object for a
                // failed request; both, like an answer whose d is missing or not an object, count
                // as a failed login, so even a failed request clears the ids.
                JSONObject d = json == null ? null : json.optJSONObject("d");
                if (d == null) {
                    prefs.edit().putInt("userID", 0).putString("encriptedUserID", "").apply();
                    if (arata) Toast.makeText(context, "Numele de utilizator sau parola sunt greșite!", Toast.LENGTH_LONG).show();
                    return;
                }
                // i and ei are read with opt, so missing values store 0 and an empty string
                // instead of throwing.
                prefs.edit().putInt("userID", d.optInt("i")).putString("encriptedUserID", d.optString("ei")).apply();
                if (arata) Toast.makeText(context, "Autentificare reușită!", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(context, MainActivity.class);
                // NEW_TASK lets a non-activity context start it, and CLEAR_TOP with SINGLE_TOP
                // reuses an existing MainActivity, which gets the intent through onNewIntent,
                // instead of stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("loginSuccess", true);
                context.startActivity(intent);
                // Only a login started from LoginActivity closes that screen; other callers stay
                // open.
                if (context instanceof LoginActivity) ((Activity) context).finish();
            }
        }.execute();
    }

    // Catalogue

    public void putTempUrl(String url) {
        prefs.edit().putString("tempUrl", url).apply();
    }

    public int getRandomLimit() {
        // Stored as a real int, unlike the string-backed keys read through getInt.
        return prefs.getInt("randomLimit", 5);
    }

    public void setRandomLimit(int limit) {
        prefs.edit().putInt("randomLimit", limit).apply();
    }

    public String getRandomCategory() {
        return prefs.getString("randomCategory", "%");
    }

    public void setRandomCategory(String category) {
        prefs.edit().putString("randomCategory", category).apply();
    }

    /**
     * 1 add, 2 add and play, 3 download, 4 download and play.
     */
    public int getActionPiesa() {
        return prefs.getInt("actionPiesa", 2);
    }

    public void setActionPiesa(int action) {
        prefs.edit().putInt("actionPiesa", action).apply();
    }

    // Files

    /**
     * The public directory type handed to DownloadManager; getDefaultStorageDir lies under it.
     */
    public File getDefaultShortDir() {
        // A relative File named after the public directory type, not an absolute path;
        // getDefaultStorageDir resolves it.
        return new File(Environment.DIRECTORY_MUSIC);
    }

    public File getDefaultStorageDir() {
        // Resolves to the public Music folder plus Dorneza/Fonoteca, the base Piesa.getDefaultFile
        // also uses.
        return new File(Environment.getExternalStoragePublicDirectory(getDefaultShortDir().getPath()), "Dorneza/Fonoteca");
    }

    public String getStorageDir() {
        return getDefaultStorageDir().getAbsolutePath();
    }

    // App

    /**
     * The theme applied at start: the list preference appTheme.
     */
    public String getAppTheme() {
        return prefs.getString("appTheme", "light");
    }

    public void setAppTheme(String theme) {
        prefs.edit().putString("appTheme", theme).apply();
    }

    public int getAppThemeID() {
        // Any stored value other than dark, including an unknown one, gives AppTheme.
        return getAppTheme().equals("dark") ? R.style.AppTheme_Dark : R.style.AppTheme;
    }

    public int getAppScreen() {
        // String-backed, like clickJump, continuousJump, sleepMinutes, playbackSpeed and
        // rewindOnHookAmount; the other numeric keys here are real ints.
        return getInt("appScreen", 0);
    }

    /**
     * -1 never ask again, 0 not asked yet, 1 asked before.
     */
    public int getBatteryOptimization() {
        return prefs.getInt("batteryOptimization", 0);
    }

    public void setBatteryOptimization(int value) {
        prefs.edit().putInt("batteryOptimization", value).apply();
    }

    public boolean isShakeSearch() {
        return prefs.getBoolean("shakeSearch", false);
    }

    // Player

    public int getPlaylistCursor() {
        // Position in the playlist of the current item; PlayListAdapter shows the row at this
        // position in bold.
        return prefs.getInt("playlistCursor", 0);
    }

    public void setPlaylistCursor(int cursor) {
        prefs.edit().putInt("playlistCursor", cursor).apply();
    }

    public int getClickJump() {
        return getInt("clickJump", 10);
    }

    public int getContinuousJump() {
        return getInt("continuousJump", 30);
    }

    public int getSleepMinutes() {
        return getInt("sleepMinutes", 30);
    }

    public void setSleepMinutes(int minutes) {
        putInt("sleepMinutes", minutes);
    }

    public int getPlaybackSpeed() {
        return getInt("playbackSpeed", 10);
    }

    public void setPlaybackSpeed(int speed) {
        putInt("playbackSpeed", speed);
    }

    public boolean isSavePosition() {
        return prefs.getBoolean("savePosition", true);
    }

    public boolean isCleanOnNext() {
        return prefs.getBoolean("cleanOnNext", true);
    }

    public boolean isShowNotification() {
        return prefs.getBoolean("showNotification", true);
    }

    public boolean isAudioDucking() {
        // Reads the key audioDocking; the same spelling must be used wherever this preference is
        // written.
        return prefs.getBoolean("audioDocking", true);
    }

    public boolean isPauseOnUnhook() {
        return prefs.getBoolean("pauseOnUnhook", true);
    }

    public boolean isPlayOnHook() {
        return prefs.getBoolean("playOnHook", false);
    }

    public boolean isRewindOnHook() {
        return prefs.getBoolean("rewindOnHook", false);
    }

    public int getRewindOnHookAmount() {
        return getInt("rewindOnHookAmount", 5);
    }
}
