/*
 * Outcome of an API call, where getOrNull yields data only for Success and null for both Failure
 * and NetworkError.
 */
package com.teltania.pachinko.data.net

sealed class ApiResult<out T> {
    data class Success<T>(val data: T) : ApiResult<T>()
    data class Failure(val code: Int, val message: String, val rawBody: String = "") : ApiResult<Nothing>()
    data class NetworkError(val cause: Throwable) : ApiResult<Nothing>()

    val isSuccess get() = this is Success<*>
    fun getOrNull(): T? = (this as? Success)?.data
}
