/*
 * Stand-ins for the two USB devices that can't be had here: a MIDI keyboard, read through its
 * IN bulk endpoint 0x81, and a sampler, written through its OUT bulk endpoint 0x02. Each is a real
 * UsbDevice built with Android's hidden constructors and attached to Robolectric's UsbManager.
 */
package com.appspot.microvolcasample;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;

public final class UsbMidiDevices {
	public static UsbDevice keyboard(int productId) {
		return device("/dev/bus/usb/001/002", productId, "Keyboard", 0x81);
	}

	public static UsbDevice sampler(int productId) {
		return device("/dev/bus/usb/001/003", productId, "Sampler", 0x02);
	}

	/** Attaches the devices, with or without the permission to use them. */
	public static void attach(boolean permitted, UsbDevice... devices) {
		UsbManager usbManager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
		for (UsbDevice device : devices) {
			shadowOf(usbManager).addOrUpdateUsbDevice(device, permitted);
		}
	}

	private static UsbDevice device(String deviceName, int productId, String product, int address) {
		UsbInterface usbInterface = new UsbInterface(0, 0, product, 1, 3, 0);
		usbInterface.setEndpoints(new Parcelable[] {new UsbEndpoint(address, 2, 64, 0)});
		UsbConfiguration configuration = new UsbConfiguration(1, product, 0x80, 50);
		configuration.setInterfaces(new Parcelable[] {usbInterface});
		return new UsbDevice.Builder(deviceName, 0x1234, productId, 0, 0, 0, "Maker", product, "1.0",
				new UsbConfiguration[] {configuration}, "1", false, false, true, false, false)
				.build(new IUsbSerialReader.Stub() {
					// Any packageName gets "1" here, while Android's serial reader first checks
					// that the calling package may use the device.
					@Override
					public String getSerial(String packageName) {
						return "1";
					}
				});
	}
}
