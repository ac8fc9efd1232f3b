/*
 * Login screen that takes a callsign and either a typed or a generated password, checks for and
 * installs app updates, asks for runtime permissions, runs device checks, and then opens frmTemp
 * and restarts the Session service. The file store state in the shared settings drives the flow:
 * UNKNOWN starts an update check, LOADED and PENDING reattach a task kept across a configuration
 * change, and only SYNCED lets login continue. A press goes from onBtnLogin to submitCredentials,
 * which stores a pending login and calls onBtnLogin again; then come permissions,
 * performLoginChecks, an optional license screen and startMainActivity. Update tasks report back
 * through unregister, which either starts the download, launches the installer or marks the state
 * SYNCED.
 */
package rhen.taxiandroid.ngui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.security.SecureRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import common.build.info.AppInfo;
import rhen.taxiandroid.comm.Session;
import rhen.taxiandroid.ngui.fort.R;
import rhen.taxiandroid.system.ApkManifest;
import rhen.taxiandroid.system.AppSettings;
import rhen.taxiandroid.system.PermissionHelper;
import rhen.taxiandroid.system.task.BaseTask;
import rhen.taxiandroid.system.task.FileUpdateTask;
import rhen.taxiandroid.system.task.TaskProgressDialog;
import rhen.taxiandroid.system.task.TaskRegistry;
import rhen.taxiandroid.system.task.UpdateCheckTask;

public class frmWelcome extends Activity implements TaskRegistry {

    private Logger log = LoggerFactory.getLogger(this.getClass());
    /**
     * All three must be granted before checkPermissions starts the update check; the same array is
     * requested with code 201 when login is pressed.
     */
    private String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    /**
     * Static device probes used by performLoginChecks, each one switched on by its own boolean
     * resource.
     */
    private static class DeviceChecks {

        /**
         * Below API 18 the secure ALLOW_MOCK_LOCATION setting is read, and any value other than
         * "0" counts as enabled; from API 18 on this always returns false.
         */
        private static boolean isMockLocationEnabled(Context context) {
            boolean bRet = false;
            if (Build.VERSION.SDK_INT < 18) {
                String state = Settings.Secure.getString(
                        context.getContentResolver(),
                        Settings.Secure.ALLOW_MOCK_LOCATION);
                if (!state.equals("0")) {
                    bRet = true;
                }
            }
            return bRet;
        }

        private static boolean isGpsEnabled(Context context) {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }

        private static boolean isRootedDevice() {
            // Evaluation stops at the first true, so the which process is only spawned when the
            // tag and path checks both fail.
            return (hasTestKeys() || hasSuBinary() || hasSuViaWhich());
        }

        private static boolean hasTestKeys() {
            String buildTags = Build.TAGS;
            return buildTags != null && buildTags.contains("test-keys");
        }

        /**
         * Returns true at the first path in the fixed list that exists, whether it is a su binary
         * or a Superuser.apk.
         */
        private static boolean hasSuBinary() {
            String[] paths = {
                    "/system/app/Superuser.apk",
                    "/sbin/su",
                    "/system/bin/su",
                    "/system/xbin/su",
                    "/data/local/xbin/su",
                    "/data/local/bin/su",
                    "/system/sd/xbin/su",
                    "/system/bin/failsafe/su",
                    "/data/local/su",
                    "/su/bin/su"};
            for (String path : paths) {
                if (new File(path).exists()) return true;
            }
            return false;
        }

        /**
         * Any line of output from which counts as su being found; any failure, including a missing
         * which binary, gives false, and the process is destroyed in every case.
         */
        private static boolean hasSuViaWhich() {
            Process process = null;
            try {
                process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
                BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
                return in.readLine() != null;
            } catch (Throwable t) {
                return false;
            } finally {
                if (process != null)
                    process.destroy();
            }
        }
    }

    private String versionName;
    public TextView versionText;
    EditText callsignInput;
    EditText passwordInput;
    CheckBox knowPasswordCheck;
    LinearLayout callsignLayout;
    LinearLayout passwordLayout;
    LinearLayout authDataLayout;

    TextView passwordError;
    TextView callsignError;
    TextView connectError;
    LinearLayout footerLayout;
    ScrollView scrollView;

