/*
 * Thin service over the customer DAO, created through Eclipse DI. It passes each call straight
 * through and adds one rule: a customer with a blank id gets a generated id before insert.
 */
package com.prirarix.riip.main.app.service;

import com.prirarix.riip.main.app.dao.CustomerDao;
import com.prirarix.riip.main.app.domain.Customer;
import com.prirarix.riip.taskdispatcher.utils.IdGenerator;

import java.util.List;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class CustomerService {

    @Inject
    private CustomerDao customerDao;

    /**
     * 新增客户，没有id的客户先生成id
     */
    public boolean insert(Customer customer) {
        // isBlank treats null, empty and whitespace-only ids alike, so all three get a new id,
        // written into the caller's object. A non-blank id is kept as it is, so a duplicate id
        // reaches the DAO unchanged.
        if (StringUtils.isBlank(customer.getId())) {
            customer.setId(IdGenerator.getId1());
        }
        return customerDao.insert(customer);
    }

    public boolean batchDeleteByPrimaryKey(List<String> ids) {
        return customerDao.batchDeleteByPrimaryKeys(ids);
    }

    public boolean updateByPrimaryKey(Customer customer) {
        return customerDao.updateByPrimaryKey(customer);
    }

    public Customer selectByPrimaryKey(String id) {
        return customerDao.selectByPrimaryKey(id);
    }

    public Customer selectByName(String name) {
        return customerDao.selectByName(name);
    }

    public List<Customer> selectAll() {
        return customerDao.selectAll();
    }
}
