// Stand-in for the Weipos device service's AIDL interface; only the members the SDK calls.
// Local binders only: asInterface hands back the object behind the binder.
package cn.zenvavan.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IWeiposService extends IInterface {

	public static abstract class Stub extends Binder implements IWeiposService {
		private static final String DESCRIPTOR = "cn.zenvavan.service.IWeiposService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IWeiposService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IWeiposService) {
				return (IWeiposService) iin;
			}
			// A binder from another process gives null here, unlike generated AIDL, which wraps
			// it.
			return null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}

	/** The binder of the named sub-service (e.g. "service_print"), or null if the device lacks it. */
	IBinder getService(String serviceName) throws RemoteException;
}
