/*
 * Android service that keeps one TCP connection to the session server and passes framed messages
 * between that connection and a static listener. A daemon worker thread runs the connect loop. It
 * waits for a network, connects, and then blocks on a selector to read incoming frames through
 * SocketMessageParser and to flush byte arrays queued by sendPackage. After each session it sleeps
 * with a backoff that grows by five seconds, up to five minutes. Heartbeats are driven by a
 * broadcast: each one restarts a one-minute Timer task that calls the listener, and rearms an RTC
 * wake-up alarm that sends the broadcast again. Connectivity events and connectNow shorten the
 * wait by interrupting the worker, and release stops the worker's outer and select loops through
 * isStopConnect.
 */
package callara.client.android.library.socket;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;

import com.github.pwittchen.networkevents.library.ConnectivityStatus;
import com.github.pwittchen.networkevents.library.NetworkEvents;
import com.github.pwittchen.networkevents.library.event.ConnectivityChanged;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.exception.SocketException;
import callara.client.android.library.socket.bean.SocketMessage;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.EventBusUtil;
import callara.client.android.utils.LogUtils;
import callara.client.android.utils.android.NetworkUtils;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.Security;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.IOUtils;

public final class LongPollingService extends Service implements Runnable {

    /**
     * Period of the repeating heartbeat Timer task, 60000 ms.
     */
    private static final long HEART_TIME = 1 * 60 * 1000;

    /**
     * Alarm delay in ms, i.e. 295 seconds; resetHeartCounter adds the same 295 seconds when it has
     * a base time from the last alarm.
     */
    private static final long ALARM_TIME = 295000L;

    /**
     * Retry backoff bounds in ms. Each wait adds 5000 to mRetryTime, up to 300000. A successful
     * connect or connectNow resets it to 10000, so the next wait is 15000.
     */
    private static final int RETRY_CONNECT_MAX_TIME = 5 * 60 * 1000;
    private static final int RETRY_CONNECT_MIN_TIME = 10 * 1000;
    private static final int RETRY_CONNECT_STEP_TIME = 5 * 1000;

    public static final String TAG = "LongPollingService";

    /**
     * Latest created instance. onCreate releases any earlier one before replacing it, and release
     * clears it.
     */
    public static LongPollingService service;
    private static final int REQUEST_CODE_HEART_ALARM = 38280;
    private static final String ACTION_HEART = "com.callara.client.android.ippush.heart";

    private PowerManager.WakeLock mWakeLock;
    /**
     * Counts connect attempts; every attempt after the first is reported through onReConnect.
     */
    private final AtomicInteger mConnectCount = new AtomicInteger(0);
    private SocketChannel mSocketChannel;
    /**
     * Set on release. When true, the worker's outer loop and select loop stop, and the heart
     * receiver schedules no new task.
     */
    private final AtomicBoolean isStopConnect = new AtomicBoolean(false);
    private final MessageHeartCheckReceiver mMessageHeartReceiver = new MessageHeartCheckReceiver();
    private final ConnectCheckReceiver mConnectCheckReceiver = new ConnectCheckReceiver();
    /**
     * Outgoing frames waiting for the worker thread: sendPackage appends, and the select loop
     * writes and removes them while holding the list's lock.
     */
    private final Vector<Object> mWriteDataList = new Vector<>();

    private Selector mWriteReadSelector;

    /**
     * A null context is ignored and any exception from starting is swallowed; stopService below
     * behaves the same way.
     */
    public static void startService(Context context) {
        try {
            if (context != null) {
                LogUtils.d(TAG, "启动LongPollingService服务");
                Intent _Service = new Intent(context, LongPollingService.class);
                context.startService(_Service);
            }
        } catch (Exception e) {

        }
    }

    public static void stopService(Context context) {
        try {
            if (context != null) {
                LogUtils.d(TAG, "停止LongPollingService服务");
                Intent _Service = new Intent(context, LongPollingService.class);
                context.stopService(_Service);
            }
        } catch (Exception e) {

        }
    }


