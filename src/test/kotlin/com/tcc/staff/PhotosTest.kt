/*
 * Drives the wizard's photo step for a saved draft that already has one uploaded photo. photoStep
 * opens the draft from its details and clicks Next through the first three steps. addPhoto taps
 * the add tile, chooses camera or gallery in the dialog and answers the activity that opens. The
 * tests follow the count label and the server's image list through adding, saving and removing
 * photos. They also check that a non-photo is refused and that the step stops at ten photos.
 */
package com.tcc.staff

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.tcc.staff.data.StaffApi
import com.tcc.staff.main.fragment.Step1LabourFragment
import com.tcc.staff.main.fragment.Step2WorkProgressFragment
import com.tcc.staff.main.fragment.Step3MaterialFragment
import com.tcc.staff.main.fragment.Step4ImagesFragment
import com.tcc.staff.ui.main.DashboardActivity
import com.tcc.staff.ui.main.fragment.DailyReportFragment
import java.io.File
import javax.imageio.ImageIO
import java.awt.image.BufferedImage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.runUntil

@RunWith(RobolectricTestRunner::class)
class PhotosTest {
    private lateinit var activity: DashboardActivity
    private lateinit var wizard: DailyReportFragment
    /**
     * count and tiles are getters, so each read looks up the photo step's current views again.
     */
    private val count get() = wizard.step<Step4ImagesFragment>().findViewById<TextView>(R.id.tvImageCount).text.toString()
    private val tiles get() = wizard.step<Step4ImagesFragment>().findViewById<LinearLayout>(R.id.imagesContainer)

    /** The photo step of a saved draft that has one uploaded photo, reached with Next from its details. */
    private fun photoStep() {
        val (dashboard, content) = openDraftDetails()
        activity = dashboard
        content.withText("Continue draft")!!.click()
        wizard = activity.await()
        wizard.step<Step1LabourFragment>().findViewById<View>(R.id.btnNext).click()
        wizard.step<Step2WorkProgressFragment>().findViewById<View>(R.id.btnNext).click()
        wizard.step<Step3MaterialFragment>().findViewById<View>(R.id.btnNext).click()
        // "1 / 10" is the draft's one uploaded photo, shown once the step has loaded it.
        runUntil { count == "1 / 10" }
    }

    /** Taps the add tile, picks [choice] in its dialog and answers the app that opens with [answer]. */
    private fun addPhoto(choice: Int, answer: (Intent) -> Intent?) {
        // The add tile is the container's last child, after all photo tiles.
        tiles.getChildAt(tiles.childCount - 1).click()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Item 0 is the camera choice and item 1 the gallery, as the tests below use them.
        dialog.listView.performItemClick(null, choice, 0)
        // This lets queued main-thread work run so the activity start is recorded before it is
        // read.
        runUntil { true }
        val started = shadowOf(activity).nextStartedActivityForResult
        // The answer goes back as RESULT_OK for the intent that was started. A null data intent
        // means the app reads the photo from the output uri it passed.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, answer(started.intent))
        runUntil { true }
    }

    private fun picked(uri: Uri) = addPhoto(1) { Intent().setData(uri) }

    @Test
    fun takeAndPickPhotosThenUploadAndRemoveThem() {
        photoStep()
        // Granting the camera permission first means the camera choice opens the camera directly
        // rather than asking for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        addPhoto(0) { camera ->
            val output = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            assertEquals("com.tcc.staff.fileprovider", output.authority)
            // The camera writes its JPEG into the file behind the FileProvider uri.
            ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", File(RuntimeEnvironment.getApplication().filesDir, output.path!!))
            null
        }
        picked(photo())
        // 3 counts the uploaded photo plus the camera photo and the gallery photo.
        runUntil { count == "3 / 10" }
        tiles.getChildAt(1).findViewById<View>(R.id.ivRemove).click()
        runUntil { count == "2 / 10" }

        wizard.requireView().findViewById<View>(R.id.btnSaveReportDraft).click()
        // Saving uploads the local photos. The wait ends when the wizard is idle and no local site
        // images remain, so both photos have reached the server.
        runUntil { !wizard.isBusy() && wizard.model.siteImages.isEmpty() }
        val id = wizard.model.reportId!!
        // Two images on the server: the first uploaded photo and the one new photo left after the
        // removal.
        assertEquals(2, StaffApi.detail(id).getJSONArray("images").length())
        // Removing an already uploaded photo's tile deletes it on the server as well, so both the
        // label and the image list drop to 1.
        tiles.getChildAt(0).findViewById<View>(R.id.ivRemove).click()
        runUntil { !wizard.isBusy() && count == "1 / 10" }
        assertEquals(1, StaffApi.detail(id).getJSONArray("images").length())
    }

    @Test
    fun refusesOtherFilesAndStopsAtTenPhotos() {
        photoStep()
        // A text file is refused with the same message as a wrong image format.
        val text = File.createTempFile("notes", ".txt").apply { deleteOnExit(); writeText("not a photo") }
        picked(Uri.fromFile(text))
        assertEquals("Select an actual JPEG or PNG photo", errorDialog())
        tiles.getChildAt(1).findViewById<View>(R.id.ivRemove).click()
        repeat(9) { picked(photo()) }
        runUntil { count == "10 / 10" }
        // At ten photos the add tile is gone, so the container holds exactly the ten photo tiles.
        assertEquals(10, tiles.childCount)
    }
}
