package lanlavia.gdx

import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import ktx.app.KtxApplicationAdapter
import lanlavia.EngineTrace
import lanlavia.config.AvgSystemSettings
import lanlavia.image.AbmotionParser
import lanlavia.pack.QliePackEntry
import lanlavia.pack.QlieVirtualFileSystem
import lanlavia.script.AssetAliasResolver
import lanlavia.script.CampaignConductor
import lanlavia.script.ScenarioParser
import lanlavia.script.ScenarioVm

class LanlaviaGdxGame(
    private val vfs: QlieVirtualFileSystem,
) : KtxApplicationAdapter {

    private lateinit var avgSettings: AvgSystemSettings
    private lateinit var campaign: CampaignConductor
    private lateinit var aliasResolver: AssetAliasResolver
    private lateinit var batch: SpriteBatch
    private lateinit var audioManager: QlieAudioManager

    // ── Mode state machine ────────────────────────────────────────────────────
    enum class EngineMode { TITLE, GAMEPLAY, SAVE_LOAD, CONFIG, ALBUM_MUSIC, VIDEO }
    private var mode = EngineMode.TITLE
    private var previousMode = EngineMode.TITLE

    private var isSaveScreenMode = false

    // ── Scenario list ─────────────────────────────────────────────────────────
    private val scenarioEntries = mutableListOf<QliePackEntry>()
    private var currentScenarioIndex = 0

    // ── Scenario VM ───────────────────────────────────────────────────────────
    private lateinit var vm: ScenarioVm

    // ── Texture cache ─────────────────────────────────────────────────────────
    // White texture for pixel-sized ABMP layers (kfType 1)
    private var solidWhiteTex: Texture? = null
    private var prevBackgroundTex: Texture? = null
    private var currentBackgroundTex: Texture? = null
    private var overlayBackgroundTex: Texture? = null
    private var currentFaceTex: Texture? = null
    private var currentWeatherEffect: String? = null

    private var activeSpriteTextures = listOf<RenderedSprite>()

    private fun drawAbmpNode(
        node: QlieGdxTextureLoader.AbmpRuntimeNode,
        timeMs: Float,
        trackName: String? = null,
        trackIndex: Int? = null,
        originX: Float = 0f,
        originY: Float = 768f,
        parentScaleX: Float = 1f,
        parentScaleY: Float = 1f,
        alphaMul: Float = 1f,
        skipLayerPredicate: ((AbmotionParser.EvaluatedLayerState) -> Boolean)? = null,
        textureOverride: ((AbmotionParser.EvaluatedLayerState) -> Texture?)? = null,
        textureFlipY: Boolean = false,
        linkedTexture: Texture? = null,
    ) {
        val doc = node.document
        if (doc == null) {
            // No motion document: draw the first available slot texture as a fallback
            val fallbackSlot = node.slots.firstNotNullOfOrNull { it.texture }
            if (fallbackSlot != null) {
                batch.setColor(1f, 1f, 1f, alphaMul.coerceIn(0f, 1f))
                // batch.draw takes the bottom-left corner, so the height is subtracted from the
                // top-edge origin.
                batch.draw(fallbackSlot, originX, originY - fallbackSlot.height, fallbackSlot.width.toFloat(), fallbackSlot.height.toFloat())
                batch.setColor(1f, 1f, 1f, 1f)
            }
            return
        }
        
        // An explicit track index wins over a name, and a name wins over the default track. If
        // none resolves, nothing is drawn.
        val track = trackIndex?.let { doc.tracks.getOrNull(it) }
            ?: trackName?.let { doc.findTrack(it) }
            ?: doc.defaultTrack() ?: return
        val evaluated = AbmotionParser.evaluateTrack(track, timeMs)

        for (ev in evaluated) {
            if (skipLayerPredicate?.invoke(ev) == true) continue

            val slot = node.slots.getOrNull(ev.imageIndex) ?: continue
            val globalAlpha = (ev.alpha * alphaMul).coerceIn(0f, 1f)
            // Layers at or below 0.005 alpha are skipped, since they would not show.
            if (globalAlpha <= 0.005f) continue

            // kfType==1: pixel-sized layer, drawn with solidWhiteTex and pixel-based scale
            val isPixelBased = ev.kfType == 1

            // Scale is in % where 100 = native pixel size; cumulative via parentScale
            val finalScaleX = ev.scaleXPercent / 100f * parentScaleX
            val finalScaleY = ev.scaleYPercent / 100f * parentScaleY

            // --- Nested ABMP child ---
            if (!isPixelBased && slot.childNode != null) {
                if (ev.kfType == 20) {
                    // Particle-field layer: many instances of the child node.
                    drawParticleField(slot.childNode, ev, timeMs, originX, originY, parentScaleX, parentScaleY, globalAlpha)
                    continue
                }
                val childDoc = slot.childNode.document
                // A missing document or a non-positive size falls back to 1024x768 for pivot
                // placement.
                val childW = childDoc?.width?.takeIf { it > 0 } ?: 1024
                val childH = childDoc?.height?.takeIf { it > 0 } ?: 768
                
                // Child top-left origin, placed so the layer pivot lands on the layer position
                val childOriginX = originX + ev.x * parentScaleX - childW * ev.pivotX * finalScaleX
                // Y is added here because layer Y grows downward from originY, which is the top
                // edge (768 by default), while libGDX Y grows upward.
                val childOriginY = originY - ev.y * parentScaleY + childH * ev.pivotY * finalScaleY
                
                // Durations under 1000 ms, including a missing document, are raised to 1000, so
                // the modulo below never divides by zero.
                val dur = (childDoc?.durationMs ?: 0).coerceAtLeast(1000)
                val isParticle = ev.layerName.equals("Particle", true) || slot.layer.name.contains("hana", true)
                // Particle layers loop the child timeline on the wall clock; others follow the parent's childTimeMs.
                val childTime = if (isParticle) timeMs % dur else ev.childTimeMs.coerceAtLeast(0f)
                if (EngineTrace.nestedTraceEnabled) {
                    val img = slot.childNode.container.images
                    EngineTrace.log("EYECATCH-NESTED layer=\"${slot.layer.name}\" childTime=${childTime.toString().take(6)}ms images=[${img.mapIndexed { i, im -> "$i=${im.name}(${im.filename.take(8)}) nested=${im.nestedAbmp != null}" }.joinToString(" | ")}]")
                }

                drawAbmpNode(
                    node = slot.childNode,
                    timeMs = childTime,
                    trackName = null, // recursive default track
                    originX = childOriginX,
                    originY = childOriginY,
                    parentScaleX = finalScaleX,
                    parentScaleY = finalScaleY,
                    alphaMul = globalAlpha,
                    linkedTexture = linkedTexture
                )
                continue
            }

            // Texture precedence is solid white for pixel layers, then the override, then the
            // linked texture for "*Link" layers, then the slot's own texture.
            val layerTex: Texture? = (if (isPixelBased) solidWhiteTex else null)
                ?: textureOverride?.invoke(ev) ?: (if (linkedTexture != null && slot.layer.name.startsWith("*Link")) linkedTexture else null) ?: slot.texture

            if (layerTex == null) continue

            val texW = layerTex.width.toFloat()
            val texH = layerTex.height.toFloat()
            // For pixel-based layers the scale percent fields hold a target size in pixels, so the
            // scale becomes pixels divided by texture size. For example, scaleXPercent 64 on a
            // 4-pixel-wide white texture with parentScaleX 1 gives 16. A zero-sized texture falls
            // back to the percent scale.
            val effectiveScaleX = if (!isPixelBased) finalScaleX else {
                if (texW > 0f) (ev.scaleXPercent * parentScaleX) / texW else finalScaleX
            }
            val effectiveScaleY = if (!isPixelBased) finalScaleY else {
                if (texH > 0f) (ev.scaleYPercent * parentScaleY) / texH else finalScaleY
            }

            // Rotation origin at the layer pivot; pivot Y is flipped for libGDX's bottom-up Y axis
            val ox = texW * ev.pivotX
            // Pivot Y is measured from the top in layer space but from the bottom in libGDX. A
            // pivotY of 0.25 on a 100-pixel texture gives oy 75.
            val oy = texH * (1f - ev.pivotY)

            val drawX = originX + ev.x * parentScaleX - ox
            val drawY = originY - ev.y * parentScaleY - oy
            
            if (ev.blendMode == 1) batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE)
            batch.setColor(ev.tintR, ev.tintG, ev.tintB, globalAlpha)
            batch.draw(
                layerTex, drawX, drawY, ox, oy, texW, texH, effectiveScaleX, effectiveScaleY, -ev.angleDeg,
                0, 0, layerTex.width, layerTex.height, false, textureFlipY,
            )
            // This restores normal alpha blending after an additive layer so later draws in the
            // batch are not left additive.
            if (ev.blendMode == 1) batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA)
        }
        // The batch color is reset so later draws are not left tinted or faded.
        batch.setColor(1f, 1f, 1f, 1f)
    }

    /**
     * Draws a kfType 20 particle field: one instance of the child node per placement from
     * [AbmotionParser.particleFieldLayout], each with its own position, track and timeline offset.
     */
    private fun drawParticleField(
        node: QlieGdxTextureLoader.AbmpRuntimeNode,
        ev: AbmotionParser.EvaluatedLayerState,
        wallTimeMs: Float,
        originX: Float,
        originY: Float,
        parentScaleX: Float,
        parentScaleY: Float,
        alphaMul: Float,
    ) {
        val childDoc = node.document
        val trackCount = childDoc?.tracks?.size ?: 0
        val childDur = (childDoc?.durationMs ?: 0).coerceAtLeast(1000)
        val particles = AbmotionParser.particleFieldLayout(
            ev, layerKey = ev.layerName + "#" + ev.imageIndex,
            childTrackCount = trackCount, childDurationMs = childDur,
        )
        for (p in particles) {
            drawAbmpNode(
                node = node,
                timeMs = (wallTimeMs + p.timeOffsetMs) % childDur,
                trackName = null,
                trackIndex = p.trackIndex,
                originX = originX + p.x * parentScaleX,
                originY = originY - p.y * parentScaleY,
                parentScaleX = parentScaleX,
                parentScaleY = parentScaleY,
                alphaMul = alphaMul,
            )
        }
    }

    // ── Save/Load screen state ────────────────────────────────────────────────
    private var showBacklog = false
    private var currentSavePage = 0
    private var saveScrollOffset = 0f
    private var savePageExitTimerSec = 0f
    private var savePageEnterTimerSec = 0f
    private var clockNeedleAngleDeg = 0f
    private var clockNeedleTargetDeg = 0f

    private fun enterGameplayWithScript(vfsPath: String, preserveVisualState: Boolean = false) {
        val entry = vfs.resolveEntry(vfsPath) ?: return
        val resolved = entry.second ?: return
        val path = resolved.path
        
        if (!preserveVisualState) {
            // A fresh start stops voice and sound effects, while a continuation stops only the
            // voice.
            audioManager.stopAllVoiceAndSe()
        } else {
            audioManager.stopVoice()
        }
        // A script that is not in the scenario list maps to index 0.
        currentScenarioIndex = scenarioEntries.indexOfFirst { it.normalizedPath == resolved.normalizedPath }.coerceAtLeast(0)

        val script = ScenarioParser.parse(path, vfs.readTextShiftJis(path))

        // The running VM is kept only when continuing and one already exists. Otherwise a new VM
        // starts and all scene textures are cleared.
        if (preserveVisualState && ::vm.isInitialized) {
            vm.continueWithScript(script)
        } else {
            vm = ScenarioVm(
                script = script,
                aliases = aliasResolver,
                avgSettings = avgSettings,
                evaluateBranch = { brId -> campaign.evaluateBranch(brId) },
            )
            prevBackgroundTex = null
            currentBackgroundTex = null
            overlayBackgroundTex = null
            currentFaceTex = null
            currentWeatherEffect = null
            activeSpriteTextures = listOf()
        }

        mode = EngineMode.GAMEPLAY
        showBacklog = false
        advanceStep()
    }

    private fun openSaveLoadScreen(saveMode: Boolean) {
        isSaveScreenMode = saveMode
        // The mode is recorded before switching so the screen can return to where it was opened
        // from.
        previousMode = mode
        mode = EngineMode.SAVE_LOAD
        saveScrollOffset = 0f
        savePageExitTimerSec = 1.0f
        savePageEnterTimerSec = 0f
        // Page 0 gives 36 degrees, page 1 gives 108, and each page adds 72.
        clockNeedleTargetDeg = 36f + currentSavePage * 72f
        // The needle starts at its target, so opening the screen does not animate it.
        clockNeedleAngleDeg = clockNeedleTargetDeg
        refreshSlotThumbnails()
        triggerUiOverlay("スクリプト\\saveload\\fadein01.b")
    }

}
