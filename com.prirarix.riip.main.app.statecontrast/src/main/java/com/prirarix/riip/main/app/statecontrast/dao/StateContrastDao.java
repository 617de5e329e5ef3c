/*
 * Reads and writes rows of the state_contrast table as StateContrast beans through Apache Commons
 * DbUtils. Each method builds a fresh QueryRunner over the injected DataSource, so a connection is
 * taken and released per call and the DataSource is the only state shared between calls. Writes
 * bind the bean's getters by position to the ? placeholders, and reads map columns back onto the
 * bean by name. Failures are logged and turned into false, null or an empty list rather than
 * thrown, so callers must check what comes back.
 */
package com.prirarix.riip.main.app.statecontrast.dao;

import com.prirarix.riip.main.app.dao.BaseDao;
import com.prirarix.riip.main.app.statecontrast.domain.StateContrast;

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
 * Marked creatable so the Eclipse e4 injector can build an instance on demand and fill the
 * datasource field.
 */
@Creatable
public class StateContrastDao implements BaseDao<StateContrast,String> {

    private static final Logger LOGGER = LoggerFactory.getLogger(StateContrastDao.class);

    /**
     * Stays null until injection, so methods only work on instances the injector created.
     */
    @Inject
    private DataSource datasource;

    @Override
    public boolean insert(StateContrast statusCompare) {
        QueryRunner queryRunner = new QueryRunner(datasource);
        // Twenty columns against twenty placeholders; the params array below must list values in
        // exactly this column order.
        String sql = "insert into state_contrast(id,device_id,plugin_id,uri, name, task_from, gather_time_first,"+
                                    "progress_first, elapsed_time_first, gather_status_first, log_name_first, gather_time_second,"+
                                    " progress_second, elapsed_time_second, gather_status_second, log_name_second,"+
                                    " task_name, exception, risk_num, log_url "
                                    +")"
                                    + "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try {
            // The id comes from the caller's bean, so the caller must set it before inserting.
            Object[] params = {statusCompare.getId(),statusCompare.getDeviceId(), statusCompare.getPluginId(),
                               statusCompare.getUri(),statusCompare.getName(), statusCompare.getTaskFrom(),
                               statusCompare.getGatherTimeFirst(), statusCompare.getProgressFirst(), statusCompare.getElapsedTimeFirst(),
                               statusCompare.getGatherStatusFirst(), statusCompare.getLogNameFirst(), statusCompare.getGatherTimeSecond(),
                               statusCompare.getProgressSecond(), statusCompare.getElapsedTimeSecond(), statusCompare.getGatherStatusSecond(),
                               statusCompare.getLogNameSecond(),statusCompare.getTaskName(), statusCompare.getException(), statusCompare.getRiskNum(),
                               statusCompare.getLogUrl()};
            int i = queryRunner.update(sql, params);
            // True only when exactly one row was written.
            return i==1;
        } catch (Exception e) {
            // The exception is logged and swallowed, and control falls through to return false.
            LOGGER.error("insert statusCompare failed", e);
        }
        return false;
    }

    /**
     * Sends every bean as one JDBC batch with the same column order as insert. It returns true
     * whenever the batch runs without an exception, and the per-row counts from batch are not
     * checked.
     */
    public boolean batchInsert(List<StateContrast> statusCompares){
        QueryRunner queryRunner = new QueryRunner(datasource);
        String sql = "insert into state_contrast(id,device_id,plugin_id,uri, name, task_from, gather_time_first,"+
                "progress_first, elapsed_time_first, gather_status_first, log_name_first, gather_time_second,"+
                " progress_second, elapsed_time_second, gather_status_second, log_name_second,"+
                " task_name, exception, risk_num, log_url"
                +")"
                + "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try {
            List<Object[]> paramsList = new ArrayList<>();
            for (StateContrast statusCompare : statusCompares) {
                Object[] params = {statusCompare.getId(),statusCompare.getDeviceId(), statusCompare.getPluginId(),
                                   statusCompare.getUri(),statusCompare.getName(), statusCompare.getTaskFrom(),
                                   statusCompare.getGatherTimeFirst(), statusCompare.getProgressFirst(), statusCompare.getElapsedTimeFirst(),
                                   statusCompare.getGatherStatusFirst(), statusCompare.getLogNameFirst(), statusCompare.getGatherTimeSecond(),
                                   statusCompare.getProgressSecond(), statusCompare.getElapsedTimeSecond(), statusCompare.getGatherStatusSecond(),
                                   statusCompare.getLogNameSecond(),statusCompare.getTaskName(), statusCompare.getException(), statusCompare.getRiskNum(),
                                   statusCompare.getLogUrl()};
                paramsList.add(params);
            }
            // Builds one Object[] per bean, so three beans give a 3 by 20 parameter matrix.
            queryRunner.batch(sql,paramsList.toArray(new Object[statusCompares.size()][]));
            return true;
        } catch (Exception e) {
            LOGGER.error("batch insert statusCompares failed", e);
            return false;
        }
    }

    @Override
    public boolean deleteByPrimaryKey(String primaryKey) {
        QueryRunner queryRunner = new QueryRunner(datasource);
        // True only when exactly one row was removed, so an id that matches nothing returns false.
        String sql = "delete state_contrast where id=?";
        try {
            Object[] params = {primaryKey};
            int i = queryRunner.update(sql, params);
            return i==1;
        } catch (Exception e) {
            LOGGER.error("delete state_contrast failed", e);
        }
        return false;
    }

    /**
     * Runs one delete per id in a single batch. Ids that match no row still leave the result true,
     * as long as no exception is thrown.
     */
    public boolean batchDeleteByPrimaryKeys(List<String> primaryKeys){
        QueryRunner queryRunner = new QueryRunner(datasource);
        String sql = "delete state_contrast where id=?";
        try {
            List<Object[]> paramsList = new ArrayList<>();
            for (String primaryKey : primaryKeys) {
                Object[] params = {primaryKey};
                paramsList.add(params);
            }
            queryRunner.batch(sql,paramsList.toArray(new Object[primaryKeys.size()][]));
            return true;
        } catch (Exception e) {
            LOGGER.error("batch delete stateContrast failed", e);
            return false;
        }
    }

    /**
     * Changes a single column of one row. The key is pasted into the SQL text as the column name,
     * so it must be a real state_contrast column; only value and id are bound. Example: key
     * risk_num, value 3, id "7" gives "update state_contrast set risk_num=?  WHERE id=?" with
     * params [3, "7"].
     */
    public boolean updateByPrimaryKey(String primaryKey,String key,Object value) { QueryRunner queryRunner = new QueryRunner(datasource);
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("update state_contrast set ")
                .append(key)
                .append("=?  ")
                .append("WHERE ")
                .append("id")
                .append("=?");
        String sql = sqlBuilder.toString();
        try {
            Object[] params = {value,primaryKey};
            int i = queryRunner.update(sql, params);
            return i==1;
        } catch (Exception e) {
            LOGGER.error("update state_contrast failed", e);
        }
        return false;
    }

    /**
     * Like the single-column update, but the WHERE column is also pasted in by name. Every
     * matching row is changed, yet the method returns true only when exactly one row matched.
     */
    public boolean updateByColumnValue(String columnKey,String columnValue,String key,String value) { QueryRunner queryRunner = new QueryRunner(datasource);
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("update state_contrast set ")
                .append(key)
                .append("=?  ")
                .append("WHERE ")
                .append(columnKey)
                .append("=?");
        String sql = sqlBuilder.toString();
        try {
            Object[] params = {value,columnValue};
            int i = queryRunner.update(sql, params);
            return i==1;
        } catch (Exception e) {
            LOGGER.error("update state_contrast failed", e);
        }
        return false;
    }

    @Override
    public StateContrast selectByPrimaryKey(String primaryKey) {
        QueryRunner queryRunner = new QueryRunner(datasource);
        String sql = "select * from state_contrast where id=?";
        // GenerousBeanProcessor matches column names to properties ignoring underscores and case,
        // so gather_time_first fills gatherTimeFirst.
        BeanHandler<StateContrast> handler = new BeanHandler<>(StateContrast.class, new BasicRowProcessor(new GenerousBeanProcessor()));
        Object[] params = {primaryKey};
        try {
            // BeanHandler yields null when no row matches, so a null result means either not found
            // or a failed query.
            return queryRunner.query(sql, handler, params);
        } catch (Exception e) {
            LOGGER.error("select statusCompare failed", e);
        }
        return null;
    }

    public List<StateContrast> selectAll() {
        QueryRunner queryRunner = new QueryRunner(datasource);
        // Casting id to int sorts numerically, so "10" comes before "9" in descending order, where
        // text order would put "9" first. Every id must therefore parse as an integer.
        String sql = "select * from state_contrast order by cast(id as int) desc";
        BeanListHandler<StateContrast> handler = new BeanListHandler<>(StateContrast.class,
                                                             new BasicRowProcessor(new GenerousBeanProcessor()));
        // Pre-filled so that a failed query returns an empty list rather than null.
        List<StateContrast> statusCompares = new ArrayList<>();
        try {
            statusCompares = queryRunner.query(sql, handler);
        } catch (Exception e) {
            LOGGER.error("select all statusCompares failed", e);
        }
        return statusCompares;
    }

    /**
     * Writes only software_version for one id and returns true when exactly one row changed.
     */
    public boolean updateSoftwareVersion(String id, String softwareVersion) {
        QueryRunner queryRunner = new QueryRunner(datasource);
        String sql = "update state_contrast set software_version=? WHERE id=?";
        try {
            Object[] params = {softwareVersion, id};
            int i = queryRunner.update(sql, params);
            return i==1;
        } catch (Exception e) {
            LOGGER.error("update state_contrast's software_version failed", e);
        }
        return false;
    }

    @Override
    public boolean updateByPrimaryKey(StateContrast record) {
        QueryRunner queryRunner = new QueryRunner(datasource);
        // The SET columns follow the params order below, and id binds last because it fills the
        // WHERE placeholder.
        String sql = "update state_contrast set device_id=?, plugin_id=?, uri=?, name=?, task_from=?, " +
                "gather_time_first=?, progress_first=?,  elapsed_time_first=?, gather_status_first=?, "+
                "log_name_first=?, gather_time_second=?, progress_second=?,  "+
                "elapsed_time_second=?, gather_status_second=?, log_name_second=?, task_name=?, " +
                "exception=?, risk_num=?, log_url=?" +
                "WHERE id=?";
        try {
            // Same field order as the SET list, with record.getId() last for the WHERE clause.
            Object[] params = {record.getDeviceId(),record.getPluginId(),record.getUri(), record.getName(),record.getTaskFrom(),
                               record.getGatherTimeFirst(),record.getProgressFirst(),record.getElapsedTimeFirst(),
                               record.getGatherStatusFirst(),record.getLogNameFirst(),record.getGatherTimeSecond(),record.getProgressSecond(),
                               record.getElapsedTimeSecond(), record.getGatherStatusSecond(), record.getLogNameSecond(),record.getTaskName(),
                               record.getException(),record.getRiskNum(), record.getLogUrl(), record.getId()};
            int i = queryRunner.update(sql, params);
            return i==1;
        } catch (Exception e) {
            LOGGER.error("update state_contrast failed", e);
        }
        return false;
    }
}
