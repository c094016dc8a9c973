/*
 * Reads magnetic stripe data from a serial port and delivers each complete record to a registered
 * StripcardDataReceived on the thread that owns handlerDataHandler. Open sends 0x1B 0x26 0x02 and
 * installs a serial listener only if the reply starts with 0x02. The listener gathers chunks into
 * btTemp through appendData until the gathered bytes end in CR LF. The finished record is posted
 * as message 1 with the buffer and its length, and dispatchMessage passes them to the callback.
 */
package com.ixrorex.stripcard;

import android.os.Handler;
import android.os.Message;
import android.serialport.api.SerialPort;
import android.serialport.api.SerialPortDataReceived;
import android.serialport.api.SerialPortParam;
import android.util.Log;

import com.ixrorex.utils.StringUtility;

/**
 * 磁条卡方法帮助类， 支持PSAM卡插槽复用条码的机器，PC900的数据读取
 */
public class StripcardhelperPC900 { 
	/**
	 * Callback set through setOnstripcardDataReceived and checked before each record is posted.
	 */
	StripcardDataReceived stripcardDataReceived = null;
	/**
	 * 定义磁条卡输出设备
	 */
	public SerialPort mSerialPort = null;
	public String device = "/dev/ttyMT0";
	public int baudrate = 115200;
	/**
	 * 接收数据的TAG定义，你可以根据实际情况修改
	 */
	private static final String TAG = "StripcardhelperPC900";

	public StripcardhelperPC900(String _device, int _baudrate) {
		this.device = _device;
		this.baudrate = _baudrate;
		SerialPortParam.Path = _device;
		mSerialPort = new SerialPort();
	}

	public StripcardhelperPC900() { 
	}

	// 设置数据接收回调
	public void setOnstripcardDataReceived(StripcardDataReceived _stripcardDataReceived) {
		this.stripcardDataReceived = _stripcardDataReceived;
	} 
  
	/**
	 * After each posted record this buffer is replaced rather than cleared, so the array handed to
	 * the callback is never overwritten by later data.
	 */
	byte btTemp[] = new byte[4096];
	int tempSize = 0;

	/**
	 * A single chunk larger than the buffer keeps only its last 4096 bytes: 5000 bytes gives
	 * offset 904. If the chunk will not fit after the bytes already held, those earlier bytes are
	 * discarded; with 4000 held and 200 arriving, the buffer restarts holding just the 200.
	 */
	private void appendData(byte[] buffer, int size) {
		int offset = 0;
		int count = size;
		if (count > btTemp.length) {
			offset = count - btTemp.length;
			count = btTemp.length;
		}
		if (tempSize + count > btTemp.length) {
			btTemp = new byte[btTemp.length];
			tempSize = 0;
		}
		System.arraycopy(buffer, offset, btTemp, tempSize, count);
		tempSize += count;
	}

	public boolean  Open() {
		// The baud rate comes from SerialPortParam.Baudrate, not from the value passed to the
		// constructor.
		baudrate = SerialPortParam.Baudrate;
		if (mSerialPort.open(device, baudrate)) {
			byte bt[] = mSerialPort.WriteGetData(new byte[] { 0x1b, 0x26, 0x02 });
			// A null, empty or non-0x02 reply leaves no listener installed, and Open returns false
			// while the port stays open.
			if (bt != null && bt.length > 0 && bt[0] == 0x02) {
				mSerialPort.setOnserialportDataReceived(new SerialPortDataReceived() {
					@Override
					public void onDataReceivedListener(byte[] buffer, int size) {
						// Chunks of two bytes or fewer go to the check on the gathered bytes below,
						// so a CR LF ending that they complete is still seen.
						if (size > 0) {
							if ((size > 2 && buffer[size - 2] == 0X0D
									&& buffer[size - 1] == 0X0A))// 此处不要改动,接收到0X0D0X0A 后我们才认为是数据读完成
							{
								appendData(buffer, size);
								Log.e(TAG, "setOnserialportDataReceived:"
										+ StringUtility.ByteArrayToString(btTemp, tempSize));
								Log.e(TAG, "tempSize:" + tempSize);
								// With no callback registered, the record is dropped but the
								// buffer is still reset.
								if(stripcardDataReceived!=null)
								{
									Message msgMessage=handlerDataHandler.obtainMessage();
									msgMessage.what = 1;
									msgMessage.obj = btTemp;
									msgMessage.arg1 = tempSize;
									handlerDataHandler.sendMessage(msgMessage);
								}
								btTemp = new byte[4096];
								tempSize = 0; 
							} else {  
									appendData(buffer, size);
									Log.e(TAG,"btTemp:"+StringUtility.ByteArrayToString(btTemp, tempSize));
									if (tempSize > 2) {
										if (btTemp[tempSize - 2] == 0X0D
												&& btTemp[tempSize - 1] == 0X0A)// 此处不要改动,接收到0X0D0X0A 后我们才认为是数据读完成
										{
											if(stripcardDataReceived!=null)
											{
												Message msgMessage=handlerDataHandler.obtainMessage();
												msgMessage.what = 1;
												msgMessage.obj = btTemp;
												msgMessage.arg1 = tempSize;
												handlerDataHandler.sendMessage(msgMessage);
											}
											btTemp = new byte[4096];
											tempSize = 0;

										}
									}   
									Log.e(TAG, "tempSize:" + tempSize);
							} 
						}
					}   
				});
			}
			else
			{
				this.changeState=false;
				Log.e(TAG, device+"Unable to switch to the serial port magnetic stripe card");	
				return false;
			}	
		} 
		else
		{
			Log.e(TAG, device + " open error");
			return false;
		}
	   return true;
	}

	public boolean Close() {
		// Returns the result of closePort, or false when the port is not open.
		if (mSerialPort != null&&mSerialPort.isOpen) 
		{
			return mSerialPort.closePort(); 
		}
		else  
			return false;
	}
	 // 在Handler所在线程执行回调函数
    Handler handlerDataHandler= new Handler() {// handle
        @SuppressWarnings("unused")
		@Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            
            // This runs on the Looper of the thread that created this helper, because the Handler
            // was built with no arguments. Message 1 carries the record buffer in obj and its
            // length in arg1.
            if (msg.what == 1) {
            	byte[] buffer= (byte[]) msg.obj; 
            	int size= msg.arg1; 
            	stripcardDataReceived.onDataReceivedListener(buffer,size);	
            	}
            }  
        };  
        private boolean changeState = true;
}