    /**
     * Shows the saved callsign when credentials are stored, in place of the input form.
     */
    private TextView callsignLabel;
    private AppSettings settings;
    /**
     * Replaced in unregister by a new horizontal dialog before the download task starts, so
     * updateManager may be holding an older instance.
     */
    private ProgressDialog progressDialog;
    /**
     * Runs update tasks and hands a running one across configuration changes via
     * onRetainNonConfigurationInstance.
     */
    private TaskProgressDialog updateManager;
    /**
     * True while a passed-in connection error must stay visible despite edits; cleared one second
     * after processIntentExtras.
     */
    boolean hasErrorMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returning here leaves settings null, which onDestroy checks before touching the file
        // store state.
        if (!isTaskRoot()) {
            finish();
            return;
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);

        versionName = AppInfo.getVersionName();
        versionText = (TextView) findViewById(R.id.tvVersion);
        versionText
                .setText("Версия " + versionName);

        callsignLabel = (TextView) findViewById(R.id.tvPozivnoy);
        callsignInput = (EditText) findViewById(R.id.edPozyvnoi);
        passwordInput = (EditText) findViewById(R.id.edPassword);
        callsignError = (TextView) findViewById(R.id.tvPozivnoyError);
        passwordError = (TextView) findViewById(R.id.tvPasswordError);
        connectError = (TextView) findViewById(R.id.tvConnectError);

        knowPasswordCheck = (CheckBox) findViewById(R.id.cbKnowPassword);
        callsignLayout = (LinearLayout) findViewById(R.id.llPozivnoy);
        passwordLayout = (LinearLayout) findViewById(R.id.llPassword);
        authDataLayout = (LinearLayout) findViewById(R.id.llAuthData);
        footerLayout = (LinearLayout) findViewById(R.id.llFooter);
        scrollView = (ScrollView) findViewById(R.id.scrollView);

