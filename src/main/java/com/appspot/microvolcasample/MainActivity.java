/*
 * Relays notes from one USB device to another and shows them on a Piano view. onResume needs
 * exactly two attached devices and decides which is read from and which is written to, using a
 * product id saved by a companion app or, with none saved, a product id above 10000. setupDevices
 * opens both and starts a reader thread that runs run(). Each received four-byte packet is handled
 * by the low nibble of its first byte: a release or a held note shades a key and sends an
 * eight-byte block out, and a CC sets the music volume. cleanUp closes both connections and stops
 * the thread through the running and thread fields.
 */
package com.appspot.microvolcasample;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;

public class MainActivity extends Activity implements Runnable {

	private UsbManager usbManager;
	private UsbDevice device;
	private UsbDevice deviceOut;
	UsbInterface usbInterface;
	UsbInterface usbInterfaceOut;
	private UsbEndpoint endpoint;
	private UsbEndpoint endpointOut;
	private UsbDeviceConnection connection;
	private UsbDeviceConnection connectionOut;
	private LinearLayout layout;
	private Piano piano;
	private Menu menu;
	final String ACTION_USB_PERMISSION = "com.appspot.mididevice";
	HashMap<String, UsbDevice> deviceList;
	Iterator<UsbDevice> deviceIterator;
	int deviceToHostId;
	int hostToDeviceId;
	AdView adView;

