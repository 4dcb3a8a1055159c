/*
 * Declares the Room database over the Server and Device tables, registers Converters for
 * ArrayList<Server> values, and hands out one DAO for each table. getDatabase keeps a single
 * shared instance: it first reads the volatile field without locking, and builds the database
 * under a lock only on first use.
 */
package hu.garvibex.tellmonapp.database

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

import hu.garvibex.tellmonapp.converters.Converters
import hu.garvibex.tellmonapp.database.dao.DeviceTestDao
import hu.garvibex.tellmonapp.database.dao.ServerDao
import hu.garvibex.tellmonapp.models.Device
import hu.garvibex.tellmonapp.models.Server

@Database(entities = [Server::class, Device::class],version = 1,exportSchema = false)
@TypeConverters(Converters::class)
abstract class TellmonRoomDatabase : RoomDatabase(){

    abstract fun serverDao() : ServerDao
    abstract fun devicesForHistoryDao() : DeviceTestDao

    companion object {
        @Volatile
        private var INSTANCE : TellmonRoomDatabase? = null

        fun getDatabase(context : Context) : TellmonRoomDatabase{
            val tempInstance = INSTANCE
            if(tempInstance!= null){
                return tempInstance
            }

            synchronized(this){
                // Another thread may have built it while this one waited for the lock.
                INSTANCE?.let { return it }
                // fallbackToDestructiveMigration drops and recreates the tables when the schema
                // version changes without a migration, so stored servers and devices are lost.
                val instance = Room.databaseBuilder(context.applicationContext,
                    TellmonRoomDatabase::class.java,
                    "TellMondataBase"
                ).fallbackToDestructiveMigration().build()
                INSTANCE = instance
                return instance
            }
        }

    }

}
