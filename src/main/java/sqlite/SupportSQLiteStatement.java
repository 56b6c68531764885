/*
 * Compiled program run for a single long result, or as an update or delete.
 */
package sqlite;

public interface SupportSQLiteStatement extends SupportSQLiteProgram {
    long simpleQueryForLong();

    int executeUpdateDelete();
}
