/*
 * Decodes binary abdata motion documents into tracks of layers with keyframes, then evaluates
 * those keyframes at a given time into per-layer render states. parseAbdata walks the byte buffer
 * with one running offset and builds AbdataDocument, AbmotionTrack, AbmotionLayer and
 * AbLayerKeyframe values. evaluateTrack calls evaluateLayer for each layer, which sends groupRole
 * 1 layers to evaluateModifierCurve and the rest to hiddenState, holdState or interpolateState.
 * childTimeOnRamp and applyEasing supply the child time and the eased progress. Side helpers place
 * particles inside an evaluated layer and pick button image indices by name, and the object keeps
 * no mutable state of its own.
 */
package lanlavia.image

import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.random.Random
import lanlavia.crypto.QlieCipher
import lanlavia.crypto.readIntLE
import lanlavia.crypto.readUInt16LE

/**
 * abdata 文档解析与 abmotion 关键帧求值的数据模型和纯函数。
 */
object AbmotionParser {

    /** keyframe 固定 162 字节 (v18)。 */
    const val KEYFRAME_STRIDE = 162

    /**
     * 粒子系统随机布局。
     *
     * 粒子数量根据 layer 面积/60000 自动计算，范围 [4, 20]；
     * 各粒子按序号轮流分配到 trackCount 条 track，并在 childDurMs 内均匀错开时间。
     */
    fun particleFieldLayout(
        ev: EvaluatedLayerState,
        seedKey: String,
        trackCount: Int,
        childDurMs: Int
    ): List<ParticlePlacement> {
        // Layer width and height come from the evaluated scale percents, not from an image size; a
        // non-positive size, track count or child duration yields a single placement at the layer
        // position on track 0 with no time offset.
        val layerW = ev.scaleXPercent
        val layerH = ev.scaleYPercent
        if (layerW <= 0f || layerH <= 0f || trackCount <= 0 || childDurMs <= 0) {
            return listOf(
                ParticlePlacement(
                    x = ev.x,
                    y = ev.y,
                    trackIndex = 0,
                    timeOffsetMs = 0f
                )
            )
        }
        // Worked counts: 600 by 400 gives 240000 / 60000 = 4; 1000 by 1000 gives 16.67, rounded to
        // 17; any area above 1,200,000 is clamped to 20.
        val rawCount = (layerW * layerH / 60_000f).roundToInt()
        val count = rawCount.coerceIn(4, 20)
        // The pivot fractions shift the box so that the layer position is its anchor, e.g. x 500,
        // width 200 and pivotX 0.5 give a left edge of 400.
        val left = ev.x - layerW * ev.pivotX
        val top = ev.y - layerH * ev.pivotY
        // 用 seedKey 的 hashCode 作为 seed，同一个 key 每次得到同样位置
        val rng = Random(seedKey.hashCode())
        // Track indices cycle through 0 to trackCount-1 and offsets grow by childDurMs / count, so
        // 4 particles over 1000 ms start at 0, 250, 500 and 750.
        return List(count) { i ->
            ParticlePlacement(
                x = left + rng.nextFloat() * layerW,
                y = top + rng.nextFloat() * layerH,
                trackIndex = i % trackCount,
                timeOffsetMs = (i.toFloat() * childDurMs) / count
            )
        }
    }

