/*
 * Wraps the remote authorize service: staff login checks, user credential checks, authorization
 * requests, and publishing an application list with its logo. The constructor binds through the
 * shared WeiposImpl. Each public call first runs checkSelf, which rebinds when the binder is
 * missing or dead, and returns false, null or nothing when the service cannot be reached or a
 * RemoteException occurs. Authorization results arrive in IAuthorizeCallbackImp, are posted to a
 * main-looper Handler, and reach the app's AuthorizeCallback in handleMessage.
 */
package cn.zenvavan.pos.sdk.impl;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import cn.zenvavan.pos.sdk.AuthorizationManager;
import cn.zenvavan.pos.sdk.execption.DeviceStatusException;
import cn.zenvavan.service.IWeiposService;
import cn.zenvavan.service.authorize.IAuthorizeCallback;
import cn.zenvavan.service.authorize.IAuthorizeService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用获取权限级管理员权限等
 * 
 */
final class AuthorizationManagerImp implements AuthorizationManager, Handler.Callback {

	public static final String TAG = "AuthorizationManagerImp";
	
	static final String SERVICE_NAME = "service_authorize";// 鉴权服务--主要用来鉴权等
	
	protected AuthorizationManagerImp() throws DeviceStatusException {
		Log.i(TAG, "create AuthorizationManagerImp");
		parent = (WeiposImpl) WeiposImpl.as();

		// When the parent service check fails the object stays unbound; later calls retry through
		// checkSelf once that check passes.
		if (!parent.checkWeiposService()) {
			return;
		} else {
			init();
		}
	}

	private WeiposImpl parent = null;
	private IAuthorizeService mIAuthorizeService;
	private Handler mHandler = null;
	private String SHOW_AUTHORIZE_DIALOG = "weipos.intent.action.authorize_dialog";
	private AuthorizeCallback mAuthorizeCallback;

	private String SAVE_DIR = "/sdcard/author/";

	private void init() {
		Log.i(TAG, "init AuthorizationManagerImp");
		IWeiposService mIWeiposService = parent.getWeiposService();
		try {
			IBinder binder = mIWeiposService.getService(SERVICE_NAME);
			if (binder != null) {
				mIAuthorizeService = IAuthorizeService.Stub.asInterface(binder);
				// 客户端使用Handler，处理需要回调的事件
				mHandler = null;
				// The Handler runs on the main looper, so results reach the app on the UI thread
				// whatever thread the binder callback came in on.
				mHandler = new Handler(Looper.getMainLooper(), this);
				// mIAuthorizeCallbackImp is set by a field initializer, which runs before the
				// constructor body, so it is already non-null when init registers it.
				mIAuthorizeService.setAuthorizeCallback(mIAuthorizeCallbackImp);
			} else {
				parent.sendInitErr(String.format("不支持 %s能力！",
						"AuthorizationManager"));
			}
		} catch (android.os.RemoteException e) {
			e.printStackTrace();
			parent.sendInitErr(e.getMessage());
		}
	}

	/**
	 * 判断AuthorizationManager服务内部属性是否可用,否则尝试重新初始化
	 */
	private void checkSelf() {
		if(!parent.checkWeiposService())return;
		boolean flag = false;
		if (mIAuthorizeService != null) {
			IBinder binder = mIAuthorizeService.asBinder();
			if (binder.isBinderAlive() && binder.pingBinder()) {
				flag = true;
			}
		}
		if (!flag) {
			// The stale reference is cleared first so that, if init cannot find the binder,
			// callers see null and skip the remote call.
			mIAuthorizeService = null;
			init();
			if(mIAuthorizeService == null)parent.logCanNotFoundSubService(getClass().getName());
		}
	}

	@Override
	public void requestAuthorize(String callPkgName, String callClassName,
			String appId) {
		checkSelf();
		if (mIAuthorizeService != null)
			try {
				mIAuthorizeService.askAuthorize(callPkgName, callClassName,
						appId);
			} catch (android.os.RemoteException e) {
				e.printStackTrace();
			}
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (mAuthorizeCallback != null) {
			// arg1 carries the result code posted by IAuthorizeCallbackImp; with no registered
			// callback the result is dropped.
			mAuthorizeCallback.getAuthorizeResult(msg.arg1);
		}
		return false;
	}

