/*
 * Takes or picks a photo through a remote photograph service and delivers the outcome to a
 * listener on the main thread. takePicture and pickImage only start the request. The service later
 * calls IPhotographCallbackImpl.onResult on a binder thread, which turns a saved file into bytes
 * and posts a Message to mHandler. handleMessage then passes the code, the bytes or the error text
 * to the OnResultListener. mHandler is the link between the two threads, and destory clears it so
 * that late results are dropped.
 */
package cn.zenvavan.pos.sdk.impl;

import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import cn.zenvavan.pos.sdk.Photograph;
import cn.zenvavan.pos.sdk.execption.DeviceStatusException;
import cn.zenvavan.service.IWeiposService;
import cn.zenvavan.service.photo.IPhotograph;
import cn.zenvavan.service.photo.IPhotographCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.http.util.ByteArrayBuffer;

final class PhotographImp implements Photograph, Handler.Callback {
    static final String SERVICE_NAME = "service_photograph";
    private WeiposImpl parent;
    private IPhotograph mIPhotograph;
    private OnResultListener mOnResultListener;
    private Handler mHandler = null;
    /**
     * A single callback instance, registered again with the service on every init.
     */
    private IPhotographCallbackImpl mIPhotographCallbackImpl = new IPhotographCallbackImpl();

    protected PhotographImp() throws DeviceStatusException {
        parent = (WeiposImpl) WeiposImpl.as();
        if (!parent.checkWeiposService()) {
            return;
        }
        init();
    }

    private void init() throws DeviceStatusException {
        IWeiposService mIWeiposService = parent.getWeiposService();
        try {
            IBinder b = mIWeiposService.getService(SERVICE_NAME);
            if (b != null) {
                mIPhotograph = IPhotograph.Stub.asInterface(b);
                mHandler = null;
                //ui 线程
                mHandler = new Handler(Looper.getMainLooper(), this);
                // Registered only after mHandler exists, so a result that arrives at once has a
                // handler to post to.
                mIPhotograph.setCallback(mIPhotographCallbackImpl);
            } else {
                parent.sendInitErr(String.format("不支持 %s能力！", "Photograph"));
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            parent.sendInitErr(e.getMessage());
        }
    }

    /**
     * Reuses the proxy while its binder is alive and answers a ping; otherwise it rebuilds it
     * through init, which also creates a new Handler and registers the callback again.
     */
    private void checkSelf() {
        // 是否连接上Weipos服务
        if (!parent.checkWeiposService())
            return;
        if (mIPhotograph != null && mIPhotograph.asBinder().isBinderAlive()
                && mIPhotograph.asBinder().pingBinder()) {
            return;
        } else {
            mIPhotograph = null;
            init();
        }
        if (mIPhotograph == null)
            parent.logCanNotFoundSubService(getClass().getName());
    }

	/**
	 * Runs on the main looper. A byte[] payload becomes data and a String payload becomes err; any
	 * other object, including null, leaves both null. arg1 carries the result code, which onResult
	 * sets to 0 on its own failures. Results that arrive while no listener is set are discarded.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		//主线程
		if(mOnResultListener != null){
			byte[] data = null;
			String err = null;
			if (msg.obj instanceof byte[]){
				data = (byte[]) msg.obj;
			}else if(msg.obj instanceof String){
				err = (String) msg.obj;
			}
			mOnResultListener.onResult(msg.arg1,data,err);
		}
		return false;
	}

    /**
     * Only starts the request. If a RemoteException occurs here it is only printed, and no result
     * reaches the listener.
     */
    @Override
    public void takePicture(boolean needCut) {
        checkSelf();
        if (mIPhotograph != null) {
            try {
                mIPhotograph.takePicture(needCut);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

	@Override
	public void setResultListener(OnResultListener l) {
		mOnResultListener = l;
	}

	@Override
	public void pickImage(boolean needCut) {
		checkSelf();
        if (mIPhotograph != null) {
            try {
                mIPhotograph.pickImage(needCut);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
	}

	/**
	 * Clears the references without unregistering from the service; onResult then finds mHandler
	 * null and drops any late result.
	 */
	@Override
	public void destory() {
		mHandler = null;
		mIPhotograph = null;
		mIPhotographCallbackImpl = null;
		mOnResultListener = null;
		parent = null;
	}
	class IPhotographCallbackImpl extends IPhotographCallback.Stub{
		@Override
		public void onResult(int result, String resultData) throws RemoteException {
			// Copied to a local because destory may set mHandler to null on another thread between
			// the check and the send.
			Handler handler = mHandler;
			if(handler != null){
				Message msg = handler.obtainMessage(0);
				msg.arg1 = result;
				// result 1 carries a file path; the file is read into bytes and deleted, and a
				// missing path, a missing file or a failed read is turned into result 0 with an
				// error message.
				if(result == 1){
					if(resultData != null){
						File file = new File(resultData);
						if(file.exists()){
							ByteArrayBuffer bab = new ByteArrayBuffer(0);
							FileInputStream fis = null;
							try {
								fis = new FileInputStream(file);
								int len;
								byte[] buffer = new byte[1024];
								while((len=fis.read(buffer)) > 0){
									bab.append(buffer, 0, len);
								}
								msg.obj = bab.toByteArray();
							} catch (Exception e) {
								e.printStackTrace();
								msg.arg1 = 0;
								msg.obj = "照片读取失败！";
							}finally{
								try {
									if(fis != null)
										fis.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
								// Deleted even when reading failed, in which case the result is 0
								// with an error message.
								file.delete();
							}
						}else{
							msg.arg1 = 0;
							msg.obj = "照片文件不存在！";
						}
					}else{
						msg.arg1 = 0;
						msg.obj = "照片保存失败！";
					}
				}else{
					// Any other code passes resultData through unchanged, and handleMessage treats
					// it as error text; it may be null.
					msg.obj = resultData;
				}
				handler.sendMessage(msg);
			}
		}
	}
	
}
