/*
 * Draws a bitmap onto the inherited canvas and extends length to the bitmap's bottom edge when
 * that lies further down.
 */
package com.cyvevel.kaccmn.models;

import android.graphics.Bitmap;

import com.zj.btsdk.PrintPic;

public class PrinterPicture extends PrintPic {
    public void drawImage(float x, float y, Bitmap theBtm) {
        try {
            Bitmap btm = theBtm;
            canvas.drawBitmap(btm, x, y, null);
            if (this.length < y + btm.getHeight()) {
                this.length = y + btm.getHeight();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
