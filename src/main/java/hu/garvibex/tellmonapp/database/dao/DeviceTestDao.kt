/*
 * Room queries over the deviceTest table: insert-or-replace, update, lookups and deletions by id
 * or by a server's ip and port, and clearing the whole table.
 */
package hu.garvibex.tellmonapp.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import hu.garvibex.tellmonapp.models.Device

@Dao
interface DeviceTestDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertDevice(device: Device)

    @Query("SELECT * FROM deviceTest")
    fun getAllDevices() : List<Device>

    /**
     * LIKE without wildcards matches the whole value, ignoring ASCII case; no match gives an empty
     * list.
     */
    @Query("SELECT * FROM deviceTest WHERE server_ip LIKE :ip AND server_Port LIKE :port")
    fun getDeviceByServerdatas(ip: String,port: Int) : List<Device>

    @Query("DELETE FROM deviceTest WHERE id LIKE :id")
    fun deleteDeviceById(id: String)

    @Query("DELETE FROM deviceTest WHERE server_ip LIKE :ip AND server_Port LIKE :port")
    fun deleteDeviceByServer(ip:String,port:Int)

    @Query("DELETE FROM deviceTest")
    fun deleteHistory()

    @Update
    fun updateDeviceInHistory(device: Device)

    @Query("SELECT * FROM deviceTest WHERE id LIKE :id")
    fun getDeviceInHistoryById(id: String) : Device?
}
