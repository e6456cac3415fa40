package com.sellelix.aijian.ui.source.bean

/**
 * accessKeyId	String	AccessKeyId
 * accessKeySecret	String	AccessKeySecret
 * bucket	String	bucket
 * endpoint	String	endpoint
 * expiration	String	过期时间
 * region	String	region
 * securityToken	String	token
 * ossUrl	String	访问路径
 */
data class QuerySksTokenBean(
    val accessKeyId: String,
    val accessKeySecret: String,
    val bucket: String,
    val endpoint: String,
    val expiration: String,
    val region: String,
    val securityToken: String,
    val ossUrl: String
)
