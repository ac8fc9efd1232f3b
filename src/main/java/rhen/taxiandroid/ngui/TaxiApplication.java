/*
 * Application object that creates the settings and the sound player in onCreate and hands them to
 * activities such as BaseActivity, along with a static reference to itself.
 */
package rhen.taxiandroid.ngui;

import android.app.Application;

import rhen.taxiandroid.system.AppSettings;
import rhen.taxiandroid.system.NotificationChannels;
import rhen.taxiandroid.system.SoundPlayer;
import rhen.taxiandroid.system.log.LimeLogConfigurator;

public class TaxiApplication extends Application {
    private AppSettings settings;
    private SoundPlayer soundPlayer;

    private static TaxiApplication instance;

    public static TaxiApplication getInstance() {
        return instance;
    }

    /**
     * Set in the constructor, so getInstance works before onCreate. settings and soundPlayer stay null
     * until onCreate runs.
     */
    public TaxiApplication() {
        instance=this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Settings are built first because the sound player takes its data directory from them.
        // Logging and notification channels are set up before any activity starts.
        this.settings=new AppSettings(this);
        this.soundPlayer = new SoundPlayer(settings.getDataDir());
        LimeLogConfigurator.Companion.getInstance();
        NotificationChannels.createNotificationChannels(this);
    }

    public AppSettings getSettings() {
        return settings;
    }

    public SoundPlayer getSoundPlayer() {
        return soundPlayer;
    }
}
