/*
 * Resumes a suspended coroutine from a Play services Task, with the token on success and null on
 * failure, so failures never throw into the caller.
 */
package com.example.bondvpn.data.repository

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class FcmTokenCompleteListener(
    private val cont: CancellableContinuation<String?>
) : OnCompleteListener<String> {

    override fun onComplete(task: Task<String>) {
        // Skips cancelled or already resumed continuations, because resuming one a second time
        // would throw.
        if (!cont.isActive) {
            return
        }
        if (!task.isSuccessful) {
            cont.resume(null)
        } else {
            val token = task.result
            cont.resume(token)
        }
    }
}
