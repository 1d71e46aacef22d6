package com.example.jumai.player

import android.os.Looper
import com.example.jumai.MyApplication
import com.example.jumai.StandIn
import com.example.jumai.await
import com.example.jumai.settle
import com.example.jumai.cache.CacheState
import com.example.jumai.data.local.AudioDatabase
import com.example.jumai.data.model.AudioCategory
import com.example.jumai.data.model.AudioEffect
import java.time.Duration
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Effects, music and what plays with what, through the players as MyApplication joins them. */
@RunWith(RobolectricTestRunner::class)
class PlayerJobsTest {
    private val effect = "${StandIn.base}/media/welcome.wav"
    private val other = "${StandIn.base}/media/thanks.wav"

    @Before fun setUp() {
        // The host's part: music is a minute long and every effect ten seconds, each ready at once.
        val source = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }
        ShadowMediaPlayer.setMediaInfoProvider {
            ShadowMediaPlayer.MediaInfo(if ("bgm" in source.get(it) as String) 60_000 else 10_000, 0)
        }
        AudioDatabase.addNetworkAudioEffects((1..3).map {
            AudioEffect(200 + it, "歌曲$it", "00:01", AudioCategory.MUSIC, 0, audioUrl = "${StandIn.base}/media/bgm_easy.wav")
        })
        // The tests of this class share one process: each starts from the default settings.
        await {
            MyApplication.userPreferences.setAudioLoopingIds(emptySet())
            PlaybackCoordinator.setMutexMode(true)
        }
        AudioPlayer.setLooping(false)
        settle { !AudioPlayer.isLooping.value && PlaybackCoordinator.audioSettings.value.mutexPlaybackEnabled }
    }

    /** Lets the players' pending work finish before the looper is reset for the next test. */
    @After fun drain() {
        AudioPlayer.stop()
        MusicPlayer.stop()
        val end = System.currentTimeMillis() + 500
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    private fun playFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test fun effectPlaysFromItsUrlThenFromItsCachedFileAndASecondTapStopsIt() {
        AudioPlayer.play(101, effect)
        assertTrue(settle { AudioPlayer.isPlayingAudio(101) })
        assertEquals(effect, AudioPlayer.currentPlaybackPath.value)
        assertFalse(AudioPlayer.isPlayingCached.value)

        AudioPlayer.play(101, effect)
        assertTrue(settle { !AudioPlayer.isPlaying.value })
        assertEquals(null, AudioPlayer.currentPlayingId.value)

        assertTrue(settle { MyApplication.cacheManager.cacheStates.value[101] is CacheState.Cached })
        AudioPlayer.play(101, effect)
        assertTrue(settle { AudioPlayer.isPlayingAudio(101) })
        assertTrue(AudioPlayer.isPlayingCached.value)
        assertTrue(AudioPlayer.currentPlaybackPath.value!!.endsWith("welcome.wav"))
        assertFalse(AudioPlayer.currentPlaybackPath.value!!.startsWith("http"))
    }

    @Test fun oneEffectLoopsAndTheGlobalLoopLoopsEvery() {
        await { AudioPlayer.setAudioLooping(101, true) }
        AudioPlayer.play(101, effect)
        assertTrue(settle { AudioPlayer.isPlayingAudio(101) })
        playFor(12_000)
        assertTrue(settle { AudioPlayer.isPlayingAudio(101) })

        AudioPlayer.play(103, other)
        assertTrue(settle { AudioPlayer.isPlayingAudio(103) })
        playFor(12_000)
        assertTrue(settle { !AudioPlayer.isPlaying.value })

        AudioPlayer.setLooping(true)
        assertTrue(settle { AudioPlayer.isLooping.value })
        AudioPlayer.play(103, other)
        assertTrue(settle { AudioPlayer.isPlayingAudio(103) })
        playFor(12_000)
        assertTrue(settle { AudioPlayer.isPlayingAudio(103) })
        assertTrue(await { MyApplication.userPreferences.isLooping.first() })
    }

    @Test fun exclusiveModeStopsTheMusicAndMixedModeLowersItUntilTheEffectEnds() {
        assertTrue(PlaybackCoordinator.audioSettings.value.mutexPlaybackEnabled)
        MusicPlayer.setPlaylist(listOf(201, 202, 203))
        assertTrue(settle { MusicPlayer.isPlaying.value })
        AudioPlayer.play(101, effect)
        assertTrue(settle { AudioPlayer.isPlayingAudio(101) })
        assertTrue(settle { !MusicPlayer.isPlaying.value })
        AudioPlayer.stop()
        assertTrue(settle { !AudioPlayer.isPlaying.value })

        await { PlaybackCoordinator.setMutexMode(false) }
        MusicPlayer.playAudioById(202)
        assertTrue(settle { MusicPlayer.isPlaying.value })
        AudioPlayer.play(101, effect)
        assertTrue(settle { AudioPlayer.isPlayingAudio(101) })
        assertTrue(MusicPlayer.isPlaying.value)
        assertEquals(PlaybackCoordinator.audioSettings.value.musicVolumeWhenMixed, MusicPlayer.getCurrentVolume())

        playFor(12_000)
        assertTrue(settle { !AudioPlayer.isPlaying.value && MusicPlayer.getCurrentVolume() == 1.0f })
        assertTrue(MusicPlayer.isPlaying.value)
    }

    @Test fun nextAndPreviousFollowThePlayMode() {
        MusicPlayer.setPlaylist(listOf(201, 202, 203))
        // One tap at a time: each waits for the track it asked for.
        fun playing(index: Int) = settle { MusicPlayer.currentAudio.value?.id == 201 + index && MusicPlayer.isPlaying.value }
        assertTrue(playing(0))
        MusicPlayer.playNext()
        assertTrue(playing(1))
        MusicPlayer.playPrevious()
        assertTrue(playing(0))
        MusicPlayer.playPrevious()
        assertEquals(2, MusicPlayer.currentIndex.value)
        assertTrue(playing(2))
        MusicPlayer.playNext()
        assertEquals(0, MusicPlayer.currentIndex.value)
        assertTrue(playing(0))

        MusicPlayer.togglePlayMode()
        assertEquals(PlayMode.LOOP, MusicPlayer.playMode.value)
        MusicPlayer.playNext()
        assertEquals(0, MusicPlayer.currentIndex.value)
        MusicPlayer.playPrevious()
        assertEquals(0, MusicPlayer.currentIndex.value)
        assertTrue(playing(0))

        MusicPlayer.togglePlayMode()
        assertEquals(PlayMode.RANDOM, MusicPlayer.playMode.value)
        repeat(3) {
            MusicPlayer.playNext()
            assertTrue(MusicPlayer.currentIndex.value in 0..2)
            assertTrue(playing(MusicPlayer.currentIndex.value))
        }
    }

    @Test fun aVideoPausesWhatPlaysAndItsEndBringsItBack() {
        await { PlaybackCoordinator.setMutexMode(false) }
        MusicPlayer.setPlaylist(listOf(201))
        assertTrue(settle { MusicPlayer.isPlaying.value })
        await { AudioPlayer.setAudioLooping(101, true) }
        AudioPlayer.play(101, effect)
        assertTrue(settle { AudioPlayer.isPlayingAudio(101) })

        await { PlaybackCoordinator.notifyVideoStarting() }
        assertTrue(settle { !MusicPlayer.isPlaying.value && !AudioPlayer.isPlaying.value })
        assertTrue(PlaybackCoordinator.isVideoPlaying.value)

        await { PlaybackCoordinator.notifyVideoStopped() }
        assertTrue(settle { MusicPlayer.isPlaying.value && AudioPlayer.isPlayingAudio(101) })
        assertFalse(PlaybackCoordinator.isVideoPlaying.value)
    }
}
