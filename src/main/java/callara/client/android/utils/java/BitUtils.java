package callara.client.android.utils.java;

/**
 * 字节中的位操作，bit 0 为最低位
 */
public class BitUtils {

    private BitUtils() {
    }

    /**
     * 第 bit 位是否为 1
     */
    public static boolean checkBitValue(byte b, int bit) {
        // bit should be 0..7; a byte is sign-extended, so (byte) 0x80 reads true at bit 7.
        return ((b >> bit) & 1) == 1;
    }

    /**
     * 把第 bit 位设为 value（0 或 1），返回新的字节
     */
    public static byte setBitValue(byte b, int bit, byte value) {
        // Only 0 clears the bit; any other value sets it.
        if (value == 0) {
            return (byte) (b & ~(1 << bit));
        }
        return (byte) (b | (1 << bit));
    }
}
