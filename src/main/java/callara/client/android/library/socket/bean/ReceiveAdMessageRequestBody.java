package callara.client.android.library.socket.bean;

import callara.client.android.library.bean.AdBean;

import java.util.List;

/**
 * Ads of one placement pushed by the server.
 */
public class ReceiveAdMessageRequestBody extends SocketMessageBody {

    /**
     * The field name is the JSON key "ads" used for parsing.
     */
    public List<AdBean> ads;
}
