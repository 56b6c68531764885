/*
 * Query that supplies its SQL text and binds its own arguments.
 */
package sqlite;

public interface SupportSQLiteQuery {
    void bindTo(SupportSQLiteProgram supportSQLiteProgram);

    String getSql();
}
