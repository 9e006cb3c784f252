/*
 * Binds an editable list of contractor labour records where at most one row is expanded at a time,
 * and writes every edit straight back into the shared ContractorLabour objects. Each bind first
 * detaches the text watchers that the previous bind stored in each field's tag, then fills the
 * fields from the item, and only then attaches new watchers, so filling a field never writes it
 * back. Which row is expanded is tracked by object identity in expandedItem, and setExpanded
 * rebinds both the old and the new row. Work entries are rebuilt on every bind: the first entry is
 * editable through a text field and a slider kept in step, and later entries are shown as
 * read-only lines.
 */
package com.tcc.staff.main.fragment

import android.graphics.Color
import android.graphics.Rect
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.RecyclerView
import com.tcc.staff.R
import com.tcc.staff.main.model.ContractorLabour
import com.tcc.staff.main.model.WorkDone
import java.math.BigDecimal

class ContractorLabourAdapter(private val items: MutableList<ContractorLabour>) : RecyclerView.Adapter<ContractorLabourAdapter.RowHolder>() {
    /**
     * The first item starts expanded, and null means every row is collapsed. Rows are compared
     * with ===, so two records with equal contents are still told apart.
     */
    private var expandedItem: ContractorLabour? = items.firstOrNull()
    /**
     * Turning off saved-state restore from the parent keeps recycled rows from getting field text
     * from another row, so field contents come only from binding.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_contractor_row, parent, false).apply { setSaveFromParentEnabled(false) })

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val item = items[position]
        holder.tvIndex.text = "Contractor ${position + 1}"
        holder.number.text = (position + 1).toString()
        val expanded = expandedItem === item
        holder.fields.isVisible = expanded
        holder.expand.rotation = if (expanded) 90f else 0f
        ViewCompat.setStateDescription(holder.header, if (expanded) "Expanded" else "Collapsed")
        holder.header.setOnClickListener {
            ViewCompat.getWindowInsetsController(holder.header)?.hide(WindowInsetsCompat.Type.ime())
            // Tapping the expanded row passes null and collapses it. Tapping any other row passes
            // that row's item, which collapses the one open before.
            setExpanded(item.takeUnless { expandedItem === it })
        }
        // The old watchers' closures still hold the previously bound item, so without this step
        // the setText calls below would overwrite that item's fields with this one's text.
        listOf(holder.etName, holder.etTotal, holder.etSkilled, holder.etUnskilled, holder.etSummary).forEach { field -> (field.tag as? TextWatcher)?.let(field::removeTextChangedListener); field.setTag(null) }
        holder.etName.setText(item.contractorName)
        holder.etSkilled.setText(item.skilledLabour)
        holder.etUnskilled.setText(item.unskilledLabour)
        holder.etSummary.setText(item.workCompleted)
        // etTotal gets no watcher, so writing the computed total into it never flows back into the
        // model.
        updateTotal(item, holder)
        holder.etName.watch { item.contractorName = it; updatePreview(holder, item) }
        holder.etSkilled.watch { item.skilledLabour = it; updateTotal(item, holder) }
        holder.etUnskilled.watch { item.unskilledLabour = it; updateTotal(item, holder) }
        holder.etSummary.watch { item.workCompleted = it }

        // Rebuild the work rows from this item's entries only; recycled views may hold rows of another item.
        holder.workContainer.removeAllViews()
        // This guarantees one editable entry, and it adds an empty WorkDone to the model as a side
        // effect.
        if (item.workEntries.isEmpty()) item.workEntries.add(WorkDone())
        addWorkRow(holder, item.workEntries.first())
        if (item.workEntries.size > 1) {
            holder.workContainer.addView(TextView(holder.itemView.context).apply {
                text = "Earlier saved work entries"
                textSize = 13f
                setPadding(0, 24, 0, 8)
                setTextColor(Color.parseColor("#687B91"))
            })
            item.workEntries.drop(1).forEach { existing -> holder.workContainer.addView(TextView(holder.itemView.context).apply { text = "${existing.description} · ${existing.percentage}%"; textSize = 13f; setPadding(0, 8, 0, 8); setTextColor(Color.parseColor("#152C48")) }) }
        }
        holder.etName.next { holder.etUnskilled }
        holder.etUnskilled.next { holder.etSkilled }
        holder.etSkilled.next { holder.etSummary }
        // The Next key moves from name to unskilled, then skilled, then summary, then the work
        // description. Child 0 is always the editable work row because it is added first.
        holder.etSummary.next { holder.workContainer.getChildAt(0)?.findViewById(R.id.etWorkDescription) }
        holder.btnRemove.contentDescription = "Remove contractor ${position + 1}"
        holder.btnRemove.setOnClickListener {
            // The position is read at click time because earlier removals can make the bound
            // position stale. NO_POSITION means the row is already leaving.
            val pos = holder.bindingAdapterPosition
            if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
            ViewCompat.getWindowInsetsController(holder.itemView)?.hide(WindowInsetsCompat.Type.ime())
            val removingExpanded = expandedItem === item
            items.removeAt(pos)
            // The item before the removed one becomes expanded. For example, removing the expanded
            // item at 2 opens index 1. Removing it at 0 opens the new index 0, or null if the list
            // is now empty.
            if (removingExpanded) expandedItem = items.getOrNull((pos - 1).coerceAtLeast(0))
            notifyItemRemoved(pos)
            // The rows after pos shift up, so their numbers and remove labels need rebinding. For
            // example, removing pos 1 from 5 items rebinds positions 1 to 3.
            notifyItemRangeChanged(pos, items.size - pos)
            // When pos is 0, the newly expanded item is already covered by the range change above.
            if (removingExpanded && pos > 0) notifyItemChanged(pos - 1)
        }
    }

    private fun updatePreview(holder: RowHolder, item: ContractorLabour) {
        // A blank total shows as 0, for example "Site crew · 0 workers".
        holder.preview.text = if (item.contractorName.isBlank()) "Enter contractor details" else "${item.contractorName} · ${item.totalLabour.ifBlank { "0" }} workers"
    }

    private fun updateTotal(item: ContractorLabour, holder: RowHolder) {
        item.updateTotal()
        holder.etTotal.setText(item.totalLabour.ifBlank { "0" })
        updatePreview(holder, item)
    }

    private fun addWorkRow(holder: RowHolder, entry: WorkDone) {
        val container = holder.workContainer
        val row = LayoutInflater.from(container.context).inflate(R.layout.item_work_done, container, false).apply { setSaveFromParentEnabled(false) }
        val description = row.findViewById<EditText>(R.id.etWorkDescription)
        val percent = row.findViewById<EditText>(R.id.etWorkPercentage)
        val slider = row.findViewById<SeekBar>(R.id.seekWorkPercentage)
        description.setText(entry.description)
        // stripTrailingZeros turns 50.0 into "50" and 12.50 into "12.5". toPlainString keeps 100
        // from showing as "1E+2".
        percent.setText(BigDecimal.valueOf(entry.percentage).stripTrailingZeros().toPlainString())
        // The SeekBar takes whole numbers, so 37.8 shows as 37 on the slider while the text keeps
        // 37.8.
        slider.progress = entry.percentage.toInt().coerceIn(0, 100)
        description.doAfterTextChanged { entry.description = it?.toString().orEmpty() }
        description.next { percent }
        percent.setOnEditorActionListener { _, actionId, _ -> if (actionId == EditorInfo.IME_ACTION_DONE) { percent.clearFocus(); ViewCompat.getWindowInsetsController(percent)?.hide(WindowInsetsCompat.Type.ime()); true } else false }
        // This guard belongs to one row. It stops the setText("100") below from re-entering this
        // watcher.
        var syncing = false
        percent.doAfterTextChanged { text ->
            if (syncing) return@doAfterTextChanged
            syncing = true
            // Empty or non-numeric text counts as 0. For example, typing 150 stores 100, moves the
            // slider to 100 and rewrites the field to "100" with the cursor at the end.
            val value = text?.toString()?.toDoubleOrNull() ?: 0.0
            entry.percentage = value.coerceIn(0.0, 100.0)
            slider.progress = entry.percentage.toInt()
            if (value > 100) { percent.setText("100"); percent.setSelection(percent.text.length) }
            syncing = false
        }
        slider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Only drags by the user rewrite the text. Progress that the text watcher sets arrives
            // with fromUser false, which prevents a loop, and the rewritten text then updates
            // entry.percentage through that watcher.
            override fun onProgressChanged(bar: SeekBar?, progress: Int, fromUser: Boolean) { if (fromUser) percent.setText(progress.toString()) }
            override fun onStartTrackingTouch(bar: SeekBar?) = Unit
            override fun onStopTrackingTouch(bar: SeekBar?) = Unit
        })
        container.addView(row)
    }

    private fun setExpanded(item: ContractorLabour?) {
        // The old index is looked up before expandedItem changes, and it is -1 if nothing was
        // expanded. distinct avoids notifying the same row twice, and the filter drops -1.
        val previous = items.indexOfFirst { it === expandedItem }
        expandedItem = item
        val current = items.indexOfFirst { it === item }
        listOf(previous, current).distinct().filter { it >= 0 }.forEach(::notifyItemChanged)
    }

    private fun EditText.next(target: () -> View?) {
        imeOptions = EditorInfo.IME_ACTION_NEXT
        // The requested rectangle is 48 pixels taller than the target, so a strip below it also
        // scrolls into view. Returning true consumes the Next action.
        setOnEditorActionListener { _, actionId, _ -> if (actionId == EditorInfo.IME_ACTION_NEXT) { target()?.let { it.requestFocus(); it.requestRectangleOnScreen(Rect(0, 0, it.width, it.height + 48), false) }; true } else false }
    }

    override fun getItemCount(): Int = items.size
    /**
     * Additions stop at 1000 rows. The new item is appended and expanded, and the previously
     * expanded row is rebound so it collapses.
     */
    fun addContractor() { if (items.size < 1000) { val previous = items.indexOfFirst { it === expandedItem }; val item = ContractorLabour(); items.add(item); expandedItem = item; if (previous >= 0) notifyItemChanged(previous); notifyItemInserted(items.lastIndex) } }
    private fun EditText.watch(onChange: (String) -> Unit) {
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { onChange(s?.toString().orEmpty()) }
            override fun afterTextChanged(s: Editable?) = Unit
        }
        // The watcher is kept in the tag so the next bind of this holder can find it and remove
        // it, which replaces any other use of the tag.
        tag = watcher
        addTextChangedListener(watcher)
    }
    /**
     * Looks up every child view once per inflated row so that binding only sets values.
     */
    inner class RowHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIndex: TextView = view.findViewById(R.id.tvContractorIndex)
        val etName: EditText = view.findViewById(R.id.etContractorName)
        val etTotal: EditText = view.findViewById(R.id.etRowTotal)
        val etSkilled: EditText = view.findViewById(R.id.etRowSkilled)
        val etUnskilled: EditText = view.findViewById(R.id.etRowUnskilled)
        val etSummary: EditText = view.findViewById(R.id.etContractorWorkCompleted)
        val workContainer: LinearLayout = view.findViewById(R.id.contractorWorkEntries)
        val header: View = view.findViewById(R.id.contractorHeader)
        val fields: View = view.findViewById(R.id.contractorFields)
        val preview: TextView = view.findViewById(R.id.tvContractorPreview)
        val number: TextView = view.findViewById(R.id.tvContractorNumber)
        val expand: View = view.findViewById(R.id.ivContractorExpand)
        val btnRemove: ImageView = view.findViewById(R.id.btnRemoveContractor)
    }
}
