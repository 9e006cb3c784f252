/*
 * Checks the photo rules enforced by StaffApi.preview: only a real JPEG or PNG, at most 25
 * megapixels, and at most 5 MB. A broken rule throws with a fixed message.
 */
package com.tcc.staff

import android.net.Uri
import com.tcc.staff.data.StaffApi
import java.awt.image.BufferedImage
import java.io.File
import java.io.IOException
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PhotoChecksTest {
    /**
     * A one-bit image keeps even a 6000 × 5000 file small on disk, so only its pixel count is
     * tested.
     */
    private fun blank(width: Int, height: Int): Uri {
        val file = File.createTempFile("site", ".png").apply { deleteOnExit() }
        ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY), "png", file)
        return Uri.fromFile(file)
    }

    @Test
    fun photosMustBeJpegOrPngUpTo5MbAnd25Megapixels() {
        assertEquals(40, StaffApi.preview(photo("jpg")).width)
        // 5000 × 5000 is exactly 25,000,000 pixels, which is on the limit and accepted. The 6000 ×
        // 5000 image below is 30,000,000 pixels and is refused.
        assertEquals(312, StaffApi.preview(blank(5000, 5000)).width)
        assertEquals("Select an actual JPEG or PNG photo",
            assertThrows(IllegalArgumentException::class.java) { StaffApi.preview(photo("gif")) }.message)
        assertEquals("Maximum photo resolution is 25 megapixels",
            assertThrows(IllegalArgumentException::class.java) { StaffApi.preview(blank(6000, 5000)) }.message)
        // The file is one byte over 5 × 1024 × 1024 and holds no image at all. The expected error
        // is still the size message, an IOException, so size is checked before content.
        val large = File.createTempFile("site", ".jpg").apply { deleteOnExit(); writeBytes(ByteArray(5 * 1024 * 1024 + 1)) }
        assertEquals("Each photo must be 5 MB or smaller",
            assertThrows(IOException::class.java) { StaffApi.preview(Uri.fromFile(large)) }.message)
    }
}
