/*
 * Shows a list of SimpleItem entries as rows of two text views, key and value. setArray swaps in
 * the backing list and redraws every row.
 */
package hu.garvibex.tellmonapp.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import hu.garvibex.tellmonapp.R
import hu.garvibex.tellmonapp.models.SimpleItem

class SimpleKeyValueAdapter(val context: Context) :
    RecyclerView.Adapter<SimpleKeyValueAdapter.SimpleViewHolder>() {

    private val inflater = LayoutInflater.from(context)
    private var datas = ArrayList<SimpleItem>()

    inner class SimpleViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val key: TextView = view.findViewById(R.id.simpleItemKey)
        val value: TextView = view.findViewById(R.id.simpleItemValue)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleKeyValueAdapter.SimpleViewHolder {
        val v = inflater.inflate(R.layout.simple_item_layout, parent, false)
        return SimpleViewHolder(v)

    }

    override fun getItemCount() = datas.size

    override fun onBindViewHolder(holder: SimpleKeyValueAdapter.SimpleViewHolder, position: Int) {
        val data = datas[position]
        holder.key.text = data.key
        // The value is converted with toString before being shown, so the view gets its string
        // form whatever its type.
        holder.value.text = data.value.toString()
    }

    /**
     * Stores the given list itself, not a copy, and notifyDataSetChanged rebinds all rows, so an
     * empty list clears the view.
     */
    internal fun setArray(array: ArrayList<SimpleItem>) {
        datas = array
        notifyDataSetChanged()
    }


}
