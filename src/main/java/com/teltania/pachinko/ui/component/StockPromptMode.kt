/*
 * Enumerates three stock prompt modes: FAULT, AUTO_PAUSE and INSUFFICIENT.
 */
package com.teltania.pachinko.ui.component

enum class StockPromptMode { FAULT, AUTO_PAUSE, INSUFFICIENT }
