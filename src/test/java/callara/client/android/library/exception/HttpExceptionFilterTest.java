/*
 * Checks how HttpExceptionFilter turns a COMMON_RESULT error code into an HttpException with code
 * and detail text, and which codes also post account events on the common event bus. The test
 * object subscribes to that bus before each test and unsubscribes after, collecting every event it
 * gets so the tests can check their count and order.
 */
package callara.client.android.library.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import callara.client.android.library.account.Account;
import callara.client.android.library.events.AccountUnEnableEvent;
import callara.client.android.library.events.PasswordExpireEvent;
import callara.client.android.library.events.TokenExpireEvent;
import callara.client.android.library.http.gpb.FYPB;
import callara.client.android.utils.EventBusUtil;
import de.greenrobot.event.EventBus;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpExceptionFilterTest {
    /**
     * Filled in delivery order; the tests read it right after filtering, which works because
     * greenrobot's EventBus delivers to onEvent on the posting thread.
     */
    private final List<Object> events = new ArrayList<>();
    private EventBus bus;

    /**
     * EventBus 2 finds subscriber methods by the name onEvent and by their parameter type, so
     * these three public methods are the subscriptions.
     */
    public void onEvent(TokenExpireEvent event) { events.add(event); }
    public void onEvent(PasswordExpireEvent event) { events.add(event); }
    public void onEvent(AccountUnEnableEvent event) { events.add(event); }

    @Before
    public void listen() {
        bus = EventBusUtil.getInstance().getCommonEventBus();
        bus.register(this);
    }

    @After
    public void stop() {
        // Without unregistering, the shared bus would keep this test instance and feed it events
        // from later tests.
        bus.unregister(this);
    }

    @Test
    public void knownCodesGetTheirOwnTextUnknownOnesTheServers() {
        // Code 4104 gets the filter's own text whatever the server sent, while an unknown code
        // such as 7000 keeps the server's message; none of these codes posts an event.
        HttpException taken = filter(4104, "server text");
        assertEquals(4104, taken.getCode());
        assertEquals("手机号已经被注册", taken.getDetail());
        HttpException unknown = filter(7000, "server text");
        assertEquals(7000, unknown.getCode());
        assertEquals("server text", unknown.getDetail());
        assertEquals(0, HttpExceptionFilter.getDefaultHttpException().getCode());
        assertEquals(0, events.size());
    }

    @Test
    public void sessionAndAccountCodesPostTheirEvents() {
        Account account = Account.newAccount(20001);
        // Code 100 posts a token-expire event carrying the account passed in; 4102 and 4103 post
        // the password and account events, in that order.
        HttpExceptionFilter.filter(account, FYPB.COMMON_RESULT.newBuilder().setErrCode(100).build());
        filter(4102, "");
        filter(4103, "");
        assertEquals(3, events.size());
        assertSame(account, ((TokenExpireEvent) events.get(0)).account);
        assertNotNull((PasswordExpireEvent) events.get(1));
        assertNotNull((AccountUnEnableEvent) events.get(2));
    }

    private static HttpException filter(int code, String msg) {
        return HttpExceptionFilter.filter(null, FYPB.COMMON_RESULT.newBuilder().setErrCode(code).setErrMsg(msg).build());
    }
}
