/*
 * Builds one shared OkHttpClient whose sockets are bound to a chosen network each time a socket is
 * made. The client takes its timeouts from ApiConfig and signs requests through
 * SignatureInterceptor. Every createSocket overload asks bestNetwork for a validated Internet
 * network, using Wi-Fi before cellular before anything else, and then uses that network's socket
 * factory. If no such network exists, it builds a plain unbound Socket. The network is chosen
 * again for each new socket, so a network change affects later connections only.
 */
package com.teltania.pachinko.data.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log

import com.teltania.pachinko.PachinkoApplication

import java.net.InetAddress
import java.net.Socket
import java.util.concurrent.TimeUnit

import javax.net.SocketFactory

import okhttp3.OkHttpClient

/**
 * Creates a single shared OkHttpClient that always binds sockets to the
 * best available Internet-capable network.
 */
object ApiClient {

    private fun logMessage(message: String) {
        Log.d("ApiClient", message)
    }

    /**
     * Built on first access, and every later read returns the same instance.
     */
    val okHttp: OkHttpClient by lazy { buildClient() }

    private fun buildClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(ApiConfig.CONNECT_TIMEOUT_SEC, TimeUnit.SECONDS)
            .readTimeout(ApiConfig.READ_TIMEOUT_SEC, TimeUnit.SECONDS)
            .socketFactory(InternetAwareSocketFactory())
            .addInterceptor(SignatureInterceptor())
            .build()
    }

    /**
     * Wraps the standard SocketFactory so every regular socket is bound to the
     * best validated Internet network found via ConnectivityManager (Wi-Fi
     * before cellular), falling back to an unbound socket.
     */
    private class InternetAwareSocketFactory : SocketFactory() {

        /**
         * Returns null when no network has both INTERNET and VALIDATED, which makes every
         * createSocket below fall back to an unbound Socket.
         */
        private fun bestNetwork(): Network? {
            val cm = PachinkoApplication.instance
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            return cm.allNetworks
                .mapNotNull { network ->
                    val caps = cm.getNetworkCapabilities(network) ?: return@mapNotNull null
                    if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                    ) network else null
                }
                .maxByOrNull { network ->
                    val caps = cm.getNetworkCapabilities(network)!!
                    when {
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 2
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
                        else -> 0
                    }
                }
        }

        /**
         * Returns an unconnected socket that the caller connects itself, still bound to the chosen
         * network when one was found.
         */
        override fun createSocket(): Socket =
            bestNetwork()?.socketFactory?.createSocket() ?: Socket()

        override fun createSocket(host: String, port: Int): Socket =
            bestNetwork()?.socketFactory?.createSocket(host, port) ?: Socket(host, port)

        override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
            bestNetwork()?.socketFactory?.createSocket(host, port, localHost, localPort)
                ?: Socket(host, port, localHost, localPort)

        override fun createSocket(host: InetAddress, port: Int): Socket =
            bestNetwork()?.socketFactory?.createSocket(host, port) ?: Socket(host, port)

        override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
            bestNetwork()?.socketFactory?.createSocket(address, port, localAddress, localPort)
                ?: Socket(address, port, localAddress, localPort)
    }
}
