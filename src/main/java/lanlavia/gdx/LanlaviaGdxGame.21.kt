package lanlavia.gdx

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.viewport.Viewport
import ktx.app.KtxApplicationAdapter
import ktx.graphics.use
import lanlavia.config.AlbumCgGroup
import lanlavia.pack.QliePackEntry
import lanlavia.save.SaveManager
import lanlavia.script.AssetAliasResolver

class LanlaviaGdxGame : KtxApplicationAdapter {
    private lateinit var uiCamera: OrthographicCamera
    private lateinit var uiViewport: Viewport

    private lateinit var batch: SpriteBatch
    private lateinit var shapes: ShapeRenderer
    private lateinit var textureLoader: QlieGdxTextureLoader
    private lateinit var audioManager: QlieAudioManager
    private lateinit var aliasResolver: AssetAliasResolver
    private lateinit var saveManager: SaveManager

    private lateinit var hudFont: BitmapFont
    private var solidBlackTex: Texture? = null

    private var fullScreenCgPath: String? = null

    private var currentAlbumTab: String = "Celia"
    private var currentAlbumPage: Int = 0
    private val bgmTracks: List<QliePackEntry> = emptyList()
    private lateinit var albumLists: Map<String, List<AlbumCgGroup>>

    // Draws the album screen: either a full-screen CG, or the background, category tabs,
    // and the grid of thumbnails or music-track entries for the selected tab.
    private fun renderAlbumMusicScreen() {
        uiViewport.apply()
        batch.projectionMatrix = uiCamera.combined
        shapes.projectionMatrix = uiCamera.combined

        // A full-screen CG replaces the whole album screen, and the return skips the tabs and
        // grid. A texture that fails to load draws nothing.
        fullScreenCgPath?.let { cgPath ->
            val tex = textureLoader.loadTexture(cgPath)
            batch.use {
                if (tex != null) batch.draw(tex, 0f, 0f, 1024f, 768f)
            }
            return
        }

        val bg = textureLoader.loadTexture("スクリプト\\albummode\\back.jpg")
        batch.use {
            if (bg != null) batch.draw(bg, 0f, 0f, 1024f, 768f)
        }

        val tabs = listOf("Celia", "Mio", "Noel", "Lisa", "Etc", "Music Room", "Memory")
        // ShapeRenderer does not enable blending itself, so the alpha values in the colours below
        // only show through with GL blending on.
        Gdx.gl.glEnable(GL20.GL_BLEND)
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA)
        shapes.begin(ShapeRenderer.ShapeType.Filled)
        shapes.setColor(0.05f, 0.07f, 0.14f, 0.82f)
        shapes.rect(24f, 24f, 976f, 720f)

        tabs.forEachIndexed { i, tab ->
            if (tab == currentAlbumTab) {
                shapes.setColor(0.32f, 0.42f, 0.68f, 0.95f)
            } else {
                shapes.setColor(0.14f, 0.18f, 0.30f, 0.90f)
            }
            // Tab i starts at 36 + i*116. The last tab (i = 6) spans 732 to 842, leaving room for
            // the Back button at 884.
            shapes.rect(36f + i * 116f, 686f, 110f, 34f)
        }
        shapes.setColor(0.45f, 0.20f, 0.24f, 0.95f)
        shapes.rect(884f, 686f, 100f, 34f)

        if (currentAlbumTab == "Music Room") {
            // At most 36 tracks are shown, as 12 rows of 3. The last row sits at y = 624 - 11*48 =
            // 96.
            bgmTracks.take(36).forEachIndexed { idx, entry ->
                val col = idx % 3
                val row = idx / 3
                val bx = 48f + col * 310f
                val by = 624f - row * 48f
                val unlocked = saveManager.isBgmUnlocked(entry.path)
                val active = unlocked && entry.path.endsWith(audioManager.activeBgmName().orEmpty(), ignoreCase = true)
                if (active) shapes.setColor(0.28f, 0.46f, 0.36f, 0.95f)
                else if (unlocked) shapes.setColor(0.12f, 0.16f, 0.28f, 0.92f)
                else shapes.setColor(0.08f, 0.09f, 0.14f, 0.85f)
                shapes.rect(bx, by, 296f, 38f)
            }
        } else if (currentAlbumTab == "Memory") {
            val heroines = listOf("Celia", "Mio", "Noel", "Lisa", "Bertille")
            heroines.forEachIndexed { idx, h ->
                val bx = 80f + (idx % 3) * 290f
                // Five heroines fill 3 columns, so indexes 3 and 4 sit on a second row at y = 458.
                val by = 568f - (idx / 3) * 110f
                // Route names are matched without regard to case.
                val cleared = saveManager.clearedRoutes.any { it.equals(h, ignoreCase = true) }
                if (cleared) shapes.setColor(0.22f, 0.34f, 0.56f, 0.95f)
                else shapes.setColor(0.10f, 0.12f, 0.18f, 0.88f)
                shapes.rect(bx, by, 260f, 80f)
            }
        }

