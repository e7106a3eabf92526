package com.talvezo.vioozersdk.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import com.talvezo.vioozersdk.network.models.LocalUserChatPost

/**
 * Access to the local chat tables; implemented by hand in BalconyDao_Impl.
 */
@Dao
interface BalconyDao {

    /** Keeps a post the user sent; a post with the same id is replaced. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertLocalUserChatPost(post: LocalUserChatPost)
}
