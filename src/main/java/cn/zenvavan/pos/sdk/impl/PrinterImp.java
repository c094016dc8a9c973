/*
 * Sends print jobs and raw data to the printer service through the proxy mIPrintService, checkSelf
 * and sendEventMsg inherited from PrinterBaseImpl. Each method calls checkSelf before touching the
 * proxy and does nothing if the proxy is still null. Remote failures are reported as an event with
 * code 0 instead of being thrown.
 */
package cn.zenvavan.pos.sdk.impl;

import android.os.DeadObjectException;
import android.os.RemoteException;

import cn.zenvavan.pos.sdk.IPrint;
import cn.zenvavan.pos.sdk.Printer;

final class PrinterImp extends PrinterBaseImpl implements Printer {

    static final String SERVICE_NAME = "service_print";

	@Override
	public void goBlackLabel() {
		checkSelf();
        if (mIPrintService != null) {
            try {
            	
                mIPrintService.goBlackLabel();
            } catch (RemoteException e) {
                e.printStackTrace();
                sendEventMsg(0, "调用函数goBlackLabel异常！ " + e.getMessage());
            }
        }
	}

	/**
	 * Font, size, style and gravity are sent as enum ordinals, so reordering those enum constants
	 * changes what the service receives. A null enum argument throws NullPointerException inside
	 * the try and is reported through the generic catch.
	 */
	@Override
	public void printText(String content, FontFamily family, FontSize size,
			FontStyle style, IPrint.Gravity gravity) {
		if (content == null) {
            sendEventMsg(0, "打印内容为空！ ");
            return;
        } else {
            checkSelf();
            if (mIPrintService != null) {
                try {
                    mIPrintService.printText(content, family.ordinal(),
                            size.ordinal(), style.ordinal(), gravity.ordinal());
                } catch (DeadObjectException e) {
                    e.printStackTrace();
                    sendEventMsg(0, "服务异常，请稍后调用！ " + e.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                    sendEventMsg(0, "调用函数printText异常！ " + e.getMessage());
                }
            }
        }
	}

	@Override
	public void writeData(byte[] data,int type) {
		checkSelf();
		if (mIPrintService != null) {
			try {
				mIPrintService.writeData(data,type);
			}  catch (DeadObjectException e) {
                e.printStackTrace();
                sendEventMsg(0, "服务异常，请稍后调用！ " + e.getMessage());
            } catch (RemoteException e) {
				e.printStackTrace();
				sendEventMsg(0, "调用函数writeData异常！ " + e.getMessage());
			}
		}
		
	}

	/**
	 * Returns the service's count, or 0 when the service is unavailable or the call fails, which
	 * callers cannot tell apart from an empty read.
	 */
	@Override
	public int readData(byte[] buffer, int timeOut) {
		checkSelf();
        if (mIPrintService != null) {
            try {
            	return  mIPrintService.readData(buffer,timeOut);
            } catch (DeadObjectException e) {
                e.printStackTrace();
                sendEventMsg(0, "服务异常，请稍后调用！ " + e.getMessage());
            } catch (RemoteException e) {
                e.printStackTrace();
                sendEventMsg(0, "调用函数readData异常！ " + e.getMessage());
            }
        }
        return 0;
	}

	@Override
	String getServiceName() {
		return SERVICE_NAME;
	}

	@Override
	public void destory() {
		super.destory();
	}

}
