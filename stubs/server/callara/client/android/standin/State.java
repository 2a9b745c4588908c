package callara.client.android.standin;

import com.google.gson.Gson;

import callara.client.android.library.bean.CollectBean;
import callara.client.android.library.bean.ContactUserBean;
import callara.client.android.library.bean.DeliveryAddressBean;
import callara.client.android.library.bean.ExpertHelpBean;
import callara.client.android.library.bean.NoticeAddFriendBean;
import callara.client.android.library.bean.OrderInfoBean;
import callara.client.android.library.bean.PetBean;
import callara.client.android.library.bean.ScoreTaskBean;
import callara.client.android.library.bean.SinaFriendBean;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.bean.UserCoinHistoryBean;
import callara.client.android.library.controller.MessagePushController;
import callara.client.android.library.http.bean.SysUserInfoBean;
import callara.client.android.library.socket.bean.ReceiveCoinRequestBody;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;

/**
 * The in-memory state of the stand-in servers (tests and the start class), shared by the API modules and the
 * message server. Callers hold the lock of this object (the API server takes it around each call).
 */
public class State {

    /** Notices for everything, anti-harassment off (SERVER.md §2.2 /user/update privacy bits). */
    public static final int DEFAULT_PRIVACY = 0xFE;
    public static final int FOLLOW_LIMIT = 2000;
    public static final long SMS_CODE_LIFE = 30 * 60 * 1000L;
    public static final int SMS_DAILY_LIMIT = 10;
    private static final String INVITE_CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    public static class User {
        public long uid;
        public String nickName;
        public String icon;
        public int gender;
        public int cityId;
        public String cityName = "";
        public String address = "";
        public String signText = "";
        public long birthday;
        public int level = 1;
        public int vip;
        public int privacy = DEFAULT_PRIVACY;
        public long lat;
        public long lng;
        public long coin;
        public long createTime;
        public String inviteCode;
        public String pushToken;
        public boolean disabled;
        /** Followed uid -> time followed, in order. */
        public final LinkedHashMap<Long, Long> follows = new LinkedHashMap<Long, Long>();
        /** Blacklisted uid -> time. */
        public final LinkedHashMap<Long, Long> blacklist = new LinkedHashMap<Long, Long>();
        /** Days (since the epoch, local time) with at least one request. */
        public final TreeSet<Long> activeDays = new TreeSet<Long>();
        /** Requests made today. */
        public int todayActive;
        public DeliveryAddressBean deliveryAddress;
        /** Uploaded address book: name and phone number. */
        public List<ContactUserBean> phoneContacts = new ArrayList<ContactUserBean>();
        /** Uploaded Weibo friends: name and Weibo uid. */
        public List<ContactUserBean> weiboContacts = new ArrayList<ContactUserBean>();
        /** The invite code this user gave (/score/useInviteCode), or null. */
        public String usedInviteCode;
    }

    /** A way to sign in: type 1 phone, 2 Weibo, 3 QQ, 4 WeChat; name = phone or platform uid. */
    public static class Account {
        public int type;
        public String name;
        public String password;
        public String token;
        public long expireTime;
        public String thirdName;
        public long uid;
        /** The account the user signed up with. */
        public boolean reg;
    }

    public static class Pet {
        public long id;
        public long uid;
        public String name;
        public String icon;
        public int gender;
        public int breedId;
        public int foodId;
        public long birthday;
        public boolean isDefault;
        public long createTime;
    }

    /** A share: type 1 image, 2 voice, 3 video; url the picture / video, attachment the video's cover. */
    public static class Share {
        public long id;
        public long uid;
        public long petId;
        public int type;
        public long createTime;
        public String content;
        public String url;
        public String attachment;
        public String address;
        public long lat;
        public long lng;
        /** Picked by the editors for the choice feed. */
        public boolean choice;
        /** uid -> time liked, in order. */
        public final LinkedHashMap<Long, Long> likes = new LinkedHashMap<Long, Long>();
    }

