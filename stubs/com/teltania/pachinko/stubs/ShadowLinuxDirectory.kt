// Stand-in for Android's own open(2) of a directory (libcore.io.Linux, under android.system.Os): on a
// device Os.open(dir, O_RDONLY) gives a descriptor that Os.fsync syncs, and BannerRepository / BannerStore
// fsync their directories that way. Robolectric's ShadowLinux opens through RandomAccessFile, which refuses
// a directory (EIO). Here a directory opens to a descriptor (Robolectric's fsync/close of it do nothing);
// files still go through ShadowLinux.
package com.teltania.pachinko.stubs

import java.io.File
import java.io.FileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux

@Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
class ShadowLinuxDirectory : ShadowLinux() {
    @Implementation
    override fun open(path: String, flags: Int, mode: Int): FileDescriptor =
        if (File(path).isDirectory) FileDescriptor() else super.open(path, flags, mode)
}
