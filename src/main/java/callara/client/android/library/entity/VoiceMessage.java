/*
 * Body of a chat voice message: main and backup audio Uris and its length.
 */
package callara.client.android.library.entity;

import android.net.Uri;

/**
 * 聊天语音消息
 */
public class VoiceMessage {

    public Uri voiceUri;

    public Uri voiceBackupUri;

    /** 时长（秒） */
    public int time;

}
