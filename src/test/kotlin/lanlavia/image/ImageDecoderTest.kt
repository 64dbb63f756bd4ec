package lanlavia.image

import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import lanlavia.TestGame
import org.junit.jupiter.api.Test

class ImageDecoderTest {
    private fun near(expected: Int, actual: Int) = assertTrue(kotlin.math.abs(expected - actual) <= 6, "$expected vs $actual")

    @Test
    fun `ARGB data decodes to colour with the alpha plane`() {
        val img = ArgbDecoder.decode(TestGame.argb(4, 3, 0x2040C0, 0x80))
        assertEquals(4 to 3, img.width to img.height)
        val pixel = img.getRGB(1, 1)
        near(0x80, pixel ushr 24)
        near(0x20, (pixel shr 16) and 0xFF)
        near(0xC0, pixel and 0xFF)
        assertFalse(ArgbDecoder.isArgbData(ByteArray(40)))
    }

    @Test
    fun `ABMP layers, a nested ABMP and the abmotion timeline decode`() {
        val png = TestGame.encode(TestGame.image(2, 2) { _, _ -> 0xFF00FF00.toInt() }, "png")
        val inner = TestGame.abmp(ByteArray(0), listOf("eye" to TestGame.argb(3, 3, 0xFF0000, 0xFF)))
        val motion = TestGame.abdata("NoName", 640, 480, listOf(
            "body" to listOf(TestGame.keyframe(0, 0, 0), TestGame.keyframe(1000, 0, 100)),
        ))
        val data = TestGame.abmp(TestGame.onePc(motion), listOf("base" to png, "face" to inner, "empty" to ByteArray(0)))

        assertTrue(AbmpDecoder.isAbmpData(data))
        val container = AbmpDecoder.parse(data)
        assertEquals(listOf("base", "face", "empty"), container.images.map { it.name })
        assertEquals(".b", container.images[1].extensionHint)
        val flat = container.allFlattenedImages()
        assertEquals(listOf("base", "face_eye"), flat.map { it.name })
        assertEquals(2, flat[0].decodeBufferedImage()!!.width)
        near(0xFF, (container.images[1].decodeBufferedImage()!!.getRGB(1, 1) shr 16) and 0xFF)

        val doc = assertNotNull(AbmotionParser.parseAbdata(container.decompressedAbdataBytes))
        assertEquals(640 to 1000, doc.width to doc.durationMs)
        val track = assertNotNull(doc.defaultTrack())
        val mid = AbmotionParser.evaluateTrack(track, 500f).single()
        assertEquals("body" to 50f, mid.layerName to mid.x)
        assertEquals(emptyList(), AbmotionParser.evaluateTrack(track, 1500f))
        assertNull(AbmotionParser.parseAbdata(ByteArray(20)))
    }
}
