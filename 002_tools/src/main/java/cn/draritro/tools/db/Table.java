/*
 * Pairs a model class with the CREATE TABLE statement built from it. DBManager keeps these pairs
 * in a list, runs each statement when the database is first created, and uses the class on upgrade
 * to find missing columns.
 */
package cn.draritro.tools.db;

/**
 * Table 数据库表bean
 */
public class Table {

    /**
     * The model class; DBManager derives the table name from its simple name.
     */
    private Class modelClass;
    private String sql;

    public Class getModelClass() {
        return modelClass;
    }

    public void setModelClass(Class modelClass) {
        this.modelClass = modelClass;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public Table(Class modelClass, String sql) {
        this.modelClass = modelClass;
        this.sql = sql;
    }

    @Override
    public String toString() {
        return "Table{" +
                "modelClass=" + modelClass +
                ", sql='" + sql + '\'' +
                '}';
    }
}
