/*
 * Stand-in for the connections to the USB keyboard and sampler: a shadow of UsbDeviceConnection.
 * A read on an IN endpoint hands on the next transfer queued in keyboard, waiting for one, and
 * returns -1 once the connection is closed; each write is kept in sampler, in hex, or fails with
 * failure while that is set.
 */
package com.appspot.microvolcasample;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbDeviceConnection.class)
public class ShadowMidiConnection {
	public static final BlockingQueue<byte[]> keyboard = new LinkedBlockingQueue<>();
	public static final List<String> sampler = new CopyOnWriteArrayList<>();
	public static final Set<UsbInterface> claimed = ConcurrentHashMap.newKeySet();
	public static final AtomicInteger closed = new AtomicInteger();
	public static volatile Thread reader;
	public static volatile RuntimeException failure;
	/** Transfers queued that the reader has not come back from. */
	private static final AtomicInteger pending = new AtomicInteger();
	private volatile boolean isClosed;
	private boolean handed;

	/** Forgets all that the connections did, for the next test. */
	public static void reset() {
		keyboard.clear();
		sampler.clear();
		claimed.clear();
		closed.set(0);
		pending.set(0);
		failure = null;
		reader = null;
	}

	/** Queues a transfer from the keyboard and waits, five seconds at most, until it is handled. */
	public static void play(byte[] transfer) throws InterruptedException {
		pending.incrementAndGet();
		keyboard.put(transfer);
		for (int i = 0; i < 500 && pending.get() > 0; i++) {
			Thread.sleep(10);
		}
	}

	/**
	 * The timeout argument is ignored: a read waits for a queued transfer until the connection
	 * closes, and a failing write throws. Android's bulkTransfer instead gives up after timeout
	 * milliseconds (0 meaning no limit) and reports failure with a negative return.
	 */
	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
			if (failure != null) {
				throw failure;
			}
			StringBuilder hex = new StringBuilder();
			for (int i = 0; i < length; i++) {
				hex.append(String.format(i == 0 ? "%02X" : " %02X", buffer[i]));
			}
			sampler.add(hex.toString());
			return length;
		}
		reader = Thread.currentThread();
		if (handed) {
			handed = false;
			pending.decrementAndGet();
		}
		try {
			while (!isClosed) {
				byte[] transfer = keyboard.poll(10, TimeUnit.MILLISECONDS);
				if (transfer != null) {
					int read = Math.min(transfer.length, length);
					System.arraycopy(transfer, 0, buffer, 0, read);
					handed = true;
					return read;
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return -1;
	}

	/**
	 * force is ignored and every claim succeeds, while Android's claimInterface can return false.
	 */
	@Implementation
	protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
		claimed.add(usbInterface);
		return true;
	}

	@Implementation
	protected boolean releaseInterface(UsbInterface usbInterface) {
		return claimed.remove(usbInterface);
	}

	@Implementation
	protected void close() {
		isClosed = true;
		closed.incrementAndGet();
	}
}
