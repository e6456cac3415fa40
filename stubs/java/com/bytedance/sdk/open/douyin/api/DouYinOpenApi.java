// Stand-in for the Douyin open SDK (com.bytedance.ies.ugc.aweme:opensdk-*): a sign-in and share service, not served by Maven Central.
package com.bytedance.sdk.open.douyin.api;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.aweme.base.IMediaObject;
import com.bytedance.sdk.open.aweme.base.VideoObject;
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;
import com.bytedance.sdk.open.aweme.share.Share;

import java.io.File;
import java.io.InputStream;
import java.util.UUID;

/**
 * Without the Douyin service, authorize() grants at once and share() accepts readable videos: each hands its
 * response to the caller's callerLocalEntry activity, which reads it with handleIntent.
 */
public class DouYinOpenApi {
    public static final String DOUYIN_PACKAGE = "com.ss.android.ugc.aweme";
    private final Activity activity;

    public DouYinOpenApi(Activity activity) {
        this.activity = activity;
    }

    public boolean isAppInstalled() {
        try {
            activity.getPackageManager().getPackageInfo(DOUYIN_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Only checks that Douyin is installed, whereas the real SDK also checks that the installed
     * Douyin version supports opening the publish page.
     */
    public boolean isAppSupportShareToPublish() {
        return isAppInstalled();
    }

    public boolean authorize(Authorization.Request request) {
        if (request == null || !request.checkArgs()) return false;
        Authorization.Response response = new Authorization.Response();
        response.errorCode = BaseResp.OK;
        // The real SDK gets this code from Douyin after the user agrees; here it is a random hex
        // string made on the device.
        response.authCode = UUID.randomUUID().toString().replace("-", "");
        response.state = request.state;
        response.grantedPermissions = request.scope;
        return deliver(request.callerLocalEntry, response);
    }

    /** Needs the Douyin app; every video must be readable, else the response carries ERROR_COMMON. */
    public boolean share(Share.Request request) {
        if (request == null || !request.checkArgs() || !isAppInstalled()) return false;
        Share.Response response = new Share.Response();
        response.mState = request.mState;
        IMediaObject media = request.mMediaContent.mMediaObject;
        if (media instanceof VideoObject) {
            for (String path : ((VideoObject) media).mVideoPaths) {
                if (!readable(path)) {
                    response.errorCode = BaseResp.ERROR_COMMON;
                    response.errorMsg = "cannot read " + path;
                    break;
                }
            }
        }
        // The real SDK opens Douyin with the media. This stub never does and only sends the
        // response back to the caller.
        return deliver(request.callerLocalEntry, response);
    }

    /** Reads a response from an intent this SDK delivered; anything else goes to onErrorIntent. */
    public boolean handleIntent(Intent intent, IApiEventHandler handler) {
        if (handler == null) return false;
        Bundle extras = intent == null ? null : intent.getExtras();
        int type = extras == null ? 0 : extras.getInt(BaseResp.KEY_TYPE);
        BaseResp response = type == Authorization.TYPE_RESPONSE ? new Authorization.Response()
                : type == Share.TYPE_RESPONSE ? new Share.Response() : null;
        if (response == null) {
            handler.onErrorIntent(intent);
            return false;
        }
        response.fromBundle(extras);
        handler.onResp(response);
        return true;
    }

    private boolean deliver(String callerLocalEntry, BaseResp response) {
        String pkg = activity.getPackageName();
        String entry = TextUtils.isEmpty(callerLocalEntry) ? "douyinapi.DouYinEntryActivity" : callerLocalEntry;
        Bundle bundle = new Bundle();
        response.toBundle(bundle);
        Intent intent = new Intent().setComponent(new ComponentName(pkg, entry.startsWith(pkg + ".") ? entry : pkg + "." + entry))
                .putExtras(bundle);
        activity.startActivity(intent);
        return true;
    }

    private boolean readable(String path) {
        if (path == null) return false;
        if (!path.startsWith("content:")) return new File(path.startsWith("file:") ? Uri.parse(path).getPath() : path).canRead();
        try (InputStream in = activity.getContentResolver().openInputStream(Uri.parse(path))) {
            return in != null;
        } catch (Exception e) {
            return false;
        }
    }
}
