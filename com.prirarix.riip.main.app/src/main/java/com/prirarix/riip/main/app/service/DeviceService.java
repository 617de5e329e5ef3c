/*
 * Service over the device DAO, created through Eclipse DI. Single and batch inserts first pass
 * each device through prepareInsert, which fills a blank id and a missing creation time. Every
 * other method forwards to the DAO unchanged. The column-based update and select methods take raw
 * column names and a value to look for inside that column, as their examples show.
 */
package com.prirarix.riip.main.app.service;

import com.prirarix.riip.main.app.dao.DeviceDao;
import com.prirarix.riip.main.app.dto.DeviceVo;
import com.prirarix.riip.taskdispatcher.utils.IdGenerator;

import java.util.Date;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class DeviceService {

    @Inject
    private DeviceDao deviceDao;

    /**
     * 新增设备，没有id的设备先生成id，没有创建时间的设备以当前时间为创建时间
     */
    public boolean insert(DeviceVo deviceVo) {
        prepareInsert(deviceVo);
        return deviceDao.insert(deviceVo);
    }

    /**
     * Every device is prepared before the single batch call, so each object already has an id and
     * a date even if the DAO call then fails. The caller's objects are changed in place.
     */
    public boolean batchInsert(List<DeviceVo> deviceVos) {
        for (DeviceVo deviceVo : deviceVos) {
            prepareInsert(deviceVo);
        }
        return deviceDao.batchInsert(deviceVos);
    }

    private void prepareInsert(DeviceVo deviceVo) {
        if (StringUtils.isBlank(deviceVo.getId())) {
            deviceVo.setId(IdGenerator.getId1());
        }
        // Only a null date is replaced; a creation date that is already set is kept.
        if (deviceVo.getCreatedDate() == null) {
            deviceVo.setCreatedDate(new Date());
        }
    }

    public boolean batchDeleteByPrimaryKey(List<String> ids) {
        return deviceDao.batchDeleteByPrimaryKeys(ids);
    }

    public boolean updateByPrimaryKey(DeviceVo deviceVo) {
        return deviceDao.updateByPrimaryKey(deviceVo);
    }

    /**
     * 更新一台设备的一列，例如 updateByPrimaryKey(id, "last_state", DeviceState.OFFLINE.name())
     */
    public boolean updateByPrimaryKey(String id, String key, String value) {
        // key is a column name such as last_state and value is passed as text, which is why enum
        // states go in through name().
        return deviceDao.updateByPrimaryKey(id, key, value);
    }

    /**
     * 把列columnKey中含有columnValue的设备的key列更新为value，
     * 例如 updateByColumnValue("URI", "@" + ip + ":", "PLUGIN_ID", pluginId)
     */
    public boolean updateByColumnValue(String columnKey, String columnValue, String key, String value) {
        return deviceDao.updateByColumnValue(columnKey, columnValue, key, value);
    }

    public boolean updateSoftwareVersion(String id, String softwareVersion) {
        return deviceDao.updateSoftwareVersion(id, softwareVersion);
    }

    public DeviceVo selectByPrimaryKey(String id) {
        return deviceDao.selectByPrimaryKey(id);
    }

    /**
     * 查询列columnKey中含有columnValue的设备，例如 selectByColumnValue("URI", "@" + ip + ":")
     */
    public DeviceVo selectByColumnValue(String columnKey, String columnValue) {
        return deviceDao.selectByColumnValue(columnKey, columnValue);
    }

    public List<DeviceVo> selectByCustomerId(String customerId) {
        return deviceDao.selectByCustomerId(customerId);
    }

    public List<DeviceVo> selectAll() {
        return deviceDao.selectAll();
    }
}
