/*
 * Declares a generic data-access contract for records of type T keyed by KEY: insert, delete,
 * update, lookup by key and list all.
 */
package com.prirarix.riip.main.batchconfig.ui.dao;

import java.util.List;

public interface BaseDao<T, KEY> {

    /**
     * 插入
     */
    public boolean insert(T record);

    /**
     * 根据主键删除记录
     */
    public boolean deleteByPrimaryKey(KEY key);

    /**
     * 更新数据
     */
    public boolean updateByPrimaryKey(T record);

    /**
     * 根据主键查询
     */
    public T selectByPrimaryKey(KEY id);

    /**
     * 查询所有
     */
    public List<T> selectAll();

}
