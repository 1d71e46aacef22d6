package com.example.jumai.update

import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.example.jumai.MainActivity
import com.example.jumai.MyApplication
import com.example.jumai.StandIn
import com.example.jumai.settle
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** A newer version on the stand-in: the forced dialog, the download in ApkDownloadService, the check's verdict. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class UpdateJobsTest {
    companion object {
        /**
         * Published before the Activity starts, so the update check at start-up finds versionCode
         * 2.
         */
        @JvmStatic @BeforeClass fun publishNewerVersion() = StandIn.publishVersion(
            """{"version":"1.1.0","versionCode":"2","releaseDate":"2024-11-01","updateContent":["新增舞蹈视频","修复已知问题"],
               "apkUrl":"/media/app-release.apk","fileSize":"4KB","forceUpdate":true}"""
        )
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun newerVersionShowsTheForcedDialogAndTheDownloadedApkGetsTheChecksVerdict() {
        val updates = MyApplication.autoUpdateService
        // The check runs on its own at start-up, and the dialog may take up to 10 s.
        assertTrue(settle(10_000) { updates.showUpdateDialog.value })
        rule.waitForIdle()
        rule.onNodeWithText("新版本可用").assertExists()
        rule.onNodeWithText("版本 1.1.0").assertExists()
        rule.onNodeWithText("新增舞蹈视频").assertExists()
        updates.hideUpdateDialog()
        // forceUpdate is true, so hiding is refused and the dialog stays up.
        assertTrue(updates.showUpdateDialog.value)

        // The host's part: Robolectric starts and binds a service only when a test hands it over.
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Created by hand and its binder registered, so the app's bind reaches this instance.
        val service = Robolectric.buildService(ApkDownloadService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, ApkDownloadService::class.java), service.get().onBind(null)
        )
        // Robolectric injects no touches into a dialog's window, so the button's click action is invoked.
        rule.onNodeWithText("立即更新").performSemanticsAction(SemanticsActions.OnClick)
        // The tap's start request is only recorded, so it is handed to the built service below.
        val started = shadowOf(app).nextStartedService
        assertEquals(ApkDownloadService::class.java.name, started.component?.className)
        service.withIntent(started).startCommand(0, 1)

        // The download completes and then ends in Error from the check, not from the transfer.
        assertTrue(settle(15_000) { updates.downloadState.value is DownloadState.Error })
        rule.waitForIdle()
        // Progress reached 100 before the check refused the file.
        assertEquals(100, updates.downloadProgress.value)
        val apk = File(app.filesDir, "updates/jumai-v1.1.0.apk")
        // 4096 bytes, the 4KB the published version states.
        assertEquals(4096L, apk.length())
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        // The download posted at least one notification.
        assertTrue(notifications.isNotEmpty())
        // The served file is no APK of this app, so the package and certificate check refuses it.
        rule.onNodeWithText("下载失败: APK文件无效或损坏", substring = true).assertExists()
    }
}
