/*
 * Accepts connections on a daemon pool, reads one HTTP request from each (Content-Length or
 * chunked body, with an interim 100 Continue when asked), answers it and closes the socket. A POST
 * to a path registered with on() is unframed, parsed as FY_CLIENT and handled inside a lock on
 * state, so this server's on() handlers never run at once. The result, or the ApiError, goes into
 * the response slot matching the request slot and is framed with AES only, without gzip. Other
 * paths go to the first matching onRaw entry in registration order. No match gives 404, and an
 * exception escaping answer() gives 500 with its text. While down is set, the socket is closed
 * before anything is read.
 */
package callara.client.android.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.protobuf.ByteString;

import callara.client.android.library.http.gpb.FYPB;
import callara.client.android.utils.AESHelper;
import callara.client.android.utils.ZipUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for the app's HTTP API server (tests and the start class; SERVER.md §1-2), on 127.0.0.1 at an ephemeral
 * port. The core: decodes the client's frame ([0xC0][flags][int32 length][AES(FY_CLIENT)], see
 * ProtoConverter), finds the handler registered for the path, gives it the JSON param and the
 * session's user, and answers in the slot matching the request with err_code 200 and the handler's
 * result as JSON, or the ApiError's code. Modules (AccountApi, UserApi, ...) register their paths
 * with on(); plain HTTP endpoints (uploads, files, Weibo) with onRaw(). The HTTP/1.1 transport is
 * its own (one request per connection): Qiniu's SDK wants the header name "X-Reqid" in exactly
 * that case, which the JDK's server does not keep.
 */
public class ApiServer {

    private static final byte[] KEY = "PLACEHOLDER_KEY_".getBytes();

    /** One API path: returns the result bean (null = "{}") or throws ApiError. */
    public interface Handler {
        Object handle(Call call) throws ApiError;
    }

    /** A plain HTTP request; header names in lower case. */
    public static class Request {
        public String method;
        public String path;
        public String query;
        public final Map<String, String> headers = new HashMap<String, String>();
        public byte[] body;
    }

    /** A plain HTTP answer; headers are written as given. */
    public static class Response {
        public final int status;
        public final String contentType;
        public final byte[] body;
        public final Map<String, String> headers = new LinkedHashMap<String, String>();

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    /** A plain HTTP endpoint. */
    public interface RawHandler {
        Response handle(Request request) throws IOException;
    }

    /** One request: the decoded envelope, its JSON param and the session. */
    public static class Call {
        public final String path;
        public final FYPB.FY_CLIENT request;
        public final FYPB.CLIENT_INFO clientInfo;
        public final JsonObject param;
        public final State state;
        /** Set by login / sign-up: sent as common_result.new_session_id. */
        public String newSessionId;

        Call(String path, FYPB.FY_CLIENT request, State state) {
            this.path = path;
            this.request = request;
            this.state = state;
            ByteString param = ByteString.EMPTY;
            if (request.hasLoginReq()) {
                clientInfo = request.getLoginReq().getClientInfo();
                param = request.getLoginReq().getParam();
            } else if (request.hasRegistrReq()) {
                clientInfo = request.getRegistrReq().getClientInfo();
                param = request.getRegistrReq().getParam();
            } else if (request.hasGetSmsReq()) {
                clientInfo = request.getGetSmsReq().getClientInfo();
            } else if (request.hasCheckSmsReq()) {
                clientInfo = request.getCheckSmsReq().getClientInfo();
            } else {
                clientInfo = request.getCommonReq().getClientInfo();
                param = request.getCommonReq().getParam();
            }
            JsonElement json = param.isEmpty() ? null : new JsonParser().parse(param.toStringUtf8());
            this.param = json != null && json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
        }

        /** The user of client_info.session_id; error 100 when there is none (session expired). */
        public State.User user() throws ApiError {
            State.User user = state.sessionUser(clientInfo.getSessionId());
            if (user == null) {
                throw new ApiError(ApiError.SESSION_EXPIRED, "登录已过期");
            }
            state.touch(user);
            return user;
        }

