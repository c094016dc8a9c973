// Stand-in for the Weipos SDK's common printer interface; only the members the app calls.
package cn.zenvavan.pos.sdk;

public interface IPrint {

	/** Sent to the print service as its ordinal. */
	enum Gravity {
		LEFT, CENTER
	}

	/** Prints an encoded picture (e.g. PNG bytes). */
	void printImage(byte[] data, Gravity gravity);
}
