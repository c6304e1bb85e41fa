package com.appspot.microvolcasample;

import static com.appspot.microvolcasample.UsbMidiDevices.keyboard;
import static com.appspot.microvolcasample.UsbMidiDevices.sampler;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMidiConnection.class)
public class MainActivityTest {
	/**
	 * A USB-MIDI event packet: cable 0 with the note-on code, then note-on status on channel 1,
	 * note 81 (0x51) and velocity 100.
	 */
	private static final byte[] NOTE_ON_81 = {0x09, (byte) 0x90, 0x51, 0x64};
	private ActivityController<MainActivity> controller;

	private MainActivity start(boolean permitted, UsbDevice... devices) {
		UsbMidiDevices.attach(permitted, devices);
		// Devices are attached before setup so they already exist when setup runs create, start
		// and resume.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return controller.get();
	}

	private LinearLayout layout() {
		return (LinearLayout) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
	}

	@After
	public void destroy() {
		controller.destroy();
		// The shadow's records are static, so without this each test would see the packets, claims
		// and failure left by earlier ones.
		ShadowMidiConnection.reset();
	}

	@Test
	public void opensWithThePianoAboveTheBanner() {
		start(true);
		LinearLayout layout = layout();
		assertTrue(layout.getChildAt(0) instanceof Piano);
		assertTrue(layout.getChildAt(1) instanceof AdView);
		assertTrue(layout.getChildAt(1).getHeight() > 0);
		// The banner has a real height and the piano fills exactly the rest.
		assertEquals(layout.getHeight(), layout.getChildAt(0).getHeight() + layout.getChildAt(1).getHeight());
	}

	@Test
	public void deviceMenuStartsThePickerWhenInstalledElseTheMarket() {
		MainActivity activity = start(true);
		shadowOf(activity).clickMenuItem(R.id.device);
		// With no picker package installed, the menu item opens the picker's market page instead.
		assertEquals("market://details?id=com.appspot.mididevice", shadowOf(activity).getNextStartedActivity().getDataString());
		PackageInfo picker = new PackageInfo();
		picker.packageName = "com.appspot.mididevice";
		shadowOf(activity.getPackageManager()).installPackage(picker);
		shadowOf(activity).clickMenuItem(R.id.device);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// Request code 1 is the one the next test feeds back to onActivityResult.
		assertEquals(1, started.requestCode);
		assertEquals("com.appspot.mididevice.MainActivity", started.intent.getComponent().getClassName());
	}

