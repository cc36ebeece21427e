/*
 * Outcome of a transaction's backend API call: pending, success, failure or skipped.
 */
package com.teltania.pachinko.data

enum class TxApiStatus { PENDING, SUCCESS, FAILED, SKIPPED }
