/*
 * Checks the image decoders on data built in memory by TestGame. Covered are the ARGB format with
 * its separate alpha plane and its header limits, LibGDX pixmap decoding, DPNG layers inside ABMP
 * containers, and nested ABMP containers. The abmotion timeline stored in a container is checked
 * as well. Colours that pass through lossy JPEG are compared through near with a tolerance, while
 * data that stays PNG is compared exactly.
 */
package lanlavia.image

import com.badlogic.gdx.utils.GdxNativesLoader
import java.awt.image.BufferedImage
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import lanlavia.TestGame
import org.junit.jupiter.api.Test

class ImageDecoderTest {
    /**
     * Allows a difference of 6 either way; for example, an expected 0x80 (128) accepts 122 to 134.
     */
    private fun near(expected: Int, actual: Int) = assertTrue(kotlin.math.abs(expected - actual) <= 6, "$expected vs $actual")

    @Test
    fun `ARGB data decodes to colour with the alpha plane`() {
        // A 4x3 image of colour 0x2040C0 with alpha 0x80; in the returned ARGB int the top byte is
        // alpha, then red, and the low byte is blue.
        val img = ArgbDecoder.decode(TestGame.argb(4, 3, 0x2040C0, 0x80))
        assertEquals(4 to 3, img.width to img.height)
        val pixel = img.getRGB(1, 1)
        near(0x80, pixel ushr 24)
        near(0x20, (pixel shr 16) and 0xFF)
        near(0xC0, pixel and 0xFF)
        // Forty zero bytes lack the ARGB signature, so they are not taken as ARGB data.
        assertFalse(ArgbDecoder.isArgbData(ByteArray(40)))
        // Two sizes whose sum passes Int.MAX_VALUE are refused, not wrapped round.
        val huge = TestGame.argb(4, 3, 0x2040C0, 0x80).also { TestGame.le32(0x7FFFFFF0).copyInto(it, 17); TestGame.le32(0x7FFFFFF0).copyInto(it, 21) }
        assertFailsWith<IllegalArgumentException> { ArgbDecoder.parseHeader(huge) }
    }

    @Test
    fun `LibGDX decodes a grey alpha mask, and a DPNG layer keeps its colours`() {
        // Pixmap decoding uses LibGDX native code, which must be loaded before any Pixmap is made.
        GdxNativesLoader.load()
        val jpeg = TestGame.encode(TestGame.image(4, 3, BufferedImage.TYPE_INT_RGB) { _, _ -> 0x2040C0 }, "jpg")
        // An 8-bit grey PNG whose every sample is 0x80 serves as the alpha mask.
        val grey = BufferedImage(4, 3, BufferedImage.TYPE_BYTE_GRAY).apply { raster.dataBuffer.let { for (i in 0 until it.size) it.setElem(i, 0x80) } }
        val mask = TestGame.encode(grey, "png")
        // The header is the signature, four zero bytes, then the JPEG's size and the mask's size,
        // each little-endian, followed by both parts.
        val argb = "ARGBSaveData1".toByteArray() + ByteArray(4) + TestGame.le32(jpeg.size) + TestGame.le32(mask.size) + jpeg + mask
        val pixmap = ArgbDecoder.decodePixmap(argb)
        // Pixmap pixels come back with alpha in the low byte and red in the top byte, unlike the
        // ARGB order of BufferedImage.
        near(0x80, pixmap.getPixel(1, 1) and 0xFF)
        near(0x20, pixmap.getPixel(1, 1) ushr 24)
        pixmap.dispose()

        val png = TestGame.encode(TestGame.image(2, 2) { _, _ -> 0x80336699.toInt() }, "png")
        // The DPNG header as built here is the tag, 8 zero bytes, width 2 and height 2, 16 zero
        // bytes, the PNG's length and 8 more zero bytes, followed by the PNG.
        val dpng = "DPNG".toByteArray() + ByteArray(8) + TestGame.le32(2) + TestGame.le32(2) + ByteArray(16) + TestGame.le32(png.size) + ByteArray(8) + png
        val layer = AbmpDecoder.parse(TestGame.abmp(ByteArray(0), listOf("strip" to dpng))).images.single()
        // The translucent colour comes back exactly, alpha included, because PNG is lossless.
        assertEquals(0x80336699.toInt(), layer.decodeBufferedImage()!!.getRGB(1, 0))
    }

    @Test
    fun `ABMP layers, a nested ABMP and the abmotion timeline decode`() {
        val png = TestGame.encode(TestGame.image(2, 2) { _, _ -> 0xFF00FF00.toInt() }, "png")
        val inner = TestGame.abmp(ByteArray(0), listOf("eye" to TestGame.argb(3, 3, 0xFF0000, 0xFF)))
        val motion = TestGame.abdata("NoName", 640, 480, listOf(
            "body" to listOf(TestGame.keyframe(0, 0, 0), TestGame.keyframe(1000, 0, 100)),
        ))
        // The container holds the motion data wrapped by onePc and three layers: a plain PNG, a
        // nested ABMP and an empty one.
        val data = TestGame.abmp(TestGame.onePc(motion), listOf("base" to png, "face" to inner, "empty" to ByteArray(0)))

        assertTrue(AbmpDecoder.isAbmpData(data))
        val container = AbmpDecoder.parse(data)
        assertEquals(listOf("base", "face", "empty"), container.images.map { it.name })
        // The nested container layer is hinted with the extension .b.
        assertEquals(".b", container.images[1].extensionHint)
        val flat = container.allFlattenedImages()
        // Flattening drops the empty layer and names the nested layer's image by parent and child
        // joined with an underscore.
        assertEquals(listOf("base", "face_eye"), flat.map { it.name })
        assertEquals(2, flat[0].decodeBufferedImage()!!.width)
        near(0xFF, (container.images[1].decodeBufferedImage()!!.getRGB(1, 1) shr 16) and 0xFF)

        val doc = assertNotNull(AbmotionParser.parseAbdata(container.decompressedAbdataBytes))
        // The duration is the last keyframe's time, 1000 ms.
        assertEquals(640 to 1000, doc.width to doc.durationMs)
        val track = assertNotNull(doc.defaultTrack())
        // At 500 ms, halfway between the keyframes at 0 and 1000 ms, x is expected to be 50,
        // halfway between their values.
        val mid = AbmotionParser.evaluateTrack(track, 500f).single()
        assertEquals("body" to 50f, mid.layerName to mid.x)
        // Past the end of the track, no layer is returned.
        assertEquals(emptyList(), AbmotionParser.evaluateTrack(track, 1500f))
        // Twenty zero bytes do not parse as abmotion data and give null, not an exception.
        assertNull(AbmotionParser.parseAbdata(ByteArray(20)))
    }
}
