/*
 * Routes command strings, parsed by a UriDriver, to annotated handler methods that open the
 * matching screen using the activity given to the constructor. @HandlerAlias names the handler,
 * @CommandAlias names the method and @ParamAlias names each parameter. The general value
 * converters turn parameter text into the long and int arguments. The handlers are non-static
 * inner classes, so their methods can reach getActivity().
 */
package callara.client.android.petstar;

import android.app.Activity;

import com.imasson.commandrouter.CommandHandler;
import com.imasson.commandrouter.CommandRouter;
import com.imasson.commandrouter.CommandRouterBuilder;
import com.imasson.commandrouter.annotation.CommandAlias;
import com.imasson.commandrouter.annotation.HandlerAlias;
import com.imasson.commandrouter.annotation.ParamAlias;
import com.imasson.commandrouter.driver.UriDriver;

import callara.client.android.petstar.ui.find.help.ExpertHelpActivity;
import callara.client.android.petstar.ui.find.help.ExpertHelpDetailActivity;
import callara.client.android.petstar.ui.find.help.ExpertSpaceActivity;
import callara.client.android.petstar.ui.find.news.MultipageNewsActivity;
import callara.client.android.petstar.ui.find.news.NewsWebViewActivity;
import callara.client.android.petstar.ui.find.shop.ShopMainActivity;
import callara.client.android.petstar.ui.person.other.OtherSpaceActivity;
import callara.client.android.petstar.ui.share.ShareDetailActivity;

public class YourPetCommandHandlers {

    private CommandRouter mCommandRouter;

    private Activity mActivity;

    /**
     * The activity is held for the lifetime of this object and is used by every launch. Each
     * instance builds its own router with the six handlers.
     */
    public YourPetCommandHandlers(Activity activity) {
        mActivity = activity;
        mCommandRouter = new CommandRouterBuilder()
                .setDriver(new UriDriver())
                .addCommandHandler(new UserDetailCommandHandler())
                .addCommandHandler(new ShareInfoCommandHandler())
                .addCommandHandler(new StoreIndexCommandHandler())
                .addCommandHandler(new GoodsDetailCommandHandler())
                .addCommandHandler(new HelpCommandHandler())
                .addCommandHandler(new NewsInfoCommandHandler())
                .addGeneralValueConverters()
                .build();
    }

    private Activity getActivity() {
        return mActivity;
    }

    /**
     * The sender is always null here, and no handler reads it.
     */
    public void executeCommand(String command) {
        mCommandRouter.executeCommand(null, command);
    }

    /**
     * Handler "user" with command "detail" and parameter "uid" opens the user's space, with null
     * as the third argument.
     */
    @HandlerAlias("user")
    public class UserDetailCommandHandler extends CommandHandler {

        @CommandAlias("detail")
        public void info(Object sender, @ParamAlias("uid") long uid) {
            OtherSpaceActivity.launch(getActivity(), uid, null);
        }
    }

    @HandlerAlias("share")
    public class ShareInfoCommandHandler extends CommandHandler {

        @CommandAlias("info")
        public void info(Object sender, @ParamAlias("shareId") long shareId) {
            ShareDetailActivity.launch(getActivity(), shareId);
        }
    }

    @HandlerAlias("store")
    public class StoreIndexCommandHandler extends CommandHandler {

        @CommandAlias("index")
        public void index(Object sender) {
            ShopMainActivity.launch(getActivity());
        }
    }

    @HandlerAlias("goods")
    public class GoodsDetailCommandHandler extends CommandHandler {

        @CommandAlias("detail")
        public void detail(Object sender, @ParamAlias("goodsId") long goodsId) {
        }
    }

    @HandlerAlias("help")
    public class HelpCommandHandler extends CommandHandler {

        /**
         * The "help" handler serves three commands: index, info by helpId and expertDetail by uid.
         */
        @CommandAlias("index")
        public void index(Object sender) {
            ExpertHelpActivity.launch(getActivity());
        }

        @CommandAlias("info")
        public void info(Object sender, @ParamAlias("helpId") long helpId) {
            ExpertHelpDetailActivity.launch(getActivity(), helpId);
        }

        @CommandAlias("expertDetail")
        public void expertDetail(Object sender, @ParamAlias("uid") long uid) {
            ExpertSpaceActivity.launch(getActivity(), uid);
        }
    }

    @HandlerAlias("news")
    public class NewsInfoCommandHandler extends CommandHandler {

        /**
         * showType picks the screen: 1 opens the web view, 2 opens the multipage view, and any
         * other value opens nothing.
         */
        @CommandAlias("info")
        public void info(Object sender, @ParamAlias("newsId") long newsId,
                @ParamAlias("showType") int showType) {
            if (showType == 1) {
                NewsWebViewActivity.launch(getActivity(), newsId);
            } else if (showType == 2) {
                MultipageNewsActivity.launch(getActivity(), newsId);
            }
        }

    }
}
