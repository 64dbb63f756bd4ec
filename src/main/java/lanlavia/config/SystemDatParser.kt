/*
 * Turns key=value and comma-separated text files read from the packed virtual file system into
 * typed settings objects. Every parser except the album one goes through readIniMap. Both styles
 * skip blank lines and lines starting with "//" or ";". A missing or unreadable file gives an
 * empty map, and any absent or non-numeric key falls back to a hard-coded default. The object
 * holds no state, so the parsers can be called in any order.
 */
package lanlavia.config

import lanlavia.pack.QlieVirtualFileSystem

object SystemDatParser {

    /**
     * Parses system\etc\game.dat
     */
    fun parseGameDat(vfs: QlieVirtualFileSystem): GameDatConfig {
        // Keys are case-sensitive here, unlike the regex lookups below. A non-numeric value such
        // as "1024px" gives null from toIntOrNull, so the field falls back to 1024.
        val map = readIniMap(vfs, "system\\etc\\game.dat")
        return GameDatConfig(
            screenWidth = map["ScreenWidth"]?.toIntOrNull() ?: 1024,
            screenHeight = map["ScreenHeight"]?.toIntOrNull() ?: 768,
            gameTitle = map["GameTitle"] ?: "Lanlavia Romanze",
            formCaption = map["FormCaption"]?.trim() ?: "Lanlavia Romanze",
            mulBgmVolume = map["MulBGMVolume"]?.toIntOrNull() ?: 256,
            mulVoiceVolume = map["MulVOICEVolume"]?.toIntOrNull() ?: 256,
            mulSeVolume = map["MulSEVolume"]?.toIntOrNull() ?: 256,
            thumWidth = map["ThumWidth"]?.toIntOrNull() ?: 103,
            thumHeight = map["ThumHeight"]?.toIntOrNull() ?: 77,
            codeKey = map["CodeKey"] ?: "\$B5A346"
        )
    }

    /**
     * Parses system\etc\message.dat
     */
    fun parseSystemMessages(vfs: QlieVirtualFileSystem): SystemMessages {
        val map = readIniMap(vfs, "system\\etc\\message.dat")
        // In the *_Text values, "%%%n" becomes a real line break, so "Quit?%%%nSure?" shows as two
        // lines. The button labels are used exactly as read.
        return SystemMessages(
            appCloseText = map["APPCLOSE_Text"]?.replace("%%%n", "\n") ?: "Game will close. Are you sure?",
            appCloseExit = map["APPCLOSE_Exit"] ?: "Yes(Y)",
            appCloseReset = map["APPCLOSE_Reset"] ?: "Return To Title(R)",
            appCloseCancel = map["APPCLOSE_Cancel"] ?: "Cancel(N)",
            overSaveText = map["OVERSAVE_Text"]?.replace("%%%n", "\n") ?: "Overwrite existing save data?",
            deleteText = map["DELETE_Text"]?.replace("%%%n", "\n") ?: "Delete selected save data?",
            quickLoadText = map["QuickLoad_Text"]?.replace("%%%n", "\n") ?: "QuickLoad state?",
            configResetText = map["CONFIGRESET_Text"]?.replace("%%%n", "\n") ?: "Reset configuration to defaults?"
        )
    }

    /**
     * Parses system\font\fontdata.dat
     */
    fun parseFontData(vfs: QlieVirtualFileSystem): FontDataConfig {
        val map = readIniMap(vfs, "system\\font\\fontdata.dat")
        // Matches both "Font[3]" and "Font[3].List[0]" in any case and captures 3. A key like
        // "Font[3].Size" fails the full match and is skipped.
        val fontRegex = Regex("^Font\\[(\\d+)\\](?:\\.List\\[\\d+\\])?$", RegexOption.IGNORE_CASE)
        
        // Font slot index -> font name; later entries for the same slot overwrite earlier ones
        val fontMap = mutableMapOf<Int, String>()
        for ((key, value) in map) {
            val match = fontRegex.matchEntire(key)
            if (match != null) {
                // The \d+ group ensures only digits reach toInt, but a digit run beyond the Int
                // range still makes toInt throw.
                val index = match.groupValues[1].toInt()
                fontMap[index] = value
            }
        }
        
        // defaultFontName is null when the file has no entry for slot 7.
        return FontDataConfig(
            fontNamesList = fontMap,
            defaultFontName = fontMap[7]
        )
    }

