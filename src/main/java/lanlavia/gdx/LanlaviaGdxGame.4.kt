package lanlavia.gdx

import ktx.app.KtxApplicationAdapter
import lanlavia.pack.QlieVirtualFileSystem

class LanlaviaGdxGame(
    private val vfs: QlieVirtualFileSystem
) : KtxApplicationAdapter {

    companion object

    private lateinit var textureLoader: QlieGdxTextureLoader
    private val dateAliasMap = LinkedHashMap<String, DateAliasEntry>()

    private var dayEyeCatchActive = false
    private var dayEyeCatchTimer = 0f
    private var dayEyeCatchAbmp: QlieGdxTextureLoader.AbmpRuntimeNode? = null
    private var dayEyeCatchTotalSec = 0f

    private var dayMonthTex: com.badlogic.gdx.graphics.Texture? = null
    private var dayDigit1Tex: com.badlogic.gdx.graphics.Texture? = null
    private var dayDigit2Tex: com.badlogic.gdx.graphics.Texture? = null
    private var dayWeekdayTex: com.badlogic.gdx.graphics.Texture? = null
    private var dayBlurBgTex: com.badlogic.gdx.graphics.Texture? = null
    private var dayMiniBgTex: com.badlogic.gdx.graphics.Texture? = null

    private lateinit var audioManager: QlieAudioManager

    private fun initDateCalendarAlias() {
        dateAliasMap.clear()
        val entryPair = vfs.resolveEntry("ライブラリ\\AVGシステム\\リスト\\日付Alias.txt") ?: return
        // A missing file or failed read leaves the map empty, and every key uses the fallback.
        val text = runCatching { vfs.readTextShiftJis(entryPair.second!!.path) }.getOrNull() ?: return
        // Line format: key=month:digit1:digit2:weekday[,xOffset]
        for (line in text.lines()) {
            val t = line.trim()
            if (t.isEmpty() || t.startsWith("#") || !t.contains("=")) continue
            val key = t.substringBefore('=').trim()
            val values = t.substringAfter('=').trim().split(',')
            val off = values.getOrNull(1)?.trim()?.toFloatOrNull() ?: 0f
            val dateSegs = values[0].split(':')
            val m = dateSegs.getOrNull(0)?.trim()?.ifEmpty { "日付_4月" } ?: "日付_4月"
            val d1 = dateSegs.getOrNull(1)?.trim()?.ifEmpty { "日付_1" } ?: "日付_1"
            // Stays null when absent, so single-digit days draw just one digit.
            val d2 = dateSegs.getOrNull(2)?.trim()?.ifEmpty { null }
            val wd = dateSegs.getOrNull(3)?.trim()?.ifEmpty { "日付_月" } ?: "日付_月"
            dateAliasMap[key] = DateAliasEntry("画像\\$m.png", "画像\\$d1.png", d2?.let { "画像\\$it.png" }, "画像\\$wd.png", off)
        }
    }

    private fun triggerDayEyeCatch(dateKey: String) {
        val cleanKey = dateKey.trim().trim('"')
        // Exact match first, then the first entry in file order whose key contains the date or is
        // contained in it. An empty key matches the first entry whenever the map is non-empty.
        val aliasEntry = dateAliasMap[cleanKey] ?: dateAliasMap.entries.firstOrNull { (k, _) -> k.contains(cleanKey) || cleanKey.contains(k) }?.value ?: fallbackDateAliasEntry(cleanKey)
        dayMonthTex = textureLoader.loadTexture(aliasEntry.monthFile)
        dayDigit1Tex = textureLoader.loadTexture(aliasEntry.digit1File)
        dayDigit2Tex = aliasEntry.digit2File?.let { textureLoader.loadTexture(it) }
        dayWeekdayTex = textureLoader.loadTexture(aliasEntry.weekdayFile)
        dayEyeCatchAbmp = textureLoader.loadAbmpRuntime("モーション\\日付アイキャッチ.b")
        // Seeded by the untrimmed dateKey, so the same key always picks the same background index
        // (0–3) for both the blur and mini images.
        val bgIdx = java.util.Random(dateKey.hashCode()).nextInt(4)
        dayBlurBgTex = textureLoader.loadTexture("画像\\日付背景b_$bgIdx.png")
        dayMiniBgTex = textureLoader.loadTexture("画像\\日付背景m_$bgIdx.png")
        dayEyeCatchActive = true
        dayEyeCatchTimer = dayEyeCatchTotalSec
        audioManager.playSe("音楽\\ec1.ogg")
    }

    private fun fallbackDateAliasEntry(dateKey: String): DateAliasEntry {
        val parts = dateKey.split('/', '-').filter { it.isNotBlank() }
        val m = parts.firstOrNull()?.toIntOrNull() ?: 4
        val d = parts.getOrNull(1)?.toIntOrNull() ?: 16
        // Two-digit days split into tens and ones images. For example, "4/16" gives 日付_4月, 日付_1
        // and 日付_6, while "4/5" gives only 日付_5.
        return DateAliasEntry("画像\\日付_${m}月.png", if (d < 10) "画像\\日付_${d}.png" else "画像\\日付_${d / 10}.png", if (d >= 10) "画像\\日付_${d % 10}.png" else null, "画像\\日付_金.png", -12f)
    }
}
