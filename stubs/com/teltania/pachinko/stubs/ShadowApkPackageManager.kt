// Stand-in for Android's reading of an APK (android.app.ApplicationPackageManager), as a Robolectric shadow.
// On a device getPackageArchiveInfo parses the file's binary manifest and collects its verified signers, and
// the installed app carries the certificate it was signed with; Robolectric gives neither (no archive info
// with signing certificates, no signer for the app). Here the served apksig reads the package name and
// version code from the APK's AndroidManifest.xml and verifies its signature (JAR, or APK scheme v2/v3) for
// the signer certificates: a file that isn't an APK, or whose signature doesn't verify, gives null, as on a
// device. The installed app counts as signed with the stand-in release key release.p12 beside this file
// (alias release, password pachinko; README).
package com.teltania.pachinko.stubs

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Build
import com.android.apksig.ApkVerifier
import com.android.apksig.apk.ApkUtils
import com.android.apksig.util.DataSources
import java.io.File
import java.io.RandomAccessFile
import java.security.KeyStore
import java.security.cert.Certificate
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowSigningInfo

private val releaseCertificate: Certificate by lazy {
    KeyStore.getInstance("PKCS12").apply {
        ShadowApkPackageManager::class.java.getResourceAsStream("release.p12")!!.use { load(it, "pachinko".toCharArray()) }
    }.getCertificate("release")
}

private fun signedBy(signers: List<Certificate>) = SigningInfo().also {
    Shadow.extract<ShadowSigningInfo>(it).setSignatures(signers.map { cert -> Signature(cert.encoded) }.toTypedArray())
}

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class ShadowApkPackageManager : ShadowApplicationPackageManager() {
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? = runCatching {
        val manifest = RandomAccessFile(archiveFilePath, "r").use { ApkUtils.getAndroidManifest(DataSources.asDataSource(it)) }
        PackageInfo().apply {
            packageName = ApkUtils.getPackageNameFromBinaryAndroidManifest(manifest.duplicate())
            longVersionCode = ApkUtils.getLongVersionCodeFromBinaryAndroidManifest(manifest.duplicate())
            if (flags and PackageManager.GET_SIGNING_CERTIFICATES != 0) {
                val result = ApkVerifier.Builder(File(archiveFilePath))
                    .setMinCheckedPlatformVersion(Build.VERSION.SDK_INT).build().verify()
                if (!result.isVerified) return null
                signingInfo = signedBy(result.signerCertificates)
            }
        }
    }.getOrNull()

    @Implementation
    override fun getPackageInfo(packageName: String, flags: Int): PackageInfo? = super.getPackageInfo(packageName, flags)?.apply {
        if (packageName == RuntimeEnvironment.getApplication().packageName && flags and PackageManager.GET_SIGNING_CERTIFICATES != 0)
            signingInfo = signedBy(listOf(releaseCertificate))
    }
}
