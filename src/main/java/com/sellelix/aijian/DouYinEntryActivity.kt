package com.sellelix.aijian

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.bytedance.sdk.open.aweme.authorize.model.Authorization
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler
import com.bytedance.sdk.open.aweme.common.model.BaseReq
import com.bytedance.sdk.open.aweme.common.model.BaseResp
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory
import org.greenrobot.eventbus.EventBus

/**
 * Named as callerLocalEntry in the Douyin SDK requests: receives their results, posts a successful
 * authorization's code as DouyinEvent, and closes.
 */
class DouYinEntryActivity : Activity(), IApiEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DouYinOpenApiFactory.create(this).handleIntent(intent, this)
        finish()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        DouYinOpenApiFactory.create(this).handleIntent(intent, this)
        finish()
    }

    override fun onReq(req: BaseReq?) {}

    override fun onResp(resp: BaseResp?) {
        // A share result needs nothing here; the server learns of the publish through the share id.
        if (resp is Authorization.Response && resp.isSuccess && !resp.authCode.isNullOrEmpty()) {
            EventBus.getDefault().post(DouyinEvent(resp.authCode))
        }
    }

    override fun onErrorIntent(intent: Intent?) {}
}
