/*
 * Builds a popup dialog that shows a teammate's name and coordinates. Callers go through the
 * nested Builder and may opt into dismiss-on-outside-tap and background dimming, both off by
 * default. build creates the window object and at once returns the configured Dialog from get,
 * without showing it. get inflates the view binding, sets a white-tinted framed drawable as the
 * window background, applies the two flags to the dialog and its window, and fills the text
 * fields.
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

class rcMapkitWindowTeammate private constructor(
    private val context: Context,
    private val teamMate: TeamLocation,
    private val isCancelledOnTouchOutside: Boolean,
    private val isDimmedBehind: Boolean
) {

    private fun tintIcon(drawable: Drawable?, @ColorInt tintColor: Int): Drawable? {
        // setColorFilter changes the drawable in place; SRC_IN recolors every opaque pixel to
        // tintColor and keeps its alpha, so the frame's shape survives.
        drawable?.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN)
        return drawable
    }

    private fun tint9PatchDrawableFrame(context: Context, @ColorInt toastColor: Int): Drawable? {
        val toastDrawable = AppCompatResources.getDrawable(context, R.drawable.toast_frame)
        return tintIcon(toastDrawable, toastColor)
    }

    fun get(): Dialog {
        val dialog = Dialog(context, es.dmoral.toasty.R.style.Theme_AppCompat_Dialog)

        // This must come before setContentView, because window features are fixed once content is
        // set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val layoutInflater = LayoutInflater.from(context.applicationContext)
        val binding = DialogInfoWindowBinding.inflate(layoutInflater)

        dialog.setContentView(binding.root)

        val background = tint9PatchDrawableFrame(
            context,
            ContextCompat.getColor(
                context,
                R.color.white
            )
        ) // Drawable for the alert dialog

        val window = dialog.window
        window?.setBackgroundDrawable(background)

        // true means user can dismiss dialog by tapping outside of the dialog
        // false means user cannot dismiss dialog by tapping outside of the dialog
        dialog.setCanceledOnTouchOutside(isCancelledOnTouchOutside)

        // remove the dimmed background behind the popup unless it was requested
        if (!isDimmedBehind && window != null) {
            // Dialog windows dim what lies behind them by default, so this flag is cleared when
            // dimming was not requested.
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }

        // Controls
        binding.tvName.text = teamMate.name
        // Coordinates are shown as raw Double text, for example 55.99191, with no rounding or
        // formatting.
        binding.tvLat.text = teamMate.location.position.latitude.toString()
        binding.tvLon.text = teamMate.location.position.longitude.toString()

        return dialog
    }

    /**
     * As a data class, equality and hashCode cover only context and teamMate; the two flags live
     * in the body and are ignored.
     */
    data class Builder(
        private val context: Context,
        private val teamMate: TeamLocation
    ) {
        private var isCancelledOnTouchOutside = false
        private var isDimmedBehind = false
        fun setCanceledOnTouchOutside() = apply {
            // allow the popup to be dismissed by tapping outside of it
            this.isCancelledOnTouchOutside = true
        }

        fun setDimmedBehind() = apply { this.isDimmedBehind = true }

        /**
         * Returns a Dialog that is not yet shown; the caller must call show on it.
         */
        fun build() =
            rcMapkitWindowTeammate(context, teamMate, isCancelledOnTouchOutside, isDimmedBehind).get()
    }

}
