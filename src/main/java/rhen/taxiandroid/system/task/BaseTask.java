/*
 * Runs task work on a background AsyncTask and relays progress and completion to a single
 * TaskListener. Progress values are a status string plus an optional number. A listener set after
 * the task has finished still receives the current status and onDone(), so it can be reattached
 * later. The default run() only waits ten seconds; subclasses replace it.
 */
package rhen.taxiandroid.system.task;

import android.content.res.Resources;
import android.os.AsyncTask;

public class BaseTask extends AsyncTask<Void, String, Boolean> {

	protected org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(getClass());

	protected TaskListener listener;
	protected final Resources resources;
	protected String status;
	private Boolean result;
	
	

	public BaseTask(Resources resources) {

		this.resources = resources;
		status = "starting";
	}

	/**
	 * The current status is sent at once with progress -1, and onDone() is replayed if a result is
	 * already stored.
	 */
	public void setListener(TaskListener listener) {
		this.listener = listener;
		if (this.listener != null) {
			this.listener.onProgress(status, -1);
			if (this.result != null) {
				this.listener.onDone();
			}
		}
	}

	@Override
	protected void onCancelled() {

		// The listener is dropped so that a cancelled task sends no further callbacks.
		listener = null;
	}
	
	@Override
	protected void onProgressUpdate(String... values) {
		this.updateProgress(values);
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		return this.run(params);
	}
	
	
	@Override
	protected void onPostExecute(Boolean result) {
		finish(result);
	}


	
	public void reportBytes(long bytes)
	{
		// Called from the background thread; AsyncTask delivers the values to onProgressUpdate on
		// the UI thread.
		this.publishProgress(status, Long.toString(bytes));
	}
	
	protected void updateProgress(String... values) {
		
		status = values[0];
		int progressValue = -1;
		try {
			// When only a status was published, as run() does with "in progress", values[1]
			// throws, and progress stays -1.
			progressValue = Integer.parseInt(values[1]);
		} catch (Exception e) {
		}
		if (listener != null) {
			listener.onProgress(status, progressValue);
		}
	}

	protected void finish(Boolean value) {

		result = value;
		if (listener != null) {
			listener.onDone();
		}
		// The listener is cleared after one onDone(), so completion is reported only once.
		listener = null;
	}
	
	
	protected Boolean run(Void... params) {
		int timeout = 10;
		while (timeout > 0) {
			if (isCancelled()) {
				return false;
			}
			try {
				this.publishProgress("in progress");
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
				return false;
			}
			timeout--;
		}
		return true;
	}
}
