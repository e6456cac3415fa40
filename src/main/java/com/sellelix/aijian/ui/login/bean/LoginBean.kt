/*
 * Carries the access token, user id and username parsed from a login response.
 */
package com.sellelix.aijian.ui.login.bean

data class LoginBean(
    val accessToken: String,
    val userId: String,
    val username: String
)
