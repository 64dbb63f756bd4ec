/*
 * Keeps the game's persistent state: config settings, cleared routes, unlocked CG and BGM symbols,
 * per-script read progress and numbered save slots. Each kind of state is written twice, once as a
 * Java properties file and once in the native binary format through QlieSaveInterop, which also
 * embeds the properties in the binary. Copies of the native files are also written to every
 * directory that QlieSaveInterop.resolveNativeSaveDirectories returns. On load, the newest native
 * copy is picked by modification time, and its embedded properties replace the local ones when
 * that copy is newer. Both the parse and the write depend on codeKeySeed, so set it before loading
 * or saving if the default is not wanted.
 */
package lanlavia.save

import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Properties

import lanlavia.crypto.QlieBufferCipher
import lanlavia.pack.HonorificsMode
import lanlavia.script.ScenarioVm

class SaveManager(
    val gameDir: File
) {
    /**
     * Created eagerly at construction, so every later file path below can assume the directory
     * exists.
     */
    private val saveDir = File(gameDir, "SaveData").apply { mkdirs() }
    /**
     * The properties form of the system data, which is read first and then possibly overridden by
     * the native file.
     */
    private val sysFile = File(saveDir, "kotlin_sysdata.properties")
    /**
     * The local native copy, written on every saveSystemData and also considered as a load
     * candidate alongside the mirrored directories.
     */
    private val nativeSysFile = File(saveDir, "SystemData.dat")

    /** Key seed for the native save-data codec. */
    var codeKeySeed: Int = QlieBufferCipher.DEFAULT_CODE_KEY
    
    // Config settings
    var bgmVolume: Float = 0.55f
    /**
     * Defaults here must stay in step with resetConfigToDefaults and with the fallbacks in
     * loadSystemData, which repeat the same numbers.
     */
    var voiceVolume: Float = 0.9f
    var seVolume: Float = 0.75f
    var textSpeed: Float = 1.0f
    var autoSpeedSec: Float = 1.8f
    var skipAllUnread: Boolean = false
    var fullscreen: Boolean = false
    var honorificsMode: HonorificsMode = HonorificsMode.HON
    var aspectRatioMode: AspectRatioMode = AspectRatioMode.ORIGINAL_4_3
    /**
     * Muted actors are stored as integers and persisted as a comma-joined list; entries that do
     * not parse as Int are dropped on load.
     */
    val mutedVoiceActors: HashSet<Int> = HashSet()
    
    // Cleared routes for special menu
    val clearedRoutes: HashSet<String> = HashSet()

    // Read progress per script: lowercase script key -> highest line number already shown.
    private val readLineProgress: HashMap<String, Int> = HashMap()

    // Batch write-back of read progress so we don't hit disk on every line.
    private var readMarksSinceSave: Int = 0
    
    // Unlocked CG & BGM symbols for special menu integration
    val unlockedCgs: HashSet<String> = HashSet()
    /**
     * BGM entries are stored as bare lowercase file names with directories stripped, while CG
     * entries keep their full lowercase path.
     */
    val unlockedBgm: HashSet<String> = HashSet()
    /**
     * Records the key seed used for the last parse, so loadSystemData skips re-reading unless the
     * seed changes or force is passed.
     */
    private var systemDataParsedWithKey: Int? = null

    init {
        // This runs with the default codeKeySeed, because a caller can only change the seed after
        // construction; call loadSystemData again to reparse with a different seed.
        loadSystemData()
    }

    /**
     * The special menu opens once any route, CG or BGM has been recorded, even with no cleared
     * route.
     */
    val isSpecialUnlocked: Boolean get() = clearedRoutes.isNotEmpty() || unlockedCgs.isNotEmpty() || unlockedBgm.isNotEmpty()

    /**
     * Read progress stores only the highest line shown per script, so every line up to that mark
     * counts as read.
     */
    fun isLineRead(scriptPath: String, lineNumber: Int): Boolean {
        val key = scriptPath.lowercase()
        return (readLineProgress[key] ?: -1) >= lineNumber
    }

    fun markLineRead(scriptPath: String, lineNumber: Int) {
        val key = scriptPath.lowercase()
        val current = readLineProgress[key] ?: -1
        if (lineNumber <= current) return
        readLineProgress[key] = lineNumber
        // Every 25th new high-water mark writes the system data, so up to 24 marks can be lost if
        // the process ends without another save.
        if (++readMarksSinceSave >= READ_MARKS_PER_SAVE) {
            readMarksSinceSave = 0
            saveSystemData()
        }
    }

    private fun mergeReadEntry(raw: String) {
        val keyPart = raw.substringBeforeLast('#').trim().lowercase()
        // An entry whose text after the last '#' is not an integer is skipped without touching the
        // map.
        val lineNo = raw.substringAfterLast('#').trim().toIntOrNull() ?: return
        if (keyPart.isEmpty() || !isPlausibleKey(keyPart)) return
        readLineProgress[keyPart] = maxOf(readLineProgress[keyPart] ?: -1, lineNo)
    }

    /** Serialised read-progress entries ("route#line"), shared by the Kotlin and EXE-format writers. */
    private fun readEntryStrings(): List<String> = readLineProgress.map { "${it.key}#${it.value}" }

    /**
     * The CG path is lowercased before insertion, and disk is written only when the set actually
     * grew, so repeat views are free.
     */
    fun markCgViewed(cgPath: String) {
        val key = cgPath.lowercase()
        if (unlockedCgs.add(key)) {
            saveSystemData()
        }
    }

    fun markBgmPlayed(bgmPath: String) {
        // Both separator styles are stripped, so "BGM\\Track01.ogg" and "bgm/track01.ogg" both
        // store "track01.ogg".
        val clean = bgmPath.lowercase().substringAfterLast('\\').substringAfterLast('/')
        if (unlockedBgm.add(clean)) {
            saveSystemData()
        }
    }

    fun markRouteCleared(routeId: String) {
        val clean = routeId.trim().lowercase()
        // Blank route ids are ignored, and a save happens only on the first clear of a route.
        if (clean.isNotEmpty() && clearedRoutes.add(clean)) {
            saveSystemData()
        }
    }

    /**
     * Matches a CG path against [unlockedCgs], tolerating bare symbols as well as full paths.
     * Compares on both the full path and the filename stem.
     */
    fun isCgUnlocked(cgPath: String): Boolean {
        // Backslashes are normalised to '/' on both sides before comparing, so Windows-style and
        // Unix-style paths match.
        val clean = cgPath.lowercase().replace('\\', '/')
        val stem = clean.substringAfterLast('/').substringBeforeLast('.')
        return unlockedCgs.any { stored ->
            val s = stored.lowercase().replace('\\', '/')
            val sStem = s.substringAfterLast('/').substringBeforeLast('.')
            // Example: stored "bg/ev01.png" and query "EV01" give stem "ev01" on both sides, so
            // the stem test matches even though the full paths differ.
            s == clean || s.endsWith("/$stem") || sStem == stem
        }
    }

    /**
     * Reduces the query to a lowercase file name the way markBgmPlayed does, then tries an exact
     * match before falling back to comparing names without extensions.
     */
    fun isBgmUnlocked(bgmPath: String): Boolean {
        val clean = bgmPath.lowercase().substringAfterLast('\\').substringAfterLast('/')
        // The stem fallback lets "track01" match a stored "track01.ogg" and the reverse. It scans
        // the whole set, so its cost grows with the set size.
        return clean in unlockedBgm || unlockedBgm.any { it.substringBeforeLast('.') == clean.substringBeforeLast('.') }
    }

    /**
     * Resets only the listed config fields and persists them at once. Unlock sets, read progress
     * and honorificsMode are left as they are.
     */
    fun resetConfigToDefaults() {
        bgmVolume = 0.55f
        voiceVolume = 0.9f
        seVolume = 0.75f
        textSpeed = 1.0f
        autoSpeedSec = 1.8f
        skipAllUnread = false
        fullscreen = false
        aspectRatioMode = AspectRatioMode.ORIGINAL_4_3
        mutedVoiceActors.clear()
        saveSystemData()
    }

    /**
     * Sanity check for keys/symbols loaded from persisted system data, so that garbage does not
     * reload into [clearedRoutes]/[unlockedCgs]/[unlockedBgm] or the read progress.
     * Accept letters, digits, the symbol punctuation and CJK characters.
     */
    private fun isPlausibleKey(s: String): Boolean {
        // Keys longer than MAX_PROGRESS_KEY_LENGTH (256) or empty are rejected before the
        // per-character check.
        if (s.isEmpty() || s.length > MAX_PROGRESS_KEY_LENGTH) return false
        // The range 0x3000..0x9FFF covers CJK punctuation, kana and unified ideographs. A single
        // character outside the allowed set rejects the whole key.
        return s.all { c -> c.isLetterOrDigit() || c == '_' || c == '-' || c == '.' || c == '\\' || c == '/' || c == '#' || c.code in 0x3000..0x9FFF }
    }

    fun loadSystemData(force: Boolean = false) {
        // The guard compares against the seed, not a boolean, so assigning a new codeKeySeed and
        // calling this again reparses without force.
        if (!force && systemDataParsedWithKey == codeKeySeed) return
        // The seed is recorded before any parsing, so a failed parse is not retried for the same
        // seed unless force is true.
        systemDataParsedWithKey = codeKeySeed

        // Gather candidate SystemData.dat files from the local save dir and the native save
        // directories. If multiple exist, the most recently modified one wins.
        val nativeSysCandidates = mutableListOf<File>()
        if (nativeSysFile.exists()) nativeSysCandidates += nativeSysFile
        for (dir in QlieSaveInterop.resolveNativeSaveDirectories(gameDir)) {
            val f = File(dir, "SystemData.dat")
            if (f.exists()) nativeSysCandidates += f
        }
        // Ties and order among candidates are settled only by lastModified, so a mirrored copy can
        // win over the local one.
        val chosenNativeFile = nativeSysCandidates.maxByOrNull { it.lastModified() }

        val props = Properties()
        if (sysFile.exists()) {
            // Failure to read the properties file is swallowed, leaving props empty so the native
            // data alone may populate the fields.
            runCatching { sysFile.inputStream().use { props.load(it) } }
        }

        val nativeParsed = if (chosenNativeFile != null) {
            // A native file that fails to decode with the current seed yields null, as if no
            // native file existed.
            runCatching { QlieSaveInterop.parseSystemData(chosenNativeFile.readBytes(), codeKeySeed) }.getOrNull()
        } else {
            null
        }

        // Native Kotlin props override the local ones when the native file is newer or the local file is missing
        if (nativeParsed?.kotlinProps != null && (!sysFile.exists() || chosenNativeFile!!.lastModified() > sysFile.lastModified())) {
            // Native keys overwrite matching local keys one by one; local keys absent from the
            // native set are kept.
            val nativeProps = nativeParsed.kotlinProps
            for (k in nativeProps.stringPropertyNames()) {
                props.setProperty(k, nativeProps.getProperty(k))
            }
        }

        // With no usable data at all, the in-memory fields keep their current values.
        if (props.isEmpty && nativeParsed == null) return

        // Every field is reassigned from props with the same defaults as the declarations, so a
        // missing key resets that field rather than keeping its previous value.
        runCatching {
            bgmVolume = props.getProperty("bgmVolume")?.toFloatOrNull() ?: 0.55f
            voiceVolume = props.getProperty("voiceVolume")?.toFloatOrNull() ?: 0.9f
            seVolume = props.getProperty("seVolume")?.toFloatOrNull() ?: 0.75f
            textSpeed = props.getProperty("textSpeed")?.toFloatOrNull() ?: 1.0f
            autoSpeedSec = props.getProperty("autoSpeedSec")?.toFloatOrNull() ?: 1.8f
            // toBoolean yields true only for "true" in any case, so any other text becomes false.
            skipAllUnread = props.getProperty("skipAllUnread")?.toBoolean() ?: false
            fullscreen = props.getProperty("fullscreen")?.toBoolean() ?: false
            // An unknown enum name makes valueOf throw, and the inner runCatching turns that into
            // the default instead of aborting the whole load.
            aspectRatioMode = runCatching { AspectRatioMode.valueOf(props.getProperty("aspectRatioMode", "ORIGINAL_4_3")) }.getOrDefault(AspectRatioMode.ORIGINAL_4_3)
            honorificsMode = runCatching { HonorificsMode.valueOf(props.getProperty("honorificsMode", "HON")) }.getOrDefault(HonorificsMode.HON)
            mutedVoiceActors.clear()
            // Example: "3, 7,x," adds 3 and 7; "x" and the empty piece fail toIntOrNull and are
            // skipped.
            props.getProperty("mutedVoiceActors", "").split(',').forEach { part ->
                part.trim().toIntOrNull()?.let { mutedVoiceActors.add(it) }
            }
            clearedRoutes.clear()
            props.getProperty("clearedRoutes", "").split(',').map { it.trim() }.filter { isPlausibleKey(it) }.forEach { clearedRoutes.add(it) }
            unlockedCgs.clear()
            // CGs and BGM are split on ';' while routes use ','; these separators must match
            // buildSystemProperties.
            props.getProperty("unlockedCgs", "").split(';').map { it.trim() }.filter { isPlausibleKey(it) }.forEach { unlockedCgs.add(it) }
            unlockedBgm.clear()
            props.getProperty("unlockedBgm", "").split(';').map { it.trim() }.filter { isPlausibleKey(it) }.forEach { unlockedBgm.add(it) }
            // Progress is rebuilt from scratch here, and the native read entries merged afterwards
            // can only raise the marks.
            readLineProgress.clear()
            props.getProperty("readLines", "").split(';').forEach { mergeReadEntry(it) }

            // Merge in native-parsed state; seen entries hold both CG and BGM symbols.
            if (nativeParsed != null) {
                // Native entries are added on top of the properties-derived sets, so a symbol
                // present in either source survives.
                nativeParsed.seenCgs.forEach { seenEntry ->
                    val clean = seenEntry.lowercase().trim()
                    if (isPlausibleKey(clean)) {
                        // An entry ending ".ogg" or starting "bgm" counts as BGM and is stored by
                        // file name; for example "bgm\\m01.ogg" becomes "m01.ogg". Other entries
                        // of at least 3 characters become CGs.
                        if (clean.endsWith(".ogg") || clean.startsWith("bgm")) unlockedBgm.add(clean.substringAfterLast('\\').substringAfterLast('/'))
                        else if (clean.length >= 3) unlockedCgs.add(clean)
                    }
                }
                // Each native read entry goes through the same parsing and max-merge as the
                // properties entries.
                nativeParsed.readEntries.forEach { mergeReadEntry(it) }
                val routeRecord = nativeParsed.vars["SysClearedRoutes"]
                // Native route ids are trimmed and non-empty but, unlike the properties path, are
                // not lowercased or passed through isPlausibleKey.
                routeRecord?.strValue?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }?.forEach { clearedRoutes.add(it) }
            }
        }
    }

    /**
     * Keys and separators here are the exact ones loadSystemData reads back; renaming either side
     * breaks round-tripping.
     */
    private fun buildSystemProperties(): Properties {
        val props = Properties()
        props.setProperty("bgmVolume", bgmVolume.toString())
        props.setProperty("voiceVolume", voiceVolume.toString())
        props.setProperty("seVolume", seVolume.toString())
        props.setProperty("textSpeed", textSpeed.toString())
        props.setProperty("autoSpeedSec", autoSpeedSec.toString())
        props.setProperty("skipAllUnread", skipAllUnread.toString())
        props.setProperty("fullscreen", fullscreen.toString())
        props.setProperty("aspectRatioMode", aspectRatioMode.name)
        props.setProperty("honorificsMode", honorificsMode.name)
        props.setProperty("mutedVoiceActors", mutedVoiceActors.joinToString(","))
        props.setProperty("clearedRoutes", clearedRoutes.joinToString(","))
        props.setProperty("unlockedCgs", unlockedCgs.joinToString(";"))
        props.setProperty("unlockedBgm", unlockedBgm.joinToString(";"))
        props.setProperty("readLines", readEntryStrings().joinToString(";"))
        return props
    }

    /**
     * The whole write is wrapped in runCatching, so a disk failure is silent. If the properties
     * write fails, the native write in the same block is skipped too.
     */
    fun saveSystemData() {
        runCatching {
            val props = buildSystemProperties()
            // Writing with use closes the stream even if store throws.
            sysFile.outputStream().use { props.store(it, "Lanlavia Romanze System Data") }

            // Also write the native SystemData.dat
            val nativeVars = listOf(
                QlieSaveInterop.NativeVarRecord("SysBgmVol", 1, 0, (bgmVolume * 100).toInt(), ""),
                QlieSaveInterop.NativeVarRecord("SysVoiceVol", 1, 0, (voiceVolume * 100).toInt(), ""),
                QlieSaveInterop.NativeVarRecord("SysSeVol", 1, 0, (seVolume * 100).toInt(), ""),
                QlieSaveInterop.NativeVarRecord("SysMsgSpeed", 1, 0, (textSpeed * 100).toInt(), ""),
                QlieSaveInterop.NativeVarRecord("SysAutoSpeed", 1, 0, (autoSpeedSec * 1000).toInt(), ""),
                QlieSaveInterop.NativeVarRecord("SysSkipUnread", 1, 0, if (skipAllUnread) 1 else 0, ""),
                QlieSaveInterop.NativeVarRecord("SysFullscreen", 1, 0, if (fullscreen) 1 else 0, ""),
                QlieSaveInterop.NativeVarRecord("SysClearedRoutes", 2, 0, clearedRoutes.size, clearedRoutes.joinToString(","))
            )
            // Volumes and speeds are scaled to integers with truncation: 0.9 volume becomes 90,
            // 1.8 seconds of auto speed becomes 1800. Seen entries combine CGs and BGM into one
            // list, which is why loading splits them back by extension and prefix. The properties
            // are embedded too, so loading can recover exact float values.
            val nativeFile = QlieSaveInterop.writeSystemData(
                vars = nativeVars,
                seenCgs = unlockedCgs + unlockedBgm,
                readEntries = readEntryStrings(),
                kotlinProps = props,
                codeKeySeed = codeKeySeed
            )
            // The same bytes are written locally first and then to each native directory below.
            nativeSysFile.writeBytes(nativeFile)

            // Also mirror into every native save directory.
            for (dir in QlieSaveInterop.resolveNativeSaveDirectories(gameDir)) {
                // Each mirror write has its own runCatching, so one unwritable directory does not
                // stop the rest.
                runCatching { File(dir, "SystemData.dat").writeBytes(nativeFile) }
            }
        }
    }

    /**
     * Writes the slot as properties, an optional PNG thumbnail and a native SVD, then refreshes
     * the system data and returns the metadata as loadSlot reads it back.
     */
    fun saveSlot(
        slotNumber: Int,
        snap: ScenarioVm.VmSnapshot,
        routeScriptPath: String = "シナリオ\\route.s",
        routeIp: Int = 0,
        inGameDate: String = "04/16",
        routeName: String = "通常",
        routeFlags: Map<String, Int> = emptyMap(),
        thumbnailPngBytes: ByteArray? = null
    ): SaveSlotMetadata {
        // The timestamp is taken from the local clock at save time and stored as text.
        val realTimestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss"))
        // Each sprite becomes "charKey|vfsPath|centerX", joined with ';'.
        val spritesCsv = snap.activeSprites.values.joinToString(";") { "${it.charKey}|${it.vfsPath}|${it.centerX}" }
        // Flags become "name=value" joined with ','; loadSlot splits on the first '=', so a name
        // containing '=' would not survive a round trip.
        val flagsCsv = routeFlags.entries.joinToString(",") { "${it.key}=${it.value}" }

        val file = slotFile(slotNumber)
        val thumbFile = slotThumbnailFile(slotNumber)
        
        val props = Properties()
        props.setProperty("slotNumber", slotNumber.toString())
        props.setProperty("scriptPath", snap.scriptPath)
        props.setProperty("ip", snap.instructionPointer.toString())
        props.setProperty("routeScriptPath", routeScriptPath)
        props.setProperty("routeIp", routeIp.toString())
        props.setProperty("inGameDate", inGameDate)
        props.setProperty("routeName", routeName)
        props.setProperty("realTimestamp", realTimestamp)
        props.setProperty("speaker", snap.currentSpeaker ?: "")
        // Newlines become spaces and the preview keeps at most 90 characters.
        props.setProperty("dialoguePreview", snap.currentText.replace('\n', ' ').take(90))
        props.setProperty("bgSymbol", snap.backgroundSymbol ?: "")
        props.setProperty("bgVfsPath", snap.backgroundVfsPath ?: "")
        props.setProperty("bgmSymbol", snap.currentBgmSymbol ?: "")
        props.setProperty("bgmVfsPath", snap.currentBgmVfsPath ?: "")
        props.setProperty("sprites", spritesCsv)
        props.setProperty("routeFlags", flagsCsv)
        
        // Unlike the native and system writes, this write is not wrapped, so an I/O error here
        // propagates to the caller before anything else is written.
        file.outputStream().use { props.store(it, "Lanlavia Romanze Save Slot $slotNumber") }

        // A null or empty thumbnail leaves any existing PNG for this slot in place.
        if (thumbnailPngBytes != null && thumbnailPngBytes.isNotEmpty()) {
            thumbFile.writeBytes(thumbnailPngBytes)
        }

        // Also write native SaveData%04d.svd
        val meta = SaveSlotMetadata(
            slotNumber = slotNumber, scriptPath = snap.scriptPath, instructionPointer = snap.instructionPointer,
            routeScriptPath = routeScriptPath, routeInstructionPointer = routeIp, inGameDate = inGameDate,
            routeName = routeName, realTimestamp = realTimestamp, speaker = snap.currentSpeaker,
            dialoguePreview = snap.currentText.replace('\n', ' ').take(90),
            backgroundSymbol = snap.backgroundSymbol, backgroundVfsPath = snap.backgroundVfsPath,
            bgmSymbol = snap.currentBgmSymbol, bgmVfsPath = snap.currentBgmVfsPath,
            spritesSerialized = spritesCsv, routeFlags = routeFlags, thumbnailFile = if (thumbFile.exists()) thumbFile else null
        )
        // A failure in building or writing the native SVD is swallowed, so the properties save
        // still stands.
        runCatching {
            val nativeData = QlieSaveInterop.writeSaveFile(
                meta = meta,
                thumbnailPngBytes = thumbnailPngBytes,
                kotlinProps = props,
                codeKeySeed = codeKeySeed
            )
            val nativeFile = nativeSlotFile(slotNumber)
            nativeFile.writeBytes(nativeData)
            // Also write to every native save directory.
            for (dir in QlieSaveInterop.resolveNativeSaveDirectories(gameDir)) {
                runCatching { File(dir, String.format("SaveData%04d.svd", slotNumber)).writeBytes(nativeData) }
            }
        }

        // Route flags go only into the slot files, not into the system data.
        saveSystemData() // Consolidate to SystemData.dat (without route flags)
        // Reading the slot back means the returned metadata reflects whichever copy wins the
        // newest-file rule.
        return loadSlot(slotNumber)!!
    }

    /**
     * Returns null when neither the properties file nor any native SVD exists for the slot, or
     * when parsing throws.
     */
    fun loadSlot(slotNumber: Int): SaveSlotMetadata? {
        val file = slotFile(slotNumber)
        
        // Find the latest native SVD file among the local save dir and the native save directories
        val nativeFileCandidates = mutableListOf<File>()
        QlieSaveInterop.findNativeSlotFile(saveDir, slotNumber)?.also { nativeFileCandidates += it }
        for (dir in QlieSaveInterop.resolveNativeSaveDirectories(gameDir)) {
            QlieSaveInterop.findNativeSlotFile(dir, slotNumber)?.also { nativeFileCandidates += it }
        }
        // Of all native SVD copies found, the most recently modified one is used.
        val nativeSlotFile = nativeFileCandidates.maxByOrNull { it.lastModified() }

        // A slot counts as present if either format exists.
        if (!file.exists() && nativeSlotFile == null) return null
        
        // runCatching is inline, so the return statements inside it leave loadSlot directly; any
        // exception becomes null through getOrNull.
        return runCatching {
            val props = Properties()
            if (file.exists()) {
                file.inputStream().use { props.load(it) }
            }
            
            // The native file is parsed only when it is newer than the properties file or the
            // properties file is missing; otherwise only the local properties are used.
            val nativeParsed = if (nativeSlotFile != null && (!file.exists() || nativeSlotFile.lastModified() > file.lastModified())) {
                QlieSaveInterop.parseSaveFile(nativeSlotFile.readBytes(), codeKeySeed)
            } else {
                null
            }
            
            // Overwrite kotlin properties if native file is newer or primary missing
            if (nativeParsed?.kotlinProps != null) {
                for (k in nativeParsed.kotlinProps.stringPropertyNames()) {
                    props.setProperty(k, nativeParsed.kotlinProps.getProperty(k))
                }
            }
            
            // Reached only when no properties were loaded and no native file was parsed.
            if (props.isEmpty && nativeParsed == null) return null
            
            // The native branch builds metadata from the binary's own variables and header,
            // because no properties describe this save.
            if (nativeParsed != null && (props.isEmpty || nativeParsed.kotlinProps == null)) {
                // Only native data is current (the game's own newer save carries no properties, so
                // any local ones are older): build the metadata from it.
                val thumbFile = slotThumbnailFile(slotNumber)
                // The embedded thumbnail is extracted only if no PNG exists yet, so a local
                // thumbnail is never overwritten.
                if (nativeParsed.thumbnailBytes != null && nativeParsed.thumbnailBytes.isNotEmpty() && !thumbFile.exists()) {
                    runCatching { thumbFile.writeBytes(nativeParsed.thumbnailBytes) }
                }

                val flags = HashMap<String, Int>()
                // Only variables of kind 1 or 3 become route flags, keyed by variable name with
                // their integer value.
                nativeParsed.vars.values.filter { it.kind == 1 || it.kind == 3 }.forEach {
                    flags[it.name] = it.intValue
                }

                // Recover the script path from the parsed save, then from the `ScriptName` var,
                // and finally fall back to a default bootstrap script. The ip falls back to 1.
                var detectedScriptPath = nativeParsed.detectedScriptPath
                if (detectedScriptPath == null) {
                    detectedScriptPath = nativeParsed.vars["ScriptName"]?.strValue?.takeIf { it.isNotBlank() }
                }
                if (detectedScriptPath == null) {
                    detectedScriptPath = "シナリオ\\共通\\kyo_001_00.s"
                }

                // The ip comes from the integer value of the same ScriptName variable. Values
                // below 1, or a missing variable, end up as 1.
                val ip = nativeParsed.vars["ScriptName"]?.intValue ?: 1
                return SaveSlotMetadata(
                    slotNumber = slotNumber,
                    scriptPath = detectedScriptPath,
                    instructionPointer = ip.coerceAtLeast(1),
                    routeScriptPath = "シナリオ\\route.s",
                    routeInstructionPointer = 0,
                    inGameDate = nativeParsed.headerCaption.takeIf { it.isNotBlank() } ?: "Native",
                    routeName = "EXE Save",
                    realTimestamp = nativeParsed.headerTimestamp,
                    speaker = null,
                    dialoguePreview = nativeParsed.detectedDialogue ?: nativeParsed.headerCaption,
                    backgroundSymbol = null,
                    backgroundVfsPath = null,
                    bgmSymbol = null,
                    bgmVfsPath = null,
                    spritesSerialized = "",
                    routeFlags = flags,
                    thumbnailFile = if (thumbFile.exists()) thumbFile else null
                )
            }
            
            // Parses "name=value" pairs. An entry without '=', with '=' first, or with a
            // non-integer value is skipped; for example "a=1,=2,b=x" keeps only a=1.
            val flagsStr = props.getProperty("routeFlags", "")
            val flags = HashMap<String, Int>()
            flagsStr.split(',').forEach { pair ->
                val idx = pair.indexOf('=')
                if (idx > 0) {
                    val k = pair.substring(0, idx).trim()
                    val v = pair.substring(idx + 1).trim().toIntOrNull()
                    if (v != null) flags[k] = v
                }
            }
            
            val thumbFile = slotThumbnailFile(slotNumber)
            val thumb = if (thumbFile.exists()) thumbFile else null
            
            // Each missing property falls back to a default, and empty optional strings are turned
            // back into null.
            SaveSlotMetadata(
                slotNumber = slotNumber,
                scriptPath = props.getProperty("scriptPath", "シナリオ\\共通\\kyo_001_00.s"),
                instructionPointer = props.getProperty("ip", "1").toIntOrNull() ?: 1,
                routeScriptPath = props.getProperty("routeScriptPath", "シナリオ\\route.s"),
                routeInstructionPointer = props.getProperty("routeIp", "0").toIntOrNull() ?: 0,
                inGameDate = props.getProperty("inGameDate", "04/16"),
                routeName = props.getProperty("routeName", "通常"),
                realTimestamp = props.getProperty("realTimestamp", ""),
                speaker = props.getProperty("speaker")?.takeIf { it.isNotEmpty() },
                dialoguePreview = props.getProperty("dialoguePreview", ""),
                backgroundSymbol = props.getProperty("bgSymbol")?.takeIf { it.isNotEmpty() },
                backgroundVfsPath = props.getProperty("bgVfsPath")?.takeIf { it.isNotEmpty() },
                bgmSymbol = props.getProperty("bgmSymbol")?.takeIf { it.isNotEmpty() },
                bgmVfsPath = props.getProperty("bgmVfsPath")?.takeIf { it.isNotEmpty() },
                spritesSerialized = props.getProperty("sprites", ""),
                routeFlags = flags,
                thumbnailFile = thumb
            )
        }.getOrNull()
    }

    /**
     * The return value reports only whether the properties file was deleted. Thumbnail and native
     * deletions are attempted regardless, and the copies in the mirrored native directories are
     * not touched.
     */
    fun deleteSlot(slotNumber: Int): Boolean {
        slotThumbnailFile(slotNumber).delete()
        nativeSlotFile(slotNumber).delete()
        QlieSaveInterop.findNativeSlotFile(saveDir, slotNumber)?.delete()
        return slotFile(slotNumber).delete()
    }

    /**
     * Slots are numbered from 1: page 0 covers slots 1 to 25 and page 1 covers slots 26 to 50.
     * Empty slots appear as null so positions stay fixed.
     */
    fun listPageSlots(pageIndex: Int, slotsPerPage: Int = 25): List<SaveSlotMetadata?> {
        val startSlot = pageIndex * slotsPerPage + 1
        // Each entry calls loadSlot, which scans directories and may parse files, so one page
        // costs a full load per slot.
        return (0 until slotsPerPage).map { offset ->
            loadSlot(startSlot + offset)
        }
    }

    /**
     * The slot number is zero-padded to two digits: slot 7 becomes "slot_07.properties", while
     * slot 123 gives "slot_123.properties".
     */
    private fun slotFile(slotNumber: Int): File = File(saveDir, "slot_%02d.properties".format(slotNumber))
    /**
     * Four-digit padding matches the native naming, so slot 7 becomes "SaveData0007.svd".
     */
    private fun nativeSlotFile(slotNumber: Int): File = File(saveDir, String.format("SaveData%04d.svd", slotNumber))
    /**
     * Uses the same padding as slotFile, so a slot's properties file and PNG share a base name.
     */
    private fun slotThumbnailFile(slotNumber: Int): File = File(saveDir, "slot_%02d.png".format(slotNumber))
    /**
     * These limits are used by markLineRead and isPlausibleKey.
     */
    private companion object {
        /** Persist the read progress every this many newly-read lines. */
        const val READ_MARKS_PER_SAVE = 25
        /** Upper bound for a plausible route/CG/BGM/read-progress key. */
        const val MAX_PROGRESS_KEY_LENGTH = 256
    }
}
