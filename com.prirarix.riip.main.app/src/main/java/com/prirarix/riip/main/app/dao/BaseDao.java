/*
 * Generic CRUD contract for one entity type T keyed by KEY, where writes report success as a
 * boolean.
 */
package com.prirarix.riip.main.app.dao;

import java.util.List;

public interface BaseDao<T, KEY> {

  public boolean insert(T record);

  public boolean deleteByPrimaryKey(KEY key);

  public boolean updateByPrimaryKey(T record);

  public T selectByPrimaryKey(KEY key);

  public List<T> selectAll();
}