    /**
     * Returns null for inputs under 32 bytes, or when a read runs past the buffer, because
     * runCatching turns those exceptions into null; every field is read through one running
     * offset, so each step must advance pos by exactly what it read.
     */
    fun parseAbdata(bytes: ByteArray): AbdataDocument? {
        if (bytes.size < 32) return null
        return runCatching {
            var pos = 0
            val nameLen = readUInt16LE(bytes, pos)
            pos += 2
            val name = String(bytes, pos, nameLen, QlieCipher.SHIFT_JIS)
            pos += nameLen

            // Width, height and duration sit at offsets 4, 8 and 12 of a 24-byte block that
            // follows the name; the other bytes of that block are not read.
            val width = readIntLE(bytes, pos + 4)
            val height = readIntLE(bytes, pos + 8)
            val durationMs = readIntLE(bytes, pos + 12)

            // The offset moves past the whole 24-byte block at once, so the parameter text length
            // is read at its end.
            pos += 6 * 4

            val pLen = readUInt16LE(bytes, pos)
            pos += 2
            val paramText = String(bytes, pos, pLen, QlieCipher.SHIFT_JIS)
            pos += pLen

            // The timeline range only feeds the duration fallback and the document's timeline
            // fields.
            val (timelineStart, timelineEnd) = parseTimelineRange(paramText)
            val motionCount = bytes[pos].toInt() and 0xFF
            pos += 1

            val motions = mutableListOf<AbmotionTrack>()
            // A truncated header or a tag that does not start with abmotion stops reading further
            // motions and keeps those already parsed.
            for (motionIndex in 0 until motionCount) {
                if (pos + 16 > bytes.size) break
                val mTag = String(bytes, pos, 16, Charsets.US_ASCII).trimEnd('\u0000')
                pos += 16
                if (!mTag.startsWith("abmotion")) break
                val mNameLen = readUInt16LE(bytes, pos)
                pos += 2
                val mName = String(bytes, pos, mNameLen, QlieCipher.SHIFT_JIS)
                pos += mNameLen
                val layerCount = bytes[pos].toInt() and 0xFF
                pos += 1

                val layers = mutableListOf<AbmotionLayer>()
                repeat(layerCount) {
                    if (pos + 16 > bytes.size) return@repeat
                    val lTag = String(bytes, pos, 16, Charsets.US_ASCII).trimEnd('\u0000')
                    pos += 16
                    // The layer version is the number after the ablayer prefix, e.g. "ablayer16"
                    // gives 16; a tag with no number after the prefix is treated as version 18.
                    val lVersion = lTag.removePrefix("ablayer").toIntOrNull() ?: 18
                    val lNameLen = readUInt16LE(bytes, pos)
                    pos += 2
                    val lName = String(bytes, pos, lNameLen, QlieCipher.SHIFT_JIS)
                    pos += lNameLen
                    val enabled = (bytes[pos].toInt() and 0xFF) != 0
                    pos += 1
                    val keyframeCount = bytes[pos].toInt() and 0xFF
                    pos += 1
                    // The groupRole byte exists only in version 18 and later layers; older layers
                    // get role 0.
                    val groupRole = if (lVersion >= 18) bytes[pos++].toInt() and 0xFF else 0
                    // For versions below 18 the stride only advances the offset past each
                    // keyframe.
                    val stride = when {
                        lVersion >= 18 -> KEYFRAME_STRIDE
                        lVersion >= 16 -> 145
                        lVersion >= 14 -> 92
                        else -> 57
                    }
                    // Only version 18 keyframes are decoded; older layers are skipped byte by byte
                    // and end with an empty keyframe list, which evaluateTrack ignores. A keyframe
                    // that would run past the buffer is skipped without advancing pos.
                    val keyframes = buildList {
                        repeat(keyframeCount) {
                            if (pos + stride > bytes.size) return@repeat
                            if (lVersion >= 18) {
                                add(readKeyframe18(bytes, pos))
                            }
                            pos += stride
                        }
                    }
                    layers += AbmotionLayer(
                        name = lName,
                        enabled = enabled,
                        groupRole = groupRole,
                        keyframes = keyframes
                    )
                }
                motions += AbmotionTrack(name = mName, layers = layers)
            }

            // A positive stored duration wins; otherwise the timeline span is used, e.g. a range
            // of 0 to 2400 gives 2400.
            AbdataDocument(
                name = name,
                width = width,
                height = height,
                durationMs = durationMs.takeIf { it > 0 } ?: (timelineEnd - timelineStart).coerceAtLeast(0),
                paramText = paramText,
                timelineStartMs = timelineStart,
                timelineEndMs = timelineEnd,
                tracks = motions
            )
        }.getOrNull()
    }

