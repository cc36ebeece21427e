/*
 * Runs SystemReset on the IO dispatcher, kills this app's process when it reports success, and
 * otherwise sets resetError; the finally block sets resetting back to false.
 */
package com.teltania.pachinko.screen

import android.content.Context
import android.os.Process
import androidx.compose.runtime.MutableState
import com.teltania.pachinko.data.SystemReset
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun performSystemReset(
  context: Context,
  resetError: MutableState<Boolean>,
  resetting: MutableState<Boolean>,
) {
  try {
    val ok = withContext(Dispatchers.IO) {
      SystemReset.request(context)
    }
    if (ok) {
      Process.killProcess(Process.myPid())
    } else {
      resetError.value = true
    }
  } catch (e: CancellationException) {
    throw e
  } catch (_: Exception) {
    resetError.value = true
  } finally {
    resetting.value = false
  }
}
