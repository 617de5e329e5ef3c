/*
 * One dictionary entry: type groups entries, such as all regions, and value holds the entry's
 * text. id is the key, and DictionaryItemService fills it when it is blank.
 */
package com.prirarix.riip.main.app.domain;

/**
 * 数据字典项（表dictionary_item），例如type为region的区域
 */
public class DictionaryItem {

    private String id;
    private String type;
    private String value;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
