/*
 * Holds an SQL string and its bind arguments, and binds them to a program by position when asked.
 * Each argument's Java type selects the bind call. Float and Double bind as double. Long, Integer,
 * Short, Byte and Boolean bind as long. byte[] binds as a blob, String as text, and null as NULL.
 * Any other type throws IllegalArgumentException at bind time, not in the constructor.
 */
package sqlite;

public final class SimpleSQLiteQuery implements SupportSQLiteQuery {

    private final String sql;

    /**
     * May be null; in that case bindTo binds nothing.
     */
    private final Object[] bindArgs;

    public SimpleSQLiteQuery(String sql, Object[] bindArgs) {
        this.sql = sql;
        this.bindArgs = bindArgs;
    }

    @Override // sqlite.SupportSQLiteQuery
    public String getSql() {
        return this.sql;
    }

    @Override // sqlite.SupportSQLiteQuery
    public void bindTo(SupportSQLiteProgram supportSQLiteProgram) {
        bindAll(supportSQLiteProgram, this.bindArgs);
    }

    public SimpleSQLiteQuery(String str) {
        this(str, null);
    }

    /**
     * For example, the arguments {"a", 5, null, true} become bindString(1, "a"), bindLong(2, 5),
     * bindNull(3) and bindLong(4, 1).
     */
    private static void bindArgument(SupportSQLiteProgram supportSQLiteProgram, int index, Object obj) {
        if (obj == null) {
            supportSQLiteProgram.bindNull(index);
            return;
        }
        if (obj instanceof byte[]) {
            supportSQLiteProgram.bindBlob(index, (byte[]) obj);
            return;
        }
        if (obj instanceof Float) {
            supportSQLiteProgram.bindDouble(index, ((Float) obj).floatValue());
            return;
        }
        if (obj instanceof Double) {
            supportSQLiteProgram.bindDouble(index, ((Double) obj).doubleValue());
            return;
        }
        if (obj instanceof Long) {
            supportSQLiteProgram.bindLong(index, ((Long) obj).longValue());
            return;
        }
        if (obj instanceof Integer) {
            supportSQLiteProgram.bindLong(index, ((Integer) obj).intValue());
            return;
        }
        if (obj instanceof Short) {
            supportSQLiteProgram.bindLong(index, ((Short) obj).shortValue());
            return;
        }
        if (obj instanceof Byte) {
            supportSQLiteProgram.bindLong(index, ((Byte) obj).byteValue());
            return;
        }
        if (obj instanceof String) {
            supportSQLiteProgram.bindString(index, (String) obj);
        } else if (obj instanceof Boolean) {
            // Booleans are stored as 1 for true and 0 for false.
            supportSQLiteProgram.bindLong(index, ((Boolean) obj).booleanValue() ? 1L : 0L);
        } else {
            throw new IllegalArgumentException("Cannot bind " + obj + " at index " + index + " Supported types: null, byte[], float, double, long, int, short, byte, string");
        }
    }

    /**
     * Arguments are bound in array order, and each array slot goes to position slot plus one.
     */
    public static void bindAll(SupportSQLiteProgram supportSQLiteProgram, Object[] bindArgs) {
        if (bindArgs == null) {
            return;
        }
        int length = bindArgs.length;
        int index = 0;
        // bind positions are 1-based
        while (index < length) {
            Object obj = bindArgs[index];
            index++;
            bindArgument(supportSQLiteProgram, index, obj);
        }
    }
}
