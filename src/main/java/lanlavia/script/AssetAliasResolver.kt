/*
 * Turns script symbols into asset paths inside a QLIE virtual file system. Alias and adjustment
 * tables are read once from text files during construction, and the standing-sprite and
 * face-sprite entries are grouped by character code. After that, every resolve call only reads
 * this state, so the instance must be fully built before use. resolveSprite carries character
 * parameters from one call to the next through CharaParamState: the caller passes the previous
 * updatedParamState back in. The background, fade and audio helpers are stateless lookups against
 * the same tables and the VFS.
 */
package lanlavia.script

import lanlavia.pack.QliePackEntry
import lanlavia.pack.QlieVirtualFileSystem

class AssetAliasResolver(private val vfs: QlieVirtualFileSystem) {

    /**
     * Each name alias is stored under both its raw and its lowercased key, so resolveCharKey can
     * try an exact match first. Values are always lowercase.
     */
    private val charaNameAliases = hashMapOf<String, String>()
    /**
     * Keys are stored exactly as written and never lowercased. The lookup in resolveSprite uses
     * distRaw as given, so it is case-sensitive.
     */
    private val distanceAliases = hashMapOf<String, String>()
    /**
     * Rows whose value does not parse as an Int are dropped. spriteAdjustXMap, fadeDefaultTimesMs
     * and fadeStrengths drop unparsable values the same way.
     */
    private val positionXAliases = hashMapOf<String, Int>()
    private val fileAliases = hashMapOf<String, String>()
    private val faceCostumeAliases = hashMapOf<String, String>()
    private val bgLocationMap = hashMapOf<String, String>()
    private val spriteAdjustXMap = hashMapOf<String, Int>()
    /**
     * Stored under both the raw and the lowercased key, like charaNameAliases.
     */
    private val fadeAliases = hashMapOf<String, String>()
    private val fadeDefaultTimesMs = hashMapOf<String, Float>()
    private val fadeStrengths = hashMapOf<String, Int>()

    /**
     * Keyed by the file name up to its first underscore. For example, "abc_d_u_a1a_01_f.argb" goes
     * under "abc". A name with no underscore becomes its own whole key. These maps are only used
     * as fallbacks when no exact sprite path exists.
     */
    private val charSpritesByCode: Map<String, List<QliePackEntry>>
    private val faceSpritesByCode: Map<String, List<QliePackEntry>>

    init {
        // 1. 名前エイリアス
        loadKeyValueTable("ライブラリ\\avgシステム\\リスト\\名前alias.txt") { k, v ->
            charaNameAliases[k] = v.lowercase()
            // A later row whose lowercased key matches an earlier one overwrites the earlier
            // lowercase entry.
            charaNameAliases[k.lowercase()] = v.lowercase()
        }

        // 2. 距離指定エイリアス
        loadKeyValueTable("ライブラリ\\avgシステム\\リスト\\距離alias.txt") { k, v ->
            distanceAliases[k] = v.lowercase()
        }

        // 3. 位置軸エイリアス
        loadKeyValueTable("ライブラリ\\avgシステム\\リスト\\場所alias.txt") { k, v ->
            v.toIntOrNull()?.let {
                positionXAliases[k.lowercase()] = it
            }
        }

        // 4. ファイル名エイリアス (@locate エイリアス解決用)
        loadKeyValueTable("ライブラリ\\avgシステム\\リスト\\ファイル名エイリアス.txt") { k, v ->
            fileAliases[k.lowercase()] = v
        }

        // 5. フェイス服装エイリアス
        loadKeyValueTable("ライブラリ\\avgシステム\\リスト\\フェイス服装alias.txt") { k, v ->
            faceCostumeAliases[k.lowercase()] = v.lowercase()
        }

        // 6. 背景ロケーションリスト
        loadKeyValueTable("ライブラリ\\avgシステム\\リスト\\背景ロケーションリスト.txt") { k, v ->
            bgLocationMap[k.lowercase()] = v.lowercase()
        }

        // 7. 立ち絵位置調整リスト
        loadKeyValueTable("ライブラリ\\avgシステム\\リスト\\立ち絵位置調整リスト.txt") { k, v ->
            v.toIntOrNull()?.let {
                spriteAdjustXMap[k.lowercase()] = it
            }
        }

        // 8. フェードエイリアス
        loadKeyValueTable("ライブラリ\\avgシステム\\リスト\\フェードエイリアス.txt") { k, v ->
            fadeAliases[k] = v
            fadeAliases[k.lowercase()] = v
        }

        // 9. フェードデフォルト値 (ms)
        loadKeyValueTable("ライブラリ\\avgシステム\\リスト\\フェードデフォルト値.txt") { k, v ->
            v.toFloatOrNull()?.let {
                fadeDefaultTimesMs[k.lowercase()] = it
            }
        }

        // 10. フェード強度
        loadKeyValueTable("ライブラリ\\avgシステム\\リスト\\フェード強度.txt") { k, v ->
            v.toIntOrNull()?.let {
                fadeStrengths[k.lowercase()] = it
            }
        }

        // 立ち絵・フェイスフォルダを事前走査してグループ化
        val allStandingEntries = vfs.listEntries("立ち絵\\")
            .filter { it.normalizedPath.endsWith(".argb") }
        // These lines run after all tables are loaded, and each map is built once. Sprites added
        // to the VFS later are not seen.
        charSpritesByCode = allStandingEntries.groupBy { entry ->
            entry.normalizedPath.substringAfterLast('\\').substringBefore('_')
        }

        val allFaceEntries = vfs.listEntries("フェイス\\")
            .filter { it.normalizedPath.endsWith(".argb") }
        faceSpritesByCode = allFaceEntries.groupBy { entry ->
            entry.normalizedPath.substringAfterLast('\\').substringBefore('_')
        }
    }

