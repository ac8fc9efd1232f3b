/*
 * Seeds the shared settings and installs a fake navigator package, then drives frmWelcome into
 * frmPrefs and back. The test checks that each changed preference is stored in AppSettings and
 * shown as its summary, that changing the call sign clears it, and that the about screen opens.
 */
package rhen.taxiandroid.ngui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rhen.taxiandroid.AppHost;
import rhen.taxiandroid.ngui.fort.R;
import rhen.taxiandroid.system.AppSettings;

/** issue 13 job 6: the settings and about screens from frmWelcome. */
@RunWith(RobolectricTestRunner.class)
public class PrefsJobTest {

    @Rule public AppHost host = new AppHost();

    @Test
    public void settingsKeepWhatIsChangedAndAboutOpens() {
        // The settings object is the one the screens read and write, so its getters see the
        // changes made through the UI.
        AppSettings settings = TaxiApplication.getInstance().getSettings();
        settings.saveCallSign(101); // as left by an earlier login
        settings.setPassword("secret");
        // Installing a package labelled Навител makes it appear among the navigation apps offered
        // in the preferences.
        PackageInfo navigator = new PackageInfo();
        navigator.packageName = "com.navitel";
        navigator.applicationInfo = new ApplicationInfo();
        navigator.applicationInfo.packageName = "com.navitel";
        navigator.applicationInfo.nonLocalizedLabel = "Навител";
        shadowOf(TaxiApplication.getInstance().getPackageManager()).installPackage(navigator);

        host.launch();
        assertEquals("Позывной: 101", host.text(R.id.tvPozivnoy));
        host.click("Настройки");
        host.waitFor(frmPrefs.class);
        host.click("Ориентация экрана");
        host.click("Альбомная");
        host.click("Столбцов стоянок");
        // android.R.id.edit is the text field of the edit-text preference dialog.
        host.type(android.R.id.edit, "5");
        host.click("OK");
        host.click("Приложение для навигации");
        host.click("Навител");
        // Each chosen value now shows on the preferences screen.
        assertTrue(host.texts().containsAll(java.util.List.of("Альбомная", "5", "Навител")));
        host.click("Сменить позывной");
        host.click("Сменить");
        host.waitFor(frmWelcome.class);

        // Choosing Альбомная is stored as orientation 1, and the typed column count as 5.
        assertEquals(1, settings.getOrientation());
        assertEquals(5, settings.getColCount());
        assertEquals("com.navitel", settings.getMapAppPackage());
        // Changing the call sign resets it to 0, so the welcome screen shows the call-sign field
        // again.
        assertEquals(0, settings.getCallSign());
        assertTrue(host.current().findViewById(R.id.edPozyvnoi).isShown());
        host.click("О программе");
        host.waitFor(frmAbout.class);
    }
}
