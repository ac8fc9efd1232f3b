/*
 * Holds the client's runtime configuration: server endpoints, credentials, order and display
 * options, theme state, regions and storage paths. loadSettings, called from the constructor,
 * fills it from two stores: the default shared preferences, with keys and defaults taken from
 * string resources, and a private store named by SharedPrefsName. Many setters change only memory,
 * while the sound, map app, theme, license, password and call sign paths write to a store at once.
 * The theme methods reach the Session given to setSession to reopen the current screen, so a
 * session must be set before the theme can change.
 */
package rhen.taxiandroid.system;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import rhen.taxiandroid.comm.Session;
import rhen.taxiandroid.ngui.fort.R;
import rhen.taxiandroid.ngui.frmGPSMeter;
import rhen.taxiandroid.ngui.frmStateClient;
import rhen.taxiandroid.ngui.frmStoyanList;
import rhen.taxiandroid.packet.District;
import rhen.taxiandroid.packet.GpsPoint;
import rhen.taxiandroid.packet.Tariff;

public class AppSettings {
    private ErrorInfo pendingLogin;
    /**
     * Public, static and mutable, so all instances share it; getThemeColor returns it while
     * currTheme is "day".
     */
    public static int colorDay = 0;

    public String getServerHost() {
        return serverHost;
    }

    public void setServerHost(String serverHost) {
        this.serverHost = serverHost;
    }

    private boolean showNearestButton;

    /**
     * Private, so outside code changes the call sign only through saveCallSign or loadSettings.
     */
    private void setCallSign(int callSign) {
        this.callSign = callSign;
    }

    public int getPort1() {
        return port1;
    }

    public void setPort1(int port1) {
        this.port1 = port1;
    }

    public long getPingInterval() {
        return pingInterval;
    }

    public long getTimeout() {
        return timeout;
    }

    public int getCallSign() {
        return callSign;
    }

    public String getPassword() {

        return password;
    }

    public long getConnectTimeout() {
        return connectTimeout;
    }

    public long getReadTimeout() {
        return readTimeout;
    }

    public long getUpdateInterval() {
        return updateInterval;
    }


    public String getHost2() {
        return host2;
    }

    public int getPort2() {
        return port2;
    }

    public void setHost2(String host2) {
        this.host2 = host2;
    }

    public void setPort2(int port2) {
        this.port2 = port2;
    }

    /**
     * Flips useHost1 on every call, so successive calls alternate between the two servers; after
     * the flip, false means serverHost was chosen and true means host2. When the flag is false and
     * host2 is empty, it is first forced to true so that the flip lands on serverHost again. Trace
     * from the initial true: first call flips to false and returns serverHost; the next call
     * returns host2 if it is set, otherwise serverHost again.
     */
    public String getCurrentHost() {
        if (!useHost1 && getHost2().equals("")) {
            useHost1 = true;
        }
        useHost1 = !useHost1;
        return !useHost1 ? getServerHost() : getHost2();
    }


    /**
     * Reads the flag left by the last getCurrentHost without flipping it, so call it after
     * getCurrentHost to get the matching port: false pairs serverHost with port1, true pairs host2
     * with port2.
     */
    public int getCurrentPort() {
        return !useHost1 ? getPort1() : getPort2();
    }



    public String[] getMessageTemplates() {
        return messageTemplates;
    }

    public void setMessageTemplates(String[] messageTemplates) {
        this.messageTemplates = messageTemplates;
    }

    public int getGpsSendInterval() {
        return gpsSendInterval;
    }

    public void setGpsSendInterval(int gpsSendInterval) {
        this.gpsSendInterval = gpsSendInterval;
    }

    public int[] getWaitTimeList() {
        return waitTimeList;
    }

    public void setDefaultLogo(String defaultLogo) {
        this.defaultLogo = defaultLogo;
    }

    public String getDefaultLogo() {
        return defaultLogo;
    }

    public void setTaxometerAfterNMin(int taxometerAfterNMin) {
        this.taxometerAfterNMin = taxometerAfterNMin;
    }

