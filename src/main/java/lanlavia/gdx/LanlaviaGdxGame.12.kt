package lanlavia.gdx

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import com.badlogic.gdx.math.Rectangle
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.viewport.Viewport
import lanlavia.save.SaveManager
import ktx.app.KtxApplicationAdapter

class LanlaviaGdxGame : KtxApplicationAdapter {
    private lateinit var saveManager: SaveManager
    private lateinit var uiCamera: OrthographicCamera
    private lateinit var uiViewport: Viewport
    private var mouseUi = Vector2()
    private lateinit var batch: SpriteBatch
    private lateinit var shapes: ShapeRenderer
    private lateinit var textureLoader: QlieGdxTextureLoader
    private lateinit var hudFont: BitmapFont

    private var titleIntroTimerSec = 0f
    private var titleIntroSkipped = false
    private val titleButtonAssetsCache = HashMap<String, QlieGdxTextureLoader.LoadedButtonAssets?>()
    private val titleButtonAnimStates = HashMap<String, TitleButtonAnimState>()
    private var titlePageTransitionTimerSec = 0f
    private var titlePrevPage = 0

    private var titlePage: Int = 0
    private val titleNormalButtons = ArrayList<UiButton>()
    private val titleExtraButtons = ArrayList<UiButton>()

    private fun drawTitleButtonAnimated(
        btn: UiButton,
        dt: Float,
        menuAlpha: Float,
        transitionProgress: Float,
        isOutgoing: Boolean
    ) {
        val path = btn.abmpPath ?: return
        // getOrPut treats a stored null as absent, so a path whose assets fail to load is loaded
        // again on every call instead of staying cached as null.
        val assets = titleButtonAssetsCache.getOrPut(path) {
            textureLoader.loadButtonAssets(path)
        } ?: return

        val locked = path.contains("special", ignoreCase = true) && !saveManager.isSpecialUnlocked()
        val isHovered = !isOutgoing && !locked && btn.bounds.contains(mouseUi.x, mouseUi.y)
        val state = titleButtonAnimStates.getOrPut(path) {
            TitleButtonAnimState()
        }
        // The hover timer restarts on each new hover. Once the pointer leaves, it drains at twice
        // the rate it built up, down to zero.
        if (isHovered && !state.isHovered) state.hoverTimeSec = 0f
        state.isHovered = isHovered
        if (isHovered) state.hoverTimeSec += dt else {
            state.hoverTimeSec = (state.hoverTimeSec - dt * 2f).coerceAtLeast(0f)
        }

        val t = transitionProgress.coerceIn(0f, 1f)
        // For example, t = 0.5 gives 1 − 0.125 = 0.875, so most of the motion happens early.
        val ease = 1f - (1f - t) * (1f - t) * (1f - t) // cubic ease-out

        val animScale: Float
        val animAlpha: Float
        val animOffsetY: Float
        if (isOutgoing) {
            // Outgoing buttons shrink from scale 1 to 0.8, fade out and sink 18 px. Incoming
            // buttons grow from 0.6 to 1 and rise 12 px into place.
            animScale = 1f - 0.20f * ease
            animAlpha = (1f - ease) * menuAlpha
            animOffsetY = -18f * ease
        } else {
            animScale = 0.60f + 0.40f * ease
            animAlpha = ease * menuAlpha
            animOffsetY = -12f * (1f - ease)
        }
        // This return comes after the hover state update above, so hover timers keep counting even
        // while the button is too faint to draw.
        if (animAlpha <= 0.01f) return

        // Full lift is reached after 0.14 s. For example, at 0.07 s the progress is 0.5, the ease
        // is 0.75 and the lift is 7.5 px.
        val hoverProgress = if (isHovered) (state.hoverTimeSec / 0.14f).coerceIn(0f, 1f) else 0f
        val hoverEase = 1f - (1f - hoverProgress) * (1f - hoverProgress)
        val hoverLift = hoverEase * 10f

        val baseTileSize = 64f
        val tileSize = baseTileSize * animScale
        val centerX = btn.bounds.x + 40f
        val centerY = btn.bounds.y + 40f + animOffsetY + hoverLift
        val tileX = centerX - tileSize / 2f
        val tileY = centerY - tileSize / 2f

        val tileTex = when {
            locked -> assets.downTile ?: assets.normalTile
            isHovered -> assets.hoverTile ?: assets.normalTile
            else -> assets.normalTile
        }

        // This is the reflection: the tile is flipped vertically, drawn at 16% alpha, squashed to
        // 42% height and placed 36% of a tile below. Locked buttons get no reflection.
        if (!locked && tileTex != null) {
            batch.setColor(1f, 1f, 1f, animAlpha * 0.16f)
            batch.draw(
                tileTex,
                tileX,
                tileY - tileSize * 0.36f,
                tileSize,
                tileSize * 0.42f,
                0,
                0,
                tileTex.width,
                tileTex.height,
                false,
                true
            )
        }

        batch.setColor(1f, 1f, 1f, animAlpha * if (locked) 0.42f else 1f)
        if (tileTex != null) {
            batch.draw(tileTex, tileX, tileY, tileSize, tileSize)
        }

        val iconStrip = assets.iconStrip
        if (iconStrip != null) {
            // The frame size falls back to 80 px when the node or document is missing or its size
            // is not positive.
            val iconFrameW = assets.iconChildNode?.document?.width?.takeIf { it > 0 } ?: 80
            val iconFrameH = assets.iconChildNode?.document?.height?.takeIf { it > 0 } ?: 80
            val baseCol = getButtonTileColor(path)
            // The tint brightens by 32%, clamped to 1, or darkens for locked buttons.
            val tintMult = if (locked) 0.55f else 1.32f
            batch.setColor(
                (baseCol.r * tintMult).coerceAtMost(1f),
                (baseCol.g * tintMult).coerceAtMost(1f),
                (baseCol.b * tintMult).coerceAtMost(1f),
                animAlpha * if (locked) 0.50f else 1f
            )
            val iconDrawSize = 54f * animScale
            drawVerticalStripFrame(
                tex = iconStrip,
                x = centerX - iconDrawSize / 2f,
                y = centerY - iconDrawSize / 2f,
                drawW = iconDrawSize,
                drawH = iconDrawSize,
                isPlaying = isHovered,
                animTime = if (isHovered) state.hoverTimeSec else 0f,
                fps = 24f,
                frameWOverride = iconFrameW,
                frameHOverride = iconFrameH,
                cropInsetPx = 10
            )
        }

        batch.setColor(1f, 1f, 1f, animAlpha * if (locked) 0.48f else 1f)
        val labelTex = when {
            isHovered && !locked -> assets.labelHover ?: assets.labelNormal
            else -> assets.labelNormal
        }
        if (labelTex != null) {
            val labelWidth = labelTex.width * animScale
            val labelHeight = labelTex.height * animScale
            batch.draw(labelTex, centerX - labelWidth / 2f, btn.bounds.y - 10f + animOffsetY, labelWidth, labelHeight)
        } else {
            hudFont.draw(
                batch,
                if (locked) btn.label() + " (LOCKED)" else btn.label(),
                btn.bounds.x - 12f,
                btn.bounds.y - 2f + animOffsetY,
                btn.bounds.width + 24f,
                Align.center,
                false
            )
        }
        // The colour is reset so later draws on the shared batch are not tinted or faded.
        batch.setColor(1f, 1f, 1f, 1f)
    }

