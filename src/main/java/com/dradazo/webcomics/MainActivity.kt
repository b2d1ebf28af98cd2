/*
 * Shows a list of webcomic sites and displays the selected one in a WebView, using Jetpack
 * Compose. MainActivity builds the themed top-bar scaffold and passes its padding to
 * WebcomicsList. WebcomicsList loads the destinations from WebcomicRepository, then downloads each
 * site's page, hashes it with MD5 and stores the result under the name plus "_new". isUpdated
 * compares that stored value with the one kept under the bare name. The add and remove dialogs
 * edit the shared state list through their callbacks, and each edit saves the whole list back
 * through the repository.
 */
package com.dradazo.webcomics

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.viewinterop.AndroidView
import com.dradazo.webcomics.ui.theme.WebcomicsTheme
import java.io.IOException
import java.net.URL
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * enableEdgeToEdge lets content draw under the system bars, so the Scaffold's innerPadding is
 * passed to WebcomicsList to keep the list clear of the top bar and insets.
 */
class MainActivity : ComponentActivity() {
    @OptIn(ExperimentalMaterial3Api::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enableEdgeToEdge()
        setContent {
            WebcomicsTheme {
                Scaffold(
                    topBar = {
                       TopAppBar(title = {
                           Text("Webcomics",  style = MaterialTheme.typography.headlineMedium)
                       }, colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
                       )
                    },
                    bottomBar = {

                    }
                ) { innerPadding ->

                    WebcomicsList(innerPadding)
                }
            }
        }

    }
}

@Preview(showSystemUi = true)
@Composable
fun ComicListPreview(){
    WebcomicsTheme {
        // Empty padding is used because the preview has no outer scaffold supplying insets.
        WebcomicsList(padding = PaddingValues())
    }
}

/**
 * Built-in sites, each a display name paired with the address the WebView opens for it.
 */
val initialWebcomicDestinations = listOf(
    WebcomicDestination("xkcd", "https://xkcd.com"),
    WebcomicDestination("Existential Comics", "https://existentialcomics.com/"),
    WebcomicDestination("Explosm", "https://explosm.net/"),
    WebcomicDestination("Ruthe", "https://ruthe.de"),
    WebcomicDestination("Nichtlustig", "https://joscha.com/"),
    // Add more initial destinations here
)

/**
 * readText blocks, so it runs on the IO dispatcher. Any exception, such as a malformed URL or a
 * network failure, becomes null, and the caller then stores nothing. The hash covers the whole
 * page text, so any change to the page changes it.
 */
suspend fun fetchContentHash(url: String): String? {
    return withContext(Dispatchers.IO) {
        try {
            val content = URL(url).readText()
            hashString(content)
        } catch (e: Exception) {
            null
        }
    }
}

/**
 * Hex-encodes the MD5 digest of the text's UTF-8 bytes. Each byte formats as two lowercase digits,
 * so byte 10 gives "0a" and byte -1 gives "ff", and the 16 digest bytes give 32 characters.
 */
@Throws(IOException::class, NoSuchAlgorithmException::class)
fun hashString(text: String): String {
    val digest = MessageDigest.getInstance("MD5")
    val hashBytes = digest.digest(text.toByteArray())
    return hashBytes.joinToString("") {
        "%02x".format(it)
    }
}

