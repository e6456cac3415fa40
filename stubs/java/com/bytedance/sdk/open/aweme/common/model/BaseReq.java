// Stand-in for the Douyin open SDK (com.bytedance.ies.ugc.aweme:opensdk-*): a sign-in and share service, not served by Maven Central.
package com.bytedance.sdk.open.aweme.common.model;

import android.os.Bundle;

public abstract class BaseReq {
    public Bundle extras;
    public String callerPackage;
    /** Class name of the caller's activity that receives the response. */
    public String callerLocalEntry;

    public abstract int getType();

    public boolean checkArgs() {
        return true;
    }
}
