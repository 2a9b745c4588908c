/*
 * Converts between protobuf messages and a framed binary body made of two header bytes, a
 * four-byte length encoded by Helper, and then the payload. toBody() encrypts the serialised
 * message with AESHelper and frames it. fromBody() checks the header, reads exactly the stated
 * length, then unzips and decrypts as flag bits in the second header byte ask. Responses always
 * parse as FYPB.FY_CLIENT, whatever type the caller declares.
 */
package callara.client.android.library.http;

import com.google.protobuf.AbstractMessageLite;

import callara.client.android.library.http.gpb.FYPB;
import callara.client.android.utils.AESHelper;
import callara.client.android.utils.Helper;
import callara.client.android.utils.LogUtils;
import callara.client.android.utils.ZipUtils;
import callara.client.android.utils.java.BitUtils;
import callara.client.android.utils.retrofit.converter.ConversionException;
import callara.client.android.utils.retrofit.converter.Converter;
import callara.client.android.utils.retrofit.mime.TypedByteArray;
import callara.client.android.utils.retrofit.mime.TypedInput;
import callara.client.android.utils.retrofit.mime.TypedOutput;

import java.io.EOFException;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BoundedInputStream;

public class ProtoConverter implements Converter {
    private static final String MIME_TYPE = "application/x-protobuf";

    @Override
    public Object fromBody(TypedInput body, Type type) throws ConversionException {
        // Rejects parameterised types before reading; apart from this check, the class is not
        // used.
        if (!(type instanceof Class)) {
            throw new IllegalArgumentException("Expected a raw Class<?> but was " + type);
        }
        try {
            byte[] packageHeader = new byte[2];
            body.in().read(packageHeader);

            // The first byte must pass checkBitValue for bits 7 and 6 and fail it for bits 5 to 0,
            // which is the pattern toBody() writes.
            if (!BitUtils.checkBitValue(packageHeader[0], 7) 
                    || !BitUtils.checkBitValue(packageHeader[0], 6) 
                    || BitUtils.checkBitValue(packageHeader[0], 5) 
                    || BitUtils.checkBitValue(packageHeader[0], 4) 
                    || BitUtils.checkBitValue(packageHeader[0], 3) 
                    || BitUtils.checkBitValue(packageHeader[0], 2) 
                    || BitUtils.checkBitValue(packageHeader[0], 1) 
                    || BitUtils.checkBitValue(packageHeader[0], 0)) {
                throw new Exception();
            }

            byte[] contentLengthBytes = new byte[4];
            body.in().read(contentLengthBytes);
            int contentLength = Helper.bytes2Int(contentLengthBytes);
            // Negative lengths abort; zero is allowed and gives an empty payload.
            if (contentLength < 0) {
                throw new Exception();
            }
            // The bounded stream never reads past contentLength, and a body that ends early gives
            // a shorter array, so a stated length of 40 with only 25 bytes left fails here.
            byte[] contentBuffer = IOUtils.toByteArray(new BoundedInputStream(body.in(), contentLength));
            if (contentBuffer.length != contentLength) {
                throw new EOFException();
            }

            // Bit 7 asks for decryption and bit 6 for gunzip; the other bits of this byte are not
            // checked.
            boolean isEncrypt = BitUtils.checkBitValue(packageHeader[1], 7);
            boolean isGzip = BitUtils.checkBitValue(packageHeader[1], 6);

            // Unzip runs before decrypt, so a payload flagged with both must be gzip wrapped
            // around ciphertext.
            if (isGzip) {
                contentBuffer = ZipUtils.unGZip(contentBuffer);
            }
            if (isEncrypt) {
                contentBuffer = AESHelper.decrypt(contentBuffer, "PLACEHOLDER_KEY_".getBytes());
            }
            //应答一级类
            FYPB.FY_CLIENT result = FYPB.FY_CLIENT.parseFrom(contentBuffer);
            
            LogUtils.d("ProtoBuff", result.toString());

            return result;
        }catch (Exception ex) {
            // Each failure, including the bare exceptions thrown by the checks above, reaches the
            // caller as a ConversionException.
            throw new ConversionException(ex);
        }
    }

    @Override
    public TypedOutput toBody(Object object) {
        if (!(object instanceof AbstractMessageLite)) {
            // A null argument gets a readable message here rather than failing later with a
            // NullPointerException.
            throw new IllegalArgumentException("Expected a protobuf message but was " + (object != null ? object.getClass().getName() : "null"));
        }
        
        LogUtils.d("ProtoBuff", object.toString());
         
        byte[] packageHeader = new byte[2];
        packageHeader[0] = BitUtils.setBitValue(packageHeader[0], 7, (byte) 1);
        packageHeader[0] = BitUtils.setBitValue(packageHeader[0], 6, (byte) 1);
        packageHeader[0] = BitUtils.setBitValue(packageHeader[0], 5, (byte) 0);
        packageHeader[0] = BitUtils.setBitValue(packageHeader[0], 4, (byte) 0);
        packageHeader[0] = BitUtils.setBitValue(packageHeader[0], 3, (byte) 0);
        packageHeader[0] = BitUtils.setBitValue(packageHeader[0], 2, (byte) 0);
        packageHeader[0] = BitUtils.setBitValue(packageHeader[0], 1, (byte) 0);
        packageHeader[0] = BitUtils.setBitValue(packageHeader[0], 0, (byte) 0);

        // Only the encryption flag is set; outgoing payloads are never gzipped, and bits 5 to 0
        // keep the array's initial zero.
        packageHeader[1] = BitUtils.setBitValue(packageHeader[1], 7, (byte) 1);
        packageHeader[1] = BitUtils.setBitValue(packageHeader[1], 6, (byte) 0);

        try {
            ByteBuffer contentBuffer = null;
            
            byte[] tempBuffer = ((AbstractMessageLite) object).toByteArray();
            if (tempBuffer != null) {
                // Uses the same key literal that fromBody() decrypts with, and the length field
                // counts encrypted bytes, so 32 of them make a 38-byte body.
                tempBuffer = AESHelper.encrypt(tempBuffer, "PLACEHOLDER_KEY_".getBytes());
                contentBuffer = ByteBuffer.allocate(6 + tempBuffer.length);
            } else {
                contentBuffer = ByteBuffer.allocate(6);
            }
            
            contentBuffer.put(packageHeader);
            if (tempBuffer != null) {
                contentBuffer.put(Helper.int2Bytes(tempBuffer.length));
                contentBuffer.put(tempBuffer);
            } else {
                contentBuffer.put(Helper.int2Bytes(0));
            }
            return new TypedByteArray(MIME_TYPE, contentBuffer.array());

        } catch (Exception e) {
            // Failures here surface as IllegalArgumentException, not as ConversionException.
            throw new IllegalArgumentException(e);
        }
    }
}