    /**
     * キーと値を "key=value" 形式 (またはカンマ区切り) でパースするユーティリティ
     */
    private fun loadKeyValueTable(vfsPath: String, onPair: (String, String) -> Unit) {
        // A missing table is skipped silently, so its map stays empty and lookups fall through to
        // their defaults.
        if (!vfs.exists(vfsPath)) return
        // Read or parse errors are swallowed. Any pairs delivered before the failure stay in the
        // maps.
        runCatching {
            val text = vfs.readTextShiftJis(vfsPath)
            text.lineSequence().forEach { line ->
                val trimmed = line.trim()
                // Blank lines and lines starting with // or ; are ignored.
                if (trimmed.isEmpty() || trimmed.startsWith("//") || trimmed.startsWith(";")) return@forEach
                val eqIdx = trimmed.indexOf('=')
                // Requiring eqIdx > 0 means a line that starts with '=' is not a key/value pair
                // and falls through to the comma branch. Only the first '=' splits the line, so
                // "a=b,c" yields key "a" with value "b,c".
                if (eqIdx > 0) {
                    val key = trimmed.substring(0, eqIdx).trim().trim('"')
                    val value = trimmed.substring(eqIdx + 1).trim().trim('"')
                    onPair(key, value)
                } else {
                    // カンマ区切りを許容
                    if (trimmed.contains(',')) {
                        // Only the first two columns are used. A row with an empty key or value is
                        // dropped.
                        val cols = trimmed.split(',').map { it.trim().trim('"') }
                        if (cols.size >= 2 && cols[0].isNotEmpty() && cols[1].isNotEmpty()) {
                            onPair(cols[0], cols[1])
                        }
                    }
                }
            }
        }
    }

    /**
     * @locate の文字引数を背景パスに解決する。
     * 1. ファイルエイリアスの直接チェック
     * 2. 画像フォルダ内で拡張子を補完して直接チェック
     * 3. VFS 内の部分一致マッチング
     */
    fun resolveBackgroundPath(symbolOrName: String): String? {
        // Anything after the first ':' is discarded before lookup.
        val clean = symbolOrName.trim().trim('"').substringBefore(':')
        if (clean.isEmpty() || clean == "キャプチャ") return null

        val lc = clean.lowercase()

        // エイリアス解決
        val mapped = fileAliases[lc]
        // The alias target is tried as given, then relative to 画像. Only existence is checked here;
        // no extension is added.
        if (mapped != null) {
            if (vfs.exists(mapped)) return mapped
            // エイリアス先を画像フォルダ相対のパスとしても試す
            val directImg = "画像\\$mapped"
            if (vfs.exists(directImg)) return directImg
        }

        // The alias target is searched before the raw name. distinct() avoids searching twice when
        // both lowercase to the same text.
        val searchTerms = listOfNotNull(mapped?.lowercase(), lc).distinct()

        for (term in searchTerms) {
            // 拡張子補完単発チェック
            for (ext in listOf(".jpg", ".png", ".b", ".argb")) {
                val direct = "画像\\$term$ext"
                val r = vfs.resolveEntry(direct)?.second
                if (r != null) return r.path
            }

            // 部分一致検索 (フォルダ指定なし)
            val globalCandidates = vfs.listEntries(term)
                .filter { e -> e.normalizedPath.endsWith(".jpg") || e.normalizedPath.endsWith(".png") || e.normalizedPath.endsWith(".argb") || e.normalizedPath.endsWith(".b") }

            // 拡張子を除いたファイル名の完全一致を優先
            val globalExactBase = globalCandidates.firstOrNull { e ->
                e.normalizedPath.substringAfterLast('\\').substringBeforeLast('.') == term
            }
            // A candidate whose file name without extension equals the term wins. Otherwise the
            // first candidate in listing order is used.
            val match = globalExactBase?.path ?: globalCandidates.firstOrNull()?.path
            if (match != null) return match
        }

        return null
    }

