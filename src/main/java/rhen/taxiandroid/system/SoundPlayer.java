/*
 * Plays named WAV clips from a sound folder under basePath through a pool of Android MediaPlayer
 * instances, and voices fare amounts by playing one clip per word. The public play methods pass a
 * clip name to playSound. playSound looks up the file, takes a free pool slot under a shared lock,
 * and then either returns at once (async) or polls until the clip ends. announceCost relies on the
 * synchronous mode so its word clips play one after another, and announceCostAsync runs it on a
 * new thread so the caller is not held up.
 */
package rhen.taxiandroid.system;

import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.File;
import java.math.BigDecimal;
import java.util.Vector;

import money.text.Currency;
import money.text.Language;
import money.text.MoneyText;
import money.text.WordForms;

public class SoundPlayer {
	
	/**
	 * Fixed 50-slot pool, created lazily in playSound; a null slot is free, and each player's
	 * completion listener releases it and clears its own slot.
	 */
	private Vector players;
	
	public final String basePath;

	public SoundPlayer(String basePath) {
		this.basePath = basePath;
	}

	public boolean enabled = true;

	private Language voiceSettings = MoneyText.forDefaultLocale();
	
	private org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(this.getClass());

	/**
	 * текущее состояние приложения
	 */
	public int currentState;
	
	public void playPhoto() {
		playSound("photo", true);
	}
	
	public void playSiren() {
		playSound("siren", true);
	}
	
	public void playSirenPredv() {
		playSound("sirenpredv", true);
	}

	/**
	 * Plays the clip when this is the first call and sound is enabled, or, regardless of enabled,
	 * when currentState still equals prevState.
	 */
	public void playFreeIfIdle(int prevState, boolean first){
			if ((first && enabled) || currentState == prevState) {
				playSound("free", true);
			}
	
	}

	public void playFreePredVar(boolean first) {
		if ((first && enabled)) {
			playSound("freepredvar", true);
		}

	}
	
	public void playError() {
		playSound("err", true);
	}
	
	public void playAccept() {
		playSound("accept", true);
	}
	
	public void announceCostAsync(final BigDecimal fullCost, final BigDecimal payCost, String voiceAnnounceValue) {
		final Currency currency = Currency.parse(voiceAnnounceValue);
		
		new Thread() {
			@Override
			public void run() {
				announceCost(fullCost, payCost, currency);
			}}.start();
	}
	
	/**
	 * Plays the intro clip, then the words for fullCost; payCost is voiced after a 500 ms pause
	 * only if it differs by value, so 100 and 100.00 count as equal and only one amount is spoken.
	 */
	public void announceCost(final BigDecimal fullCost, final BigDecimal payCost, Currency currency) {
		
		WordForms wf = voiceSettings.wordsFor(currency);
		
		playSound("announcefullcost", false);
		
		for (String w : wf.toWords(fullCost)) {
			playSound(w, false);
		}
		
		if (payCost.compareTo(fullCost) != 0) {
		
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
			
			playSound("announcepaycost", false);
			
			for (String w : wf.toWords(payCost)) {
				playSound(w, false);
			}
		}		
	}
	
	private Object lock = new Object();

	private void playSound(String name, boolean async) {
		String language = voiceSettings.languageCode();
		// Looks first in sounds/<language code>/ and falls back to sounds/ itself, so a clip
		// shared by all languages needs only one copy.
		File file = new File(basePath + "sounds/" + language + "/" + name + ".wav");
		if (!file.exists()) {
			file = new File(basePath + "sounds/" + name + ".wav");
		}
		if (!file.exists()) {
			log.info("Ошибка в SoundPlayer.  Не найден звуковой файл. Путь: " + file + ". ");
			return;
		}

		synchronized (lock) {
			MediaPlayer player = null;
			try {
				if (players == null) {
					players = new Vector();
					for (int i = 0; i < 50; i++) players.add(null);
				}
				// A slot stays taken until its clip completes, so when all 50 hold unfinished
				// players no slot is found and the clip is skipped with a log line.
				for (int i = 0; i < 50; i++) {
					if (players.elementAt(i) == null) {
						player = new MediaPlayer();
						player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								int i = players.indexOf(mp);
								try {
									mp.release();
								} catch (Exception e) {
								}
								players.set(i, null);
							}
						});
						player.reset();
						players.set(i, player);

						break;	// found free player !
					}
				}
				if (player == null) {
					log.info("Ошибка в SoundPlayer.  Не найден ни один свобоный плеер. Путь: " + file + ". ");
					return;
				}
				player.reset();
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				player.setDataSource(file.getPath());
				player.prepare();
				
				player.setLooping(false);
				if (!async) player.setVolume(1999, 1999);
				player.start();
				// Asynchronous calls leave the lock here; synchronous ones keep holding it while
				// polling below, so any other playSound call waits until this clip ends.
				if (async) return;
				
			} catch (Exception e) {
				log.warn("Ошибка в SoundPlayer.  Путь: " + file + ". ", e);
				// A clip that fails to start frees its slot, as a completed one does.
				if (player != null) {
					player.release();
					players.set(players.indexOf(player), null);
				}
				return;
			}
			// synchronous playback: wait until the sound has finished
			try {
				while (player.isPlaying()) {
					Thread.sleep(50);
				}
			} catch (Exception e) {
			}
		}
	}

	public void playBeep() {
		playSound("beep", true);		
	}
	
}
