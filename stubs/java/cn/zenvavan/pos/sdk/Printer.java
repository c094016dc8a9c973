// Stand-in for the Weipos SDK's receipt printer interface; only the members the app and
// impl.PrinterImp use. The enums are sent to the print service as ordinals.
package cn.zenvavan.pos.sdk;

public interface Printer extends IPrint {

	enum FontFamily {
		SONG
	}

	enum FontSize {
		SMALL
	}

	enum FontStyle {
		NORMAL
	}

	void goBlackLabel();

	void printText(String content, FontFamily family, FontSize size, FontStyle style, IPrint.Gravity gravity);

	void writeData(byte[] data, int type);

	int readData(byte[] buffer, int timeOut);

	void destory();
}