    /** A comment on a share; atUid the user answered (0 = none). */
    public static class Review {
        public long id;
        public long shareId;
        public long uid;
        public long atUid;
        public int type;
        public long createTime;
        public String content;
    }

    /** A report of a share (type 1), user (2) or help post (3). */
    public static class Report {
        public long uid;
        public int type;
        public long targetId;
        public String reason;
        public long time;
    }

    /** A help post (expert Q&A): type 1 medical, 2 care, 3 training, 4 other; flags 0/1. */
    public static class Help {
        public long id;
        public long uid;
        public int type;
        public String title;
        public String content;
        public List<String> imageUrls = new ArrayList<String>();
        public long createTime;
        /** Time of the last answer or reply (0 = none). */
        public long newReplyTime;
        public int isTop;
        public int isEssence;
        public int isHot;
        /** Answers given so far, deleted ones too: the next answer's floor is one more. */
        public int cells;
    }

    /** An answer to a help post. */
    public static class HelpReview {
        public long id;
        public long helpId;
        public long uid;
        public String content;
        public long time;
        public int cell;
    }

    /** A reply in an answer's thread; atUid the user answered. */
    public static class HelpReply {
        public long id;
        public long helpId;
        public long reviewId;
        public long uid;
        public long atUid;
        public String content;
        public long time;
    }

    /** A collected help post (type 1) or news article (type 4), targetObject as it was when collected. */
    public static class Collect extends CollectBean {
        public long targetId;
    }

    /** An exchange of coins for goods. */
    public static class Order {
        public long uid;
        public long goodsId;
        public OrderInfoBean info;
    }

    public static class SmsCode {
        public String code;
        public int type;
        public long time;
    }

    public final Gson gson = new Gson();
    public final Catalogue catalogue;
    /** Base URL of the API server. */
    public final String base;
    /** Set once the message server runs; pushes go through it. */
    MessageServer messages;

    private final SecureRandom random = new SecureRandom();
    private long lastTime;
    private long nextId = 1000;
    private long nextUid = 20001;

    public final Map<Long, User> users = new LinkedHashMap<Long, User>();
    /** By type + ":" + name. */
    public final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    /** Session id -> uid. */
    public final Map<String, Long> sessions = new HashMap<String, Long>();
    public final Map<Long, Pet> pets = new LinkedHashMap<Long, Pet>();
    /** Last code sent to each mobile. */
    public final Map<String, SmsCode> smsCodes = new HashMap<String, SmsCode>();
    private final Map<String, List<Long>> smsTimes = new HashMap<String, List<Long>>();
    /** Upload token -> object key it allows. */
    public final Map<String, String> uploadTokens = new HashMap<String, String>();
    /** Object key -> stored bytes. */
    public final Map<String, byte[]> files = new HashMap<String, byte[]>();
    /** Chat messages not yet acknowledged, by receiver uid then message id. */
    public final Map<Long, LinkedHashMap<Long, MessagePushController.ReceiveMessageBody>> pendingMessages
            = new HashMap<Long, LinkedHashMap<Long, MessagePushController.ReceiveMessageBody>>();
    /** Notices not yet acknowledged, by receiver uid then notice id. */
    public final Map<Long, LinkedHashMap<Long, MessagePushController.ReceiveNoticeBody>> pendingNotices
            = new HashMap<Long, LinkedHashMap<Long, MessagePushController.ReceiveNoticeBody>>();
    public final Map<Long, Share> shares = new LinkedHashMap<Long, Share>();
    public final Map<Long, Review> reviews = new LinkedHashMap<Long, Review>();
    public final List<Report> reports = new ArrayList<Report>();
    public final Map<Long, Help> helps = new LinkedHashMap<Long, Help>();
    public final Map<Long, HelpReview> helpReviews = new LinkedHashMap<Long, HelpReview>();
    public final Map<Long, HelpReply> helpReplies = new LinkedHashMap<Long, HelpReply>();
    /** Collects by uid, oldest first. */
    public final Map<Long, List<Collect>> collects = new HashMap<Long, List<Collect>>();
    /** Comments / likes on a user's shares since the user last listed them (pushed as unread counts). */
    public final Map<Long, Integer> unreadComments = new HashMap<Long, Integer>();
    public final Map<Long, Integer> unreadLikes = new HashMap<Long, Integer>();
    public final Map<Long, Order> orders = new LinkedHashMap<Long, Order>();
    /** The Weibo stand-in's users by Weibo uid, their mutual follows and the invites sent. */
    public final Map<Long, SinaFriendBean> weiboUsers = new LinkedHashMap<Long, SinaFriendBean>();
    public final Map<Long, java.util.Set<Long>> weiboFriends = new HashMap<Long, java.util.Set<Long>>();
    public final List<String[]> weiboInvites = new ArrayList<String[]>();
    /** Coins earned and spent, newest last, by uid. */
    public final Map<Long, List<UserCoinHistoryBean>> coinHistory = new HashMap<Long, List<UserCoinHistoryBean>>();
    /** uid + ":" + taskType + ":" + day -> times done that day. */
    private final Map<String, Integer> taskCounts = new HashMap<String, Integer>();

