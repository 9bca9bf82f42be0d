/*
 * Compose UI tests for two controls screens, run under Robolectric in the dark theme. The first
 * switches a ButtonGuide through every PadScene by changing a state variable, then checks that the
 * rows guideItems lists for that scene are on screen and that no other scene's rows are. The
 * second clicks the pro toggle in TouchProSection, moves its three sliders through semantics
 * actions and checks the TouchConfig handed back through onChange.
 */
package com.calrelix.hiddenleaf.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import com.calrelix.hiddenleaf.R
import com.calrelix.hiddenleaf.touch.PadScene
import com.calrelix.hiddenleaf.touch.ProTouch
import com.calrelix.hiddenleaf.touch.TouchConfig
import com.calrelix.hiddenleaf.ui.screens.ButtonGuide
import com.calrelix.hiddenleaf.ui.screens.TouchProSection
import com.calrelix.hiddenleaf.ui.screens.guideItems
import com.calrelix.hiddenleaf.ui.theme.HiddenLeafTheme
import com.calrelix.hiddenleaf.ui.theme.ThemeMode
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ControlsGuideTest {
    @get:Rule val rule = createComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun buttonGuideShowsTheControlsOfEachScene() {
        // scene is Compose state, so assigning it in the loop recomposes the content that is set
        // once below.
        var scene by mutableStateOf(PadScene.FIGHT)
        rule.setContent { HiddenLeafTheme(ThemeMode.DARK) { ButtonGuide(TouchConfig(), scene) } }
        // Titles are resolved to strings up front; a title shared by two scenes falls in both sets
        // and so is never checked as absent.
        val titles = PadScene.entries.associateWith { s -> guideItems(s).map { ctx.getString(it.title) }.toSet() }
        for (s in PadScene.entries) {
            scene = s
            // Lets the recomposition after the scene change finish before the asserts run.
            rule.waitForIdle()
            titles.getValue(s).forEach { rule.onNodeWithText(it).assertExists() }
            // Rows of the other scenes are gone.
            (titles.values.flatten().toSet() - titles.getValue(s)).forEach { rule.onNodeWithText(it).assertDoesNotExist() }
        }
    }

    @Test
    fun proSectionHandsChangedConfigsToOnChange() {
        var cfg by mutableStateOf(TouchConfig())
        // onChange writes back into cfg, so each change reaches the section on the next
        // recomposition; the third argument is an empty lambda.
        rule.setContent { HiddenLeafTheme(ThemeMode.DARK) { TouchProSection(cfg, { cfg = it }, {}) } }
        rule.onNodeWithText(ctx.getString(R.string.tp_on)).performClick()
        rule.waitForIdle()
        // The sliders show once pro is on: pad size and hit area in steps of 5 %, dead zone in %.
        val sliders = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
        // Slider values are step counts for size and hit area: 30 * 5 = 150 for padSize and 26 * 5
        // = 130 for hit, while the dead-zone slider's 33 is stored as it is.
        sliders[0].performSemanticsAction(SemanticsActions.SetProgress) { it(30f) }
        sliders[1].performSemanticsAction(SemanticsActions.SetProgress) { it(33f) }
        sliders[2].performSemanticsAction(SemanticsActions.SetProgress) { it(26f) }
        rule.waitForIdle()
        assertEquals(ProTouch(on = true, padSize = 150, dead = 33, hit = 130), cfg.pro)
        // Comparing against a default config that carries only the new pro value shows that the
        // section changed no other field.
        assertEquals(TouchConfig(pro = cfg.pro), cfg)
    }
}
