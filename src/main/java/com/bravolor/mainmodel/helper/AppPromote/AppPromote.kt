/*
 * Holds two optional configs, exit and start, each with a nullable uid, status, app list, featured
 * flag and show time.
 */
package com.bravolor.mainmodel.helper.AppPromote

import androidx.annotation.Keep

@Keep
data class AppPromote(
    val exit: Config?,
    val start: Config?

) {
    data class Config(
        val uid: String?,
        val status: Boolean?,
        val apps: List<String>?,
        val showFeatured: Boolean?,
        val showTime: Int?
    )
}
