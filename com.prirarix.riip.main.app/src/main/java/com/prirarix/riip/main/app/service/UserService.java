/*
 * Thin service over UserDao for loading and updating users, plus a static MD5 helper. The DAO is
 * field-injected, so an instance only works when the E4 injector creates it; one made with new
 * keeps userDao null.
 */
package com.prirarix.riip.main.app.service;

import com.prirarix.riip.main.app.dao.UserDao;
import com.prirarix.riip.main.app.domain.User;

import javax.inject.Inject;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.Validate;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class UserService {

    /**
     * Filled by the injector after construction, so it is null inside a constructor and in any
     * instance not created through injection.
     */
    @Inject
    private UserDao userDao;

    /**
     * 获取默认用户
     */
    public User getDefaultUser() {
        // The default user is the record whose account is exactly "admin"; whatever the DAO
        // returns for a missing account is passed through unchanged.
        return userDao.selectByAccount("admin");
    }

    /**
     * 对字符串参数进行md5摘要
     *
     * @param text 需要摘要的字符串
     * @return 摘要后的十六进制结果
     */
    public static String toMD5(String text) {
        // md5Hex encodes the string as UTF-8 and returns the 32-character lowercase hex form of
        // the digest.
        return DigestUtils.md5Hex(text);
    }

    public boolean updateByPrimaryKey(User user) {
        return userDao.updateByPrimaryKey(user);
    }

    public User selectByPrimaryKey(String id) {
        return userDao.selectByPrimaryKey(id);
    }

    private void validateDomain(User user) {
        Validate.notNull(user.getId(), "id不能为空");
    }
}
