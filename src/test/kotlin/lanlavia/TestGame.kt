package lanlavia

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import lanlavia.crypto.QlieBufferCipher
import lanlavia.crypto.QlieCipher
import lanlavia.crypto.QlieHash
import lanlavia.crypto.QlieKeyExtractor
import lanlavia.image.ArgbDecoder

/** One file to store in a test pack: its path, its plain bytes, its cipher mode and 1PC packing. */
class PackFile(val path: String, val data: ByteArray, val mode: Int = 0, val compressed: Boolean = false)

/** Builds test game directories: packs, key files and a stand-in executable. No real game data. */
object TestGame {
    val fkey = ByteArray(256) { (it * 7 + 3).toByte() }
    val icon = ByteArray(256) { (it * 13 + 5).toByte() }
    val keys = QlieKeyExtractor.KeyMaterial(fkey, icon)

    fun sjis(text: String): ByteArray = text.toByteArray(QlieCipher.SHIFT_JIS)

    const val SCRIPT = "シナリオ\\スィーリア\\sue_001_00.s"
    const val SCRIPT_TEXT = "^bg,bg_room,cut\n^bgm,theme\n^chara,sue,smile\n【スィーリア】Good morning.\n\nA quiet day.\n\n" +
        "^select,Stay,@@stay,Leave,@@leave\n@@stay\nYou stay.\n^jmp,@@end\n@@leave\nYou leave.\n@@end\nThe end.\n"

    /**
     * A game directory of three packs: data0 (version 3) with game.dat, two scenarios, ARGB, ABMP
     * and PNG (in a .b file) backgrounds and an ARGB sprite; data1 (version 3, its signature
     * changed); data2 (version 2) with an entry whose path leaves any output folder.
     */
    fun demoGame(gameDir: File): File {
        val layer = encode(image(2, 2) { _, _ -> 0xFF3366CC.toInt() }, "png")
        writeGame(gameDir, listOf(
            text("system\\etc\\game.dat", "GameTitle=Demo\nScreenWidth=1024\nScreenHeight=768"),
            PackFile(SCRIPT, sjis(SCRIPT_TEXT), mode = 4, compressed = true),
            PackFile("画像\\bg_room.argb", argb(8, 6, 0x406080, 0xFF), mode = 1),
            PackFile("画像\\ev01.b", abmp(ByteArray(0), listOf("base" to layer, "face" to argb(4, 4, 0xFF0000, 0x80)))),
            PackFile("画像\\bg_sky.b", encode(image(16, 12) { _, _ -> 0xFFE0C020.toInt() }, "png")),
            PackFile("立ち絵\\d\\u\\sue_d_u_a1a_smile_f.argb", argb(40, 80, 0xC02020, 0xFF)),
            text("シナリオ\\共通\\kyo_001_00.s", "^bg,ev01\n【スィーリア】Common route.\n\n^bg,bg_sky\nSecond common line.\n"),
        ))
        writePack(File(gameDir, "GameData/data1.pack"), listOf(text("system\\readme.txt", "second")), tamperSignature = true)
        writePack(File(gameDir, "GameData/data2.pack"), listOf(text("..\\..\\escape.txt", "outside")), version = 2)
        return gameDir
    }

    /** Runs ffmpeg (a Debian package the window tests need) to make a one-second test clip. */
    fun ffmpegClip(out: File, vararg codec: String): ByteArray {
        val args = listOf("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=10",
            "-f", "lavfi", "-i", "sine=frequency=440:duration=1", "-t", "1") + codec + out.path
        check(ProcessBuilder(args).inheritIO().start().waitFor() == 0) { "ffmpeg failed" }
        return out.readBytes()
    }

    /**
     * [demoGame] plus data3.pack with a logo movie, the route file (kyo_001_00.s, then the opening
     * movie) and music, and the opening movie in GameData/movie. The scenario after that movie is
     * missing.
     */
    fun playableGame(gameDir: File): File {
        demoGame(gameDir)
        val ogv = ffmpegClip(File(gameDir, "GameData/movie/VR_OP.ogv").apply { parentFile.mkdirs() }, "-c:v", "libtheora", "-c:a", "libvorbis")
        val ogg = ffmpegClip(File(gameDir, "clip.ogg"), "-vn", "-c:a", "libvorbis")
        writePack(File(gameDir, "GameData/data3.pack"), listOf(
            PackFile("スクリプト\\logo\\ricotta_logo.ogv", ogv),
            text("シナリオ\\route.s", "\\jmp,@@TOP,\"シナリオ\\共通\\kyo_001_00.s\"\n\\jmp,@@TOP,\"シナリオ\\共通\\OP_Movie.s\"\n"),
            PackFile("音楽\\theme.ogg", ogg),
            PackFile("音楽\\op_inst.ogg", ogg),
            text("スクリプト\\albummode\\list_celia.txt", "ev01,ev01\nbg_sky\n"),
        ))
        return gameDir
    }

