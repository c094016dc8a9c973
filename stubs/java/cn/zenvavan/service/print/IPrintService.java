// Stand-in for the Weipos device's print service AIDL interface; only the members the SDK calls.
// Local binders only: asInterface hands back the object behind the binder.
package cn.zenvavan.service.print;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPrintService extends IInterface {

	public static abstract class Stub extends Binder implements IPrintService {
		private static final String DESCRIPTOR = "cn.zenvavan.service.print.IPrintService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IPrintService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IPrintService) {
				return (IPrintService) iin;
			}
			// A binder from another process gives null here, unlike generated AIDL, which wraps it
			// in a proxy.
			return null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}

	void goBlackLabel() throws RemoteException;

	/** family, size, style and gravity are the ordinals of the SDK's Printer/IPrint enums. */
	void printText(String content, int family, int size, int style, int gravity) throws RemoteException;

	void writeData(byte[] data, int type) throws RemoteException;

	int readData(byte[] buffer, int timeOut) throws RemoteException;

	/** data is an encoded picture (e.g. PNG); gravity is the ordinal of IPrint.Gravity. */
	void printImage(byte[] data, int gravity) throws RemoteException;
}
