/*
 * Inserts, updates and lists rows of the dictionary_item table, each call on its own QueryRunner
 * over the injected DataSource. Failures are caught, logged and reported as false or an empty list
 * rather than thrown.
 */
package com.prirarix.riip.main.app.dao;

import com.prirarix.riip.main.app.domain.DictionaryItem;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.sql.DataSource;

import org.apache.commons.dbutils.BasicRowProcessor;
import org.apache.commons.dbutils.GenerousBeanProcessor;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
public class DictionaryItemDao {

  private static final Logger LOGGER = LoggerFactory.getLogger(DictionaryItemDao.class);

  @Inject
  private DataSource datasource;

  public boolean insert(DictionaryItem record) {
    QueryRunner queryRunner = new QueryRunner(datasource);
    String sql = "insert into dictionary_item(id, type, value)" + "values(?, ?, ?)";

    try {
      Object[] params = {record.getId(), record.getType(), record.getValue()};
      int i = queryRunner.update(sql, params);
      return i == 1;
    } catch (Exception e) {
      LOGGER.error("insert dictionary_item failed", e);
    }
    return false;
  }

  public boolean updateByPrimaryKey(DictionaryItem record) {
    QueryRunner queryRunner = new QueryRunner(datasource);
    // Changes type and value of the row with the record's id. The result is false when no row has
    // that id, because the count must be exactly 1.
    String sql = "update dictionary_item set type=?, value=? WHERE id=?";
    try {
      Object[] params = {record.getType(), record.getValue(), record.getId()};
      int i = queryRunner.update(sql, params);
      return i == 1;
    } catch (Exception e) {
      LOGGER.error("update dictionary_item failed", e);
    }
    return false;
  }

  public List<DictionaryItem> selectByType(String type) {
    QueryRunner queryRunner = new QueryRunner(datasource);
    // Items come back sorted by id. GenerousBeanProcessor maps each column to the DictionaryItem
    // property whose name matches when underscores and case are ignored.
    String sql = "select * from dictionary_item where type=? order by id";
    BeanListHandler<DictionaryItem> handler =
            new BeanListHandler<>(DictionaryItem.class, new BasicRowProcessor(
                new GenerousBeanProcessor()));
    Object[] params = {type};
    List<DictionaryItem> records = new ArrayList<>();
    try {
      // A failed query leaves the preset empty list in place, so callers never get null.
      records = queryRunner.query(sql, handler, params);
    } catch (Exception e) {
      LOGGER.error("select dictionary_item by type failed", e);
    }
    return records;
  }
}
