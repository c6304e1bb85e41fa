package com.appspot.microvolcasample;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.view.View;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command: runs MainActivity with the keyboard and sampler stand-ins attached and
 * permitted, and plays the file of USB-MIDI transfers that -Dmidi names, a transfer a line in hex.
 * mvn -q test -Dtest=PlayMidiFile -Dmidi=FILE
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMidiConnection.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayMidiFile {
	private int toasts;
	private int packets;

	@Test
	public void play() throws Exception {
		UsbMidiDevices.attach(true, UsbMidiDevices.keyboard(100), UsbMidiDevices.sampler(20000));
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		AudioManager audioManager = controller.get().getSystemService(AudioManager.class);
		// Printing before any transfer shows any toast raised while the activity started.
		print();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("midi")))) {
			if (line.isBlank()) {
				continue;
			}
			String[] hex = line.trim().split("\\s+");
			byte[] transfer = new byte[hex.length];
			for (int i = 0; i < hex.length; i++) {
				// Each pair parses as 0 to 255 and the cast keeps the low eight bits, so 90
				// becomes (byte) -112.
				transfer[i] = (byte) Integer.parseInt(hex[i], 16);
			}
			System.out.println("keyboard: " + line.trim());
			ShadowMidiConnection.play(transfer);
			print();
			System.out.println("volume: " + audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		}
		View screen = controller.get().getWindow().getDecorView();
		// The decor view is drawn into a bitmap of its own size; the native graphics mode is what
		// puts real pixels in it.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		System.out.println("screen: target/screen.png");
		controller.pause().destroy();
		print();
	}

	/** Prints the toast and the packets that the sampler got since the last call. */
	private void print() {
		// Only the latest toast is printed, so when several appear between calls the earlier ones
		// are skipped.
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		// packets is kept as an index across calls, so each sampler write is printed once.
		for (; packets < ShadowMidiConnection.sampler.size(); packets++) {
			System.out.println("sampler: " + ShadowMidiConnection.sampler.get(packets));
		}
	}
}
