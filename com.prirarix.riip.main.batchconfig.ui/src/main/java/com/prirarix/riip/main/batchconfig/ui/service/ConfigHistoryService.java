/*
 * Thin service over ConfigResultDao that e4 dependency injection can create on demand. Both
 * methods pass straight through to the DAO and return its results unchanged.
 */
package com.prirarix.riip.main.batchconfig.ui.service;

import com.prirarix.riip.main.batchconfig.ui.dao.ConfigResultDao;
import com.prirarix.riip.main.batchconfig.ui.domain.ConfigResult;

import java.util.List;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 批量配置历史记录服务类
 * Used for Dependency Injection
 */
@Creatable
public class ConfigHistoryService {

    /**
     * Field injection fills this after construction, so the methods work only on an instance
     * obtained through injection.
     */
    @Inject
    private ConfigResultDao configResultDao;

    /**
     * 添加一条配置结果记录
     */
    public boolean insert(ConfigResult configResult) {
        return configResultDao.insert(configResult);
    }

    /**
     * 查询所有配置结果记录
     */
    public List<ConfigResult> selectAll() {
        return configResultDao.selectAll();
    }

}
