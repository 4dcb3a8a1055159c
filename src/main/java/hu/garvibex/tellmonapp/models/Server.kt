package hu.garvibex.tellmonapp.models

import android.os.Parcel
import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room stores each instance as a server_table row; leaving id at 0 lets Room assign the key on
 * insert.
 */
@Entity(tableName = "server_table")
data class Server(@PrimaryKey(autoGenerate = true) var id:Int=0, var name:String="", var ip:String="", var port:Int = 0, var hashPin:String="", @ColumnInfo(name = "succesConnection") var isSuccesConnect:Boolean = false) : Parcelable{
    /**
     * Fields are written in a fixed order that the Parcel constructor must read back in exactly
     * the same order; changing one side alone shifts every later value.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeString(ip)
        parcel.writeInt(port)
        parcel.writeString(hashPin)
        parcel.writeByte(if (isSuccesConnect) 1 else 0)

    }

    override fun describeContents(): Int {
        return 0
    }
    /**
     * The !! assertions throw if a string comes back null; any nonzero byte reads as true.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!,parcel.readInt(),
        parcel.readString()!!,
        parcel.readByte() != 0.toByte())

    companion object CREATOR : Parcelable.Creator<Server> {
        override fun createFromParcel(parcel: Parcel): Server {
            return Server(parcel)
        }

        override fun newArray(size: Int): Array<Server?> {
            return arrayOfNulls(size)
        }
    }
}
