/*
 * Lets an app answer requests through the same remote biz-invoke service that the invoker uses.
 * The constructor binds through the shared WeiposImpl when its service check passes and isInit
 * holds. response runs checkSelf first, which rebinds when the binder is missing or dead. It
 * returns -1 when the service stays unreachable or the remote call throws.
 */
package cn.zenvavan.pos.sdk.impl;

import android.os.IBinder;
import android.os.RemoteException;

import cn.zenvavan.pos.sdk.BizServiceProvider;
import cn.zenvavan.service.IWeiposService;
import cn.zenvavan.service.bizInvoke.IBizServiceInvokeManager;

final class BizServiceProviderImp implements BizServiceProvider{
	/** 能力名称（设备中间层要提供的能力，由SDK指定） */
	static final String SERVICE_NAME = "service_biz_invoke";

	BizServiceProviderImp() {
		parent = (WeiposImpl) WeiposImpl.as();
		if(parent.checkWeiposService())
			regist();
	}

	private IBizServiceInvokeManager mIBizServiceInvokeManager;
	private WeiposImpl parent = null;

	/** 客户端注册中间层引用回调服务 */
	private void regist() {
		if(!parent.isInit())return;
		
		IWeiposService mIWeiposService = parent.getWeiposService();
		try {
			IBinder binder = mIWeiposService.getService(SERVICE_NAME);
			if (binder != null) {
				mIBizServiceInvokeManager = IBizServiceInvokeManager.Stub
						.asInterface(binder);
			} else {
				parent.sendInitErr(String.format("不支持 %s能力！", "BizServiceProvder"));
			}
		} catch (android.os.RemoteException e) {
			e.printStackTrace();
			parent.sendInitErr(e.getMessage());
		}
	}

	/**
	 * 判断BizServiceProvider服务内部属性是否可用,否则尝试重新初始化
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
			regist();
			if (mIBizServiceInvokeManager == null) {
				parent.logCanNotFoundSubService(getClass().getName());
			}
		}
	}
	
	@Override
	public int response(String token, byte[] data) {
		checkSelf();
		if (mIBizServiceInvokeManager != null) {
			try {
				// The service's return code is passed back unchanged; only local failures are
				// mapped to -1.
				return mIBizServiceInvokeManager.response(token, data);
			} catch (android.os.RemoteException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

	@Override
	public void destory() {
		
	}
}
