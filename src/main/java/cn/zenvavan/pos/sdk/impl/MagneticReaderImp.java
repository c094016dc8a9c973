/*
 * Reads magnetic stripe cards through a remote magnetic service that it looks up by name from the
 * Weipos service, and turns the raw reply into track strings. Each public read first runs
 * checkSelf, which rebuilds the binding through init when the binder is gone. It then calls the
 * service and swallows failures, so callers see null. The isPos3 flag, fixed at construction,
 * picks the data path. On those devices readCardOrg returns id/length/value records that
 * decodeMagcardPos3 splits. Otherwise readCard returns a fixed-layout bit image that the 5-bit
 * decoder scans for each track.
 */
package cn.zenvavan.pos.sdk.impl;

import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;

import cn.zenvavan.pos.sdk.MagneticReader;
import cn.zenvavan.pos.sdk.execption.DeviceStatusException;
import cn.zenvavan.service.IWeiposService;
import cn.zenvavan.service.magnetic.IMagneticService;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

final class MagneticReaderImp implements MagneticReader {
    static final String SERVICE_NAME = "service_magnetic";

    /**
     * Set once in the constructor; both getCardDecode methods use it to choose record decoding or
     * bit-image decoding.
     */
    private boolean isPos3 = false;
    private WeiposImpl parent;
    private IMagneticService mIMagneticService;

    /**
     * When the Weipos service isn't connected, init is skipped and mIMagneticService stays null;
     * checkSelf retries the binding on a later read once the Weipos service is connected.
     */
    protected MagneticReaderImp() throws DeviceStatusException {
        isPos3 = WeiposImpl.isPos3();
        parent = (WeiposImpl) WeiposImpl.as();
        if (!parent.checkWeiposService()) {
            return;
        }
        init();
    }

