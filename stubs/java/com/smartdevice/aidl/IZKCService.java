// Stand-in for the built-in printer's AIDL interface (com.smartdevice.aidl service); only the
// members the app calls. Local binders only: asInterface hands back the object behind the binder.
package com.smartdevice.aidl;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IZKCService extends IInterface {

	public static abstract class Stub extends Binder implements IZKCService {
		private static final String DESCRIPTOR = "com.smartdevice.aidl.IZKCService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IZKCService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IZKCService) {
				return (IZKCService) iin;
			}
			// A binder from another process gives null here, whereas AIDL-generated code wraps it
			// in a Stub.Proxy.
			return null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}

	String getFirmwareVersion1() throws RemoteException;

	void setModuleFlag(int flag) throws RemoteException;

	String getPrinterStatus() throws RemoteException;

	void printImageGray(Bitmap bitmap) throws RemoteException;

	void printBitmap(Bitmap bitmap) throws RemoteException;

	void printRasterImage(Bitmap bitmap) throws RemoteException;

	void sendRAWData(String type, byte[] data) throws RemoteException;

	void printUnicodeText(String text) throws RemoteException;

	void setPrinterLanguage(String charset, int codePage) throws RemoteException;
}
