/*
 * Gives a share screen a router that runs native commands named in URLs a web page opens. onCreate
 * builds the router with three handlers under the aliases sns, user and store. Each command calls
 * a protected hook that does nothing here, so subclasses decide what share, info and exchange do.
 * executeCommand is the entry point a WebView client uses to offer each URL to the router.
 */
package callara.client.android.petstar.ui;

import android.net.Uri;
import android.os.Bundle;

import com.imasson.commandrouter.CommandHandler;
import com.imasson.commandrouter.CommandRouter;
import com.imasson.commandrouter.CommandRouterBuilder;
import com.imasson.commandrouter.annotation.CommandAlias;
import com.imasson.commandrouter.annotation.HandlerAlias;
import com.imasson.commandrouter.annotation.ParamAlias;
import com.imasson.commandrouter.driver.UriDriver;

import callara.client.android.sharelib.ShareActivity;
import callara.client.android.utils.UriUtils;

public class WebViewActivity extends ShareActivity {

    /**
     * Built in onCreate, so executeCommand works only after that.
     */
    private CommandRouter mCommandRouter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mCommandRouter = new CommandRouterBuilder().setDriver(new UriDriver())
                .addCommandHandler(new SNSUriCommandHandler())
                .addCommandHandler(new UserCommandHandler())
                .addCommandHandler(new StoreUriCommandHandler())
                .addGeneralValueConverters()
                .build();
    }

    protected void snsShare(String content) {

    }

    protected void userInfo(final String callback) {

    }

    /**
     * Empty by default, like the other two hooks. Subclasses override the ones they support.
     */
    protected void storeExchange(int id, int repertoryCount, String icon, String name, int coinCount, int accountExchangeLimit) {
    }


    /**
     * The handler and command aliases are the names the router matches, and parameters are bound
     * by their ParamAlias names.
     */
    @HandlerAlias("sns")
    public class SNSUriCommandHandler extends CommandHandler {
        @CommandAlias("share")
        public void share(Object context, @ParamAlias("content") String content) {
            WebViewActivity.this.snsShare(content);
        }
    }

    @HandlerAlias("user")
    public class UserCommandHandler extends CommandHandler {
        @CommandAlias("info")
        public void info(Object context, @ParamAlias("callback") String callback) {
            WebViewActivity.this.userInfo(callback);
        }
    }

    @HandlerAlias("store")
    public class StoreUriCommandHandler extends CommandHandler {
        @CommandAlias("exchange")
        public void exchange(Object context, @ParamAlias("id") int id, @ParamAlias("repertoryCount") int repertoryCount,
                             @ParamAlias("icon") String icon, @ParamAlias("name") String name, @ParamAlias("coinCount") int coinCount,
                             @ParamAlias("accountExchangeLimit") int accountExchangeLimit) {
            WebViewActivity.this.storeExchange(id, repertoryCount, icon, name, coinCount, accountExchangeLimit);
        }
    }

    // Routes "youchong://" URLs to the command handlers; returns false for any other scheme
    public boolean executeCommand(final String url) {
        boolean value;
        Uri uri = UriUtils.parseUri(url);
        String scheme = uri.getScheme();
        if ("youchong".equals(scheme)) {
            // The router gets no context object, so handlers receive null as their first argument.
            this.mCommandRouter.executeCommand(null, url);
            value = true;
        } else {
            value = false;
        }
        return value;
    }
}
