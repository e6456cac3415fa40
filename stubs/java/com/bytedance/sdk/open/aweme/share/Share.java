// Stand-in for the Douyin open SDK (com.bytedance.ies.ugc.aweme:opensdk-*): a sign-in and share service, not served by Maven Central.
package com.bytedance.sdk.open.aweme.share;

import android.os.Bundle;

import com.bytedance.sdk.open.aweme.base.MediaContent;
import com.bytedance.sdk.open.aweme.base.ShareParam;
import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;

public class Share {
    public static final int TYPE_REQUEST = 3;
    public static final int TYPE_RESPONSE = 4;

    public static class Request extends BaseReq {
        public MediaContent mMediaContent;
        /** Caller's token for this share, echoed in the response. */
        public String mState;
        public ShareParam shareParam;
        /** Open the publish page directly instead of the editor. */
        public boolean shareToPublish;

        @Override
        public int getType() {
            return TYPE_REQUEST;
        }

        @Override
        public boolean checkArgs() {
            return mMediaContent != null && mMediaContent.mMediaObject != null && mMediaContent.mMediaObject.checkArgs();
        }
    }

    public static class Response extends BaseResp {
        public String mState;

        @Override
        public int getType() {
            return TYPE_RESPONSE;
        }

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putString("_aweme_open_sdk_params_state", mState);
        }

        @Override
        public void fromBundle(Bundle bundle) {
            super.fromBundle(bundle);
            mState = bundle.getString("_aweme_open_sdk_params_state");
        }
    }
}
