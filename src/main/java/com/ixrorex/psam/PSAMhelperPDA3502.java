/*
 * Uses the same PSAM framing and reply handling as the PC900 helper, but only OpenCard opens the
 * port here. The constructor just creates the SerialPort object, and SendData returns null while
 * the port is closed, so OpenCard must run before ResetCard or CardApdu. OpenCard also puts the
 * slot inside its frame and installs a listener that only logs incoming data. CloseCard closes the
 * port without sending any frame.
 */
package com.ixrorex.psam;

import android.serialport.api.SerialPort;
import android.serialport.api.SerialPortDataReceived;
import android.serialport.api.SerialPortParam;
import android.util.Log;

import com.ixrorex.utils.StringUtility;

/**
 * PDA3502 PSAM卡方法帮助类
 */
public class PSAMhelperPDA3502 {
	protected static final String TAG = "PSAMhelperPC900";
 
	public SerialPort mSerialPort = null;
	public String device = "/dev/ttyMT0";
	public int baudrate = 115200;

	private int cardLocation = 0;

	public PSAMhelperPDA3502(String _device, int _baudrate) {
		this.device = _device;
		this.baudrate = _baudrate;
		SerialPortParam.Path = _device;
		mSerialPort = new SerialPort();

	}

	public int OpenCard(int _cardLocation) {

		// The shared path is set back to this helper's device before the port is reopened.
		SerialPortParam.Path = device;
		// 设置读取的回调函数				
	 	if(mSerialPort == null)
	 		mSerialPort = new SerialPort();
		// This listener only logs bytes that arrive outside a WriteGetData exchange; nothing else
		// is done with them.
		mSerialPort.setOnserialportDataReceived(new SerialPortDataReceived() {
			@Override
			public void onDataReceivedListener(byte[] buffer, int size) {
 
				Log.i(TAG, "onDataReceivedListener:"+StringUtility.ByteArrayToString(buffer, size));
			 
			}
		});
		// 此机型在这里打开串口，而不是在SendData中
	 mSerialPort.closePort();
		 
	 	// Closing first means repeated OpenCard calls each start from a fresh open.
	 	mSerialPort.open(device, baudrate);
		if(mSerialPort.isOpen)
		{
			this.cardLocation = _cardLocation;
			byte btInit[] = new byte[7];
			int i = 0;
			btInit[i++] = (byte) 0xAA;
			btInit[i++] = 0;
			btInit[i++] = 3;
			btInit[i++] = 1;
			// The slot travels inside the open frame: length 3 covers the command byte 1, the slot
			// and the 1 after it.
			btInit[i++] = (byte)_cardLocation;
			btInit[i++] = 1;
			btInit[i++] = (byte) 0x55;
			byte[] rec = SendData(btInit);
			if (rec != null && rec.length > 0) {
				Log.e(TAG, "OpenCard:" + StringUtility.ByteArrayToString(rec, rec.length));
				// A reply byte above 0x7F comes back negative; 0 means no reply or a port that
				// failed to open.
				return rec[0];
			}
		}
		return 0;
	}

	public int CloseCard() {
		if (mSerialPort != null && mSerialPort.isOpen ) {
 
			mSerialPort.closePort();

			return 1;
		}
		return 0;
	}

	/**
	 * Takes no power argument; the frame holds two payload bytes, command 2 and the slot stored by
	 * OpenCard.
	 */
	public byte[] ResetCard() {
		byte btInit[] = new byte[6];
		int i = 0;
		btInit[i++] = (byte) 0xAA;
		btInit[i++] = 0;
		btInit[i++] = 2;
		btInit[i++] = 2;
		btInit[i++] = (byte) cardLocation ;
		btInit[i++] = (byte) 0x55;
		return SendData(btInit);
	}

	public byte[] CardApdu(byte[] apdu) {
		byte bt[] = new byte[apdu.length + 5];
		int i = 0;
		int len = apdu.length + 1;
		bt[i++] = (byte) 0xAA;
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
		// A null result means either the port is closed or the reply's first byte was not 0x01.
		if (mSerialPort != null && mSerialPort.isOpen) { 
			  
			int i=0;
			byte btSend[] = new byte[3 + buffer.length];
			btSend[i++] = 0x1B;
			btSend[i++] = 0x26;
			btSend[i++] = 0x01;
			System.arraycopy(buffer, 0, btSend, i, buffer.length);
			byte tempbt[] = mSerialPort.WriteGetData(btSend);
	   
			if (tempbt.length < 2) {
				byte recData[] = new byte[tempbt.length];
				System.arraycopy(tempbt, 0, recData, 0, recData.length);
				return recData;
			}
	
			if (tempbt[0]==0X01){
				byte recData[] = new byte[tempbt.length - 1];
				System.arraycopy(tempbt, 1, recData, 0, recData.length);
				return recData;
			}
		 
		}
		return null;
	}

}
