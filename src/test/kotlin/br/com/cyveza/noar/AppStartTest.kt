package br.com.cyveza.noar

import android.content.res.Configuration
import androidx.compose.ui.test.onNodeWithText
import androidx.core.content.res.ResourcesCompat
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val rule = appRule()

    private fun text(id: Int) = rule.activity.getString(id)

    @Test
    fun opensOnPairingWithNoPcPaired() {
        rule.onNodeWithText(text(R.string.ob_search)).assertExists()
        rule.onNodeWithText(text(R.string.ob_none)).assertExists()
        rule.onNodeWithText(text(R.string.ob_type_address)).assertExists()
    }

    @Test
    fun languageAndFontResourcesLoad() {
        val ctx = rule.activity
        val pt = ctx.createConfigurationContext(Configuration(ctx.resources.configuration).apply { setLocale(Locale("pt")) })
        assertNotEquals(ctx.getString(R.string.ob_type_address), pt.getString(R.string.ob_type_address))
        assertEquals("Pair a PC", ctx.getString(R.string.ob_step_pair))
        assertNotNull(ResourcesCompat.getFont(ctx, R.font.inter))
    }
}
