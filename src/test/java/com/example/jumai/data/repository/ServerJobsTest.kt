/*
 * Tests account, session and dance-video jobs end to end. UserRepository, SessionManager and
 * ApiService talk over HTTP to the server StandIn starts, which serves a fixed catalogue. Every
 * test starts signed out, and each registration uses a fresh name.
 */
package com.example.jumai.data.repository

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.jumai.StandIn
import com.example.jumai.data.local.UserPreferences
import com.example.jumai.data.manager.SessionManager
import com.example.jumai.network.ApiService
import com.example.jumai.network.UserData
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The account and catalogue jobs through the app's own classes, against the server's stand-in. */
@RunWith(RobolectricTestRunner::class)
class ServerJobsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val prefs = UserPreferences(context)
    private val session = SessionManager.getInstance(context)
    private val users = UserRepository(context, prefs)

    /**
     * Reading StandIn.base first sets jumai.api.base before ApiService.init runs.
     */
    @Before fun setUp() = runBlocking {
        StandIn.base
        ApiService.init(context)
        users.logout()
    }

    /**
     * nanoTime makes each name new, so registrations do not collide with accounts left by earlier
     * tests on the same server.
     */
    private fun newName() = "user${System.nanoTime()}"

    @Test fun tokenNearItsEndIsRefreshedBeforeARequest() = runBlocking {
        val name = newName()
        users.register(name, "pw").getOrThrow()
        val oldAccess = session.accessToken.first()
        // Re-saving the token with a 60-second lifetime makes shouldRefreshToken true, so the next
        // request must renew it first.
        session.saveTokens(oldAccess, null, accessTokenExpiresInSeconds = 60)
        assertTrue(session.shouldRefreshToken.first())

        val profile = ApiService.getUserProfile("")
        assertEquals(name, profile.getOrThrow().username)
        assertNotEquals(oldAccess, session.accessToken.first())
        assertFalse(session.shouldRefreshToken.first())
    }

    @Test fun logoutClearsTheSession() = runBlocking {
        users.register(newName(), "pw").getOrThrow()
        users.logout()
        assertTrue(session.isSessionCleared())
        assertFalse(prefs.isLoggedIn.first())
        assertEquals(null, users.getCurrentUser().first())
    }

    @Test fun videoColumnsListsAndDetail() = runBlocking {
        val videos = DanceVideoRepository()
        assertEquals(listOf("热门舞蹈", "新手入门"), videos.getVideoColumns().getOrThrow().map { it.name })
        val column = videos.getDanceVideos(columnId = 2).getOrThrow()
        assertEquals(listOf("v4", "v3"), column.list?.map { it.id })

        // Unfiltered, page 1 with limit 1 is v4 and page 2 is v3, out of four in total. Repeating
        // the page-2 call returns the same item.
        val second = videos.getDanceVideos(page = 2, limit = 1).getOrThrow()
        assertEquals(4, second.total)
        assertEquals(listOf("v3"), second.list?.map { it.id })
        assertEquals(listOf("v3"), videos.getDanceVideos(page = 2, limit = 1).getOrThrow().list?.map { it.id })
        assertEquals(listOf("v4"), videos.getDanceVideos(page = 1, limit = 1).getOrThrow().list?.map { it.id })

        val detail = videos.getVideoDetail("v1").getOrThrow()
        assertEquals("科目三", detail.title)
        assertEquals("热门舞蹈", detail.columnName)
        assertTrue(detail.media!!.startsWith(StandIn.base))
    }

    @Test fun unauthorizedAndMalformedAnswersGiveTheCodesMessages() = runBlocking {
        assertEquals("登录已过期，请重新登录", ApiService.getUserProfile("bad").exceptionOrNull()?.message)
        // A WAV file read as UserData JSON fails to parse. autoIncludeToken false sends no session
        // token.
        val malformed = ApiService.get<UserData>("${StandIn.base}/media/welcome.wav", autoIncludeToken = false)
        assertEquals("数据解析失败", malformed.exceptionOrNull()?.message)
    }
}