    State(String base) throws java.io.IOException {
        this.base = base;
        catalogue = Catalogue.load(gson, base);
        for (SysUserInfoBean sys : catalogue.systemUsers) {
            addUser(sys.uid, sys.name, sys.icon);
        }
        for (Catalogue.Expert expert : catalogue.experts) {
            addUser(expert.uid, expert.name, expert.icon).vip = 1;
        }
    }

    private User addUser(long uid, String nickName, String icon) {
        User user = new User();
        user.uid = uid;
        user.nickName = nickName;
        user.icon = icon;
        user.createTime = now();
        users.put(uid, user);
        return user;
    }

    /** Milliseconds, strictly increasing from call to call, so times work as paging cursors. */
    public synchronized long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    public synchronized long nextId() {
        return nextId++;
    }

    public static long day(long time) {
        return (time + TimeZone.getDefault().getOffset(time)) / (24 * 3600 * 1000L);
    }

    // ---- users, accounts, sessions

    public synchronized User newUser() {
        User user = addUser(nextUid++, null, null);
        do {
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                code.append(INVITE_CODE_CHARS.charAt(random.nextInt(INVITE_CODE_CHARS.length())));
            }
            user.inviteCode = code.toString();
        } while (userByInviteCode(user.inviteCode) != user);
        return user;
    }

    public synchronized User user(long uid) {
        return users.get(uid);
    }

    public synchronized User userByInviteCode(String code) {
        for (User user : users.values()) {
            if (code.equalsIgnoreCase(user.inviteCode)) {
                return user;
            }
        }
        return null;
    }

    public synchronized Account account(int type, String name) {
        return accounts.get(type + ":" + name);
    }

    public synchronized void addAccount(Account account) {
        accounts.put(account.type + ":" + account.name, account);
    }

    public synchronized List<Account> accountsOf(long uid) {
        List<Account> list = new ArrayList<Account>();
        for (Account account : accounts.values()) {
            if (account.uid == uid) {
                list.add(account);
            }
        }
        return list;
    }

    /** The user of a phone number, or null. */
    public synchronized User userByMobile(String mobile) {
        Account account = account(1, mobile);
        return account == null ? null : users.get(account.uid);
    }

    public synchronized String newSession(long uid) {
        String sessionId = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sessionId, uid);
        return sessionId;
    }

    /** The user of a session, or null when the session is unknown or expired. */
    public synchronized User sessionUser(String sessionId) {
        Long uid = sessionId == null ? null : sessions.get(sessionId);
        return uid == null ? null : users.get(uid);
    }

    /** Ends one session: the next call with it gets error 100 (session expired). */
    public synchronized void expireSession(String sessionId) {
        sessions.remove(sessionId);
    }

    /** Ends every session of a user; returns the ended session ids. */
    public synchronized List<String> expireSessions(long uid) {
        List<String> ended = new ArrayList<String>();
        for (Iterator<Map.Entry<String, Long>> it = sessions.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Long> entry = it.next();
            if (entry.getValue() == uid) {
                ended.add(entry.getKey());
                it.remove();
            }
        }
        return ended;
    }

    /** Counts a request of the user for the activity figures of /user/info. */
    public synchronized void touch(User user) {
        if (user.activeDays.add(day(System.currentTimeMillis()))) {
            user.todayActive = 0;
        }
        user.todayActive++;
    }

    public synchronized boolean follows(long uid, long friendId) {
        User user = users.get(uid);
        return user != null && user.follows.containsKey(friendId);
    }

    /** The followers of a user with the time they followed, newest first. */
    public synchronized List<Map.Entry<User, Long>> fans(long uid) {
        List<Map.Entry<User, Long>> fans = new ArrayList<Map.Entry<User, Long>>();
        for (User user : users.values()) {
            Long time = user.follows.get(uid);
            if (time != null) {
                fans.add(new java.util.AbstractMap.SimpleEntry<User, Long>(user, time));
            }
        }
        java.util.Collections.sort(fans, new java.util.Comparator<Map.Entry<User, Long>>() {
            @Override
            public int compare(Map.Entry<User, Long> a, Map.Entry<User, Long> b) {
                return Long.compare(b.getValue(), a.getValue());
            }
        });
        return fans;
    }

    /** user follows friendId (no-op when already following); the followed user gets a notice. */
    public synchronized void follow(User user, long friendId) throws ApiError {
        User friend = users.get(friendId);
        if (friend == null) {
            throw new ApiError(ApiError.USER_MISSING, "用户不存在");
        }
        if (friendId == user.uid || user.follows.containsKey(friendId)) {
            return;
        }
        if (user.follows.size() >= FOLLOW_LIMIT) {
            throw new ApiError(ApiError.FOLLOW_LIMIT, "关注人数已达上限");
        }
        user.follows.put(friendId, now());
        NoticeAddFriendBean common = new NoticeAddFriendBean();
        common.content = user.nickName + " 关注了你";
        notice(friendId, 1, common.content, userBean(user, friendId), common);
    }

    // ---- beans

    public synchronized UserBean userBean(User user, long viewer) {
        UserBean bean = new UserBean();
        bean.uid = user.uid;
        bean.nickName = user.nickName;
        bean.gender = user.gender;
        bean.cityId = user.cityId;
        bean.cityName = user.cityName;
        bean.address = user.address;
        bean.signText = user.signText;
        bean.icon = user.icon;
        bean.level = user.level;
        bean.birthday = user.birthday;
        bean.vip = user.vip;
        bean.isAttention = follows(viewer, user.uid);
        bean.pets = petBeans(user.uid);
        return bean;
    }

    /** uid, nickName and icon only: the sender of a message or notice. */
    public synchronized UserBean briefUserBean(User user) {
        UserBean bean = new UserBean();
        bean.uid = user.uid;
        bean.nickName = user.nickName;
        bean.icon = user.icon;
        bean.gender = user.gender;
        bean.level = user.level;
        bean.vip = user.vip;
        return bean;
    }

    public synchronized List<Pet> petsOf(long uid) {
        List<Pet> list = new ArrayList<Pet>();
        for (Pet pet : pets.values()) {
            if (pet.uid == uid) {
                list.add(pet);
            }
        }
        return list;
    }

    public synchronized List<PetBean> petBeans(long uid) {
        List<PetBean> list = new ArrayList<PetBean>();
        for (Pet pet : petsOf(uid)) {
            list.add(petBean(pet));
        }
        return list;
    }

    public synchronized PetBean petBean(Pet pet) {
        PetBean bean = new PetBean();
        bean.id = pet.id;
        bean.icon = pet.icon;
        bean.isDefault = pet.isDefault;
        bean.gender = pet.gender;
        bean.birthday = pet.birthday;
        bean.age = pet.birthday <= 0 ? 0 : months(pet.birthday, System.currentTimeMillis());
        bean.name = pet.name;
        bean.breed = catalogue.breed(pet.breedId);
        return bean;
    }

    private static int months(long from, long to) {
        Calendar a = Calendar.getInstance();
        a.setTimeInMillis(from);
        Calendar b = Calendar.getInstance();
        b.setTimeInMillis(to);
        int months = (b.get(Calendar.YEAR) - a.get(Calendar.YEAR)) * 12 + b.get(Calendar.MONTH) - a.get(Calendar.MONTH);
        if (b.get(Calendar.DAY_OF_MONTH) < a.get(Calendar.DAY_OF_MONTH)) {
            months--;
        }
        return Math.max(months, 0);
    }

    // ---- shares

    /** The user's shares, newest first. */
    public synchronized List<Share> sharesOf(long uid) {
        List<Share> list = new ArrayList<Share>();
        for (Share share : shares.values()) {
            if (share.uid == uid) {
                list.add(0, share);
            }
        }
        return list;
    }

    /** Likes on all of the user's shares. */
    public synchronized int likesReceived(long uid) {
        int likes = 0;
        for (Share share : sharesOf(uid)) {
            likes += share.likes.size();
        }
        return likes;
    }

    // ---- Weibo

    /** A Weibo user of the Weibo stand-in (SinaApi). */
    public synchronized SinaFriendBean addWeiboUser(long weiboUid, String name, String icon) {
        SinaFriendBean user = new SinaFriendBean();
        user.id = weiboUid;
        user.name = name;
        user.screen_name = name;
        user.profile_image_url = icon;
        weiboUsers.put(weiboUid, user);
        return user;
    }

    /** Two Weibo users follow each other (bilateral friends). */
    public synchronized void addWeiboFriends(long a, long b) {
        for (long[] pair : new long[][] {{a, b}, {b, a}}) {
            java.util.Set<Long> friends = weiboFriends.get(pair[0]);
            if (friends == null) {
                friends = new java.util.LinkedHashSet<Long>();
                weiboFriends.put(pair[0], friends);
            }
            friends.add(pair[1]);
        }
    }

    // ---- SMS codes

    /**
     * Makes and "sends" a random 4-digit code; a test reads it with lastSmsCode. type 1 sign-up,
     * 2 reset password, 3 bind phone.
     */
    public synchronized String sendSmsCode(String mobile, int type) throws ApiError {
        if (mobile == null || !mobile.matches("1\\d{10}")) {
            throw new ApiError(ApiError.BAD_PHONE, "手机号码不正确");
        }
        boolean registered = account(1, mobile) != null;
        if (type == 2 && !registered) {
            throw new ApiError(ApiError.PHONE_NOT_REGISTERED, "手机号未注册");
        }
        if (type != 2 && registered) {
            throw new ApiError(ApiError.PHONE_REGISTERED, "手机号已注册");
        }
        long now = System.currentTimeMillis();
        List<Long> times = smsTimes.get(mobile);
        if (times == null) {
            times = new ArrayList<Long>();
            smsTimes.put(mobile, times);
        }
        for (Iterator<Long> it = times.iterator(); it.hasNext(); ) {
            if (day(it.next()) != day(now)) {
                it.remove();
            }
        }
        if (times.size() >= SMS_DAILY_LIMIT) {
            throw new ApiError(ApiError.SMS_LIMIT, "验证码发送次数过多");
        }
        times.add(now);
        SmsCode sms = new SmsCode();
        sms.code = String.format("%04d", random.nextInt(10000));
        sms.type = type;
        sms.time = now;
        smsCodes.put(mobile, sms);
        return sms.code;
    }

    /** The last code sent to the mobile, or null. */
    public synchronized String lastSmsCode(String mobile) {
        SmsCode sms = smsCodes.get(mobile);
        return sms == null ? null : sms.code;
    }

    /** Fails with 4106 unless code is the live code last sent to the mobile for this type. */
    public synchronized void checkSmsCode(String mobile, int type, String code) throws ApiError {
        SmsCode sms = smsCodes.get(mobile);
        if (sms == null || sms.type != type || !sms.code.equals(code)
                || System.currentTimeMillis() - sms.time > SMS_CODE_LIFE) {
            throw new ApiError(ApiError.SMS_CODE_WRONG, "验证码错误");
        }
    }

    /** A code is good for one sign-up / reset / binding. */
    public synchronized void useSmsCode(String mobile) {
        smsCodes.remove(mobile);
    }

    // ---- pushes (kept until acknowledged, see MessageServer)

    /** Stores a notice for the user and pushes it when the user is connected; returns its id. */
    public synchronized long notice(long uid, int type, String content, UserBean from, Object common) {
        MessagePushController.ReceiveNoticeBody body = new MessagePushController.ReceiveNoticeBody();
        body.noticeId = nextId();
        body.type = type;
        body.content = content;
        body.time = now();
        body.user = from;
        body.common = common == null ? null : gson.toJsonTree(common);
        pending(pendingNotices, uid).put(body.noticeId, body);
        if (messages != null) {
            messages.send(uid, MessagePushController.MSG_RECEIVE_NOTICE, body);
        }
        return body.noticeId;
    }

    /** Stores a chat message for the receiver and pushes it when the receiver is connected. */
    public synchronized MessagePushController.ReceiveMessageBody chat(User from, long toUid, int type, String content,
            String attachment, long flag, int msgtype) {
        MessagePushController.ReceiveMessageBody body = new MessagePushController.ReceiveMessageBody();
        body.msgid = nextId();
        body.flag = flag;
        body.type = type;
        body.content = content;
        body.attachment = attachment;
        body.time = now();
        body.msgtype = msgtype;
        body.user = briefUserBean(from);
        pending(pendingMessages, toUid).put(body.msgid, body);
        if (messages != null) {
            messages.send(toUid, MessagePushController.MSG_RECEIVE_MESSAGE, body);
        }
        return body;
    }

    static <T> LinkedHashMap<Long, T> pending(Map<Long, LinkedHashMap<Long, T>> map, long uid) {
        LinkedHashMap<Long, T> list = map.get(uid);
        if (list == null) {
            list = new LinkedHashMap<Long, T>();
            map.put(uid, list);
        }
        return list;
    }

    // ---- coins

    /**
     * Counts a done task; within the task's daily limit the user earns its coins, which is
     * recorded and pushed (coin toast). Returns the coins earned.
     */
    public synchronized int finishTask(User user, int taskType) {
        ScoreTaskBean task = catalogue.task(taskType);
        if (task == null) {
            return 0;
        }
        String key = user.uid + ":" + taskType + ":" + day(System.currentTimeMillis());
        int done = taskCounts.containsKey(key) ? taskCounts.get(key) : 0;
        taskCounts.put(key, done + 1);
        if (done >= task.limit) {
            return 0;
        }
        addCoins(user, task.taskType, task.taskName, task.coinCount, task.icon);
        if (messages != null) {
            ReceiveCoinRequestBody body = new ReceiveCoinRequestBody();
            body.message = task.taskName;
            body.score = task.coinCount;
            messages.send(user.uid, MessagePushController.MSG_RECEIVE_COIN, body);
        }
        return task.coinCount;
    }

    /** Times the task was done today (ScoreTaskBean.finishCount). */
    public synchronized int taskCount(User user, int taskType) {
        Integer done = taskCounts.get(user.uid + ":" + taskType + ":" + day(System.currentTimeMillis()));
        return done == null ? 0 : done;
    }

    /** Adds (or with a negative count takes) coins and records it in the user's coin history. */
    public synchronized void addCoins(User user, long taskType, String taskName, int coinCount, String icon) {
        user.coin += coinCount;
        UserCoinHistoryBean history = new UserCoinHistoryBean();
        history.taskType = taskType;
        history.taskName = taskName;
        history.coinCount = coinCount;
        history.icon = icon;
        history.date = now();
        List<UserCoinHistoryBean> list = coinHistory.get(user.uid);
        if (list == null) {
            list = new ArrayList<UserCoinHistoryBean>();
            coinHistory.put(user.uid, list);
        }
        list.add(history);
    }
}
