package cn.draritro.tools.db;

/**
 * Table 数据库表bean
 */
public class Table {

    /**
     * Despite its name, this holds the model class; DBManager derives the table name from its
     * simple name.
     */
    private Class tableName;
    private String sql;

    public Class getTableName() {
        return tableName;
    }

    public void setTableName(Class tableName) {
        this.tableName = tableName;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    /**
     * Pairs a model class with the create statement that onCreate runs for it.
     */
    public Table(Class tableName, String sql) {
        this.tableName = tableName;
        this.sql = sql;
    }

    @Override
    public String toString() {
        return "Table{" +
                "tableName=" + tableName +
                ", sql='" + sql + '\'' +
                '}';
    }
}
