/*
 * Reads and writes db_version rows keyed by module_id, each holding a version_id and a
 * modified_date. It uses the same commons-dbutils pattern as CustomerDao: a new QueryRunner per
 * call, positional parameters, and every exception logged and turned into false, null or an empty
 * list.
 */
package com.prirarix.riip.main.app.dao;

import com.prirarix.riip.main.app.domain.DbVersion;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.sql.DataSource;

import org.apache.commons.dbutils.BasicRowProcessor;
import org.apache.commons.dbutils.GenerousBeanProcessor;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.BeanHandler;
import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
public class DbVersionDao implements BaseDao<DbVersion, String> {

  private static final Logger LOGGER = LoggerFactory.getLogger(DbVersionDao.class);

  @Inject
  private DataSource datasource;

  @Override
  public boolean insert(DbVersion record) {
    QueryRunner queryRunner = new QueryRunner(datasource);
    String sql =
            "insert into db_version(module_id,version_id,modified_date )" + "values(?, ?, ?)";

    try {
      // Values bind in the listed column order, and the result is true only when exactly one row
      // was inserted.
      Object[] params = {record.getModuleId(), record.getVersionId(), record.getModifiedDate()};
      int i = queryRunner.update(sql, params);
      return i == 1;
    } catch (Exception e) {
      LOGGER.error("inert DbVersion failed", e);
    }
    return false;
  }

  @Override
  public boolean deleteByPrimaryKey(String moduleId) {
    QueryRunner queryRunner = new QueryRunner(datasource);
    String sql = "delete from db_version where module_id=?";
    try {
      Object[] params = {moduleId};
      int i = queryRunner.update(sql, params);
      // False when no row has that module_id, as well as on error.
      return i == 1;
    } catch (Exception e) {
      LOGGER.error("delete DbVersion failed", e);
    }
    return false;
  }

  @Override
  public boolean updateByPrimaryKey(DbVersion record) {
    QueryRunner queryRunner = new QueryRunner(datasource);
    String sql = "update db_version set version_id=?, modified_date=? WHERE module_id=?";
    try {
      // module_id is bound last because it belongs to the WHERE clause; a module with no row yet
      // gives false, so a new module needs insert rather than update.
      Object[] params = {record.getVersionId(), record.getModifiedDate(), record.getModuleId()};
      int i = queryRunner.update(sql, params);
      return i == 1;
    } catch (Exception e) {
      LOGGER.error("update DbVersion failed", e);
    }
    return false;
  }

  @Override
  public DbVersion selectByPrimaryKey(String moduleId) {
    QueryRunner queryRunner = new QueryRunner(datasource);
    String sql = "select * from db_version where module_id=?";
    BeanHandler<DbVersion> handler =
            new BeanHandler<>(DbVersion.class, new BasicRowProcessor(new GenerousBeanProcessor()));
    Object[] params = {moduleId};
    try {
      // Returns null when the module has no row, which is also the result after a logged error.
      return queryRunner.query(sql, handler, params);
    } catch (Exception e) {
      LOGGER.error("select DbVersion failed", e);
    }
    return null;
  }

  @Override
  public List<DbVersion> selectAll() {
    QueryRunner queryRunner = new QueryRunner(datasource);
    String sql = "select * from db_version";
    BeanListHandler<DbVersion> handler =
            new BeanListHandler<>(DbVersion.class, new BasicRowProcessor(
                new GenerousBeanProcessor()));
    // Empty by default so that a failed query still returns a list.
    List<DbVersion> records = new ArrayList<>();
    try {
      records = queryRunner.query(sql, handler);
    } catch (Exception e) {
      LOGGER.error("select all DbVersion failed", e);
    }
    return records;
  }

}
