/*
 * Holds the report being edited and runs its server calls. Each action posts a busy ReportState,
 * runs the StaffApi call on ApiTasks.executor, then posts the outcome through ApiTasks.main, so
 * state only changes on the main thread. load restores a draft into model. save sends the body,
 * uploads queued photos and can also submit. removePhoto deletes one uploaded image. save and
 * removePhoto return early while the current state is busy, but load has no such guard.
 */
package com.tcc.staff.data

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.tcc.staff.main.model.DailyReportModel
import org.json.JSONObject

class ReportViewModel : ViewModel() {
    val model = DailyReportModel()
    val state = MutableLiveData(ReportState())
    var currentStep = 0
    /**
     * Becomes true only after load restores a DRAFT report, and nothing here resets it.
     */
    var initialized = false

    fun load(id: Long) {
        state.value = ReportState(true, "Loading draft…")
        ApiTasks.executor.execute {
            val result = runCatching { StaffApi.detail(id) }
            ApiTasks.main.post {
                if (result.isSuccess) {
                    val report = result.getOrThrow()
                    // Only DRAFT reports are restored; any other status becomes an error state and
                    // leaves model untouched.
                    if (report.text("status") != "DRAFT") state.value = ReportState(error = IllegalStateException("Submitted reports cannot be edited"))
                    else { ReportCodec.restore(report, model); initialized = true; state.value = ReportState(message = "Draft loaded") }
                } else state.value = ReportState(error = result.exceptionOrNull())
            }
        }
    }

    fun save(submit: Boolean = false) {
        if (state.value?.busy == true) return
        // Building the body can throw, and that error is posted before any busy state or network
        // work starts.
        val body = try { ReportCodec.body(model) } catch (error: Exception) { state.value = ReportState(error = error); return }
        state.value = ReportState(true, if (submit) "Saving photos and submitting…" else "Saving draft…")
        // The queued photos are copied so that removing each uploaded uri from siteImages inside
        // the loop does not disturb the iteration.
        val pending = model.siteImages.toList()
        ApiTasks.executor.execute {
            // Save the report, upload each pending photo, then optionally submit
            val outcome = runCatching {
                var result: JSONObject = StaffApi.save(model.reportId, body)
                // The id from the response replaces a possibly null reportId, and the uploads, the
                // submit and later saves all use it.
                model.reportId = result.getLong("id")
                model.uploadedImages.clear(); model.uploadedImages.addAll(result.getJSONArray("images").objects())
                pending.forEach { uri ->
                    result = StaffApi.upload(model.reportId!!, uri); model.siteImages.remove(uri)
                    model.uploadedImages.clear(); model.uploadedImages.addAll(result.getJSONArray("images").objects())
                }
                if (submit) result = StaffApi.submit(model.reportId!!)
                // The last response is returned: the submit result if submitting, otherwise the
                // final upload or save result.
                result
            }
            ApiTasks.main.post {
                if (outcome.isSuccess) {
                    // submittedId comes from the submit response; a draft save leaves it null.
                    val submitted = if (submit) outcome.getOrThrow().getLong("id") else null
                    state.value = ReportState(message = if (submit) "Report submitted" else "Draft saved", submittedId = submitted)
                } else state.value = ReportState(error = outcome.exceptionOrNull())
            }
        }
    }

    fun removePhoto(imageId: Long) {
        if (state.value?.busy == true) return
        // Without a saved report id, nothing is sent and no state is posted.
        val reportId = model.reportId ?: return
        state.value = ReportState(true, "Removing photo…")
        ApiTasks.executor.execute {
            val result = runCatching { StaffApi.removeImage(reportId, imageId) }
            ApiTasks.main.post {
                // The image is dropped from the local list only after the server call succeeds.
                if (result.isSuccess) { model.uploadedImages.removeAll { image -> image.optLong("id") == imageId }; state.value = ReportState(message = "Photo removed") }
                else state.value = ReportState(error = result.exceptionOrNull())
            }
        }
    }
}
