/*
 * Looks up the device MAC address as an uppercase, colon-separated string, stopping at the first
 * source that yields one. getMac tries the sysfs address files for eth0 and then wlan0, then
 * NetworkInterface for those two names, then any non-loopback interface. Each helper handles its
 * own errors by returning an empty string or null, so the next source is tried; if every source
 * fails, getMac returns an empty string.
 */
package com.teltania.pachinko.data.net

import android.util.Log
import java.io.File
import java.net.NetworkInterface
import java.util.Collections

/**
 * 设备信息获取工具。
 *
 * MAC 地址按多级 fallback 依次尝试获取，见 [getMac]。
 */
object DeviceInfo {

    private const val TAG = "DeviceInfo"

    const val DEBUG_MAC_OVERRIDE: String = "00:00:00:00:00:00"

    /**
     * 获取设备 MAC 地址（优先级：sysfs → NetworkInterface → 首个非环回接口）。
     * 无法获取时返回空字符串。
     */
    fun getMac(): String {
        // 三级 fallback：
        //  1. /sys/class/net/<iface>/address 文本文件
        //  2. Java NetworkInterface（eth0、wlan0）
        //  3. 第一个非环回且有 MAC 的网络接口

        // 尝试读 /sys/class/net/<iface>/address
        for (iface in listOf("eth0", "wlan0")) {
            val mac = readMacFromSysfs(iface)
            // An empty or all-zero reading counts as absent, so the search moves on; uppercasing
            // matches the %02X output of the other sources.
            if (mac.isNotEmpty() && mac != "00:00:00:00:00:00") {
                Log.d(TAG, "MAC from /sys/class/net/$iface/address: $mac")
                return mac.uppercase()
            }
        }

        // NetworkInterface
        tryGetMac("eth0")?.let { return it }
        tryGetMac("wlan0")?.let { return it }

        // 遍历所有网络接口找第一个非环回且有 MAC 的
        tryGetFirstNonLoopback()?.let { return it }

        Log.w(TAG, "无法获取 MAC 地址，所有方式均失败")
        return ""
    }

    private fun readMacFromSysfs(iface: String): String {
        return try {
            val f = File("/sys/class/net/$iface/address")
            if (!f.exists()) return ""
            // trim drops surrounding whitespace such as the file's trailing newline.
            f.readText().trim()
        } catch (e: Exception) {
            Log.w(TAG, "读取 /sys/class/net/$iface/address 失败: ${e.message}")
            ""
        }
    }

    private fun tryGetMac(ifName: String): String? {
        return runCatching {
            // runCatching is inline, so these returns leave tryGetMac itself with null; any
            // exception also becomes null through getOrNull.
            val ni = NetworkInterface.getByName(ifName) ?: return null
            val mac = ni.hardwareAddress ?: return null
            if (mac.isEmpty()) return null
            // Each byte becomes two uppercase hex digits, so a byte of -86 prints as AA.
            mac.joinToString(":") { String.format("%02X", it) }.also {
                Log.d(TAG, "MAC from NetworkInterface $ifName: $it")
            }
        }.getOrNull()
    }

    /**
     * Interfaces are checked in the order the system lists them; the result is null if none
     * qualifies or enumeration throws.
     */
    private fun tryGetFirstNonLoopback(): String? {
        return runCatching {
            Collections.list(NetworkInterface.getNetworkInterfaces())
                .firstOrNull { !it.isLoopback && it.hardwareAddress?.isNotEmpty() == true }
                ?.hardwareAddress
                ?.joinToString(":") { String.format("%02X", it) }
                ?.also { Log.d(TAG, "MAC from first non-loopback: $it") }
        }.getOrNull()
    }
}
