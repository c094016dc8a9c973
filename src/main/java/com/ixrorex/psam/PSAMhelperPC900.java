/*
 * Drives a PSAM card reader over a serial port by building byte frames and passing each one
 * through SendData, which does a blocking write-and-read. Each frame starts with 0xAA and ends
 * with 0x55, and carries a two-byte big-endian length that counts the bytes in between. SendData
 * puts 0x1B 0x26 0x01 in front of the frame. The constructor opens the port, OpenCard stores the
 * slot that ResetCard later uses, and CloseCard sends one frame and closes the port. SendData
 * reopens the port if a later call finds it closed.
 */
package com.ixrorex.psam;

import android.serialport.api.SerialPort;
import android.serialport.api.SerialPortParam;
import android.util.Log;

import com.ixrorex.utils.StringUtility;

/*
 * PSAM卡方法帮助类
 * 
 * PC900device为"/dev/ttyMT0"
 * PC900baudrate为115200
 * */
public class PSAMhelperPC900 {
	protected static final String TAG = "PSAMhelperPC900";
 
	public SerialPort mSerialPort = null;
	public String device = "/dev/ttyMT0";
	public int baudrate = 115200;

	/**
	 * Slot stored by OpenCard and written into every ResetCard frame; it stays 0 until OpenCard
	 * runs.
	 */
	private int cardLocation = 0;

	public PSAMhelperPC900(String _device, int _baudrate) {
		this.device = _device;
		this.baudrate = _baudrate;
		SerialPortParam.Path = _device;
		mSerialPort = new SerialPort();
		mSerialPort.open(_device, _baudrate);
	}

	public int OpenCard(int _cardLocation) {

		this.cardLocation = _cardLocation;
		// The six-byte frame appears twice in this buffer, so both copies go out in a single
		// write.
		byte btInit[] = new byte[12];
		int i = 0;
		btInit[i++] = (byte) 0xAA;
		btInit[i++] = 0;
		btInit[i++] = 2;
		btInit[i++] = 1;
		btInit[i++] = 1;
		btInit[i++] = (byte) 0x55;
		btInit[i++] = (byte) 0xAA;
		btInit[i++] = 0;
		btInit[i++] = 2;
		btInit[i++] = 1;
		btInit[i++] = 1;
		btInit[i++] = (byte) 0x55;
		byte[] rec = SendData(btInit);
		if (rec != null && rec.length > 0) {
			Log.e(TAG, "OpenCard:" + StringUtility.ByteArrayToString(rec, rec.length));
			// The first reply byte comes back as a signed int, so values above 0x7F are negative
			// (0x90 gives -112); 0 means no reply.
			return rec[0];
		}
		return 0;
	}

	public int CloseCard() {
		if (mSerialPort != null) {
			byte btInit[] = new byte[6];
			int i = 0;
			btInit[i++] = (byte) 0xAA;
			btInit[i++] = 0;
			btInit[i++] = 2;
			btInit[i++] = 1;
			btInit[i++] = 0;
			btInit[i++] = (byte) 0x55;
			byte[] rec = SendData(btInit);
			if (rec != null && rec.length > 0) {
				Log.e(TAG, "CloseCard:" + StringUtility.ByteArrayToString(rec, rec.length));
			}
			// The port closes and 1 is returned even when no reply came; 0 is returned only when
			// no port object exists.
			mSerialPort.closePort();
			return 1;
		}
		return 0;
	}

	public byte[] ResetCard(int power) {
		byte btInit[] = new byte[7];
		int i = 0;
		btInit[i++] = (byte) 0xAA;
		btInit[i++] = 0;
		btInit[i++] = 3;
		btInit[i++] = 2;
		btInit[i++] = (byte) cardLocation;
		btInit[i++] = (byte) power;
		btInit[i++] = (byte) 0x55;
		return SendData(btInit);
	}

	public byte[] CardApdu(byte[] apdu) {
		byte bt[] = new byte[apdu.length + 5];
		int i = 0;
		int len = apdu.length + 1;
		bt[i++] = (byte) 0xAA;
		// Example: a 5-byte APDU gives len 6, written as 0x00 then 0x06; the extra 1 counts the
		// 0x03 byte.
		bt[i++] = (byte) (len >>> 8);
		bt[i++] = (byte) len;
		bt[i++] = (byte) 0x03;
		System.arraycopy(apdu, 0, bt, i, apdu.length);
		i += apdu.length;
		bt[i++] = (byte) 0x55;
		return SendData(bt);
	}
	
	public int CheckCard(long fd) {
		return -1;
	}
 
	public byte[] SendData(byte[] buffer) {
		if (mSerialPort == null) {
			mSerialPort = new SerialPort();
		}
		if (!mSerialPort.isOpen) {
			mSerialPort.open(device, baudrate);
		}
		int i=0;
		byte btSend[] = new byte[3 + buffer.length];
		btSend[i++] = 0x1B;
		btSend[i++] = 0x26;
		btSend[i++] = 0x01;
		System.arraycopy(buffer, 0, btSend, i, buffer.length);
		byte tempbt[] = mSerialPort.WriteGetData(btSend);
  
		// A reply shorter than two bytes, including an empty one, is returned as a copy without
		// the status check.
		if (tempbt.length < 2) {
			byte recData[] = new byte[tempbt.length];
			System.arraycopy(tempbt, 0, recData, 0, recData.length);
			return recData;
		}

		// A leading 0x01 is stripped, so 01 90 00 gives 90 00; any other first byte yields null.
		if (tempbt[0]==0X01){
			byte recData[] = new byte[tempbt.length - 1];
			System.arraycopy(tempbt, 1, recData, 0, recData.length);
			return recData;
		}
		return null;
	}

}