    /**
     * Scans every running service that ActivityManager reports and matches this class's full name.
     */
    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = manager.getRunningServices(Integer.MAX_VALUE);
        if (serviceList.size() <= 0) {
            return false;
        }
        for (int i = 0; i < serviceList.size(); i++) {
            if (serviceList.get(i).service.getClassName().equals(LongPollingService.class.getName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // An earlier instance still referenced here is released first, so its worker loop, timer
        // and receivers stop before this one takes over.
        if (service != null) {
            service.release();
        }
        service = this;
        // Receivers and event subscriptions are set up before the worker starts, so the heart
        // broadcast sent by connect is already received.
        initBroadListener();
        mNetworkEvents = new NetworkEvents(this,
                EventBusUtil.getInstance().getCommonEventBus())
                .withoutPing()
                .withoutWifiAccessPointsScan();
        mNetworkEvents.register();
        EventBusUtil.getInstance().getCommonEventBus().register(this);
        // Runs this service's run method as a daemon thread, so it does not by itself keep the
        // process alive.
        mThread = new Thread(this);
        mThread.setName("LongPollingService Thread");
        mThread.setPriority(Thread.NORM_PRIORITY); // 设置优先级
        mThread.setDaemon(true);
        mThread.start();
    }

    private boolean isNetWorkEnable() {
        // Any positive type from NetworkUtils.getNetworkType counts as having a network.
        int networkType = NetworkUtils.getNetworkType(this);
        return networkType > 0;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        release();
    }

    /**
     * isStopConnect is set before the Timer is cancelled, so the heart receiver never schedules
     * onto a cancelled Timer, which would throw. Any exception here silently skips the remaining
     * steps.
     */
    private void release() {
        try {
            EventBusUtil.getInstance().getCommonEventBus().unregister(this);
            service = null;
            isStopConnect.set(true);
            disConnect("服务被关闭");
            mTimer.cancel();
            unregisterReceiver(mMessageHeartReceiver);
            unregisterReceiver(mConnectCheckReceiver);
            mNetworkEvents.unregister();
        } catch (Exception ex) {

        }
    }

    // 初始化广播监听
    private void initBroadListener() {
        // Heart broadcasts, sent both by connect and by the alarm, restart the heartbeat timer.
        IntentFilter _Filter = new IntentFilter();
        _Filter.addAction(ACTION_HEART);
        registerReceiver(mMessageHeartReceiver, _Filter);

        // Screen-on, media and power events only notify the listener through onCheck.
        IntentFilter _Filter2 = new IntentFilter();
        _Filter2.addAction(Intent.ACTION_SCREEN_ON);
        _Filter2.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        _Filter2.addAction(Intent.ACTION_MEDIA_REMOVED);
        _Filter2.addAction(Intent.ACTION_MEDIA_CHECKING);
        _Filter2.addAction(Intent.ACTION_MEDIA_EJECT);
        _Filter2.addAction(Intent.ACTION_POWER_CONNECTED);
        _Filter2.addAction(Intent.ACTION_POWER_DISCONNECTED);
        registerReceiver(mConnectCheckReceiver, _Filter2);
    }

    public static void setLongPollingServiceListener(LongPollingServiceListener longPollingServiceListener) {
        sLongPollingServiceListener = longPollingServiceListener;
    }

    /**
     * Static, so it outlives service instances and is shared by all of them. Callbacks arrive from
     * the worker thread, the Timer thread and the main thread.
     */
    private static LongPollingServiceListener sLongPollingServiceListener;

    public interface LongPollingServiceListener {

        void onHeartTime();

        void onCheck();

        void onReConnect();

        void onConnected();

        void onConnectFail();

        void onReceive(SocketMessage socketMessage);

        void onDisConnect();
    }

    private class MessageHeartCheckReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.d(TAG, "收到心跳广播");
            String action = intent.getAction();

            if (ACTION_HEART.equals(action)) {
                // Group is the time at which the alarm was armed; it is -1 when the broadcast came
                // from connect, which adds no extras.
                long alarmGroup = intent.getLongExtra("Group", -1);
                // Broadcasts sent by the alarm record the current time as the base for the next
                // alarm; any other broadcast clears it, so the next alarm is timed from now.
                if (intent.getBooleanExtra("Alarm", false)) {
                    mLastHeartCalendar = Calendar.getInstance();
                } else {
                    mLastHeartCalendar = null;
                }

                // The previous task is cancelled first, so at most one heartbeat task runs at a
                // time.
                if (mTimerTask != null) {
                    mTimerTask.cancel();
                    mTimerTask = null;
                }
                if (!isStopConnect.get()) {
                    mTimerTask = new MyCountDownTimer(alarmGroup);
                    // A delay of 0 sends a heartbeat right away, then again every HEART_TIME ms
                    // until the task is cancelled.
                    mTimer.schedule(mTimerTask, 0, HEART_TIME);

                    // 重新启动定时器
                    resetHeartCounter();
                }
            }
        }
    }


