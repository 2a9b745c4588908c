package callara.client.android.standin;

import com.google.gson.JsonObject;

import callara.client.android.library.http.bean.GetUploadTokenBean;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the upload side (tests and the start class): /upload/getToken, Qiniu's form upload (POST / with the
 * fields token, key, file, answered {"key","hash"} with an X-Reqid header as Qiniu does), the
 * uploaded files at the URL the token gave (/files/key, thumbnail suffixes like _s100 give the
 * same file), and /static/ for the catalogue's pictures, pages and app packages (a plain coloured square,
 * a page naming itself, a few bytes).
 */
public class UploadApi {

    private static final Charset BYTES = Charset.forName("ISO-8859-1");
    private static final Pattern THUMBNAIL = Pattern.compile("_s{1,2}\\d+$");
    private static final Pattern PART_NAME = Pattern.compile("name=\"?([^\";\\r\\n]+)");

    private UploadApi() {
    }

    static void register(ApiServer server) {
        final State state = server.state;

        server.on("/upload/getToken", call -> {
            int type = call.getInt("type");
            String key = (type == 2 ? "voice/" : type == 3 ? "video/" : "image/")
                    + UUID.randomUUID().toString().replace("-", "") + (type == 2 ? ".mp3" : type == 3 ? ".mp4" : ".jpg");
            JsonObject policy = new JsonObject();
            policy.addProperty("scope", "petstar:" + key);
            policy.addProperty("deadline", System.currentTimeMillis() / 1000 + 3600);
            GetUploadTokenBean bean = new GetUploadTokenBean();
            bean.token = "standin:" + UUID.randomUUID().toString().replace("-", "") + ":"
                    + base64(policy.toString().getBytes(Charset.forName("UTF-8")));
            bean.fileId = key;
            bean.url = server.base + "/files/" + key;
            state.uploadTokens.put(bean.token, key);
            return bean;
        });

        server.onRaw("/", request -> {
            Map<String, byte[]> form = parseForm(request);
            String token = form.containsKey("token") ? new String(form.get("token"), "UTF-8") : null;
            String key = form.containsKey("key") ? new String(form.get("key"), "UTF-8") : null;
            byte[] file = form.get("file");
            JsonObject answer = new JsonObject();
            int status = 200;
            synchronized (state) {
                String allowed = token == null ? null : state.uploadTokens.get(token);
                if (allowed == null || !allowed.equals(key)) {
                    status = 401;
                    answer.addProperty("error", "bad token");
                } else if (file == null) {
                    status = 400;
                    answer.addProperty("error", "file is missing");
                } else {
                    state.files.put(key, file);
                    answer.addProperty("key", key);
                    answer.addProperty("hash", etag(file));
                }
            }
            ApiServer.Response response = new ApiServer.Response(status, "application/json", answer.toString().getBytes("UTF-8"));
            response.headers.put("X-Reqid", UUID.randomUUID().toString().replace("-", ""));
            return response;
        });

        server.onRaw("/files/", request -> {
            String key = THUMBNAIL.matcher(request.path.substring("/files/".length())).replaceFirst("");
            byte[] file;
            synchronized (state) {
                file = state.files.get(key);
            }
            return file == null ? new ApiServer.Response(404, "text/plain", "no such file".getBytes())
                    : new ApiServer.Response(200, contentType(key), file);
        });

        server.onRaw("/static/", request -> {
            String name = THUMBNAIL.matcher(request.path.substring("/static/".length())).replaceFirst("");
            if (name.endsWith(".png")) {
                BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
                int rgb = Color.HSBtoRGB((name.hashCode() & 0xFFFF) / 65536f, 0.45f, 0.85f);
                for (int x = 0; x < 64; x++) {
                    for (int y = 0; y < 64; y++) {
                        image.setRGB(x, y, rgb);
                    }
                }
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                return new ApiServer.Response(200, "image/png", png.toByteArray());
            } else if (name.endsWith(".apk")) {
                return new ApiServer.Response(200, "application/vnd.android.package-archive", ("stand-in package " + name).getBytes("UTF-8"));
            } else if (name.endsWith(".html")) {
                return new ApiServer.Response(200, "text/html; charset=UTF-8",
                        ("<html><body><h1>" + name + "</h1></body></html>").getBytes("UTF-8"));
            }
            return new ApiServer.Response(404, "text/plain", "not found".getBytes());
        });
    }

    /** The fields of a multipart/form-data body. */
    static Map<String, byte[]> parseForm(ApiServer.Request request) {
        Map<String, byte[]> form = new HashMap<String, byte[]>();
        String contentType = request.headers.get("content-type");
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            return form;
        }
        String boundary = "--" + contentType.substring(at + "boundary=".length()).replace("\"", "").trim();
        String body = new String(request.body, BYTES);
        for (String part : body.split(Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            Matcher name = PART_NAME.matcher(part.substring(0, headerEnd));
            if (name.find()) {
                String value = part.substring(headerEnd + 4);
                if (value.endsWith("\r\n")) {
                    value = value.substring(0, value.length() - 2);
                }
                form.put(name.group(1), value.getBytes(BYTES));
            }
        }
        return form;
    }

    /** Qiniu's hash of a file up to 4 MB: url-safe Base64 of 0x16 + SHA-1. */
    static String etag(byte[] data) {
        try {
            byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(data);
            byte[] hash = new byte[21];
            hash[0] = 0x16;
            System.arraycopy(sha1, 0, hash, 1, 20);
            return base64(hash);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String base64(byte[] data) {
        return java.util.Base64.getUrlEncoder().encodeToString(data);
    }

    static String contentType(String key) {
        return key.endsWith(".jpg") ? "image/jpeg" : key.endsWith(".png") ? "image/png"
                : key.endsWith(".mp3") ? "audio/mpeg" : key.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
    }
}
