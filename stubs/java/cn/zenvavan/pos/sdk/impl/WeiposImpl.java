// Stand-in for the Weipos SDK's WeiposImpl: binds the device service (cn.zenvavan.service /
// WeiposService) and opens the printer over it; only the members the app and the built
// AbstractBaseImp/PrinterImp call.
package cn.zenvavan.pos.sdk.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import cn.zenvavan.pos.sdk.LatticePrinter;
import cn.zenvavan.pos.sdk.Printer;
import cn.zenvavan.pos.sdk.ServiceManager;
import cn.zenvavan.pos.sdk.Weipos;
import cn.zenvavan.service.IWeiposService;

public class WeiposImpl implements Weipos {
	private static final String TAG = "WeiposImpl";
	private static WeiposImpl instance;

	private Context mContext;
	private OnInitListener mListener;
	private IWeiposService mWeiposService;
	private boolean bound = false;

	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mWeiposService = IWeiposService.Stub.asInterface(service);
			if (mWeiposService == null) {
				sendInitErr("Weipos device service not available");
			} else if (mListener != null) {
				mListener.onInitOk();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mWeiposService = null;
		}
	};

	private WeiposImpl() {
	}

	public static synchronized Weipos as() {
		if (instance == null) {
			instance = new WeiposImpl();
		}
		return instance;
	}

	@Override
	public void init(Context context, OnInitListener listener) {
		unbind();
		mContext = context.getApplicationContext();
		mListener = listener;
		Intent intent = new Intent("cn.zenvavan.service.WeiposService").setPackage("cn.zenvavan.service");
		try {
			bound = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			bound = false;
		}
		if (!bound) {
			sendInitErr("Weipos device service not found");
		}
	}

	@Override
	public String getDeviceInfo() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	/** The device has no service manager sub-service. */
	@Override
	public ServiceManager openServiceManager() {
		return null;
	}

	@Override
	public Printer openPrinter() {
		return new PrinterImp();
	}

	/** The device has no lattice printer sub-service. */
	@Override
	public LatticePrinter openLatticePrinter() {
		return null;
	}

	@Override
	public void destroy() {
		unbind();
		if (mListener != null) {
			mListener.onDestroy();
			mListener = null;
		}
	}

	private void unbind() {
		if (bound) {
			mContext.unbindService(mConnection);
			bound = false;
		}
		mWeiposService = null;
	}

	/** True when the device service is bound and alive. */
	boolean checkWeiposService() {
		return mWeiposService != null && mWeiposService.asBinder().isBinderAlive();
	}

	IWeiposService getWeiposService() {
		return mWeiposService;
	}

	void sendInitErr(String message) {
		Log.e(TAG, message);
		if (mListener != null) {
			mListener.onError(message);
		}
	}

	void logCanNotFoundSubService(String className) {
		Log.w(TAG, "sub-service of " + className + " not found");
	}
}
