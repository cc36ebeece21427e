/*
 * Runs the USB image scan on the IO dispatcher so callers can suspend without blocking the main
 * thread.
 */
package com.teltania.pachinko.screen

import android.content.Context

import com.teltania.pachinko.data.BannerRepository

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadUsbImages(context: Context): List<File> = withContext(Dispatchers.IO) {
    BannerRepository.scanUsbImages(context)
}