    /** Writes the key files and GameData/data0.pack holding [files]; returns the game directory. */
    fun writeGame(gameDir: File, files: List<PackFile>): File {
        writeKeyFiles(gameDir)
        writePack(File(gameDir, "GameData/data0.pack"), files)
        return gameDir
    }

    fun text(path: String, content: String) = PackFile(path, sjis(content))

    /** An image of [w] x [h] whose pixels come from [color] (ARGB). */
    fun image(w: Int, h: Int, type: Int = BufferedImage.TYPE_INT_ARGB, color: (Int, Int) -> Int) =
        BufferedImage(w, h, type).apply { for (y in 0 until h) for (x in 0 until w) setRGB(x, y, color(x, y)) }

    fun encode(img: BufferedImage, format: String) = ByteArrayOutputStream().also { ImageIO.write(img, format, it) }.toByteArray()

    /** ARGBSaveData1: a JPEG of the colour and a PNG whose green channel is the alpha. */
    fun argb(w: Int, h: Int, rgb: Int, alpha: Int): ByteArray {
        val jpeg = encode(image(w, h, BufferedImage.TYPE_INT_RGB) { _, _ -> rgb }, "jpg")
        val png = encode(image(w, h, BufferedImage.TYPE_INT_RGB) { _, _ -> alpha shl 8 }, "png")
        return "ARGBSaveData1".toByteArray(Charsets.US_ASCII) + ByteArray(3) + byteArrayOf(0) +
            le32(jpeg.size) + le32(png.size) + jpeg + png
    }

    /** An abmp12 container: abdata, then one abimage10 block of abimgdat11 layers (name to payload). */
    fun abmp(abdata: ByteArray, layers: List<Pair<String, ByteArray>>): ByteArray {
        val out = ByteArrayOutputStream()
        out.write("abmp12".toByteArray().copyOf(16))
        out.write("abdata12".toByteArray().copyOf(16))
        out.write(le32(abdata.size))
        out.write(abdata)
        out.write("abimage10".toByteArray().copyOf(16))
        out.write(layers.size)
        for ((name, payload) in layers) {
            out.write("abimgdat11".toByteArray().copyOf(16))
            out.write(le16(sjis(name).size)); out.write(sjis(name))
            out.write(le16(0))
            out.write(if (ArgbDecoder.isArgbData(payload)) 4 else 2)
            out.write(le32(payload.size))
            out.write(payload)
        }
        return out.toByteArray()
    }

    /** One v18 keyframe: time, type 1, image index, x, scale 100 %, alpha and ease type. */
    fun keyframe(timeMs: Int, imageIndex: Int, x: Int, alpha: Int = 255, ease: Int = 1) = ByteArray(162).also {
        le32(timeMs).copyInto(it, 0)
        it[4] = 1
        it[6] = imageIndex.toByte()
        le16(x).copyInto(it, 0x18)
        le16(100).copyInto(it, 0x1C)
        le16(100).copyInto(it, 0x1E)
        it[0x30] = ease.toByte()
        it[0x35] = alpha.toByte()
    }

