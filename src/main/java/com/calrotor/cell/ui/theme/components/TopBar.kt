/*
 * Draws a Material top app bar whose title row shows an optional back button and then the title,
 * in the theme's primary color on an onPrimary background.
 */
package com.calrotor.cell.ui.theme.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.calrotor.cell.R

/**
 * With onClickBack left null, the default, no back button is drawn and the title starts at the
 * row's start.
 */
@Composable
fun TopBar(
    title: String,
    onClickBack: (() -> Unit)? = null
) {
    // Depth comes from both a shadow modifier and the elevation argument, each sized from its own
    // dimension resource.
    TopAppBar(
        title = {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                onClickBack?.let { ToolbarBackButton(it) }
                // weight(1f) gives the title all the width the back button leaves, and the testTag
                // lets UI tests find it as appbar_title.
                Text(
                    text = title,
                    modifier = Modifier
                        .semantics { testTag = "appbar_title" }
                        .weight(1f)
                        .padding(start = 16.dp, top = 14.dp),
                    style = MaterialTheme.typography.h6.copy(
                        color = MaterialTheme.colors.primary,
                        fontWeight = FontWeight.Light
                    )
                )
            }
        },
        modifier = Modifier
            .shadow(dimensionResource(id = R.dimen.appbar_shadow_compose)),
        backgroundColor = MaterialTheme.colors.onPrimary,
        elevation = dimensionResource(id = R.dimen.appbar_elevation_compose)
    )
}