        public boolean has(String key) {
            return param.has(key) && !param.get(key).isJsonNull();
        }

        public String string(String key) {
            return has(key) ? param.get(key).getAsString() : null;
        }

        public long getLong(String key) {
            return has(key) ? param.get(key).getAsLong() : 0;
        }

        public int getInt(String key) {
            return has(key) ? param.get(key).getAsInt() : 0;
        }

        public double getDouble(String key) {
            return has(key) ? param.get(key).getAsDouble() : 0;
        }

        /** pageSize, at least 1. */
        public int pageSize() {
            return Math.max(getInt("pageSize"), 1);
        }
    }

    public final State state;
    public final String base;
    /** While true every connection is dropped unanswered, as by a server that is down (tests of network errors). */
    public volatile boolean down;
    private final ServerSocket serverSocket;
    private final ExecutorService threads = daemonThreads("stand-in-api");
    private final Map<String, Handler> handlers = new HashMap<String, Handler>();
    private final Map<String, RawHandler> rawHandlers = new LinkedHashMap<String, RawHandler>();

    ApiServer() throws IOException {
        serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        base = "http://127.0.0.1:" + serverSocket.getLocalPort();
        state = new State(base);
    }

    static ExecutorService daemonThreads(final String name) {
        return Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, name);
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    void start() {
        threads.execute(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        final Socket socket = serverSocket.accept();
                        threads.execute(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        });
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
    }

    public void on(String path, Handler handler) {
        handlers.put(path, handler);
    }

    /** path is matched exactly, or as a prefix when it ends with "/" (except "/" itself). */
    public void onRaw(String path, RawHandler handler) {
        rawHandlers.put(path, handler);
    }

