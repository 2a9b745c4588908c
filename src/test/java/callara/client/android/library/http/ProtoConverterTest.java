/*
 * Tests ProtoConverter's framing of protobuf requests and answers, as the class comment gives it.
 * toBody is checked by taking its frame apart and decrypting the payload with the same key.
 * fromBody gets hand-built frames: plain, encrypted, and gzipped over encrypted, plus bad ones
 * that must raise ConversionException. frame() and input() build those bodies, and read() flattens
 * one back into bytes.
 */
package callara.client.android.library.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import callara.client.android.library.http.gpb.FYPB;
import callara.client.android.utils.AESHelper;
import callara.client.android.utils.ZipUtils;
import callara.client.android.utils.retrofit.converter.ConversionException;
import callara.client.android.utils.retrofit.mime.TypedInput;
import com.google.protobuf.ByteString;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The request/answer frame: [0xC0][flags][int32 BE length][payload], flags 0x80 encrypted, 0x40 gzip. */
@RunWith(RobolectricTestRunner.class)
public class ProtoConverterTest {
    /**
     * Must equal the key the converter uses, or the payloads decrypted and encrypted here would
     * not match its frames.
     */
    private static final byte[] KEY = "PLACEHOLDER_KEY_".getBytes();

    private final ProtoConverter converter = new ProtoConverter();
    /**
     * One message with error code 200 and a JSON result, used by every test so round trips can be
     * compared with equals.
     */
    private final FYPB.FY_CLIENT message = FYPB.FY_CLIENT.newBuilder().setCommonResp(FYPB.COMMON_RESP.newBuilder()
            .setCommonResult(FYPB.COMMON_RESULT.newBuilder().setErrCode(200))
            .setResult(ByteString.copyFromUtf8("{\"uid\":20001}"))).build();

    @Test
    public void requestIsEncryptedWithItsLengthInTheHeader() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        converter.toBody(message).writeTo(out);
        ByteBuffer frame = ByteBuffer.wrap(out.toByteArray());

        assertEquals((byte) 0xC0, frame.get());
        // Requests are flagged encrypted only (0x80), never gzipped.
        assertEquals((byte) 0x80, frame.get());
        // ByteBuffer reads big-endian by default, matching the header's length field.
        byte[] payload = new byte[frame.getInt()];
        frame.get(payload);
        // Nothing may follow the payload: the header length is exactly the payload size.
        assertEquals(0, frame.remaining());
        assertEquals(message, FYPB.FY_CLIENT.parseFrom(AESHelper.decrypt(payload, KEY)));
    }

    @Test
    public void answerIsReadPlainEncryptedAndGzipped() throws Exception {
        byte[] raw = message.toByteArray();
        assertEquals(message, converter.fromBody(frame(0xC0, 0x00, raw), FYPB.FY_CLIENT.class));
        assertEquals(message, converter.fromBody(frame(0xC0, 0x80, AESHelper.encrypt(raw, KEY)), FYPB.FY_CLIENT.class));
        // Flags 0xC0 mean encrypted and gzipped; the payload is gzip over the ciphertext, so the
        // converter must unzip first and then decrypt.
        assertEquals(message, converter.fromBody(frame(0xC0, 0xC0, ZipUtils.gZip(AESHelper.encrypt(raw, KEY))), FYPB.FY_CLIENT.class));
    }

    @Test
    public void badHeaderOrShortPayloadIsRefused() throws Exception {
        byte[] raw = message.toByteArray();
        // The first byte must be exactly 0xC0: both 0xC1 and 0x40 are refused.
        assertRefused(frame(0xC1, 0x00, raw));
        assertRefused(frame(0x40, 0x00, raw));
        byte[] whole = read(frame(0xC0, 0x00, raw));
        // Cutting the last 3 bytes leaves a header that announces 3 more payload bytes than
        // arrive.
        byte[] cut = new byte[whole.length - 3];
        System.arraycopy(whole, 0, cut, 0, cut.length);
        assertRefused(input(cut));
    }

    private void assertRefused(TypedInput body) {
        try {
            converter.fromBody(body, FYPB.FY_CLIENT.class);
            fail("accepted a bad frame");
        } catch (ConversionException expected) {
        }
    }

    /**
     * 6 header bytes: marker 1, flags 1, length 4, then the payload.
     */
    private static TypedInput frame(int first, int flags, byte[] payload) {
        ByteBuffer frame = ByteBuffer.allocate(6 + payload.length);
        frame.put((byte) first).put((byte) flags).putInt(payload.length).put(payload);
        return input(frame.array());
    }

    private static TypedInput input(byte[] bytes) {
        // The stream is made once, so every in() call returns the same partly read stream; read()
        // relies on this to continue where it left off.
        final InputStream in = new ByteArrayInputStream(bytes);
        return new TypedInput() {
            @Override
            public InputStream in() {
                return in;
            }
        };
    }

    private static byte[] read(TypedInput input) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        // Ends when read returns -1 at the end of the stream.
        for (int n; (n = input.in().read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
