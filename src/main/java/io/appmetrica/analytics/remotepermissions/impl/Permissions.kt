package io.appmetrica.analytics.remotepermissions.impl

/**
 * The permissions the remote configuration lets the SDK use.
 */
data class Permissions(val values: Set<String>)
