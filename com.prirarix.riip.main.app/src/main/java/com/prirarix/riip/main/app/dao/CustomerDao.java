/*
 * Stores Customer beans in the customer table through commons-dbutils. Each method creates a
 * QueryRunner on the injected DataSource, binds positional parameters and catches every exception.
 * It logs the exception and returns false, null or an empty list, so callers learn of a failure
 * only from the return value. Reads map columns to bean properties with GenerousBeanProcessor,
 * which also matches underscore column names such as archive_id to archiveId.
 */
package com.prirarix.riip.main.app.dao;

import com.prirarix.riip.main.app.domain.Customer;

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
public class CustomerDao implements BaseDao<Customer, String> {

  private static final Logger LOGGER = LoggerFactory.getLogger(CustomerDao.class);

  @Inject
  private DataSource datasource;

  @Override
  public boolean insert(Customer record) {
    QueryRunner queryRunner = new QueryRunner(datasource);
    // Eleven columns and eleven placeholders; the params array below must list the getters in the
    // same order, so a new column means changing both.
    String sql =
            "insert into customer(id,archive_id,name, type, contact_person, "
                + "contact_person_phone,contact_person_role, engineer, province, address,relevance_csos)"
                + "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?)";

    try {
      Object[] params =
          {record.getId(), record.getArchiveId(), record.getName(), record.getType(),
              record.getContactPerson(), record.getContactPersonPhone(),
              record.getContactPersonRole(), record.getEngineer(), record.getProvince(),
              record.getAddress(), record.getRelevanceCsos()};

      int i = queryRunner.update(sql, params);
      // True only when exactly one row was inserted.
      return i == 1;
    } catch (Exception e) {
      LOGGER.error("insert customer failed", e);
    }
    return false;
  }

  /**
   * Sends all rows as one JDBC batch using the same statement as insert, and returns true whenever
   * the batch call completes, without checking the per-row counts it returns.
   */
  public boolean batchInsert(List<Customer> records) {
    QueryRunner queryRunner = new QueryRunner(datasource);
    String sql =
            "insert into customer(id,archive_id,name, type, contact_person, "
                + "contact_person_phone,contact_person_role, engineer, province, address,relevance_csos)"
                + "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?)";

    try {
      List<Object[]> paramsList = new ArrayList<>();
      for (Customer record : records) {
        Object[] params =
            {record.getId(), record.getArchiveId(), record.getName(), record.getType(),
                record.getContactPerson(), record.getContactPersonPhone(),
                record.getContactPersonRole(), record.getEngineer(), record.getProvince(),
                record.getAddress(), record.getRelevanceCsos()};

        paramsList.add(params);
      }

      // Each customer becomes one row of the Object[][] argument, in list order.
      queryRunner.batch(sql, paramsList.toArray(new Object[records.size()][]));
      return true;
    } catch (Exception e) {
      LOGGER.error("batch insert customer failed", e);
    }
    return false;
  }

  @Override
  public boolean deleteByPrimaryKey(String id) {
    QueryRunner queryRunner = new QueryRunner(datasource);
    String sql = "delete customer where id=?";
    try {
      Object[] params = {id};
      int i = queryRunner.update(sql, params);
      // An id that matches no row returns false without logging, so false alone does not tell a
      // missing row from a failure.
      return i == 1;
    } catch (Exception e) {
      LOGGER.error("delete customer failed", e);
    }
    return false;
  }

  public boolean batchDeleteByPrimaryKeys(List<String> ids) {
    QueryRunner queryRunner = new QueryRunner(datasource);
    String sql = "delete customer where id=?";
    try {
      List<Object[]> paramsList = new ArrayList<>();
      for (String id : ids) {
        Object[] params = {id};
        paramsList.add(params);
      }
      // Returns true once the batch runs, however many of the ids matched a row.
      queryRunner.batch(sql, paramsList.toArray(new Object[ids.size()][]));
      return true;
    } catch (Exception e) {
      LOGGER.error("batch delete customer failed", e);
    }
    return false;
  }

  @Override
  public boolean updateByPrimaryKey(Customer record) {
    QueryRunner queryRunner = new QueryRunner(datasource);
    String sql =
            "update customer set name=?, archive_id=?, type=?, contact_person=?, "
                + "contact_person_phone=?, contact_person_role=?,  engineer=?,  province=?,  address=?,  relevance_csos=? WHERE id=?";
    try {
      // Order follows the SET clause, so archive_id is bound second and id last for the WHERE
      // clause; for example, swapping name and archive_id here would write each into the other's
      // column.
      Object[] params =
          {record.getName(), record.getArchiveId(), record.getType(), record.getContactPerson(),
              record.getContactPersonPhone(), record.getContactPersonRole(), record.getEngineer(),
              record.getProvince(), record.getAddress(), record.getRelevanceCsos(), record.getId()};

      int i = queryRunner.update(sql, params);
      return i == 1;
    } catch (Exception e) {
      LOGGER.error("update customer failed", e);
    }
    return false;
  }

  @Override
  public Customer selectByPrimaryKey(String id) {
    QueryRunner queryRunner = new QueryRunner(datasource);
    String sql = "select * from customer where id=?";
    BeanHandler<Customer> handler =
            new BeanHandler<>(Customer.class, new BasicRowProcessor(new GenerousBeanProcessor()));
    Object[] params = {id};
    try {
      // BeanHandler builds a bean from the first row only and returns null when no row matches; an
      // error also returns null, after logging.
      return queryRunner.query(sql, handler, params);
    } catch (Exception e) {
      LOGGER.error("select customer failed", e);
    }
    return null;
  }

  /**
   * Name is not the key, so when several customers share a name only the first row returned is
   * mapped.
   */
  public Customer selectByName(String name) {
    QueryRunner queryRunner = new QueryRunner(datasource);
    String sql = "select * from customer where name=?";
    BeanHandler<Customer> handler =
            new BeanHandler<>(Customer.class, new BasicRowProcessor(new GenerousBeanProcessor()));
    Object[] params = {name};
    try {
      return queryRunner.query(sql, handler, params);
    } catch (Exception e) {
      LOGGER.error("select customer failed", e);
    }
    return null;
  }

  @Override
  public List<Customer> selectAll() {
    QueryRunner queryRunner = new QueryRunner(datasource);
    String sql = "select * from customer order by id desc";
    BeanListHandler<Customer> handler =
            new BeanListHandler<>(Customer.class, new BasicRowProcessor(
                new GenerousBeanProcessor()));
    // Starts as an empty list so that a failed query returns empty instead of null.
    List<Customer> records = new ArrayList<>();
    try {
      records = queryRunner.query(sql, handler);
    } catch (Exception e) {
      LOGGER.error("select all customer failed", e);
    }
    return records;
  }
}