@Composable
fun WebcomicsList(padding: PaddingValues) {
    val context = LocalContext.current
    // remember keeps one repository for as long as this composable stays in composition.
    val repository = remember { WebcomicRepository (context)}
    val webcomicDestinations = remember { mutableStateListOf<WebcomicDestination>() }
    // Keyed on Unit, so it runs once on entry. It fetches the sites one after another, so the
    // total wait is the sum of all the downloads.
    LaunchedEffect (Unit){
        webcomicDestinations.addAll(repository.load())
        webcomicDestinations.forEach { webcomic ->
            val newHash = fetchContentHash(webcomic.url)
            if (newHash != null) {
                // The "_new" suffix leaves any hash stored under the bare name untouched, so
                // isUpdated can compare the two.
                repository.setHash(webcomic.name + "_new", newHash)
            }
        }
    }


    // The initial value is computed while the list is still empty, before the load above, so it
    // starts as "". The line below then falls back to the first entry.
    val currentDestinationName = rememberSaveable { mutableStateOf(webcomicDestinations.firstOrNull()?.name ?: "") }
    // Looks the destination up by name; with duplicate names, find returns the first. A name that
    // is "" or no longer in the list falls back to the first entry. It is null only when the list
    // is empty, and then no WebView is shown.
    val currentDestination = webcomicDestinations.find { it.name == currentDestinationName.value } ?: webcomicDestinations.firstOrNull()
    val showAddDialog = remember { mutableStateOf(false) }
    val destinationToRemove = remember { mutableStateOf<WebcomicDestination?>(null) }
    val updateTrigger = remember { mutableStateOf(0) } // This state is used to trigger updates

    Scaffold(
        modifier = Modifier.fillMaxSize().padding(padding),
        bottomBar = {
            NavigationBar {
                // NavigationBarContent receives the same state holders this function reads, so any
                // writes it makes to them show up here on recomposition.
                with(NavigationBarContent(webcomicDestinations, currentDestinationName, repository, destinationToRemove, updateTrigger)) { invoke() }
            }
        },
        floatingActionButton = {
            FloatingActionButton(
                onClick = { showAddDialog.value = true }
            ) {
                Text("Add")
            }
        }
    ) { innerPadding ->
        currentDestination?.let {
            // Switching destinations reuses the same WebView and only changes the URL it loads.
            WebcomicView(url = it.url, modifier = Modifier.padding(innerPadding))
        }
    }
    // The new entry is appended and the full list saved before the dialog closes.
    if (showAddDialog.value) {
        AddWebcomicDialog(
            onDismiss = { showAddDialog.value = false },
            onAdd = { name, url ->
                webcomicDestinations.add(WebcomicDestination(name, url))
                repository.save(webcomicDestinations)
                showAddDialog.value = false
            }
        )
    }
    // The confirmation dialog appears only while a destination is pending removal. Dismissing it
    // clears the pending destination without changing the list.
    destinationToRemove.value?.let { destination ->
        RemoveWebcomicDialog(
            destination = destination,
            onDismiss = { destinationToRemove.value = null },
            onRemove = {
                if (currentDestinationName.value == destination.name) {
                    currentDestinationName.value = webcomicDestinations.firstOrNull()?.name ?: ""
                }
                webcomicDestinations.remove(destination)
                repository.save(webcomicDestinations)
                destinationToRemove.value = null
            }
        )
    }}
@Composable
fun AddWebcomicDialog(onDismiss: () -> Unit, onAdd: (String, String) -> Unit) {
    // These fields are remembered only while the dialog is shown, so they start empty each time it
    // opens.
    val name = remember { mutableStateOf("") }
    val url = remember { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = { onAdd(name.value, url.value) }) {
                Text("Add")
            }
        },
        dismissButton = {
            Button(onClick = onDismiss) {
                Text("Cancel")
            }
        },
        title = { Text("Add Webcomic") },
        text = {
            Column {
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { name.value = it },
                    label = { Text("Name") }
                )
                OutlinedTextField(
                    value = url.value,
                    onValueChange = { url.value = it },
                    label = { Text("URL") }
                )
            }
        }
    )
}
@Composable
fun RemoveWebcomicDialog(
    destination: WebcomicDestination,
    onDismiss: () -> Unit,
    onRemove: () -> Unit
) {
    // The dialog only asks for confirmation; the removal itself happens in onRemove.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = onRemove) {
                Text("Remove")
            }
        },
        dismissButton = {
            Button(onClick = onDismiss) {
                Text("Cancel")
            }
        },
        title = { Text("Remove Webcomic") },
        text = {
            Text("Are you sure you want to remove ${destination.name}?")
        }
    )
}
@Composable
fun WebcomicView(url: String, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // One WebView is kept across recompositions, so its history survives URL changes.
    val webView = remember {
        WebView(context).apply {
            settings.javaScriptEnabled = true
            // Setting a WebViewClient keeps link navigation inside this view instead of handing it
            // to a browser.
            webViewClient = WebViewClient()
            // Enables pinch zoom while hiding the on-screen zoom buttons.
            settings.builtInZoomControls = true
            settings.displayZoomControls = false
        }
    }
    LaunchedEffect(url) {
        webView.loadUrl(url)
    }
    // canGoBack is read at composition and is not Compose state. While it is true, Back steps
    // through web history instead of reaching the activity.
    BackHandler(enabled = webView.canGoBack()) {
        webView.goBack()
    }
    // The factory returns the remembered instance rather than creating a new view.
    AndroidView(factory = { webView }, modifier = modifier)
}
/**
 * Returns true when a "_new" hash exists and either no old hash exists or the two differ. For
 * example, null and "ab" gives true, "ab" and "ab" gives false, and any case with no "_new" hash
 * gives false.
 */
fun isUpdated(repo: WebcomicRepository, dest: WebcomicDestination): Boolean {
    val oldHash = repo.getHash(dest.name)
    val newHash = repo.getHash(dest.name + "_new")
    return (oldHash == null && newHash != null) || (oldHash != null && newHash != null && oldHash != newHash)
}
