package rhen.taxiandroid.system.log;

import android.content.SharedPreferences;
import android.util.Log;

import kotlin.Metadata;
import kotlin.jvm.internal.Intrinsics;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

import rhen.taxiandroid.ngui.TaxiApplication;

@Metadata(d1 = "\u00004\n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\b\u0002\n\u0002\u0010\u000e\n\u0002\b\u0006\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\u0002\b\u0006\n\u0002\u0010\u0002\n\u0002\b\u0002\n\u0002\u0010\b\n\u0002\b\t\u0018\0  2\u00020\u0001:\u0001 B\u0005\u00a2\u0006\u0002\u0010\u0002J\u0012\u0010\u0014\u001a\u00020\u00152\b\u0010\u0016\u001a\u0004\u0018\u00010\u0004H\u0002J\b\u0010\u0017\u001a\u00020\u0018H\u0002J\b\u0010\u0019\u001a\u0004\u0018\u00010\u0004J\u0010\u0010\u001a\u001a\u00020\u00152\u0006\u0010\u001b\u001a\u00020\u0018H\u0002J\u0010\u0010\u001c\u001a\u00020\u00152\u0006\u0010\u001d\u001a\u00020\u0004H\u0002J\u000e\u0010\u001e\u001a\u00020\u00152\u0006\u0010\u001b\u001a\u00020\u0018J\u000e\u0010\u001f\u001a\u00020\u00152\u0006\u0010\u001d\u001a\u00020\u0004R\u000e\u0010\u0003\u001a\u00020\u0004X\u0082D\u00a2\u0006\u0002\n\0R\u000e\u0010\u0005\u001a\u00020\u0004X\u0082D\u00a2\u0006\u0002\n\0R\u000e\u0010\u0006\u001a\u00020\u0004X\u0082D\u00a2\u0006\u0002\n\0R\u000e\u0010\u0007\u001a\u00020\u0004X\u0082D\u00a2\u0006\u0002\n\0R\u000e\u0010\b\u001a\u00020\u0004X\u0082D\u00a2\u0006\u0002\n\0R\u000e\u0010\t\u001a\u00020\u0004X\u0082D\u00a2\u0006\u0002\n\0R\u0016\u0010\n\u001a\n \f*\u0004\u0018\u00010\u000b0\u000bX\u0082\u0004\u00a2\u0006\u0002\n\0R(\u0010\u000f\u001a\u0004\u0018\u00010\u000e2\b\u0010\r\u001a\u0004\u0018\u00010\u000e@BX\u0086\u000e\u00a2\u0006\u000e\n\0\u001a\u0004\b\u0010\u0010\u0011\"\u0004\b\u0012\u0010\u0013\u00a8\u0006!", d2 = {"Lrhen/taxiandroid/system/log/LimeLogConfigurator;",
    "", "()V", "LIMELOG_SHAREDPREFS", "", "POSTFIX_SENDAPIURL", "PREFS_LOGLEVEL", "PREFS_LOG_SENDAPIURL", "TAG", "filePattern", "log", "Lorg/apache/log4j/Logger;", "kotlin.jvm.PlatformType", "<set-?>",
        "Lrhen/taxiandroid/system/log/LogAppender;", "logAppender", "getLogAppender",
    "()Lrhen/taxiandroid/system/log/LogAppender;", "setLogAppender", "(Lrhen/taxiandroid/system/log/LogAppender;)V", "configureAppenders", "", "logSendApiUrl", "getLogLevelFromSharedPrefs", "", "getLogSendApiUrl", "saveLogLevelToSharedPrefs", "logLevel", "saveLogSendApiUrlToSharedPrefs", "sendApiUrl", "updateLogLevel", "updateLogSendApiUrl", "Companion", "taxidriver-android_compatRelease"})
public final class LimeLogConfigurator {
    private LogAppender appender;
    private final Logger logger = Logger.getRootLogger();
    private final String tag = "LimeLogConfigurator";
    private final String prefsName = "limeLogSharedPrefs";
    private final String logLevelKey = "logLevel";
    private final String sendApiUrlKey = "logSendApiUrl";
    private final String uploadPath = "/autocabinet/uploadlog";
    private final String filePattern = "%d - [%c:%M:%L] - %p : %m%n";
    public static final InstanceHolder Companion = new InstanceHolder(null);
    private static LimeLogConfigurator configurator;

    public static final void setConfigurator(LimeLogConfigurator limeLogConfigurator) {
        configurator = limeLogConfigurator;
    }

    public static final LimeLogConfigurator getConfigurator() {
        return configurator;
    }

    public final LogAppender getAppender() {
        return this.appender;
    }

