// Stand-in for the Douyin open SDK (com.bytedance.ies.ugc.aweme:opensdk-*): a sign-in and share service, not served by Maven Central.
package com.bytedance.sdk.open.aweme.common.model;

import android.os.Bundle;

/** A result handed back to the caller's entry activity; it travels in the intent's extras. */
public abstract class BaseResp {
    public static final String KEY_TYPE = "_bytedance_params_type";
    public static final int OK = 0;
    public static final int ERROR_COMMON = -1;
    public static final int ERROR_CANCEL = -2;
    public int errorCode;
    public String errorMsg;
    public Bundle extras;

    public abstract int getType();

    public boolean isSuccess() {
        return errorCode == OK;
    }

    public boolean isCancel() {
        return errorCode == ERROR_CANCEL;
    }

    public void toBundle(Bundle bundle) {
        bundle.putInt(KEY_TYPE, getType());
        bundle.putInt("_bytedance_params_error_code", errorCode);
        bundle.putString("_bytedance_params_error_msg", errorMsg);
        bundle.putBundle("_bytedance_params_extra", extras);
    }

    public void fromBundle(Bundle bundle) {
        errorCode = bundle.getInt("_bytedance_params_error_code");
        errorMsg = bundle.getString("_bytedance_params_error_msg");
        extras = bundle.getBundle("_bytedance_params_extra");
    }
}
