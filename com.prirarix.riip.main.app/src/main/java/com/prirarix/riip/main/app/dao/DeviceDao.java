/*
 * Reads and writes rows of the device table through commons-dbutils. Each public method builds a
 * QueryRunner on the injected DataSource, so every call gets and releases its own connection. Each
 * public method also catches every exception, logs it, and returns false, null or an empty list
 * instead of throwing. Reads map columns onto DeviceVo with GenerousBeanProcessor, which matches
 * snake_case column names to camelCase properties. Enum fields are written by name through nameOf.
 */
package com.prirarix.riip.main.app.dao;

import com.prirarix.riip.main.app.dto.DeviceVo;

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

/**
 * 设备表device。连接信息都在uri列中（见DeviceVo），客户名称由customer_id关联customer表查出
 */
@Creatable
public class DeviceDao {

  private static final Logger LOGGER = LoggerFactory.getLogger(DeviceDao.class);

  /**
   * The left join keeps devices whose customer_id is null or matches no customer; for those rows
   * customer_name comes back null.
   */
  private static final String SELECT_SQL =
          "select d.*, c.name customer_name from device d left join customer c on d.customer_id=c.id";

  @Inject
  private DataSource datasource;

  public boolean insert(DeviceVo record) {
    QueryRunner queryRunner = new QueryRunner(datasource);
    // The 14 columns line up one to one with the 14 values from insertParams, so adding a column
    // means changing both in the same order.
    String sql =
            "insert into device(id, uri, plugin_id, name, model, type, serial_number, hardware_version, "
                + "software_version, region, customer_id, vendor_id, created_date, last_state)"
                + "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    try {
      int i = queryRunner.update(sql, insertParams(record));
      // True only when exactly one row was inserted; a failing statement throws into the catch and
      // ends as false.
      return i == 1;
    } catch (Exception e) {
      LOGGER.error("insert device failed", e);
    }
    return false;
  }

  public boolean batchInsert(List<DeviceVo> records) {
    QueryRunner queryRunner = new QueryRunner(datasource);
    // Uses the same column list as insert; keep both statements and insertParams in step.
    String sql =
            "insert into device(id, uri, plugin_id, name, model, type, serial_number, hardware_version, "
                + "software_version, region, customer_id, vendor_id, created_date, last_state)"
                + "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    try {
      List<Object[]> paramsList = new ArrayList<>();
      for (DeviceVo record : records) {
        paramsList.add(insertParams(record));
      }

      // All rows go to the driver as one JDBC batch. The method returns true whenever nothing
      // throws, without looking at per-row update counts.
      queryRunner.batch(sql, paramsList.toArray(new Object[records.size()][]));
      return true;
    } catch (Exception e) {
      LOGGER.error("batch insert device failed", e);
    }
    return false;
  }

  /**
   * The parameter order mirrors the insert column list. type and state are written as enum names,
   * and a null enum becomes SQL null.
   */
  private Object[] insertParams(DeviceVo record) {
    Object[] params =
        {record.getId(), record.getUri(), record.getPluginId(), record.getName(), record.getModel(),
            nameOf(record.getType()), record.getSerialNumber(), record.getHardwareVersion(),
            record.getSoftwareVersion(), record.getRegion(), record.getCustomerId(),
            record.getVendorId(), record.getCreatedDate(), nameOf(record.getState())};
    return params;
  }

  public boolean batchDeleteByPrimaryKeys(List<String> ids) {
    QueryRunner queryRunner = new QueryRunner(datasource);
    String sql = "delete from device where id=?";
    try {
      List<Object[]> paramsList = new ArrayList<>();
      for (String id : ids) {
        Object[] params = {id};
        paramsList.add(params);
      }
      // True whenever the batch runs, even if some ids matched no row.
      queryRunner.batch(sql, paramsList.toArray(new Object[ids.size()][]));
      return true;
    } catch (Exception e) {
      LOGGER.error("batch delete device failed", e);
    }
    return false;
  }

  public boolean updateByPrimaryKey(DeviceVo record) {
    QueryRunner queryRunner = new QueryRunner(datasource);
    String sql =
            "update device set uri=?, plugin_id=?, name=?, model=?, type=?, serial_number=?, "
                + "hardware_version=?, software_version=?, region=?, customer_id=?, vendor_id=?, "
                + "last_state=? WHERE id=?";
    try {
      // created_date is not in the set list, so an update keeps the original creation date. The id
      // comes last because it fills the WHERE clause.
      Object[] params =
          {record.getUri(), record.getPluginId(), record.getName(), record.getModel(),
              nameOf(record.getType()), record.getSerialNumber(), record.getHardwareVersion(),
              record.getSoftwareVersion(), record.getRegion(), record.getCustomerId(),
              record.getVendorId(), nameOf(record.getState()), record.getId()};

      int i = queryRunner.update(sql, params);
      return i == 1;
    } catch (Exception e) {
      LOGGER.error("update device failed", e);
    }
    return false;
  }

  /**
   * 更新id为primaryKey的设备的一列
   */
  public boolean updateByPrimaryKey(String primaryKey, String key, Object value) {
    QueryRunner queryRunner = new QueryRunner(datasource);
    // Only value and id are bound parameters; key goes into the SQL text as the column name. key
    // must therefore name a device column, and an unknown name fails the statement, which returns
    // false.
    String sql = "update device set " + key + "=? WHERE id=?";
    try {
      Object[] params = {value, primaryKey};
      int i = queryRunner.update(sql, params);
      return i == 1;
    } catch (Exception e) {
      LOGGER.error("update device failed", e);
    }
    return false;
  }

  /**
   * 把列columnKey中含有columnValue的设备的key列更新为value
   */
  public boolean updateByColumnValue(String columnKey, String columnValue, String key,
      String value) {
    QueryRunner queryRunner = new QueryRunner(datasource);
    String sql = "update device set " + key + "=? WHERE " + columnKey + " like ?";
    try {
      // Wrapping the value in % makes a substring match, so uri value abc also matches the uri
      // xabcy. A % or _ inside columnValue also acts as a wildcard.
      Object[] params = {value, "%" + columnValue + "%"};
      int i = queryRunner.update(sql, params);
      // True if at least one row changed, unlike the primary-key updates, which need exactly one.
      return i > 0;
    } catch (Exception e) {
      LOGGER.error("update device failed", e);
    }
    return false;
  }

  public boolean updateSoftwareVersion(String id, String softwareVersion) {
    QueryRunner queryRunner = new QueryRunner(datasource);
    String sql = "update device set software_version=? WHERE id=?";
    try {
      Object[] params = {softwareVersion, id};
      int i = queryRunner.update(sql, params);
      return i == 1;
    } catch (Exception e) {
      LOGGER.error("update device's software_version failed", e);
    }
    return false;
  }

  public DeviceVo selectByPrimaryKey(String id) {
    QueryRunner queryRunner = new QueryRunner(datasource);
    String sql = SELECT_SQL + " where d.id=?";
    BeanHandler<DeviceVo> handler =
            new BeanHandler<>(DeviceVo.class, new BasicRowProcessor(new GenerousBeanProcessor()));
    Object[] params = {id};
    try {
      // BeanHandler maps the first row, or gives null when nothing matches. An error also returns
      // null, so callers cannot tell the two cases apart.
      return queryRunner.query(sql, handler, params);
    } catch (Exception e) {
      LOGGER.error("select device failed", e);
    }
    return null;
  }

  /**
   * 查询列columnKey中含有columnValue的第一台设备
   */
  public DeviceVo selectByColumnValue(String columnKey, String columnValue) {
    QueryRunner queryRunner = new QueryRunner(datasource);
    // There is no ORDER BY, so when several rows match, the database decides which row comes first
    // and is returned.
    String sql = SELECT_SQL + " where d." + columnKey + " like ?";
    BeanHandler<DeviceVo> handler =
            new BeanHandler<>(DeviceVo.class, new BasicRowProcessor(new GenerousBeanProcessor()));
    Object[] params = {"%" + columnValue + "%"};
    try {
      return queryRunner.query(sql, handler, params);
    } catch (Exception e) {
      LOGGER.error("select device failed", e);
    }
    return null;
  }

  public List<DeviceVo> selectByCustomerId(String customerId) {
    QueryRunner queryRunner = new QueryRunner(datasource);
    String sql = SELECT_SQL + " where d.customer_id=? order by d.id desc";
    BeanListHandler<DeviceVo> handler =
            new BeanListHandler<>(DeviceVo.class, new BasicRowProcessor(
                new GenerousBeanProcessor()));
    Object[] params = {customerId};
    List<DeviceVo> records = new ArrayList<>();
    try {
      records = queryRunner.query(sql, handler, params);
    } catch (Exception e) {
      LOGGER.error("select device by customer_id failed", e);
    }
    // Returns an empty list, not null, when the query fails, so a failure looks the same as a
    // customer with no devices.
    return records;
  }

  public List<DeviceVo> selectAll() {
    QueryRunner queryRunner = new QueryRunner(datasource);
    String sql = SELECT_SQL + " order by d.id desc";
    BeanListHandler<DeviceVo> handler =
            new BeanListHandler<>(DeviceVo.class, new BasicRowProcessor(
                new GenerousBeanProcessor()));
    List<DeviceVo> records = new ArrayList<>();
    try {
      records = queryRunner.query(sql, handler);
    } catch (Exception e) {
      LOGGER.error("select all device failed", e);
    }
    // On error this also yields an empty list, which looks the same as an empty table.
    return records;
  }

  private static String nameOf(Enum<?> value) {
    return value != null ? value.name() : null;
  }
}
