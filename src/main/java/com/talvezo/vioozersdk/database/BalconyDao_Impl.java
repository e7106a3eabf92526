package com.talvezo.vioozersdk.database;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.talvezo.vioozersdk.network.models.LocalUserChatPost;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class BalconyDao_Impl implements BalconyDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<LocalUserChatPost> __insertionAdapterOfLocalUserChatPost;

  public BalconyDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLocalUserChatPost = new EntityInsertionAdapter<LocalUserChatPost>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // REPLACE: a post with an id already stored overwrites the stored row.
        return "INSERT OR REPLACE INTO `LocalUserChatPost` (`id`,`timestamp`,`offlineEventUUID`,`eventID`,`userID`,`text`,`lat`,`lon`,`altitude`,`accuracy`,`altAccuracy`,`locationMeasuredAt`,`attachmentID`,`isFirstReportMessage`,`latManual`,`lonManual`,`filename`,`path`,`type`,`durationInS`,`isFromGallery`,`thumbPath`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Indexes follow the column list above; booleans are stored as 0/1.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final LocalUserChatPost entity) {
        statement.bindString(1, entity.getId());
        statement.bindLong(2, entity.getTimestamp());
        if (entity.getOfflineEventUUID() == null) statement.bindNull(3); else statement.bindString(3, entity.getOfflineEventUUID());
        if (entity.getEventID() == null) statement.bindNull(4); else statement.bindString(4, entity.getEventID());
        statement.bindString(5, entity.getUserID());
        if (entity.getText() == null) statement.bindNull(6); else statement.bindString(6, entity.getText());
        if (entity.getLat() == null) statement.bindNull(7); else statement.bindDouble(7, entity.getLat());
        if (entity.getLon() == null) statement.bindNull(8); else statement.bindDouble(8, entity.getLon());
        if (entity.getAltitude() == null) statement.bindNull(9); else statement.bindDouble(9, entity.getAltitude());
        if (entity.getAccuracy() == null) statement.bindNull(10); else statement.bindDouble(10, entity.getAccuracy());
        if (entity.getAltAccuracy() == null) statement.bindNull(11); else statement.bindDouble(11, entity.getAltAccuracy());
        if (entity.getLocationMeasuredAt() == null) statement.bindNull(12); else statement.bindLong(12, entity.getLocationMeasuredAt());
        if (entity.getAttachmentID() == null) statement.bindNull(13); else statement.bindString(13, entity.getAttachmentID());
        statement.bindLong(14, entity.isFirstReportMessage() ? 1 : 0);
        if (entity.getLatManual() == null) statement.bindNull(15); else statement.bindDouble(15, entity.getLatManual());
        if (entity.getLonManual() == null) statement.bindNull(16); else statement.bindDouble(16, entity.getLonManual());
        if (entity.getFilename() == null) statement.bindNull(17); else statement.bindString(17, entity.getFilename());
        if (entity.getPath() == null) statement.bindNull(18); else statement.bindString(18, entity.getPath());
        if (entity.getType() == null) statement.bindNull(19); else statement.bindString(19, entity.getType());
        if (entity.getDurationInS() == null) statement.bindNull(20); else statement.bindLong(20, entity.getDurationInS());
        if (entity.isFromGallery() == null) statement.bindNull(21); else statement.bindLong(21, entity.isFromGallery() ? 1 : 0);
        if (entity.getThumbPath() == null) statement.bindNull(22); else statement.bindString(22, entity.getThumbPath());
      }
    };
  }

  @Override
  public void insertLocalUserChatPost(final LocalUserChatPost post) {
    __db.assertNotSuspendingTransaction();
    // Throws on the main thread unless main thread queries were allowed on the builder.
    __db.beginTransaction();
    try {
      __insertionAdapterOfLocalUserChatPost.insert(post);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // No column of the entities used here needs a type converter.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
