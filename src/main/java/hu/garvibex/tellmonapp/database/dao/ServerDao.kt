package hu.garvibex.tellmonapp.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import hu.garvibex.tellmonapp.models.Server

@Dao
interface ServerDao{
    /**
     * REPLACE deletes any row with a conflicting key first; the returned Long is the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertServer(server: Server) : Long

    /*
        Ezzel a paranccsal tudok bármikor minden olyan szervert lekérni,
        amelyik jelenleg a rendszerben szerepell
     */
    @Query("SELECT * FROM server_table")
    fun getAllServer() : List<Server>

    /**
     * Returns how many rows were updated, and 0 when no row has this primary key.
     */
    @Update
    fun updateServer(server:Server) : Int

    /*
        Visszaadja a server id alapján
     */
    @Query("SELECT * FROM server_table WHERE id LIKE :id")
    fun getServerById(id:Int) : Server

    /*
        Visszaadja a server ip-je alapján
     */
    @Query("SELECT * FROM server_table WHERE ip LIKE :ip AND port LIKE :port")
    fun getServerByIP(ip: String,port:Int) : Server?

    /*
        Visszaadja a bemeneti sormu mondaton alapjan
        az elerheto szervert
     */
    @Query("SELECT * FROM server_table WHERE succesConnection LIKE :value")
    fun getSuccesConnection(value:Boolean) : Server?

    /*
        Szerver torles id alapján
     */
    @Query("DELETE FROM server_table Where id LIKE :id")
    fun deleteServersById(id:Int)

    /*
        A teljes szerver list ürítése
     */
    @Query("DELETE FROM server_table")
    fun deleteAllServer()

    /*
        Egy szever elkeresése ip, port cim alapján
     */
    @Query("SELECT * FROM server_table WHERE ip LIKE :ip AND port LIKE :port")
    fun getServerByIpAndPort(ip:String,port:Int) : Server?
}
