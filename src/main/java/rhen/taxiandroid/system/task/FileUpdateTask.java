/*
 * Downloads the update files on a background task by running UpdateDownloader. The manifest is set
 * to STATE_PENDING first, because the downloader stops unless that state holds. It is returned to
 * STATE_SYNCED afterwards.
 */
package rhen.taxiandroid.system.task;

import android.content.res.Resources;

import rhen.taxiandroid.system.ApkManifest;
import rhen.taxiandroid.system.AppSettings;
import rhen.taxiandroid.system.UpdateDownloader;

public class FileUpdateTask extends BaseTask {

	AppSettings app;

	public FileUpdateTask(Resources resources, AppSettings app) {
		super(resources);
		this.app = app;
		status = "Проверка обновления";
	}

	@Override
	protected Boolean run(Void... params) {
		boolean res = false;
		// смена режима загрузки на загрузку
		this.app.getFileStore().setState(ApkManifest.STATE_PENDING);

		try {

			// The downloader wipes the data directory in its constructor, before any file is
			// fetched.
			UpdateDownloader update = new UpdateDownloader(app, this);
			res = update.needsUpdate();
		} catch (Exception e) {
			log.warn("Ошибка при обновлении ", e);
		}
		// данные о файлах загрузились
		this.app.getFileStore().setState(ApkManifest.STATE_SYNCED);
		return res;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		// A cancelled task also leaves the manifest in STATE_SYNCED.
		app.getFileStore().setState(ApkManifest.STATE_SYNCED);
	}
}