    /**
     * 背景 @locate 用: シンボルまたはパスからロケーション記号 (d/e/n など) を返す。
     * 見つからなければ null。
     */
    fun resolveBgLocate(symbolOrPath: String?): String? {
        if (symbolOrPath.isNullOrBlank()) return null
        val clean = symbolOrPath.trim().trim('"').substringBefore(':')
        // The alias target is used when one exists. Then the stem is cut out of it: for example,
        // "bg\\street_e_01_l.jpg" becomes "street_e_01".
        val mapped = fileAliases[clean.lowercase()] ?: clean
        val stem = mapped.substringAfterLast('\\').substringAfterLast('/').substringBeforeLast('.')
            .lowercase().removeSuffix("_l")
        bgLocationMap[stem]?.let { return it }
        // This fallback runs only when the stem is not in bgLocationMap. The checks run in order
        // e, n, d, so a stem containing both "_e_" and "_d_" yields "e".
        return when {
            stem.contains("_e_") -> "e"
            stem.contains("_n_") -> "n"
            stem.contains("_d_") -> "d"
            else -> null
        }
    }

    /**
     * フェードエイリアスから正しいエフェクトコードを取得する。
     */
    fun resolveFadeAlias(effectOrCode: String): String {
        val clean = effectOrCode.trim().trim('"')
        if (clean.isEmpty()) return clean
        // An exact key is preferred over the lowercased one.
        val mapped = fadeAliases[clean] ?: fadeAliases[clean.lowercase()]
        // An alias mapped to an empty value counts as no alias, and the input is returned
        // unchanged.
        return if (!mapped.isNullOrEmpty()) mapped else clean
    }

    /**
     * フェードのデフォルト時間を取得する。
     */
    fun fadeDefaultTimeMs(effectOrCode: String): Float? {
        val clean = effectOrCode.trim().trim('"')
        if (clean.isEmpty()) return null
        // The input's own key is tried before its alias-resolved code. fadeStrength below uses the
        // same order.
        return fadeDefaultTimesMs[clean.lowercase()] ?: fadeDefaultTimesMs[resolveFadeAlias(clean).lowercase()]
    }

    /**
     * フェードの強度を取得する。
     */
    fun fadeStrength(effectOrCode: String): Int? {
        val clean = effectOrCode.trim().trim('"')
        if (clean.isEmpty()) return null
        return fadeStrengths[clean.lowercase()] ?: fadeStrengths[resolveFadeAlias(clean).lowercase()]
    }

    /**
     * キャラ名を char_key(コード) に解決する。
     */
    fun resolveCharKey(rawCharName: String): String {
        val clean = rawCharName.trim()
        // The fallback is the lowercased name itself, so an unknown character still gets a key.
        return charaNameAliases[clean] ?: charaNameAliases[clean.lowercase()] ?: clean.lowercase()
    }

