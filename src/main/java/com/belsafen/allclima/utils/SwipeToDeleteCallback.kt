/*
 * A base ItemTouchHelper callback: dragDirs 0 turns dragging off, and LEFT or RIGHT lets a row be
 * swiped either way, so subclasses only supply onSwiped.
 */
package com.belsafen.allclima.utils

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper

/** Rows swipe sideways and don't drag; what a swipe does is left to onSwiped. */
abstract class SwipeToDeleteCallback(context: Context) : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false
}
