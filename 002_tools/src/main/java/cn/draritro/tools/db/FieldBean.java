/*
 * Holds a field's name and type as two strings, set by the constructor and changeable through the
 * setters.
 */
package cn.draritro.tools.db;

//1.把所有的属性保存在一个实体类里面
public class FieldBean {
    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    private String fieldName;
    private String fieldType;

    /**
     * Both values are stored as given, with no null check.
     */
    public FieldBean(String fieldName, String fieldType) {
        this.fieldName = fieldName;
        this.fieldType = fieldType;
    }
}
