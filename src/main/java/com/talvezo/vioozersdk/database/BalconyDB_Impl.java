/*
 * Defines the Room-backed SQLite store for chat messages, their attachments, activity-feed
 * entries, locally written posts, per-event chat state and web forms. createOpenHelper hands the
 * library a delegate that creates, drops, opens and checks the seven tables, and the open helper
 * calls it as the database file is created, upgraded or opened. onOpen turns on foreign keys and
 * starts the invalidation tracker, whose table list must name the same seven tables. The DAO is
 * built lazily, once per database instance, and clearAllTables empties every table inside one
 * transaction before compacting the file.
 */
package com.talvezo.vioozersdk.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Concrete database class whose members the Room runtime calls to build the open helper, track
 * table changes, report converter needs and hand out the single DAO.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class BalconyDB_Impl extends BalconyDB {
  // Volatile so a DAO published by one thread in balconyDao is seen fully built by others reading
  // it without taking the lock; null until the first call.
  private volatile BalconyDao _balconyDao;

  // Wraps the schema delegate in a RoomOpenHelper, then asks the configured factory for the
  // SupportSQLiteOpenHelper that performs the actual file access.
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The delegate carries the schema version the helper compares against the file's version. When
    // an existing file is opened, RoomOpenHelper checks the identity hash stored in
    // room_master_table against the strings passed after the delegate, and the first of these is
    // the same string createAllTables writes.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(17) {
      // Runs on a fresh file and after a destructive drop. Every statement uses IF NOT EXISTS, so
      // running it again over existing tables leaves them unchanged.
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `ServerChatMessage` (`id` TEXT NOT NULL, `origin` TEXT NOT NULL, `type` TEXT NOT NULL, `subtype` TEXT, `timestamp` INTEGER NOT NULL, `eventID` TEXT NOT NULL, `text` TEXT, `userID` TEXT, `displayName` TEXT, PRIMARY KEY(`id`))");
        // Composite index that serves lookups by event ordered by time, matching the index
        // onValidateSchema expects for this table.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_ServerChatMessage_eventID_timestamp` ON `ServerChatMessage` (`eventID`, `timestamp`)");
        // Each attachment row points at a message id; with ON DELETE CASCADE, deleting a message
        // removes its attachments, but only on connections where foreign keys are switched on, as
        // onOpen does.
        db.execSQL("CREATE TABLE IF NOT EXISTS `DBChatAttachment` (`attachmentID` TEXT NOT NULL, `messageID` TEXT NOT NULL, `eventID` TEXT NOT NULL, `key` TEXT NOT NULL, `type` TEXT NOT NULL, `data` TEXT NOT NULL, PRIMARY KEY(`attachmentID`), FOREIGN KEY(`messageID`) REFERENCES `ServerChatMessage`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_DBChatAttachment_messageID` ON `DBChatAttachment` (`messageID`)");
        // Here timestamp is stored as TEXT, unlike the INTEGER timestamps in the other tables, so
        // its index sorts values as text rather than as numbers.
        db.execSQL("CREATE TABLE IF NOT EXISTS `ServerActivityFeedItem` (`eventID` TEXT NOT NULL, `messageCount` INTEGER NOT NULL, `name` TEXT NOT NULL, `timestamp` TEXT NOT NULL, `isReport` INTEGER NOT NULL, PRIMARY KEY(`eventID`))");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_ServerActivityFeedItem_timestamp` ON `ServerActivityFeedItem` (`timestamp`)");
        // Posts may belong to a server event, through eventID, or to an offline event, through
        // offlineEventUUID; both are nullable, and only id, timestamp, userID and
        // isFirstReportMessage are NOT NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `LocalUserChatPost` (`id` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `offlineEventUUID` TEXT, `eventID` TEXT, `userID` TEXT NOT NULL, `text` TEXT, `lat` REAL, `lon` REAL, `altitude` REAL, `accuracy` REAL, `altAccuracy` REAL, `locationMeasuredAt` INTEGER, `attachmentID` TEXT, `isFirstReportMessage` INTEGER NOT NULL, `latManual` REAL, `lonManual` REAL, `filename` TEXT, `path` TEXT, `type` TEXT, `durationInS` INTEGER, `isFromGallery` INTEGER, `thumbPath` TEXT, PRIMARY KEY(`id`))");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_LocalUserChatPost_eventID_timestamp` ON `LocalUserChatPost` (`eventID`, `timestamp`)");
        // Second index so that posts filed under an offline event UUID can be read in time order
        // just like those filed under an eventID.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_LocalUserChatPost_offlineEventUUID_timestamp` ON `LocalUserChatPost` (`offlineEventUUID`, `timestamp`)");
        // id is declared without NOT NULL, so onValidateSchema expects notNull false for it;
        // AUTOINCREMENT keeps rowids from being reused after deletes.
        db.execSQL("CREATE TABLE IF NOT EXISTS `DBChatEvent` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `eventID` TEXT, `eventUUID` TEXT, `lastSyncTimestamp` INTEGER, `lastMessageTimestamp` INTEGER, `eventHasPosts` INTEGER NOT NULL, `unreadCount` INTEGER NOT NULL)");
        // Both unique indexes are on nullable columns, and SQLite treats NULLs as distinct in
        // unique indexes, so many rows may lack an eventID or an eventUUID while non-null values
        // must stay unique.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_DBChatEvent_eventID` ON `DBChatEvent` (`eventID`)");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_DBChatEvent_eventUUID` ON `DBChatEvent` (`eventUUID`)");
        // This table and WebForm have only their primary key, so the validator expects empty index
        // sets for both.
        db.execSQL("CREATE TABLE IF NOT EXISTS `UserWebFormState` (`uuid` TEXT NOT NULL, `lastUpdatedTimestampMs` INTEGER NOT NULL, `pendingOfflineReports` INTEGER NOT NULL, PRIMARY KEY(`uuid`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `WebForm` (`uuid` TEXT NOT NULL, `backgroundColor` TEXT NOT NULL, `owner` TEXT NOT NULL, `name` TEXT NOT NULL, `url` TEXT NOT NULL, `imageUrl` TEXT NOT NULL, `lastUpdatedTimestampMs` INTEGER NOT NULL, PRIMARY KEY(`uuid`))");
        // Bookkeeping table that holds the schema identity hash, which the open helper reads back
        // on later opens.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed id keeps a single row, so repeated creation overwrites
        // rather than duplicates it.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'bb5402dc9bdebae44619a31c91c8bf29')");
      }

      // Used when the file must be rebuilt instead of migrated; after the drops the helper
      // recreates the schema through createAllTables.
      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `ServerChatMessage`");
        db.execSQL("DROP TABLE IF EXISTS `DBChatAttachment`");
        db.execSQL("DROP TABLE IF EXISTS `ServerActivityFeedItem`");
        db.execSQL("DROP TABLE IF EXISTS `LocalUserChatPost`");
        db.execSQL("DROP TABLE IF EXISTS `DBChatEvent`");
        db.execSQL("DROP TABLE IF EXISTS `UserWebFormState`");
        db.execSQL("DROP TABLE IF EXISTS `WebForm`");
        // mCallbacks is copied to a local once so the null check and the loop read the same list.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            // Each registered callback is told the data was thrown away, so it can react to the
            // loss.
            _callback.onDestructiveMigration(db);
          }
        }
      }

      // Called only when the file is newly created; it forwards to the registered callbacks and
      // does no schema work itself.
      @Override
      public void onCreate(SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // The open connection is stored before anything else so that the tracker setup and the
        // callbacks below see a usable database.
        mDatabase = db;
        db.execSQL("PRAGMA foreign_keys = ON");
        // Sets up change tracking on this connection for the tables listed in
        // createInvalidationTracker, before user callbacks run.
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      // Drops any full-text-search sync triggers before a migration; none of the tables in this
      // schema are FTS tables.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {
      }

      // Describes each table as expected (columns, primary key position, nullability, foreign
      // keys, indices), reads the file's actual layout with TableInfo.read, and compares the two.
      // The first table that differs ends the check with a false result naming the entity and
      // printing both descriptions. For example, if the file's ServerChatMessage lacks the
      // eventID/timestamp index, the index sets differ, equals fails, and the message shows both
      // sets.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        final HashMap<String, TableInfo.Column> _columnsServerChatMessage = new HashMap<String, TableInfo.Column>(9);
        // The Column arguments are name, SQL type, not-null flag, position in the primary key (1
        // for the key column, 0 otherwise), default value and origin.
        _columnsServerChatMessage.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerChatMessage.put("origin", new TableInfo.Column("origin", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerChatMessage.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerChatMessage.put("subtype", new TableInfo.Column("subtype", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerChatMessage.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerChatMessage.put("eventID", new TableInfo.Column("eventID", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerChatMessage.put("text", new TableInfo.Column("text", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerChatMessage.put("userID", new TableInfo.Column("userID", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerChatMessage.put("displayName", new TableInfo.Column("displayName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysServerChatMessage = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesServerChatMessage = new HashSet<TableInfo.Index>(1);
        _indicesServerChatMessage.add(new TableInfo.Index("index_ServerChatMessage_eventID_timestamp", false, Arrays.asList("eventID", "timestamp"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoServerChatMessage = new TableInfo("ServerChatMessage", _columnsServerChatMessage, _foreignKeysServerChatMessage, _indicesServerChatMessage);
        final TableInfo _existingServerChatMessage = TableInfo.read(db, "ServerChatMessage");
        // Tables are checked in the same order they are created, so a report names the first
        // mismatching table only.
        if (!_infoServerChatMessage.equals(_existingServerChatMessage)) {
          return new RoomOpenHelper.ValidationResult(false, "ServerChatMessage(com.talvezo.vioozersdk.network.models.ServerChatMessage).\n"
                  + " Expected:\n" + _infoServerChatMessage + "\n"
                  + " Found:\n" + _existingServerChatMessage);
        }
        final HashMap<String, TableInfo.Column> _columnsDBChatAttachment = new HashMap<String, TableInfo.Column>(6);
        _columnsDBChatAttachment.put("attachmentID", new TableInfo.Column("attachmentID", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDBChatAttachment.put("messageID", new TableInfo.Column("messageID", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDBChatAttachment.put("eventID", new TableInfo.Column("eventID", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDBChatAttachment.put("key", new TableInfo.Column("key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDBChatAttachment.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDBChatAttachment.put("data", new TableInfo.Column("data", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDBChatAttachment = new HashSet<TableInfo.ForeignKey>(1);
        // Expected foreign key: target table, on-delete action, on-update action, local columns
        // and referenced columns, matching the CASCADE / NO ACTION clause in createAllTables.
        _foreignKeysDBChatAttachment.add(new TableInfo.ForeignKey("ServerChatMessage", "CASCADE", "NO ACTION", Arrays.asList("messageID"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesDBChatAttachment = new HashSet<TableInfo.Index>(1);
        _indicesDBChatAttachment.add(new TableInfo.Index("index_DBChatAttachment_messageID", false, Arrays.asList("messageID"), Arrays.asList("ASC")));
        final TableInfo _infoDBChatAttachment = new TableInfo("DBChatAttachment", _columnsDBChatAttachment, _foreignKeysDBChatAttachment, _indicesDBChatAttachment);
        final TableInfo _existingDBChatAttachment = TableInfo.read(db, "DBChatAttachment");
        if (!_infoDBChatAttachment.equals(_existingDBChatAttachment)) {
          return new RoomOpenHelper.ValidationResult(false, "DBChatAttachment(com.talvezo.vioozersdk.database.models.DBChatAttachment).\n"
                  + " Expected:\n" + _infoDBChatAttachment + "\n"
                  + " Found:\n" + _existingDBChatAttachment);
        }
        final HashMap<String, TableInfo.Column> _columnsServerActivityFeedItem = new HashMap<String, TableInfo.Column>(5);
        _columnsServerActivityFeedItem.put("eventID", new TableInfo.Column("eventID", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerActivityFeedItem.put("messageCount", new TableInfo.Column("messageCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerActivityFeedItem.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Expected as TEXT here as well; changing the column type on one side without the other
        // makes validation fail.
        _columnsServerActivityFeedItem.put("timestamp", new TableInfo.Column("timestamp", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsServerActivityFeedItem.put("isReport", new TableInfo.Column("isReport", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysServerActivityFeedItem = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesServerActivityFeedItem = new HashSet<TableInfo.Index>(1);
        _indicesServerActivityFeedItem.add(new TableInfo.Index("index_ServerActivityFeedItem_timestamp", false, Arrays.asList("timestamp"), Arrays.asList("ASC")));
        final TableInfo _infoServerActivityFeedItem = new TableInfo("ServerActivityFeedItem", _columnsServerActivityFeedItem, _foreignKeysServerActivityFeedItem, _indicesServerActivityFeedItem);
        final TableInfo _existingServerActivityFeedItem = TableInfo.read(db, "ServerActivityFeedItem");
        if (!_infoServerActivityFeedItem.equals(_existingServerActivityFeedItem)) {
          return new RoomOpenHelper.ValidationResult(false, "ServerActivityFeedItem(com.talvezo.vioozersdk.network.models.ServerActivityFeedItem).\n"
                  + " Expected:\n" + _infoServerActivityFeedItem + "\n"
                  + " Found:\n" + _existingServerActivityFeedItem);
        }
        final HashMap<String, TableInfo.Column> _columnsLocalUserChatPost = new HashMap<String, TableInfo.Column>(22);
        _columnsLocalUserChatPost.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalUserChatPost.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalUserChatPost.put("offlineEventUUID", new TableInfo.Column("offlineEventUUID", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalUserChatPost.put("eventID", new TableInfo.Column("eventID", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalUserChatPost.put("userID", new TableInfo.Column("userID", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalUserChatPost.put("text", new TableInfo.Column("text", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalUserChatPost.put("lat", new TableInfo.Column("lat", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalUserChatPost.put("lon", new TableInfo.Column("lon", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalUserChatPost.put("altitude", new TableInfo.Column("altitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalUserChatPost.put("accuracy", new TableInfo.Column("accuracy", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalUserChatPost.put("altAccuracy", new TableInfo.Column("altAccuracy", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalUserChatPost.put("locationMeasuredAt", new TableInfo.Column("locationMeasuredAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalUserChatPost.put("attachmentID", new TableInfo.Column("attachmentID", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalUserChatPost.put("isFirstReportMessage", new TableInfo.Column("isFirstReportMessage", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalUserChatPost.put("latManual", new TableInfo.Column("latManual", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalUserChatPost.put("lonManual", new TableInfo.Column("lonManual", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalUserChatPost.put("filename", new TableInfo.Column("filename", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalUserChatPost.put("path", new TableInfo.Column("path", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalUserChatPost.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalUserChatPost.put("durationInS", new TableInfo.Column("durationInS", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalUserChatPost.put("isFromGallery", new TableInfo.Column("isFromGallery", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalUserChatPost.put("thumbPath", new TableInfo.Column("thumbPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLocalUserChatPost = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLocalUserChatPost = new HashSet<TableInfo.Index>(2);
        _indicesLocalUserChatPost.add(new TableInfo.Index("index_LocalUserChatPost_eventID_timestamp", false, Arrays.asList("eventID", "timestamp"), Arrays.asList("ASC", "ASC")));
        _indicesLocalUserChatPost.add(new TableInfo.Index("index_LocalUserChatPost_offlineEventUUID_timestamp", false, Arrays.asList("offlineEventUUID", "timestamp"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoLocalUserChatPost = new TableInfo("LocalUserChatPost", _columnsLocalUserChatPost, _foreignKeysLocalUserChatPost, _indicesLocalUserChatPost);
        final TableInfo _existingLocalUserChatPost = TableInfo.read(db, "LocalUserChatPost");
        if (!_infoLocalUserChatPost.equals(_existingLocalUserChatPost)) {
          return new RoomOpenHelper.ValidationResult(false, "LocalUserChatPost(com.talvezo.vioozersdk.network.models.LocalUserChatPost).\n"
                  + " Expected:\n" + _infoLocalUserChatPost + "\n"
                  + " Found:\n" + _existingLocalUserChatPost);
        }
        final HashMap<String, TableInfo.Column> _columnsDBChatEvent = new HashMap<String, TableInfo.Column>(7);
        // Primary key position 1 but notNull false, consistent with the CREATE statement, which
        // gives id no NOT NULL clause.
        _columnsDBChatEvent.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDBChatEvent.put("eventID", new TableInfo.Column("eventID", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDBChatEvent.put("eventUUID", new TableInfo.Column("eventUUID", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDBChatEvent.put("lastSyncTimestamp", new TableInfo.Column("lastSyncTimestamp", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDBChatEvent.put("lastMessageTimestamp", new TableInfo.Column("lastMessageTimestamp", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDBChatEvent.put("eventHasPosts", new TableInfo.Column("eventHasPosts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDBChatEvent.put("unreadCount", new TableInfo.Column("unreadCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDBChatEvent = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDBChatEvent = new HashSet<TableInfo.Index>(2);
        // The true flag marks both DBChatEvent indexes as unique, matching the CREATE UNIQUE INDEX
        // statements.
        _indicesDBChatEvent.add(new TableInfo.Index("index_DBChatEvent_eventID", true, Arrays.asList("eventID"), Arrays.asList("ASC")));
        _indicesDBChatEvent.add(new TableInfo.Index("index_DBChatEvent_eventUUID", true, Arrays.asList("eventUUID"), Arrays.asList("ASC")));
        final TableInfo _infoDBChatEvent = new TableInfo("DBChatEvent", _columnsDBChatEvent, _foreignKeysDBChatEvent, _indicesDBChatEvent);
        final TableInfo _existingDBChatEvent = TableInfo.read(db, "DBChatEvent");
        if (!_infoDBChatEvent.equals(_existingDBChatEvent)) {
          return new RoomOpenHelper.ValidationResult(false, "DBChatEvent(com.talvezo.vioozersdk.database.models.DBChatEvent).\n"
                  + " Expected:\n" + _infoDBChatEvent + "\n"
                  + " Found:\n" + _existingDBChatEvent);
        }
        final HashMap<String, TableInfo.Column> _columnsUserWebFormState = new HashMap<String, TableInfo.Column>(3);
        _columnsUserWebFormState.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserWebFormState.put("lastUpdatedTimestampMs", new TableInfo.Column("lastUpdatedTimestampMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserWebFormState.put("pendingOfflineReports", new TableInfo.Column("pendingOfflineReports", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUserWebFormState = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUserWebFormState = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUserWebFormState = new TableInfo("UserWebFormState", _columnsUserWebFormState, _foreignKeysUserWebFormState, _indicesUserWebFormState);
        final TableInfo _existingUserWebFormState = TableInfo.read(db, "UserWebFormState");
        if (!_infoUserWebFormState.equals(_existingUserWebFormState)) {
          return new RoomOpenHelper.ValidationResult(false, "UserWebFormState(com.talvezo.vioozersdk.network.models.UserWebFormState).\n"
                  + " Expected:\n" + _infoUserWebFormState + "\n"
                  + " Found:\n" + _existingUserWebFormState);
        }
        final HashMap<String, TableInfo.Column> _columnsWebForm = new HashMap<String, TableInfo.Column>(7);
        _columnsWebForm.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWebForm.put("backgroundColor", new TableInfo.Column("backgroundColor", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWebForm.put("owner", new TableInfo.Column("owner", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWebForm.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWebForm.put("url", new TableInfo.Column("url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWebForm.put("imageUrl", new TableInfo.Column("imageUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWebForm.put("lastUpdatedTimestampMs", new TableInfo.Column("lastUpdatedTimestampMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWebForm = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWebForm = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWebForm = new TableInfo("WebForm", _columnsWebForm, _foreignKeysWebForm, _indicesWebForm);
        final TableInfo _existingWebForm = TableInfo.read(db, "WebForm");
        if (!_infoWebForm.equals(_existingWebForm)) {
          return new RoomOpenHelper.ValidationResult(false, "WebForm(com.talvezo.vioozersdk.network.models.WebForm).\n"
                  + " Expected:\n" + _infoWebForm + "\n"
                  + " Found:\n" + _existingWebForm);
        }
        // Reached only when all seven tables match their expected descriptions.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "bb5402dc9bdebae44619a31c91c8bf29", "280e1f1190a494afd06aaf00848eabba");
    // Builds the helper configuration from the context, file name and the RoomOpenHelper callback
    // above, then lets the configured factory create the helper that opens the file.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Change tracking covers exactly the seven tables; the maps are empty because this schema has no
  // shadow FTS tables and no views.
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // These names must match the table names in createAllTables, or observers of a table would not
    // hear about writes to it.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "ServerChatMessage","DBChatAttachment","ServerActivityFeedItem","LocalUserChatPost","DBChatEvent","UserWebFormState","WebForm");
  }

  // Empties every table in one transaction and then reclaims space; it refuses to run on the main
  // thread.
  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Defers foreign key checks to commit, so the delete order cannot fail mid-way; deleting
      // ServerChatMessage first also cascades to DBChatAttachment.
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      _db.execSQL("DELETE FROM `ServerChatMessage`");
      _db.execSQL("DELETE FROM `DBChatAttachment`");
      _db.execSQL("DELETE FROM `ServerActivityFeedItem`");
      _db.execSQL("DELETE FROM `LocalUserChatPost`");
      _db.execSQL("DELETE FROM `DBChatEvent`");
      _db.execSQL("DELETE FROM `UserWebFormState`");
      _db.execSQL("DELETE FROM `WebForm`");
      // Without this mark, endTransaction rolls back all the deletes.
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // A full checkpoint folds any write-ahead log into the main file before compaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction. If the caller already held an outer transaction,
      // endTransaction closes only the inner one, the database stays in a transaction, and VACUUM
      // is skipped.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Tells the runtime which type converter classes the DAO needs, taking the list from
  // BalconyDao_Impl.getRequiredConverters.
  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(BalconyDao.class, BalconyDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // Returns a new empty set, so no auto-migration specs are required.
  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  // Returns a new empty list, so this class contributes no automatic migrations; the spec map
  // argument is not read.
  @Override
  public List<Migration> getAutoMigrations(
      final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  // Double-checked lazy creation: the unsynchronized read serves the common case, and the second
  // check under the lock keeps two racing threads from building two DAOs.
  @Override
  public BalconyDao balconyDao() {
    // Fast path once the DAO exists; the volatile read makes a fully built instance visible.
    if (_balconyDao != null) {
      return _balconyDao;
    } else {
      synchronized(this) {
        // Rechecked inside the lock because another thread may have created the DAO between the
        // first check and entering synchronized.
        if(_balconyDao == null) {
          _balconyDao = new BalconyDao_Impl(this);
        }
        return _balconyDao;
      }
    }
  }
}
