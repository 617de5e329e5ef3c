/*
 * Service over the dictionary item DAO, created through Eclipse DI. insert fills a blank id with a
 * generated one; the other two calls forward unchanged.
 */
package com.prirarix.riip.main.app.service;

import com.prirarix.riip.main.app.dao.DictionaryItemDao;
import com.prirarix.riip.main.app.domain.DictionaryItem;
import com.prirarix.riip.taskdispatcher.utils.IdGenerator;

import java.util.List;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class DictionaryItemService {

    @Inject
    private DictionaryItemDao dictionaryItemDao;

    /**
     * 新增字典项，没有id的字典项先生成id
     */
    public boolean insert(DictionaryItem dictionaryItem) {
        // Null, empty and whitespace-only ids all count as blank; the new id is written into the
        // caller's object before the DAO call.
        if (StringUtils.isBlank(dictionaryItem.getId())) {
            dictionaryItem.setId(IdGenerator.getId1());
        }
        return dictionaryItemDao.insert(dictionaryItem);
    }

    public boolean updateByPrimaryKey(DictionaryItem dictionaryItem) {
        return dictionaryItemDao.updateByPrimaryKey(dictionaryItem);
    }

    /**
     * 查询某一类的字典项，例如 selectByType("region") 查询所有区域
     */
    public List<DictionaryItem> selectByType(String type) {
        return dictionaryItemDao.selectByType(type);
    }
}
