// Stand-in for the native part of the serial-port library (android.serialport.SerialPort, served as
// com.licheedev:android-serialport): its JNI library can't load on a JVM, so this Robolectric shadow
// replaces the constructor and the streams and routes each device path to its device stand-in:
// /dev/ttyS3 → ScannerStub (the code scanner), /dev/ttyS5 → MainboardStub (the mainboard).
package com.teltania.pachinko.stubs

import android.serialport.SerialPort
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = SerialPort::class, isInAndroidSdk = false)
class ShadowSerialPort {
    private var device: SerialDevice? = null

    @Implementation
    protected fun __constructor__(device: File, baudrate: Int, dataBits: Int, parity: Int, stopBits: Int, flags: Int) {
        this.device = when (device.path) {
            "/dev/ttyS3" -> ScannerStub
            "/dev/ttyS5" -> MainboardStub
            else -> throw IOException("no such device: ${device.path}")
        }
    }

    @Implementation
    protected fun getInputStream(): InputStream = device!!.input

    @Implementation
    protected fun getOutputStream(): OutputStream = object : OutputStream() {
        override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)
        override fun write(b: ByteArray, off: Int, len: Int) = device!!.write(b.copyOfRange(off, off + len))
    }

    @Implementation
    protected fun close() {
        device = null
    }

    companion object {
        /** Skips the library's System.loadLibrary("serial_port"). */
        @JvmStatic
        @Implementation
        protected fun __staticInitializer__() = Unit
    }
}

/** A device behind a serial port: what the host writes, and a non-blocking stream of what it sends back. */
interface SerialDevice {
    val input: InputStream
    fun write(bytes: ByteArray)
}

/**
 * Read side of a device: read() waits until a byte is there, as the library's port does (it opens the
 * tty in raw mode, VMIN 1, blocking); available() says how many bytes wait.
 */
class DeviceInput : InputStream() {
    private val pending = java.util.concurrent.LinkedBlockingQueue<Byte>()

    /** Whole: a read that has its first byte takes the rest of what one feed brings. */
    @Synchronized fun feed(bytes: ByteArray) = bytes.forEach { pending.put(it) }
    fun clear() = pending.clear()
    override fun available(): Int = pending.size
    override fun read(): Int = pending.take().toInt() and 0xFF

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (len == 0) return 0
        b[off] = pending.take()
        var n = 1
        synchronized(this) { while (n < len) { b[off + n] = pending.poll() ?: break; n++ } }
        return n
    }
}
