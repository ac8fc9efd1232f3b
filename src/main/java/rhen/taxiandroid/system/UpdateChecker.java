/*
 * Fetches the server's version file, parses it into the shared manifest from settings, and decides
 * whether an update applies by comparing the manifest header with the installed version name.
 * check() makes one blocking network call, so it must run off the UI thread, as UpdateCheckTask
 * does. Any failure makes the result false.
 */
package rhen.taxiandroid.system;

import common.build.info.AppInfo;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.net.URLConnection;

public class UpdateChecker {

	private AppSettings settings;
    private org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(getClass());
    private String version;

    public UpdateChecker(AppSettings settings) {
        this.settings = settings;
        this.version = AppInfo.getVersionName();
    }

    /**
     * Проверка версии со всеми остальными данными.
     */
    public boolean check() {
        // Starts true, so a header that does not match the installed version leaves the result
        // true.
        boolean res = true;
		// The manifest is filled in place, so its header and entries stay visible to later readers
		// of settings.getFileStore(), such as UpdateDownloader.
		ApkManifest updInfo = settings.getFileStore();

		try {
            URL validationUrl = new URL(settings.getBaseUrl() + "taxiandroid.ver");
			// открываем stream для проверки списка файлов
            URLConnection uc = validationUrl.openConnection();
            log.debug("UpdateChecker" + settings.getBaseUrl() + "taxiandroid.ver");
            log.debug("0 ");
            uc.connect();
			BufferedInputStream bufferedInputStream = new BufferedInputStream(uc.getInputStream());
			String strFromFile;
			try {
				// точно читаем весь bufferedInputStream в текстовую переменную
				ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
				int current = 0;
				// Reads one byte at a time until read() returns -1 at end of stream.
				while ((current = bufferedInputStream.read()) != -1) {
					arrayOutputStream.write((byte) current);
				}
                // The bytes are decoded only after all of them are collected, so multibyte UTF-8
                // characters are never split.
                strFromFile = arrayOutputStream.toString("utf-8");
            } finally {
				bufferedInputStream.close();
			}
            log.debug("UpdateChecker", "strFromFile="+ strFromFile);
			updInfo.parseManifest(strFromFile, null);

            log.debug("UpdateChecker", "updInfo.ListFileWithHash()=" + updInfo.getEntries());
			// если число файлов в списке >0 то данные о них уже записаны в updInfo
            boolean hasFiles = updInfo.getEntries().size() > 0;

            String strUpdVer = updInfo.getHeader();
            // версия должна состоять из 3 или 4 частей
            if (strUpdVer.split("\\.").length != 4 && strUpdVer.split("\\.").length != 3)
                return false;
            if (strUpdVer == null || (version + ".").startsWith(strUpdVer + "."))
                res = hasFiles;
        } catch (Exception ex) {
            log.info("UpdateChecker", "error", ex);
            log.debug("exception: " + ex.getMessage());
            res = false;
        }
		log.debug("UpdateChecker", "res="+ res);
        return res;
    }

}
