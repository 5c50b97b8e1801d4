/*
 * Checks that App() composes off screen with the mode switch showing, and that Snapshots.main
 * writes a 1120 by 760 snapshot.png into the working directory.
 */
package com.example.vpnservice.windows

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.v2.runComposeUiTest
import com.example.vpnservice.StandIns
import com.example.vpnservice.ui.App
import java.io.File
import javax.imageio.ImageIO
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class StartTest {
    @Test
    fun appComposesOffscreenWithTheModeSwitchAboveTheMainScreen() = runComposeUiTest {
        StandIns.start()
        setContent { App() }
        onNodeWithText("Режим работы").assertExists()
        onNodeWithText("Прокси").assertExists()
    }

    @Test
    fun snapshotsStartWritesTheScreen() {
        // Deleted first, so the read can only find a file written by this run.
        File("snapshot.png").delete()
        Snapshots.main(emptyArray())
        val image = ImageIO.read(File("snapshot.png"))
        assertEquals(1120 to 760, image.width to image.height)
    }
}