    /**
     * @chara の引数リストからキャラ、ポーズ、表情、位置、服装、距離感を解決して
     * 表示するべき立ち絵・フェイスの VFS パスを求める。
     * 省略された引数は直前のパラメータ状態を引き継ぐ。
     */
    fun resolveSprite(
        charaArgs: List<String>,
        existingState: CharaParamState? = null,
        existingCenterX: Int? = null,
        existingDistCode: String? = null,
        sceneBgLocate: String = "d"
    ): ResolvedSprite? {
        if (charaArgs.isEmpty()) return null

        val rawCharName = charaArgs.getOrNull(0)?.trim() ?: ""
        // A blank name, 消去, or any casing of "off" yields null instead of a sprite.
        if (rawCharName.isEmpty() || rawCharName == "消去" || rawCharName.equals("off", true)) return null

        val charKey = resolveCharKey(rawCharName)

        // 1. 引数パース ("@" はデフォルト値、空は前回値を継承)
        val expr = charaArgs.getOrNull(1)?.trim()?.lowercase() ?: ""
        val pose = mergeSticky(charaArgs, 2, existingState?.pose ?: "", "a1").lowercase()
        val blush = mergeSticky(charaArgs, 3, existingState?.blush ?: "", "f").lowercase()
        val posName = mergeSticky(charaArgs, 4, existingState?.posName ?: "", "center").lowercase()
        val distRaw = mergeSticky(charaArgs, 5, existingState?.distRaw ?: "", "中")
        val costume = mergeSticky(charaArgs, 6, existingState?.costume ?: "", "a").lowercase()

        val updatedState = CharaParamState(
            charKey = charKey,
            rawName = rawCharName,
            pose = pose,
            blush = blush,
            posName = posName,
            distRaw = distRaw,
            costume = costume
        )

        // 2. 距離コードの解決 (f, u, n)
        val distCode = distanceAliases[distRaw] ?: distRaw.lowercase().takeIf { it in setOf("f", "u", "n") } ?: existingDistCode ?: "u"

        // 3. 軸(X座標)オフセットの解決
        val basePosX = positionXAliases[posName] ?: posName.toIntOrNull() ?: existingCenterX ?: 512
        // The adjustment key combines character, distance and pose, for example "abc_u_a1".
        val adjX = spriteAdjustXMap["${charKey}_${distCode}_$pose"] ?: 0
        // 立ち絵のベース軸変位 (デフォルト 512, 絶対座標 >2000 はそのまま通す)
        val centerX = if (basePosX > 2000) basePosX else (basePosX - adjX).coerceIn(64, 960)

        // フェイスのオフセットはフェイス用調整値の符号を反転したもの
        val fAdjX = spriteAdjustXMap["${charKey}_w_$pose"] ?: 0
        val faceOffsetX = -fAdjX

        // The updated state and position are still returned, so a sprite hidden this way keeps its
        // parameters for the next call.
        if (expr.isEmpty()) {
            return ResolvedSprite(
                charKey = charKey,
                visible = false,
                vfsPath = "",
                faceVfsPath = null,
                centerX = centerX,
                faceOffsetX = faceOffsetX,
                distCode = distCode,
                updatedParamState = updatedState
            )
        }

        // 4. 立ち絵ファイルの解決
        // シーンの背景ロケーション (d/e/n 等)、未指定なら d
        val loc = sceneBgLocate.lowercase().ifEmpty { "d" }
        val pathCandidate = "立ち絵\\$loc\\$distCode\\${charKey}_${loc}_${distCode}_${pose}${costume}_${expr}_$blush.argb"
        // 完全一致がなければスコアの最も高い候補にフォールバック
        val standingPath = vfs.resolveEntry(pathCandidate)?.second?.path
            ?: run {
                val charEntries = charSpritesByCode[charKey] ?: emptyList()
                // This return exits resolveSprite itself, not just run. The result is null when
                // the character has no standing sprites at all.
                if (charEntries.isEmpty()) return null
                val poseCos = "${pose}${costume}"
                // The weights favor a pose+costume match (128) over expression (64), distance
                // (32), pose-only (24), location (16) and blush (8). For example, a file matching
                // only pose+costume scores 128, while one matching pose-only, location, distance,
                // expression and blush scores 144 and wins. On a tie, maxByOrNull keeps the first
                // entry.
                charEntries.maxByOrNull { entry ->
                    val name = entry.normalizedPath.substringAfterLast('\\')
                    var score = 0
                    if (name.startsWith("${charKey}_${loc}_")) score += 16
                    if (name.contains("_${distCode}_")) score += 32
                    if (name.contains("_${poseCos}_")) score += 128
                    else if (name.contains("_${pose}")) score += 24
                    if (name.contains("_${expr}_")) score += 64
                    if (name.endsWith("_$blush.argb")) score += 8
                    score
                }?.path ?: return null
            }

        // 5. フェイスファイルの解決
        val faceCos = faceCostumeAliases[costume] ?: costume
        val facePathCandidate = "フェイス\\${charKey}_w_${pose}${faceCos}_${expr}_$blush.argb"
        // Unlike the standing sprite, a missing face never fails the call. facePath is simply
        // null.
        val facePath = vfs.resolveEntry(facePathCandidate)?.second?.path
            ?: run {
                val faceEntries = faceSpritesByCode[charKey] ?: emptyList()
                val poseCos = "${pose}${faceCos}"
                faceEntries.maxByOrNull { entry ->
                    val name = entry.normalizedPath.substringAfterLast('\\')
                    var score = 0
                    if (name.contains("_w_${poseCos}_")) score += 128
                    else if (name.contains("_w_${pose}")) score += 24
                    if (name.contains("_${expr}_")) score += 64
                    if (name.endsWith("_$blush.argb")) score += 8
                    score
                }?.path
            }

        return ResolvedSprite(
            charKey = charKey,
            visible = true,
            vfsPath = standingPath,
            faceVfsPath = facePath,
            centerX = centerX,
            faceOffsetX = faceOffsetX,
            distCode = distCode,
            updatedParamState = updatedState
        )
    }

