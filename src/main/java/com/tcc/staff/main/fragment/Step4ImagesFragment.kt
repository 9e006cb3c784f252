/*
 * One step of the daily report flow, hosted by DailyReportFragment, that binds the
 * completed-work-units and remarks fields to the host's shared DailyReportModel and manages its
 * site photos. Photos live in two lists that share one limit: uploadedImages holds JSON objects
 * whose thumbnails come from StaffApi.image, and siteImages holds local Uris previewed through
 * StaffApi.preview. The camera and the document picker both append to siteImages and then call
 * renderImages. renderImages rebuilds the whole thumbnail strip on each call, and it also runs
 * whenever the parent's ReportViewModel state stops being busy.
 */
package com.tcc.staff.main.fragment

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.tcc.staff.R
import com.tcc.staff.data.ReportViewModel
import com.tcc.staff.data.StaffApi
import com.tcc.staff.data.apiCall
import com.tcc.staff.data.showError
import com.tcc.staff.data.text
import com.tcc.staff.main.model.DailyReportModel
import com.tcc.staff.ui.main.fragment.DailyReportFragment

import java.io.File

import org.json.JSONObject

class Step4ImagesFragment : Fragment(R.layout.fragment_step4_images) {
    /**
     * The limit covers uploadedImages and siteImages together, and it is checked in three places:
     * before the camera launches, when a picked document returns, and when deciding whether to
     * draw the add-more tile.
     */
    companion object { private const val MAX_IMAGES = 10 }
    private lateinit var imagesContainer: LinearLayout
    private lateinit var tvImageCount: TextView
    /**
     * Holds the FileProvider Uri given to the camera until its result arrives, and is written to
     * the saved state so a recreated fragment can still accept that result.
     */
    private var pendingCameraUri: Uri? = null

