// Stand-in for the Weipos device service (cn.zenvavan.service/WeiposService) that the SDK binds:
// hands out its sub-services by name; only the print service ("service_print") exists here.
package cn.zenvavan.service;

import android.os.IBinder;

import cn.zenvavan.service.print.PrintServiceStandIn;

public class WeiposServiceStandIn extends IWeiposService.Stub {

	public final PrintServiceStandIn printService = new PrintServiceStandIn();

	@Override
	public IBinder getService(String serviceName) {
		if ("service_print".equals(serviceName)) {
			return printService.asBinder();
		}
		return null;
	}
}
