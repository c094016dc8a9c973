/*
 * Drives the device buzzer through the remote beep service. The constructor binds through the
 * shared WeiposImpl when its service check passes. turnOn and turnOff each run checkSelf first,
 * which rebinds when the binder is missing or dead, then make the call and only log the returned
 * code. If the service stays unreachable or a RemoteException occurs, the call does nothing and
 * the caller gets no signal.
 */
package cn.zenvavan.pos.sdk.impl;

import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import cn.zenvavan.pos.sdk.BeepManager;
import cn.zenvavan.pos.sdk.execption.DeviceStatusException;
import cn.zenvavan.service.IWeiposService;
import cn.zenvavan.service.beep.IBeepService;

/**
 * 蜂鸣器能力接口中间层
 * 
 */
final class BeepManagerImp implements BeepManager {
	
	private static final String tag = "BeepManager";
	/** 能力名称（设备中间层要提供的能力，由SDK指定） */
	static final String SERVICE_NAME = "service_beep";

	BeepManagerImp() throws DeviceStatusException {
		parent = (WeiposImpl) WeiposImpl.as();
		
		if(parent.checkWeiposService())
			init();
	}

	private IBeepService mIBeepService;
	private WeiposImpl parent = null;
	private void init() throws DeviceStatusException{
		IWeiposService mIWeiposService = parent.getWeiposService();
		
		try {
			IBinder binder = mIWeiposService.getService(SERVICE_NAME);
			if (binder != null) {
				mIBeepService = IBeepService.Stub.asInterface(binder);
			}else{
				parent.sendInitErr(String.format("不支持 %s能力！", "BeepManager"));
			}
		} catch (android.os.RemoteException e) {
			e.printStackTrace();
			parent.sendInitErr(e.getMessage());
		}
	}
	
	/**
	 * 判断BeepManager服务内部属性是否可用,否则尝试重新初始化
	 */
	private void checkSelf(){
		if(!parent.checkWeiposService())return;
		boolean flag = false;
		if (mIBeepService != null) {
			IBinder binder = mIBeepService.asBinder();
			// A binder is reused only if it is alive and answers a ping; otherwise the reference
			// is dropped and init looks it up again.
			if (binder.isBinderAlive() && binder.pingBinder()) {
				flag = true;
			}
		}
		if (!flag) {
			mIBeepService = null;
			init();
			if(mIBeepService == null)parent.logCanNotFoundSubService(getClass().getName());
		}
	}

	@Override
	public void turnOff() {
		checkSelf();
		if (mIBeepService != null) {
			try {
				int ret = mIBeepService.turnOff();
				Log.d(tag, "turnOff:"+ret);
			} catch (android.os.RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void turnOn(int freq, int delay) {
		checkSelf();
		if (mIBeepService != null) {
			try {
				// freq and delay pass straight to the service with no range check here.
				int ret = mIBeepService.turnOn(freq, delay);
				Log.d(tag, "turnOn:"+ret);

			} catch (android.os.RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void destory() {
		
	}
}
