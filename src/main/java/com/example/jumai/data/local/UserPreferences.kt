/*
 * Keeps every user setting of the app in one Preferences DataStore named "user_preferences": user
 * info, volumes, looping, categories, favorites, playlists and the cached playback state. Reads
 * are exposed as Flows built by mapping dataStore.data, so each emits a fresh value whenever any
 * key in the store changes. Writes are suspend functions that each run one edit transaction; the
 * multi-key updates read, change and write inside that single edit so the related keys commit
 * together. Lists and objects are stored as JSON strings through kotlinx Json, and a value that
 * fails to decode is read as a default or empty value instead of throwing. Favorites live in two
 * forms, a JSON list of FavoriteItem and a comma-separated id list; the writers keep both in step,
 * the readers prefer the JSON list, and older keys are migrated on first use.
 */
package com.example.jumai.data.local

import android.content.Context
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.example.jumai.data.model.AudioCategory
import com.example.jumai.data.model.AudioPlaylist
import com.example.jumai.data.model.AudioPlaylistItem
import com.example.jumai.data.model.AudioSettings
import com.example.jumai.data.model.CustomCategory
import com.example.jumai.data.model.FavoriteItem
import com.example.jumai.data.model.PlaybackState
import com.example.jumai.data.model.PlaylistGroup
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * 用户偏好设置管理
 */
class UserPreferences(private val context: Context) {

    /**
     * The DataStore delegate sits in the companion so every UserPreferences instance, whatever
     * Context it gets, uses the same store; DataStore allows only one active instance per file
     * name in a process.
     */
    companion object {
        // DataStore扩展属性
        private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "user_preferences")

        // 基本用户信息
        private val KEY_USERNAME = stringPreferencesKey("username")
        /**
         * Set to false and paired with removal of the username by logout.
         */
        private val KEY_IS_LOGGED_IN = booleanPreferencesKey("is_logged_in")
        /**
         * Read back as 0L when never set.
         */
        private val KEY_JOIN_DATE = longPreferencesKey("join_date")
        private val KEY_USER_LEVEL = stringPreferencesKey("user_level")

        // 音效设置
        private val KEY_VOLUME = floatPreferencesKey("volume")
        /**
         * One global looping flag, kept apart from the per-audio looping set stored under the next
         * key.
         */
        private val KEY_IS_LOOPING = booleanPreferencesKey("is_looping")
        /**
         * Written by setAudioLooping and setAudioLoopingIds; read leniently, so blank or
         * non-numeric pieces are dropped instead of failing.
         */
        private val KEY_AUDIO_LOOPING_STATES = stringPreferencesKey("audio_looping_states") // 逗号分隔的音频ID

        // 自定义分类系统
        private val KEY_CUSTOM_CATEGORIES = stringPreferencesKey("custom_categories")
        
        // 旧分类设置（用于兼容性）
        private val KEY_CATEGORY_POPULAR_VISIBLE = booleanPreferencesKey("category_popular_visible")
        /**
         * These old visibility keys, like the one above, are never written here; they are only
         * read by the customCategories fallback and removed by migrateOldCategorySettingsIfNeeded.
         */
        private val KEY_CATEGORY_GAME_VISIBLE = booleanPreferencesKey("category_game_visible")
        private val KEY_CATEGORY_ENTERTAINMENT_VISIBLE = booleanPreferencesKey("category_entertainment_visible")
        private val KEY_CATEGORY_COMEDY_VISIBLE = booleanPreferencesKey("category_comedy_visible")
        private val KEY_CATEGORY_SPORTS_VISIBLE = booleanPreferencesKey("category_sports_visible")

        // 播放统计
        private val KEY_PLAY_COUNT = intPreferencesKey("play_count")

        // 新的收藏系统 - 支持分类管理
        private val KEY_FAVORITE_ITEMS = stringPreferencesKey("favorite_items") // JSON格式存储FavoriteItem列表
        
        /**
         * Still written by addFavoriteItem, removeFavoriteItem and cleanupInconsistentFavorites so
         * it mirrors the audio ids in the JSON list; the favorites flow reads it only when the
         * JSON key is blank.
         */
        private val KEY_FAVORITES = stringPreferencesKey("favorites") // 保留用于兼容性
        /**
         * Clamped to 3..6 on write and read back as 3 when absent, so readers always see a value
         * in that range unless the store was written elsewhere.
         */
        private val KEY_FAVORITES_GRID_COLUMNS = intPreferencesKey("favorites_grid_columns") // 收藏页面格子数量
        
        // 新的播放列表系统
        private val KEY_PLAYLIST = stringPreferencesKey("playlist")
        /**
         * Each group carries playlistIds, which addAudioPlaylist, deleteAudioPlaylist and
         * movePlaylistToGroup keep in step with each playlist's groupId.
         */
        private val KEY_PLAYLIST_GROUPS = stringPreferencesKey("playlist_groups") // 播放列表组
        /**
         * A JSON list of many playlists, separate from the single playlist stored under
         * KEY_PLAYLIST.
         */
        private val KEY_AUDIO_PLAYLISTS = stringPreferencesKey("audio_playlists") // 音频播放列表
        
        // 新的播放状态管理系统
        private val KEY_MUTEX_PLAYBACK_ENABLED = booleanPreferencesKey("mutex_playback_enabled") // 播放互斥开关
        /**
         * This key, its neighbours and KEY_MUTEX_PLAYBACK_ENABLED together make up AudioSettings;
         * each one that is missing falls back to the matching field of a default AudioSettings().
         */
        private val KEY_MUSIC_VOLUME_WHEN_MIXED = floatPreferencesKey("music_volume_when_mixed") // 音乐与音效同时播放时的音乐音量
        private val KEY_EFFECT_VOLUME_WHEN_MIXED = floatPreferencesKey("effect_volume_when_mixed") // 音乐与音效同时播放时的音效音量
        private val KEY_SAVED_MUSIC_VOLUME = floatPreferencesKey("saved_music_volume") // 保存的音乐原始音量
        private val KEY_SAVED_EFFECT_VOLUME = floatPreferencesKey("saved_effect_volume") // 保存的音效原始音量
        
        // 当前播放状态键值
        private val KEY_CURRENT_MUSIC_ID = intPreferencesKey("current_music_id") // 当前播放的音乐ID
        /**
         * Like the music id above, -1 here means no effect is selected; playbackState turns it
         * back into the default id.
         */
        private val KEY_CURRENT_EFFECT_ID = intPreferencesKey("current_effect_id") // 当前播放的音效ID
        /**
         * Together with the ids and the two current volumes below, these six keys make up
         * PlaybackState and are all cleared by resetPlaybackState.
         */
        private val KEY_IS_MUSIC_PLAYING = booleanPreferencesKey("is_music_playing") // 音乐是否正在播放
        private val KEY_IS_EFFECT_PLAYING = booleanPreferencesKey("is_effect_playing") // 音效是否正在播放
        