    private fun host() = parentFragment as? DailyReportFragment

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A saved value wins; without one, the current field is kept.
        pendingCameraUri = savedInstanceState?.getString("cameraUri")?.toUri() ?: pendingCameraUri
        // Without a DailyReportFragment parent this returns before the lateinit views are set, and
        // renderImages also returns early on a null host, so they are never read unset.
        val model = host()?.model ?: return
        imagesContainer = view.findViewById(R.id.imagesContainer)
        tvImageCount = view.findViewById(R.id.tvImageCount)
        val etCompletedUnits = view.findViewById<TextInputEditText>(R.id.etCompletedWorkUnits)
        val etRemarks = view.findViewById<TextInputEditText>(R.id.etRemarks)
        // The fields are filled in before the listeners are attached, so this prefill does not
        // write back into the model.
        etCompletedUnits.setText(model.completedWorkUnits)
        etRemarks.setText(model.remarks)
        etCompletedUnits.doAfterTextChanged { model.completedWorkUnits = it?.toString().orEmpty() }
        etRemarks.doAfterTextChanged { model.remarks = it?.toString().orEmpty() }
        val state = ViewModelProvider(requireParentFragment())[ReportViewModel::class.java].state
        // Runs on each delivery where busy is false, including the first one if the state is
        // already idle.
        state.observe(viewLifecycleOwner) { if (!it.busy) renderImages() }
        // saveData stores trimmed text before navigating, whereas the change listeners store the
        // raw text.
        view.findViewById<View>(R.id.btnBack).setOnClickListener { saveData(model, etCompletedUnits, etRemarks); host()?.goToPreviousStep() }
        view.findViewById<View>(R.id.btnSubmit).setOnClickListener { saveData(model, etCompletedUnits, etRemarks); host()?.submitReport() }
    }

    private fun saveData(model: DailyReportModel, etCompletedUnits: TextInputEditText, etRemarks: TextInputEditText) { model.completedWorkUnits = etCompletedUnits.text?.toString()?.trim().orEmpty(); model.remarks = etRemarks.text?.toString()?.trim().orEmpty() }
    /**
     * The photo is added only when the capture succeeded, and the pending Uri is cleared either
     * way. The limit was already checked in requestCamera.
     */
    private val takePictureLauncher = registerForActivityResult(ActivityResultContracts.TakePicture()) { success -> if (success && pendingCameraUri != null) { host()?.model?.siteImages?.add(pendingCameraUri!!); renderImages() }; pendingCameraUri = null }
    /**
     * Failures to take a persistable grant are swallowed by runCatching. A pick that would exceed
     * the limit is dropped without a message.
     */
    private val galleryLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> if (uri == null) return@registerForActivityResult; runCatching { requireContext().contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }; val model = host()?.model ?: return@registerForActivityResult; if (model.siteImages.size + model.uploadedImages.size >= MAX_IMAGES) return@registerForActivityResult; model.siteImages.add(uri); renderImages() }
    private val cameraPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted -> if (granted) launchCamera() else Toast.makeText(requireContext(), "Camera permission is required to capture site photos", Toast.LENGTH_SHORT).show() }

    private fun requestCamera() {
        val model = host()?.model ?: return
        if (model.siteImages.size + model.uploadedImages.size >= MAX_IMAGES) { Toast.makeText(requireContext(), "Maximum $MAX_IMAGES photos allowed", Toast.LENGTH_SHORT).show(); return }
        // With CAMERA already granted the camera opens at once; otherwise the permission result
        // decides between launching and a toast.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) launchCamera() else cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
    }
    /**
     * Each capture gets a timestamped file under filesDir/images, and the authority must match a
     * FileProvider declared as packageName.fileprovider.
     */
    private fun launchCamera() { val imagesDir = File(requireContext().filesDir, "images").apply { mkdirs() }; val photoFile = File(imagesDir, "site_${System.currentTimeMillis()}.jpg"); val uri = FileProvider.getUriForFile(requireContext(), "${requireContext().packageName}.fileprovider", photoFile); pendingCameraUri = uri; takePictureLauncher.launch(uri) }
    private fun renderImages() {
        val model = host()?.model ?: return
        imagesContainer.removeAllViews(); val inflater = LayoutInflater.from(requireContext())
        // For example, 3 uploaded and 2 local photos show "5 / 10".
        tvImageCount.text = "${model.siteImages.size + model.uploadedImages.size} / $MAX_IMAGES"
        model.uploadedImages.forEach { photo ->
            val view = inflater.inflate(R.layout.item_image_thumbnail, imagesContainer, false)
            val ivThumb = view.findViewById<ImageView>(R.id.ivThumbnail)
            ivThumb.contentDescription = photo.text("filename")
            fetchThumbnail(photo, ivThumb)
            // Removal is delegated to the host by the server id, and this row is not redrawn here.
            view.findViewById<View>(R.id.ivRemove).setOnClickListener { host()?.removePhoto(photo.getLong("id")) }
            imagesContainer.addView(view)
        }
        model.siteImages.forEachIndexed { index, uri ->
            val view = inflater.inflate(R.layout.item_image_thumbnail, imagesContainer, false)
            val ivThumb = view.findViewById<ImageView>(R.id.ivThumbnail)
            val ivRemove = view.findViewById<ImageView>(R.id.ivRemove)
            // A preview is requested again on every render. On failure a placeholder is shown and
            // the error is reported.
            apiCall({ StaffApi.preview(uri) }, { ivThumb.setImageResource(android.R.drawable.ic_menu_report_image); showError(it) }) { ivThumb.setImageBitmap(it) }
            // The index comes from this render pass; redrawing right after removeAt rebuilds every
            // row with fresh indices.
            ivRemove.setOnClickListener { model.siteImages.removeAt(index); renderImages() }; imagesContainer.addView(view)
        }
        // At 10 photos no add-more tile is drawn, so neither source can be opened.
        if (model.siteImages.size + model.uploadedImages.size < MAX_IMAGES) {
            val addMoreView = inflater.inflate(R.layout.item_add_more, imagesContainer, false)
            // Item 0 goes through the permission and limit checks, and any other item opens the
            // picker restricted to JPEG and PNG.
            addMoreView.setOnClickListener { MaterialAlertDialogBuilder(requireContext()).setTitle("Add Site Photo").setItems(arrayOf("Take photo", "Choose JPEG / PNG")) { _, which -> if (which == 0) requestCamera() else galleryLauncher.launch(arrayOf("image/jpeg", "image/png")) }.show() }
            imagesContainer.addView(addMoreView)
        }
    }
    // On failure, show a placeholder and retry the download when it is tapped
    private fun fetchThumbnail(photo: JSONObject, image: ImageView) {
        apiCall({ StaffApi.image(photo.text("url")) }, { image.setImageResource(android.R.drawable.ic_menu_report_image); image.setOnClickListener { fetchThumbnail(photo, image) } }) { image.setImageBitmap(it) }
    }
    /**
     * A null string is stored when no capture is pending, which restores as null.
     */
    override fun onSaveInstanceState(outState: Bundle) { outState.putString("cameraUri", pendingCameraUri?.toString()); super.onSaveInstanceState(outState) }
}
