/*
 * Compiled statement: bind values first, then execute it as an insert or an update/delete.
 */
package db;

/**
 * 预处理的数据库sql语句执行
 *
 */
public interface SqlStatement extends StatementBinder {

    long executeInsert();

    int executeUpdateDelete();
}
