package expo.modules.xpeakpushcapability

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import expo.modules.kotlin.Promise
import java.lang.reflect.Proxy
import java.util.concurrent.atomic.AtomicBoolean

const val VIVO_PUSH_LOG_TAG = "SysanorVivoPush"

/** 通过反射调用 vivo PushClient.isSupport；任何异常都视为不支持。 */
internal fun isVivoPushSupported(context: Context): Boolean {
    return try {
        val client = vivoPushClient(context) ?: return false
        val result = client.javaClass.getMethod("isSupport").invoke(client)
        // Anything other than a Boolean counts as unsupported.
        result as? Boolean ?: false
    } catch (_: Throwable) {
        false
    }
}

private fun vivoPushClient(context: Context): Any? = try {
    val cls = Class.forName("com.vivo.push.PushClient")
    cls.getMethod("getInstance", Context::class.java).invoke(null, context)
} catch (_: Throwable) {
    null
}

fun pushFailureDetail(error: Throwable): String {
    // Reflective calls wrap failures in InvocationTargetException, so the message is taken from
    // the deepest cause.
    val root = generateSequence(error) { it.cause }.last()
    // Runs of 25 or more token-like characters become "[redacted]", and the result is cut to 160
    // characters.
    val message = root.message?.trim()?.replace(Regex("[A-Za-z0-9+/=_-]{25,}"), "[redacted]")?.take(160).orEmpty()
    val detail = if (message.isEmpty()) root.javaClass.simpleName else "${root.javaClass.simpleName}:$message"
    // For example: "InvocationTargetException cause=IllegalStateException:not ready".
    return if (root === error) detail else "${error.javaClass.simpleName} cause=$detail"
}

/** 流程：配置 → initialize → turnOnPush → 监听 state → getRegId，8 秒后超时。 */
internal fun fetchVivoRegId(context: Context, promise: Promise, onLateToken: (String) -> Unit) {
    val settled = AtomicBoolean(false)
    fun finish(clientId: String?, reason: String) {
        // A blank or whitespace-only regId counts as no token.
        val token = clientId?.trim()?.takeIf { it.isNotEmpty() }
        // The first call to settle wins, whether from the timeout or a callback, so the promise
        // resolves exactly once. A non-empty token that arrives later goes to onLateToken on the
        // main thread instead.
        if (!settled.compareAndSet(false, true)) {
            if (token != null) {
                Log.w(VIVO_PUSH_LOG_TAG, "regId arrived after timeout")
                Handler(Looper.getMainLooper()).post { onLateToken(token) }
            } else {
                Log.w(VIVO_PUSH_LOG_TAG, "regId late result ignored reason=$reason")
            }
            return
        }
        if (token == null) Log.w(VIVO_PUSH_LOG_TAG, "regId unavailable reason=$reason")
        promise.resolve(token)
    }

    // The timer is posted first and never cancelled. If an earlier call has already settled, it
    // only logs "late result ignored reason=timeout".
    Handler(Looper.getMainLooper()).postDelayed({ finish(null, "timeout") }, 8_000L)
    val client = vivoPushClient(context)
    if (client == null) {
        finish(null, "no-client")
        return
    }

    val configCls: Class<*>
    val pushConfig: Any?
    try {
        configCls = Class.forName("com.vivo.push.PushConfig")
        val builderCls = Class.forName("com.vivo.push.PushConfig\$Builder")
        val builder = builderCls.getDeclaredConstructor().newInstance()
        builderCls.getMethod("agreePrivacyStatement", Boolean::class.javaPrimitiveType).invoke(builder, true)
        pushConfig = builderCls.getMethod("build").invoke(builder)
    } catch (t: Throwable) {
        finish(null, "stage=turn-on ${pushFailureDetail(t)}")
        return
    }

    try {
        client.javaClass.getMethod("initialize", configCls).invoke(client, pushConfig)
    } catch (t: Throwable) {
        finish(null, "stage=initialize ${pushFailureDetail(t)}")
        return
    }

    try {
        val actionListenerCls = Class.forName("com.vivo.push.IPushActionListener")
        val queryListenerCls = Class.forName("com.vivo.push.listener.IPushQueryActionListener")
        val getRegIdMethod = client.javaClass.getMethod("getRegId", queryListenerCls)
        val queryListener = Proxy.newProxyInstance(queryListenerCls.classLoader, arrayOf(queryListenerCls)) { _, method, args ->
            when (method.name) {
                "onSuccess" -> finish(args?.firstOrNull() as? String, "empty-token")
                "onFail" -> finish(null, "query-fail=${(args?.firstOrNull() as? Number)?.toInt() ?: "missing"}")
            }
            null
        }
        val actionListener = Proxy.newProxyInstance(actionListenerCls.classLoader, arrayOf(actionListenerCls)) { _, method, args ->
            if (method.name != "onStateChanged") return@newProxyInstance null
            val state = (args?.firstOrNull() as? Number)?.toInt()
            // 0 表示开启成功，其他值连同具体码一起作为失败原因。
            if (state != 0) {
                finish(null, "state=${state ?: "missing"}")
                return@newProxyInstance null
            }
            try {
                // The regId query runs only after turnOnPush reports state 0.
                getRegIdMethod.invoke(client, queryListener)
            } catch (t: Throwable) {
                finish(null, "stage=query ${pushFailureDetail(t)}")
            }
            null
        }
        client.javaClass.getMethod("turnOnPush", actionListenerCls).invoke(client, actionListener)
    } catch (t: Throwable) {
        finish(null, "stage=turn-on ${pushFailureDetail(t)}")
    }
}
