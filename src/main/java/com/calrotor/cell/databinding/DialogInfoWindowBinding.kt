package com.calrotor.cell.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.calrotor.cell.R

/**
 * View binding for res/layout/dialog_info_window.xml, written by hand as no binding generator runs
 * in this build.
 */
class DialogInfoWindowBinding private constructor(
    val root: View,
    val tvName: TextView,
    val tvLat: TextView,
    val tvLon: TextView
) {
    companion object {
        fun inflate(inflater: LayoutInflater): DialogInfoWindowBinding {
            val root = inflater.inflate(R.layout.dialog_info_window, null, false)
            return DialogInfoWindowBinding(root, root.findViewById<TextView>(R.id.tvName)!!, root.findViewById<TextView>(R.id.tvLat)!!,
                root.findViewById<TextView>(R.id.tvLon)!!)
        }
    }
}
