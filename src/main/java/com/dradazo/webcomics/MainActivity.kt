package com.dradazo.webcomics

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.dradazo.webcomics.ui.theme.WebcomicsTheme

class MainActivity : ComponentActivity() {
    /**
     * TopAppBar is experimental Material 3 API and does not compile without this opt-in.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Lets content draw behind the status and navigation bars, so the Scaffold's innerPadding
        // handed to WebcomicsList carries the space those bars and the top bar take.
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
        // No Scaffold supplies insets here, so zero padding is passed.
        WebcomicsList(it = PaddingValues())
    }
}