    private class ConnectCheckReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (sLongPollingServiceListener != null) {
                sLongPollingServiceListener.onCheck();
            }
        }
    }

    /**
     * Timer task that sends a heartbeat on each run and logs the alarm group it was started for.
     */
    private class MyCountDownTimer extends java.util.TimerTask {

        private long alarmGroup;

        public MyCountDownTimer(long alarmGroup) {
            this.alarmGroup = alarmGroup;
        }

        @Override
        public void run() {
            // 发送心跳
            LogUtils.d(TAG, "alarmGroup---" + alarmGroup);
            sendHeartPackage();
        }
    }

    /**
     * A single Timer thread serves every heartbeat task; release cancels it for good.
     */
    private final Timer mTimer = new Timer();
    private TimerTask mTimerTask;

    @Override
    public void run() {
        while (!isStopConnect.get()) {
            // This inner wait does not check isStopConnect. Each pass lengthens the sleep (15000,
            // 20000, ... up to 300000 ms) and reports onReConnect.
            while (!isNetWorkEnable()) {
                try {
                    mRetryTime = Math.min(mRetryTime + RETRY_CONNECT_STEP_TIME, RETRY_CONNECT_MAX_TIME);
                    Thread.sleep(mRetryTime);
                } catch (InterruptedException ex) {

                }
                if (sLongPollingServiceListener != null) {
                    sLongPollingServiceListener.onReConnect();
                }
            }

            // The first attempt reads 0 and is silent; later attempts report onReConnect.
            if (mConnectCount.getAndIncrement() > 0) {
                LogUtils.d(TAG, "重新连接Socket服务器");
                if (sLongPollingServiceListener != null) {
                    sLongPollingServiceListener.onReConnect();
                }
            }
            try {
                connect();
                // A successful connect resets the backoff to 10000 ms.
                mRetryTime = RETRY_CONNECT_MIN_TIME;
                LogUtils.d(TAG, "连接Socket服务器成功");
                if (sLongPollingServiceListener != null) {
                    sLongPollingServiceListener.onConnected();
                }
            } catch (Throwable e) {
                // Covers a bad host setting, DNS failure and connect errors. A partly opened
                // channel is closed, onConnectFail is reported, and the loop falls through to the
                // backoff sleep.
                e.printStackTrace();
                if (mSocketChannel != null) {
                    if (mSocketChannel.socket() != null) {
                        IOUtils.closeQuietly(mSocketChannel.socket());
                    }
                    IOUtils.closeQuietly(mSocketChannel);
                }
                LogUtils.d(TAG, "连接Socket服务器失败");
                if (sLongPollingServiceListener != null) {
                    sLongPollingServiceListener.onConnectFail();
                }
            }

            while (isConnect() && !isStopConnect.get()) {
                try {
                    // Blocks until the socket is readable, sendPackage calls wakeup, or connectNow
                    // or sendPackage interrupts the thread.
                    int count = mWriteReadSelector.select();
                    // 清除中断标志,否则之后的select会立即返回
                    Thread.interrupted();
                    if (!isStopConnect.get()) {
                        if (count > 0) {
                            Set<SelectionKey> selectionKeys = mWriteReadSelector.selectedKeys();
                            Iterator<SelectionKey> iter = selectionKeys.iterator();
                            while (iter.hasNext()) {
                                SelectionKey key = iter.next();
                                // Parses one whole frame per readable event; frames with an ID of
                                // 0 or less are not delivered to the listener.
                                if (key.isReadable()) {
                                    SocketChannel sc = (SocketChannel) key.channel();
                                    SocketMessage socketMessage = SocketMessageParser.parserBytesToSocketMessage(sc);
                                    if (socketMessage.getMessageID() > 0 && sLongPollingServiceListener != null) {
                                        sLongPollingServiceListener.onReceive(socketMessage);
                                    }
                                }
                                // The key must be removed from the selected set, or the next
                                // select would report it again.
                                iter.remove();
                            }
                        }
                        // Written after every select: a wakeup taken by a select that found data to
                        // read would otherwise leave the queued data until the next wakeup.
                        // Iterated under the list's lock: a send from another thread meanwhile would
                        // otherwise throw ConcurrentModificationException and drop the connection.
                        synchronized (mWriteDataList) {
                            while (!mWriteDataList.isEmpty()) {
                                // 写数据
                                Iterator<Object> writeDataIterator = mWriteDataList.iterator();
                                while (writeDataIterator.hasNext()) {
                                    byte[] data = (byte[]) writeDataIterator.next();
                                    ByteBuffer byteBuffer = ByteBuffer.wrap(data);
                                    // A non-blocking write may take only part of the buffer, so it
                                    // repeats until the whole frame is sent.
                                    while (byteBuffer.hasRemaining()) {
                                        mSocketChannel.write(byteBuffer);
                                    }
                                    writeDataIterator.remove();
                                }
                            }
                        }
                    } else {
                        break;
                    }
                } catch (Throwable e) {
                    // Any read, parse or write error ends the session: the channel is closed, the
                    // listener gets onDisConnect, and the outer loop sleeps and then reconnects.
                    e.printStackTrace();
                    IOUtils.closeQuietly(mSocketChannel);
                    disConnect("与服务器通信中发生异常:" + e.getMessage());
                    break;
                }
            }

            try {
                // The backoff runs after every session, whether it failed, dropped or was stopped;
                // an interrupt from connectNow ends the sleep early.
                mRetryTime = Math.min(mRetryTime + RETRY_CONNECT_STEP_TIME, RETRY_CONNECT_MAX_TIME);
                Thread.sleep(mRetryTime);
            } catch (InterruptedException ex) {

            }
        }
    }

    /**
     * Current backoff in ms; the worker thread changes it, and so do connectNow and
     * getRetryConnectTime's callers' triggers.
     */
    private int mRetryTime = RETRY_CONNECT_MIN_TIME;

    public int getRetryConnectTime() {
        return mRetryTime;
    }

    /**
     * Cancels the heartbeat task and closes the selector, socket and channel, swallowing errors.
     * onDisConnect is always called, including from connect before each new attempt.
     */
    public void disConnect(String why) {
        try {
            LogUtils.i(TAG, "断开Socket连接:" + why);
            if (mTimerTask != null)
                mTimerTask.cancel();
            if (mWriteReadSelector != null) {
                IOUtils.closeQuietly(mWriteReadSelector);
            }
            if (mSocketChannel != null) {
                IOUtils.closeQuietly(mSocketChannel.socket());
                IOUtils.closeQuietly(mSocketChannel);
            }
        } catch (Throwable e) {

        }
        if (sLongPollingServiceListener != null) {
            sLongPollingServiceListener.onDisConnect();
        }
    }

    /**
     * Expects HOST_SESSION as host:port; for example, h:9000 gives host h and port 9000. An empty
     * value, a missing or non-numeric port, or a port of 0 or less throws, and run reports that as
     * a failed connect.
     */
    private void connect() throws Throwable {
        disConnect("");
        if (TextUtils.isEmpty(BaseApplication.HOST_SESSION)) {
            throw new Exception();
        }
        LogUtils.d(TAG, "开始连接Socket服务器");

        String[] sessionStrs = BaseApplication.HOST_SESSION.split(":");
        String sessionHost = sessionStrs[0];
        int sessionPort = Integer.valueOf(sessionStrs[1]);
        if (TextUtils.isEmpty(sessionHost) || sessionPort <= 0) {
            throw new ClientException("sessionHost or sessionPort is error");
        }

        // DNS缓存时间设置为0
        Security.setProperty("networkaddress.cache.ttl", "0");
        // These are JVM-wide security properties, so turning off DNS caching applies to every
        // lookup in the process, not only this socket.
        Security.setProperty("networkaddress.cache.negative.ttl", "0");
        InetSocketAddress addr = new InetSocketAddress(sessionHost, sessionPort);
        // open connects in blocking mode and returns only once the connection succeeds or fails.
        mSocketChannel = SocketChannel.open(addr);
        // 设置读超时
        mSocketChannel.socket().setSoTimeout(10 * 1000);
        mSocketChannel.socket().setKeepAlive(true);      // 支持 保活
        mSocketChannel.socket().setTcpNoDelay(true);     // 禁用 延迟发送
        // Linger on with a timeout of 0 makes close drop unsent data and reset the connection at
        // once.
        mSocketChannel.socket().setSoLinger(true, 0);
        // 配置非阻塞,注册读事件
        mSocketChannel.configureBlocking(false);
        mWriteReadSelector = Selector.open();
        // register requires a non-blocking channel, which is why the mode change comes first. Only
        // reads are watched; writes are done directly in the select loop.
        mSocketChannel.register(mWriteReadSelector, SelectionKey.OP_READ);
        // Starts the heartbeat cycle for the new connection through the heart receiver.
        sendBroadcast(new Intent(ACTION_HEART));
    }

    /**
     * Resets the backoff to the minimum and interrupts the worker, which cuts short its current
     * sleep or select. Does nothing before onCreate has started the thread.
     */
    public void connectNow() {
        if (mThread != null) {
            mRetryTime = RETRY_CONNECT_MIN_TIME;
            mThread.interrupt();
        }
    }

    private Thread mThread = null;
    private NetworkEvents mNetworkEvents;

    /**
     * True only with a non-null selector and a connected socket whose input and output are both
     * still open.
     */
    public boolean isConnect() {
        return mWriteReadSelector != null
                && mSocketChannel != null
                && mSocketChannel.isConnected()
                && mSocketChannel.socket() != null
                && !mSocketChannel.socket().isOutputShutdown()
                && !mSocketChannel.socket().isInputShutdown();
    }

    /**
     * When connected, queues the frame and wakes the selector so the worker writes it. Otherwise
     * the data is not queued, and the worker is interrupted so it retries sooner. Any error is
     * wrapped in SocketException.
     */
    public void sendPackage(byte[] data) throws SocketException {
        try {
            if (isConnect() && mWriteReadSelector != null) {
                LogUtils.d(TAG, "写入数据");
                mWriteDataList.add(data);
                mWriteReadSelector.wakeup();
            } else {
                if (mThread != null) {
                    mThread.interrupt();
                }
            }
        } catch (Throwable e) {
            throw new SocketException(e);
        }
    }

    // 获取电源锁
    private void acquireWakeLock() {
        // Creates and acquires at most one partial wake lock; a call made while one is held does
        // nothing.
        if (null == mWakeLock) {
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PosLogUtilsocationService");
            if (null != mWakeLock) {
                mWakeLock.acquire();
            }
        }
    }

    // 释放设备电源锁
    private void releaseWakeLock() {
        if (null != mWakeLock) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    /**
     * Base time for the next alarm, set when an alarm broadcast arrives; resetHeartCounter shifts
     * this object itself forward by 295 seconds.
     */
    private Calendar mLastHeartCalendar = null;

    // 重新设置心跳时间
    private void resetHeartCounter() {
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ACTION_HEART)
                .putExtra("Alarm", true)
                .putExtra("Group", System.currentTimeMillis());

        // Reusing the same request code with FLAG_CANCEL_CURRENT, plus the cancel call, means each
        // call replaces the pending heart alarm instead of adding another.
        PendingIntent pi = PendingIntent.getBroadcast(this, REQUEST_CODE_HEART_ALARM,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
        am.cancel(pi);

        // Example: an alarm handled at time T sets the next one at T plus 295 s. RTC_WAKEUP wakes
        // the device to deliver it.
        if (mLastHeartCalendar != null) {
            mLastHeartCalendar.add(Calendar.SECOND, 295);
            am.set(AlarmManager.RTC_WAKEUP, mLastHeartCalendar.getTimeInMillis(), pi);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + ALARM_TIME, pi);
        }
        LogUtils.d(TAG, "设置心跳时间：" + ALARM_TIME);
    }

    /**
     * 接收网络状态切换消息
     */
    public void onEventMainThread(ConnectivityChanged event) {
        // Only a change from not connected to mobile or Wi-Fi triggers connectNow. Repeated
        // connected events are ignored until a non-connected event arrives.
        if (event.getConnectivityStatus() == ConnectivityStatus.MOBILE_CONNECTED
                || event.getConnectivityStatus() == ConnectivityStatus.WIFI_CONNECTED) {
            if (!mLastConnectStatus) {
                mLastConnectStatus = true;
                connectNow();
            }
        } else {
            mLastConnectStatus = false;
        }
    }

    /**
     * Starts false, so the first connected event after start triggers connectNow.
     */
    private boolean mLastConnectStatus = false;

    // 发送心跳包
    private void sendHeartPackage() {
        // Runs on the Timer thread. The partial wake lock keeps the CPU running while onHeartTime
        // runs, and is released even if that call throws.
        try {
            acquireWakeLock();
            if (sLongPollingServiceListener != null) {
                sLongPollingServiceListener.onHeartTime();
            }
        } finally {
            releaseWakeLock();
        }
    }
}