        /**
         * Read as originalMusicVolume of PlaybackState; this is not the same value as
         * KEY_SAVED_MUSIC_VOLUME in AudioSettings.
         */
        private val KEY_CURRENT_MUSIC_VOLUME = floatPreferencesKey("current_music_volume") // 当前音乐音量
        private val KEY_CURRENT_EFFECT_VOLUME = floatPreferencesKey("current_effect_volume") // 当前音效音量
    }

    // Flow变量定义为公共属性
    val username: Flow<String> = context.dataStore.data.map { preferences ->
        preferences[KEY_USERNAME] ?: ""
    }
    /**
     * Reads false until setLoggedIn stores a value.
     */
    val isLoggedIn: Flow<Boolean> = context.dataStore.data.map { preferences ->
        preferences[KEY_IS_LOGGED_IN] ?: false
    }
    /**
     * Emits 0L until setJoinDate has run.
     */
    val joinDate: Flow<Long> = context.dataStore.data.map { preferences ->
        preferences[KEY_JOIN_DATE] ?: 0L
    }
    
    /**
     * Gives the ids favorited in any category; the JSON list wins whenever it is non-blank and the
     * comma list is used only otherwise.
     */
    val favorites: Flow<Set<Int>> = context.dataStore.data.map { preferences ->
        val itemsJson = preferences[KEY_FAVORITE_ITEMS]
        if (!itemsJson.isNullOrBlank()) {
            try {
                // An audio favorited in two categories shows up once here because the ids are
                // collected into a set.
                Json.decodeFromString<List<FavoriteItem>>(itemsJson).map { it.audioId }.toSet()
            } catch (e: Exception) {
                // A stored JSON value that fails to decode yields an empty set; the comma list is
                // not tried in that case.
                emptySet()
            }
        } else {
            (preferences[KEY_FAVORITES] ?: "").split(",").mapNotNull { it.toIntOrNull() }.toSet()
        }
    }
    
    /**
     * Missing volume reads as full volume 1.0; setVolume keeps stored values inside 0..1.
     */
    val volume: Flow<Float> = context.dataStore.data.map { preferences ->
        preferences[KEY_VOLUME] ?: 1.0f
    }
    /**
     * Counts up through incrementPlayCount only; there is no reset here.
     */
    val playCount: Flow<Int> = context.dataStore.data.map { preferences ->
        preferences[KEY_PLAY_COUNT] ?: 0
    }
    /**
     * The default of 3 matches the lower bound used by setFavoritesGridColumns.
     */
    val favoritesGridColumns: Flow<Int> = context.dataStore.data.map { preferences ->
        preferences[KEY_FAVORITES_GRID_COLUMNS] ?: 3
    }
    
    /**
     * Missing flag reads as not looping.
     */
    val isLooping: Flow<Boolean> = context.dataStore.data.map { preferences ->
        preferences[KEY_IS_LOOPING] ?: false
    }
    /**
     * A missing key becomes "", which splits to one empty piece that toIntOrNull drops, giving an
     * empty set.
     */
    val audioLoopingIds: Flow<Set<Int>> = context.dataStore.data.map { preferences ->
        (preferences[KEY_AUDIO_LOOPING_STATES] ?: "").split(",").mapNotNull { it.toIntOrNull() }.toSet()
    }
    
    /**
     * Yields the saved category list, or, when none is saved, the default categories with any
     * legacy visibility flags applied.
     */
    val customCategories: Flow<List<CustomCategory>> = context.dataStore.data.map { preferences ->
        val categoriesJson = preferences[KEY_CUSTOM_CATEGORIES]
        // A blank or missing JSON value means no category list was ever saved.
        if (categoriesJson.isNullOrBlank()) {
            // Carry over the legacy per-category visibility flags, if any were stored
            val hasOldConfig = listOf(
                KEY_CATEGORY_POPULAR_VISIBLE,
                KEY_CATEGORY_GAME_VISIBLE,
                KEY_CATEGORY_ENTERTAINMENT_VISIBLE,
                KEY_CATEGORY_COMEDY_VISIBLE,
                KEY_CATEGORY_SPORTS_VISIBLE
            ).any { preferences[it] != null }
            // Only when at least one old flag is stored are the defaults adjusted; otherwise the
            // defaults are used as they come.
            if (hasOldConfig) {
                val defaults = CustomCategory.createDefaultCategories()
                // Each default category keeps its fields and only gets its visibility from the
                // matching old flag.
                defaults.map { cat ->
                    // Each old name maps to the category that AudioCategory.fromString gives it.
                    val isVisible = when (cat.category) {
                        // A single old flag left unset while others exist still counts as visible.
                        AudioCategory.MUSIC -> preferences[KEY_CATEGORY_POPULAR_VISIBLE] ?: true
                        AudioCategory.PK -> preferences[KEY_CATEGORY_GAME_VISIBLE] ?: true
                        AudioCategory.INTERACTION -> preferences[KEY_CATEGORY_ENTERTAINMENT_VISIBLE] ?: true
                        AudioCategory.WELCOME -> preferences[KEY_CATEGORY_COMEDY_VISIBLE] ?: true
                        AudioCategory.WARMUP -> preferences[KEY_CATEGORY_SPORTS_VISIBLE] ?: true
                        else -> true
                    }
                    // Categories of any other type stay visible.
                    cat.copy(isVisible = isVisible)
                }
            } else {
                // Nothing is written by this read, so the defaults are rebuilt on each emission
                // until saveCustomCategories stores a list.
                CustomCategory.createDefaultCategories()
            }
        } else {
            try {
                // A MutableList is decoded but exposed through the List type of the flow.
                Json.decodeFromString<MutableList<CustomCategory>>(categoriesJson)
            } catch (e: Exception) {
                // A corrupt JSON value shows the defaults, so custom categories vanish from view
                // until a new list is saved over it.
                CustomCategory.createDefaultCategories()
            }
        }
    }
    
    /**
     * Returns every favorite item with its category; when the JSON key is blank it builds items
     * from the comma list in memory without saving them.
     */
    val favoriteItems: Flow<List<FavoriteItem>> = context.dataStore.data.map { preferences ->
        val itemsJson = preferences[KEY_FAVORITE_ITEMS]
        if (itemsJson.isNullOrBlank()) {
            // Items built here get new ids and timestamps on every emission, so they are not
            // stable until some write stores KEY_FAVORITE_ITEMS.
            migrateFromOldFavoritesIfNeeded(preferences)
        } else {
            try {
                Json.decodeFromString<List<FavoriteItem>>(itemsJson)
            } catch (e: Exception) {
                // A JSON value that fails to decode reads as no favorites at all.
                emptyList()
            }
        }
    }
    
    /**
     * Always emits a playlist; a missing or unreadable value yields an unsaved playlist with id
     * "default".
     */
    val playlistFlow: Flow<AudioPlaylist> = context.dataStore.data.map { preferences ->
        val playlistJson = preferences[KEY_PLAYLIST]
        // This fallback object is built fresh per emission and is never written by this read.
        val defaultPlaylist = AudioPlaylist(id = "default", name = "默认播放列表", description = "", groupId = null)
        if (playlistJson.isNullOrBlank()) {
            defaultPlaylist
        } else {
            try {
                Json.decodeFromString<AudioPlaylist>(playlistJson)
            } catch (e: Exception) {
                defaultPlaylist
            }
        }
    }
    
    /**
     * Missing and corrupt values both read as an empty group list.
     */
    val playlistGroups: Flow<List<PlaylistGroup>> = context.dataStore.data.map { preferences ->
        val groupsJson = preferences[KEY_PLAYLIST_GROUPS]
        if (groupsJson.isNullOrBlank()) {
            emptyList()
        } else {
            try {
                Json.decodeFromString<List<PlaylistGroup>>(groupsJson)
            } catch (e: Exception) {
                emptyList()
            }
        }
    }
    
    /**
     * Same fallback rule as the groups: missing or corrupt JSON gives an empty list.
     */
    val audioPlaylists: Flow<List<AudioPlaylist>> = context.dataStore.data.map { preferences ->
        val playlistsJson = preferences[KEY_AUDIO_PLAYLISTS]
        if (playlistsJson.isNullOrBlank()) {
            emptyList()
        } else {
            try {
                Json.decodeFromString<List<AudioPlaylist>>(playlistsJson)
            } catch (e: Exception) {
                emptyList()
            }
        }
    }
    
    /**
     * Each field falls back on its own, so a store with only some keys written mixes stored and
     * default values.
     */
    val audioSettings: Flow<AudioSettings> = context.dataStore.data.map { preferences ->
        val defaults = AudioSettings()
        AudioSettings(
            mutexPlaybackEnabled = preferences[KEY_MUTEX_PLAYBACK_ENABLED] ?: defaults.mutexPlaybackEnabled,
            musicVolumeWhenMixed = preferences[KEY_MUSIC_VOLUME_WHEN_MIXED] ?: defaults.musicVolumeWhenMixed,
            effectVolumeWhenMixed = preferences[KEY_EFFECT_VOLUME_WHEN_MIXED] ?: defaults.effectVolumeWhenMixed,
            savedMusicVolume = preferences[KEY_SAVED_MUSIC_VOLUME] ?: defaults.savedMusicVolume,
            savedEffectVolume = preferences[KEY_SAVED_EFFECT_VOLUME] ?: defaults.savedEffectVolume
        )
    }
    
    /**
     * Every field falls back to the matching field of a default PlaybackState() when its key is
     * missing.
     */
    val playbackState: Flow<PlaybackState> = context.dataStore.data.map { preferences ->
        val defaults = PlaybackState()
        // A null music or effect id is stored as -1, which reads back as "nothing selected".
        PlaybackState(
            musicAudioId = preferences[KEY_CURRENT_MUSIC_ID]?.takeIf { it != -1 } ?: defaults.musicAudioId,
            effectAudioId = preferences[KEY_CURRENT_EFFECT_ID]?.takeIf { it != -1 } ?: defaults.effectAudioId,
            isMusicPlaying = preferences[KEY_IS_MUSIC_PLAYING] ?: defaults.isMusicPlaying,
            isEffectPlaying = preferences[KEY_IS_EFFECT_PLAYING] ?: defaults.isEffectPlaying,
            originalMusicVolume = preferences[KEY_CURRENT_MUSIC_VOLUME] ?: defaults.originalMusicVolume,
            originalEffectVolume = preferences[KEY_CURRENT_EFFECT_VOLUME] ?: defaults.originalEffectVolume
        )
    }

    // 用户信息管理
    suspend fun setUsername(username: String) {
        // Overwrites the name; logout is what removes it.
        context.dataStore.edit { preferences -> preferences[KEY_USERNAME] = username }
    }

    /**
     * Only this flag changes; the username stays until logout.
     */
    suspend fun setLoggedIn(isLoggedIn: Boolean) {
        context.dataStore.edit { preferences -> preferences[KEY_IS_LOGGED_IN] = isLoggedIn }
    }

    /**
     * Stores the value as given; no range check is made.
     */
    suspend fun setJoinDate(date: Long) {
        context.dataStore.edit { preferences -> preferences[KEY_JOIN_DATE] = date }
    }

    // 收藏管理
    suspend fun addFavorite(audioId: Int) {
        // 默认添加到全部分类
        addFavoriteItem(audioId, "all", "")
    }

    /**
     * Passing null as the category removes this audio from every category, not only from "all".
     */
    suspend fun removeFavorite(audioId: Int) {
        // 从所有分类中移除
        removeFavoriteItem(audioId, null)
    }

    /**
     * Reads a snapshot with first() and then edits in a separate transaction; since favorites
     * spans all categories, an audio found in any category is removed from every one.
     */
    suspend fun toggleFavorite(audioId: Int) {
        val currentFavorites = favorites.first()
        if (currentFavorites.contains(audioId)) {
            removeFavorite(audioId)
        } else {
            addFavorite(audioId)
        }
    }

    /**
     * Both forms are removed, so afterwards favorites reads the empty comma list and favoriteItems
     * has nothing to migrate.
     */
    suspend fun clearFavorites() {
        context.dataStore.edit { preferences ->
            preferences.remove(KEY_FAVORITES)
            preferences.remove(KEY_FAVORITE_ITEMS)
        }
    }

    // 音量设置
    suspend fun setVolume(volume: Float) {
        // Out-of-range input is clamped, e.g. 1.3 is stored as 1.0 and -0.2 as 0.0.
        context.dataStore.edit { preferences -> preferences[KEY_VOLUME] = volume.coerceIn(0f, 1f) }
    }

    // 播放次数
    suspend fun incrementPlayCount() {
        // The read and the increment happen in one edit, so increments made at the same time are
        // applied one after another and none is lost.
        context.dataStore.edit { preferences ->
            preferences[KEY_PLAY_COUNT] = (preferences[KEY_PLAY_COUNT] ?: 0) + 1
        }
    }

    // 收藏页面显示设置
    suspend fun setFavoritesGridColumns(columns: Int) {
        // For example 8 is stored as 6 and 2 as 3.
        context.dataStore.edit { preferences -> preferences[KEY_FAVORITES_GRID_COLUMNS] = columns.coerceIn(3, 6) }
    }

    // 循环播放设置
    suspend fun setLooping(isLooping: Boolean) {
        // Only the global flag changes; per-audio looping ids are untouched.
        context.dataStore.edit { preferences -> preferences[KEY_IS_LOOPING] = isLooping }
    }

    /**
     * The parse, change and write all run inside one edit, so concurrent calls do not overwrite
     * each other's changes.
     */
    suspend fun setAudioLooping(audioId: Int, isLooping: Boolean) {
        context.dataStore.edit { preferences ->
            val loopingIds = (preferences[KEY_AUDIO_LOOPING_STATES] ?: "")
                .split(",")
                .mapNotNull { it.toIntOrNull() }
                .toMutableSet()
            // Example: stored "5,9" with (7, true) becomes "5,9,7"; with (5, false) it becomes
            // "9".
            if (isLooping) {
                loopingIds.add(audioId)
            } else {
                loopingIds.remove(audioId)
            }
            // Removing the last id writes "", which reads back as an empty set.
            preferences[KEY_AUDIO_LOOPING_STATES] = loopingIds.joinToString(",")
        }
    }

    /**
     * Reads a single snapshot of the looping set.
     */
    suspend fun isAudioLooping(audioId: Int): Boolean {
        return audioLoopingIds.first().contains(audioId)
    }

    /**
     * The check and the write run in two separate steps; the returned value is the state that was
     * written.
     */
    suspend fun toggleAudioLooping(audioId: Int): Boolean {
        val currentState = isAudioLooping(audioId)
        val newState = !currentState
        setAudioLooping(audioId, newState)
        return newState
    }

    /**
     * Replaces the whole set; an empty set is stored as "".
     */
    suspend fun setAudioLoopingIds(audioIds: Set<Int>) {
        context.dataStore.edit { preferences ->
            preferences[KEY_AUDIO_LOOPING_STATES] = audioIds.joinToString(",")
        }
    }

    // 自定义分类系统管理
    suspend fun saveCustomCategories(categories: List<CustomCategory>) {
        // Replaces the whole stored list; this is also the call that makes the default categories
        // persistent.
        context.dataStore.edit { preferences ->
            preferences[KEY_CUSTOM_CATEGORIES] = Json.encodeToString(categories)
        }
    }

    /**
     * An unknown id changes nothing and writes nothing.
     */
    suspend fun updateCustomCategory(id: String, customName: String, isVisible: Boolean) {
        val currentCategories = customCategories.first().toMutableList()
        val index = currentCategories.indexOfFirst { it.id == id }

        // Only name and visibility change; every other field of the category keeps its value.
        if (index >= 0) {
            currentCategories[index] = currentCategories[index].copy(
                customName = customName,
                isVisible = isVisible
            )
            saveCustomCategories(currentCategories)
        }
    }

    /**
     * Returns false without writing when the name matches an existing custom name ignoring case,
     * e.g. "Music" against "music".
     */
    suspend fun addCustomCategory(name: String): Boolean {
        val currentCategories = customCategories.first()

        // 检查名称是否已存在（忽略大小写）
        if (currentCategories.any { it.customName.equals(name, ignoreCase = true) }) {
            return false
        }

        // The new category goes to the end of the list, after all current ones.
        val newCategory = CustomCategory.createCustomCategory(name)
        val updatedCategories = currentCategories + newCategory
        saveCustomCategories(updatedCategories)
        return true
    }

    /**
     * Returns false for a built-in category and also for an id that is not in the list; only a
     * real removal is saved.
     */
    suspend fun deleteCustomCategory(id: String): Boolean {
        val currentCategories = customCategories.first().toMutableList()
        val categoryToDelete = currentCategories.find { it.id == id }

        // 不能删除内置分类
        if (categoryToDelete?.isBuiltInCategory == true) {
            return false
        }

        // removeAll reports whether anything was removed, and that result is what the caller gets.
        val removed = currentCategories.removeAll { it.id == id }
        if (removed) {
            saveCustomCategories(currentCategories)
        }
        return removed
    }

    /**
     * Overwrites any custom or renamed categories with the defaults.
     */
    suspend fun resetCustomCategoriesToDefault() {
        val defaultCategories = CustomCategory.createDefaultCategories()
        saveCustomCategories(defaultCategories)
    }
    
    /**
     * 迁移旧的分类设置到新的自定义分类系统
     */
    suspend fun migrateOldCategorySettingsIfNeeded() {
        // While no JSON list is stored, this list already carries the old visibility flags, so
        // saving it below keeps them.
        val categories = customCategories.first()
        
        // 检查是否存在旧的设置键
        val oldKeys = listOf(
            KEY_CATEGORY_POPULAR_VISIBLE,
            KEY_CATEGORY_GAME_VISIBLE,
            KEY_CATEGORY_ENTERTAINMENT_VISIBLE,
            KEY_CATEGORY_COMEDY_VISIBLE,
            KEY_CATEGORY_SPORTS_VISIBLE
        )
        // Each key is checked against a new snapshot via first(); any stops at the first key
        // found.
        val hasOldSettings = oldKeys.any { key ->
            context.dataStore.data.map { preferences -> preferences[key] != null }.first()
        }
        
        // The old keys are removed once saved, so the migration runs only once.
        if (hasOldSettings) {
            // Saving comes before deleting the old keys: if the process stops between the two
            // edits, the flags are still there and the next run saves the same list again instead
            // of losing them.
            saveCustomCategories(categories)
            // All five old keys are removed in one edit, whether or not each one exists.
            context.dataStore.edit { preferences -> oldKeys.forEach { preferences.remove(it) } }
        }
    }

    // 分类可见性控制（委托给新的自定义分类系统）
    suspend fun getCategoryVisibility(category: AudioCategory): Boolean {
        // A category type with no entry in the list counts as visible.
        val categories = customCategories.first()
        return categories.find { it.category == category }?.isVisible ?: true
    }

    /**
     * Keeps the current custom name and changes only visibility; a type with no entry in the list
     * is ignored.
     */
    suspend fun setCategoryVisibility(category: AudioCategory, isVisible: Boolean) {
        val categories = customCategories.first()
        val targetCategory = categories.find { it.category == category }
        if (targetCategory != null) {
            // updateCustomCategory reads the list again before writing, so this step makes two
            // reads of the store.
            updateCustomCategory(targetCategory.id, targetCategory.customName, isVisible)
        }
    }

    // 新的收藏系统管理 - 支持分类管理
    fun getFavoritesInCategory(categoryId: String): Flow<List<FavoriteItem>> = favoriteItems.map { items ->
        items.filter { it.categoryId == categoryId }
    }

    /**
     * The id is compared as a plain string, so "all" matches only items stored with that id, not
     * every favorite.
     */
    fun getFavoriteIdsInCategory(categoryId: String): Flow<Set<Int>> = favoriteItems.map { items ->
        items.filter { it.categoryId == categoryId }.map { it.audioId }.toSet()
    }

    /**
     * Adds one favorite to a category and keeps the comma list containing its audio id, all in one
     * edit.
     */
    suspend fun addFavoriteItem(
        audioId: Int,
        categoryId: String,
        customName: String = ""
    ) {
        context.dataStore.edit { preferences ->
            val itemsJson = preferences[KEY_FAVORITE_ITEMS]
            // When the JSON key is blank, the legacy ids become "all" items in memory; they are
            // saved together with the new item, so a first add also migrates them.
            val currentItems = if (itemsJson.isNullOrBlank()) {
                migrateFromOldFavoritesIfNeeded(preferences)
            } else {
                try {
                    Json.decodeFromString<List<FavoriteItem>>(itemsJson)
                } catch (e: Exception) {
                    emptyList()
                }
            }
            // Duplicates are judged per pair of audioId and categoryId, so the same audio may sit
            // in several categories; a repeat add writes no JSON.
            if (currentItems.none { it.audioId == audioId && it.categoryId == categoryId }) {
                // The id joins the current milliseconds and the audio id, in the form
                // favorite_<millis>_42.
                val newItem = FavoriteItem(
                    "favorite_${System.currentTimeMillis()}_$audioId",
                    audioId,
                    categoryId,
                    System.currentTimeMillis(),
                    customName,
                    "default",
                    0
                )
                preferences[KEY_FAVORITE_ITEMS] = Json.encodeToString(currentItems + newItem)
                Log.d("UserPreferences", "添加收藏: audioId=$audioId, categoryId=$categoryId")
            } else {
                Log.d("UserPreferences", "收藏已存在: audioId=$audioId, categoryId=$categoryId")
            }

            // 同时更新逗号分隔的收藏 ID 列表
            // The comma list keeps one entry per audioId across all categories; runs even when
            // the item already existed, so a comma list that lost this id gets it back.
            val currentFavoritesSet = readFavoriteIds(preferences).toMutableSet()
            // The comma list is rewritten only when the id was missing from it.
            if (!currentFavoritesSet.contains(audioId)) {
                currentFavoritesSet.add(audioId)
                preferences[KEY_FAVORITES] = currentFavoritesSet.joinToString(",")
            }
        }
    }

    /**
     * Removes the matching items from the JSON list and drops the id from the comma list once no
     * category holds it.
     */
    suspend fun removeFavoriteItem(audioId: Int, categoryId: String? = null) {
        context.dataStore.edit { preferences ->
            val itemsJson = preferences[KEY_FAVORITE_ITEMS]
            // A blank JSON key gives migrated legacy items here, and since the filtered result is
            // always written below, this call also saves the migration.
            val currentItems = if (itemsJson.isNullOrBlank()) {
                migrateFromOldFavoritesIfNeeded(preferences)
            } else {
                try {
                    Json.decodeFromString<List<FavoriteItem>>(itemsJson)
                } catch (e: Exception) {
                    emptyList()
                }
            }
            // Example: items (42, "all") and (42, "fun"); removing (42, "fun") leaves (42, "all"),
            // while (42, null) removes both.
            val updatedItems = currentItems.filterNot {
                it.audioId == audioId && (categoryId == null || it.categoryId == categoryId)
            }
            preferences[KEY_FAVORITE_ITEMS] = Json.encodeToString(updatedItems)

            // 该音效不再有任何分类的收藏时，才从收藏ID列表中移除
            val hasOtherCategories = updatedItems.any { it.audioId == audioId }
            // The comma list is read after the JSON write, but it is a separate key, so that write
            // does not affect this read.
            val currentFavoritesSet = readFavoriteIds(preferences).toMutableSet()
            // remove returns false when the id was absent, and then nothing is written.
            if (!hasOtherCategories && currentFavoritesSet.remove(audioId)) {
                // An empty result is written back as "" rather than a removed key.
                preferences[KEY_FAVORITES] = currentFavoritesSet.joinToString(",")
            }
        }
    }

    /**
     * Acts only when a JSON list exists; legacy comma-only favorites are not migrated or moved
     * here.
     */
    suspend fun moveFavoriteToCategory(audioId: Int, fromCategoryId: String, toCategoryId: String) {
        context.dataStore.edit { preferences ->
            val itemsJson = preferences[KEY_FAVORITE_ITEMS]
            if (!itemsJson.isNullOrBlank()) {
                val currentItems = try {
                    Json.decodeFromString<List<FavoriteItem>>(itemsJson)
                } catch (e: Exception) {
                    emptyList()
                }
                // Only items of this audio in fromCategoryId change; the comma list stays as is
                // because the set of favorited ids does not change.
                val updatedItems = currentItems.map {
                    if (it.audioId == audioId && it.categoryId == fromCategoryId) it.copy(categoryId = toCategoryId) else it
                }
                preferences[KEY_FAVORITE_ITEMS] = Json.encodeToString(updatedItems)
            }
        }
    }

    /**
     * Every item of the listed audio ids moves, whatever category it is in now; e.g. 42 in "all"
     * and in "fun" both end up in the target, as two items with the same pair.
     */
    suspend fun moveFavoritesToCategory(audioIds: List<Int>, toCategoryId: String) {
        context.dataStore.edit { preferences ->
            val itemsJson = preferences[KEY_FAVORITE_ITEMS]
            if (!itemsJson.isNullOrBlank()) {
                val currentItems = try {
                    Json.decodeFromString<List<FavoriteItem>>(itemsJson)
                } catch (e: Exception) {
                    emptyList()
                }
                val updatedItems = currentItems.map {
                    if (it.audioId in audioIds) it.copy(categoryId = toCategoryId) else it
                }
                preferences[KEY_FAVORITE_ITEMS] = Json.encodeToString(updatedItems)
            }
        }
    }

    /**
     * Both fields are overwritten on the matching item, so leaving an argument out resets it to
     * its default value.
     */
    suspend fun updateFavoriteItem(
        audioId: Int,
        categoryId: String,
        customName: String = "",
        colorTag: String = "default"
    ) {
        context.dataStore.edit { preferences ->
            val itemsJson = preferences[KEY_FAVORITE_ITEMS]
            if (!itemsJson.isNullOrBlank()) {
                val currentItems = try {
                    Json.decodeFromString<List<FavoriteItem>>(itemsJson)
                } catch (e: Exception) {
                    emptyList()
                }
                val updatedItems = currentItems.map {
                    if (it.audioId == audioId && it.categoryId == categoryId) {
                        it.copy(customName = customName, colorTag = colorTag)
                    } else {
                        it
                    }
                }
                preferences[KEY_FAVORITE_ITEMS] = Json.encodeToString(updatedItems)
            }
        }
    }

    /**
     * 从旧的收藏系统迁移数据到新的收藏系统
     */
    private fun migrateFromOldFavoritesIfNeeded(preferences: Preferences): List<FavoriteItem> {
        // A missing key becomes "", which takes the empty branch below.
        val oldFavoritesString = preferences[KEY_FAVORITES] ?: ""
        if (oldFavoritesString.isNotEmpty()) {
            // Empty or non-numeric pieces are dropped, e.g. "3,,x,7" gives [3, 7].
            val oldIds = oldFavoritesString.split(",").mapNotNull { it.toIntOrNull() }
            // Every migrated item is put in "all" and gets a new id and timestamp on each call.
            return oldIds.map { audioId ->
                FavoriteItem(
                    "favorite_${System.currentTimeMillis()}_$audioId",
                    audioId,
                    "all",
                    System.currentTimeMillis(),
                    "",
                    "default",
                    0
                )
            }
        }
        // With no legacy ids there is nothing to migrate.
        return emptyList()
    }

    /**
     * 执行收藏数据迁移
     */
    suspend fun migrateToFavoriteItems() {
        // Stores the migrated list once; it does nothing when JSON items already exist or the
        // comma list is empty.
        context.dataStore.edit { preferences ->
            val existingItems = preferences[KEY_FAVORITE_ITEMS]
            if (existingItems.isNullOrBlank()) {
                val migratedItems = migrateFromOldFavoritesIfNeeded(preferences)
                if (migratedItems.isNotEmpty()) {
                    preferences[KEY_FAVORITE_ITEMS] = Json.encodeToString(migratedItems)
                }
            }
        }
    }

    /**
     * 清理不一致的收藏数据
     * 确保 Set 和 List 格式的收藏数据保持一致
     */
    suspend fun cleanupInconsistentFavorites() {
        // Works only when a JSON list exists, and rewrites both forms from it.
        context.dataStore.edit { preferences ->
            val itemsJson = preferences[KEY_FAVORITE_ITEMS]
            if (!itemsJson.isNullOrBlank()) {
                val currentItems = try {
                    Json.decodeFromString<List<FavoriteItem>>(itemsJson)
                } catch (e: Exception) {
                    emptyList()
                }
                // distinctBy keeps the first item of each pair; e.g. (4, all), (4, all), (9, fun)
                // keeps two items.
                val cleanedItems = currentItems.distinctBy { it.audioId to it.categoryId }
                preferences[KEY_FAVORITE_ITEMS] = Json.encodeToString(cleanedItems)
                // The comma list is rebuilt from the cleaned items, giving "4,9" for the example
                // above; a JSON value that fails to decode counts as empty and clears both keys.
                preferences[KEY_FAVORITES] = cleanedItems.map { it.audioId }.distinct().joinToString(",")
            }
        }
    }

    // A missing key and an empty string both give an empty set; "3,x,7" gives {3, 7}.
    private fun readFavoriteIds(preferences: Preferences): Set<Int> =
        (preferences[KEY_FAVORITES] ?: "").split(",").mapNotNull { it.toIntOrNull() }.toSet()

    // 播放列表管理
    suspend fun savePlaylist(playlist: AudioPlaylist) {
        // Replaces the stored single playlist as a whole.
        context.dataStore.edit { preferences ->
            preferences[KEY_PLAYLIST] = Json.encodeToString(playlist)
        }
    }

    /**
     * Starts from the default playlist when the key is missing or unreadable, so a first add also
     * saves that default.
     */
    suspend fun addToPlaylist(audioId: Int) {
        context.dataStore.edit { preferences ->
            val playlistJson = preferences[KEY_PLAYLIST]
            val defaultPlaylist = AudioPlaylist(id = "default", name = "默认播放列表", description = "", groupId = null)
            val playlist = if (playlistJson.isNullOrBlank()) {
                defaultPlaylist
            } else {
                try {
                    Json.decodeFromString<AudioPlaylist>(playlistJson)
                } catch (e: Exception) {
                    defaultPlaylist
                }
            }
            // An audio that is already in the list is not added again, and nothing is written.
            if (playlist.items.none { it.audioId == audioId }) {
                val updatedPlaylist = playlist.copy(items = playlist.items + AudioPlaylistItem(audioId = audioId))
                preferences[KEY_PLAYLIST] = Json.encodeToString(updatedPlaylist)
            }
        }
    }

    /**
     * Does nothing when no playlist is stored.
     */
    suspend fun removeFromPlaylist(audioId: Int) {
        context.dataStore.edit { preferences ->
            val playlistJson = preferences[KEY_PLAYLIST]
            if (!playlistJson.isNullOrBlank()) {
                try {
                    val playlist = Json.decodeFromString<AudioPlaylist>(playlistJson)
                    val updatedPlaylist = playlist.copy(items = playlist.items.filter { it.audioId != audioId })
                    preferences[KEY_PLAYLIST] = Json.encodeToString(updatedPlaylist)
                } catch (e: Exception) {
                    // An unreadable value is dropped, so the next read of playlistFlow gives the
                    // default playlist.
                    preferences.remove(KEY_PLAYLIST)
                }
            }
        }
    }

    /**
     * After removal, playlistFlow emits the unsaved default playlist.
     */
    suspend fun clearPlaylist() {
        context.dataStore.edit { preferences -> preferences.remove(KEY_PLAYLIST) }
    }

    /**
     * Checks one snapshot of the single playlist, not the list of audio playlists.
     */
    suspend fun isInPlaylist(audioId: Int): Boolean {
        val playlist = playlistFlow.first()
        return playlist.items.any { it.audioId == audioId }
    }

    // 播放列表组管理
    suspend fun addPlaylistGroup(group: PlaylistGroup) {
        // Appends without checking ids, so adding the same group twice stores two entries.
        context.dataStore.edit { preferences ->
            val groupsJson = preferences[KEY_PLAYLIST_GROUPS]
            val currentGroups = if (groupsJson.isNullOrBlank()) {
                emptyList()
            } else {
                try {
                    Json.decodeFromString<List<PlaylistGroup>>(groupsJson)
                } catch (e: Exception) {
                    emptyList()
                }
            }
            preferences[KEY_PLAYLIST_GROUPS] = Json.encodeToString(currentGroups + group)
        }
    }

    /**
     * Replaces the group with the same id; an unknown id leaves the list as it was but still
     * rewrites it.
     */
    suspend fun updatePlaylistGroup(group: PlaylistGroup) {
        context.dataStore.edit { preferences ->
            val groupsJson = preferences[KEY_PLAYLIST_GROUPS]
            if (!groupsJson.isNullOrBlank()) {
                val currentGroups = try {
                    Json.decodeFromString<List<PlaylistGroup>>(groupsJson)
                } catch (e: Exception) {
                    emptyList()
                }
                val updatedGroups = currentGroups.map { if (it.id == group.id) group else it }
                preferences[KEY_PLAYLIST_GROUPS] = Json.encodeToString(updatedGroups)
            }
        }
    }

    /**
     * Removes the group and, in the same edit, clears the group from any playlist that pointed to
     * it.
     */
    suspend fun deletePlaylistGroup(groupId: String) {
        context.dataStore.edit { preferences ->
            val groupsJson = preferences[KEY_PLAYLIST_GROUPS]
            if (!groupsJson.isNullOrBlank()) {
                val currentGroups = try {
                    Json.decodeFromString<List<PlaylistGroup>>(groupsJson)
                } catch (e: Exception) {
                    emptyList()
                }
                preferences[KEY_PLAYLIST_GROUPS] = Json.encodeToString(currentGroups.filter { it.id != groupId })
            }
            // 同时从所有播放列表中移除对该分组的引用
            val currentPlaylists = readAudioPlaylists(preferences)
            // Playlists in the deleted group become ungrouped and get a new updatedAt; the others
            // stay as they are.
            val updatedPlaylists = currentPlaylists.map { playlist ->
                if (playlist.groupId == groupId) {
                    playlist.copy(groupId = null, updatedAt = System.currentTimeMillis())
                } else {
                    playlist
                }
            }
            // List equality decides whether any playlist changed, so the playlists key is written
            // only when something was cleared.
            if (updatedPlaylists != currentPlaylists) {
                preferences[KEY_AUDIO_PLAYLISTS] = Json.encodeToString(updatedPlaylists)
            }
        }
    }
    
    // 音频播放列表管理
    suspend fun addAudioPlaylist(playlist: AudioPlaylist) {
        // Appends the playlist and, in the same edit, adds its id to its group's playlistIds.
        context.dataStore.edit { preferences ->
            val playlistsJson = preferences[KEY_AUDIO_PLAYLISTS]
            val currentPlaylists = if (playlistsJson.isNullOrBlank()) {
                emptyList()
            } else {
                try {
                    Json.decodeFromString<List<AudioPlaylist>>(playlistsJson)
                } catch (e: Exception) {
                    emptyList()
                }
            }
            // No id check is made, so a repeated id is stored twice.
            preferences[KEY_AUDIO_PLAYLISTS] = Json.encodeToString(currentPlaylists + playlist)

            // 更新分组
            playlist.groupId?.let { groupId ->
                updateGroupPlaylistIds(preferences) { group ->
                    if (group.id == groupId) group.copy(playlistIds = group.playlistIds + playlist.id) else group
                }
            }
        }
    }

    /**
     * Replaces the playlist by id but does not touch group playlistIds, even when its groupId
     * differs; movePlaylistToGroup is the call that keeps both in step.
     */
    suspend fun updateAudioPlaylist(playlist: AudioPlaylist) {
        context.dataStore.edit { preferences ->
            val playlistsJson = preferences[KEY_AUDIO_PLAYLISTS]
            if (!playlistsJson.isNullOrBlank()) {
                val currentPlaylists = try {
                    Json.decodeFromString<List<AudioPlaylist>>(playlistsJson)
                } catch (e: Exception) {
                    emptyList()
                }
                val updatedPlaylists = currentPlaylists.map { if (it.id == playlist.id) playlist else it }
                preferences[KEY_AUDIO_PLAYLISTS] = Json.encodeToString(updatedPlaylists)
            }
        }
    }

    /**
     * Removes the playlist and, if it had a group, drops its id from that group's playlistIds in
     * the same edit.
     */
    suspend fun deleteAudioPlaylist(playlistId: String) {
        context.dataStore.edit { preferences ->
            val playlistsJson = preferences[KEY_AUDIO_PLAYLISTS]
            if (!playlistsJson.isNullOrBlank()) {
                val currentPlaylists = try {
                    Json.decodeFromString<List<AudioPlaylist>>(playlistsJson)
                } catch (e: Exception) {
                    emptyList()
                }
                preferences[KEY_AUDIO_PLAYLISTS] = Json.encodeToString(currentPlaylists.filter { it.id != playlistId })
                // 如果删除的列表属于某个分组，需要从分组的 playlistIds 中移除
                currentPlaylists.find { it.id == playlistId }?.groupId?.let { groupId ->
                    updateGroupPlaylistIds(preferences) { group ->
                        if (group.id == groupId) group.copy(playlistIds = group.playlistIds.filter { it != playlistId }) else group
                    }
                }
            }
        }
    }

    /**
     * Moves a playlist only if its current groupId equals fromGroupId; null on either side means
     * ungrouped.
     */
    suspend fun movePlaylistToGroup(playlistId: String, fromGroupId: String?, toGroupId: String?) {
        context.dataStore.edit { preferences ->
            val playlistsJson = preferences[KEY_AUDIO_PLAYLISTS]
            if (!playlistsJson.isNullOrBlank()) {
                val currentPlaylists = try {
                    Json.decodeFromString<List<AudioPlaylist>>(playlistsJson)
                } catch (e: Exception) {
                    emptyList()
                }
                // Example: a playlist in "g1" moved with from "g2" to "g3" does not match, so
                // neither the playlists nor the groups change.
                val updatedPlaylists = currentPlaylists.map {
                    if (it.id == playlistId && it.groupId == fromGroupId) it.copy(groupId = toGroupId, updatedAt = System.currentTimeMillis()) else it
                }
                preferences[KEY_AUDIO_PLAYLISTS] = Json.encodeToString(updatedPlaylists)
                // 从原分组移除并加入目标分组
                if (updatedPlaylists != currentPlaylists) {
                    // A group id that is neither from nor to is returned unchanged; a null from or
                    // to never matches a group id, so only the non-null side is updated.
                    updateGroupPlaylistIds(preferences) { group ->
                        when (group.id) {
                            fromGroupId -> group.copy(playlistIds = group.playlistIds.filterNot { it == playlistId })
                            toGroupId -> group.copy(playlistIds = group.playlistIds + playlistId)
                            else -> group
                        }
                    }
                }
            }
        }
    }

    /**
     * A missing key is decoded as "[]", so it and a corrupt value both give an empty list.
     */
    private fun readAudioPlaylists(preferences: Preferences): List<AudioPlaylist> = try {
        Json.decodeFromString<List<AudioPlaylist>>(preferences[KEY_AUDIO_PLAYLISTS] ?: "[]")
    } catch (e: Exception) {
        emptyList()
    }

    /**
     * Works on the MutablePreferences of the caller's edit, so the group change commits in the
     * same transaction as the playlist change.
     */
    private fun updateGroupPlaylistIds(preferences: MutablePreferences, update: (PlaylistGroup) -> PlaylistGroup) {
        val currentGroups = try {
            Json.decodeFromString<List<PlaylistGroup>>(preferences[KEY_PLAYLIST_GROUPS] ?: "[]")
        } catch (e: Exception) {
            emptyList()
        }
        // The groups key is always rewritten, even when update returns every group unchanged.
        preferences[KEY_PLAYLIST_GROUPS] = Json.encodeToString(currentGroups.map(update))
    }

    /**
     * The matching playlist gets a new updatedAt even when the audio was not in it.
     */
    suspend fun removeAudioFromPlaylist(playlistId: String, audioId: Int) {
        context.dataStore.edit { preferences ->
            val playlistsJson = preferences[KEY_AUDIO_PLAYLISTS]
            if (!playlistsJson.isNullOrBlank()) {
                val currentPlaylists = try {
                    Json.decodeFromString<List<AudioPlaylist>>(playlistsJson)
                } catch (e: Exception) {
                    emptyList()
                }
                val updatedPlaylists = currentPlaylists.map {
                    if (it.id == playlistId) it.copy(items = it.items.filter { item -> item.audioId != audioId }, updatedAt = System.currentTimeMillis()) else it
                }
                preferences[KEY_AUDIO_PLAYLISTS] = Json.encodeToString(updatedPlaylists)
            }
        }
    }
    
    /**
     * updatedAt changes only on playlists that lost an item; the single playlist under
     * KEY_PLAYLIST is left as it is.
     */
    suspend fun removeAudioFromAllPlaylists(audioId: Int) {
        context.dataStore.edit { preferences ->
            val playlistsJson = preferences[KEY_AUDIO_PLAYLISTS]
            if (!playlistsJson.isNullOrBlank()) {
                val currentPlaylists = try {
                    Json.decodeFromString<List<AudioPlaylist>>(playlistsJson)
                } catch (e: Exception) {
                    emptyList()
                }
                val updatedPlaylists = currentPlaylists.map { playlist ->
                    val updatedItems = playlist.items.filterNot { it.audioId == audioId }
                    if (updatedItems.size != playlist.items.size) {
                        playlist.copy(items = updatedItems, updatedAt = System.currentTimeMillis())
                    } else {
                        playlist
                    }
                }
                preferences[KEY_AUDIO_PLAYLISTS] = Json.encodeToString(updatedPlaylists)
            }
        }
    }

    // 生成唯一ID
    private fun generateUniqueId(): String = "playlist_${System.currentTimeMillis()}_${(1000..9999).random()}"
    
    // 创建播放列表组的便利方法
    suspend fun createPlaylistGroup(
        name: String,
        description: String = "",
        color: String = "#2196F3",
        icon: String = "📁"
    ): PlaylistGroup {
        // The id has the form playlist_<millis>_<four random digits>, used for groups too despite
        // the prefix.
        val group = PlaylistGroup(
            id = generateUniqueId(),
            name = name,
            description = description,
            color = color,
            icon = icon
        )
        // The group is saved before it is returned, so the caller gets the same object that was
        // stored.
        addPlaylistGroup(group)
        return group
    }
    
    // 创建音频播放列表的便利方法
    suspend fun createAudioPlaylist(
        name: String,
        description: String = "",
        groupId: String? = null
    ): AudioPlaylist {
        // Fields not passed here keep the AudioPlaylist defaults.
        val playlist = AudioPlaylist(
            id = generateUniqueId(),
            name = name,
            description = description,
            groupId = groupId
        )
        // addAudioPlaylist also adds the new id to the group when groupId is set.
        addAudioPlaylist(playlist)
        return playlist
    }

    // 更新音频设置
    suspend fun updateAudioSettings(settings: AudioSettings) {
        // All five fields are written in one edit, so a reader never sees only part of the new
        // settings.
        context.dataStore.edit { preferences ->
            preferences[KEY_MUTEX_PLAYBACK_ENABLED] = settings.mutexPlaybackEnabled
            preferences[KEY_MUSIC_VOLUME_WHEN_MIXED] = settings.musicVolumeWhenMixed
            preferences[KEY_EFFECT_VOLUME_WHEN_MIXED] = settings.effectVolumeWhenMixed
            preferences[KEY_SAVED_MUSIC_VOLUME] = settings.savedMusicVolume
            preferences[KEY_SAVED_EFFECT_VOLUME] = settings.savedEffectVolume
        }
    }
    
    // ==================== 新的播放状态管理系统 ====================
    
    /**
     * 设置播放互斥开关
     */
    suspend fun setMutexPlaybackEnabled(enabled: Boolean) {
        // Only the mutex flag changes; the other AudioSettings keys stay as they are.
        context.dataStore.edit { preferences -> preferences[KEY_MUTEX_PLAYBACK_ENABLED] = enabled }
    }
    
    /**
     * 更新同时播放时的音量设置
     */
    suspend fun updateMixedVolumeSettings(musicVolume: Float, effectVolume: Float) {
        // Both mixed volumes are stored as given; no clamping is done here.
        context.dataStore.edit { preferences ->
            preferences[KEY_MUSIC_VOLUME_WHEN_MIXED] = musicVolume
            preferences[KEY_EFFECT_VOLUME_WHEN_MIXED] = effectVolume
        }
    }
    
    /**
     * 更新播放状态缓存
     */
    suspend fun updatePlaybackState(state: PlaybackState) {
        // Writes the whole playback state in one edit. A null music or effect id is stored as -1.
        context.dataStore.edit { preferences ->
            preferences[KEY_CURRENT_MUSIC_ID] = state.musicAudioId ?: -1
            preferences[KEY_CURRENT_EFFECT_ID] = state.effectAudioId ?: -1
            preferences[KEY_IS_MUSIC_PLAYING] = state.isMusicPlaying
            preferences[KEY_IS_EFFECT_PLAYING] = state.isEffectPlaying
            preferences[KEY_CURRENT_MUSIC_VOLUME] = state.originalMusicVolume
            preferences[KEY_CURRENT_EFFECT_VOLUME] = state.originalEffectVolume
        }
    }
    
    /**
     * 重置播放状态缓存
     */
    suspend fun resetPlaybackState() {
        // With all six keys gone, playbackState emits a default PlaybackState().
        context.dataStore.edit { preferences ->
            preferences.remove(KEY_CURRENT_MUSIC_ID)
            preferences.remove(KEY_CURRENT_EFFECT_ID)
            preferences.remove(KEY_IS_MUSIC_PLAYING)
            preferences.remove(KEY_IS_EFFECT_PLAYING)
            preferences.remove(KEY_CURRENT_MUSIC_VOLUME)
            preferences.remove(KEY_CURRENT_EFFECT_VOLUME)
        }
    }
    
    /**
     * 更新音乐播放状态
     */
    suspend fun updateMusicPlaying(isPlaying: Boolean, audioId: Int = -1) {
        // The default -1 is stored as is, so playbackState reads the music id back as the default
        // id.
        context.dataStore.edit { preferences ->
            preferences[KEY_IS_MUSIC_PLAYING] = isPlaying
            preferences[KEY_CURRENT_MUSIC_ID] = audioId
        }
    }
    
    /**
     * 更新音效播放状态
     */
    suspend fun updateEffectPlaying(isPlaying: Boolean, audioId: Int = -1) {
        // Works like updateMusicPlaying but for the effect keys; -1 reads back as the default
        // effect id.
        context.dataStore.edit { preferences ->
            preferences[KEY_IS_EFFECT_PLAYING] = isPlaying
            preferences[KEY_CURRENT_EFFECT_ID] = audioId
        }
    }
    
    /**
     * 更新原始音量
     */
    suspend fun updateOriginalVolumes(musicVolume: Float, effectVolume: Float) {
        // These are the keys playbackState reads as originalMusicVolume and originalEffectVolume.
        context.dataStore.edit { preferences ->
            preferences[KEY_CURRENT_MUSIC_VOLUME] = musicVolume
            preferences[KEY_CURRENT_EFFECT_VOLUME] = effectVolume
        }
    }
    
    /**
     * 更新保存的音乐音量
     */
    suspend fun updateSavedMusicVolume(volume: Float) {
        // Stored under the AudioSettings key savedMusicVolume, not in the playback state.
        context.dataStore.edit { preferences -> preferences[KEY_SAVED_MUSIC_VOLUME] = volume }
    }
    
    /**
     * 更新保存的音效音量
     */
    suspend fun updateSavedEffectVolume(volume: Float) {
        // Stored under the AudioSettings key savedEffectVolume.
        context.dataStore.edit { preferences -> preferences[KEY_SAVED_EFFECT_VOLUME] = volume }
    }

    // 用户登出
    suspend fun logout() {
        // Only the login flag and the username change; the join date, favorites and every other
        // setting stay, and username then emits "".
        context.dataStore.edit { preferences ->
            preferences[KEY_IS_LOGGED_IN] = false
            preferences.remove(KEY_USERNAME)
        }
    }
    
}
