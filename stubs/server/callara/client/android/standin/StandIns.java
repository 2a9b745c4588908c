package callara.client.android.standin;

import callara.client.android.library.http.HttpProtocolFactory;

import java.io.IOException;

/**
 * Starts the stand-in API and message servers (tests and the start class) once per class loader
 * and points the client at them: HttpProtocolFactory.HOST_STAND_IN = the API server, which also
 * names itself and the message server in the login answer (urls.business / urls.session). One
 * instance serves the whole run, so the client's per-interface adapter cache stays right.
 */
public class StandIns {

    private static StandIns sInstance;

    public final ApiServer api;
    public final MessageServer messages;
    public final State state;

    private StandIns() throws IOException {
        api = new ApiServer();
        state = api.state;
        messages = new MessageServer(state);
        state.messages = messages;
        AccountApi.register(api);
        UserApi.register(api);
        PetApi.register(api);
        ShareApi.register(api);
        FindApi.register(api);
        HelpApi.register(api);
        NewsApi.register(api);
        ShopApi.register(api);
        UploadApi.register(api);
        SinaApi.register(api);
        MeApi.register(api);
        api.start();
        messages.start();
    }

    /** The running servers, started on the first call. */
    public static synchronized StandIns start() {
        if (sInstance == null) {
            try {
                sInstance = new StandIns();
            } catch (IOException e) {
                throw new IllegalStateException("stand-in servers did not start", e);
            }
        }
        HttpProtocolFactory.HOST_STAND_IN = sInstance.api.base;
        return sInstance;
    }

    /** The last SMS code the API server "sent" to this mobile, or null. */
    public String lastSmsCode(String mobile) {
        return state.lastSmsCode(mobile);
    }
}
