package com.prirarix.riip.main.app.statecontrast.service;

import com.prirarix.riip.core.utils.URIUtil;
import com.prirarix.riip.main.app.dto.DeviceVo;
import com.prirarix.riip.main.app.statecontrast.dao.StateContrastDao;
import com.prirarix.riip.main.app.statecontrast.domain.StateContrast;
import com.prirarix.riip.main.app.statecontrast.dto.StateContrastVo;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.lang.Validate;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 比对数据服务类
 * Used for Dependency Injection
 */
@Creatable
public class StateContrastService {


    /**
     * Container injection replaces this default DAO; when the service is built with new, the
     * initializer's instance is used.
     */
    @Inject
    private StateContrastDao statusCompareDao = new StateContrastDao();

    /**
     * 添加状态比对任务数据
     * @throws Exception 
     */
    public boolean insert(StateContrastVo vo) throws Exception {
        StateContrast statusCompare = toDomainObject(vo);
        // Returns the DAO's result unchanged; conversion and validation errors are thrown before
        // the DAO is reached.
        return statusCompareDao.insert(statusCompare);
    }

    /**
     * 批量添加状态比对任务数据
     * @throws Exception 
     */
    public boolean batchInsert(List<StateContrastVo> statusCompareVos) throws Exception {
        List<StateContrast> statusCompares = new ArrayList<StateContrast>();
        // Every entry is converted before the DAO is called, so one failing entry aborts the whole
        // batch with nothing inserted; its cause is wrapped in a new Exception.
        for(StateContrastVo vo : statusCompareVos){
            try {
                statusCompares.add(toDomainObject(vo));
            } catch (Exception e) {
                throw new Exception(e);
            }
        }

        return statusCompareDao.batchInsert(statusCompares);
    }

    /**
     * 根据主键删除一行数据
     * 
     * @param id
     */
    public boolean deleteByPrimaryKey(String id) {
        return statusCompareDao.deleteByPrimaryKey(id);
    }

    /**
     * 根据主键批量删除行数据
     * 
     * @param ids
     */
    public boolean batchDeleteByPrimaryKey(List<String> ids) {
        return statusCompareDao.batchDeleteByPrimaryKeys(ids);
    }

    /**
     * 根据主键更新一行数据
     * 
     * @param vo
     * @throws Exception 
     */
    public boolean updateByPrimaryKey(StateContrastVo vo) throws Exception {
        StateContrast statusCompare = toDomainObject(vo);

        return statusCompareDao.updateByPrimaryKey(statusCompare);
    }

    /**
     * 根据主键和字段更新一行数据
     * @throws Exception 
     */
    public boolean updateByPrimaryKey(String id, String key, Object value) throws Exception {
        // key names the column to change; the value is passed as is, with no domain validation.
        return statusCompareDao.updateByPrimaryKey(id, key, value);
    }

    /**
     * 根据其他列的值更新一行数据
     * 
     * @param columnKey
     * @param columnValue
     * @param key
     * @param value
     * @throws Exception 
     */
    public boolean updateByColumnValue(String columnKey, String columnValue, String key, String value) throws Exception {
        return statusCompareDao.updateByColumnValue(columnKey, columnValue, key, value);
    }

    /**
     * 根据主键查询行数据
     * 
     * @param id
     * @throws Exception 
     */
    public DeviceVo selectByPrimaryKey(String id) throws Exception {
        return null;
    }

    /**
     * 查询所有数据
     * 
     */
    public List<StateContrastVo> selectAll() throws Exception {
        List<StateContrastVo> resultList = new ArrayList<StateContrastVo>();
        List<StateContrast> statusCompares = statusCompareDao.selectAll();
        // A stored URI that does not parse makes toViewObject throw, which aborts the whole
        // listing rather than skipping the row.
        for(StateContrast statusCompare : statusCompares){
            StateContrastVo vo = toViewObject(statusCompare);
            resultList.add(vo);
        }

        return resultList;
    }

