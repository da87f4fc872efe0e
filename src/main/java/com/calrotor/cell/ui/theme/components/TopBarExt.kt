/*
 * Builds a reusable Compose top app bar whose title slot holds a row with a back button, a title
 * and a trailing icon button. The caller supplies the text, the icon and two click handlers, and
 * both taps are forwarded to those handlers unchanged. Shadow and elevation sizes come from
 * dimension resources. Test tags on the title and the button let UI tests find them.
 */
package com.calrotor.cell.ui.theme.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.calrotor.cell.R

@Composable
fun TopBarExt(
    title: String,
    icon: ImageVector,
    onClickBack: () -> Unit,
    onClickButton: () -> Unit
) {
    TopAppBar(

            title = {


                    Row(modifier = Modifier,
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top) {
                        // The lambda calls onClickBack when ToolbarBackButton fires onButtonClick,
                        // so the back action stays with the caller.
                        ToolbarBackButton(onButtonClick = { onClickBack.invoke() })
                        // weight(1f, true) makes the title fill all width the two buttons leave,
                        // which pushes the icon button to the row's end.
                        val titleModifier = Modifier
                            .semantics { testTag = "appbar_title" }
                            .weight(1f, true)
                        Text(
                            modifier = titleModifier.padding(start = 16.dp, top = 14.dp,),
                            text = title,
                            style = MaterialTheme.typography.h6.copy(
                                color = MaterialTheme.colors.primary,
                                fontWeight = FontWeight.Light
                            )
                        )
                        // Test tag "appbar_button" marks the trailing button; it gets 16dp top and
                        // bottom padding and none at the sides.
                        val buttonModifier = Modifier
                            .semantics { testTag = "appbar_button" }
                            .padding(start = 0.dp,top = 16.dp, end = 0.dp, bottom = 16.dp)
                        IconButton(

                            modifier = buttonModifier,
                            onClick = onClickButton,

                        ) {
                            // With contentDescription set to null, accessibility services get no
                            // label for this icon.
                            Icon(
                                imageVector = icon,
                                tint = MaterialTheme.colors.primary,
                                contentDescription = null,
                            )
                        }

                    }


            },
            modifier = Modifier.shadow(elevation = dimensionResource(id = R.dimen.appbar_shadow_compose)),
            backgroundColor = MaterialTheme.colors.onPrimary,
            elevation = dimensionResource(id = R.dimen.appbar_elevation_compose)

    )
}