    /**
     * 从 buf[base] 开始读 v18 keyframe。
     */
    private fun readKeyframe18(buf: ByteArray, base: Int): AbLayerKeyframe = AbLayerKeyframe(
        timeMs = readIntLE(buf, base),
        kfType = buf[base + 0x04].toInt() and 0xFF,  // 关键帧类型
        imageIndex = buf[base + 0x06].toInt() and 0xFF,
        maskIndex = buf[base + 0x07].toInt() and 0xFF,
        childStartMs = readIntLE(buf, base + 0x10),
        childEndMs = readIntLE(buf, base + 0x14),
        x = readInt16LE(buf, base + 0x18).toFloat(),
        y = readInt16LE(buf, base + 0x1A).toFloat(),
        scaleX = readInt16LE(buf, base + 0x1C).toFloat(),
        scaleY = readInt16LE(buf, base + 0x1E).toFloat(),
        zPriority = readInt16LE(buf, base + 0x20),
        angleDeg = readInt16LE(buf, base + 0x22).toFloat(),
        tintR = (buf[base + 0x28].toInt() and 0xFF) / 255f,
        tintG = (buf[base + 0x29].toInt() and 0xFF) / 255f,
        tintB = (buf[base + 0x2A].toInt() and 0xFF) / 255f,
        easeType = buf[base + 0x30].toInt() and 0xFF,
        easeParam = buf[base + 0x31].toInt() and 0xFF,
        blendMode = buf[base + 0x34].toInt() and 0xFF,
        alpha = (buf[base + 0x35].toInt() and 0xFF) / 255f,
        pivotX = (buf[base + 0x85].toInt() and 0xFF) / 100f,
        pivotY = (buf[base + 0x87].toInt() and 0xFF) / 100f,
    )

    /**
     * 评估整个 track：
     *
     * groupRole==1 的 layer 作为当前 modifier，不直接输出；
     * groupRole==2 的 layer，或下一层为带非 0 kfType 关键帧的 groupRole==2 的 groupRole==0 layer，
     * 与当前 modifier 叠加（位置相加、缩放与 alpha 相乘、子时间相加）。
     * 只返回可见的 layer，按 zPriority 排序。
     */
    fun evaluateTrack(track: AbmotionTrack, timeMs: Float): List<EvaluatedLayerState> {
        val result = ArrayList<EvaluatedLayerState>(track.layers.size)
        // The modifier carries forward in layer order and is never cleared, so a groupRole 1 layer
        // affects every later eligible layer until another groupRole 1 layer replaces it; disabled
        // or empty modifier layers do not replace it.
        var currentModifier: EvaluatedLayerState? = null
        track.layers.forEachIndexed { index, layer ->
            if (!layer.enabled || layer.keyframes.isEmpty()) return@forEachIndexed
            val itemState = evaluateLayer(layer, timeMs)
            if (layer.groupRole == 1) {
                currentModifier = itemState
                return@forEachIndexed
            }

            // Role 2 layers always combine; a role 0 layer combines only when the next layer is
            // role 2 with at least one keyframe whose kfType is non-zero; other roles never
            // combine.
            val hasRelatedModifier = when (layer.groupRole) {
                2 -> true
                0 -> track.layers.getOrNull(index + 1)?.let { next ->
                    next.groupRole == 2 && next.keyframes.any { it.kfType != 0 }
                } == true
                else -> false
            }
            // Only a visible item is merged, and only once a modifier has been seen. Scale
            // percents multiply as fractions, e.g. an item at 50 with a modifier at 200 gives 100,
            // while positions and child times add.
            val mergedState = if (currentModifier != null && itemState.visible && hasRelatedModifier) {
                val modifier = currentModifier!!
                itemState.copy(
                    childTimeMs = itemState.childTimeMs + modifier.childTimeMs,
                    x = itemState.x + modifier.x,
                    y = itemState.y + modifier.y,
                    scaleXPercent = itemState.scaleXPercent * (modifier.scaleXPercent / 100f),
                    scaleYPercent = itemState.scaleYPercent * (modifier.scaleYPercent / 100f),
                    alpha = (itemState.alpha * modifier.alpha).coerceIn(0f, 1f)
                )
            } else {
                itemState
            }
            if (mergedState.visible) result += mergedState
        }
        // sortedBy is stable, so layers with equal zPriority keep their track order.
        return result.sortedBy { it.zPriority }
    }

