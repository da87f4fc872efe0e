/*
 * Builds a waypoint info dialog. Callers configure a Builder, whose build constructs this class
 * and calls get. get inflates the info layout, sets a white-tinted frame as the window background,
 * and applies the chosen touch-outside and dimming behaviour. It then fills in the waypoint's name
 * and coordinates and returns the dialog without showing it, so the caller must show it.
 */
package com.calrotor.cell

import android.app.Dialog
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.Window
import android.view.WindowManager

import androidx.annotation.ColorInt
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat

import com.calrotor.cell.databinding.DialogInfoWindowBinding
import com.calrotor.cell.db.Waypoint

/**
 * The options are fixed at construction, and only Builder can create instances.
 */
class rcMapkitWindowWaypoint private constructor(
    private val context: Context,
    private val waypoint: Waypoint,
    private val isCancelledOnTouchOutside: Boolean,
    private val isDimmedBehind: Boolean
) {

    fun get(): Dialog {
        val dialog = Dialog(context, R.style.Theme_AppCompat_Dialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val binding = DialogInfoWindowBinding.inflate(LayoutInflater.from(context.applicationContext))
        dialog.setContentView(binding.root)
        val drawableFrame = tint9PatchDrawableFrame(context, ContextCompat.getColor(context, R.color.white))
        dialog.window?.setBackgroundDrawable(drawableFrame)
        dialog.setCanceledOnTouchOutside(isCancelledOnTouchOutside)
        dialog.window?.let {
            // Both Builder flags default to false, so the theme's dimming is removed unless
            // setDimmedBehind was called.
            if (!isDimmedBehind) {
                it.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            }
        }
        binding.tvName.text = waypoint.name
        // A null coordinate is shown as the text null, because toString on a nullable Double
        // returns that string.
        binding.tvLat.text = waypoint.latitude.toString()
        binding.tvLon.text = waypoint.longitude.toString()
        return dialog
    }

    private fun tintIcon(drawable: Drawable?, @ColorInt tintColor: Int): Drawable? {
        // SRC_IN keeps the drawable's alpha shape but fills it with tintColor; a null drawable is
        // returned as null.
        drawable?.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN)
        return drawable
    }

    private fun tint9PatchDrawableFrame(context: Context, @ColorInt tintColor: Int): Drawable? {
        return tintIcon(AppCompatResources.getDrawable(context, R.drawable.toast_frame), tintColor)
    }

    /**
     * As a data class, equality and copy use only context and waypoint, so copy resets both flags
     * to false.
     */
    data class Builder(private val context: Context, private val waypoint: Waypoint) {

        private var isCancelledOnTouchOutside = false
        private var isDimmedBehind = false

        fun setCanceledOnTouchOutside(): Builder {
            isCancelledOnTouchOutside = true
            return this
        }

        fun setDimmedBehind(): Builder {
            isDimmedBehind = true
            return this
        }

        /**
         * Each call creates and returns a new Dialog.
         */
        fun build(): Dialog {
            return rcMapkitWindowWaypoint(context, waypoint, isCancelledOnTouchOutside, isDimmedBehind).get()
        }
    }

}
