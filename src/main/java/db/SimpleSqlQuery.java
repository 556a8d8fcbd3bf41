/*
 * Pairs a SQL string with optional positional arguments. bindTo passes each argument to a
 * StatementBinder through bind, which picks the binder method by the argument's runtime type.
 */
package db;

/**
 * 数据库查询查询封装, 绑定一个简单数据库查询语句
 *
 */
public final class SimpleSqlQuery implements SqlQuery {

    private final String sql;
    private final Object[] bindArgs;

    public SimpleSqlQuery(String query) {
        this(query, null);
    }

    public SimpleSqlQuery(String query, Object[] bindArgs) {
        this.sql = query;
        this.bindArgs = bindArgs;
    }


    /**
     * Maps each value onto the binder's typed methods. Float and Double go to bindDouble; Long,
     * Integer, Short and Byte go to bindLong; a Boolean binds as 1L or 0L. Any other type, such as
     * a Character or a Date, throws IllegalArgumentException.
     */
    private static void bindValue(StatementBinder binder, int index, Object arg) {
        if (arg == null) {
            binder.bindNull(index);
        } else if (arg instanceof byte[]) {
            binder.bindBlob(index, (byte[]) arg);
        } else if (arg instanceof Float) {
            binder.bindDouble(index, (Float) arg);
        } else if (arg instanceof Double) {
            binder.bindDouble(index, (Double) arg);
        } else if (arg instanceof Long) {
            binder.bindLong(index, (Long) arg);
        } else if (arg instanceof Integer) {
            binder.bindLong(index, (Integer) arg);
        } else if (arg instanceof Short) {
            binder.bindLong(index, (Short) arg);
        } else if (arg instanceof Byte) {
            binder.bindLong(index, (Byte) arg);
        } else if (arg instanceof String) {
            binder.bindString(index, (String) arg);
        } else if (arg instanceof Boolean) {
            Boolean bool = (Boolean) arg;
            binder.bindLong(index, bool ? 1L : 0L);
        } else {
            throw new IllegalArgumentException("Cannot bind " + arg + " at index " + index
                    + " Supported types: null, byte[], float, double, long, int, short, byte"
                    + ", string");
        }
    }


    /**
     * Indices start at 1, as SQL parameters do, so the first element binds to index 1. A null
     * array binds nothing, and a null element binds SQL NULL.
     */
    public static void bind(StatementBinder binder, Object[] bindArgs) {
        if (bindArgs == null)
            return;
        int index = 0;

        for (Object o : bindArgs) {
            index++;
            bindValue(binder, index, o);
        }
    }


    @Override
    public void bindTo(StatementBinder binder) {
        bind(binder, bindArgs);
    }

    @Override
    public String getSql() {
        return sql;
    }
}
