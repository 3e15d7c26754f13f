package com.lorranex.android.call

import kotlinx.coroutines.CoroutineScope

/**
 * Marks the current telecom call as active, if a control scope is available.
 * Failures are swallowed.
 */
internal class VaskTelecomSyncClosure : suspend (CoroutineScope) -> Unit {
  /**
   * The scope argument is ignored; the closure works on the shared VaskTelecom control scope, so a
   * missing scope makes this a no-op.
   */
  override suspend fun invoke(scope: CoroutineScope) {
    runCatching { VaskTelecom.controlScope?.setActive() }
  }
}
