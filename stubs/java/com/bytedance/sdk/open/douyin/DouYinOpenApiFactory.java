// Stand-in for the Douyin open SDK (com.bytedance.ies.ugc.aweme:opensdk-*): a sign-in and share service, not served by Maven Central.
package com.bytedance.sdk.open.douyin;

import android.app.Activity;
import android.text.TextUtils;

import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;

public class DouYinOpenApiFactory {
    private static DouYinOpenConfig config;

    public static boolean init(DouYinOpenConfig douYinOpenConfig) {
        if (douYinOpenConfig == null || TextUtils.isEmpty(douYinOpenConfig.clientKey)) return false;
        config = douYinOpenConfig;
        return true;
    }

    public static DouYinOpenApi create(Activity activity) {
        if (config == null) throw new IllegalStateException("DouYinOpenApiFactory.init() must be called first");
        return new DouYinOpenApi(activity);
    }
}