    /**
     * 单个 layer 在 timeMs 的状态。groupRole==1 的 modifier 走曲线评估。
     */
    fun evaluateLayer(layer: AbmotionLayer, timeMs: Float): EvaluatedLayerState {
        val keyframes = layer.keyframes
        if (keyframes.isEmpty()) {
            // A layer without keyframes yields an invisible identity state: scale 100, white tint,
            // zero alpha.
            return EvaluatedLayerState(
                layerName = layer.name, visible = false,
                kfType = 0, imageIndex = 0, maskIndex = 0, childTimeMs = 0f,
                x = 0f, y = 0f, scaleXPercent = 100f, scaleYPercent = 100f,
                zPriority = 0, angleDeg = 0f,
                tintR = 1f, tintG = 1f, tintB = 1f, alpha = 0f,
                blendMode = 0, pivotX = 0f, pivotY = 0f
            )
        }
        if (layer.groupRole == 1) {
            // modifier layer 按曲线评估
            return evaluateModifierCurve(layer, keyframes, timeMs)
        }

        // A layer shows only from the first keyframe with a non-zero kfType through the last
        // keyframe's time; with no such keyframe it is always hidden.
        val firstRealKeyframe = keyframes.firstOrNull { it.kfType != 0 }
            ?: return hiddenState(layer, keyframes.first())
        if (timeMs < firstRealKeyframe.timeMs || timeMs > keyframes.last().timeMs) {
            return hiddenState(layer, firstRealKeyframe)
        }
        // pairIndex ends at the last keyframe whose time is at or before timeMs, which relies on
        // keyframes being ordered by time.
        var pairIndex = 0
        while (pairIndex + 1 < keyframes.size && timeMs >= keyframes[pairIndex + 1].timeMs) {
            pairIndex += 1
        }
        val childTimeMs = childTimeOnRamp(keyframes, timeMs)
        val keyframe = keyframes[pairIndex]
        // The branch order matters: an eased segment interpolates toward the next keyframe; a
        // keyframe with its own kfType is held; a kfType 0 keyframe reached by an eased segment
        // keeps its own transform but takes image, mask and type from the keyframe before it.
        return when {
            keyframe.easeType != NONE && pairIndex + 1 < keyframes.size ->
                interpolateState(layer, keyframe, keyframes[pairIndex + 1], timeMs, childTimeMs)
            keyframe.kfType != NONE -> holdState(layer, keyframe, childTimeMs)
            pairIndex > 0 && keyframes[pairIndex - 1].easeType != NONE -> {
                val prev = keyframes[pairIndex - 1]
                holdState(
                    layer,
                    keyframe,
                    childTimeMs,
                    imageIndex = prev.imageIndex,
                    maskIndex = prev.maskIndex,
                    kfType = prev.kfType
                )
            }
            else -> {
                // This walks back over kfType 0 keyframes not reached by easing to find the
                // keyframe whose content still applies. Example: types 3, 0, 0 with no easing, at
                // the third keyframe's time, moves heldIndex from 1 to 0 and holds the first
                // keyframe.
                var heldIndex = pairIndex - 1
                while (heldIndex > 0 &&
                    keyframes[heldIndex].kfType == NONE &&
                    keyframes[heldIndex - 1].easeType == NONE
                ) {
                    heldIndex--
                }
                val held = keyframes[heldIndex]
                when {
                    // If the walk stops on a kfType 0 keyframe that no eased segment reached,
                    // nothing is showing and the layer is hidden.
                    held.kfType == NONE && (heldIndex == 0 || keyframes[heldIndex - 1].easeType == NONE) ->
                        hiddenState(layer, firstRealKeyframe)
                    held.kfType != NONE -> holdState(layer, held, childTimeMs)
                    else -> {
                        val prev = keyframes[heldIndex - 1]
                        holdState(
                            layer,
                            held,
                            childTimeMs,
                            imageIndex = prev.imageIndex,
                            maskIndex = prev.maskIndex,
                            kfType = prev.kfType
                        )
                    }
                }
            }
        }
    }

    /** modifier layer 按曲线求值，结果始终标记为不可见。 */
    private fun evaluateModifierCurve(
        layer: AbmotionLayer,
        keyframes: List<AbLayerKeyframe>,
        timeMs: Float
    ): EvaluatedLayerState {
        val firstKf = keyframes.first()
        // Child time uses the same ramp as normal layers, so a modifier can shift the child time
        // of the layers merged with it.
        val childTimeMs = childTimeOnRamp(keyframes, timeMs)
        // Before its first keyframe a modifier holds that keyframe's values instead of hiding, so
        // merged layers get its offsets from the start.
        if (timeMs < firstKf.timeMs) {
            return holdState(layer, firstKf, childTimeMs).copy(visible = false)
        }
        var index = 0
        while (index + 1 < keyframes.size && timeMs >= keyframes[index + 1].timeMs) {
            index += 1
        }
        // forceLinear is needed because applyEasing returns 0 for easeType 0, which would freeze
        // the modifier at keyframe a; here such segments move linearly. Past the last keyframe its
        // values are held.
        return if (index + 1 < keyframes.size) {
            val a = keyframes[index]
            interpolateState(
                layer,
                a,
                keyframes[index + 1],
                timeMs,
                childTimeMs,
                forceLinear = a.easeType == NONE
            ).copy(visible = false)
        } else {
            holdState(layer, keyframes[index], childTimeMs).copy(visible = false)
        }
    }