    private void serve(Socket socket) {
        try {
            if (down) {
                return;
            }
            InputStream in = new BufferedInputStream(socket.getInputStream());
            Request request = read(in, socket.getOutputStream());
            if (request != null) {
                write(socket.getOutputStream(), answer(request));
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private Response answer(Request request) {
        try {
            Handler handler = handlers.get(request.path);
            if (handler != null && "POST".equals(request.method)) {
                FYPB.FY_CLIENT fyClient = FYPB.FY_CLIENT.parseFrom(unframe(request.body));
                return new Response(200, "application/x-protobuf", frame(call(handler, request.path, fyClient).toByteArray()));
            }
            for (Map.Entry<String, RawHandler> raw : rawHandlers.entrySet()) {
                String prefix = raw.getKey();
                // A prefix "/upload/" matches "/upload/" and "/upload/a.jpg" but not "/upload";
                // "/" matches only "/" itself, so it cannot take every path.
                if (request.path.equals(prefix) || prefix.length() > 1 && prefix.endsWith("/") && request.path.startsWith(prefix)) {
                    return raw.getValue().handle(request);
                }
            }
            return new Response(404, "text/plain", "not found".getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            return new Response(500, "text/plain", String.valueOf(e).getBytes());
        }
    }

    /** One request: request line, headers, body by Content-Length or chunked. */
    private static Request read(InputStream in, OutputStream out) throws IOException {
        String line = line(in);
        if (line == null || line.isEmpty()) {
            return null;
        }
        String[] parts = line.split(" ");
        Request request = new Request();
        request.method = parts[0];
        String target = parts.length > 1 ? parts[1] : "/";
        int at = target.indexOf('?');
        request.path = at < 0 ? target : target.substring(0, at);
        request.query = at < 0 ? null : target.substring(at + 1);
        for (String header = line(in); header != null && !header.isEmpty(); header = line(in)) {
            int colon = header.indexOf(':');
            if (colon > 0) {
                request.headers.put(header.substring(0, colon).trim().toLowerCase(Locale.US), header.substring(colon + 1).trim());
            }
        }
        if ("100-continue".equalsIgnoreCase(request.headers.get("expect"))) {
            out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes("UTF-8"));
            out.flush();
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(request.headers.get("transfer-encoding"))) {
            for (int size = Integer.parseInt(line(in).split(";")[0].trim(), 16); size > 0;
                    size = Integer.parseInt(line(in).split(";")[0].trim(), 16)) {
                copy(in, body, size);
                line(in);
            }
        } else if (request.headers.containsKey("content-length")) {
            copy(in, body, Integer.parseInt(request.headers.get("content-length")));
        }
        request.body = body.toByteArray();
        return request;
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                return line.length() == 0 ? null : line.toString();
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private static void copy(InputStream in, ByteArrayOutputStream out, int size) throws IOException {
        byte[] buffer = new byte[8192];
        while (size > 0) {
            int read = in.read(buffer, 0, Math.min(buffer.length, size));
            if (read < 0) {
                throw new IOException("body cut short");
            }
            out.write(buffer, 0, read);
            size -= read;
        }
    }

    private static void write(OutputStream out, Response response) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(response.status)
                .append(response.status < 300 ? " OK" : response.status == 404 ? " Not Found" : " Error").append("\r\n");
        head.append("Content-Type: ").append(response.contentType).append("\r\n");
        head.append("Content-Length: ").append(response.body.length).append("\r\n");
        for (Map.Entry<String, String> header : response.headers.entrySet()) {
            head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes("UTF-8"));
        out.write(response.body);
        out.flush();
    }

    private FYPB.FY_CLIENT call(Handler handler, String path, FYPB.FY_CLIENT request) {
        Call call = new Call(path, request, state);
        FYPB.COMMON_RESULT.Builder result = FYPB.COMMON_RESULT.newBuilder().setErrCode(200).setErrMsg("");
        ByteString json = ByteString.copyFromUtf8("{}");
        try {
            Object out;
            synchronized (state) {
                out = handler.handle(call);
            }
            if (out != null) {
                json = ByteString.copyFromUtf8(state.gson.toJson(out));
            }
            if (call.newSessionId != null) {
                result.setNewSessionId(call.newSessionId);
            }
        } catch (ApiError e) {
            result.setErrCode(e.code).setErrMsg(e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            result.setErrCode(ApiError.SERVER_ERROR).setErrMsg(String.valueOf(e));
        }
        FYPB.FY_CLIENT.Builder answer = FYPB.FY_CLIENT.newBuilder();
        if (request.hasLoginReq()) {
            answer.setLoginResp(FYPB.LOGIN_RESP.newBuilder().setCommonResult(result).setResult(json));
        } else if (request.hasRegistrReq()) {
            answer.setRegistrResp(FYPB.REGISTR_RESP.newBuilder().setCommonResult(result).setResult(json));
        } else if (request.hasGetSmsReq()) {
            answer.setGetSmsResp(FYPB.GET_SMS_RESP.newBuilder().setCommonResult(result));
        } else if (request.hasCheckSmsReq()) {
            answer.setCheckSmsResp(FYPB.CHECK_SMS_RESP.newBuilder().setCommonResult(result));
        } else {
            answer.setCommonResp(FYPB.COMMON_RESP.newBuilder().setCommonResult(result).setResult(json));
        }
        return answer.build();
    }

    /** The payload of a client frame: gzip undone first, then AES, as the client's reader does. */
    static byte[] unframe(byte[] frame) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(frame);
        if ((buffer.get() & 0xFF) != 0xC0) {
            throw new IOException("bad frame header");
        }
        int flags = buffer.get() & 0xFF;
        byte[] payload = new byte[buffer.getInt()];
        buffer.get(payload);
        if ((flags & 0x40) != 0) {
            payload = ZipUtils.unGZip(payload);
        }
        if ((flags & 0x80) != 0) {
            payload = AESHelper.decrypt(payload, KEY);
        }
        return payload;
    }

    /** [0xC0][0x80 encrypted][length][AES(payload)]. */
    static byte[] frame(byte[] payload) {
        byte[] body = AESHelper.encrypt(payload, KEY);
        return ByteBuffer.allocate(6 + body.length).put((byte) 0xC0).put((byte) 0x80).putInt(body.length).put(body).array();
    }
}
