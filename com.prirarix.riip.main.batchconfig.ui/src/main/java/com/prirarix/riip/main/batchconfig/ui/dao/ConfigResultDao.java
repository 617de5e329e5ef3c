/*
 * Stores configuration results in the config_history table and reads them back, using
 * commons-dbutils over a DataSource injected by the Eclipse e4 container. Each call builds its own
 * QueryRunner, so no connection state is held between calls. Only insert and selectAll run SQL.
 * Their failures are logged and turned into false or an empty list rather than thrown.
 */
package com.prirarix.riip.main.batchconfig.ui.dao;

import com.prirarix.riip.main.batchconfig.ui.domain.ConfigResult;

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
public class ConfigResultDao implements BaseDao<ConfigResult, String> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigResultDao.class);

    @Inject
    private DataSource datasource;

    @Override
    public boolean insert(ConfigResult configResult) {
        QueryRunner queryRunner = new QueryRunner(datasource);
        // The column order here must match the parameter array below: taskpackage_id takes
        // getTaskPackageId(), create_time takes getCreateTime(), and so on.
        String sql = "insert into config_history("
                     + "taskpackage_id,code, device_ip, device_name, config_content, config_pre, config_next, state, abort_reason,create_time"
                     + ")" + "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try {
            Object[] params = new Object[] {
                    configResult.getTaskPackageId(),
                    configResult.getCode(),
                    configResult.getDeviceIp(),
                    configResult.getDeviceName(),
                    configResult.getConfigContent(),
                    configResult.getConfigPre(),
                    configResult.getConfigNext(),
                    configResult.getState(),
                    configResult.getAbortReason(),
                    configResult.getCreateTime() };
            int i = queryRunner.update(sql, params);
            // True only when exactly one row was written.
            return i == 1;

        } catch (Exception e) {
            LOGGER.error("inert configResult failed", e);
        }
        return false;
    }

    @Override
    public boolean deleteByPrimaryKey(String id) {
        return false;

    }

    @Override
    public boolean updateByPrimaryKey(ConfigResult record) {
        return false;
    }

    @Override
    public ConfigResult selectByPrimaryKey(String id) {
        return null;
    }

    @Override
    public List<ConfigResult> selectAll() {
        QueryRunner queryRunner = new QueryRunner(datasource);
        // Rows come back with the highest taskpackage_id first.
        String sql = "select * from config_history order by  taskpackage_id desc";
        // GenerousBeanProcessor drops underscores and ignores case when matching columns to
        // properties, so taskpackage_id maps to setTaskPackageId and create_time maps to
        // setCreateTime.
        BeanListHandler<ConfigResult> handler = new BeanListHandler<ConfigResult>(ConfigResult.class, new BasicRowProcessor(
                new GenerousBeanProcessor()));
        // This list is returned unchanged, and still empty, if the query throws.
        List<ConfigResult> records = new ArrayList<ConfigResult>();
        try {
            records = queryRunner.query(sql, handler);
        } catch (Exception e) {
            LOGGER.error("select all configResult failed", e);
        }
        return records;
    }
}