    private fun renderTitleScreen(dt: Float) {
        val titleAbmpPath = "スクリプト\\title\\back.b"
        val backNode = textureLoader.loadAbmpRuntime(titleAbmpPath)
        titleIntroTimerSec += dt
        // The timer is capped at 0.25 s, so pageProg stays at 1 once the page change has finished.
        titlePageTransitionTimerSec = (titlePageTransitionTimerSec + dt).coerceAtMost(0.25f)
        val introPlaying = !titleIntroSkipped && titleIntroTimerSec < 16.0f
        // During the intro the time is held at 15999 ms or less, so the fixed 16000 ms end frame
        // is only used once the intro ends or is skipped.
        val evalTimeMs = if (introPlaying) (titleIntroTimerSec * 1000f).coerceIn(0f, 15999f) else 16000f

        // ──────────────────────────────────────────────────────────
        // 第1段：「White系レイヤー」だけ描画＋天気描画
        // ──────────────────────────────────────────────────────────
        batch.begin()
        // This first pass uses the batch's existing projection, not the UI camera. It draws only
        // the White_Under and White_Fill layers, so the weather particles drawn next sit above
        // them and below every other layer.
        if (backNode != null) {
            drawAbmpNode(
                backNode,
                evalTimeMs,
                eventFilter = { ev -> ev.layerName.equals("White_Under", true) || ev.layerName.equals("White_Fill", true) }
            )
        }
        updateAndDrawWeatherParticles(dt, forceSakura = true)
        batch.end()

        // ──────────────────────────────────────────────────────────
        // 第2段：UIカメラに切り替えてボタン・アイコン等を描画
        // ──────────────────────────────────────────────────────────
        uiViewport.apply()
        batch.projectionMatrix = uiCamera.combined
        shapes.projectionMatrix = uiCamera.combined

        batch.begin()
        // White系以外のレイヤーをUIカメラで描画
        if (backNode != null && evalTimeMs >= 15500f) {
            drawAbmpNode(
                backNode,
                evalTimeMs,
                eventFilter = { ev -> !ev.layerName.equals("White_Under", true) && !ev.layerName.equals("White_Fill", true) }
            )
        }

        if (introPlaying) {
            hudFont.draw(batch, "Click or Tap to Skip", 814f, 36f)
        } else {
            hudFont.color = Color(0.8f, 0.4f, 0.55f, 0.9f)
            hudFont.draw(batch, "Product ver1.0", 16f, 752f)
            hudFont.color = Color.WHITE

            val btnWebRect = Rectangle(780f, 20f, 150f, 36f)
            val isWebHovered = btnWebRect.contains(mouseUi.x, mouseUi.y)
            val webFrame = if (isWebHovered) 1 else 0
            val webTex = textureLoader.loadAbmpLayerTexture("スクリプト\\title\\button_web.b", webFrame)
            if (webTex != null) {
                batch.draw(webTex, 780f, 20f, webTex.width.toFloat(), webTex.height.toFloat())
            }

            // The menu fades in over 0.25 s after the 16 s intro. If the intro was skipped, it
            // shows at full alpha at once.
            val menuAlpha = if (titleIntroSkipped) 1f else ((titleIntroTimerSec - 16.0f) / 0.25f).coerceIn(0f, 1f)
            val pageProg = (titlePageTransitionTimerSec / 0.25f).coerceIn(0f, 1f)

            // 古いページのボタンを退場アニメーション（アウトゴーイング）で描画
            if (pageProg < 1f && titlePrevPage != titlePage) {
                val outgoingButtons = if (titlePrevPage == 1) titleExtraButtons else titleNormalButtons
                for (btn in outgoingButtons) {
                    drawTitleButtonAnimated(btn, dt, menuAlpha, pageProg, isOutgoing = true)
                }
            }

            // 現在のページのボタンを登場アニメーション（インゴーイング、または静止）で描画
            for (btn in activeTitleButtons()) {
                drawTitleButtonAnimated(btn, dt, menuAlpha, pageProg, isOutgoing = false)
            }
            batch.color = Color.WHITE
        }
        batch.end()
    }
}