    @Metadata(d1 = "\0\u0014\n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\b\u0002\n\u0002\u0018\u0002\n\u0002\b\u0004\b\u0086\u0003\u0018\u00002\u00020\u0001B\u0007\b\u0002\u00a2\u0006\u0002\u0010\u0002R\u0011\u0010\u0003\u001a\u00020\u00048F\u00a2\u0006\u0006\u001a\u0004\b\u0005\u0010\u0006R\u0010\u0010\u0007\u001a\u0004\u0018\u00010\u0004X\u0082\u000e\u00a2\u0006\u0002\n\0\u00a8\u0006\b", d2 = {"Lrhen/taxiandroid/system/log/LimeLogConfigurator$Companion;", "", "()V", "instance", "Lrhen/taxiandroid/system/log/LimeLogConfigurator;", "getInstance",
    "()Lrhen/taxiandroid/system/log/LimeLogConfigurator;", "limeLogConfigurator", "taxidriver-android_compatRelease"})
    public static final class InstanceHolder {
        private InstanceHolder() {
        }

        public InstanceHolder(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }

        public final LimeLogConfigurator getInstance() {
            if (LimeLogConfigurator.getConfigurator() == null) {
                LimeLogConfigurator.setConfigurator(new LimeLogConfigurator());
            }
            LimeLogConfigurator configurator = LimeLogConfigurator.getConfigurator();
            if (configurator == null) {
                Intrinsics.throwNpe();
            }
            return configurator;
        }
    }

    public final void updateLogLevel(int logLevel) {
        Logger logger = this.logger;
        Intrinsics.checkExpressionValueIsNotNull(logger, "log");
        Level appenderLevel;
        switch (logLevel) {
            case 0:
                appenderLevel = Level.OFF;
                break;
            case 1:
                appenderLevel = Level.INFO;
                break;
            case 2:
                appenderLevel = Level.DEBUG;
                break;
            default:
                appenderLevel = Level.OFF;
                break;
        }
        logger.setLevel(appenderLevel);
        saveLogLevelToSharedPrefs(logLevel);
    }

    public final void updateLogSendApiUrl(String str) {
        Intrinsics.checkParameterIsNotNull(str, "sendApiUrl");
        if (this.appender != null) {
            LogAppender logAppender = this.appender;
            if (logAppender == null) {
                Intrinsics.throwNpe();
            }
            logAppender.setSendApiUrl(str + this.uploadPath);
        }
        saveLogSendApiUrlToSharedPrefs(str);
    }

    private final int getLogLevelFromSharedPrefs() {
        int i = 0;
        try {
            i = TaxiApplication.getInstance().getSharedPreferences(this.prefsName, 0).getInt(this.logLevelKey, 0);
        } catch (Exception e) {
            Log.e(this.tag, "error get from shared prefs", e);
        }
        return i;
    }

    public final String getLogSendApiUrl() {
        String str = null;
        try {
            String string = TaxiApplication.getInstance().getSharedPreferences(this.prefsName, 0).getString(this.sendApiUrlKey, null);
            if (string != null) {
                return string + this.uploadPath;
            }
            return str;
        } catch (Exception e) {
            Log.e(this.tag, "error get from shared prefs", e);
            return str;
        }
    }

    private final void saveLogLevelToSharedPrefs(int i) {
        // levels outside 0..2 are stored as 1
        int i2 = 1;
        if (i >= 0) {
            i2 = 1;
            if (2 >= i) {
                i2 = i;
            }
        }
        SharedPreferences.Editor edit = TaxiApplication.getInstance().getSharedPreferences(this.prefsName, 0).edit();
        edit.putInt(this.logLevelKey, i2);
        edit.commit();
    }

    private final void saveLogSendApiUrlToSharedPrefs(String str) {
        SharedPreferences.Editor edit = TaxiApplication.getInstance().getSharedPreferences(this.prefsName, 0).edit();
        edit.putString(this.sendApiUrlKey, str);
        edit.commit();
    }

    private final void configureAppenders(String str) {
        this.appender = new LogAppender();
        LogAppender logAppender = this.appender;
        if (logAppender == null) {
            Intrinsics.throwNpe();
        }
        logAppender.setSendApiUrl(str);
        LogAppender logAppender2 = this.appender;
        if (logAppender2 == null) {
            Intrinsics.throwNpe();
        }
        logAppender2.setLayout(new PatternLayout(this.filePattern));
        this.logger.addAppender(this.appender);
        this.logger.addAppender((org.apache.log4j.Appender) new de.mindpipe.android.logging.log4j.LogCatAppender());
    }

    public LimeLogConfigurator() {
        int logLevelFromSharedPrefs = getLogLevelFromSharedPrefs();
        updateLogLevel(logLevelFromSharedPrefs);
        String logSendApiUrl = getLogSendApiUrl();
        configureAppenders(logSendApiUrl);
    }
}