    private StateContrast toDomainObject(StateContrastVo vo) throws Exception {
        StateContrast statusCompare = new StateContrast();
        // Some names differ between the two objects: statusFirst and statusSecond map to
        // gatherStatusFirst and gatherStatusSecond, and ruleResultRiskCount maps to riskNum;
        // toViewObject reverses the same pairs.
        statusCompare.setId(vo.getId());
        statusCompare.setDeviceId(vo.getDeviceId());
        statusCompare.setPluginId(vo.getPluginId());
        // The URI is stored in its string form and must be non-null at this point, since toString
        // is called on it.
        statusCompare.setUri(vo.getUri().toString());
        statusCompare.setName(vo.getName());
        statusCompare.setTaskName(vo.getTaskName());
        statusCompare.setTaskFrom(vo.getTaskFrom());

        //第一次流采集数据
        statusCompare.setGatherTimeFirst(vo.getGatherTimeFirst());
        statusCompare.setProgressFirst(vo.getProgressFirst());
        statusCompare.setElapsedTimeFirst(vo.getElapsedTimeFirst());
        statusCompare.setGatherStatusFirst(vo.getStatusFirst());
        statusCompare.setLogNameFirst(vo.getLogNameFirst());

        //第二次流采集数据
        statusCompare.setGatherTimeSecond(vo.getGatherTimeSecond());
        statusCompare.setProgressSecond(vo.getProgressSecond());
        statusCompare.setElapsedTimeSecond(vo.getElapsedTimeSecond());
        statusCompare.setGatherStatusSecond(vo.getStatusSecond());
        statusCompare.setLogNameSecond(vo.getLogNameSecond());

        statusCompare.setLogUrl(vo.getLogUrl());//文件访问路径
        statusCompare.setException(vo.getException());
        statusCompare.setRiskNum(vo.getRuleResultRiskCount());

        // Runs after copying, so a missing uri or name surfaces as the IllegalArgumentException
        // from Validate with the message given there.
        validateDomain(statusCompare);//验证参数
        return statusCompare;
    }

    private StateContrastVo toViewObject(StateContrast statusCompare) throws Exception {
        StateContrastVo vo = new StateContrastVo();
        vo.setId(statusCompare.getId());
        vo.setDeviceId(statusCompare.getDeviceId());
        vo.setPluginId(statusCompare.getPluginId());
        // new URI throws URISyntaxException when the stored string is not a valid URI.
        URI uri = new URI(statusCompare.getUri());
        vo.setUri(uri);
        vo.setException(statusCompare.getException());

        vo.setGatherTimeFirst(statusCompare.getGatherTimeFirst());
        vo.setGatherTimeSecond(statusCompare.getGatherTimeSecond());
        vo.setLogNameFirst(statusCompare.getLogNameFirst());
        vo.setLogNameSecond(statusCompare.getLogNameSecond());
        vo.setElapsedTimeFirst(statusCompare.getElapsedTimeFirst());
        vo.setElapsedTimeSecond(statusCompare.getElapsedTimeSecond());
        vo.setStatusFirst(statusCompare.getGatherStatusFirst());//当前状态
        vo.setStatusSecond(statusCompare.getGatherStatusSecond());

        //文件访问路径
        vo.setLogUrl(statusCompare.getLogUrl());
        vo.setProgressFirst(statusCompare.getProgressFirst());
        vo.setProgressSecond(statusCompare.getProgressSecond());
        vo.setRuleResultRiskCount(statusCompare.getRiskNum());

        vo.setTaskFrom(statusCompare.getTaskFrom());
        vo.setTaskName(statusCompare.getTaskName());
        vo.setName(statusCompare.getName());
        // The ip is not stored; it is read from the host of the parsed URI each time a row is
        // converted.
        vo.setIp(URIUtil.getHost(uri));
        return vo;
    }

    /**
     * Updates the software version
     * @param id
     * @param softwareVersion
     * @return true if update is successful
     */
    public boolean updateSoftwareVersion(String id, String softwareVersion) {
        // Passes straight to the DAO with no conversion or validation.
        return statusCompareDao.updateSoftwareVersion(id, softwareVersion);
    }

    private void validateDomain(StateContrast statusCompare) {
        // Only uri and name are checked; all other fields may be null.
        Validate.notNull(statusCompare.getUri(), "uri不能为空");
        Validate.notNull(statusCompare.getName(), "name不能为空");
    }

}
