/*
 * Turns images from the virtual file system into libGDX Textures with linear filtering. Each
 * loader resolves the entry, checks a cache key made from the normalized path plus a suffix naming
 * the variant, reads the bytes, decodes them to a Pixmap (ARGB, ABMP, DPNG, or libGDX's own Pixmap
 * decoding), uploads the Pixmap and disposes it. Textures live in three places: an LRU cache that
 * disposes what it evicts, a pinned cache that is never evicted, and ABMP runtime trees whose
 * textures are tracked in runtimeOwnedTextures. A texture from the LRU cache is disposed once it
 * is evicted, even if a caller still holds it. dispose releases everything.
 */
package lanlavia.gdx

import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.utils.Disposable
import lanlavia.EngineTrace
import lanlavia.image.AbmotionParser
import lanlavia.image.AbmpDecoder
import lanlavia.image.ArgbDecoder
import lanlavia.image.DpngDecoder
import lanlavia.pack.QlieVirtualFileSystem

/**
 * If every clearly opaque pixel is near-black, repaints the pixmap as a white mask
 * that keeps the original alpha. Returns true when the pixmap was changed.
 */
internal fun whitenBlackMaskInPlace(pixmap: Pixmap): Boolean {
    // Two passes: the first checks whether the image qualifies, and the second rewrites it only if
    // so.
    var hasOpaque = false
    var allBlack = true
    for (y in 0 until pixmap.height) {
        for (x in 0 until pixmap.width) {
            val pixel = pixmap.getPixel(x, y)
            // getPixel returns RGBA8888, so alpha is the low byte and red is the top byte.
            val alpha = pixel and 0xFF
            // Only pixels with alpha above 128 are judged; a pixel at alpha 128 is ignored
            // whatever its colour.
            if (alpha <= 128) continue
            hasOpaque = true
            val r = (pixel ushr 24) and 0xFF
            val g = (pixel ushr 16) and 0xFF
            val b = (pixel ushr 8) and 0xFF
            // Any channel above 16 disqualifies the image, so (20, 0, 0) breaks allBlack while
            // (16, 16, 16) still counts as black.
            if (maxOf(r, g, b) > 16) {
                allBlack = false
            }
        }
    }
    // An image with no pixel above the alpha threshold is left unchanged.
    if (!hasOpaque || !allBlack) return false

    val priorBlend = pixmap.blending
    // Blending None makes drawPixel store the value as given rather than blend it over the
    // existing pixel.
    pixmap.blending = Pixmap.Blending.None
    for (y in 0 until pixmap.height) {
        for (x in 0 until pixmap.width) {
            val alpha = pixmap.getPixel(x, y) and 0xFF
            // 0xFFFFFF shl 8 is 0xFFFFFF00, so alpha 0x80 becomes 0xFFFFFF80; transparent pixels
            // also turn white but keep their alpha.
            pixmap.drawPixel(x, y, (0xFFFFFF shl 8) or alpha)
        }
    }
    pixmap.blending = priorBlend
    return true
}

