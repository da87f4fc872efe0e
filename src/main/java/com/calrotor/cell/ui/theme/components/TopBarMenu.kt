/*
 * Draws a Material top app bar whose title slot holds a row with an optional menu button followed
 * by the title text. When onClickMenu is null the button is left out and the title starts at the
 * row's left edge. The colors are the reverse of the usual scheme: onPrimary fills the bar and
 * primary colors the title.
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

@Composable
fun TopBarMenu(
    title: String,
    onClickMenu: (() -> Unit)? = null,
) {
    TopAppBar(
        title = {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {

                // The lambda ignores its argument and passes onClickMenu itself, which is
                // smart-cast to non-null inside this block.
                onClickMenu?.let {
                    ToolbarMenuButton(onButtonClick = onClickMenu)
                }

                // weight(1f, true) makes the title fill the width left after the button, and the
                // test tag lets UI tests find this text.
                Text(
                    modifier = Modifier
                        .semantics { testTag = "appbar_title" }
                        .weight(1f, true)
                        .padding(start = 16.dp, top = 14.dp, end = 0.dp, bottom = 0.dp),
                    text = title,
                    style = MaterialTheme.typography.h6.copy(
                        color = MaterialTheme.colors.primary,
                        fontWeight = FontWeight.Light,
                    ),
                )
            }
        },
        modifier = Modifier.shadow(
            elevation = dimensionResource(R.dimen.appbar_shadow_compose)
        ),
        backgroundColor = MaterialTheme.colors.onPrimary,
        elevation = dimensionResource(R.dimen.appbar_elevation_compose),
    )
}