	/**
	 * The receiver gives the permission broadcast a registered target but acts on nothing, so a
	 * grant does not start setup by itself; setup runs in a later onResume once both devices have
	 * permission.
	 */
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
			}
		}
	};
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1) {
			if(resultCode == RESULT_OK){
				deviceToHostId = data.getIntExtra("deviceToHostId",0);
				hostToDeviceId = data.getIntExtra("hostToDeviceId",0);
		        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		        SharedPreferences.Editor editor=pref.edit();
		        editor.putInt("in",deviceToHostId);
		        editor.putInt("out",hostToDeviceId);
		        editor.commit();
			}
			if (resultCode == RESULT_CANCELED) {
				Toast.makeText(getApplicationContext(),"Sample cancelled!", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		setContentView(layout);
		piano = new Piano(this);
		layout.addView(piano);
		layout.setKeepScreenOn(true);
		adView = new AdView(this);
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		layout.addView(adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		// onResume sets this again, and cleanUp clears it to stop the reader loop.
		running = true;
	}
	boolean running = true;
	// The one reader thread that is to go on; an older one ends once its pending transfer returns.
	volatile Thread thread;
	@Override
	public void onResume() {
		super.onResume();
		// Set again here because onPause cleared it through cleanUp.
		running = true;
		usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
		deviceList = usbManager.getDeviceList();
		deviceIterator = deviceList.values().iterator();
		while(deviceIterator.hasNext()) {
			UsbDevice device = deviceIterator.next();
			// A permission request is made for every attached device, including ones already
			// granted.
			PendingIntent mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
			IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
			registerReceiver(mUsbReceiver, filter);
			usbManager.requestPermission(device, mPermissionIntent);
		}
		deviceIterator = deviceList.values().iterator();
		// The devices are paired only when exactly two are attached. In that case one pass of the
		// loop below takes both: temp, then next().
		if (deviceList.size()==2) { 
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        	hostToDeviceId	= pref.getInt("out", 0);
			while(deviceIterator.hasNext()) {
				UsbDevice temp = deviceIterator.next();
				// The product id saved as "out" picks which device is written to (deviceOut). With
				// none saved, a product id above 10000 picks it instead.
				if(hostToDeviceId!=0){
					if(temp.getProductId()==hostToDeviceId){
						deviceOut=temp;
						device=deviceIterator.next();
					}else{
						device=temp;
						deviceOut=deviceIterator.next();
					}
				}else{
					if(temp.getProductId()>10000){
						deviceOut=temp;
						device=deviceIterator.next();
					}else{
						device=temp;
						deviceOut=deviceIterator.next();
					}
				}
			}
			// If either permission is still missing, nothing is opened now, and a later onResume
			// tries again.
			if (usbManager.hasPermission(device) && usbManager.hasPermission(deviceOut)) {
				setupDevices();
			}
			else{
				return;
			}
		}else{
			Toast.makeText(
					getApplicationContext(),
					"Please connect keyboard and volca sample!",
					Toast.LENGTH_SHORT).show();
			return;
		}
	}
	/**
	 * device is read from through its first IN endpoint, and deviceOut is written to through its
	 * first OUT endpoint. Each uses its first interface that has any endpoints.
	 */
	private void setupDevices() {
		// Every exception, including a null interface or endpoint on a device without one, is
		// shown as a toast and a stack-trace dialog instead of being thrown.
		try{
			if (device == null || deviceOut == null){
				return;
			}
			// The old connection is released and closed before reopening, so repeated resumes do
			// not leave the interface claimed twice.
			if (usbInterface != null && connection != null) {
				connection.releaseInterface(usbInterface);
				connection.close();
				connection = null;
			}
			for (int j = 0; j < device.getInterfaceCount(); j++) {
				UsbInterface ui = device.getInterface(j);
				if (ui.getEndpointCount() > 0) {
					usbInterface = ui;
					break;
				}
			}
			for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
				UsbEndpoint ep = usbInterface.getEndpoint(i);
				if (ep.getDirection() == UsbConstants.USB_DIR_IN ) {
					endpoint = ep;
					break;
				}
			}
			if (connection == null) {
				connection = usbManager.openDevice(device);
			}
			if (usbInterfaceOut != null && connectionOut != null) {
				connectionOut.releaseInterface(usbInterfaceOut);
				connectionOut.close();
				connectionOut = null;
			}
			for (int k = 0; k < deviceOut.getInterfaceCount(); k++) {
				UsbInterface ui = deviceOut.getInterface(k);
				if (ui.getEndpointCount() > 0) {
					usbInterfaceOut = ui;
					break;
				}
			}
			for (int l = 0; l < usbInterfaceOut.getEndpointCount(); l++) {
				UsbEndpoint ep = usbInterfaceOut.getEndpoint(l);
				if (ep.getDirection() == UsbConstants.USB_DIR_OUT ){
					endpointOut = ep;
					break;
				}
			}
			if (connectionOut == null) {
				connectionOut = usbManager.openDevice(deviceOut);
			}
			if (connection == null || connectionOut == null) {
				return;
			} else { 
				// Passing true as the second argument of claimInterface forces the claim. The
				// reader thread starts only when both claims succeed.
				if (!connection.claimInterface(usbInterface, true)
						|| !connectionOut.claimInterface(usbInterfaceOut, true)) {  
					Toast.makeText(getApplicationContext(),"No interface claim", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(),"Connection ready!", Toast.LENGTH_SHORT).show();
					// The thread is stored before it starts, so run() sees itself as the current
					// reader.
					thread = new Thread(this);
					thread.start();
				}
			}
		}catch(Exception e){
			Toast.makeText(getApplicationContext(),"Play Error: " +e.toString(), Toast.LENGTH_LONG).show();
			displayError(e);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		this.menu = menu;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the device item is handled here; other items go to the superclass.
		boolean ret = true;
		switch (item.getItemId()) {
		case R.id.device:
			// When the companion package is installed, it gets the current product ids and returns
			// the chosen ones to onActivityResult. Otherwise its store page opens, in the market
			// app if one exists or else in a browser.
			if(isPackageInstalled("com.appspot.mididevice",this)){
		        Intent intent = new Intent();
						if(device!=null){
							intent.putExtra("deviceToHostId",device.getProductId());
						}
						if(deviceOut!=null){
							intent.putExtra("hostToDeviceId",deviceOut.getProductId());
						}
			        intent.setComponent(new ComponentName("com.appspot.mididevice", "com.appspot.mididevice.MainActivity"));
			        startActivityForResult(intent, 1);
			}
			else{
			try {
			    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.appspot.mididevice")));
			} catch (ActivityNotFoundException anfe) {
			    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.appspot.mididevice")));
			}
			}
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed, so reaching
	 * the return line means it is present.
	 */
	private boolean isPackageInstalled(String packagename, Context context) {
	    PackageManager pm = context.getPackageManager();
	    try {
	        pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
	        return true;
	    } catch (PackageManager.NameNotFoundException e) {
	        return false;
	    }
	}
	/**
	 * Scales a 0 to 127 velocity to the stream's range with integer division, so a velocity of 64
	 * with a maximum of 15 gives 960 / 127 = 7. The note argument is not used.
	 */
	void volume(int note, int velocity){
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int vol = (velocity*max)/127;
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,vol,0);}
	@Override
	public void run() {
		// The read buffer matches the IN endpoint's packet size. The output block is always eight
		// bytes.
		byte[] byteArray = new byte[endpoint.getMaxPacketSize()];
		byte[] byteArrayOut = new byte[8];
		// The loop ends when cleanUp clears running or when another reader replaces this thread.
		while (running && thread == Thread.currentThread()) {
		try{
		// A timeout of 0 makes the transfer wait until data arrives. A read shorter than four
		// bytes is ignored.
		int length = connection.bulkTransfer(endpoint, byteArray,
				byteArray.length, 0);
		if (length >= 4) {
			// The buffer is walked in four-byte steps. Byte 2 of each step is taken as the note
			// and byte 3 as the velocity, each masked to 7 bits.
			for (int i = 0; i < length; i+=4) {
			int command = byteArray[i] &  0x0f; //lower nybble 
			if(command==0x08 || command==0x09|| command==0x0b){	//1000 8=release, 1001 9=held, 1011 b=CC
			byte note = (byte)(byteArray[i+2] & 0x7f);
			byte velocity = (byte)(byteArray[i+3] & 0x7f);
			// The binary strings parse to 11 and 176, so the first three bytes are 11, 176 cast to
			// a byte, and 43.
			byteArrayOut[0] = (byte)Integer.valueOf("1011",2).intValue();
			byteArrayOut[1] = (byte)Integer.valueOf("10110000",2).intValue();
				float increase = note - 69;
						byteArrayOut[2] = 43;
						// Each semitone away from note 69 moves the value by 2.5, so note 81 gives
						// 64 + 30 = 94. The result is kept within 0 to 127: note 40 gives 0.
						float s = (64 + (2.5f * increase));
						byteArrayOut[3] = (byte) Math.max(0, Math.min(127, s));
						// Bytes 4 to 7 copy packet i, the one being handled.
						byteArrayOut[4] = byteArray[i];
						byteArrayOut[5] = byteArray[i+1];
						byteArrayOut[6] = byteArray[i+2];
						byteArrayOut[7] = byteArray[i+3];
				for(int j = 8; j < byteArrayOut.length;j++){
						byteArrayOut[j]=0;
				}
				// Only a release or a held note is sent out. A CC changes the volume and sends
				// nothing.
				if(command==0x08){
					piano.ShadeNote(note,false);
					connectionOut.bulkTransfer(endpointOut, byteArrayOut,
							byteArrayOut.length, 0);
				}else if(command == 0x09){
					piano.ShadeNote(note,true);
					connectionOut.bulkTransfer(endpointOut, byteArrayOut,
							byteArrayOut.length, 0);
				}else if(command == 0x0b){
					volume(note,velocity);
				}
			}
			}
		}
		}catch(final Exception e){
			// The toast and the dialog need the main thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(),"Thread Error: " +e.toString(), Toast.LENGTH_LONG).show();
					displayError(e);
				}
			});
		}
		}
	}
	void displayError(Exception e){
		// The stack trace is printed into a StringWriter so the full text can be shown as the
		// dialog message.
		Writer result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);
		String stacktrace = result.toString();
		printWriter.close();
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		// Both devices are dereferenced here, so the dialog can only be built once both are set.
		alert.setTitle("Error 0: "+device.getProductId() + "1: "+deviceOut.getProductId());
		alert.setMessage(stacktrace);
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		alert.show();
	}
	void cleanUp(){
		try{
			// Both connections are released only when the input connection exists; connectionOut
			// is assumed open alongside it.
			if (connection != null) {
				connection.releaseInterface(usbInterface);
				connection.close();
				connectionOut.releaseInterface(usbInterfaceOut);
				connectionOut.close();
			}
			// Clearing running and thread lets the reader loop stop once its pending transfer
			// returns.
			running = false;
			thread = null;
		}
		catch(Exception e){
			Toast.makeText(getApplicationContext(),"Error at cleanup: " +e.toString(), Toast.LENGTH_LONG).show();
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		cleanUp();
		// onResume registers the receiver again whenever devices are attached.
		if (!deviceList.isEmpty()) {
			unregisterReceiver(mUsbReceiver);
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		cleanUp();
	}
}
