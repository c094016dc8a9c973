/*
 * Lets an app send requests to another app through the remote biz-invoke service and receive
 * replies and subscription results. The constructor binds through the shared WeiposImpl and
 * registers EventCallback under the app's package name. Each public call runs checkSelf first,
 * which rebinds and re-registers when the binder is missing or dead. Replies arrive in
 * EventCallback, are packed into Object arrays and posted to a main-looper Handler, and
 * handleMessage unpacks them for the OnResponseListener.
 */
package cn.zenvavan.pos.sdk.impl;

import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import cn.zenvavan.pos.sdk.BizServiceInvoker;
import cn.zenvavan.service.IWeiposService;
import cn.zenvavan.service.bizInvoke.IBizServiceInvokeManager;
import cn.zenvavan.service.bizInvoke.IEventCallback;
import cn.zenvavan.service.bizInvoke.RequestInvoke;
import cn.zenvavan.service.bizInvoke.RequestResult;

final class BizServiceInvokerImp implements BizServiceInvoker, Handler.Callback {

	/** 中间层接口回调事件-请求结果处理callback */
	private static final int EVENT_RESPONSE = 0;
	/** 中间层接口回调事件-订阅服务结果callback */
	private static final int EVENT_SUBSCRIBESERVICE = 1;

	/** 能力名称（设备中间层要提供的能力，由SDK指定） */
	static final String SERVICE_NAME = "service_biz_invoke";

	protected BizServiceInvokerImp() {
		parent = (WeiposImpl) WeiposImpl.as();
		if(parent.checkWeiposService())
			registCallback();
	}

	private IBizServiceInvokeManager mIBizServiceInvokeManager;
	private WeiposImpl parent = null;
	private Handler mHandler = null;

	/** 客户端中间层引用 */
	private EventCallback mEventCallback = new EventCallback();
	/** 客户端请求处理回调引用 */
	private OnResponseListener mOnResponseListener;

	/** 客户端注册中间层引用回调服务 */
	private void registCallback() {
		// Besides the service check made by callers, registration also needs the parent to report
		// isInit; otherwise nothing is bound.
		if(!parent.isInit())return;
		
		IWeiposService mIWeiposService = parent.getWeiposService();
		try {
			IBinder binder = mIWeiposService.getService(SERVICE_NAME);
			if (binder != null) {
				mIBizServiceInvokeManager = IBizServiceInvokeManager.Stub
						.asInterface(binder);
				// 客户端使用Handler，处理需要回调的事件
				mHandler = new Handler(Looper.getMainLooper(), this);
				mIBizServiceInvokeManager.setEventCallback(parent.getPkgName(), mEventCallback);
			}else{
				parent.sendInitErr(String.format("不支持 %s能力！", "BizServiceInvoker"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			parent.sendInitErr(e.getMessage());
		}
	}

	/**
	 * 判断BizServiceInvoker服务内部属性是否可用,否则尝试重新初始化
	 */
	private void checkSelf() {
		if(!parent.checkWeiposService())return;
		
		boolean flag = false;
		if (mIBizServiceInvokeManager != null) {
			IBinder binder = mIBizServiceInvokeManager.asBinder();
			if (binder.isBinderAlive() && binder.pingBinder()) {
				flag = true;
			}
		}
		if (!flag) {
			mIBizServiceInvokeManager = null;
			registCallback();
			if (mIBizServiceInvokeManager == null) {
				parent.logCanNotFoundSubService(getClass().getName());
			}
		}
	}

	@Override
	public void setOnResponseListener(OnResponseListener listener) {
		mOnResponseListener = listener;
	}

	/**
	 * 客户端发送请求给远程简单轻量应用bpID
	 * 
	 * @param req
	 *            请求内容
	 * @return 请求结果
	 */
	@Override
	public RequestResult request(RequestInvoke req) {
		checkSelf();
		if (mIBizServiceInvokeManager != null) {
			try {
				return mIBizServiceInvokeManager
						.request(req);
			} catch (android.os.RemoteException e) {
				e.printStackTrace();
			}
		}

		// When the service is unreachable or the remote call throws, callers get a RequestResult
		// built from -1 and two nulls.
		return new RequestResult(-1, null, null);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Messages without a payload are ignored, so both event kinds must carry an Object array
		// in obj.
		if (msg == null || msg.obj == null)
			return false;

		Object[] os;
		switch (msg.what) {
		/** 回调结果 */
		case EVENT_RESPONSE:
			// The array order matches EventCallback.onResponse: transferID, token, then data.
			os = (Object[]) msg.obj;
			String transferID_r = (String) os[0];
			String token_r = (String) os[1];
			byte[] data_r = (byte[]) os[2];

			if (mOnResponseListener != null) {
				mOnResponseListener.onResponse(transferID_r, token_r, data_r);
			}
			break;
		/** 订阅结果 */
		case EVENT_SUBSCRIBESERVICE:
			os = (Object[]) msg.obj;
			// The Boolean was autoboxed when onFinishSubscribeService built the array and is
			// unboxed here.
			boolean success = (Boolean) os[0];
			String err = (String) os[1];

			if (mOnResponseListener != null) {
				mOnResponseListener.onFinishSubscribeService(success, err);
			}
			break;
		default:
			break;
		}
		// Returning false lets the Handler's own handleMessage run, which does nothing for a plain
		// Handler.
		return false;
	}

	/**
	 * 请求处理回调中间层
	 */
	private class EventCallback extends IEventCallback.Stub {
		@Override
		public void onResponse(String transferID, String token, byte[] data)
				throws RemoteException {
			if (mHandler != null) {
				Message msg = mHandler.obtainMessage(EVENT_RESPONSE);
				msg.obj = new Object[] { transferID, token, data };
				mHandler.sendMessage(msg);
			}
		}

		@Override
		public void onFinishSubscribeService(boolean success, String msg)
				throws RemoteException {
			if (mHandler != null) {
				Message message = mHandler
						.obtainMessage(EVENT_SUBSCRIBESERVICE);
				message.obj = new Object[] { success, msg };
				mHandler.sendMessage(message);
			}
		}
	}

	@Override
	public void destory() {
		if (mIBizServiceInvokeManager != null) {
			try {
				// Registers a null callback for the package in place of EventCallback; the local
				// Handler and listener stay set.
				mIBizServiceInvokeManager.setEventCallback(parent.getPkgName(), null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean isSubscribeService(String transferID, String bpId) {
		checkSelf();
		if (mIBizServiceInvokeManager != null) {
			try {
				return mIBizServiceInvokeManager.isSubscribeService(transferID, bpId);
			} catch (android.os.RemoteException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	@Override
	public void subscribeService(String bpId, String signPath) {
		checkSelf();
		if (mIBizServiceInvokeManager != null) {
			String pkgName = parent.getPkgName();
			try {
				mIBizServiceInvokeManager.subscribeService(pkgName, bpId, signPath);
			} catch (android.os.RemoteException e) {
				e.printStackTrace();
			}
		}
	}
}
