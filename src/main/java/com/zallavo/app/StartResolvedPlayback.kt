/*
 * Suspending PlayerActivity extension that returns resolvePlayableUrl applied to currentUrl.
 */
package com.zallavo.app

internal suspend fun PlayerActivity.startResolvedPlaybackUrl(): String =
    resolvePlayableUrl(currentUrl)
