/*
 * Launches the app through AppHost, waits for frmWelcome, and writes its shown texts and a PNG
 * render of its window to target/start. It then checks the version label and that the login fields
 * are visible. NATIVE graphics mode makes drawing produce real pixels, and the qualifiers fix a
 * 360x640 dp xhdpi screen.
 */
package rhen.taxiandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import common.build.info.AppInfo;
import rhen.taxiandroid.ngui.fort.R;
import rhen.taxiandroid.ngui.frmWelcome;

/**
 * The start: both stand-ins and the app, started as the platform starts them; what the first
 * screen shows goes to target/start/ (screen.txt: its texts; screen.png: the window).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

    @Rule public AppHost host = new AppHost();

    @Test
    public void start() throws IOException {
        host.launch();
        Activity screen = host.waitFor(frmWelcome.class);
        Path dir = Files.createDirectories(Paths.get("target/start"));
        String texts = String.join("\n", host.texts()) + "\n";
        Files.writeString(dir.resolve("screen.txt"), texts);
        View window = screen.getWindow().getDecorView();
        // createBitmap rejects a zero size, so this relies on waitFor's steps having laid out the
        // window.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (OutputStream out = new FileOutputStream(dir.resolve("screen.png").toFile())) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.print(texts);

        // The label must read "Версия " followed by the build's version name.
        assertEquals("Версия " + AppInfo.getVersionName(), host.text(R.id.tvVersion));
        assertTrue(screen.findViewById(R.id.llAuthData).isShown() && screen.findViewById(R.id.edPozyvnoi).isShown());
    }
}