    /** An abdata document of one track whose layers are (name, keyframes). */
    fun abdata(track: String, w: Int, h: Int, layers: List<Pair<String, List<ByteArray>>>): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(le16(4)); out.write("anim".toByteArray())
        listOf(0, w, h, 0, 0, 0).forEach { out.write(le32(it)) }
        val param = sjis("*GUITimeLineParam=0,0,0,0,1000")
        out.write(le16(param.size)); out.write(param)
        out.write(1)
        out.write("abmotion12".toByteArray().copyOf(16))
        out.write(le16(sjis(track).size)); out.write(sjis(track))
        out.write(layers.size)
        for ((name, frames) in layers) {
            out.write("ablayer18".toByteArray().copyOf(16))
            out.write(le16(sjis(name).size)); out.write(sjis(name))
            out.write(1); out.write(frames.size); out.write(0)
            frames.forEach { out.write(it) }
        }
        return out.toByteArray()
    }

    /** Writes DLL/key.fkey and an executable that holds only the IconKeyImage property. */
    fun writeKeyFiles(gameDir: File) {
        File(gameDir, "DLL").mkdirs()
        File(gameDir, "DLL/key.fkey").writeBytes(fkey)
        val className = "TPngImage".toByteArray(Charsets.US_ASCII)
        val exe = ByteArrayOutputStream()
        exe.write(ByteArray(64) { 0x4D })
        exe.write("\u000CIconKeyImage".toByteArray(Charsets.US_ASCII))
        exe.write(ByteArray(9))
        exe.write("\u000CPicture.Data\n".toByteArray(Charsets.US_ASCII))
        exe.write(le32(1 + className.size + icon.size))
        exe.write(className.size)
        exe.write(className)
        exe.write(icon)
        exe.write(ByteArray(16))
        File(gameDir, "LANLAVIA_ROMANZE.exe").writeBytes(exe.toByteArray())
    }

    /** A 1PC stream of one block whose only pair, a byte that [plain] never uses, stands for "ab". */
    fun onePc(plain: ByteArray): ByteArray {
        val code = (255 downTo 0).first { b -> plain.none { (it.toInt() and 0xFF) == b } }
        val packed = String(plain, Charsets.ISO_8859_1).replace("ab", code.toChar().toString()).toByteArray(Charsets.ISO_8859_1)
        val out = ByteArrayOutputStream()
        out.write(le32(0xFF435031.toInt()))
        out.write(le32(0))
        out.write(le32(plain.size))
        var c = 0
        // Skips (n > 127) and identity entries up to [target], where one entry follows.
        fun reach(target: Int) {
            while (c != target) {
                val step = minOf(128, target - c)
                out.write(127 + step)
                c += step
                if (c == target) return
                out.write(c++)
            }
            out.write(0)
        }
        reach(code)
        out.write('a'.code); out.write('b'.code)
        if (++c < 256) reach(256)
        out.write(le32(packed.size))
        out.write(packed)
        return out.toByteArray()
    }

    /** Writes a pack with the layout that QliePackReader reads. */
    fun writePack(file: File, files: List<PackFile>, version: Int = 3, tamperSignature: Boolean = false) {
        val keyData = ByteArray(0x400) { (it * 31 + version).toByte() }
        val packKey = if (version >= 3) QlieHash.hashMmx(keyData, 0, 0x100) and 0x0FFFFFFF else 0
        val out = ByteArrayOutputStream()
        val index = ByteArrayOutputStream()
        for (f in files) {
            val nameBytes = sjis(f.path)
            val plain = if (f.compressed) onePc(f.data) else f.data
            val stored = when (f.mode) {
                0 -> plain
                1 -> QlieBufferCipher.encryptCopy(plain, keySeed = packKey)
                else -> encryptMode4(plain, nameBytes, packKey)
            }
            index.write(le16(nameBytes.size))
            val effectiveKey = if (version >= 3) packKey else 0xC4
            val k = (nameBytes.size + (effectiveKey xor 0x3E)) and 0xFF
            index.write(ByteArray(nameBytes.size) { i -> (nameBytes[i].toInt() xor ((((i + 1) xor k) + i + 1) and 0xFF)).toByte() })
            index.write(le32(out.size()))
            index.write(le32(0))
            index.write(le32(stored.size))
            index.write(le32(f.data.size))
            index.write(le32(if (f.compressed) 1 else 0))
            index.write(le32(f.mode))
            index.write(le32(QlieHash.hashMmx(plain)))
            out.write(stored)
        }
        val indexOffset = out.size()
        out.write(index.toByteArray())
        if (version >= 3) {
            val signature = QlieBufferCipher.encryptCopy(sjis(QlieCipher.EXPECTED_HEADER_SIGNATURE), keySeed = packKey)
            if (tamperSignature) signature[3] = (signature[3] + 1).toByte()
            out.write(signature)
            out.write(le32(0x400))
            out.write(keyData)
        }
        out.write("FilePackVer$version.${if (version == 3) 1 else 0}".toByteArray(Charsets.US_ASCII).copyOf(16))
        out.write(le32(files.size))
        out.write(le32(indexOffset))
        out.write(le32(0))
        file.parentFile.mkdirs()
        file.writeBytes(out.toByteArray())
    }

    /** Mode 4's keystream follows the plaintext, so each block is found by deciphering the blocks before it. */
    private fun encryptMode4(plain: ByteArray, nameBytes: ByteArray, packKey: Int): ByteArray {
        val cipher = plain.copyOf()
        for (block in 0 until plain.size / 8) {
            val probe = cipher.copyOf()
            for (i in block * 8 until block * 8 + 8) probe[i] = 0
            val stream = QlieCipher.decryptEntryMode4(probe, nameBytes, packKey, fkey, icon)
            for (i in block * 8 until block * 8 + 8) cipher[i] = (plain[i].toInt() xor stream[i].toInt()).toByte()
        }
        return cipher
    }

    fun le16(v: Int) = byteArrayOf(v.toByte(), (v ushr 8).toByte())
    fun le32(v: Int) = byteArrayOf(v.toByte(), (v ushr 8).toByte(), (v ushr 16).toByte(), (v ushr 24).toByte())
}
