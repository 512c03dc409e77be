package br.com.cyveza.noar

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import br.com.cyveza.noar.ui.NoArRoot

/** AppCompat, so the per-app language set through AppCompatDelegate applies here. */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { NoArRoot() }
    }
}
