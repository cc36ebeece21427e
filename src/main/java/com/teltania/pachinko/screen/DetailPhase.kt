package com.teltania.pachinko.screen

/**
 * Internal, so the purchase screen and its helper files can use it.
 */
internal enum class DetailPhase { IDLE, SCANNING, PAYING, DISPENSING }
