/*
 * Runs UpdateChecker on a background task, keeping the shared manifest in STATE_LOADED while the
 * check runs and setting it to STATE_SYNCED when it ends. The boolean result reaches the listener
 * through finish().
 */
package rhen.taxiandroid.system.task;

import android.content.res.Resources;

import rhen.taxiandroid.system.ApkManifest;
import rhen.taxiandroid.system.AppSettings;
import rhen.taxiandroid.system.UpdateChecker;

public class UpdateCheckTask extends BaseTask {

	AppSettings app;
	

	public UpdateCheckTask(Resources resources, AppSettings app) {
		super(resources);
		this.app = app;
		status = "Проверка обновления";
	}
	
	
	@Override
	protected Boolean run(Void... params) {
		boolean res = false;
		this.app.getFileStore().setState(ApkManifest.STATE_LOADED);
		try {
			UpdateChecker update = new UpdateChecker(app);
			// An exception leaves the result false; it is logged rather than passed on.
			res = update.check();
		} catch (Exception e) {
			log.warn("Ошибка при обновлении ", e);
		}
		// данные о файлах загрузились
		this.app.getFileStore().setState(ApkManifest.STATE_SYNCED);
		return res;
	}

}
