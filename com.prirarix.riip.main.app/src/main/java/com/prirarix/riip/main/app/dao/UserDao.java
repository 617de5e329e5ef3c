/*
 * Updates and looks up rows of the user table and maps them to User beans through
 * GenerousBeanProcessor. Each method gets its own QueryRunner on the injected DataSource and turns
 * any exception into a logged false or null.
 */
package com.prirarix.riip.main.app.dao;

import com.prirarix.riip.main.app.domain.User;

import javax.inject.Inject;
import javax.sql.DataSource;

import org.apache.commons.dbutils.BasicRowProcessor;
import org.apache.commons.dbutils.GenerousBeanProcessor;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.BeanHandler;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
public class UserDao {

  private static final Logger LOGGER = LoggerFactory.getLogger(UserDao.class);

  @Inject
  private DataSource datasource;

  public boolean updateByPrimaryKey(User record) {
    QueryRunner queryRunner = new QueryRunner(datasource);
    // Only account, name, company, mobilephone and email change. The result is true only if
    // exactly one row has the record's id.
    String sql =
            "update user set account=?, name=?, company=?, mobilephone=?, email=? WHERE id=?";
    try {
      Object[] params =
          {record.getAccount(), record.getName(), record.getCompany(), record.getMobilephone(),
              record.getEmail(), record.getId()};

      int i = queryRunner.update(sql, params);
      return i == 1;
    } catch (Exception e) {
      LOGGER.error("update user failed", e);
    }
    return false;
  }

  public User selectByPrimaryKey(String id) {
    QueryRunner queryRunner = new QueryRunner(datasource);
    String sql = "select * from user where id=?";
    BeanHandler<User> handler =
            new BeanHandler<>(User.class, new BasicRowProcessor(new GenerousBeanProcessor()));
    Object[] params = {id};
    try {
      // null both when no user has this id and when the query fails.
      return queryRunner.query(sql, handler, params);
    } catch (Exception e) {
      LOGGER.error("select user failed", e);
    }
    return null;
  }

  public User selectByAccount(String account) {
    QueryRunner queryRunner = new QueryRunner(datasource);
    String sql = "select * from user where account=?";
    BeanHandler<User> handler =
            new BeanHandler<>(User.class, new BasicRowProcessor(new GenerousBeanProcessor()));
    Object[] params = {account};
    try {
      // If several users share an account, BeanHandler returns the first row the database yields.
      // No match, or an error, gives null.
      return queryRunner.query(sql, handler, params);
    } catch (Exception e) {
      LOGGER.error("select user failed", e);
    }
    return null;
  }
}