	@Test
	public void pickerResultSavesInAndOutOrToastsTheCancel() {
		MainActivity activity = start(true);
		// The picker's deviceToHostId is stored under in and hostToDeviceId under out; a cancel,
		// which comes with no data, only shows a toast.
		activity.onActivityResult(1, Activity.RESULT_OK,
				new Intent().putExtra("deviceToHostId", 100).putExtra("hostToDeviceId", 20000));
		assertEquals(100, PreferenceManager.getDefaultSharedPreferences(activity).getInt("in", 0));
		assertEquals(20000, PreferenceManager.getDefaultSharedPreferences(activity).getInt("out", 0));
		activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
		assertEquals("Sample cancelled!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void savedOutProductIdPicksTheSampler() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("out", 5000).commit();
		// The keyboard is given 20000, the sampler's id in the other tests. So only the saved out
		// value can steer writes to the 5000 device, whose OUT endpoint is the one the shadow
		// records.
		start(true, keyboard(20000), sampler(5000));
		assertEquals("Connection ready!", ShadowToast.getTextOfLatestToast());
		ShadowMidiConnection.play(NOTE_ON_81);
		assertEquals(List.of("0B B0 2B 5E 09 90 51 64"), ShadowMidiConnection.sampler);
	}

	@Test
	public void oneDeviceAsksForBoth() {
		start(true, keyboard(100));
		assertEquals("Please connect keyboard and volca sample!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutPermissionNothingIsOpened() {
		start(false, keyboard(100), sampler(20000));
		assertEquals(0, ShadowToast.shownToastCount());
		assertTrue(ShadowMidiConnection.claimed.isEmpty());
	}

	@Test
	public void forwardsEachNoteAndShadesItsKey() throws Exception {
		start(true, keyboard(100), sampler(20000));
		// shaded is private to Piano, so it is read by reflection; this is the live array, so
		// later plays show in it.
		boolean[] shaded = ReflectionHelpers.getField(layout().getChildAt(0), "shaded");
		// Note on 81, note on 30, below the piano, and note on 96, whose values are kept within 0 to 127,
		// in one transfer.
		ShadowMidiConnection.play(new byte[] {0x09, (byte) 0x90, 0x51, 0x64, 0x09, (byte) 0x90, 0x1E, 0x64,
				0x09, (byte) 0x90, 0x60, 0x64});
		assertTrue(shaded[81 - 36]);
		ShadowMidiConnection.play(new byte[] {0x08, (byte) 0x80, 0x51, 0x00});
		assertFalse(shaded[81 - 36]);
		// The three notes of one transfer come out as three writes, each preceded by a B0 2B
		// control change whose value follows the note. It is 5E for 81, 00 for 30 below the range
		// and 7F for 96, and the note-off for 81 repeats 5E.
		assertEquals(List.of("0B B0 2B 5E 09 90 51 64", "0B B0 2B 00 09 90 1E 64", "0B B0 2B 7F 09 90 60 64",
				"0B B0 2B 5E 08 80 51 00"),
				ShadowMidiConnection.sampler);
	}

	@Test
	public void controlChangeSetsTheMusicVolume() throws Exception {
		MainActivity activity = start(true, keyboard(100), sampler(20000));
		AudioManager audioManager = activity.getSystemService(AudioManager.class);
		ShadowMidiConnection.play(new byte[] {0x0B, (byte) 0xB0, 0x07, 0x40});
		// Control change 7 is not forwarded but scaled onto the music stream: with a maximum of
		// 15, 64 × 15 / 127 truncates to 7.
		assertEquals(64 * audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 127,
				audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(ShadowMidiConnection.sampler.isEmpty());
	}

	@Test
	public void readerErrorShowsToastAndDialogOnTheMainThread() throws Exception {
		start(true, keyboard(100), sampler(20000));
		ShadowMidiConnection.failure = new IllegalStateException("sampler gone");
		ShadowMidiConnection.play(NOTE_ON_81);
		// The reader thread fails on its write; the toast and the dialog appear only once the main
		// looper runs what was posted to it.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Thread Error: java.lang.IllegalStateException: sampler gone", ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void pauseReleasesClosesAndEndsTheReaderAlsoWhenResumed() throws Exception {
		UsbDevice samplerDevice = sampler(20000);
		MainActivity activity = start(true, keyboard(100), samplerDevice);
		ShadowMidiConnection.play(NOTE_ON_81);
		Thread first = ShadowMidiConnection.reader;
		controller.pause();
		assertTrue(ShadowMidiConnection.claimed.isEmpty());
		// Two closes, one for each device's connection.
		assertEquals(2, ShadowMidiConnection.closed.get());
		// Resumed at once, a new reader starts and the old one ends.
		controller.resume();
		// join waits at most two seconds, so a reader that never ends fails the assertion rather
		// than hanging the test.
		first.join(2000);
		assertFalse(first.isAlive());
		// Playing again records the new reader thread in ShadowMidiConnection.reader.
		ShadowMidiConnection.play(NOTE_ON_81);
		Thread second = ShadowMidiConnection.reader;
		// With the sampler unplugged, the resume starts no reader and the last one still ends.
		shadowOf(activity.getSystemService(UsbManager.class)).removeUsbDevice(samplerDevice);
		controller.pause().resume();
		second.join(2000);
		assertFalse(second.isAlive());
	}
}
