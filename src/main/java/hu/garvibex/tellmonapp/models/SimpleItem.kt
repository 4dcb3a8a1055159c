/*
 * Flattens a JSON object's top-level entries into key/value items, keeping each value as its raw
 * JSON type; a null object yields an empty list.
 */
package hu.garvibex.tellmonapp.models

import org.json.JSONObject

data class SimpleItem (var  key:String="", var value:Any=""){

    companion object {
        fun createItem(json: JSONObject?) : ArrayList<SimpleItem> {
            val list = ArrayList<SimpleItem>()
            if (json != null) {
                for (key in json.keys()) {
                    val value = json[key]
                    list.add(SimpleItem(key, value))
                }
            }
            return list
        }
    }

}
