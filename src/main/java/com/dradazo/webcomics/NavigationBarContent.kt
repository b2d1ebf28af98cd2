/*
 * Draws one navigation bar item per webcomic destination, each with a favicon, a name and a red
 * dot when isUpdated returns true. All the state passed in is owned by the caller and is both read
 * and written here. A tap on an icon or a label writes the selected name, copies the repository
 * hash and bumps a counter. A long press writes the destination into a removal slot for the caller
 * to act on. Each icon reads the counter, so after a tap the icons recompose and the dot check
 * runs again.
 */
package com.dradazo.webcomics

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * Every field refers to state owned by the caller, so writes made here are seen by any other
 * composable reading the same objects.
 */
class NavigationBarContent(
    private val webcomicDestinations: SnapshotStateList<WebcomicDestination>,
    private val currentDestinationName: MutableState<String>,
    private val repository: WebcomicRepository,
    private val destinationToRemove: MutableState<WebcomicDestination?>,
    private val updateTrigger: MutableState<Int>
) {
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun RowScope.invoke() {
        // Iterating a SnapshotStateList during composition makes adding or removing a destination
        // recompose the bar; an empty list draws no items.
        webcomicDestinations.forEach { destination ->
            val selected = destination.name == currentDestinationName.value
            // Selects the destination and marks its newest hash as seen
            val selectAction = {
                currentDestinationName.value = destination.name
                val newHash = repository.getHash("${destination.name}_new")
                if (newHash != null) {
                    // For a destination named "X", the value stored under "X_new" is written under
                    // "X"; if nothing is stored under "X_new", nothing is written and no re-render
                    // is forced.
                    repository.setHash(destination.name, newHash)
                    updateTrigger.value += 1 // Trigger a re-render
                }
            }

            // The item's own onClick is empty because the combinedClickable boxes in the icon and
            // label handle taps and long presses, so a tap on the item outside those boxes does
            // nothing.
            NavigationBarItem(
                selected = selected,
                onClick = { /* No default action */ },
                icon = {
                    Box(
                        contentAlignment = Alignment.TopStart,
                        modifier = Modifier.combinedClickable(
                            onLongClick = { destinationToRemove.value = destination },
                            onClick = selectAction
                        )
                    ) {
                        AsyncImage(
                            model = destination.faviconUrl,
                            contentDescription = "${destination.name} Favicon",
                            modifier = Modifier.size(24.dp)
                        )
                        // isUpdated runs during composition, so it is evaluated again whenever
                        // this scope recomposes, which the read of updateTrigger below causes
                        // after a tap.
                        if (isUpdated(repository, destination)) {
                            // A 10 dp red circle pinned to the top-right corner of the 24 dp
                            // favicon.
                            Box(
                                modifier = Modifier
                                    .size(10.dp)
                                    .background(Color.Red, CircleShape)
                                    .align(Alignment.TopEnd)
                            )
                        }
                        // Trigger re-render by reading the update trigger
                        @Suppress("UNUSED_VARIABLE")
                        val trigger = updateTrigger.value
                    }
                },
                label = {
                    Box(
                        contentAlignment = Alignment.TopStart,
                        modifier = Modifier.combinedClickable(
                            onLongClick = { destinationToRemove.value = destination },
                            onClick = selectAction
                        )
                    ) {
                        Text(text = destination.name, textAlign = TextAlign.Center)
                    }
                }
            )
        }
    }
}