    /**
     * Linearly interpolates childStartMs between the keyframes around timeMs, ignoring keyframes
     * that have both kfType 0 and childStartMs 0. Example: 0 at 0 ms and 500 at 1000 ms give 125
     * at 250 ms. Before the first counted keyframe its value is returned, after the last one the
     * last value is returned, and 0 is returned when none count.
     */
    private fun childTimeOnRamp(keyframes: List<AbLayerKeyframe>, timeMs: Float): Float {
        var previous: AbLayerKeyframe? = null
        for (keyframe in keyframes) {
            if (keyframe.kfType == NONE && keyframe.childStartMs == 0) continue
            if (timeMs < keyframe.timeMs) {
                previous ?: return keyframe.childStartMs.toFloat()
                val segment = (keyframe.timeMs - previous.timeMs).toFloat()
                // Guards keyframes that share a time, which would otherwise divide by zero.
                if (segment <= 0.001f) return keyframe.childStartMs.toFloat()
                val t = (timeMs - previous.timeMs) / segment
                return previous.childStartMs + (keyframe.childStartMs - previous.childStartMs) * t
            }
            previous = keyframe
        }
        return previous?.childStartMs?.toFloat() ?: 0f
    }

    /**
     * Keeps the keyframe's transform and content but forces alpha 0 and visible false, and uses
     * childStartMs as the child time.
     */
    private fun hiddenState(
        layer: AbmotionLayer,
        keyframe: AbLayerKeyframe
    ): EvaluatedLayerState = EvaluatedLayerState(
        layerName = layer.name,
        visible = false,
        kfType = keyframe.kfType,
        imageIndex = keyframe.imageIndex,
        maskIndex = keyframe.maskIndex,
        childTimeMs = keyframe.childStartMs.toFloat(),
        x = keyframe.x,
        y = keyframe.y,
        scaleXPercent = keyframe.scaleX,
        scaleYPercent = keyframe.scaleY,
        zPriority = keyframe.zPriority,
        angleDeg = keyframe.angleDeg,
        tintR = keyframe.tintR,
        tintG = keyframe.tintG,
        tintB = keyframe.tintB,
        alpha = 0f,
        blendMode = keyframe.blendMode,
        pivotX = keyframe.pivotX,
        pivotY = keyframe.pivotY
    )

    /**
     * Copies one keyframe unchanged; visible requires alpha above 0.001, so an alpha byte of 0 is
     * held invisible. The optional arguments let callers take image, mask and type from another
     * keyframe.
     */
    private fun holdState(
        layer: AbmotionLayer,
        keyframe: AbLayerKeyframe,
        childTimeMs: Float,
        imageIndex: Int = keyframe.imageIndex,
        maskIndex: Int = keyframe.maskIndex,
        kfType: Int = keyframe.kfType
    ): EvaluatedLayerState = EvaluatedLayerState(
        layerName = layer.name,
        visible = keyframe.alpha > 0.001f,
        kfType = kfType,
        imageIndex = imageIndex,
        maskIndex = maskIndex,
        childTimeMs = childTimeMs,
        x = keyframe.x,
        y = keyframe.y,
        scaleXPercent = keyframe.scaleX,
        scaleYPercent = keyframe.scaleY,
        zPriority = keyframe.zPriority,
        angleDeg = keyframe.angleDeg,
        tintR = keyframe.tintR,
        tintG = keyframe.tintG,
        tintB = keyframe.tintB,
        alpha = keyframe.alpha,
        blendMode = keyframe.blendMode,
        pivotX = keyframe.pivotX,
        pivotY = keyframe.pivotY
    )

