package com.teltania.pachinko.screen

/**
 * Private to this file, so no other file can name these phases.
 */
private enum class DepositPhase {
    SCANNING,
    LOGGING_IN,
    LOGIN_FAILED,
    DEPOSITING,
    CLOSING,
    UPLOADING,
    UPLOAD_FAILED,
    DONE
}
