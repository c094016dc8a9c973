package com.cyvevel.kaccmn;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.smartdevice.aidl.IZKCService;

/**
 * Base of the printing screens: binds the built-in printer service and reports the outcome to
 * handleStateMessage as code 17 (bound) or 18 (bind failed). izkcService stays null until the
 * service connects, so subclasses must check it before use.
 */
public class BaseActivity extends Activity {

    /**
     * Read from the "module_flag" extra of the intent that started the last screen; 8 when absent.
     */
    public static int moduleFlag = 8;
    protected IZKCService izkcService;
    protected String DeviceModel;
    private Handler stateHandler;
    private boolean bound = false;

    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // asInterface returns null for a null binder, and that case is reported as a failed
            // bind.
            izkcService = IZKCService.Stub.asInterface(service);
            if (izkcService == null) {
                sendEmptyMessage(18);
            } else {
                // Set only on a successful connect, so DeviceModel stays null after code 18.
                DeviceModel = android.os.Build.MODEL;
                sendEmptyMessage(17);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Set back to null when the service dies, so the null check applies even after code
            // 17.
            izkcService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The handler is created before bindService because both the bind callbacks and the
        // failure path below post through it.
        super.onCreate(savedInstanceState);
        // moduleFlag is static, so the screen created last overwrites the value for every
        // instance.
        moduleFlag = getIntent().getIntExtra("module_flag", 8);
        stateHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handleStateMessage(msg);
            }
        };
        try {
            // A SecurityException from bindService counts the same as bindService returning false.
            bound = bindService(new Intent("com.smartdevice.aidl.IZKCService").setPackage("com.smartdevice.aidl"), conn, Context.BIND_AUTO_CREATE);
        } catch (SecurityException ex) {
            bound = false;
        }
        if (!bound) {
            // This is posted rather than called directly, so handleStateMessage runs after
            // onCreate has returned.
            sendEmptyMessage(18);
        }
    }

    @Override
    protected void onDestroy() {
        // Unbinds only when the bind succeeded, because unbinding a connection that was never
        // bound throws.
        if (bound) {
            unbindService(conn);
            bound = false;
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread for every code posted here; subclasses override it.
     */
    protected void handleStateMessage(Message msg) {
    }

    /**
     * Safe to call from worker threads: the message is handled on the main thread.
     */
    public void sendMessage(int what, Object obj) {
        stateHandler.obtainMessage(what, obj).sendToTarget();
    }

    public void sendEmptyMessage(int what) {
        stateHandler.sendEmptyMessage(what);
    }
}
