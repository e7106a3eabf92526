package com.talvezo.vioozersdk.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.talvezo.vioozersdk.network.models.LocalUserChatPost

/**
 * The SDK's local database, schema version 17. Its seven tables, validation and clearing live in
 * BalconyDB_Impl, which Room finds by name; only LocalUserChatPost has an entity class here.
 */
@Database(entities = [LocalUserChatPost::class], version = 17, exportSchema = false)
abstract class BalconyDB : RoomDatabase() {

    abstract fun balconyDao(): BalconyDao

    companion object {
        /** Builds the database on the file [name]. */
        fun create(context: Context, name: String = "balcony.db"): BalconyDB =
            Room.databaseBuilder(context, BalconyDB::class.java, name).build()
    }
}
