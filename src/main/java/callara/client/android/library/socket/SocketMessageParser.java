/*
 * Converts between SocketMessage objects and the binary frame used on the socket: 2 flag bytes, a
 * 4-byte message ID, a 4-byte body length, then the body. Encoding encrypts the body with
 * AESHelper and then gzips it, each only if the message asks, and records each step in a bit of
 * the second flag byte. Decoding reads those bits and undoes the steps in reverse order. Decoding
 * reads one frame per call straight from a SocketChannel, and both directions wrap any failure in
 * ClientException.
 */
package callara.client.android.library.socket;

import android.text.TextUtils;

import callara.client.android.library.socket.bean.SocketMessage;
import callara.client.android.utils.AESHelper;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.Helper;
import callara.client.android.utils.ZipUtils;
import callara.client.android.utils.java.BitUtils;

import java.io.EOFException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * 解析 bean 通信协议
 *     | 2byte表格标示符 | 4byte  数据ID |  4byte 数据长度  |   nbyte  数据内容      |
 *
 */
public class SocketMessageParser {

    /**
     * Holds static helpers only, so no instances are made.
     */
    private SocketMessageParser() {
    }

    /**
     * Returns 10 + n bytes for an n-byte body, or 10 bytes for a null or empty body. For example,
     * a 5-byte body gives 15 bytes: the ID at offsets 2 to 5, the length at 6 to 9, and the body
     * from offset 10.
     */
    public static byte[] parserSocketMessageToBytes(SocketMessage message) throws ClientException {
        try {
            byte[] byteData = null;
            //标标识符的2byte
            byte[] f_2byte_status = new byte[2];
            // First flag byte: bits 7 and 6 set, bits 5 to 0 cleared. The reader below never
            // inspects this byte.
            f_2byte_status[0] = BitUtils.setBitValue(f_2byte_status[0], 7, (byte) 1);
            f_2byte_status[0] = BitUtils.setBitValue(f_2byte_status[0], 6, (byte) 1);
            f_2byte_status[0] = BitUtils.setBitValue(f_2byte_status[0], 5, (byte) 0);
            f_2byte_status[0] = BitUtils.setBitValue(f_2byte_status[0], 4, (byte) 0);
            f_2byte_status[0] = BitUtils.setBitValue(f_2byte_status[0], 3, (byte) 0);
            f_2byte_status[0] = BitUtils.setBitValue(f_2byte_status[0], 2, (byte) 0);
            f_2byte_status[0] = BitUtils.setBitValue(f_2byte_status[0], 1, (byte) 0);
            f_2byte_status[0] = BitUtils.setBitValue(f_2byte_status[0], 0, (byte) 0);

            // A null or empty body yields a header-only frame with length 0 and both flag bits
            // cleared, whatever isEncrypted and isGzip return.
            if (!TextUtils.isEmpty(message.getContentBody())) {
                //data数据
                byte[] data = message.getContentBody().getBytes();
                // Encryption runs before gzip, so the length field counts the compressed bytes;
                // the reader reverses this order.
                if (message.isEncrypted()) {
                    f_2byte_status[1] = BitUtils.setBitValue(f_2byte_status[1], 7, (byte) 1);
                    data = AESHelper.encrypt(data, "AES_KEY_16_BYTES".getBytes());
                }
                if (message.isGzip()) {
                    f_2byte_status[1] = BitUtils.setBitValue(f_2byte_status[1], 6, (byte) 1);
                    data = ZipUtils.gZip(data);
                }
                byteData = new byte[10 + data.length];
                //copy标示符
                System.arraycopy(f_2byte_status, 0, byteData, 0, 2);
                //copy 数据ID
                byte[] one = Helper.int2Bytes(message.getMessageID());
                System.arraycopy(one, 0, byteData, 2, 4);
                //copy 数据长度
                one = Helper.int2Bytes(data.length);
                System.arraycopy(one, 0, byteData, 6, 4);
                //copy 数据
                System.arraycopy(data, 0, byteData, 10, data.length);
            } else {
                byteData = new byte[10];
                //copy标示符
                System.arraycopy(f_2byte_status, 0, byteData, 0, 2);
                //copy 数据ID
                byte[] one = Helper.int2Bytes(message.getMessageID());
                System.arraycopy(one, 0, byteData, 2, 4);
                //copy 数据长度
                one = Helper.int2Bytes(0);
                System.arraycopy(one, 0, byteData, 6, 4);
            }
            return byteData;
        } catch (Exception e) {
            e.printStackTrace();
            throw new ClientException(e);
        }
    }