    /**
     * Looks up the binder by SERVICE_NAME, wraps it and registers this app's package name with
     * connect. An absent binder or a RemoteException is reported through sendInitErr instead of
     * being thrown.
     */
    private void init() throws DeviceStatusException {
        IWeiposService mIWeiposService = parent.getWeiposService();
        try {
            IBinder b = mIWeiposService.getService(SERVICE_NAME);
            if (b != null) {
                mIMagneticService = IMagneticService.Stub.asInterface(b);
                if (mIMagneticService != null) {
                    mIMagneticService.connect(parent.getPkgName());
                }
            } else {
                parent.sendInitErr(String.format("不支持 %s能力！", "MagneticReader"));
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            parent.sendInitErr(e.getMessage());
        }
    }

    @Override
    public void destory() {
        // Disconnects with the same package name that connect used and drops the reference, so a
        // later read goes through checkSelf and init again.
        if (mIMagneticService != null) {
            try {
                mIMagneticService.disconnect(parent.getPkgName());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            mIMagneticService = null;
        }
    }

    private void checkSelf() {
        // 是否连接上Weipos服务
        if (!parent.checkWeiposService())
            return;
        // A cached proxy is reused only while its binder is alive and answers a ping; otherwise it
        // is discarded and init reconnects.
        if (mIMagneticService != null && mIMagneticService.asBinder().isBinderAlive() && mIMagneticService.asBinder().pingBinder()) {
            return;
        } else {
            mIMagneticService = null;
            init();
        }
        // Reached only after a reconnect attempt; a proxy that is still null is logged, and
        // callers then return their empty result.
        if (mIMagneticService == null)
            parent.logCanNotFoundSubService(getClass().getName());
    }

    @Override
    public byte[] readCard() {
        return commReadCard(false);
    }

    /**
     * isOrg selects readCardOrg over readCard. Any failure, including a dead service, is printed
     * and yields null, the same as an unavailable service, so callers cannot tell these cases
     * apart.
     */
    private byte[] commReadCard(boolean isOrg) {
        byte[] result = null;
        checkSelf();
        if (mIMagneticService != null) {
            try {
                result = isOrg ? mIMagneticService.readCardOrg() : mIMagneticService.readCard();
            } catch (DeadObjectException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /*
     * 获取磁卡解码的id
     */
    @Override
    public String getCardDecodeData() {
        byte[] magcardData = null;
        // The raw source must match the decoder used below: record data from readCardOrg on isPos3
        // devices, the bit image from readCard otherwise.
        if (isPos3) {
            magcardData = this.readCardOrg();
        } else {
            magcardData = this.readCard();
        }
        String result = null;
        if (magcardData != null) {
            // The card id is track 2, the middle entry of the three decoded tracks.
            result = isPos3 ? decodeMagcardPos3(magcardData)[1] : decodeIdByMagcardData(magcardData);
        }

        return result;
    }

    /**
     * 获取三磁道解码后的数据(解码后的数据)
     *
     * @return 如果发生错误,那么返回应该是null或者空白字符串
     */
    @Override
    public String[] getCardDecodeThreeTrackData() {
        byte[] magcardData = null;
        if (isPos3) {
            magcardData = this.readCardOrg();
        } else {
            magcardData = this.readCard();
        }
        String[] result = null;
        // On the bit-image path, an image shorter than 270 bytes yields an array of three nulls
        // rather than null; only a failed read yields null.
        if (magcardData != null) {
            if (isPos3) {
                result = decodeMagcardPos3(magcardData);
            } else {
                result = decode(magcardData);
            }

        }

        return result;
    }

    /**
     * Indexed by the low four bits of an accepted 5-bit code, so 0x0B maps to ';' and 0x0F to '?'.
     * The decoder requires ';' first and stops at '?'.
     */
    static final char[] CS5 = "0123456789:;<=>?".toCharArray();
    static final char[] CS7 = " !\'#$%&\'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_".toCharArray();

    /**
     * check accepts a code only when its bit 4 equals mask at the code's low four bits. For
     * example, 0x10 passes because mask[0] is 1 and becomes '0'; 0x0B passes because mask[11] is 0
     * and becomes ';'; 0x1B fails.
     */
    private final static byte[] mask = new byte[]{1, 0, 0, 1, 0, 1, 1, 0, 0, 1, 1, 0, 1, 0, 0, 1};

    private static final byte[] keys5;

    static {
        // Each entry puts mask[i] in bit 4 above i in the low nibble, giving the one code per low
        // nibble that check accepts.
        keys5 = new byte[mask.length];
        for (int i = 0; i < mask.length; i++) {
            keys5[i] = (byte) (mask[i] << 4 | (i));
        }
    }

    /**
     * A value with any bit above bit 4 set, including a negative byte after sign extension, gives
     * a t other than 0 or 1 and is rejected.
     */
    private static boolean check(int x) {
        int k = x & 0x0F;
        int t = x >> 4;
        return (t == mask[k]);
    }

    /**
     * Returns NUL (0) for a rejected code; callers treat 0 as the end of the data.
     */
    private static char getChar(int x) {
        if (check(x)) {
            return CS5[x & 0x0F];
        }
        return 0;
    }

    /**
     * Returns the index of the first two consecutive key bytes, which is the count of bytes before
     * them. Example: {5, 6, FF, FF} with key FF gives 2. It returns 0 when no pair exists or the
     * array is shorter than 2.
     */
    private static int getDataLen(byte[] b, byte key) {
        for (int i = 0; i < b.length - 1; i++) {
            if (b[i] == key && b[i + 1] == key) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Groups bits of b, read most significant bit first within each byte, into 5-bit values; the
     * first bit read lands in bit 0. When pos > len it walks backwards from bit pos-1 down to len;
     * otherwise it walks forward from pos up to len. Leftover bits fewer than five are dropped.
     * Example: pos 0, len 16 gives 3 values from bits 0–14, and bit 15 is ignored.
     */
    private static byte[] getBit5(byte[] b, int pos, int len) {
        int i, j;
        byte[] result;
        if (pos > (len)) {
            int n = pos - len;
            result = new byte[n / 5];
            for (i = 0; i < result.length; i++) {
                j = (pos - i * 5 - 1);
                int c = 0;
                for (int k = 0; k < 5; k++) {
                    int a = j - k;
                    // a >> 3 picks the byte and 7 - (a & 7) picks the bit within it, so bit 0 is
                    // the top bit of b[0].
                    int m = b[(a) >> 3];
                    int t = 7 - ((a) & 7);
                    m = (m >> t) & 0x01;
                    c |= m << k;
                }
                result[i] = (byte) c;
            }
            return result;
        } else {
            i = len - pos;
            result = new byte[i / 5];
            for (i = 0; i < result.length; i++) {
                j = i * 5 + pos;
                int c = 0;

                for (int k = 0; k < 5; k++) {
                    int a = j + k;
                    int m = b[a >> 3];
                    int t = 7 - (a & 7);
                    m = (m >> t) & 0x01;
                    c = c | (m << k);
                }
                result[i] = (byte) c;
            }
            return result;
        }
    }

    //不知道字节数组长度情况下，可判断出字节数组实有数据长度
    private static int getDataLen(byte b[]) {
        // Stops at the first code that getChar rejects, so the result counts only the leading
        // valid codes; if every code is valid it is b.length.
        int dataLen = b.length;
        for (int i = 0; i < b.length; i++) {
            if (getChar(b[i]) == 0) {
                dataLen = i;
                break;
            }
        }
        return dataLen;
    }

    /**
     * Inverts every byte in place. The track decoder applies it to its own Arrays.copyOf copy, so
     * the caller's array is left unchanged.
     */
    private static void not(byte[] c) {
        for (int i = 0; i < c.length; i++) {
            c[i] = (byte) ~c[i];
        }

    }

    private static String decodeIdByMagcardTrackBData(byte[] data) {
        int trackLen = getDataLen(data, (byte) 0xFF);
        // Four bytes or fewer before the FF FF terminator, including the case with no terminator
        // at all, count as no track.
        if (trackLen <= 4) {
            return null;
        }
        data = Arrays.copyOf(data, trackLen);
        not(data);
        int pLen = 0;
        String result = "";
        // Tries the eight bit offsets from the end of the data, reading backwards. Each run that
        // starts with ';' and has a valid second code is collected up to the first invalid code or
        // '?', leaving out the ';'. The longest run wins.
        for (int j = 0; j < 8; j++) {
            byte[] dd = getBit5(data, data.length * 8 - j, 0);//length*8
            if ((getChar(dd[0]) == ';') && getChar(dd[1]) != 0) {
                pLen = getDataLen(dd);
                StringBuilder sb = new StringBuilder();
                for (int i = 1; i < pLen; i++) {
                    char c = getChar(dd[i]);
                    if (c > 0 && c != 0x3f) {
                        sb.append(c);
                    } else {
                        break;
                    }
                }
                if (result.length() < sb.length()) {
                    result = sb.toString();
                }
            }
        }
        // The single forward read from bit 0 is tried only when the backward scan gave four
        // characters or fewer. A match there replaces the earlier result even if it is shorter.
        if (result.length() <= 4) {
            byte[] dd2 = getBit5(data, 0, data.length * 8);
            if ((getChar(dd2[0]) == ';') && getChar(dd2[1]) != 0) {
                pLen = getDataLen(dd2);
                StringBuilder sb = new StringBuilder();
                for (int i = 1; i < pLen; i++) {
                    char c = getChar(dd2[i]);
                    if (c > 0 && c != 0x3f) {
                        sb.append(c);
                    } else {
                        break;
                    }
                }
                result = sb.toString();
            }
        }
        // Results shorter than four characters become null, so a result of exactly four characters
        // is still returned.
        if (result == null || result.length() < 4) {
            result = null;
        }
        return result;
    }

    private static String decodeIdByMagcardData(byte[] data) {
        // Decodes only the 88-byte block at offset 90, the same block that decode() stores in
        // tracks[1].
        if (data.length < 270) {
            return null;
        }
        byte[] trackB = Arrays.copyOfRange(data, 90, 90 + 88);
        return decodeIdByMagcardTrackBData(trackB);
    }

    /**
     * Splits the image into three 88-byte blocks at offsets 2, 90 and 178 and stores them in
     * reverse order: the block at 2 goes to tracks[2] and the one at 178 to tracks[0]. A track
     * that fails to decode stays null.
     */
    private static String[] decode(byte[] data) {
        String[] tracks = new String[3];
        if (data.length < 270) {
            return tracks;
        }
        byte[] trackA = Arrays.copyOfRange(data, 0 + 2, 0 + 90);
        byte[] trackB = Arrays.copyOfRange(data, 90, 90 + 88);
        byte[] trackC = Arrays.copyOfRange(data, 178, 178 + 88);

        tracks[2] = decodeIdByMagcardTrackBData(trackA);
        tracks[1] = decodeIdByMagcardTrackBData(trackB);
        tracks[0] = decodeIdByMagcardTrackBData(trackC);

        return tracks;
    }

    /**
     * Parses records made of one id byte (1 to 3, stored at index id-1), one length byte and that
     * many bytes of UTF-8 text. Parsing stops at end of stream (read gives -1), at an id outside
     * 1..3, or at a short value. Fields parsed so far are kept, and a repeated id overwrites the
     * earlier one. Example: 01 02 'a' 'b' 03 00 gives {"ab", null, ""}.
     */
    private String[] decodeFromTLV(byte[] pdata) {
        String[] result = new String[3];
        try {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(
                    pdata);
            boolean bf = true;
            while (bf) {
                int id = inputStream.read();
                int len = inputStream.read();
                id = id - 1;

                if ((id >= 0) && (id <= 2) && (len >= 0)) {
                    byte[] subData = new byte[len];
                    int tmpLen = inputStream.read(subData);
                    if (len == tmpLen) {
                        result[id] = new String(subData, "UTF8");
                    } else
                        break;
                } else {
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * 获取三磁道加密数据
     *
     * @param dstKey :需要加密的密钥索引
     * @return String[3]
     */
    @Override
    public String[] getEncrypt3TrackData(byte dstKey) {
        // Returns null when the service is unavailable, the remote call fails or the service
        // returns null. Otherwise it returns the three-element array from decodeFromTLV, with
        // absent tracks left null.
        String[] result = null;
        checkSelf();
        if (mIMagneticService != null) {
            try {
                byte[] resultBytes = mIMagneticService.readEncryptCard(dstKey);
                if (resultBytes != null) {
                    result = decodeFromTLV(resultBytes);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public byte[] readCardOrg() {
        return this.commReadCard(true);
    }

    /**
     * Reads the same id/length/value records as decodeFromTLV, but decodes text with the platform
     * default charset and does not compare the bytes read with len. A short final record therefore
     * keeps zero bytes where data was missing. It ends when read returns -1 or an id falls outside
     * 1..3.
     */
    static String[] decodeMagcardPos3(byte[] pdata) {
        String[] result = new String[3];
        int id = 0;
        int len = 0;
        byte[] subData = null;
        ByteArrayInputStream inputStream = new ByteArrayInputStream(pdata);
        boolean bf = true;
        while (bf) {
            try {
                id = inputStream.read();
                len = inputStream.read();
                id = id - 1;

                if ((id >= 0) && (id <= 2) && (len >= 0)) {
                    subData = new byte[len];
                    inputStream.read(subData);
                    result[id] = new String(subData);
                } else {
                    bf = false;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }


}
