package com.talvezo.vioozersdk.database;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.talvezo.vioozersdk.network.models.LocalUserChatPost;

import java.util.ArrayList;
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

  @Override
  public List<LocalUserChatPost> getLocalUserChatPosts(final String eventID) {
    final String _sql = "SELECT * FROM LocalUserChatPost WHERE eventID = ? ORDER BY timestamp ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindString(1, eventID);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfOfflineEventUUID = CursorUtil.getColumnIndexOrThrow(_cursor, "offlineEventUUID");
      final int _cursorIndexOfEventID = CursorUtil.getColumnIndexOrThrow(_cursor, "eventID");
      final int _cursorIndexOfUserID = CursorUtil.getColumnIndexOrThrow(_cursor, "userID");
      final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
      final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
      final int _cursorIndexOfLon = CursorUtil.getColumnIndexOrThrow(_cursor, "lon");
      final int _cursorIndexOfAltitude = CursorUtil.getColumnIndexOrThrow(_cursor, "altitude");
      final int _cursorIndexOfAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "accuracy");
      final int _cursorIndexOfAltAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "altAccuracy");
      final int _cursorIndexOfLocationMeasuredAt = CursorUtil.getColumnIndexOrThrow(_cursor, "locationMeasuredAt");
      final int _cursorIndexOfAttachmentID = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentID");
      final int _cursorIndexOfIsFirstReportMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "isFirstReportMessage");
      final int _cursorIndexOfLatManual = CursorUtil.getColumnIndexOrThrow(_cursor, "latManual");
      final int _cursorIndexOfLonManual = CursorUtil.getColumnIndexOrThrow(_cursor, "lonManual");
      final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfDurationInS = CursorUtil.getColumnIndexOrThrow(_cursor, "durationInS");
      final int _cursorIndexOfIsFromGallery = CursorUtil.getColumnIndexOrThrow(_cursor, "isFromGallery");
      final int _cursorIndexOfThumbPath = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbPath");
      final List<LocalUserChatPost> _result = new ArrayList<LocalUserChatPost>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        // A NULL column reads as null; INTEGER 0/1 columns read back as booleans.
        final Integer _tmpIsFromGallery = _cursor.isNull(_cursorIndexOfIsFromGallery) ? null : _cursor.getInt(_cursorIndexOfIsFromGallery);
        final LocalUserChatPost _item = new LocalUserChatPost(
            _cursor.getString(_cursorIndexOfId),
            _cursor.getLong(_cursorIndexOfTimestamp),
            _cursor.isNull(_cursorIndexOfOfflineEventUUID) ? null : _cursor.getString(_cursorIndexOfOfflineEventUUID),
            _cursor.isNull(_cursorIndexOfEventID) ? null : _cursor.getString(_cursorIndexOfEventID),
            _cursor.getString(_cursorIndexOfUserID),
            _cursor.isNull(_cursorIndexOfText) ? null : _cursor.getString(_cursorIndexOfText),
            _cursor.isNull(_cursorIndexOfLat) ? null : _cursor.getDouble(_cursorIndexOfLat),
            _cursor.isNull(_cursorIndexOfLon) ? null : _cursor.getDouble(_cursorIndexOfLon),
            _cursor.isNull(_cursorIndexOfAltitude) ? null : _cursor.getDouble(_cursorIndexOfAltitude),
            _cursor.isNull(_cursorIndexOfAccuracy) ? null : _cursor.getDouble(_cursorIndexOfAccuracy),
            _cursor.isNull(_cursorIndexOfAltAccuracy) ? null : _cursor.getDouble(_cursorIndexOfAltAccuracy),
            _cursor.isNull(_cursorIndexOfLocationMeasuredAt) ? null : _cursor.getLong(_cursorIndexOfLocationMeasuredAt),
            _cursor.isNull(_cursorIndexOfAttachmentID) ? null : _cursor.getString(_cursorIndexOfAttachmentID),
            _cursor.getInt(_cursorIndexOfIsFirstReportMessage) != 0,
            _cursor.isNull(_cursorIndexOfLatManual) ? null : _cursor.getDouble(_cursorIndexOfLatManual),
            _cursor.isNull(_cursorIndexOfLonManual) ? null : _cursor.getDouble(_cursorIndexOfLonManual),
            _cursor.isNull(_cursorIndexOfFilename) ? null : _cursor.getString(_cursorIndexOfFilename),
            _cursor.isNull(_cursorIndexOfPath) ? null : _cursor.getString(_cursorIndexOfPath),
            _cursor.isNull(_cursorIndexOfType) ? null : _cursor.getString(_cursorIndexOfType),
            _cursor.isNull(_cursorIndexOfDurationInS) ? null : _cursor.getInt(_cursorIndexOfDurationInS),
            _tmpIsFromGallery == null ? null : _tmpIsFromGallery != 0,
            _cursor.isNull(_cursorIndexOfThumbPath) ? null : _cursor.getString(_cursorIndexOfThumbPath));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // No column of the entities used here needs a type converter.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
