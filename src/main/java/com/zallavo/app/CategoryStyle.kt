/*
 * Pairs a category card's background drawable with its icon drawable.
 */
package com.zallavo.app

import androidx.annotation.DrawableRes

data class CategoryStyle(
    @param:DrawableRes val background: Int,
    @param:DrawableRes val icon: Int
)
