// Stand-in for the Weipos device's print service (the "service_print" sub-service): keeps what it
// was asked to print, in order, in printed.
package cn.zenvavan.service.print;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PrintServiceStandIn extends IPrintService.Stub {

	/**
	 * What was printed, in order: String (a printText call), Bitmap (a printImage picture, decoded),
	 * byte[] (writeData raw data, or a printImage picture that does not decode).
	 */
	public final List<Object> printed = Collections.synchronizedList(new ArrayList<Object>());

	@Override
	public void goBlackLabel() {
		// no label paper on the stand-in: nothing to feed
	}

	@Override
	public void printText(String content, int family, int size, int style, int gravity) {
		printed.add(content);
	}

	@Override
	public void writeData(byte[] data, int type) {
		printed.add(data.clone());
	}

	@Override
	public int readData(byte[] buffer, int timeOut) {
		// the stand-in printer never answers: no bytes read
		return 0;
	}

	@Override
	public void printImage(byte[] data, int gravity) {
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		printed.add(bitmap != null ? bitmap : data.clone());
	}
}
