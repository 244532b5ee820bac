package ru.zenrovia.clouddrive

import java.net.HttpURLConnection

/**
 * The host's part: Android's HttpURLConnection accepts PATCH, the JVM's (which Robolectric uses) refuses it.
 * Lets the JVM's connection send PATCH as a device does (needs --add-opens java.base/java.net, see app/pom.xml).
 */
object JvmHttpPatch {
    fun allow() {
        val field = HttpURLConnection::class.java.getDeclaredField("methods").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val methods = field.get(null) as Array<String>
        if ("PATCH" !in methods) methods[methods.indexOf("TRACE")] = "PATCH"
    }
}
