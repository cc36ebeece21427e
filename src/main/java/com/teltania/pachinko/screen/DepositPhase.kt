package com.teltania.pachinko.screen

/**
 * Internal, so the deposit screen and its helper files can name these phases.
 */
internal enum class DepositPhase {
    SCANNING,
    LOGGING_IN,
    LOGIN_FAILED,
    DEPOSITING,
    CLOSING,
    UPLOADING,
    UPLOAD_FAILED,
    DONE
}