	@Override
	public void setAuthorizeCallback(AuthorizeCallback callback) {
		mAuthorizeCallback = callback;
	}

	@Override
	public void setAuthorizeApplicationList(String applicationTitle, Bitmap bitmap,int type,
			List<String> appListName) {
		checkSelf();
		if (mIAuthorizeService != null) {
			// The map holds a single entry keyed by the title, and the remote service receives it
			// as the logo set.
			Map<String, Bitmap> appListLogo = new HashMap<String, Bitmap>();
			appListLogo.put(applicationTitle, bitmap);
			
			// A PNG copy of the logo is written before the remote call; file errors inside
			// saveMyBitmap are caught and logged.
			saveMyBitmap(applicationTitle, bitmap);
			try {
				mIAuthorizeService.setAuthorizeApplicationList(applicationTitle,
						appListLogo,type ,appListName);
			} catch (android.os.RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	public void saveMyBitmap(String bitName, Bitmap mBitmap) {
		Log.i(TAG, "bitName: " + bitName + "   mBitmap:" + mBitmap);
		
		File file = new File(SAVE_DIR);
		if (!file.exists()) {
			file.mkdir();
		}
		
		// The title becomes the file name, so a title of "Pay" is saved as Pay.png under SAVE_DIR,
		// and a later call with the same title overwrites it.
		File f = new File(SAVE_DIR + bitName + ".png");
		try {
			f.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// Without a file to write, the copy on disk is skipped and the caller goes on.
			return;
		}
		// PNG is lossless, so Android ignores the quality value of 100.
		mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
		try {
			fOut.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	class IAuthorizeCallbackImp extends IAuthorizeCallback.Stub {
		@Override
		public void getAuthorizeResult(int result) throws RemoteException {

			// The field is read once into a local, so destory setting it to null cannot cause a
			// failure between the check and the send.
			Handler handler = mHandler;
			if (handler != null) {
				Message msg = handler.obtainMessage(0);
				msg.arg1 = result;
				handler.sendMessage(msg);
			}
		}
	}

	private IAuthorizeCallbackImp mIAuthorizeCallbackImp = new IAuthorizeCallbackImp();

	@Override
	public boolean checkUserInputStaffEnter(String userNo, String userPw) {
		checkSelf();
		if (mIAuthorizeService != null) {
			try {
				return mIAuthorizeService
						.checkUserInputStaffEnter(userNo, userPw);
			} catch (android.os.RemoteException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	@Override
	public boolean checkUserInput(String userName, String userPw) {
		checkSelf();
		if (mIAuthorizeService != null) {
			try {
				return mIAuthorizeService.checkUserInput(userName, userPw);
			} catch (android.os.RemoteException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	@Override
	public boolean checkStaffEnterStatus() {
		checkSelf();
		if (mIAuthorizeService != null) {
			try {
				return mIAuthorizeService.checkStaffEnterStatus();
			} catch (android.os.RemoteException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	@Override
	public boolean startStaffEnter(String cancelBtnNameChar) {
		checkSelf();
		if (mIAuthorizeService != null) {
			try {
				return mIAuthorizeService.startStaffEnter(cancelBtnNameChar);
			} catch (android.os.RemoteException e) {
				e.printStackTrace();
			}
		}
		return false;
		
	}

	@Override
	public JSONObject getEnterStaffInfo() {
		checkSelf();
		if (mIAuthorizeService != null) {
			try {
				String str = mIAuthorizeService.getEnterStaffInfo();
				try {
					// Malformed JSON is logged and gives a null return, the same as an unreachable
					// service.
					return new JSONObject(str);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} catch (android.os.RemoteException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public void destory() {
		// With the Handler gone, any later binder callback becomes a no-op because
		// IAuthorizeCallbackImp checks it for null.
		mHandler = null;
		mIAuthorizeCallbackImp = null;
	}
}