    private fun interpolateState(
        layer: AbmotionLayer,
        keyframe0: AbLayerKeyframe,
        keyframe1: AbLayerKeyframe,
        timeMs: Float,
        childTimeMs: Float,
        forceLinear: Boolean = false
    ): EvaluatedLayerState {
        // A zero-length span jumps straight to keyframe1 with t = 1. Example: keyframes at 100 and
        // 300 ms with time 150 give rawT 0.25, and SMOOTH easing turns that into 0.15625.
        val span = (keyframe1.timeMs - keyframe0.timeMs).toFloat()
        val rawT = if (span <= 0.001f) 1f else ((timeMs - keyframe0.timeMs) / span).coerceIn(0f, 1f)
        val t = if (forceLinear) rawT else applyEasing(rawT, keyframe0.easeType, keyframe0.easeParam)
        val alpha = lerp(keyframe0.alpha, keyframe1.alpha, t)
        // Continuous fields follow the eased t; image, mask, zPriority and blendMode step from
        // keyframe0, kfType falls back to keyframe1's when keyframe0's is 0, and visibility
        // follows the interpolated alpha.
        return EvaluatedLayerState(
            layerName = layer.name,
            visible = alpha > 0.001f,
            kfType = keyframe0.kfType.takeIf { it != NONE } ?: keyframe1.kfType,
            imageIndex = keyframe0.imageIndex,
            maskIndex = keyframe0.maskIndex,
            childTimeMs = childTimeMs,
            x = lerp(keyframe0.x, keyframe1.x, t),
            y = lerp(keyframe0.y, keyframe1.y, t),
            scaleXPercent = lerp(keyframe0.scaleX, keyframe1.scaleX, t),
            scaleYPercent = lerp(keyframe0.scaleY, keyframe1.scaleY, t),
            zPriority = keyframe0.zPriority,
            angleDeg = lerp(keyframe0.angleDeg, keyframe1.angleDeg, t),
            tintR = lerp(keyframe0.tintR, keyframe1.tintR, t),
            tintG = lerp(keyframe0.tintG, keyframe1.tintG, t),
            tintB = lerp(keyframe0.tintB, keyframe1.tintB, t),
            alpha = alpha,
            blendMode = keyframe0.blendMode,
            pivotX = lerp(keyframe0.pivotX, keyframe1.pivotX, t),
            pivotY = lerp(keyframe0.pivotY, keyframe1.pivotY, t)
        )
    }

    /**
     * Picks image indices by name from the container's flattened image list, taking the first
     * match for each role.
     */
    fun resolveButtonLayerIndices(container: AbmpDecoder.AbmpContainer): ButtonLayerIndices {
        val images = container.allFlattenedImages()
        // 三态背景按名字后缀 01/02/03 查找（排除 t 开头的文字层与 mask），缺失时依次回退；
        // 图标条、文字标签与 Mask 独立查找。
        val normalTileIndex = images.indexOfFirst {
            it.name.endsWith("01") && !it.name.startsWith("t", ignoreCase = true) &&
                !it.name.contains("mask", ignoreCase = true)
        }.takeIf { it >= 0 } ?: 0
        val hoverTileIndex = images.indexOfFirst {
            it.name.endsWith("02") && !it.name.startsWith("t", ignoreCase = true) &&
                !it.name.contains("mask", ignoreCase = true)
        }.takeIf { it >= 0 } ?: normalTileIndex
        // Example: names bg01, bg02 and t01 give normal 0 and hover 1, and down falls back to 1;
        // t01 is kept out of the tiles but becomes labelNormal.
        val downTileIndex = images.indexOfFirst {
            it.name.endsWith("03") && !it.name.startsWith("t", ignoreCase = true) &&
                !it.name.contains("mask", ignoreCase = true)
        }.takeIf { it >= 0 } ?: hoverTileIndex
        // The icon strip is any name containing comb, or containing icon without mask; it is null
        // when nothing matches.
        val iconStripIndex = images.indexOfFirst {
            it.name.contains("comb", ignoreCase = true) ||
                (it.name.contains("icon", ignoreCase = true) && !it.name.contains("mask", ignoreCase = true))
        }.takeIf { it >= 0 }
        val labelNormalIndex = images.indexOfFirst {
            it.name.equals("t01", ignoreCase = true) ||
                it.name.endsWith("text01", ignoreCase = true) ||
                it.name.endsWith("Text01")
        }.takeIf { it >= 0 }
        val labelHoverIndex = images.indexOfFirst {
            it.name.equals("t02", ignoreCase = true) ||
                it.name.endsWith("text02", ignoreCase = true) ||
                it.name.endsWith("Text02")
        }.takeIf { it >= 0 } ?: labelNormalIndex
        // An exact, case-sensitive "Mask" is preferred; otherwise the last name equal to mask in
        // any case is used, and the result is null when neither exists.
        val maskIndex = images.indexOfFirst { it.name.equals("Mask", ignoreCase = false) }
            .takeIf { it >= 0 }
            ?: images.indexOfLast { it.name.equals("mask", ignoreCase = true) }.takeIf { it >= 0 }
        return ButtonLayerIndices(
            normalTileIndex = normalTileIndex,
            hoverTileIndex = hoverTileIndex,
            downTileIndex = downTileIndex,
            iconStripIndex = iconStripIndex,
            labelNormalIndex = labelNormalIndex,
            labelHoverIndex = labelHoverIndex,
            maskIndex = maskIndex
        )
    }

