/*
 * Forwards PSAM commands, baud rate and slot selection to a remote PSAM service, connected under
 * this app's package name. Every call runs checkSelf first, which rebuilds and reconnects the
 * proxy through init when its binder is dead. Failures are printed and turned into null or no
 * action. reset relies on destory leaving mIPsamService set: it disconnects and then connects the
 * same proxy again.
 */
package cn.zenvavan.pos.sdk.impl;

import android.os.IBinder;
import android.os.RemoteException;

import cn.zenvavan.pos.sdk.PsamManager;
import cn.zenvavan.pos.sdk.execption.DeviceStatusException;
import cn.zenvavan.service.IWeiposService;
import cn.zenvavan.service.sam.IPsamService;
import cn.zenvavan.service.sam.SamResult;

final class PsamManagerImp implements PsamManager {
	static final String SERVICE_NAME = "service_psam";

	private WeiposImpl parent;
	private IPsamService mIPsamService;

	PsamManagerImp() throws DeviceStatusException {
		parent = (WeiposImpl) WeiposImpl.as();
		if (!parent.checkWeiposService()) {
			return;
		}
		init();
	}

	private void init() {
		IWeiposService mIWeiposService = parent.getWeiposService();
		try {
			IBinder b = mIWeiposService.getService(SERVICE_NAME);
			if (b != null) {
				mIPsamService = IPsamService.Stub.asInterface(b);
				mIPsamService.connect(parent.getPkgName());
			} else {
				parent.sendInitErr(String.format("不支持 %s能力！", "PsamManager"));
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			parent.sendInitErr(e.getMessage());
		}
	}

	private void checkSelf() {
		// 是否连接上Weipos服务
		if (!parent.checkWeiposService())
			return;
		if (mIPsamService != null && mIPsamService.asBinder().isBinderAlive()
				&& mIPsamService.asBinder().pingBinder()) {
			return;
		} else {
			mIPsamService = null;
			init();
		}
		if (mIPsamService == null)
			parent.logCanNotFoundSubService(getClass().getName());
	}

	@Override
	public void destory() {
		// Because checkSelf runs first, a dead binder is rebound and connected by init just before
		// it is disconnected. The reference is kept so that reset can connect it again.
		checkSelf();
		if (mIPsamService != null) {
			try {
				mIPsamService.disconnect(parent.getPkgName());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public SamResult doCommand(byte[] cmdAPDU) {
		// A null APDU, an unavailable service or any exception all return null.
		checkSelf();
		if (mIPsamService != null) {
			try {
				if (cmdAPDU != null) {
					return mIPsamService.doCommand(cmdAPDU);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public void setBaund(String baundAt) {
		checkSelf();
		if (mIPsamService != null) {
			try {
				mIPsamService.setBaund(baundAt);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setSelectSlot(byte slot) {
		checkSelf();
		if (mIPsamService != null) {
			try {
				mIPsamService.setSelectSlot(slot);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void reset() {
		destory();
		checkSelf();
		if (mIPsamService != null) {
			try {
				mIPsamService.connect(parent.getPkgName());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
}
