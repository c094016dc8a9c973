/*
 * Collects barcode scanner output from a serial port and hands each decoded scan to an Android
 * Handler. The serial callback copies incoming chunks into a shared 500-byte buffer. On the first
 * chunk of a scan it starts a ThreadGetData, which waits for the byte count to stop growing,
 * decodes the bytes as UTF-8 and posts the trimmed text as SCANNER_DATA_MSG. scan() clears the
 * buffer and triggers the scan line through ScanGpio, whose power the constructor switches on.
 */
package com.ixrorex.scanner;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.serialport.api.SerialPort;
import android.serialport.api.SerialPortDataReceived;
import android.util.Log;

import com.ixrorex.utils.HandlerMessage;

import java.io.UnsupportedEncodingException;

public class BaseScannerHelper {
	 
	protected static final String TAG = "BaseScannerHelper";

	SerialPort serialport = null;

	Handler handler;

	public BaseScannerHelper(String DEVICE, int BAUDRATE, Handler _handler) {
		handler = _handler;
		serialport = new SerialPort(DEVICE, BAUDRATE);
		serialport.open();
		serialport.setOnserialportDataReceived(new SerialPortDataReceived() {

			@Override
			public void onDataReceivedListener(byte[] buffer, int size) {
				// Bytes beyond the 500-byte buffer are dropped, and once it is full later chunks
				// are ignored until the thread resets it.
				int count = Math.min(size, btScan.length - totalsize);
				if (count <= 0) {
					return;
				}
				System.arraycopy(buffer, 0, btScan, totalsize, count);
				// This is checked before totalsize grows, so only the chunk that lands in an empty
				// buffer starts the reader thread.
				if (totalsize == 0) {
					new ThreadGetData().start();
 
				}
				totalsize += count;
		 
			}
		});
		scanGpio.openPower();
	}

	public void openPower() {
		scanGpio.openPower();
	}

	public void closePower() {
		scanGpio.closePower();
	}

	public void Close() {
		scanGpio.closePower();
		this.closeSerialPort();
	}

	public void closeSerialPort() {
		scanGpio.closeScan();
		serialport.closePort();
		serialport.setOnserialportDataReceived(null);
		serialport = null;
	}

	byte btScan[] = new byte[500];
	/**
	 * Per instance like btScan; the thread and the serial callback both read and write it without
	 * locking.
	 */
	int totalsize = 0;

	public void scan() {
		totalsize = 0;
		btScan = new byte[500];
		scanGpio.openScan();

	}

	ScanGpio scanGpio = new ScanGpio();

	public byte[] sendCommand(byte[] bytes) {
		// Three zero bytes go out first, then a 20 ms pause, before the real command is written
		// and its reply read.
		Write(new byte[3]);
		SystemClock.sleep(20);
		return WriteBackData(bytes);
	}

	public void Write(byte[] bt) {
		serialport.WriteByteArray(bt);
	}

	public byte[] WriteBackData(byte[] bt) {
		return serialport.WriteGetData(bt);
	}

	class ThreadGetData extends Thread {
		@Override
		public void run() {
			super.run();

			// 等待数据长度不再变化后再读取
			int i, tempTotalSize = 0, sameIndex = 0;
			// The loop polls every 1 ms and stops once the size has stayed the same on 12 checks
			// in a row (sameIndex must exceed 10 after its post-increment), or after 10000 polls.
			for (i = 0; i < 10000; i++) {
				if (tempTotalSize == totalsize) {
					if (sameIndex++ > 10) {
						break;
					}
				} else {
					tempTotalSize = totalsize;
					sameIndex = 0;
				}
				SystemClock.sleep(1);
			}
			String codeStr = "";
			try {
				codeStr = new String(btScan, 0, totalsize, "UTF-8");
				codeStr = codeStr.trim();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			Log.e(TAG, "ThreadGetData:" + codeStr + ",totalsize:" + totalsize);
			// Data made only of whitespace trims to empty and is not posted.
			if (!codeStr.equals("")) {
				Message msg = handler.obtainMessage();
				msg.what = HandlerMessage.SCANNER_DATA_MSG;
				msg.obj = codeStr;
				handler.sendMessage(msg);
			}
			// A fresh buffer and a zero count make the next callback chunk start a new thread.
			btScan = new byte[500];
			totalsize = 0;
		}
	}

}