    /**
     * Maps progress, clamped to 0..1, to eased progress. The exponent is 1 + max(easeParam, 1) /
     * 100, so a parameter of 0 or 1 gives 1.01, 100 gives 2 and 255 gives 3.55. easeType 0 returns
     * 0 for every t, and types above 4 use a symmetric ease-in-out.
     */
    fun applyEasing(t: Float, easeType: Int, easeParam: Int): Float {
        val clamped = t.coerceIn(0f, 1f)
        val power = 1f + easeParam.coerceAtLeast(1) / 100f
        return when (easeType) {
            NONE -> 0f
            LINEAR -> clamped
            SMOOTH -> clamped * clamped * (3f - 2f * clamped)
            // Example: EASE_OUT with parameter 100 at t 0.5 gives 1 - 0.25 = 0.75.
            EASE_OUT -> 1f - (1f - clamped).pow(power)
            EASE_IN -> clamped.pow(power)
            else -> if (clamped < 0.5f) {
                0.5f * (2f * clamped).pow(power)
            } else {
                1f - 0.5f * (2f * (1f - clamped)).pow(power)
            }
        }
    }

    /**
     * Finds the first *GUITimeLineParam line and takes the fifth integer from its comma list as
     * the end; the start is always 0. Non-integer fields are dropped before indexing, which shifts
     * positions. Example: "0,0,0,0,2400" gives 0 to 2400. A missing line or fewer than five
     * integers gives an end of 1000, and a negative end becomes 0.
     */
    private fun parseTimelineRange(paramText: String): Pair<Int, Int> {
        val match = Regex("""\*GUITimeLineParam\s*=\s*([^\r\n]+)""").find(paramText) ?: return 0 to 1_000
        val values = match.groupValues[1].split(',').mapNotNull { it.trim().toIntOrNull() }
        val end = values.getOrNull(4)?.coerceAtLeast(0) ?: 1_000
        return 0 to end
    }

    /**
     * Reads a signed little-endian 16-bit value; toShort sign-extends it, e.g. bytes 0x38 and 0xFF
     * give -200.
     */
    private fun readInt16LE(data: ByteArray, offset: Int): Int =
        ((data[offset].toInt() and 0xFF) or ((data[offset + 1].toInt() and 0xFF) shl 8)).toShort().toInt()

    /**
     * Unclamped linear blend: t 0 returns a and t 1 returns b.
     */
    private fun lerp(a: Float, b: Float, t: Float): Float = a + (b - a) * t

    /**
     * Parsed document header plus its motions in file order; durationMs already holds the timeline
     * fallback when the stored value was not positive.
     */
    data class AbdataDocument(
        val name: String,
        val width: Int,
        val height: Int,
        val durationMs: Int,
        val paramText: String,
        val timelineStartMs: Int,
        val timelineEndMs: Int,
        val tracks: List<AbmotionTrack>
    ) {
        /**
         * Name matching ignores case and returns the first matching track.
         */
        fun findTrack(name: String): AbmotionTrack? =
            tracks.firstOrNull { it.name.equals(name, ignoreCase = true) }

        /**
         * Prefers a track named NoName, then 通常, then the first track; the result is null only
         * when there are no tracks.
         */
        fun defaultTrack(): AbmotionTrack? =
            findTrack("NoName")
                ?: findTrack("通常")
                ?: tracks.firstOrNull()
    }

