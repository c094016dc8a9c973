// Stand-in for the Weipos SDK's PrinterBaseImpl, the base of PrinterImp: holds the
// print service proxy and implements what PrinterImp leaves to it.
package cn.zenvavan.pos.sdk.impl;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.util.Log;

import cn.zenvavan.pos.sdk.IPrint;
import cn.zenvavan.service.print.IPrintService;

abstract class PrinterBaseImpl extends AbstractBaseImp implements IPrint {
	private static final String TAG = "PrinterBaseImpl";

	/**
	 * Set by setService() from AbstractBaseImp's constructor, before this class's field initialisers
	 * run, so it must have no initialiser.
	 */
	IPrintService mIPrintService;

	@Override
	IInterface getService() {
		return mIPrintService;
	}

	@Override
	void setService(IBinder binder) {
		mIPrintService = IPrintService.Stub.asInterface(binder);
	}

	@Override
	void initExt() {
	}

	/** Checks the print service and reconnects to it if needed; mIPrintService is then usable when not null. */
	boolean checkSelf() {
		return canInvoke();
	}

	void sendEventMsg(int code, String msg) {
		Log.w(TAG, code + " " + msg);
	}

	@Override
	public void printImage(byte[] data, IPrint.Gravity gravity) {
		checkSelf();
		if (mIPrintService != null) {
			try {
				mIPrintService.printImage(data, gravity.ordinal());
			} catch (RemoteException e) {
				e.printStackTrace();
				sendEventMsg(0, "printImage failed: " + e.getMessage());
			}
		}
	}

	public void destory() {
		setService(null);
	}
}
