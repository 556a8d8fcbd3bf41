/*
 * Typed setters for numbered statement parameters; SimpleSqlQuery.bind counts the indices from 1.
 */
package db;

import java.io.Closeable;

/**
 * 预处理的数据库sql执行接口
 *
 */
public interface StatementBinder extends Closeable {
    void bindNull(int index);

    void bindString(int index, String value);

    void bindDouble(int index, double value);

    void bindLong(int index, long value);

    void bindBlob(int index, byte[] value);
}