class QlieGdxTextureLoader(
    private val vfs: QlieVirtualFileSystem,
    private val maxCacheEntries: Int = 512,
) : Disposable {
    /**
     * Access-ordered, so a get moves the entry to the end. removeEldestEntry runs after each put,
     * and once the size exceeds maxCacheEntries the least recently used texture is disposed and
     * dropped; with 512, the 513th entry evicts one.
     */
    private val cache = object : LinkedHashMap<String, Texture>(maxCacheEntries, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Texture>?): Boolean {
            if (size > maxCacheEntries && eldest != null) {
                if (EngineTrace.enabled) EngineTrace.log("TEXTURE evict+dispose key=${eldest.key} (cache was $size entries)")
                runCatching { eldest.value.dispose() }
                return true
            }
            return false
        }
    }
    /**
     * Has no eviction; its textures are freed only by dispose.
     */
    private val pinnedCache = LinkedHashMap<String, Texture>()
    /**
     * Access-ordered, but without a removeEldestEntry override it never evicts.
     */
    private val runtimeCache = LinkedHashMap<String, AbmpRuntimeNode>(64, 0.75f, true)
    /**
     * Textures created by buildNode for runtime trees; they are freed only in dispose.
     */
    private val runtimeOwnedTextures = mutableListOf<Texture>()

    /** Loads a single texture; ABMP data uses its first decodable layer and `.b` files are composited. */
    fun loadTexture(pathOrQuery: String, compositeAbmp: Boolean = true): Texture? {
        val entry = vfs.resolveEntry(pathOrQuery)?.second ?: return null
        // This check runs before the cache lookup, so .b files are cached only under their
        // "#composited" key and never under the plain path, unless a .b turns out not to be ABMP
        // data and the composited loader hands it back with compositeAbmp off.
        if (compositeAbmp && entry.normalizedPath.endsWith(".b")) {
            // Bitmap preset files (.b) are built from all their images composited together.
            return loadCompositedAbmpTexture(entry.path)
        }
        val key = entry.normalizedPath
        cache[key]?.let { return it }
        // A failed read returns null and caches nothing, so the next call tries again.
        val raw = runCatching { vfs.readBytes(entry.path) }.getOrNull() ?: return null
        val texture = runCatching {
            // Formats are tried in the order ARGB, ABMP, DPNG; anything else goes to the Pixmap
            // byte constructor, which throws on data it cannot decode.
            when {
                ArgbDecoder.isArgbData(raw) -> {
                    val pixmap = ArgbDecoder.decodePixmap(raw)
                    Texture(pixmap).apply {
                        setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
                    }.also { pixmap.dispose() }
                }
                AbmpDecoder.isAbmpData(raw) -> {
                    val parsed = AbmpDecoder.parse(raw)
                    val flatImages = parsed.allFlattenedImages()
                    // Takes the first layer that decodes; if none does, nothing is cached and the
                    // method returns null.
                    val pixmap = flatImages.firstNotNullOfOrNull { it.decodePixmap() } ?: return@runCatching null
                    Texture(pixmap).apply {
                        setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
                    }.also { pixmap.dispose() }
                }
                DpngDecoder.isDpngData(raw) -> {
                    val pixmap = DpngDecoder.decodePixmap(raw) ?: return@runCatching null
                    Texture(pixmap).apply {
                        setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
                    }.also { pixmap.dispose() }
                }
                else -> {
                    val pixmap = Pixmap(raw, 0, raw.size)
                    Texture(pixmap).apply {
                        setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
                    }.also { pixmap.dispose() }
                }
            }
        }.getOrNull() ?: return null
        cache[key] = texture
        return texture
    }

    /**
     * Renders a single layer by its index in the flattened image list.
     * Non-ABMP data falls back to [loadTexture].
     */
    fun loadAbmpLayerTexture(pathOrQuery: String, layerIndex: Int): Texture? {
        val entry = vfs.resolveEntry(pathOrQuery)?.second ?: return null
        // One cache entry per layer index, such as "<path>#layer2".
        val key = entry.normalizedPath + "#layer$layerIndex"
        cache[key]?.let { return it }
        val raw = runCatching { vfs.readBytes(entry.path) }.getOrNull() ?: return null
        if (!AbmpDecoder.isAbmpData(raw)) {
            // Falls back with compositeAbmp left at true, so a non-ABMP ".b" path is routed
            // through loadCompositedAbmpTexture.
            return loadTexture(pathOrQuery)
        }
        val texture = runCatching {
            val parsed = AbmpDecoder.parse(raw)
            val flat = parsed.allFlattenedImages()
            // An index outside the flattened list yields null.
            val img = flat.getOrNull(layerIndex) ?: return@runCatching null
            val pixmap = img.decodePixmap() ?: return@runCatching null
            Texture(pixmap).apply {
                setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
            }.also { pixmap.dispose() }
        }.getOrNull() ?: return null
        cache[key] = texture
        return texture
    }

    /** Find a layer by name (case-insensitive, partial match allowed). */
    fun loadAbmpLayerByName(pathOrQuery: String, layerName: String): Texture? {
        val entry = vfs.resolveEntry(pathOrQuery)?.second ?: return null
        // The name is lowercased in the key to match the case-insensitive lookup, so "Btn" and
        // "btn" share one entry.
        val key = entry.normalizedPath + "#name:" + layerName.lowercase()
        cache[key]?.let { return it }
        val raw = runCatching { vfs.readBytes(entry.path) }.getOrNull() ?: return null
        if (!AbmpDecoder.isAbmpData(raw)) return null
        val texture = runCatching {
            val parsed = AbmpDecoder.parse(raw)
            val flat = parsed.allFlattenedImages()
            // An exact match wins over a partial one: searching "btn" among "btn_on" and "btn"
            // picks "btn".
            val img = flat.firstOrNull { it.name.equals(layerName, ignoreCase = true) }
                ?: flat.firstOrNull { it.name.contains(layerName, ignoreCase = true) }
                ?: return@runCatching null
            val pixmap = img.decodePixmap() ?: return@runCatching null
            Texture(pixmap).apply {
                setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
            }.also { pixmap.dispose() }
        }.getOrNull() ?: return null
        cache[key] = texture
        return texture
    }

    /** Loads all ABMP layers composited, centred, onto one canvas. */
    fun loadCompositedAbmpTexture(pathOrQuery: String): Texture? {
        val entry = vfs.resolveEntry(pathOrQuery)?.second ?: return null
        val key = entry.normalizedPath + "#composited"
        cache[key]?.let { return it }
        val raw = runCatching { vfs.readBytes(entry.path) }.getOrNull() ?: return null
        // The fallback passes compositeAbmp = false, so a non-ABMP ".b" file is loaded as a plain
        // image instead of being routed back here.
        if (!AbmpDecoder.isAbmpData(raw)) {
            // Plain bitmap — fall back to single-image load.
            return loadTexture(pathOrQuery, compositeAbmp = false)
        }
        val texture = runCatching {
            val parsed = AbmpDecoder.parse(raw)
            val all = parsed.allFlattenedImages()
            // Layers that fail to decode are dropped; each survivor keeps its name for ordering.
            val layers = all.mapNotNull { img -> img.decodePixmap()?.let { img.name to it } }
            if (layers.isEmpty()) return@runCatching null
            // A single decodable layer is uploaded as is, with no canvas.
            if (layers.size == 1) {
                val p = layers.first().second
                return@runCatching Texture(p).apply {
                    setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
                }.also { p.dispose() }
            }
            // Draw order by name: background layers (ending in 下 or u, or containing 背景) first,
            // frame layers (枠) last, everything else in between.
            val ordered = layers.sortedBy { (name, _) ->
                when {
                    // sortedBy is stable, so layers of equal rank keep their file order; for
                    // example "枠", "body", "背景" are drawn as "背景", "body", "枠".
                    name.lowercase().endsWith("下") || name.lowercase().endsWith("u") || name.lowercase().contains("背景") -> 0
                    name.lowercase().contains("枠") -> 2
                    else -> 1
                }
            }
            // Width and height are maxed separately, so the canvas can be wider and taller than
            // any single layer.
            val canvasW = ordered.maxOf { it.second.width }
            val canvasH = ordered.maxOf { it.second.height }
            val out = Pixmap(canvasW, canvasH, Pixmap.Format.RGBA8888)
            out.blending = Pixmap.Blending.SourceOver
            ordered.forEach { (_, pm) ->
                val dx = (canvasW - pm.width) / 2
                val dy = (canvasH - pm.height) / 2
                out.drawPixmap(pm, dx, dy)
                pm.dispose()
            }
            Texture(out).apply {
                setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
            }.also { out.dispose() }
        }.getOrNull() ?: return null
        cache[key] = texture
        return texture
    }

    /**
     * Transition masks are looked up in the `フェード` folder; `wfade*` names
     * have no mask texture and return null.
     */
    fun loadTransitionMaskTexture(maskNameOrSymbol: String): Texture? {
        // Surrounding whitespace is trimmed first, then quotes, so ` "fade01" ` becomes fade01.
        val maskName = maskNameOrSymbol.trim().trim('"')
        if (maskName.startsWith("wfade", ignoreCase = true)) return null
        // A name without a ".bmp" or ".b" suffix gets ".b" appended, so "fade01" becomes
        // "フェード\fade01.b"; the suffix checks are case-sensitive.
        val directPath = if (!maskName.endsWith(".bmp") && !maskName.endsWith(".b")) "フェード\\$maskName.b" else "フェード\\$maskName"
        // Lookup order is: the direct path, then the .bmp form, then the first folder entry whose
        // normalized path contains the lowercased name.
        val entry = vfs.resolveEntry(directPath)?.second
            ?: vfs.resolveEntry("フェード\\$maskName.bmp")?.second
            // Fall back to the first entry under フェード whose path contains the name.
            ?: vfs.listEntries("フェード\\").firstOrNull { it.normalizedPath.contains(maskName.lowercase()) }
            ?: return null
        // The "#mask" suffix keeps the mask separate from other cached variants of the same file.
        val cacheKey = entry.normalizedPath + "#mask"
        cache[cacheKey]?.let { return it }
        val raw = runCatching { vfs.readBytes(entry.path) }.getOrNull() ?: return null
        val texture = runCatching {
            if (AbmpDecoder.isAbmpData(raw)) {
                val parsed = AbmpDecoder.parse(raw)
                val flat = parsed.allFlattenedImages()
                // Pick the layer with the largest payload as the mask.
                val img = flat.maxByOrNull { it.payload.size } ?: return@runCatching null
                val pm = img.decodePixmap() ?: return@runCatching null
                Texture(pm).apply {
                    setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
                }.also { pm.dispose() }
            } else {
                val pm = if (DpngDecoder.isDpngData(raw))
                    DpngDecoder.decodePixmap(raw)
                else Pixmap(raw, 0, raw.size)
                // A null DPNG decode ends here; a failing Pixmap constructor throws and is turned
                // into null by runCatching.
                pm ?: return@runCatching null
                Texture(pm).apply {
                    setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
                }.also { pm.dispose() }
            }
        }.getOrNull() ?: return null
        cache[cacheKey] = texture
        return texture
    }

    /** Loads the largest layer of an ABMP (typically the main visible image). Falls back to single-image decode. */
    fun loadLargestAbmpLayerTexture(pathOrQuery: String): Texture? {
        val entry = vfs.resolveEntry(pathOrQuery)?.second ?: return null
        val key = entry.normalizedPath + "#largest"
        cache[key]?.let { return it }
        val raw = runCatching { vfs.readBytes(entry.path) }.getOrNull() ?: return null
        // Non-ABMP data is cached under loadTexture's key, not under "#largest".
        if (!AbmpDecoder.isAbmpData(raw)) return loadTexture(pathOrQuery)
        val texture = runCatching {
            val parsed = AbmpDecoder.parse(raw)
            val flat = parsed.allFlattenedImages()
            // Pick layer with the largest raw payload — usually the full-size image.
            val img = flat.maxByOrNull { it.payload.size } ?: return@runCatching null
            val pixmap = img.decodePixmap() ?: return@runCatching null
            Texture(pixmap).apply {
                setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
            }.also { pixmap.dispose() }
        }.getOrNull() ?: return null
        cache[key] = texture
        return texture
    }

    fun loadAbmpRuntime(pathOrQuery: String): AbmpRuntimeNode? {
        val entry = vfs.resolveEntry(pathOrQuery)?.second ?: return null
        // The same node instance is returned for repeated requests for the same path.
        runtimeCache[entry.normalizedPath]?.let { return it }
        val raw = runCatching { vfs.readBytes(entry.path) }.getOrNull() ?: return null
        // Non-ABMP data and parse failures return null and are not cached, so they are retried on
        // every call.
        if (!AbmpDecoder.isAbmpData(raw)) return null
        val container = runCatching { AbmpDecoder.parse(raw) }.getOrNull() ?: return null
        val node = buildNode(container)
        runtimeCache[entry.normalizedPath] = node
        return node
    }

    /** Stable texture (kept in the pinned cache, never evicted) for layers rendered every frame,
     *  e.g. button tiles and hover variants.
     *  When [whitenBlackMask] is true the decoded pixels pass through `whitenBlackMaskInPlace`
     *  before upload. */
    fun loadPinnedAbmpLayerTexture(pathOrQuery: String, layerIndex: Int, whitenBlackMask: Boolean = false): Texture? {
        val entry = vfs.resolveEntry(pathOrQuery)?.second ?: return null
        // This key differs from the "#layer" key, so the same layer loaded through both methods is
        // uploaded twice.
        val key = entry.normalizedPath + "#pinned-layer" + layerIndex
        pinnedCache[key]?.let { return it }
        val raw = runCatching { vfs.readBytes(entry.path) }.getOrNull() ?: return null
        if (!AbmpDecoder.isAbmpData(raw)) return null
        val texture = runCatching {
            val parsed = AbmpDecoder.parse(raw)
            val flat = parsed.allFlattenedImages()
            val img = flat.getOrNull(layerIndex) ?: return@runCatching null
            val pixmap = img.decodePixmap() ?: return@runCatching null
            // The Boolean result is ignored; the pixmap is uploaded whether or not it was
            // repainted.
            if (whitenBlackMask) whitenBlackMaskInPlace(pixmap)
            Texture(pixmap).apply {
                setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
            }.also { pixmap.dispose() }
        }.getOrNull()
        // Failures are not cached, so each later call decodes again.
        if (texture != null) pinnedCache[key] = texture
        else if (EngineTrace.enabled) EngineTrace.log("TEXTURE pinned layer missing: ${entry.path} index=$layerIndex")
        return texture
    }

    /** Convenience loader for a button ABMP. */
    fun loadButtonAssets(pathOrQuery: String): LoadedButtonAssets? {
        // The entry is resolved once here, and its concrete path is passed to every loader below.
        val entry = vfs.resolveEntry(pathOrQuery)?.second ?: return null
        val runtime = loadAbmpRuntime(entry.path) ?: return null
        val idx = AbmotionParser.resolveButtonLayerIndices(runtime.container)
        // Takes the first slot that has a nested child and whose layer name contains "icon" or
        // "comb", ignoring case.
        val combChild = runtime.slots.firstOrNull {
            it.childNode != null && (it.layer.name.contains("icon", true) || it.layer.name.contains("comb", true))
        }?.childNode
        // Each tile or label is fetched through the pinned cache; optional indices that are null
        // give a null texture, and only the icon strip is whitened.
        return LoadedButtonAssets(
            runtime = runtime,
            normalTile = loadPinnedAbmpLayerTexture(entry.path, idx.normalTileIndex),
            hoverTile = loadPinnedAbmpLayerTexture(entry.path, idx.hoverTileIndex),
            downTile = loadPinnedAbmpLayerTexture(entry.path, idx.downTileIndex),
            iconStrip = idx.iconStripIndex?.let {
                loadPinnedAbmpLayerTexture(entry.path, it, whitenBlackMask = true)
            },
            labelNormal = idx.labelNormalIndex?.let { loadPinnedAbmpLayerTexture(entry.path, it) },
            labelHover = idx.labelHoverIndex?.let { loadPinnedAbmpLayerTexture(entry.path, it) },
            mask = idx.maskIndex?.let { loadPinnedAbmpLayerTexture(entry.path, it) },
            iconChildNode = combChild,
        )
    }

    /**
     * Runtime nodes hold no textures of their own beyond those in runtimeOwnedTextures, so
     * clearing runtimeCache after disposing that list frees everything.
     */
    override fun dispose() {
        cache.values.forEach { runCatching { it.dispose() } }
        cache.clear()
        pinnedCache.values.forEach { runCatching { it.dispose() } }
        pinnedCache.clear()
        runtimeOwnedTextures.forEach { runCatching { it.dispose() } }
        runtimeOwnedTextures.clear()
        runtimeCache.clear()
    }

    /**
     * Recurses through nested ABMP containers: a layer with a nested container becomes a child
     * node with no texture, and any other layer gets its own uploaded texture.
     */
    private fun buildNode(c: AbmpDecoder.AbmpContainer): AbmpRuntimeNode {
        val doc = AbmotionParser.parseAbdata(c.decompressedAbdataBytes)
        val currentSlots = c.images.map { img ->
            val nested = img.nestedAbmp
            if (nested != null) {
                AbmpSlot(layer = img, texture = null, childNode = buildNode(nested))
            } else {
                // Every non-nested layer gets its own texture, owned and disposed by this loader.
                val texture = runCatching {
                    val pm = img.decodePixmap()
                    if (pm != null) {
                        val tex = Texture(pm).apply {
                            setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
                        }
                        // The pixmap is disposed right after upload; only the texture is kept.
                        pm.dispose()
                        runtimeOwnedTextures.add(tex)
                        tex
                    } else null
                }.getOrNull()
                AbmpSlot(layer = img, texture = texture, childNode = null)
            }
        }
        return AbmpRuntimeNode(container = c, document = doc, slots = currentSlots)
    }

    class AbmpRuntimeNode(
        val container: AbmpDecoder.AbmpContainer,
        val document: AbmotionParser.AbdataDocument?,
        val slots: List<AbmpSlot>,
    )

    /**
     * A layer that fails to decode gets a slot with both texture and childNode null.
     */
    class AbmpSlot(
        val layer: AbmpDecoder.AbmpImageLayer,
        val texture: Texture?,
        val childNode: AbmpRuntimeNode?,
    )

    /**
     * Any field can be null when its layer index is missing or the layer fails to load.
     */
    data class LoadedButtonAssets(
        val runtime: AbmpRuntimeNode,
        val normalTile: Texture?,
        val hoverTile: Texture?,
        val downTile: Texture?,
        val iconStrip: Texture?,
        val labelNormal: Texture?,
        val labelHover: Texture?,
        val mask: Texture?,
        val iconChildNode: AbmpRuntimeNode?,
    )
}
