// Stand-in for the built-in printer (the device's com.smartdevice.aidl PrinterService): answers its
// firmware version and status, and keeps everything it was asked to print, in order, in printed.
package com.smartdevice.aidl;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PrinterStandIn extends IZKCService.Stub {

	public static final String FIRMWARE_VERSION = "ZKC-PRN 1.0 (stand-in)";

	/** What was printed, in order: Bitmap (copies of the images), String (text), byte[] (raw data). */
	public final List<Object> printed = Collections.synchronizedList(new ArrayList<Object>());
	public volatile int moduleFlag = -1;
	public volatile String language;
	public volatile int codePage = -1;

	@Override
	public String getFirmwareVersion1() {
		return FIRMWARE_VERSION;
	}

	@Override
	public void setModuleFlag(int flag) {
		moduleFlag = flag;
	}

	@Override
	public String getPrinterStatus() {
		return language == null ? "Printer ready" : "Printer ready, " + language + " (" + codePage + ")";
	}

	@Override
	public void printImageGray(Bitmap bitmap) {
		printImage(bitmap);
	}

	@Override
	public void printBitmap(Bitmap bitmap) {
		printImage(bitmap);
	}

	@Override
	public void printRasterImage(Bitmap bitmap) {
		printImage(bitmap);
	}

	@Override
	public void sendRAWData(String type, byte[] data) {
		printed.add(data.clone());
	}

	@Override
	public void printUnicodeText(String text) {
		printed.add(text);
	}

	@Override
	public void setPrinterLanguage(String charset, int codePage) {
		this.language = charset;
		this.codePage = codePage;
	}

	/** Keeps a copy, since the caller may reuse or recycle its bitmap after printing. */
	private void printImage(Bitmap bitmap) {
		Bitmap.Config config = bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
		printed.add(bitmap.copy(config, false));
	}
}
