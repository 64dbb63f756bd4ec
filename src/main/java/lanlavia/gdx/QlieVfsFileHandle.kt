/*
 * Wraps one QlieVirtualFileSystem entry as a libGDX internal FileHandle. Its bytes are read from
 * the file system once, on first use by read, readBytes or length, then kept in memory; exists
 * asks the file system on every call, and path and name treat backslashes as separators.
 */
package lanlavia.gdx

import com.badlogic.gdx.Files
import com.badlogic.gdx.files.FileHandle
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.Locale
import lanlavia.pack.QlieVirtualFileSystem

/**
 * libGDX FileHandle that routes reads to [QlieVirtualFileSystem].
 */
class QlieVfsFileHandle(
    private val vfs: QlieVirtualFileSystem,
    val vfsPath: String,
) : FileHandle(vfsPath.replace('\\', '/'), Files.FileType.Internal) {

    /**
     * In PUBLICATION mode, threads that race here may each call readBytes, but only one result is
     * kept.
     */
    private val cachedBytes: ByteArray by lazy(LazyThreadSafetyMode.PUBLICATION) {
        vfs.readBytes(vfsPath)
    }

    override fun read(): InputStream = ByteArrayInputStream(cachedBytes)

    override fun read(bufferSize: Int): BufferedInputStream = BufferedInputStream(read(), bufferSize)

    /**
     * The copy stops callers from changing the shared cached array.
     */
    override fun readBytes(): ByteArray = cachedBytes.copyOf()

    override fun length(): Long = cachedBytes.size.toLong()

    override fun exists(): Boolean = vfs.exists(vfsPath)

    override fun name(): String = vfsPath.substringAfterLast('\\').substringAfterLast('/')

    override fun extension(): String = name().substringAfterLast('.', "").lowercase(Locale.ROOT)

    override fun nameWithoutExtension(): String = name().substringBeforeLast('.')

    override fun path(): String = vfsPath.replace('\\', '/')

    override fun toString(): String = "qlie://$vfsPath"
}
