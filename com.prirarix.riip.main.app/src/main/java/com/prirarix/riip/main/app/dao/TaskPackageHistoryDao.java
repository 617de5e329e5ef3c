/*
 * Stores the history rows of task package runs in task_package_history through commons-dbutils,
 * with one QueryRunner per call on the injected DataSource. The type and scene enums are written
 * by name, and selectByScene compares against that stored name. Each method catches and logs every
 * exception and signals failure with false or an empty list.
 */
package com.prirarix.riip.main.app.dao;

import com.prirarix.riip.main.app.domain.TaskPackageHistory;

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
public class TaskPackageHistoryDao {

  private static final Logger LOGGER = LoggerFactory.getLogger(TaskPackageHistoryDao.class);

  @Inject
  private DataSource datasource;

  public boolean insert(TaskPackageHistory record) {
    QueryRunner queryRunner = new QueryRunner(datasource);
    String sql =
            "insert into task_package_history(id, task_name, task_count, aborted_task_count, operator, "
                + "type, begin_time, end_time, elapsed_seconds, scene)"
                + "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    try {
      // getType() and getScene() are dereferenced with .name(), so a record with either one null
      // throws here and insert returns false.
      Object[] params =
          {record.getId(), record.getTaskName(), record.getTaskCount(),
              record.getAbortedTaskCount(), record.getOperator(), record.getType().name(),
              record.getBeginTime(), record.getEndTime(), record.getElapsedSeconds(),
              record.getScene().name()};

      int i = queryRunner.update(sql, params);
      return i == 1;
    } catch (Exception e) {
      LOGGER.error("insert task_package_history failed", e);
    }
    return false;
  }

  public boolean deleteByPrimaryKey(String id) {
    QueryRunner queryRunner = new QueryRunner(datasource);
    String sql = "delete from task_package_history where id=?";
    try {
      Object[] params = {id};
      int i = queryRunner.update(sql, params);
      // False when no row has this id, because exactly one deleted row is required.
      return i == 1;
    } catch (Exception e) {
      LOGGER.error("delete task_package_history failed", e);
    }
    return false;
  }

  /**
   * 删除开始时间早于date（yyyy-MM-dd HH:mm:ss）的记录
   */
  public boolean deleteRecordBefore(String date) {
    QueryRunner queryRunner = new QueryRunner(datasource);
    String sql = "delete from task_package_history where begin_time<?";
    try {
      Object[] params = {date};
      // The row count is ignored, so true means only that the statement ran, even if no row was
      // older than date.
      queryRunner.update(sql, params);
      return true;
    } catch (Exception e) {
      LOGGER.error("delete task_package_history before " + date + " failed", e);
    }
    return false;
  }

  public boolean updateByPrimaryKey(TaskPackageHistory record) {
    QueryRunner queryRunner = new QueryRunner(datasource);
    String sql =
            "update task_package_history set task_name=?, task_count=?, aborted_task_count=?, "
                + "operator=?, type=?, begin_time=?, end_time=?, elapsed_seconds=?, scene=? WHERE id=?";
    try {
      // The same null rule as insert applies to type and scene; id comes last for the WHERE
      // clause.
      Object[] params =
          {record.getTaskName(), record.getTaskCount(), record.getAbortedTaskCount(),
              record.getOperator(), record.getType().name(), record.getBeginTime(),
              record.getEndTime(), record.getElapsedSeconds(), record.getScene().name(),
              record.getId()};

      int i = queryRunner.update(sql, params);
      return i == 1;
    } catch (Exception e) {
      LOGGER.error("update task_package_history failed", e);
    }
    return false;
  }

  public List<TaskPackageHistory> selectByScene(String scene) {
    QueryRunner queryRunner = new QueryRunner(datasource);
    // scene is compared with the stored enum name, so pass the scene's name(). Rows come back
    // sorted by id, descending.
    String sql = "select * from task_package_history where scene=? order by id desc";
    BeanListHandler<TaskPackageHistory> handler =
            new BeanListHandler<>(TaskPackageHistory.class, new BasicRowProcessor(
                new GenerousBeanProcessor()));
    Object[] params = {scene};
    List<TaskPackageHistory> records = new ArrayList<>();
    try {
      records = queryRunner.query(sql, handler, params);
    } catch (Exception e) {
      LOGGER.error("select task_package_history by scene failed", e);
    }
    // Empty, never null, on failure.
    return records;
  }
}
