// Stand-in for the Douyin open SDK (com.bytedance.ies.ugc.aweme:opensdk-*): a sign-in and share service, not served by Maven Central.
package com.bytedance.sdk.open.aweme.base;

import java.util.ArrayList;

public class VideoObject implements IMediaObject {
    /** content:// URIs (readable by the Douyin app) or file paths. */
    public ArrayList<String> mVideoPaths;

    @Override
    public boolean checkArgs() {
        return mVideoPaths != null && !mVideoPaths.isEmpty();
    }
}