    /**
     * The defaults match the defaults that resolveSprite passes to mergeSticky. The expression is
     * not stored.
     */
    data class CharaParamState(
        val charKey: String,
        val rawName: String,
        val pose: String = "a1",
        val blush: String = "f",
        val posName: String = "center",
        val distRaw: String = "中",
        val costume: String = "a"
    )

    /**
     * vfsPath is empty and faceVfsPath is null when visible is false.
     */
    data class ResolvedSprite(
        val charKey: String,
        val visible: Boolean,
        val vfsPath: String,
        val faceVfsPath: String?,
        val centerX: Int,
        val faceOffsetX: Int,
        val distCode: String,
        val updatedParamState: CharaParamState
    )

    /**
     * 音楽、効果音、ボイスのパス解決。
     */
    fun resolveBgmPath(bgmSymbol: String): String? {
        /**
         * Names are compared after the quotes and a trailing .ogg are removed, and after
         * lowercasing.
         */
        val clean = bgmSymbol.trim().trim('"').removeSuffix(".ogg").lowercase()
        if (clean.isEmpty() || clean == "消去" || clean == "off") return null

        // 直接検索
        val direct = "音楽\\$clean.ogg"
        if (vfs.exists(direct)) return direct

        // 全走査
        val entry = vfs.listEntries("音楽\\").firstOrNull { e ->
            e.normalizedPath.endsWith("$clean.ogg") || e.normalizedPath.contains(clean)
        }
        return entry?.path
    }

    /**
     * Matches the music lookup, except that the fallback requires the whole file name to equal the
     * symbol.
     */
    fun resolveSePath(seSymbol: String): String? {
        val clean = seSymbol.trim().trim('"').removeSuffix(".ogg").lowercase()
        if (clean.isEmpty() || clean == "消去" || clean == "off") return null

        // 直接検索
        val direct = "効果音\\$clean.ogg"
        if (vfs.exists(direct)) return direct

        // フォルダ問わず全走査
        val entry = vfs.listEntries(".ogg").firstOrNull { e ->
            e.normalizedPath.endsWith("\\$clean.ogg")
        }
        return entry?.path
    }

    /**
     * Only "none" is treated as no voice. 消去 and off are looked up like any other id.
     */
    fun resolveVoicePath(voiceId: String): String? {
        val clean = voiceId.trim().trim('"').removeSuffix(".ogg").lowercase()
        if (clean.isEmpty() || clean == "none") return null

        val direct = "ボイス\\$clean.ogg"
        if (vfs.exists(direct)) return direct

        val entry = vfs.listEntries("ボイス\\").firstOrNull { e ->
            e.normalizedPath.endsWith("$clean.ogg") || e.normalizedPath.contains(clean)
        }
        return entry?.path
    }

    /**
     * Example with prev "b2" and default "a1": an argument of "@" gives "a1", "c3" gives "c3", and
     * a missing or blank argument gives "b2". With no argument and an empty prev, the result is
     * "a1".
     */
    private fun mergeSticky(charaArgs: List<String>, argIdx: Int, prev: String, defaultVal: String): String {
        val raw = charaArgs.getOrNull(argIdx)?.trim() ?: ""
        if (raw == "@") return defaultVal
        if (raw.isNotEmpty()) return raw
        if (prev.isNotEmpty()) return prev
        return defaultVal
    }
}