    public int getTaxometerAfterNMin() {
        return taxometerAfterNMin;
    }

    public void setShowFreeOrderStrict(boolean showFreeOrderStrict) {
        this.showFreeOrderStrict = showFreeOrderStrict;
    }

    public boolean isShowFreeOrderStrict() {
        return showFreeOrderStrict;
    }

    /**
     * Copies into the existing list, so a reference returned by getTariffs stays valid and sees the
     * new contents. A null argument throws.
     */
    public void setTariffs(List<Tariff> tariffs) {
        this.tariffs.clear();
        this.tariffs.addAll(tariffs);
    }

    public List<Tariff> getTariffs() {
        return tariffs;
    }


    /**
     * Writes through to the private store with commit, so the value survives a restart;
     * loadSettings reads it back with true as the default.
     */
    public void setSoundFreeOrder(boolean soundFreeOrder) {
        this.soundFreeOrder = soundFreeOrder;
        SharedPreferences settings = context.getSharedPreferences(SharedPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(SettingsSoundFreeOrder, soundFreeOrder);
        editor.commit();
    }

    public boolean isSoundFreeOrder() {
        return soundFreeOrder;
    }


    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public int getRowCount() {
        return rowCount;
    }

    public void setColCount(int colCount) {
        this.colCount = colCount;
    }

    public int getColCount() {
        return colCount;
    }

    public void setPointsCount(int pointsCount) {
        this.pointsCount = pointsCount;
    }

    public int getPointsCount() {
        return pointsCount;
    }

    // Server options for the order lists: show the distance to the pick-up point and the cost.
    private boolean distanceEnabled = true;
    private boolean costEnabled = false;

    public boolean isDistanceEnabled() {
        return distanceEnabled;
    }

    public void setDistanceEnabled(boolean distanceEnabled) {
        this.distanceEnabled = distanceEnabled;
    }

    public boolean isCostEnabled() {
        return costEnabled;
    }

    public void setCostEnabled(boolean costEnabled) {
        this.costEnabled = costEnabled;
    }

    // Stand tiles are drawn gray while the connection is down.
    private boolean grayStoyans = true;

    public boolean isGrayStoyans() {
        return grayStoyans;
    }

    public String getDataDir() {
        return dataDir;
    }


    public boolean isAskRating() {
        return askRating;
    }

    public void setAskRating(boolean askRating) {
        this.askRating = askRating;
    }

    /**
     * One item parsed from incompatiblePrgs; both fields are trimmed.
     */
    public static class NamedEntry {
        public final String name;
        public final String description;

        public NamedEntry(String name, String description) {
            this.name = name;
            this.description = description;
        }
    }

    /**
     * Parses incompatiblePrgs of the form "name|description;name|description". Parts with an empty name
     * are skipped, a missing description becomes a placeholder, and fields after the second are
     * ignored. Example: "A|x;;B" yields A with "x" and B with the placeholder. Null or empty text
     * gives an empty list.
     */
    public Collection<NamedEntry> getIncompatiblePrgs() {
        ArrayList<NamedEntry> entries = new ArrayList<NamedEntry>();
        if (incompatiblePrgs==null || incompatiblePrgs.length() == 0)
            return entries;
        for (String entry : incompatiblePrgs.split("\\;")) {
            String[] fields = entry.split("\\|");
            if (fields.length == 0)
                continue;
            String name = fields[0].trim();
            if (name.length() == 0)
                continue;
            String desc = "(не указано)";
            if (fields.length >= 2)
                desc = fields[1].trim();
            entries.add(new NamedEntry(name, desc));
        }
        return entries;
    }

    public void setIncompatiblePrgs(String incompatiblePrgs) {
        this.incompatiblePrgs = incompatiblePrgs;
    }

    public int getMaxFinishDistrictCount() {
        return maxFinishDistrictCount;
    }

    public void setMaxFinishDistrictCount(int maxFinishDistrictCount) {
        this.maxFinishDistrictCount = maxFinishDistrictCount;
    }

    private Session session;

    public void setSession(Session session) {
        this.session = session;
    }


    public Session getSession() {
        return session;
    }


    /**
     * Cycles the mode day, night, auto, then day again; any other stored value also moves to day.
     * The new mode is stored before updateTheme runs, so it persists even if the reopen below
     * fails.
     */
    public void toggleThemeMode() {
        if (currThemeMode.equals("day")) {
            currThemeMode = "night";
        } else if (currThemeMode.equals("night")) {
            currThemeMode = "auto";
        } else {
            currThemeMode = "day";
        }
        SharedPreferences settings = context.getSharedPreferences(
                SharedPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(currThemeModePrefsName, currThemeMode);
        editor.commit();
        // With a null point, day and night switch the theme at once through applyTheme, while auto
        // keeps the current theme until a GPS point arrives.
        updateTheme(null);
        logger.debug("CatchError 1 OldState = " + getSession().getClientState().getState() + ",OldSubState = " + getSession().getClientState().getSubState());
        // Reopens the screen on every toggle, including night to auto, where the theme itself does
        // not change.
        getSession().reopenCurrentScreen();
    }

    public String getThemeMode() {
        return currThemeMode;
    }

    /**
     * Tests the applied theme, not the mode, so in auto mode the answer depends on the last GPS
     * point that changed it.
     */
    public boolean isDayTheme() {
        return currTheme.equals("day");
    }

    /**
     * Picks the theme from the mode: day and night force it, and auto with a point compares the
     * point's time to sunrise and sunset computed for its coordinates in GMT. Auto with a null
     * point keeps the current theme. A changed theme is applied at once when called without a
     * point; with a point it is applied only while one of the three screens checked below is in
     * front, so a GPS update never reopens other screens.
     */
    public void updateTheme(GpsPoint gpsPoint) {
        logger.debug("calcCurrTheme currThemeMode=" + currThemeMode);
        String oldTheme = currTheme;
        String newTheme = currTheme;
        if (currThemeMode.equals("day")) {
            newTheme = currThemeMode;
        } else if (currThemeMode.equals("night")) {
            newTheme = currThemeMode;
        } else if (gpsPoint != null) {
            Date d = new Date(gpsPoint.getTimestamp());
            logger.debug("calcCurrTheme point = " + gpsPoint + " d.GMT=" + d.toGMTString() + " point.getGPSTime()=" + gpsPoint.getTimestamp());

            Date sunRise = sunTimes.calcSunrise(gpsPoint.getLatitude(), gpsPoint.getLongitude(), d, TimeZone.getTimeZone("GMT"));
            Date sunSet = sunTimes.calcSunset(gpsPoint.getLatitude(), gpsPoint.getLongitude(), d, TimeZone.getTimeZone("GMT"));

            logger.debug("calcCurrTheme GMT sunRise:" + sunRise.toGMTString() + " sunset:" + sunSet.toGMTString());
            logger.debug("calcCurrTheme millis sunRise:" + sunRise.getTime() + " sunset:" + sunSet.getTime());
            // Both bounds are strict, so a timestamp exactly equal to sunrise or sunset counts as
            // night.
            if (gpsPoint.getTimestamp() > sunRise.getTime() && gpsPoint.getTimestamp() < sunSet.getTime()) {
                logger.debug("calcCurrTheme day");
                newTheme = "day";
            } else {
                logger.debug("calcCurrTheme night");
                newTheme = "night";
            }
        }
        if (!oldTheme.equals(newTheme)) {
            if (gpsPoint == null) {
                applyTheme(newTheme);
            } else {
                // Only the class name of the top activity is compared; if another screen is in
                // front, the change is skipped and is picked up by a later point once one of these
                // screens is shown.
                String foregroundAppName = getForegroundActivityName();
                if (foregroundAppName.equals(frmStoyanList.class.getName()) ||
                        foregroundAppName.equals(frmStateClient.class.getName()) ||
                        foregroundAppName.equals(frmGPSMeter.class.getName())
                        )
                    applyTheme(newTheme);
            }
        }
    }

    /**
     * Sets the field before storing and reopening, so the rebuilt screen reads the new theme
     * through getThemeColor or isDayTheme.
     */
    private void applyTheme(String newTheme) {
        currTheme = newTheme;
        SharedPreferences settings = context.getSharedPreferences(SharedPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(currThemePrefsName, currTheme);
        editor.commit();
        logger.debug("CatchError 2 OldState = " + getSession().getClientState().getState() + ",OldSubState = " + getSession().getClientState().getSubState());
        getSession().reopenCurrentScreen();
    }

    /**
     * Takes the top activity of the first running task; an empty task list makes get(0) throw
     * IndexOutOfBoundsException.
     */
    private String getForegroundActivityName() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        ComponentName componentInfo = taskInfo.get(0).topActivity;
        return componentInfo.getClassName();
    }

    /**
     * Any theme other than "day" gives colorNight.
     */
    public int getThemeColor() {
        return currTheme.equals("day") ? colorDay : colorNight;
    }

    public int getTimeZoneOffset() {
        return timeZoneOffset;
    }

    public void setTimeZoneOffset(int timeZoneOffset) {
        this.timeZoneOffset = timeZoneOffset;
    }

    public Context getContext() {
        return context;
    }

    public String getBaseUrl() {
        return "http://" + getServerHost() + ":" + getUpdatePort() +"/taxiandroid/";
    }

    public ApkManifest getFileStore() {
        return fileStore;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }


    /**
     * Decides in loadSettings whether server addresses and ports come from user preferences or
     * only from resources.
     */
    public static boolean isNguiApp(Context context) {
        final String NGUI_APP_NAME = "rhen.taxiandroid.ngui";
        return NGUI_APP_NAME.equals(context.getPackageName());
    }

    public String getMapAppPackage() {
        return mapAppPackage;
    }


    /**
     * Writes through with commit; a null value removes the key, and loadSettings then reads the
     * default null.
     */
    public void setMapAppPackage(String mapAppPackage) {
        this.mapAppPackage = mapAppPackage;
        SharedPreferences settings = context.getSharedPreferences(SharedPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(MapAppsPackageNamePrefsName, this.mapAppPackage);
        editor.commit();
    }


    /**
     * Order matters: dataDir is set and created before ApkManifest uses it, and loadSettings runs
     * before setPassword because it loads notSaveEkip, which decides whether the password is
     * written.
     */
    public AppSettings(Context context) {
        this.context = context;
        // Uses external storage when it is mounted, otherwise the app's private "data" directory;
        // both paths end with a slash so file names can be appended.
        if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {
            dataDir = android.os.Environment.getExternalStorageDirectory() + "/lime.taxi/" + this.context.getPackageName() + "/";
        } else {
            dataDir = this.context.getDir("data", Context.MODE_PRIVATE) + "/";
        }
        new File(dataDir).mkdirs();
        CrashHandler.install();
        // Installs the crash handler before settings load, so failures during loadSettings reach
        // it.
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler.getInstance());
        androidId = Settings.Secure.getString(this.context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        loadSettings();
        // Writes the loaded or freshly generated password back to the private store as a string,
        // so a random password from the first run is kept.
        setPassword(getPassword());
        fileStore = new ApkManifest(getDataDir());
    }

    /**
     * Can be called again to reload; each call resets pendingLogin to null. A malformed number in
     * preferences shows a toast and leaves that field at its previous value, for example port1
     * stays 2008 on a first load.
     */
    public void loadSettings() {
        Resources res = context.getResources();
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
        if (isNguiApp(context)) { // only the ngui client reads server settings from preferences
            setServerHost(sp.getString(res
                            .getString(R.string.pref_server1),
                    res.getString(R.string.server1)));
            setHost2(sp.getString(res
                            .getString(R.string.pref_server2),
                    res.getString(R.string.server2)));
            try {
                setPort1(Integer.parseInt(sp.getString(res
                                .getString(R.string.pref_port1),
                        res.getString(R.string.port1))));
            } catch (Exception e) {
                Toast.makeText(context, "Неправильно введён порт 1", Toast.LENGTH_LONG).show();
            }
            try {
                setPort2(Integer.parseInt(sp.getString(res
                                .getString(R.string.pref_port2),
                        res.getString(R.string.port2))));
            } catch (Exception e) {
                Toast.makeText(context, "Неправильно введён порт 2", Toast.LENGTH_LONG).show();
            }
            try {
                setUpdatePort(Integer.parseInt(sp.getString(res
                                .getString(R.string.pref_portupd),
                        res.getString(R.string.portupd))));
            } catch (Exception e) {
                Toast.makeText(context, "Неправильно введён порт обновления", Toast.LENGTH_LONG).show();
            }
        } else {
            // Other apps take server settings only from resources; here parseInt is unguarded, so
            // a non-numeric resource value throws out of loadSettings.
            setServerHost(res.getString(R.string.server1));
            setHost2(res.getString(R.string.server2));
            setPort1(Integer.parseInt(res.getString(R.string.port1)));
            setPort2(Integer.parseInt(res.getString(R.string.port2)));
            setUpdatePort(Integer.parseInt(res.getString(R.string.portupd)));
        }

        // Call sign, grid size and orientation are read from preferences in every app, not only
        // the ngui client.
        try {
            setCallSign(Integer.parseInt(sp.getString(res
                            .getString(R.string.pref_pozyvnoi),
                    res.getString(R.string.pozyvnoi))));
        } catch (Exception e) {
            Toast.makeText(context, "Неправильно введён позывной", Toast.LENGTH_LONG).show();
        }
        try {
            setColCount(Integer.parseInt(sp.getString(res
                            .getString(R.string.pref_colCount),
                    res.getString(R.string.colCount))));
        } catch (Exception e1) {
            Toast.makeText(context, "Неправильное кол-во столбцов",
                    Toast.LENGTH_LONG).show();
        }
        try {
            setRowCount(Integer.parseInt(sp.getString(res
                            .getString(R.string.pref_rowCount),
                    res.getString(R.string.rowCount))));
        } catch (Exception e1) {
            Toast.makeText(context, "Неправильное кол-во строк",
                    Toast.LENGTH_LONG).show();
        }
        // Any failure, including a non-numeric value, gives orientation 0.
        try {
            orientation = Integer.parseInt(sp.getString(res
                            .getString(R.string.pref_orient),
                    Integer.toString(0)));
        } catch (Throwable e) {
            orientation = 0; //defaults
        }

        // The default password is the stored deviceId as text, or a SecureRandom int when deviceId
        // is missing or 0; the random value is not stored as deviceId here, only through the
        // password write-back in the constructor.
        SharedPreferences settings = context.getSharedPreferences(SharedPrefsName, Context.MODE_PRIVATE);
        String idPassword = String.valueOf(settings.getInt("deviceId", 0));
        if ("0".equals(idPassword))
        {
            SecureRandom rnd = new SecureRandom();
            final int _id = rnd.nextInt();
            final String id = String.valueOf(_id);
            idPassword = id;
        }
        try {
            password = settings.getString("password", idPassword);
        } catch (ClassCastException e) {
            password = String.valueOf(settings.getInt("password", Integer.parseInt(idPassword)));
            setPassword(password);
        }

        // Both theme values default to "day", so a first start shows the day theme.
        currThemeMode = settings.getString(currThemeModePrefsName, "day");
        currTheme = settings.getString(currThemePrefsName, "day");

        mapAppPackage = settings.getString(MapAppsPackageNamePrefsName, null);
        soundFreeOrder = settings.getBoolean(SettingsSoundFreeOrder, true);
        // Read from the default preferences; when true, setPassword and saveCallSign keep
        // credentials only in memory.
        notSaveEkip = sp.getBoolean(res
                .getString(R.string.pref_notSaveEkip), false);
        pendingLogin = null;
    }

    public void setBreakingNewsId(int breakingNewsId) {
        this.breakingNewsId = breakingNewsId;
    }

    public int getBreakingNewsId() {
        return breakingNewsId;
    }

    public void setNewsShown(boolean newsShown) {
        this.newsShown = newsShown;
    }

    public boolean isNewsShown() {
        return newsShown;
    }

    public int getUpdatePort() {
        return updatePort;
    }

    public void setUpdatePort(int updatePort) {
        this.updatePort = updatePort;
    }

    public String getLimetaxiPath() {
        return limetaxiPath;
    }

    public void setLimetaxiPath(String limetaxiPath) {
        this.limetaxiPath = limetaxiPath;
    }

    public void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    public boolean isPayByCardEnabled() {
        return payByCardEnabled;
    }

    public void setPayByCardEnabled(boolean payByCardEnabled) {
        this.payByCardEnabled = payByCardEnabled;
    }

    public int getLimDistEnableTax() {
        return limDistEnableTax;
    }

    public void setLimDistEnableTax(int limDistEnableTax) {
        this.limDistEnableTax = limDistEnableTax;
    }

    public boolean isCallClientDirect() {
        return callClientDirect;
    }

    public void setCallClientDirect(boolean callClientDirect) {
        this.callClientDirect = callClientDirect;
    }

    public boolean isMeetOrder() {
        return meetOrder;
    }

    public void setMeetOrder(boolean meetOrder) {
        this.meetOrder = meetOrder;
    }

    public boolean isMeetOrderForAuto() {
        return meetOrderForAuto;
    }

    public void setMeetOrderForAuto(boolean meetOrderForAuto) {
        this.meetOrderForAuto = meetOrderForAuto;
    }

    public boolean isShowDynKoef() {
        return showDynKoef;
    }

    public void setShowDynKoef(boolean showDynKoef) {
        this.showDynKoef = showDynKoef;
    }

    public boolean isShowDynKoefDetail() {
        return showDynKoefDetail;
    }

    public void setShowDynKoefDetail(boolean showDynKoefDetail) {
        this.showDynKoefDetail = showDynKoefDetail;
    }

    public boolean isPredvarOrderForAuto() {
        return predvarOrderForAuto;
    }

    public void setPredvarOrderForAuto(boolean predvarOrderForAuto) {
        this.predvarOrderForAuto = predvarOrderForAuto;
    }

    public boolean isShowFeatures() {
        return showFeatures;
    }

    public void setShowFeatures(boolean showFeatures) {
        this.showFeatures = showFeatures;
    }

    public boolean isNotRestartTaxometer() {
        return notRestartTaxometer;
    }

    public void setNotRestartTaxometer(boolean notRestartTaxometer) {
        this.notRestartTaxometer = notRestartTaxometer;
    }

    /**
     * Stores acceptance with commit in the private store that shouldShowLicense reads.
     */
    public void setLicenseAccepted(boolean accepted) {
        SharedPreferences settings = context.getSharedPreferences(SharedPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("acceptedLicenseAgreement", accepted);
        editor.commit();
    }

    /**
     * True only when the user has not accepted and the license_agreement_url resource is
     * non-empty, so an empty URL turns the license screen off.
     */
    public boolean shouldShowLicense() {
        SharedPreferences settings = context.getSharedPreferences(SharedPrefsName, Context.MODE_PRIVATE);
        boolean accepted = settings.getBoolean("acceptedLicenseAgreement", false);
        String licenseUrl = context.getString(R.string.license_agreement_url);

        return !accepted && !"".equals(licenseUrl);
    }

    /**
     * Always updates memory; stores the call sign as a string under the preference key that
     * loadSettings parses, unless notSaveEkip is set.
     */
    public void saveCallSign(int callSign) {
        setCallSign(callSign);
        if (!notSaveEkip) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor spe = sp.edit();
            spe.putString(context.getResources().getString(R.string.pref_pozyvnoi), Integer.toString(callSign));
            spe.commit();
        }
    }

    /**
     * Stores call sign 0 and a null password; putString with null removes the key, so the next
     * loadSettings falls back to the device-derived default.
     */
    public void clearCredentials() {
        saveCallSign(0);
        setPassword(null);
    }

    /**
     * Uses apply, which writes in the background, unlike the commit calls elsewhere;
     * getPrefBoolean reads the same private store and defaults to false.
     */
    public void setPrefBoolean(String prefKey, boolean prefEnabled) {
        SharedPreferences settings = context.getSharedPreferences(SharedPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(prefKey, prefEnabled);
        editor.apply();
    }

    public boolean getPrefBoolean(String prefKey) {
        SharedPreferences settings = context.getSharedPreferences(SharedPrefsName, Context.MODE_PRIVATE);
        return settings.getBoolean(prefKey, false);
    }

    public boolean isShowNearestButton() {
        return showNearestButton;
    }

    public void setShowNearestButton(boolean showNearestButton) {
        this.showNearestButton = showNearestButton;
    }

    public String getAndroidId() {
        return androidId;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public boolean isViaRoute() {
        return viaRoute;
    }

    public void setViaRoute(boolean viaRoute) {
        this.viaRoute = viaRoute;
    }


    public String getFcmSenderId() {
        return fcmSenderId;
    }

    public void setFcmSenderId(String fcmSenderId) {
        this.fcmSenderId = fcmSenderId;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    /**
     * When notSaveEkip is true, the stored password keeps its previous value and only memory
     * changes.
     */
    public void setPassword(String password) {
        this.password = password;
        if (!notSaveEkip) {
            SharedPreferences settings = context.getSharedPreferences(SharedPrefsName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("password", getPassword());
            editor.commit();
        }
    }

    /**
     * Defaults used until loadSettings replaces them, and kept when a preference value fails to
     * parse.
     */
    String serverHost = "";
    int port1 = 2008;
    String host2 = "";
    int port2 = 2008;
    int updatePort = 80;
    String extraText = "";
    int extraCount = 0;
    String extraLabel = "";
    int extraNumber = 0;
    int callSign = 123;
    String password;
    // Flags
    boolean flagM = true;
    boolean flagN = true;
    boolean flagO = false;
    boolean flagP = true;
    int scale = 1;
    private int maxItems = 15;
    private int rowCount = 4;
    private int colCount = 4;
    private String sessionKey = "";

    private String currencyCode;
    private boolean notSaveEkip = false;

    /**
     * Whole hours from the raw offset, which leaves out daylight saving; integer division
     * truncates, so an offset of five and a half hours (19800000 ms) gives 5.
     */
    private int timeZoneOffset = java.util.TimeZone.getDefault().getRawOffset()
            / (60 * 60 * 1000);
    private List<Tariff> tariffs = new ArrayList<Tariff>();
    private boolean soundFreeOrder = true;
    private boolean showFreeOrderStrict = false;
    private int taxometerAfterNMin = 0;
    /**
     * Five waiting times in minutes. getWaitTimeList returns this array itself, so callers change it in place.
     */
    private int[] waitTimeList = {0, 0, 0, 0, 0};
    public static int colorBlack = -16777216;
    private int breakingNewsId = -1;
    private boolean newsShown = false;
    private String defaultLogo = "";
    private int pointsCount = 0;
    private org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(this.getClass());

    private int gpsSendInterval = 0;
    int timeout = 5000;
    private long pingInterval = 15000;
    private long updateInterval = 60000;
    private long connectTimeout = 20000;
    private long readTimeout = 25000;
    private int maxRetries = 6;
    private long retryDelay = 2000;
    private int sendInterval = 4000;
    private String[] messageTemplates = {"Да", "Нет", "Не выходят", "Стою ниже",
            "Стою выше", "Стою у шлагбаума", "Подъезжаю", "Закройте смену",
            "Задерживаюсь", "Уточните адрес", "Подъехать со двора?",
            "Неправильная стоянка", "Другое"};


    private boolean askRating = false;

    private String incompatiblePrgs = "";
    private int maxFinishDistrictCount = 0;

    private String limetaxiPath = "";

    private boolean payByCardEnabled = false;

    private boolean soundEnabled = true;

    private int limDistEnableTax = 0;

    private boolean callClientDirect = false;

    private String fcmSenderId = "";

    /**
     * Call sign and password entered but not yet saved; loadSettings resets the pending login to null.
     */
    public static class ErrorInfo {
        private int callSign;
        private String password;

        public ErrorInfo(int callSign, String password) {
            this.callSign = callSign;
            this.password = password;
        }

        public int getCallSign() {
            return callSign;
        }

        public String getPassword() {
            return password;
        }
    }

    public static int colorNight = Integer.MIN_VALUE;

    private String currThemeMode;
    private String currTheme;
    private final String currThemeModePrefsName = "currThemeMode";
    private final String currThemePrefsName = "currTheme";

    private final String SharedPrefsName = "myCustomSharedPrefs";
    private final String MapAppsPackageNamePrefsName = "choosedMapAppsPackageName";
    private final String SettingsSoundFreeOrder = "soundFreeOrder";

    private List<District> regions = new ArrayList<District>();

    private String dataDir;

    private int orientation;
    private String mapAppPackage = null;
    private boolean useHost1 = true; // По умолчанию подключаемся к основному IP

    /**
     * Computes the sunrise and sunset that updateTheme uses in auto mode.
     */
    private final SunTimes sunTimes = new SunTimes();

    final Context context;

    private String androidId;
    private ApkManifest fileStore;

    private boolean meetOrder = false;
    private boolean meetOrderForAuto = false;
    private boolean showDynKoef = false;
    private boolean showDynKoefDetail = false;
    private boolean predvarOrderForAuto = false;
    private boolean showFeatures = false;
    private boolean notRestartTaxometer = false;

    private boolean viaRoute = false;

    /**
     * Compared by identity in pickCurrentRegion, so only this object, not another district with
     * index -1, counts as no region chosen.
     */
    private District unknownRegion = new District(-1, "Неизвестно", false);
    private District currentRegion = unknownRegion;

    /**
     * Not set by loadSettings even when it generates a random password; only setPasswordGenerated
     * changes it.
     */
    private boolean passwordGenerated = false;

    public boolean isPasswordGenerated() {
        return passwordGenerated;
    }

    public void setPasswordGenerated(boolean passwordGenerated) {
        this.passwordGenerated = passwordGenerated;
    }

    public ErrorInfo getPendingLogin() {
        return pendingLogin;
    }

    public void setPendingLogin(ErrorInfo pendingLogin) {
        this.pendingLogin = pendingLogin;
    }

    public List<District> getRegions() {
        return regions;
    }

    /**
     * Keeps the given list rather than copying it; a null list makes pickCurrentRegion throw while
     * the current region is still unknownRegion.
     */
    public void setRegions(List<District> regions) {
        this.regions = regions;
        pickCurrentRegion();
    }

    /**
     * Chooses only while no region has been picked, taking the first district marked default; if
     * none is marked, the region stays unknownRegion and a later setRegions tries again.
     */
    private void pickCurrentRegion() {
        if (currentRegion == unknownRegion) {
            for (District district : regions) {
                if (district.isDefault()) {
                    currentRegion = district;
                    break;
                }
            }
        }
    }

    public District getCurrentRegion() {
        return currentRegion;
    }

    /**
     * Returns the name of the first district whose index matches, and the fixed fallback text when
     * regions is null or has no match.
     */
    public String getDistrictName(int districtIndex) {
        if (regions != null) {
            for (District district : regions) {
                if (district.getIndex() == districtIndex) {
                    return district.getName();
                }
            }
        }
        return "Не определен";
    }

    /**
     * Any value other than unknownRegion, null included, stops later setRegions calls from picking
     * the default district.
     */
    public void setCurrentRegion(District currentRegion) {
        this.currentRegion = currentRegion;
    }
}
