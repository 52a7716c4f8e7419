/*
 * Small view and wind helpers for the screens.
 */
package com.belsafen.allclima.utils

import android.content.Context
import android.support.annotation.LayoutRes
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * Indexed by bearing / 45 rounded: 350 gives 7.78, which rounds to 8, and % 8 wraps it to index 0,
 * N.
 */
private val directions = arrayOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")

/** The compass point of a wind bearing in degrees. */
fun getDirection(deg: Int): String = directions[Math.round(deg / 45.0).toInt() % 8]

/** The id of the drawable with this name. */
fun Context.getResourceId(name: String): Int = resources.getIdentifier(name, "drawable", packageName)

/**
 * Passing the parent as root lets the layout's params apply without attaching the view.
 */
fun ViewGroup.inflate(@LayoutRes layoutRes: Int, attachToRoot: Boolean = false): View =
    LayoutInflater.from(context).inflate(layoutRes, this, attachToRoot)
