/*
 * Turns a navigation destination into a short, fixed snake_case label for diagnostics. The when
 * has no else branch, so the compiler requires every Screen case to be covered, and any new
 * destination needs a label here before the code builds.
 */
package com.lorranex.android.ui

/**
 * selectedTab is read only for Root, and every other destination ignores it. Destinations matched
 * with is carry data, yet each maps to one constant label, so their arguments never appear in the
 * result.
 */
fun Screen.diagnosticsRoute(selectedTab: VaskTab): String =
    when (this) {
        // Uses the tab constant's name, lowercased, so Root with VaskTab.Chats yields "root.chats"
        // and renaming a tab constant changes this label.
        Screen.Root -> "root.${selectedTab.name.lowercase()}"
        Screen.Services -> "services"
        Screen.Contacts -> "contacts"
        Screen.AddContact -> "add_contact"
        is Screen.ContactDetail -> "contact_detail"
        is Screen.ContactAttachments -> "contact_attachments"
        is Screen.ChatThread -> "chat_thread"
        is Screen.GroupChat -> "group_chat"
        is Screen.GroupDetail -> "group_detail"
        is Screen.GroupAttachments -> "group_attachments"
        is Screen.GroupCall -> "group_call"
        Screen.Profile -> "profile"
        Screen.EditProfile -> "edit_profile"
        Screen.Invite -> "invite"
        Screen.VpnKeys -> "vpn_keys"
        Screen.Appearance -> "appearance"
        Screen.AppLanguage -> "app_language"
        Screen.Notifications -> "notifications"
        Screen.Security -> "security"
        Screen.Privacy -> "privacy"
        Screen.Devices -> "devices"
        Screen.Messages -> "messages"
        is Screen.VaultDetail -> "vault_detail"
        Screen.PowerData -> "power_data"
        Screen.Storage -> "storage"
        Screen.Help -> "help"
        Screen.About -> "about"
        Screen.Routing -> "routing"
        Screen.Diagnostics -> "diagnostics"
        Screen.LiveLogs -> "live_logs"
        Screen.BackendEnvironment -> "backend_environment"
        Screen.Translator -> "translator"
        is Screen.StandaloneTranslator -> "standalone_translator"
        is Screen.PrivateBrowser -> "private_browser"
        Screen.Games -> "games"
        is Screen.GamePlay -> "game_play"
        Screen.MediaPlayer -> "media_player"
        Screen.MusicLibrary -> "music_library"
        Screen.Playlists -> "playlists"
        is Screen.PlaylistDetail -> "playlist_detail"
        Screen.Movies -> "movies"
        Screen.YouTube -> "youtube"
        Screen.YouTubeMusic -> "youtube_music"
        Screen.Spotify -> "spotify"
        Screen.YandexMusic -> "yandex_music"
        is Screen.YouTubePlayer -> "youtube_player"
    }
