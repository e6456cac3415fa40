package com.sellelix.aijian

import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sellelix.aijian.util.Setting
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.net.HttpURLConnection
import java.net.URL

/**
 * The stand-in server for the tests, started once per sandbox. Each Robolectric sandbox has its own copy of this
 * object and of its server, so every use points `aijian.server` (read when the app starts) at this sandbox's one.
 */
object TestServer {
    private val started: StubServer = StubServer.start(0)
    val server: StubServer get() = started.also { System.setProperty("aijian.server", it.url()) }

    /** Runs the main looper until [done] holds, letting the app's network threads work in between. */
    fun waitFor(timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out; last toast: ${org.robolectric.shadows.ShadowToast.getTextOfLatestToast()}" }
            Thread.sleep(20)
        }
    }

    /** Logs [mobile] in on the server as a user would, and stores the session as CodeActivity does. */
    fun login(mobile: String = "13800000001") {
        post("api/user/sendCode", mapOf("mobile" to mobile, "operatorType" to 2))
        val data = post("api/user/login", mapOf("username" to mobile, "verifyCode" to server.lastCode(mobile), "loginType" to 1))
            .getAsJsonObject("data")
        Setting.token = data["accessToken"].asString
        Setting.userId = data["userId"].asString
        Setting.mobile = mobile
        Setting.userName = data["username"].asString
    }

    fun post(path: String, body: Any): JsonObject {
        val c = URL(server.url() + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        if (Setting.token.isNotEmpty()) c.setRequestProperty("Authorization", "Bearer ${Setting.token}")
        c.outputStream.use { it.write(Gson().toJson(body).toByteArray()) }
        return c.inputStream.use { Gson().fromJson(it.reader(), JsonObject::class.java) }
    }
}
