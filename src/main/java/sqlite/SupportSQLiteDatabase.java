/*
 * Interface for a database connection: raw or bound queries that return a Cursor, compiled
 * statements, explicit transactions, SQL execution with or without arguments, and state such as
 * whether the connection is open or uses write-ahead logging.
 */
package sqlite;

import android.database.Cursor;
import android.os.CancellationSignal;

import java.io.Closeable;
import java.util.List;

public interface SupportSQLiteDatabase extends Closeable {
    Cursor query(String sql);

    Cursor query(SupportSQLiteQuery supportSQLiteQuery);

    Cursor query(SupportSQLiteQuery supportSQLiteQuery, CancellationSignal cancellationSignal);

    SupportSQLiteStatement compileStatement(String sql);

    void beginTransaction();

    void endTransaction();

    void setTransactionSuccessful();

    void execSQL(String sql);

    void execSQL(String sql, Object[] bindArgs);

    boolean isOpen();

    boolean isWriteAheadLoggingEnabled();

    String getPath();

    List getAttachedDbs();
}
