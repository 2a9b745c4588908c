package callara.client.android.library.bean;

public class NewsMessageBean {

}
