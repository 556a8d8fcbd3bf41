package db;

/**
 * A SQL statement with the arguments to bind to its placeholders.
 */
public interface SqlQuery {

    String getSql();

    void bindTo(StatementBinder binder);
}
