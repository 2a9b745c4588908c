/*
 * Base chat screen that keeps the message push connection alive and switches voice playback
 * between loudspeaker and earpiece using the proximity sensor. onCreate fetches the audio and
 * sensor services and the default proximity sensor. onResume registers this activity as the sensor
 * listener and reconnects the push controller when it is down, and onPause undoes the sensor and
 * audio-mode changes. Each proximity reading goes through setSpeakerphoneOn, which sets the
 * speaker flag, routing, volume stream and audio mode together. The message bar and add-panel
 * callbacks have empty bodies here.
 */
package callara.client.android.petstar.ui.message;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;

import callara.client.android.library.controller.MessagePushController;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.ui.message.bar.AddPanel;
import callara.client.android.petstar.ui.message.bar.MessageBar;

public abstract class ChatActivity extends PetstarActivity implements MessageBar.MessageBarListener,
        AddPanel.AddPanelListener,
        SensorEventListener {
    private AudioManager mAudioManager;
    private SensorManager mSensorManager;
    /**
     * Default proximity sensor. It is read again in onSensorChanged to get the maximum range used
     * as the far value.
     */
    private Sensor mSensor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    }

    @Override
    protected void onResume() {
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
        super.onResume();
        // Reconnects in two cases: the push service is not running, or it runs but is either
        // disconnected or not logged in. Both cases call restartConnect with the same label.
        if (!MessagePushController.getInstance().isServiceRunning()) {
            MessagePushController.getInstance().restartConnect("重启连接");
        } else if (!MessagePushController.getInstance().isConnect() || !MessagePushController.getInstance().isLogin()) {
            MessagePushController.getInstance().restartConnect("重启连接");
        }
    }

    @Override
    protected void onPause() {
        mSensorManager.unregisterListener(this);
        // Puts the audio mode back to normal so that an earpiece/in-call mode set by the sensor
        // does not outlast the screen.
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
        super.onPause();
    }

    /**
     * These message bar and add-panel callbacks do nothing here.
     */
    @Override
    public void onInputMessage(CharSequence content) {

    }

    @Override
    public void onTouchVoiceRecorder() {

    }

    @Override
    public void onInputVoice(Uri path, long timeLong) {

    }

    @Override
    public void onChoosePictures(Uri... uris) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        final float distance = event.values[0];
        // A reading equal to the sensor's maximum range counts as nothing near the phone, so the
        // speaker is used. Any smaller value, including a sensor that reports only near/far,
        // counts as near and switches to the earpiece.
        if (distance == mSensor.getMaximumRange()) {
            setSpeakerphoneOn(true);
        } else {
            setSpeakerphoneOn(false);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * The on branch routes to the speaker with the default volume stream and normal mode. The off
     * branch routes to a wired headset if one is plugged in, otherwise to the earpiece, and uses
     * the voice-call stream and in-call mode.
     */
    private void setSpeakerphoneOn(boolean on) {
        if (on) {
            mAudioManager.setSpeakerphoneOn(on);
            mAudioManager.setRouting(AudioManager.MODE_NORMAL, AudioManager.ROUTE_SPEAKER, AudioManager.ROUTE_ALL);
            setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
        } else {
            mAudioManager.setSpeakerphoneOn(on);
            if (mAudioManager.isWiredHeadsetOn()) {
                mAudioManager.setRouting(AudioManager.MODE_NORMAL, AudioManager.ROUTE_HEADSET, AudioManager.ROUTE_ALL);
            } else {
                mAudioManager.setRouting(AudioManager.MODE_NORMAL, AudioManager.ROUTE_EARPIECE, AudioManager.ROUTE_ALL);
            }
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            mAudioManager.setMode(AudioManager.MODE_IN_CALL);
        }
    }
}
