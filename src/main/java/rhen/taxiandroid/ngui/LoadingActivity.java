/*
 * Runs a subclass's data load on a background thread while an indeterminate, cancelable progress
 * dialog is shown. onCreate posts startLoading to the main-thread handler, so loading starts only
 * after onCreate returns. Subclasses get three calls in order: setupViews on the UI thread,
 * loadData on a new worker thread, then onDataLoaded back on the UI thread. The stopped flag, set
 * by onStop, is shared between the threads and decides whether the result is delivered.
 */
package rhen.taxiandroid.ngui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;

public abstract class LoadingActivity extends VolumeActivity {

    protected Handler loadHandler = new Handler();

    protected ProgressDialog loadingDialog;
    /**
     * Read by the worker only after loadData returns; if onStop ran meanwhile, onDataLoaded is
     * never posted.
     */
    boolean stopped = false;

    protected abstract void setupViews();

    protected abstract void loadData();

    protected abstract void onDataLoaded();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadHandler.post(new Runnable() {
            @Override
            public void run() {
                startLoading();
            }
        });
    }

    protected void startLoading() {
        // Cleared on every start so a load begun after an earlier onStop still delivers its
        // result.
        stopped = false;
        showLoadingDialog();
        setupViews();
        Thread dataLoader = new Thread() {
            @Override
            public void run() {
                loadData();
                if (!stopped)
                    loadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onDataLoaded();
                            // dismiss can fail once the window is gone, so errors are swallowed;
                            // nulling the field makes showLoadingDialog build a fresh dialog next
                            // time.
                            if (loadingDialog != null) {
                                try {
                                    loadingDialog.dismiss();
                                } catch (Exception ignored) {
                                }
                                loadingDialog = null;
                            }
                        }
                    });
            }
        };
        dataLoader.start();
    }

    private void showLoadingDialog() {
        if (loadingDialog == null)
            loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage("Загрузка данных...");
        loadingDialog.setIndeterminate(true);
        loadingDialog.setCancelable(true);
        loadingDialog.show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
    }
}
