/*
 * Checks WindowsIntegration.claimInstance(). The first call claims the instance and returns true.
 * A later call returns false and hands its arguments to the holder, which raises showRequests,
 * queues a login link in PendingAuthLink and, for QUIT_ARG, runs onQuit. The handover is
 * asynchronous, so the test polls or waits on a latch with a five-second limit.
 */
package com.example.vpnservice.windows

import com.example.vpnservice.StandIns
import com.example.vpnservice.auth.AuthDeepLink
import com.example.vpnservice.auth.PendingAuthLink
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SingleInstanceTest {
    @Test
    fun secondStartHandsItsArgumentsToTheFirstAndQuitReachesIt() {
        StandIns.start()
        assertTrue(WindowsIntegration.claimInstance(arrayOf(WindowsIntegration.BACKGROUND_ARG)))
        val shown = WindowsIntegration.showRequests.value
        // the second start: the lock is held, so it hands over and is told to exit
        assertFalse(WindowsIntegration.claimInstance(arrayOf("--x y", "speedfix://login?token=t%201")))
        val deadline = System.currentTimeMillis() + 5000
        // Polls every 20 ms until showRequests changes or five seconds pass.
        while (WindowsIntegration.showRequests.value == shown && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(shown + 1, WindowsIntegration.showRequests.value)
        assertEquals(AuthDeepLink("t 1"), PendingAuthLink.take())

        val quit = CountDownLatch(1)
        // onQuit is replaced with a latch countdown and set back to a no-op at the end.
        WindowsIntegration.onQuit = { quit.countDown() }
        assertFalse(WindowsIntegration.claimInstance(arrayOf(WindowsIntegration.QUIT_ARG)))
        assertTrue(quit.await(5, TimeUnit.SECONDS))
        WindowsIntegration.onQuit = {}
    }
}
