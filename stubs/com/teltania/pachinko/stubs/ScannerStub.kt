// Stand-in for the code scanner on /dev/ttyS3 (a device): a scan is its code as ASCII followed by CR LF,
// written into the read side of the port, as the scanner sends it.
package com.teltania.pachinko.stubs

object ScannerStub : SerialDevice {
    override val input = DeviceInput()

    /** The scanner takes no commands; what the host writes is dropped. */
    override fun write(bytes: ByteArray) = Unit

    fun scan(code: String) = input.feed((code + "\r\n").toByteArray(Charsets.US_ASCII))
}
