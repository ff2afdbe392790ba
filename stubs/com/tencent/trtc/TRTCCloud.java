// Stand-in for the Tencent TRTC SDK (native, device-only): keeps room, preview, audio and device state in memory.
package com.tencent.trtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.tencent.liteav.device.TXDeviceManager;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TRTCCloud {
    private static TRTCCloud instance;

    private final TXDeviceManager deviceManager = new TXDeviceManager(this::isPreviewing);
    private final Map<String, TXCloudVideoView> remoteViews = new HashMap<>();
    private final List<SentMessage> sentMessages = new ArrayList<>();
    private Handler mainHandler;
    private TRTCCloudListener listener;
    private TRTCCloudDef.TRTCParams roomParams;
    private TRTCCloudDef.TRTCVideoEncParam encoderParam;
    private TXCloudVideoView localView;
    private boolean inRoom;
    private int roomSession;
    private boolean previewing;
    private boolean audioOn;
    private boolean remoteAudioMuted;

    public static class SentMessage {
        public final int cmdId;
        public final byte[] data;

        SentMessage(int cmdId, byte[] data) {
            this.cmdId = cmdId;
            this.data = data;
        }

        public String text() {
            return data == null ? "" : new String(data, StandardCharsets.UTF_8);
        }
    }

    private TRTCCloud() {
    }

    /**
     * The context is ignored here, while the SDK needs it to create the instance.
     */
    public static synchronized TRTCCloud sharedInstance(Context context) {
        if (instance == null) instance = new TRTCCloud();
        return instance;
    }

    public static synchronized void destroySharedInstance() {
        instance = null;
    }

    public void setListener(TRTCCloudListener listener) {
        this.listener = listener;
    }

    public TXDeviceManager getDeviceManager() {
        return deviceManager;
    }

    public void enterRoom(TRTCCloudDef.TRTCParams params, int scene) {
        roomParams = params;
        inRoom = true;
        final int session = ++roomSession;
        final long start = SystemClock.elapsedRealtime();
        handler().post(() -> {
            // Delivered only if this room entry is still the current one.
            if (!inRoom || session != roomSession || listener == null) return;
            // Entry always succeeds here and reports elapsed milliseconds of at least 1. The SDK
            // reports a negative error code when entry fails.
            listener.onEnterRoom(Math.max(1, SystemClock.elapsedRealtime() - start));
        });
    }

    public void exitRoom() {
        inRoom = false;
        roomSession++;
        remoteViews.clear();
        handler().post(() -> {
            if (listener != null) listener.onExitRoom(0);
        });
    }

    public void startLocalPreview(boolean frontCamera, TXCloudVideoView view) {
        previewing = true;
        localView = view;
        deviceManager.switchCamera(frontCamera);
    }

    public void stopLocalPreview() {
        if (previewing) deviceManager.enableCameraTorch(false); // the torch goes out with the camera
        previewing = false;
        localView = null;
    }

    public void startLocalAudio(int quality) {
        // The quality is ignored; only the on state is kept.
        audioOn = true;
    }

    public void stopLocalAudio() {
        audioOn = false;
    }

    public void setVideoEncoderParam(TRTCCloudDef.TRTCVideoEncParam param) {
        encoderParam = param;
    }

    public void startRemoteView(String userId, int streamType, TXCloudVideoView view) {
        if (view == null) remoteViews.remove(userId);
        else remoteViews.put(userId, view);
    }

    public void stopRemoteView(String userId, int streamType) {
        remoteViews.remove(userId);
    }

    public void muteAllRemoteAudio(boolean mute) {
        remoteAudioMuted = mute;
    }

    public boolean sendCustomCmdMsg(int cmdId, byte[] data, boolean reliable, boolean ordered) {
        // Unlike the SDK, this checks no cmdId range, size or rate limit, and it ignores reliable
        // and ordered.
        if (!inRoom) return false;
        sentMessages.add(new SentMessage(cmdId, data == null ? null : data.clone()));
        return true;
    }

    public TRTCCloudListener getListener() {
        return listener;
    }

    public boolean isInRoom() {
        return inRoom;
    }

    public TRTCCloudDef.TRTCParams getRoomParams() {
        return roomParams;
    }

    public TXCloudVideoView getLocalView() {
        return localView;
    }

    public boolean isPreviewing() {
        return previewing;
    }

    public boolean isAudioOn() {
        return audioOn;
    }

    public boolean isRemoteAudioMuted() {
        return remoteAudioMuted;
    }

    public TXCloudVideoView getRemoteView(String userId) {
        return remoteViews.get(userId);
    }

    public TRTCCloudDef.TRTCVideoEncParam getEncoderParam() {
        return encoderParam;
    }

    public List<SentMessage> getSentMessages() {
        return Collections.unmodifiableList(sentMessages);
    }

    private Handler handler() {
        if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
        return mainHandler;
    }
}