    /**
     * Parses multiple AVG settings configuration .txt files
     */
    fun parseAvgSettings(vfs: QlieVirtualFileSystem): AvgSystemSettings {
        // Each file is read on its own, so a missing one only resets its own fields to their
        // defaults.
        val fadeDefault = readIniMap(vfs, "ライブラリ\\avgシステム\\設定\\フェード設定_デフォルト.txt")
        val charFade = readIniMap(vfs, "ライブラリ\\avgシステム\\設定\\フェード設定_立ち絵.txt")
        val soundFade = readIniMap(vfs, "ライブラリ\\avgシステム\\設定\\サウンド設定_フェード.txt")
        val animSet = readIniMap(vfs, "ライブラリ\\avgシステム\\設定\\イメージ設定_立ち絵アクション.txt")

        return AvgSystemSettings(
            fadeTimeDef = fadeDefault["FadeTime_def"]?.toIntOrNull() ?: 800,
            charFadeTimeDef = charFade["FadeTime_def"]?.toIntOrNull() ?: 150,
            sndFadeTimeDef = soundFade["Time_def"]?.toIntOrNull() ?: 1000,
            slideAnimXAdd = animSet["X_addS"]?.toIntOrNull() ?: 20,
            slideAnimYAdd = animSet["Y_addS"]?.toIntOrNull() ?: -20,
            fadeParamDef = fadeDefault["FadeParam_def"]?.toIntOrNull() ?: 3,
            charFadeParamDef = charFade["FadeParam_def"]?.toIntOrNull() ?: 4,
            fadeDefaltList = (fadeDefault["FadeDefaltList"]?.toIntOrNull() ?: 1) == 1
        )
    }

    /**
     * Parses voicedata.dat to discover active character voices
     */
    fun parseVoiceChannels(vfs: QlieVirtualFileSystem): List<VoiceActorChannel> {
        val map = readIniMap(vfs, "system\\voice\\voicedata.dat")
        val actRegex = Regex("^act\\[(\\d+)\\]$", RegexOption.IGNORE_CASE)
        val list = mutableListOf<VoiceActorChannel>()
        
        for ((key, value) in map) {
            val match = actRegex.matchEntire(key)
            if (match != null) {
                val idx = match.groupValues[1].toInt()
                // "a, b,,c" becomes [a, b, c]. An act entry whose value holds only commas or
                // spaces is dropped.
                val chars = value.split(',').map { it.trim() }.filter { it.isNotEmpty() }
                if (chars.isNotEmpty()) {
                    list.add(VoiceActorChannel(idx, chars))
                }
            }
        }
        // The map keeps file order, so this sort is what puts channels in index order. "act[2]"
        // and "ACT[2]" are distinct keys, so both survive with index 2.
        return list.sortedBy { it.index }
    }

    /**
     * Parses CG Album lists from comma-separated text files
     */
    fun parseAlbumLists(vfs: QlieVirtualFileSystem): Map<String, List<AlbumCgGroup>> {
        val targets = listOf(
            "Celia" to "スクリプト\\albummode\\list_celia.txt",
            "Mio" to "スクリプト\\albummode\\list_mio.txt",
            "Noel" to "スクリプト\\albummode\\list_noel.txt",
            "Lisa" to "スクリプト\\albummode\\list_lisa.txt",
            "Etc" to "スクリプト\\albummode\\list_etc.txt"
        )
        
        val result = mutableMapOf<String, List<AlbumCgGroup>>()
        for ((catName, path) in targets) {
            // A missing file leaves its category out of the result, whereas a failed read still
            // stores an empty group list under that category.
            if (vfs.exists(path)) {
                val content = runCatching { vfs.readTextShiftJis(path) }.getOrDefault("")
                val groups = mutableListOf<AlbumCgGroup>()
                for (line in content.lineSequence()) {
                    val clean = line.trim()
                    if (clean.isEmpty() || clean.startsWith("//") || clean.startsWith(";")) continue
                    
                    // Quotes are stripped from each token, so "cg01","cg01a" gives cg01 and cg01a.
                    // Empty tokens from ",," are dropped before the first token is taken as the
                    // parent.
                    val tokens = clean.split(',').map { it.trim().trim('"') }.filter { it.isNotEmpty() }
                    if (tokens.isNotEmpty()) {
                        val parent = tokens.first()
                        // A lone token such as cg05 becomes a group whose only variant is cg05
                        // itself.
                        val vars = if (tokens.size > 1) tokens.subList(1, tokens.size) else listOf(parent)
                        groups.add(AlbumCgGroup(catName, parent, vars))
                    }
                }
                result[catName] = groups
            }
        }
        return result
    }

    // Helper reads Shift-JIS ini files into a string map
    private fun readIniMap(vfs: QlieVirtualFileSystem, vfsPath: String): Map<String, String> {
        if (!vfs.exists(vfsPath)) return emptyMap()
        val content = runCatching { vfs.readTextShiftJis(vfsPath) }.getOrDefault("")
        val map = mutableMapOf<String, String>()
        for (line in content.lineSequence()) {
            val clean = line.trim()
            if (clean.isEmpty() || clean.startsWith("//") || clean.startsWith(";")) continue
            val eq = clean.indexOf('=')
            // eq > 0 drops lines with no '=' and lines with an empty key. Only the first '='
            // splits the line, so "A=b=c" gives key A and value "b=c".
            if (eq > 0) {
                val key = clean.substring(0, eq).trim()
                val value = clean.substring(eq + 1).trim()
                // When a key repeats, the later value replaces the earlier one.
                map[key] = value
            }
        }
        return map
    }
}
