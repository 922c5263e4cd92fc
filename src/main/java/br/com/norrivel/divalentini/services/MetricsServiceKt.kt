@file:JvmName("MetricsServiceKt")

package br.com.norrivel.divalentini.services

/**
 * Passed to IntentService, which uses it to name its worker thread.
 */
const val METRICS_SERVICE_NAME = "METRICS_SERVICE"
