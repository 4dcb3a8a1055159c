package hu.garvibex.tellmonapp.converters

import androidx.room.TypeConverter

import com.google.gson.Gson

import hu.garvibex.tellmonapp.models.Server

class Converters {

    /*
        Elkészítjük a szervereket list -> Json konverzióját
     */
    @TypeConverter
    fun listToJson(value:ArrayList<Server>?) : String{
        return Gson().toJson(value)
    }

    /*
    Elkészítjük a Json -> server list kinonverzálását
     */
    @TypeConverter
    fun jsonToList(value :String) : ArrayList<Server>{
        // Gson reads the JSON array into Array<Server>, which is then copied into the mutable
        // ArrayList that Room expects.
        return ArrayList(Gson().fromJson(value,Array<Server>::class.java).toList())
    }
}