        // INVISIBLE rather than GONE keeps the row's space, so the layout doesn't jump when the
        // checkbox shows it.
        passwordLayout.setVisibility(View.INVISIBLE);
        knowPasswordCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    passwordLayout.setVisibility(View.VISIBLE);
                    passwordInput.requestFocus();
                    showPasswordKeyboard();
                } else {
                    passwordLayout.setVisibility(View.INVISIBLE);
                    // Clearing means a later tick starts with an empty field instead of the old
                    // text.
                    passwordInput.setText("");
                    callsignInput.requestFocus();
                }
            }
        });

        passwordInput.setSingleLine();
        settings = ((TaxiApplication) getApplicationContext()).getSettings();
        // Must follow the settings assignment, because a callsign extra writes the file store
        // state.
        processIntentExtras();
        refreshAuthView();

        progressDialog = new ProgressDialog(this);
        updateManager = new TaskProgressDialog(this, this, progressDialog);
        // Cleared so onResume won't close the screen on its first show; startMainActivity sets it
        // again.
        settings.setPrefBoolean(getResources().getString(R.string.is_quick_exit), false);

        // If a permission is missing the update check waits until login, where performLoginChecks
        // calls checkForUpdate whenever the state isn't SYNCED.
        checkPermissions();

        passwordInput.addTextChangedListener(textWatcher);
        callsignInput.addTextChangedListener(textWatcher);

        // Posted so it runs after layout, when the footer's height is known; a bottom margin of
        // that height keeps scrolled content clear of the footer.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
                params.setMargins(0, 0, 0, footerLayout.getHeight());
                scrollView.setLayoutParams(params);
            }
        });
    }

    private void processIntentExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String lastError = extras.getString("ext_error_message", null);
            if (lastError != null) {
                hasErrorMessage = true;
                connectError.setText(lastError);
                connectError.setVisibility(View.VISIBLE);
            }
            // Zero means no callsign was passed; a real one sets SYNCED, so checkForUpdate does
            // nothing and performLoginChecks goes ahead.
            int pozivnoy = extras.getInt("ext_pozivnoy", 0);
            if (pozivnoy != 0) {
                callsignInput.setText(String.valueOf(pozivnoy));
                settings.getFileStore().setState(ApkManifest.STATE_SYNCED);
            }
            String password = extras.getString("ext_password", null);
            // Ticking the box fires its listener, which shows the password row.
            if (password != null && !settings.isPasswordGenerated()) {
                passwordInput.setText(password);
                knowPasswordCheck.setChecked(true);
            }
        }
        // Runs even without extras; for one second edits leave the passed-in error shown, after
        // that the first edit hides it.
        passwordInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                hasErrorMessage = false;
            }
        }, 1000);
    }

    /**
     * Example: callsign 0 and empty password but a pending login set by submitCredentials gives
     * false, so onBtnLogin goes on to permissions instead of the form.
     */
    private Boolean isAuthDataMissing() {
        return (this.settings.getCallSign() == 0 || TextUtils.isEmpty(this.settings.getPassword()))
                && this.settings.getPendingLogin() == null;
    }

    /**
     * Called from onCreate and each onResume, so stale field errors are hidden every time the
     * screen returns.
     */
    private void refreshAuthView() {
        callsignError.setVisibility(View.GONE);
        passwordError.setVisibility(View.GONE);
        if (!isAuthDataMissing()) {
            authDataLayout.setVisibility(View.INVISIBLE);
            callsignLayout.setVisibility(View.VISIBLE);
            updateCallsignLabel();
        } else {
            authDataLayout.setVisibility(View.VISIBLE);
            callsignLayout.setVisibility(View.INVISIBLE);
        }
    }

    private void updateCallsignLabel() {
        this.settings.loadSettings();
        if (this.settings.getCallSign() == 0) {
            callsignLabel.setText("Позывной не указан");
        } else {
            callsignLabel.setText("Позывной: " + this.settings.getCallSign());
        }
    }

    private void checkPermissions() {
        boolean isPermissionGranted = true;
        // Below API 23 permissions are granted at install, so the loop is skipped and the update
        // check always runs.
        if (Build.VERSION.SDK_INT >= 23) {
            for (String permission : permissions) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    isPermissionGranted = false;
                }
            }
        }
        if (isPermissionGranted) {
            checkForUpdate();
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // The object returned here is what checkForUpdate passes back to attach through
        // getLastNonConfigurationInstance.
        return updateManager.release();
    }

    public void onbtnClickExit(View v) {
        stopService(new Intent(getBaseContext(), Session.class));
        settings.setPrefBoolean(getResources().getString(R.string.is_quick_exit), false);
        finish();
    }

    /**
     * Three separate ifs that each re-read the state; SYNCED matches none and does nothing.
     */
    private void checkForUpdate() {
        if (this.settings.getFileStore().getState() == ApkManifest.STATE_UNKNOWN) {
            progressDialog.setMessage("Проверка обновления");
            updateManager.start(new UpdateCheckTask(getResources(), this.settings), progressDialog);
        }
        if (this.settings.getFileStore().getState() == ApkManifest.STATE_LOADED) {
            progressDialog.setMessage("Проверка обновления");
            updateManager.attach(getLastNonConfigurationInstance());
        }
        if (this.settings.getFileStore().getState() == ApkManifest.STATE_PENDING) {
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage("Загрузка обновления...");
            progressDialog.setProgress(0);
            // Max is in kilobytes by integer division: 3,000,000 bytes gives 2929.
            progressDialog.setMax(this.settings.getFileStore().getTotalSize() / 1024);
            updateManager.attach(getLastNonConfigurationInstance());
        }
    }

    public void onbtnClickPrefs(View v) {
        startActivity(new Intent(getBaseContext(), frmPrefs.class));
    }

    public void onbtnClickAbout(View v) {
        startActivity(new Intent(getBaseContext(), frmAbout.class));
    }

    /**
     * Resetting to UNKNOWN makes the next launch check for updates again. A copy closed in
     * onCreate and a screen turned over (whose running task is reattached) leave the state as is.
     */
    @Override
    protected void onDestroy() {
        if (settings != null && !isChangingConfigurations())
            settings.getFileStore().setState(ApkManifest.STATE_UNKNOWN);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set by startMainActivity, so coming back here after the main screen was opened closes
        // this screen; the flag is cleared first so the next launch shows normally.
        if (settings.getPrefBoolean(getResources().getString(R.string.is_quick_exit))) {
            settings.setPrefBoolean(getResources().getString(R.string.is_quick_exit), false);
            finish();
            return;
        }
        refreshAuthView();
    }

    private void requestRequiredPermissions(int requestCode) {
        PermissionHelper pHelper = PermissionHelper.getInstance();
        // When requestPermissions returns false the checks run at once; otherwise the answer is
        // expected in onRequestPermissionsResult with the same code.
        if (!pHelper.requestPermissions(this, permissions, requestCode)) {
            performLoginChecks();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] resultCodes) {
        // Only code 201 is handled; an empty result array, as from an interrupted request, is
        // ignored.
        if (requestCode == 201 && resultCodes.length > 0) {
            int neverAskAgainCount = 0, notGrantedPermissionsCount = 0;
            for (int i = 0; i < resultCodes.length; i++) {
                if (resultCodes[i] != PackageManager.PERMISSION_GRANTED) {
                    notGrantedPermissionsCount++;
                    // Counts denied permissions for which no rationale is to be shown. If every
                    // denied permission is like that, asking again shows nothing, so the user is
                    // sent to app settings.
                    if (!shouldShowRequestPermissionRationale(permissions[i])) {
                        neverAskAgainCount++;
                    }
                }
            }
            if (notGrantedPermissionsCount == 0) {
                // Runs onBtnLogin again; the pending login stored earlier keeps it from returning
                // to the form.
                onBtnLogin(versionText);
            } else {
                // Without saved credentials the form shows again, so the user has to resubmit.
                settings.setPendingLogin(null);
                // If any denied permission can still be asked for, no dialog appears and the next
                // login press asks again.
                if (notGrantedPermissionsCount == neverAskAgainCount) {
                    new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle("Внимание!")
                            .setMessage("Не выданы критичные для работы программы разрешения! " +
                                    "Для предоставления разрешений перейдите в настройки.")
                            .setPositiveButton("Настройки", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Uses code 201, which onActivityResult ignores, so returning
                                    // from settings needs another login press.
                                    PermissionHelper.getInstance().openAppSettings(frmWelcome.this, 201);
                                }
                            }).show();
                }
            }
        }
    }

    /**
     * The view argument is unused, which is why internal calls pass versionText or callsignLabel.
     */
    public void onBtnLogin(View v) {
        if (this.isAuthDataMissing()) {
            submitCredentials();
        } else {
            if (Build.VERSION.SDK_INT < 23) {
                performLoginChecks();
            } else {
                requestRequiredPermissions(201);
            }
        }
    }

    /**
     * Checks in order: empty callsign, then, only with the box ticked, empty password and a length
     * under 6; "abc" ticked gets the 6-character message. On success it stores a pending login and
     * re-enters onBtnLogin, which then goes past isAuthDataMissing.
     */
    private void submitCredentials() {
        if (TextUtils.isEmpty(callsignInput.getText().toString().trim())) {
            callsignError.setVisibility(View.VISIBLE);
            callsignError.setText("Необходимо указать позывной");
        } else if (TextUtils.isEmpty(passwordInput.getText().toString().trim())
                && knowPasswordCheck.isChecked()) {
            passwordError.setVisibility(View.VISIBLE);
            passwordError.setText("Необходимо указать пароль");
        } else if (passwordInput.getText().toString().length() < 6
                && knowPasswordCheck.isChecked()) {
            passwordError.setVisibility(View.VISIBLE);
            passwordError.setText("Пароль должен состоять минимум из 6 символов");
        } else {
            int callSign = Integer.valueOf(callsignInput.getText().toString());
            if (!knowPasswordCheck.isChecked()) {
                // Untticked means a fresh generated password, and the flag keeps
                // processIntentExtras from later filling the field with it.
                settings.setPendingLogin(new AppSettings.ErrorInfo(callSign, generateRandomPassword()));
                settings.setPasswordGenerated(true);
            } else {
                settings.setPendingLogin(new AppSettings.ErrorInfo(callSign, passwordInput.getText().toString()));
                settings.setPasswordGenerated(false);
            }
            onBtnLogin(callsignLabel);
        }
    }

    /**
     * Login only goes ahead when the state is SYNCED; otherwise the pending login is dropped and
     * an update check starts or resumes. The gates run in order (root, mock location, GPS off),
     * and the first one that fails shows its dialog and stops.
     */
    private void performLoginChecks() {
        if (this.settings.getFileStore().getState() == ApkManifest.STATE_SYNCED) {
            log.info("Нажата кнопка 'ПОДКЛЮЧИТЬСЯ'");
            if (getResources().getBoolean(R.bool.checkroot) && DeviceChecks.isRootedDevice()) {
                log.info("Rooted device");
                new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("Запуск запрещен")
                        .setMessage("Запуск программы запрещен на рутованных устройствах.")
                        .setPositiveButton(android.R.string.ok, null).show();
            } else if (getResources().getBoolean(R.bool.checkfakegps) && DeviceChecks.isMockLocationEnabled(this)) {
                log.info("FakeGPS enabled");
                new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("Запуск запрещен")
                        .setMessage("На вашем устройстве включена эмуляция GPS. Для продолжения работы выключите ее в настройках устройства.")
                        .setPositiveButton(android.R.string.ok, null).show();
            } else if (getResources().getBoolean(R.bool.checkgps) && !DeviceChecks.isGpsEnabled(this)) {
                new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("Включите GPS")
                        .setMessage("На вашем устройстве выключен GPS. Для продолжения работы включите его в настройках устройства.")
                        .setPositiveButton(android.R.string.ok, null).show();
            } else {
                // The license screen is opened with request code 1, and onActivityResult continues
                // only on RESULT_OK.
                if (settings.shouldShowLicense()) {
                    Intent intent = new Intent();
                    intent.setClass(this, frmLicenseInfo.class);
                    startActivityForResult(intent, 1);
                } else {
                    startMainActivity();
                }
            }
        } else {
            this.settings.setPendingLogin(null);
            checkForUpdate();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            startMainActivity();
        }
    }

    /**
     * Passes stateclient -3 to frmTemp and sets quick-exit so this screen finishes when brought
     * back; Session is stopped before it is started again.
     */
    private void startMainActivity() {
        Intent intent = new Intent(this, frmTemp.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("stateclient", -3);
        startActivity(intent);
        settings.setPrefBoolean(getResources().getString(R.string.is_quick_exit), true);
        stopService(new Intent(getBaseContext(), Session.class));
        startService(new Intent(getBaseContext(), Session.class));
    }

    /**
     * Called when an update task ends. A cancelled task, or one that returned false or failed,
     * marks the state SYNCED, so login can go ahead without the update.
     */
    @Override
    public void unregister(BaseTask task) {
        // Null tasks are ignored.
        if (task == null) return;
        if (!task.isCancelled()) {
            // non canceled task
            Boolean result;
            try {
                // Any exception, including a failed cast of the result, counts as false and so
                // marks the state SYNCED.
                result = (Boolean) task.get();
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            }
            if (result) {
                // successful task
                if (task.getClass() == UpdateCheckTask.class) {
                    // successful UpdateCheckTask
                    progressDialog = new ProgressDialog(this);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setMessage("Загрузка обновления...");
                    progressDialog.setProgress(0);
                    progressDialog.setMax(this.settings.getFileStore().getTotalSize() / 1024);
                    // delay launching the FileUpdateTask
                    versionText.post(new Runnable() {
                        @Override
                        public void run() {
                            FileUpdateTask task = new FileUpdateTask(
                                    getResources(), settings);
                            updateManager.start(task, progressDialog);
                        }
                    });
                } else {
                    // successful FileUpdateTask
                    String packageName = getPackageName();
                    // The APK name is fixed for the ngui app and follows the package name
                    // otherwise; it is read from the settings data directory.
                    String APK_FILE = AppSettings.isNguiApp(this) ? "TaxiAndroid.apk" : packageName + ".apk";
                    File apkfile = new File(settings.getDataDir() + APK_FILE);
                    if (apkfile.exists()) {
                        // From API 24 a file URI can't be handed to another app, so a FileProvider
                        // URI with the package name as authority and a read grant is used; older
                        // versions pass the file URI directly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Intent intent = new Intent(
                                    Intent.ACTION_VIEW);
                            Uri apkUri = FileProvider.getUriForFile(this, getPackageName(), apkfile);
                            intent.setDataAndType(apkUri,
                                    "application/vnd.android.package-archive");
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(
                                    Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(apkfile),
                                    "application/vnd.android.package-archive");
                            startActivity(intent);
                        }
                    } else {
                        Toast.makeText(this, "Архив приложения не найден", Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                // 'false' means that task was not successful
                settings.getFileStore().setState(ApkManifest.STATE_SYNCED);
            }
        } else {
            // canceled task
            settings.getFileStore().setState(ApkManifest.STATE_SYNCED);
        }
    }

    /**
     * Builds 10 characters, each a lowercase letter or a digit with equal chance; nextFloat in
     * [0,1) times 26 truncates to 0..25, and adding 97 gives 'a'..'z', so 0.5 gives 13 and then
     * 'n'.
     */
    private String generateRandomPassword() {
        SecureRandom random = new SecureRandom();
        StringBuilder randomPassword = new StringBuilder(10);
        for (int i = 0; i < 10; i++) {
            if (random.nextBoolean()) {
                randomPassword.append((char) ((int) (random.nextFloat() * 26) + 97));
            } else {
                randomPassword.append(random.nextInt(10));
            }
        }
        return randomPassword.toString();
    }

    private void showPasswordKeyboard() {
        InputMethodManager imm =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Called right after requestFocus in the checkbox listener, so the keyboard opens on the
        // password field.
        imm.showSoftInput(passwordInput, 0);
    }

    /**
     * Any edit to either field hides both field errors, and the connection error too unless
     * hasErrorMessage still protects it.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!hasErrorMessage) {
                connectError.setVisibility(View.INVISIBLE);
            }
            passwordError.setVisibility(View.INVISIBLE);
            callsignError.setVisibility(View.INVISIBLE);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
}
