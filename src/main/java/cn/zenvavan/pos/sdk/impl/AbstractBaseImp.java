/*
 * Base for capability wrappers that look up a named binder from the shared WeiposImpl and keep it
 * usable. The constructor runs initialize only when the parent's service check passes. initialize
 * asks for the binder under getServiceName, hands it to setService and then calls initExt.
 * canInvoke gates each use: it rechecks the parent, then checkSelf tests the held binder and, if
 * it is missing or dead, clears it and runs initialize again.
 */
package cn.zenvavan.pos.sdk.impl;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import cn.zenvavan.pos.sdk.execption.DeviceStatusException;
import cn.zenvavan.service.IWeiposService;

/**
 * 封装获取设备能力的公共方法<br/>
 * 参考 {@link:AuthorizationManagerImp}
 *
 */
abstract class AbstractBaseImp {
	/**
	 * 构造时调用
	 */
	AbstractBaseImp() {
		parent = (WeiposImpl) WeiposImpl.as();
		if(parent.checkWeiposService())
			initialize();
	}
	
	private WeiposImpl parent;
	WeiposImpl getParent() {
		return parent;
	}

	/**
	 * 初始化中间层
	 * 中间层IBinder若不存在表示设备不支持此能力
	 */
	private void initialize() throws DeviceStatusException {
		IWeiposService mIWeiposService = parent.getWeiposService();
		try {
			IBinder binder = mIWeiposService.getService(getServiceName());
			if (binder != null) {
				setService(binder);
				initExt();
			} else {
				// A null binder means the device lacks this capability, and the error is reported
				// through the parent instead of thrown.
				parent.sendInitErr(String.format("不支持 %s能力！", getClass().getName()));
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			parent.sendInitErr(e.getMessage());
		}
	}

	/**
	 * 判断中间层是否存在，IBinder是否死亡
	 * @return
	 */
	private boolean checkSelf() {
		boolean flag = false;
		if (getService()!=null) {
			IBinder binder = getService().asBinder();
			// A binder is reused only if it is both alive and answers a ping; otherwise it is
			// treated like a missing one.
			if (binder.isBinderAlive() && binder.pingBinder()) {
				flag = true;
			}
		}
		if (!flag) {
			setService(null);
			initialize();
			if (getService()!=null) {
				flag = true;
			}else {
				parent.logCanNotFoundSubService(getClass().getName());
			}
		}
		return flag;
	}
	
	/**
	 * 判断服务是否可以调取<br/>
	 * 可用性包括：设备是否允许使用sdk、中间层是否初始化、能力中间层是否可用
	 * @return true 可用，否则则false
	 */
	boolean canInvoke(){
		return parent.checkWeiposService() && checkSelf();
	}
	/**
	 * 能力的名称{SERVICE_NAME}
	 * @return
	 */
	abstract String getServiceName();
	/**
	 *  初始化能力更加高级的东西
	 *  比如：设置分中间层的回调函数
	 */
	abstract void initExt();
	/**
	 * 获取能力中间层接口
	 * @return
	 */
	abstract IInterface getService();
	/**
	 * 设置能力中间层接口，在中间层初始化完成后和销毁前赋值
	 * @param binder
	 */
	abstract void setService(IBinder binder);
}
