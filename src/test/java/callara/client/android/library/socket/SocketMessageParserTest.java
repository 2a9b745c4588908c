/*
 * Tests SocketMessageParser's socket frames, as described in the class comment. One test checks
 * the bytes written for a message, and the other writes frames into one end of a loopback
 * connection and parses them from the other. Each test gets a fresh server, writer and reader from
 * the setup, which are closed afterwards.
 */
package callara.client.android.library.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import callara.client.android.library.socket.bean.SocketMessage;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The socket frame: [0xC0][flags][int32 id][int32 length][body], both ends through a loopback socket. */
@RunWith(RobolectricTestRunner.class)
public class SocketMessageParserTest {
    private ServerSocketChannel server;
    private SocketChannel writer;
    private SocketChannel reader;

    @Before
    public void connect() throws Exception {
        // Port 0 lets the system pick a free port; the blocking connect completes before accept,
        // so both ends are ready.
        server = ServerSocketChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        writer = SocketChannel.open(server.getLocalAddress());
        reader = server.accept();
    }

    @After
    public void close() throws Exception {
        writer.close();
        reader.close();
        server.close();
    }

    @Test
    public void headerCarriesIdLengthAndFlags() throws Exception {
        // The body is 16 ASCII characters, so 16 bytes: the length field reads 16, and exactly 16
        // bytes remain after the 10-byte header.
        byte[] bytes = SocketMessageParser.parserSocketMessageToBytes(message(81002, "{\"content\":\"hi\"}", false, false));
        ByteBuffer frame = ByteBuffer.wrap(bytes);
        assertEquals((byte) 0xC0, frame.get());
        assertEquals(0, frame.get());
        assertEquals(81002, frame.getInt());
        assertEquals(16, frame.getInt());
        assertEquals(16, frame.remaining());

        // A null body gives a header with nothing after it: 1 + 1 + 4 + 4 = 10 bytes.
        bytes = SocketMessageParser.parserSocketMessageToBytes(message(81004, null, false, false));
        assertEquals(10, bytes.length);
    }

    @Test
    public void framesGoThroughTheSocketPlainEncryptedAndGzipped() throws Exception {
        // Non-ASCII text, encryption alone, and encryption with gzip must each come back with the
        // same body and flags.
        roundTrip(message(82003, "{\"content\":\"你好\"}", false, false));
        roundTrip(message(82003, "{\"content\":\"secret\"}", true, false));
        roundTrip(message(82003, "{\"content\":\"packed\"}", true, true));
        SocketMessage empty = roundTrip(message(81004, null, false, false));
        // A null body comes back null, not empty, with length 0.
        assertNull(empty.getContentBody());
        assertEquals(0, empty.getContentLength());
    }

    private SocketMessage roundTrip(SocketMessage sent) throws Exception {
        writer.write(ByteBuffer.wrap(SocketMessageParser.parserSocketMessageToBytes(sent)));
        // The reader channel is blocking, so this returns only after one whole frame has arrived.
        SocketMessage got = SocketMessageParser.parserBytesToSocketMessage(reader);
        assertEquals(sent.getMessageID(), got.getMessageID());
        assertEquals(sent.getContentBody(), got.getContentBody());
        assertEquals(sent.isEncrypted(), got.isEncrypted());
        assertEquals(sent.isGzip(), got.isGzip());
        // Only checked as non-negative, since an encrypted or gzipped body's length differs from
        // the text's.
        assertTrue(got.getContentLength() >= 0);
        return got;
    }

    private static SocketMessage message(int id, String body, boolean encrypted, boolean gzip) {
        SocketMessage message = new SocketMessage();
        message.setMessageID(id);
        message.setEncrypted(encrypted);
        message.setGzip(gzip);
        message.setContentBody(body);
        return message;
    }
}
