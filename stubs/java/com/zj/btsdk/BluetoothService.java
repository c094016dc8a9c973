// Stand-in for the zj btsdk BluetoothService (Bluetooth SPP link to an ESC/POS printer) over
// android.bluetooth; only the members the app calls. Reports to the caller's Handler:
// what=1 state change (arg1 = state), what=5 connection lost, what=6 unable to connect.
package com.zj.btsdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothService {
	private static final String TAG = "BluetoothService";
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private static final int STATE_NONE = 0;
	private static final int STATE_LISTEN = 1;
	private static final int STATE_CONNECTING = 2;
	private static final int STATE_CONNECTED = 3;

	private static final int MESSAGE_STATE_CHANGE = 1;
	private static final int MESSAGE_CONNECTION_LOST = 5;
	private static final int MESSAGE_UNABLE_CONNECT = 6;

	private final BluetoothAdapter mAdapter;
	private final Handler mHandler;
	private BluetoothSocket mSocket;
	private OutputStream mOutStream;
	private int mState = STATE_NONE;

	public BluetoothService(Context context, Handler handler) {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mHandler = handler;
	}

	public boolean isAvailable() {
		return mAdapter != null;
	}

	public boolean isBTopen() {
		return mAdapter != null && mAdapter.isEnabled();
	}

	public synchronized int getState() {
		return mState;
	}

	private synchronized void setState(int state) {
		mState = state;
		mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	/** Opens an RFCOMM (SPP) socket to the device on a worker thread; the outcome goes to the handler. */
	public synchronized void connect(final BluetoothDevice device) {
		closeSocket();
		setState(STATE_CONNECTING);
		new Thread("BluetoothService-connect") {
			@Override
			public void run() {
				BluetoothSocket socket = null;
				try {
					socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
					if (mAdapter != null) {
						mAdapter.cancelDiscovery();
					}
					socket.connect();
					OutputStream out = socket.getOutputStream();
					synchronized (BluetoothService.this) {
						if (mState != STATE_CONNECTING) {
							// stop() was called meanwhile
							socket.close();
							return;
						}
						mSocket = socket;
						mOutStream = out;
						setState(STATE_CONNECTED);
					}
				} catch (IOException | RuntimeException e) {
					Log.e(TAG, "unable to connect", e);
					if (socket != null) {
						try {
							socket.close();
						} catch (IOException ignored) {
						}
					}
					fail(MESSAGE_UNABLE_CONNECT);
				}
			}
		}.start();
	}

	public void write(byte[] out) {
		OutputStream stream;
		synchronized (this) {
			if (mState != STATE_CONNECTED) {
				return;
			}
			stream = mOutStream;
		}
		try {
			stream.write(out);
			stream.flush();
		} catch (IOException e) {
			Log.e(TAG, "connection lost", e);
			closeSocket();
			fail(MESSAGE_CONNECTION_LOST);
		}
	}

	/** Writes the text in the charset, then the line end (LF CR NUL) that prints it as one line. */
	public void sendMessage(String msg, String charset) {
		if (msg.length() == 0) {
			return;
		}
		try {
			write(msg.getBytes(charset));
		} catch (IOException e) {
			Log.e(TAG, "unsupported charset " + charset, e);
		}
		write(new byte[]{0x0A, 0x0D, 0x00});
	}

	public synchronized void stop() {
		closeSocket();
		mState = STATE_NONE;
	}

	private synchronized void fail(int what) {
		setState(STATE_NONE);
		mHandler.obtainMessage(what).sendToTarget();
	}

	private synchronized void closeSocket() {
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close failed", e);
			}
		}
		mSocket = null;
		mOutStream = null;
	}
}
