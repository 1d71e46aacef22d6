package com.example.jumai.data.repository

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.jumai.StandIn
import com.example.jumai.data.local.AudioDatabase
import com.example.jumai.data.local.UserPreferences
import com.example.jumai.data.manager.SessionManager
import com.example.jumai.data.model.FeedbackType
import com.example.jumai.network.ApiService
import com.example.jumai.network.UserData
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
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

    @Before fun setUp() = runBlocking {
        StandIn.base
        ApiService.init(context)
        users.logout()
    }

    private fun newName() = "user${System.nanoTime()}"

    @Test fun registerThenLogIn() = runBlocking {
        val name = newName()
        assertTrue(users.register(name, "secret1", "PROMO").isSuccess)
        assertEquals("用户名已存在", users.register(name, "other").exceptionOrNull()?.message)

        users.logout()
        assertEquals("用户名或密码错误", users.login(name, "wrong").exceptionOrNull()?.message)
        assertFalse(prefs.isLoggedIn.first())

        val user = users.login(name, "secret1").getOrThrow()
        assertEquals(name, user.username)
        assertEquals(name, users.getCurrentUser().first()?.username)
        assertTrue(session.hasValidSession.first())
        assertTrue(users.restoreSessionIfNeeded())
    }

    @Test fun tokenNearItsEndIsRefreshedBeforeARequest() = runBlocking {
        val name = newName()
        users.register(name, "pw").getOrThrow()
        val oldAccess = session.accessToken.first()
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

    @Test fun effectCategoriesListsAndSearch() = runBlocking {
        val audio = AudioRepository(prefs)
        val categories = audio.getAudioCategoriesFromApi().getOrThrow()
        assertEquals(listOf("1", "2", "3", "4", "5"), categories.map { it.id })
        val pk = audio.getAudioListFromApi("3").getOrThrow()
        assertEquals(setOf("PK开始", "胜利号角"), pk.map { it.name }.toSet())
        assertEquals(210, pk.single { it.id == 105 }.playCount)
        assertEquals(listOf(108, 109), audio.searchAudioFromApi("背景").getOrThrow().map { it.id })

        val repository = NetworkFirstAudioRepository(prefs, NetworkAudioRepository(context, Json))
        repository.loadNetworkData()
        assertEquals(10, repository.networkEffects.value.size)
        assertEquals("感谢老板", AudioDatabase.getById(103)?.name)
    }

    @Test fun videoColumnsListsAndDetail() = runBlocking {
        val videos = DanceVideoRepository()
        assertEquals(listOf("热门舞蹈", "新手入门"), videos.getVideoColumns().getOrThrow().map { it.name })
        val column = videos.getDanceVideos(columnId = 2).getOrThrow()
        assertEquals(listOf("v4", "v3"), column.list?.map { it.id })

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

    @Test fun feedbackIsSent() = runBlocking {
        val sent = ApiService.submitFeedback(FeedbackType.SUGGESTION.apiValue, "标题", "内容", "qq 123")
        assertTrue(sent.getOrThrow().id!! > 0)
        assertEquals("反馈类型无效", ApiService.submitFeedback("nonsense", "t", "d").exceptionOrNull()?.message)
    }

    @Test fun unauthorizedAndMalformedAnswersGiveTheCodesMessages() = runBlocking {
        assertEquals("登录已过期，请重新登录", ApiService.getUserProfile("bad").exceptionOrNull()?.message)
        val malformed = ApiService.get<UserData>("${StandIn.base}/media/welcome.wav", autoIncludeToken = false)
        assertEquals("数据解析失败", malformed.exceptionOrNull()?.message)
    }
}
