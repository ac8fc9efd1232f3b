/*
 * Routes the user to a screen picked from a client state and substate passed as intent extras, and
 * shows a placeholder layout when no screen is opened. onCreate reads the "stateclient" and
 * "substateclient" extras and hands them to showFormForState. That method starts the matching
 * activity and reports whether it handled the state; only on false does onCreate inflate frmtemp.
 * State 0 also starts a background thread running syncStateWithInstalledApp, which matches
 * installed packages against the configured list and may make the session reopen its current
 * screen.
 */
package rhen.taxiandroid.ngui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import java.util.Collection;
import java.util.List;

import rhen.taxiandroid.ngui.fort.R;
import rhen.taxiandroid.system.AppSettings;

public class frmTemp extends BaseActivity
{


    private org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(this.getClass());

    /**
     * Set only when the placeholder layout is inflated; stays null whenever showFormForState
     * returned true.
     */
    private TextView statusText;
    int clientState;
    int clientSubState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.debug("onCreate");

        // The intent must carry extras, since the bundle is used without a null check;
        // Bundle.getInt returns 0 for a missing key, so an absent state is routed as state 0.
        Bundle extras = getIntent().getExtras();
        clientState = extras.getInt("stateclient");
        clientSubState = extras.getInt("substateclient");

        // State -1 returns false after calling finish(), so the placeholder layout is still set on
        // an activity that is already finishing.
        if (!showFormForState(clientState, clientSubState)) {
            setContentView(R.layout.frmtemp);
            statusText = (TextView) findViewById(R.id.textView1);

        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only logs: the new intent's extras are not routed, because showFormForState runs only
        // from onCreate.
        log.debug("onNewIntent");
        super.onNewIntent(intent);
    }

    // Stores the first known client app found installed and resets the session when it changed.
    private void syncStateWithInstalledApp() {
        AppSettings settings =
                ((TaxiApplication) getApplicationContext()).getSettings();
        final Collection<AppSettings.NamedEntry> configuredPackages =
                settings.getIncompatiblePrgs();
        AppSettings.NamedEntry foundPackage = null;
        // With an empty list foundPackage stays null, so a previously stored package is treated as
        // uninstalled below.
        if (configuredPackages.size() != 0) {
            PackageManager pm = getPackageManager();
            List<PackageInfo> pkgAppsList =
                    pm.getInstalledPackages(0);
            // The configured order sets priority: the first configured entry matching any
            // installed package wins, and the label ends both loops at once.
            outerloop:
            for (AppSettings.NamedEntry configuredPackage : configuredPackages) {
                for (PackageInfo pkgInf : pkgAppsList) {
                    if (pkgInf != null) {
                        log.debug("packageName=" + pkgInf.packageName);
                        if (configuredPackage.name.equals(pkgInf.packageName)) {
                            log.debug("MATCH");
                            foundPackage = configuredPackage;
                            break outerloop;
                        }
                    }
                }
            }
        }
        AppSettings.NamedEntry oldclientPackage =
                settings.getSession().getClientPackage();
        // The new value is stored before reopenCurrentScreen is called, and it is stored even
        // when nothing changed.
        settings.getSession().setClientPackage(foundPackage);
        // For example, stored A and found B counts as a change, while A and A, or null and null,
        // needs no update.
        boolean clientInstalled = (oldclientPackage == null) && (foundPackage != null);
        boolean clientUnInstalled = (oldclientPackage != null) && (foundPackage == null);
        // Entries are compared by name only, so a differing description alone does not trigger a
        // reopen.
        boolean clientChanged =
                ((oldclientPackage != null) && (foundPackage != null) && (!oldclientPackage.name.equals(foundPackage.name)));
        boolean updateNeeded = clientInstalled || clientUnInstalled || clientChanged;
        if (updateNeeded) {
            log.debug("CatchError 18 OldState = "+String.valueOf(getSession().getClientState().getState())+",OldSubState = "+String.valueOf( getSession().getClientState().getSubState()));
            // This runs on the worker thread started in case 0, the only caller of this method.
            settings.getSession().reopenCurrentScreen();
        }
    }