    /**
     * Reads exactly one frame. Each field is read in a loop because a channel read may return
     * fewer bytes than asked for. End of stream at any point throws EOFException, which is wrapped
     * in ClientException.
     */
    public static SocketMessage parserBytesToSocketMessage(SocketChannel socketChannel) throws ClientException {
        try {
            SocketMessage pushMessage = new SocketMessage();
            ByteBuffer mReadHeadLengthbuff = ByteBuffer.allocate(4);

            ByteBuffer mReadHeadTableStatusbuff = ByteBuffer.allocate(2);

            //读取两个byte 表格标示符的2byte
            int length = 2;
            while (length > 0) {
                int readLength = socketChannel.read(mReadHeadTableStatusbuff);
                if (readLength < 0) {
                    throw new EOFException();
                }
                length -= readLength;
            }

            ((Buffer) mReadHeadTableStatusbuff).flip();
            byte[] tableStatus = mReadHeadTableStatusbuff.array();
            // Only bits 7 and 6 of the second flag byte are read, as the encrypted and gzip flags.
            pushMessage.setEncrypted(BitUtils.checkBitValue(tableStatus[1], 7));
            pushMessage.setGzip(BitUtils.checkBitValue(tableStatus[1], 6));

            // The same 4-byte buffer holds first the ID and then the length, so it is cleared
            // after each use to be filled from the start again.
            length = 4;
            while (length > 0) {
                int readLength = socketChannel.read(mReadHeadLengthbuff);
                if (readLength < 0) {
                    throw new EOFException();
                }
                length -= readLength;
            }

            ((Buffer) mReadHeadLengthbuff).flip();

            // array returns the whole backing array, which here holds exactly the 4 bytes just
            // read.
            pushMessage.setMessageID(Helper.bytes2Int(mReadHeadLengthbuff.array()));
            ((Buffer) mReadHeadLengthbuff).clear();

            length = 4;
            while (length > 0) {
                int readLength = socketChannel.read(mReadHeadLengthbuff);
                if (readLength < 0) {
                    throw new EOFException();
                }
                length -= readLength;
            }

            ((Buffer) mReadHeadLengthbuff).flip();
            pushMessage.setContentLength(Helper.bytes2Int(mReadHeadLengthbuff.array()));
            ((Buffer) mReadHeadLengthbuff).clear();

            // A length of 0 or less leaves contentBody unset.
            if (pushMessage.getContentLength() > 0) {
                ByteBuffer body = ByteBuffer.allocate(pushMessage.getContentLength());
                length = pushMessage.getContentLength();
                while (length > 0) {
                    int readLength = socketChannel.read(body);
                    if (readLength < 0) {
                        throw new EOFException();
                    }
                    length -= readLength;
                }
                ((Buffer) body).flip();
                byte[] encryMessageContentBuffer = body.array();
                // Undoes the encoding in reverse: gunzip first, then decrypt, then decode the
                // bytes as UTF-8.
                if (pushMessage.isGzip()) {
                    encryMessageContentBuffer = ZipUtils.unGZip(encryMessageContentBuffer);
                }

                if (pushMessage.isEncrypted()) {
                    encryMessageContentBuffer = AESHelper.decrypt(encryMessageContentBuffer, "AES_KEY_16_BYTES".getBytes());
                }
                String contentBody = new String(encryMessageContentBuffer, "UTF-8");
                pushMessage.setContentBody(contentBody);
            }
            return pushMessage;
        } catch (Exception e) {
            e.printStackTrace();
            throw new ClientException(e);
        }
    }
}
