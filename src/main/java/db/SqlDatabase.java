/*
 * Abstracts a closeable SQL database connection that offers statement compilation, raw and
 * SqlQuery-based queries, and transaction control.
 */
package db;

import android.database.Cursor;
import android.database.SQLException;
import android.os.CancellationSignal;
import android.util.Pair;

import java.io.Closeable;
import java.util.List;

/**
 * 数据库操作接口
 *
 */
public interface SqlDatabase extends Closeable {
    // 创建一个SQL语句
    SqlStatement compileStatement(String sql);

    // 执行SQL
    void execSql(String sql) throws SQLException;

    // 执行SQL并绑定一些参数
    void execSqlWithArgs(String sql, Object[] bindArgs) throws SQLException;

    // 通过SqlQuery执行
    Cursor query(SqlQuery query);

    boolean isOpen();

    boolean inTransaction();

    // 返回true，说明打开一个只读的数据库
    boolean isReadOnly();

    // 开启一个事务。
    void beginTransaction();

    void beginTransactionNonExclusive();

    // 设置特定事务是否成功。
    void setTransactionSuccessful();

    void endTransaction();

    List<Pair<String, String>> getAttachedDbs();

    // 获取当前数据库路径
    String getPath();


    /**
     * Works like query but takes an Android CancellationSignal, so the caller can cancel a query
     * while it runs.
     */
    Cursor queryWithSignal(SqlQuery query, CancellationSignal cancellationSignal);

    Cursor rawQuery(String sql);

}