        // The ShapeRenderer must end before the SpriteBatch begins, because only one of them may
        // be active at a time. Blending is then turned off, since SpriteBatch sets its own.
        shapes.end()
        Gdx.gl.glDisable(GL20.GL_BLEND)

        batch.use {
            tabs.forEachIndexed { i, tab ->
                hudFont.draw(batch, tab, 36f + i * 116f, 709f, 110f, Align.center, false)
            }
            hudFont.draw(batch, "Back [Esc]", 884f, 709f, 100f, Align.center, false)

            if (currentAlbumTab == "Music Room") {
                // This layout must match the rectangle pass above so each label lands on its own
                // box.
                bgmTracks.take(36).forEachIndexed { idx, entry ->
                    val col = idx % 3
                    val row = idx / 3
                    val bx = 48f + col * 310f
                    val by = 624f - row * 48f
                    val unlocked = saveManager.isBgmUnlocked(entry.path)
                    val name = if (unlocked) "♪ ${entry.path.substringAfterLast('\\')}" else "🔒 Locked Track"
                    hudFont.color = if (unlocked) Color.WHITE else Color(0.55f, 0.58f, 0.65f, 0.85f)
                    hudFont.draw(batch, name, bx + 12f, by + 25f)
                }
                // hudFont is shared and keeps its colour, so it is reset to white after tinted
                // labels.
                hudFont.color = Color.WHITE
            } else if (currentAlbumTab == "Memory") {
                val heroines = listOf("Celia", "Mio", "Noel", "Lisa", "Bertille")
                heroines.forEachIndexed { idx, h ->
                    val bx = 80f + (idx % 3) * 290f
                    val by = 568f - (idx / 3) * 110f
                    val cleared = saveManager.clearedRoutes.any { it.equals(h, ignoreCase = true) }
                    val label = if (cleared) "$h Route [Replay]" else "$h Route [Locked]"
                    hudFont.color = if (cleared) Color.WHITE else Color(0.55f, 0.58f, 0.65f, 0.85f)
                    hudFont.draw(batch, label, bx, by + 48f, 260f, Align.center, false)
                }
                hudFont.color = Color.WHITE
            } else {
                val currentList = albumLists[currentAlbumTab] ?: emptyList()
                // Page p shows items 12p to 12p+11, so page 2 drops 24. A page past the end shows
                // nothing.
                val pageItems = currentList.drop(currentAlbumPage * 12).take(12)
                pageItems.forEachIndexed { idx, group ->
                    val col = idx % 4
                    val row = idx / 4
                    val gx = 52f + col * 234f
                    val gy = 498f - row * 190f

                    // A group counts as unlocked if its thumbnail or any one of its variants is
                    // unlocked.
                    val unlocked = saveManager.isCgUnlocked(group.thumbnailPath) ||
                            group.cgVariants.any { saveManager.isCgUnlocked(it) }

                    if (unlocked) {
                        // The first unlocked variant is shown, falling back to the thumbnail path.
                        val cgPath = group.cgVariants.firstOrNull { saveManager.isCgUnlocked(it) } ?: group.thumbnailPath
                        val thumbTex = aliasResolver.resolveBackgroundPath(cgPath)?.let { textureLoader.loadTexture(it) }
                        thumbTex?.let { batch.draw(it, gx, gy, 214f, 160f) }
                        hudFont.color = Color.WHITE
                        hudFont.draw(batch, group.thumbnailPath, gx, gy - 6f, 214f, Align.center, false)
                    } else {
                        // The tint is reset to white at once so it does not carry into later
                        // draws.
                        solidBlackTex?.let { batch.setColor(0.18f, 0.20f, 0.28f, 0.90f); batch.draw(it, gx, gy, 214f, 160f); batch.setColor(1f, 1f, 1f, 1f) }
                        hudFont.color = Color(0.60f, 0.64f, 0.72f, 0.90f)
                        hudFont.draw(batch, "🔒 Unseen CG", gx, gy + 86f, 214f, Align.center, false)
                        hudFont.draw(batch, "???", gx, gy - 6f, 214f, Align.center, false)
                    }
                }
                hudFont.color = Color.WHITE
            }
        }
    }
}
