package com.cyvevel.kaccmn;

/**
 * ESC/POS commands written to the Bluetooth printer to put colour, alignment and bold back to
 * their defaults.
 */
public class PrinterCommands {
    /**
     * These arrays are shared by every caller and must not be modified.
     */
    public static final byte[] ESC_FONT_COLOR_DEFAULT = new byte[]{0x1B, 0x72, 0};
    public static final byte[] ESC_ALIGN_LEFT = new byte[]{0x1B, 0x61, 0};
    public static final byte[] ESC_CANCEL_BOLD = new byte[]{0x1B, 0x45, 0};
}
