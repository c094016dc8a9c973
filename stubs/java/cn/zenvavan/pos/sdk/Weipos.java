// Stand-in for the Weipos device SDK entry point; only the members the app calls.
// Implemented by impl.WeiposImpl.
package cn.zenvavan.pos.sdk;

import android.content.Context;

public interface Weipos {

	/** Outcome of init(); onInitOk/onError are called on the main thread. */
	interface OnInitListener {
		void onInitOk();

		void onError(String message);

		void onDestroy();
	}

	void init(Context context, OnInitListener listener);

	String getDeviceInfo();

	ServiceManager openServiceManager();

	Printer openPrinter();

	LatticePrinter openLatticePrinter();

	void destroy();
}
