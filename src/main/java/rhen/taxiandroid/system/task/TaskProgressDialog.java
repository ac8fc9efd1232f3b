/*
 * Connects a BaseTask to a ProgressDialog: it starts the task, shows the dialog on the first
 * progress update, cancels the task when the user cancels the dialog, and dismisses it when the
 * task finishes. Each finished, cancelled or replaced task is passed to the TaskRegistry.
 * release() and attach() hand a running task from one instance of this class to another.
 */
package rhen.taxiandroid.system.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public final class TaskProgressDialog implements DialogInterface.OnCancelListener, TaskListener {

	private final TaskRegistry manager;
	private BaseTask task;
	private ProgressDialog dialog;

	public TaskProgressDialog(Context context, TaskRegistry manager, ProgressDialog dialog) {

		this.manager = manager;
		this.dialog = dialog;
		this.dialog.setOnCancelListener(this);
	}

	public void start(BaseTask task, ProgressDialog dialog) {

		// Only one task runs at a time; a previous task is cancelled with interruption before the
		// new one starts.
		if (this.task != null) {
			this.task.cancel(true);
			this.manager.unregister(this.task);
			this.task = null;
		}

		this.dialog = dialog;
		this.dialog.setOnCancelListener(this);
		this.task = task;
		// setListener() calls onProgress() at once, which shows the dialog before any work is
		// done.
		this.task.setListener(this);
		// An AsyncTask can be executed only once, so each call needs a new task instance.
		this.task.execute();
	}

	@Override
	public void onProgress(String status, int progress) {

		if (task == null) {
			return;
		}
		if ((dialog != null) && (!dialog.isShowing())) {
			dialog.show();
		}

		// Zero and -1 leave the bar unchanged; other values are kilobyte counts from
		// reportBytes().
		if ((progress != -1) && (progress != 0)) {
			if ((dialog != null) && dialog.isShowing()) {
				dialog.setProgress(progress);
			}
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {

		if (task != null) {
			task.cancel(true);
			manager.unregister(task);
		}
		task = null;
	}

	@Override
	public void onDone() {
		try {
			// Dismiss errors are swallowed so that the unregister step still runs.
			dialog.dismiss();
		} catch (Exception e) {
		}
		manager.unregister(task);
		task = null;
	}

	/**
	 * The listener is detached so that the task can be handed to attach() as an opaque state
	 * object.
	 */
	public Object release() {
		if (task != null) {
			task.setListener(null);
		}
		return task;
	}

	public void attach(Object state) {
		if (state instanceof BaseTask) {
			task = (BaseTask) state;
			// Reattaching replays the status and, if the task has already finished, onDone().
			task.setListener(this);
		}
	}
}
