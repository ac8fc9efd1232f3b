/*
 * Screen base that runs the usual theme and orientation setup, then makes the volume keys control
 * the music stream while the screen is in front.
 */
package rhen.taxiandroid.ngui;

import android.media.AudioManager;
import android.os.Bundle;

public abstract class VolumeActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }
}
