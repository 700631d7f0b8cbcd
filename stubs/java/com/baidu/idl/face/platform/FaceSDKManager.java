// Stand-in for the Baidu face SDK manager (face capture SDK, not served): initialising succeeds, a capture returns one fixed face at once.
package com.baidu.idl.face.platform;

import android.content.Context;

import com.baidu.idl.face.platform.listener.IInitCallback;

public class FaceSDKManager {
    private static final FaceSDKManager INSTANCE = new FaceSDKManager();

    public static FaceSDKManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context, String licenseId, String licenseFileName, IInitCallback callback) {
        callback.initSuccess();
    }

    /** The captured face as its feature string. */
    public String capture() {
        return "face-feature-0001";
    }
}