    // Opens the form for the given client state; returns false when none was opened.
    private boolean showFormForState(int clientState, int clientSubState) {
        // The null check only guards this log line; the session is used unguarded in other
        // branches.
        if (getSession() != null) log.debug("CatchError frmTemp show form OldState = "+String.valueOf(getSession().getClientState().getState())+",OldSubState = "+String.valueOf( getSession().getClientState().getSubState()));
        AppSettings settings =
                ((TaxiApplication) getApplicationContext()).getSettings();
        boolean result = false;
        Intent intent;
        // True means the state was handled (usually by starting an activity); false makes onCreate
        // show the placeholder layout.
        switch (clientState) {
            // State -4 counts as handled without starting anything, so neither a new screen nor
            // the placeholder appears.
            case -4:
                result = true;
                break;
            case -2:
                result = true;
                startActivity(new Intent(frmTemp.this, frmGPSMeter.class));
                break;
            case -1:
                result = false;
                finish();
                break;
            case 0:
                result = true;
                // Nothing waits for this thread, so the check below reads whatever client package
                // the session holds at that moment.
                new Thread() {
                    @Override
                    public void run() {
                        syncStateWithInstalledApp();
                    }
                }.start();

                // Without a session or a stored client package, the list screen opens in a new
                // task instead of the client screen.
                if ((settings.getSession() == null) || (settings.getSession().getClientPackage() == null)) {
                    intent = new Intent(frmTemp.this, frmStoyanList.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    break;
                }

                AppSettings.NamedEntry client =
                        settings.getSession().getClientPackage();
                intent = new Intent(frmTemp.this, frmStateClient.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The client screen is told which package and display name to use, taken from the
                // stored entry.
                intent.putExtra("pkgname", client.name);
                intent.putExtra("appname", client.description);
                startActivity(intent);
                break;
            case 1:
                // States 1 to 5, 11, 15, 151 and 17 all open frmStateClient with CLEAR_TOP and no
                // extras, so an existing instance in the task is brought forward with the
                // activities above it removed.
                result = true;
                intent = new Intent(frmTemp.this, frmStateClient.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case 2:
                result = true;
                intent = new Intent(frmTemp.this, frmStateClient.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case 3:
                result = true;
                intent = new Intent(frmTemp.this, frmStateClient.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case 4:
                result = true;
                intent = new Intent(frmTemp.this, frmStateClient.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case 5:
                result = true;
                intent = new Intent(frmTemp.this, frmStateClient.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;

            case 6:
                // Within state 6, substates 8 and 9 open the meter and 6 and 7 open order
                // acceptance.
                switch (clientSubState) {
                    case 8:
                        result = true;
                        startActivity(new Intent(frmTemp.this, frmGPSMeter.class));
                        break;
                    case 9:
                        result = true;
                        startActivity(new Intent(frmTemp.this, frmGPSMeter.class));
                        break;
                    case 6:
                        result = true;
                        intent = new Intent(frmTemp.this, frmOrderAccept.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        break;
                    // Substate 0 hands off to exitOrder and leaves result false. Any
                    // unlisted substate does the same without the call, so the placeholder layout
                    // appears.
                    case 0:
                        log.debug("CatchError FAIL!!  OldState = "+String.valueOf(getSession().getClientState().getState())+",OldSubState = "+String.valueOf( getSession().getClientState().getSubState()));
                        settings.getSession().exitOrder();
                        break;

                    case 7:
                        result = true;
                        intent = new Intent(frmTemp.this, frmOrderAccept.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        break;
                    default:
                        break;
                }
                break;
            // 12 and 121 share a branch, as do 13 and 131 below, which use NEW_TASK rather than
            // CLEAR_TOP.
            case 12:
            case 121:
                result = true;
                intent = new Intent(frmTemp.this, frmOrderAccept.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case 13:
            case 131:
                result = true;
                intent = new Intent(frmTemp.this, frmReservOrderConfirm.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            case 11:
                result = true;
                intent = new Intent(frmTemp.this, frmStateClient.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case 15:
            case 151:
                result = true;
                intent = new Intent(frmTemp.this, frmStateClient.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case 17:
                result = true;
                intent = new Intent(frmTemp.this, frmStateClient.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            // Unlisted states leave result false, so the placeholder layout is shown.
            default:
                break;
        }
        return result;
    }


}
