/*
 * Downloads every entry of the shared manifest into the app's data directory, checks each file's
 * MD5, and reports whether the server version differs from the installed one. It is driven by
 * FileUpdateTask: needsUpdate() calls downloadAll(), which calls downloadFile() for each entry and
 * reports progress in kilobytes through the task. Cancellation is seen three ways: the local flag,
 * the task's isCancelled(), and the manifest state leaving STATE_PENDING. Each entry is marked
 * with setRequired() using the result of its download and hash check.
 */
package rhen.taxiandroid.system;

import common.build.info.AppInfo;

import android.content.Context;
import android.os.Environment;

import rhen.taxiandroid.system.task.BaseTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

public class UpdateDownloader {
	private static UpdateDownloader instance = null;
	private org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(getClass());

	private AppSettings app;
	private BaseTask task;

	private boolean updateAvailable;

	private String version;

	private boolean cancelled;
	private long downloadedBytes;

	// Constructor
	public UpdateDownloader(AppSettings app, BaseTask task) {
		this.app = app;
		this.task = task;

		// Очищаем каталог data приложения
		String state = Environment.getExternalStorageState();
		// The private "data" directory is wiped only when external storage is reported mounted;
		// otherwise earlier files stay.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			File dir = app.getContext().getDir("data", Context.MODE_PRIVATE);
			deleteRecursive(new File(dir + "/"));
		}
		version = AppInfo.getVersionName();
		setCancelled(false);
	}

	/**
	 * Children are deleted before their parent because File.delete() fails on a non-empty
	 * directory; the starting directory itself is removed too.
	 */
	void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory()) {
			for (File child : fileOrDirectory.listFiles()) {
				deleteRecursive(child);
			}
		}
		fileOrDirectory.delete();
	}



    public boolean needsUpdate(){

        if (isCancelled())
            return false;
        // загружаем файлы с сервера
        downloadAll();
        // Cancellation is checked again after downloadAll(), because it may have been set while
        // files were being fetched.
        if (cancelled) {
            return false;
        }
        if (updateAvailable) {// не совпадают имена версий сервера и клиента
            return true;
        }
		return false;
    }

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links, so a name such as "../x" resolves outside
	 * the base and gives false. A separator is added to the prefix so a sibling like "data2" is
	 * not accepted for base "data".
	 */
	private boolean isInsideDataDir(String fileName) throws IOException {
		String base = new File(app.getDataDir(), ".").getCanonicalPath();
		String target = new File(app.getDataDir(), fileName).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.startsWith(prefix);
	}

	private boolean downloadFile(ApkManifest.ApkEntry entry, long total, long done) {
		try {
			// Names that are null or that resolve outside the data directory are never fetched and
			// count as failed.
			if (entry.getFileName() == null || !isInsideDataDir(entry.getFileName())) {
				return false;
			}
			// URI переводит относительный путь в ASCII-форму
			URI uri = URI.create((app.getBaseUrl() + entry.getFileName()));

			java.net.URL url = new URL(uri.toASCIIString());
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.connect();
			if (cancelled) {
				throw new Exception("Обновление было прервано");
			}

			// создать новый файл для записи
			File downloadedFile = new File(app.getDataDir(), entry.getFileName());

			// download the file
			InputStream input = connection.getInputStream();
			try {
				downloadedFile.getParentFile().mkdirs();

				if (cancelled || task.isCancelled())
					return false;

				FileOutputStream output = new FileOutputStream(downloadedFile);
				try {
					byte data[] = new byte[1024];

					int count;
					// Progress is cumulative across files: with 2048 bytes done before this file,
					// one 1024-byte read reports 3072 / 1024 = 3.
					downloadedBytes = done;

					while ((count = input.read(data)) != -1) {

						// A cancel stops the copy early; the hash is still compared on whatever
						// was written.
						if (cancelled || task.isCancelled())
							break;
						output.write(data, 0, count);

						// updating progress bar
						downloadedBytes += count;

						if (!(cancelled || task.isCancelled()))
							task.reportBytes(downloadedBytes / 1024);
					}
				} finally {
					output.close();
				}
			} finally {
				input.close();
			}
			try {
				String md5 = ApkManifest.Md5Util.fileMd5(downloadedFile.getPath());
				// The comparison ignores letter case, so upper- and lower-case hex digests match.
				return md5.toUpperCase().equals(entry.getMd5().toUpperCase());
			} catch (Exception e) {
				return false;
			}
		} catch (Exception e) {
			log.error("", e);
			return false;
		}

	}

	/**
	 * Files are downloaded one by one; each entry gets the result of its hash check.
	 */
	public void downloadAll() {

		try {
			if (cancelled) {// завершили по отмене
				throw new Exception("Обновление было прервано");
			}
			long done = 0;
			// download the files one by one
			for (int i = 0; i < app.getFileStore().getEntries().size(); i++) {

				ApkManifest.ApkEntry entry = (ApkManifest.ApkEntry) app.getFileStore().getEntries().elementAt(i);
				// FileUpdateTask sets STATE_PENDING before downloading, so any other state stops
				// the loop before the next entry.
				if (cancelled || app.getFileStore().getState() != ApkManifest.STATE_PENDING) {

					throw new Exception("Обновление было прервано");
				}
				entry.setRequired(downloadFile(entry, app.getFileStore().getTotalSize(), done));
				// The running total adds the manifest's declared size, not the bytes actually
				// received.
				done += entry.getSize();
			}

			// compare
			updateAvailable = false;
			// An update is reported only when the header is not a prefix of the installed version,
			// the loop was not cancelled and the state is still pending. After an exception,
			// updateAvailable keeps its previous value, which is false on a fresh instance.
			if (!(version + ".").startsWith(app.getFileStore().getHeader() + ".") && app.getFileStore().getHeader() != null && !cancelled
					&& app.getFileStore().getState() == ApkManifest.STATE_PENDING) {
				updateAvailable = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
