/*
 * Lists report history rows on item_history; a tap on a row hands its item to onClick.
 */
package com.tcc.staff.ui.main.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tcc.staff.R
import com.tcc.staff.ui.main.model.HistoryItem

/**
 * The adapter reads the list it was given directly in getItemCount and onBindViewHolder. If the
 * caller changes the list's contents, nothing is redrawn until a notify call is made.
 */
class HistoryAdapter(private val rows: List<HistoryItem>, private val onClick: (HistoryItem) -> Unit) : RecyclerView.Adapter<HistoryAdapter.Row>() {
    /**
     * Each text view is looked up once, when the holder is created. Binding a recycled row then
     * only sets its texts.
     */
    class Row(view: View) : RecyclerView.ViewHolder(view) {
        val day: TextView = view.findViewById(R.id.tvDay)
        val month: TextView = view.findViewById(R.id.tvMonth)
        val title: TextView = view.findViewById(R.id.tvTitle)
        val submittedOn: TextView = view.findViewById(R.id.tvSubmittedOn)
        val status: TextView = view.findViewById(R.id.tvStatus)
    }

    /**
     * attachToRoot is false because the RecyclerView adds the row to itself. The parent is passed
     * only so the row's layout params are read.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Row(LayoutInflater.from(parent.context).inflate(R.layout.item_history, parent, false))

    override fun onBindViewHolder(holder: Row, position: Int) {
        val item = rows[position]
        holder.day.text = item.day
        holder.month.text = item.month
        holder.title.text = item.title
        holder.submittedOn.text = item.submittedOn
        holder.status.text = item.status
        // The listener is set again on every bind. Without this, a recycled row would still hand
        // over the item it showed before.
        holder.itemView.setOnClickListener { onClick(item) }
    }

    override fun getItemCount() = rows.size
}
