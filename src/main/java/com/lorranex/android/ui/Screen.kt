/*
 * Lists the app's screens as one closed set of values. Screens that need no input are singleton
 * data objects. Screens that need an id or other arguments are data classes that carry them, and
 * they compare equal when all their fields match.
 */
package com.lorranex.android.ui

/**
 * Being sealed, every subtype is declared here, so a when over Screen can be exhaustive without an
 * else branch.
 */
sealed class Screen {
    data object Root : Screen()
    data object Profile : Screen()
    data object EditProfile : Screen()
    data object About : Screen()
    data object Privacy : Screen()
    data object Notifications : Screen()
    data object Appearance : Screen()
    data object AppLanguage : Screen()
    data object Devices : Screen()
    data object PowerData : Screen()
    data object Storage : Screen()
    data object Security : Screen()
    data object Translator : Screen()
    data object MusicLibrary : Screen()
    data object Playlists : Screen()
    /**
     * Two instances with the same playlistId are equal.
     */
    data class PlaylistDetail(val playlistId: String) : Screen()
    data object Invite : Screen()
    data object Messages : Screen()
    data object Contacts : Screen()
    data object AddContact : Screen()
    data class ContactDetail(val contactId: String) : Screen()
    data class ChatThread(val chatId: String) : Screen()
    data class GroupChat(val groupId: String) : Screen()
    data class GroupDetail(val groupId: String) : Screen()
    data class GroupCall(val groupId: String) : Screen()
    data class GroupAttachments(val groupId: String) : Screen()
    data class ContactAttachments(val contactId: String) : Screen()
    data object Services : Screen()
    data object Movies : Screen()
    data object MediaPlayer : Screen()
    data object Games : Screen()
    data object Spotify : Screen()
    data object YouTube : Screen()
    data object YouTubeMusic : Screen()
    data object YandexMusic : Screen()
    data object Routing : Screen()
    data object Help : Screen()
    data object Diagnostics : Screen()
    data object BackendEnvironment : Screen()
    data object LiveLogs : Screen()
    data class GamePlay(val gameId: String) : Screen()
    data object VpnKeys : Screen()
    data class VaultDetail(val vaultId: String) : Screen()
    /**
     * The url is stored as given, with no checks here.
     */
    data class PrivateBrowser(val url: String) : Screen()
    /**
     * Every field takes part in equality, so the same videoId with a different title or startAtSec
     * is a different value.
     */
    data class YouTubePlayer(
        val videoId: String,
        val title: String,
        val author: String?,
        val startAtSec: Int? = null
    ) : Screen()
    /**
     * Because vaultId defaults to null, StandaloneTranslator() equals StandaloneTranslator(null).
     */
    data class StandaloneTranslator(val vaultId: String? = null) : Screen()
}