    /**
     * Layer order is significant, because evaluateTrack applies each modifier to the layers that
     * follow it.
     */
    data class AbmotionTrack(
        val name: String,
        val layers: List<AbmotionLayer>
    )

    /**
     * groupRole 1 marks a modifier, 2 a layer that always combines with the current modifier, and
     * 0 an ordinary layer; keyframes stay empty for layers older than version 18.
     */
    data class AbmotionLayer(
        val name: String,
        val enabled: Boolean,
        val groupRole: Int,
        val keyframes: List<AbLayerKeyframe>
    )

    /**
     * v18 keyframe 结构，162 字节。
     *
     * 读取的字段布局（相对 keyframe 起始偏移）:
     * ```
     * 0x00  i32 time_ms        0x18  i16 x              0x28  u8  tint_r
     * 0x04  u8  kf_type        0x1A  i16 y              0x29  u8  tint_g
     * 0x06  u8  image_idx      0x1C  i16 scale_x        0x2A  u8  tint_b
     * 0x07  u8  mask_idx       0x1E  i16 scale_y        0x30  u8  ease_type
     * 0x10  i32 child_start_ms 0x20  i16 z_priority     0x31  u8  ease_param
     * 0x14  i32 child_end_ms   0x22  i16 angle_deg      0x34  u8  blend_mode
     *                                                   0x35  u8  alpha
     *                                                   0x85  u8  pivot_x (0-100)
     *                                                   0x87  u8  pivot_y (0-100)
     * ```
     */
    data class AbLayerKeyframe(
        val timeMs: Int,
        val kfType: Int,
        val imageIndex: Int,
        val maskIndex: Int,
        val childStartMs: Int,
        val childEndMs: Int,
        val x: Float,
        val y: Float,
        val scaleX: Float,
        val scaleY: Float,
        val zPriority: Int,
        val angleDeg: Float,
        val tintR: Float,
        val tintG: Float,
        val tintB: Float,
        val easeType: Int,
        val easeParam: Int,
        val blendMode: Int,
        val alpha: Float,
        /** 锚点比例：KF+0x85 / 0x87 的字节值 / 100。 */
        val pivotX: Float,
        val pivotY: Float
    )

    /**
     * Result of evaluating one layer at one time: scale percents use 100 for unscaled, and pivots
     * are fractions of the layer size.
     */
    data class EvaluatedLayerState(
        val layerName: String,
        val visible: Boolean,
        val kfType: Int,
        val imageIndex: Int,
        val maskIndex: Int,
        val childTimeMs: Float,
        val x: Float,
        val y: Float,
        val scaleXPercent: Float,
        val scaleYPercent: Float,
        val zPriority: Int,
        val angleDeg: Float,
        val tintR: Float,
        val tintG: Float,
        val tintB: Float,
        val alpha: Float,
        val blendMode: Int,
        /** 锚点比例，来自 keyframe。 */
        val pivotX: Float,
        val pivotY: Float
    )

    /**
     * One particle position from particleFieldLayout, with its round-robin track index and its
     * staggered time offset.
     */
    data class ParticlePlacement(
        val x: Float,
        val y: Float,
        val trackIndex: Int,
        val timeOffsetMs: Float
    )

    /**
     * 按钮图层索引。
     * - normal/hover/down: 三态背景 tile
     * - iconStrip: 图标条
     * - labelNormal/labelHover: 文字标签
     * - mask: 遮罩
     */
    data class ButtonLayerIndices(
        val normalTileIndex: Int,
        val hoverTileIndex: Int,
        val downTileIndex: Int,
        val iconStripIndex: Int?,
        val labelNormalIndex: Int?,
        val labelHoverIndex: Int?,
        val maskIndex: Int?
    )

    /**
     * Ease type codes from the keyframe's ease byte; NONE doubles as the zero value tested against
     * kfType, and codes above EASE_IN fall through to ease-in-out.
     */
    private const val NONE = 0
    private const val LINEAR = 1
    private const val SMOOTH = 2
    private const val EASE_OUT = 3
    private const val EASE_IN = 4

}
