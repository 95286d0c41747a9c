package com.zenmevo.ent

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Store.context = applicationContext
        Net.baseUrl = Store.serverUrl
        setContent { App() }
    }
}
