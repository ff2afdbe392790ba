// Stand-in for the Tencent TRTC SDK definitions (native, device-only): plain constants and parameter holders.
package com.tencent.trtc;

public class TRTCCloudDef {
    public static final int TRTC_VIDEO_STREAM_TYPE_BIG = 0;

    public static class TRTCParams {
        public int sdkAppId;
        public String userId;
        public int roomId;
        public String userSig;
    }

    public static class TRTCVideoEncParam {
        public boolean enableAdjustRes;
        public int videoResolution;
        public int videoResolutionMode;
    }
}
