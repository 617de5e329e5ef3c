/*
 * Reads customers and devices out of an embedded H2 database under an install directory and maps
 * each row into Customer or DeviceVo objects. The constructor builds the only data source, and
 * every public read opens and closes its own connection from it. getDevices first loads two
 * lookups: device credentials, from a grouped query through getDeviceAuthMap, and a fixed table
 * from template id to plugin id. It then joins them to each device row in memory. Missing text
 * columns are turned into empty strings, and coded columns are turned into display labels or enum
 * values.
 */
package com.prirarix.riip.main.app.service;

import com.prirarix.riip.main.app.domain.Customer;
import com.prirarix.riip.main.app.domain.DeviceState;
import com.prirarix.riip.main.app.dto.DeviceVo;
import com.prirarix.riip.plugin.domain.enums.DeviceType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.h2.jdbcx.JdbcDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服务： 负责从V1的Db中读取数据
 * 读取的数据分别是： 客户、设备
 */
public class V1DbReadService {

    /**
     * Used only by getDevices, to record device rows that are dropped.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(V1DbReadService.class);
    /**
     * Set once in the constructor and shared by all reads; each read asks it for a fresh
     * connection.
     */
    private JdbcDataSource dataSource = null;

    public V1DbReadService(String installLocation) {
        dataSource = new org.h2.jdbcx.JdbcDataSource();
        // For installLocation "/opt/app" this yields
        // "jdbc:h2:/opt/app/h2/health;mode=mysql;AUTO_SERVER=TRUE". mode=mysql makes H2 accept
        // MySQL-style SQL. AUTO_SERVER lets another process open the same database file at the
        // same time.
        dataSource.setURL(new StringBuilder("jdbc:h2:")
                .append(installLocation)
                .append("/h2/"
                        + "health"
                        + ";"
                        + "mode=mysql;"
                        + "AUTO_SERVER"
                        + "=TRUE")
                .toString()
        );
        dataSource.setUser("itshealth");
        dataSource.setPassword("CHANGE_ME");
    }

    /**
     * 获取客户信息
     */
    public List<Customer> getCustomers() throws Exception {
        // Returns every hec_customer row except id "00", in result-set order; an empty table gives
        // an empty list.
        List<Customer> resultList = new ArrayList();
        try (Connection conn = dataSource.getConnection()) {
            String sql = "select * from hec_customer";
            PreparedStatement stmt = conn.prepareStatement(sql);
            ResultSet resultSet = stmt.executeQuery();

            while (resultSet.next()) {
                Customer customer = new Customer();
                String id = resultSet.getString("c_id");
                // The id is set before the "00" check, but a skipped customer is never added, so
                // this has no effect for that row.
                customer.setId(id);

                // The row with c_id "00" is not returned as a customer.
                if (id.equals("00")) {
                    continue;
                }

                customer.setArchiveId(StringUtils.defaultIfEmpty(resultSet.getString("c_code"), ""));
                customer.setName(StringUtils.defaultIfEmpty(resultSet.getString("c_name"), ""));
                // The comparison is exact and case-sensitive: only "HIGH" maps to "H客户". Anything
                // else, including "high", null or empty, maps to "非H客户".
                String c_type = StringUtils.defaultIfEmpty(resultSet.getString("c_type"), "");
                if (c_type.equals("HIGH")) {
                    customer.setType("H客户");
                } else {
                    customer.setType("非H客户");
                }
                customer.setContactPerson(StringUtils.defaultIfEmpty(resultSet.getString("c_linkman"), ""));
                customer.setContactPersonPhone(StringUtils.defaultIfEmpty(resultSet.getString("c_linkman_phone"), ""));
                // getInt returns 0 for SQL NULL, so a missing role becomes "管理者"; only 1 gives
                // "技术接口人".
                if (resultSet.getInt("c_linkman_role_id") == 1) {
                    customer.setContactPersonRole("技术接口人");
                } else {
                    customer.setContactPersonRole("管理者");
                }
                customer.setEngineer(StringUtils.defaultIfEmpty(resultSet.getString("c_engineer"), ""));
                customer.setProvince(StringUtils.defaultIfEmpty(resultSet.getString("c_provinces"), ""));
                customer.setAddress(StringUtils.defaultIfEmpty(resultSet.getString("c_address"), ""));

                resultList.add(customer);
            }
            return resultList;
        }
    }

    /**
     * Returns non-deleted devices with a protocol, each combined with its plugin id and
     * credentials.
     */
    public List<DeviceVo> getDevices() throws Exception {
        List<DeviceVo> resultList = new ArrayList();
        // The credential lookup opens and closes its own connection before the device query
        // starts, so only one connection is held at a time.
        Map<String, DeviceAuth> DeviceAuthMap = getDeviceAuthMap();
        Map<String, String> pluginIdMap = getPluginIdMap();

        try (Connection conn = dataSource.getConnection()) {
            // Rows with c_is_deleted other than 0 are excluded in SQL; a NULL flag also fails this
            // test.
            String sql = "select * from hec_device where c_is_deleted=0";
            PreparedStatement stmt = conn.prepareStatement(sql);
            ResultSet resultSet = stmt.executeQuery();

            while (resultSet.next()) {
                DeviceVo deviceVo = new DeviceVo();
                String id = resultSet.getString("c_id");
                deviceVo.setId(id);

                // A null template id becomes "". Both "" and unlisted ids miss the table, so the
                // device gets an empty plugin id rather than null.
                String c_template_id = StringUtils.defaultIfEmpty(resultSet.getString("c_template_id"), "");
                String pluginId = pluginIdMap.get(c_template_id);
                if (pluginId == null) {
                    pluginId = "";
                }
                deviceVo.setPluginId(pluginId);

                // 丢弃数据： 协议为空
                if (resultSet.getString("c_protocol") == null) {
                    LOGGER.info(new StringBuilder("丢弃数据，原因")
                            .append("c_protocol")
                            .append("为空, id为：")
                            .append(id)
                            .toString());
                    continue;
                }
                // Only a NULL protocol is dropped above; an empty string passes and stays "".
                // Values are lowercased, e.g. "SSH" becomes "ssh".
                deviceVo.setProtocol(resultSet.getString("c_protocol").toLowerCase());

                // A NULL column reads as 0 and goes to DeviceType.get(0). Only 0 through 6 reach
                // DeviceType.get; for example, 7 or -1 becomes UNKNOWN.
                int c_product_line_id = resultSet.getInt("c_product_line_id");
                if (c_product_line_id > 6 || c_product_line_id < 0) {
                    deviceVo.setType(DeviceType.UNKNOWN);
                } else {
                    DeviceType type = DeviceType.get(c_product_line_id);
                    deviceVo.setType(type);
                }

                deviceVo.setName(StringUtils.defaultIfEmpty(resultSet.getString("c_name"), ""));
                deviceVo.setModel(StringUtils.defaultIfEmpty(resultSet.getString("c_device_model"), ""));
                deviceVo.setHardwareVersion(StringUtils.defaultIfEmpty(resultSet.getString("c_hardware_version"), ""));
                deviceVo.setSoftwareVersion(StringUtils.defaultIfEmpty(resultSet.getString("c_software_version"), ""));
                deviceVo.setSerialNumber(StringUtils.defaultIfEmpty(resultSet.getString("c_serial_number"), ""));

                // c_area为空时默认为接入
                deviceVo.setRegion(StringUtils.defaultIfBlank(resultSet.getString("c_area"), "接入"));

                deviceVo.setIp(StringUtils.defaultIfEmpty(resultSet.getString("c_ip"), ""));
                // The port reads as 0 when the column is NULL.
                deviceVo.setPort(resultSet.getInt("c_port"));
                // Encoding, vendor, creation time and state are fixed values, not table values.
                // The creation date is the moment of the read, so each device gets its own
                // timestamp.
                deviceVo.setEncoding("gbk");
                deviceVo.setVendorId("prirarix");
                deviceVo.setCreatedDate(new Date());
                deviceVo.setState(DeviceState.UNKNOWN);
                deviceVo.setCustomerId(StringUtils.defaultIfEmpty(resultSet.getString("c_customer_id"), ""));

                // 用户名密码和超级用户的用户名密码从另外一个表获取
                DeviceAuth deviceAuth = DeviceAuthMap.getOrDefault(deviceVo.getId(), new DeviceAuth());
                // Devices with no credentials row get a fresh DeviceAuth from its no-arg
                // constructor. Their four fields are whatever that constructor leaves, not the
                // empty strings that getDeviceAuthMap stores.
                deviceVo.setUsername(deviceAuth.getUsernname());
                deviceVo.setPassword(deviceAuth.getPassword());
                deviceVo.setSuperUsername(deviceAuth.getSuperUseraname());
                deviceVo.setSuperPassword(deviceAuth.getSuperPassword());

                resultList.add(deviceVo);
            }
            return resultList;
        }
    }

    /**
     * id : v1的设备模型id， 例如RouteTemplate005
     * value : v2的插件id， 例如ruijie_HIGH_SWITCH3
     */
    private static Map<String, String> getPluginIdMap() {
        // A new map is built on each call. Lookups need an exact, case-sensitive match on the
        // template id, so any id not listed here yields no plugin id in getDevices.
        Map<String, String> map = new HashMap();
        map.put("RouteTemplate005", "prirarix_HIGH_SWITCH3");
        map.put("685bfdc3-8832-46e1-9904-139b75f2dca1", "prirarix_SMB_NBS_XG");
        map.put("b6ba4edf-e0c5-47b9-a9a8-f2393b8c7704", "prirarix_WIRELESS_AC_SMB");
        map.put("35918e5e-4170-4957-b9f1-9a123de3d8bd", "prirarix_SMB_NBS_2X-P");
        map.put("RouteTemplate007", "prirarix_WIRELESS_10.X");
        map.put("3ea383d6-1b78-47a7-883a-a6d54dba829b", "prirarix_NEW_NGFW");
        map.put("RouteTemplate002", "prirarix_GW-10.X");
        map.put("a158bb03-f10b-4fa3-b74f-d7fd72a00417", "prirarix_GW-11.X");
        map.put("63632cdb-588c-470e-8d91-040269e3e7f9", "prirarix_CACHE_X");
        map.put("098b8e5f-9de1-4e49-a16f-b9c0df41fd24", "prirarix_SECURITY_WG");
        map.put("8993e23f-14a3-4768-a8f9-a3b453c79969", "prirarix_SECURITY_NGFW1");
        map.put("173da37d-0d93-4196-a817-6305d8bba4de", "prirarix_SECURITY_NGFW2");
        map.put("RouteTemplate003", "prirarix_HIGH_SWITCH1");
        map.put("43aaf4ff-813c-45a8-8085-bb17d618e780", "prirarix_ROUTER_HIGH");
        map.put("RouteTemplate006", "prirarix_SWITCH_LOW");
        map.put("d708a9da-4bdd-4906-8a27-ec93fc35f9f7", "prirarix_NBR2_ROUTE");
        map.put("RouteTemplate004", "prirarix_HIGH_SWITCH2");
        map.put("9313d34c-49e0-406e-9499-3d948f9a8e34", "prirarix_WIRELESS_11.X");
        map.put("6a2be724-12d5-4362-9d1f-23e131f7a5c5", "prirarix_SWITCH_LOW2");
        map.put("1a3f198e-1a33-4b84-9008-a1fa9f7db7e7", "prirarix_SMB_NBS_56XG");
        map.put("fe60e377-1537-4d07-b693-f5771bb0bbe6", "prirarix_NBR4_ROUTE");
        map.put("15af038d-cd72-4309-a578-16ec559076b7", "prirarix_ROUTE_HIGH_EM");
        map.put("01a7fd58-e047-46d1-9ad0-1e8992a44066", "prirarix_SMB_NBS_200F");
        map.put("123e4566-f2d5-4d51-9cba-418763903670", "prirarix_SMB_NBS_5552XG V2.0");
        map.put("86f6b3ff-eb28-4854-9a74-2d537ee89102", "prirarix_SMB_WIRELESS_RAC");
        map.put("0c572d97-94b5-4ccf-812e-afd19a3dc1fd", "prirarix_SECURITY_IDP2");
        map.put("6d0cd476-8775-4b2b-8729-c1ea198c569f", "prirarix_WIRELESS_11.X_YYS");
        map.put("7e6deb00-fedb-4671-b889-051857b3219b", "prirarix_SECURIYT_NGFW_E");
        map.put("3ddd47cd-fbf6-442d-ae56-59e85002f1f6", "prirarix_SECURITY_VPN");
        map.put("b335a975-539c-457f-97b3-8177ed3ceb9e", "prirarix_WIRELESS_SJJC");
        map.put("da7a62b5-ff36-4969-a2f6-9b45380274ce", "prirarix_WIRELESS_11.X_AP");
        map.put("5fb4ddeb-1342-4371-91fb-b13cf0a958e7", "prirarix_ACE-E");
        map.put("4ad362d3-52bd-492a-b62c-29c77c007970", "prirarix_ROUTER_LOW_NEW");
        map.put("93c30161-ab69-436d-971a-75ca7b3be0a0", "prirarix_ROUTER_MOBILE");
        map.put("f94cd1d0-aea4-44c4-82f7-e2cde8105611", "prirarix_ROUTER_LOW_OLD");
        map.put("5d4ed2c7-8eda-40bc-b51c-cfb112c8594a", "prirarix_ROUTER_MID_OLD");
        map.put("32edc6ad-8d64-4c71-8be5-a0eb168bf27d", "prirarix_ROUTER_MID_NEW");
        return map;
    }

    /**
     * 获取用户名，密码，超级用户的用户名和密码
     */
    private Map<String, DeviceAuth> getDeviceAuthMap() throws Exception {
        // Maps device id to its four credential values. Devices with no matching protocol rows are
        // absent from the map.
        Map<String, DeviceAuth> map = new HashMap();
        try (Connection conn = dataSource.getConnection()) {
            // The inner query joins each device to its protocol values and their command-model
            // item and model. Each value goes into one of four columns by the pair (model type,
            // item type): 1/1 username, 1/2 password, 2/1 superuser, 2/2 superpwd. Other pairs
            // give NULL in all four. Grouping by device and taking max, which ignores NULLs,
            // collapses these rows to one per device. If a device has two values for the same
            // pair, the one that sorts higher wins.
            String sql = "select\n"
                    + "dev.c_id id,\n"
                    + "max( username ) c_username,\n"
                    + "max( password ) c_password,\n"
                    + "max( superuser ) c_superuser,\n"
                    + "max( superpwd ) c_superpwd\n"
                    + "from\n"
                    + "(\n"
                    + "select\n"
                    + "d.c_id,\n"
                    + "d.c_ip,\n"
                    + "d.c_protocol,\n"
                    + "d.c_port,\n"
                    + "case\n"
                    + "when cm.c_type = 1"
                    + "\n"
                    + "and i.c_type = 1 then p.c_value\n"
                    + "end username,\n"
                    + "case\n"
                    + "when cm.c_type = 1"
                    + "\n"
                    + "and i.c_type = 2 then p.c_value\n"
                    + "end password,\n"
                    + "case\n"
                    + "when cm.c_type = 2\n"
                    + "and i.c_type = 1 then p.c_value\n"
                    + "end superuser,\n"
                    + "case\n"
                    + "when cm.c_type = 2\n"
                    + "and i.c_type = 2 then p.c_value\n"
                    + "end superpwd\n"
                    + "from\n"
                    + "HEC_DEVICE d,\n"
                    + "HEC_DEVICE_PROTOCOL p,\n"
                    + "HEC_COMMAND_MODEL_ITEM i,\n"
                    + "HEC_COMMAND_MODEL cm\n"
                    + "where\n"
                    + "d.c_id = p.c_device_id\n"
                    + "and p.c_key = i.c_id\n"
                    + "and cm.c_id = i.c_model_id\n"
                    + "order by\n"
                    + "d.c_id,\n"
                    + "cm.c_type,\n"
                    + "i.c_sort_num\n"
                    + ") dev\n"
                    + "group by\n"
                    + "dev.c_id\n";
            PreparedStatement stmt = conn.prepareStatement(sql);
            ResultSet resultSet = stmt.executeQuery();

            while (resultSet.next()) {
                // Every column is turned into "" when null or empty, so the stored DeviceAuth
                // never carries null strings.
                String deviceId = StringUtils.defaultIfEmpty(resultSet.getString("id"), "");
                String username = StringUtils.defaultIfEmpty(resultSet.getString("c_username"), "");
                String password = StringUtils.defaultIfEmpty(resultSet.getString("c_password"), "");
                String superUsername = StringUtils.defaultIfEmpty(resultSet.getString("c_superuser"), "");
                String superPassword = StringUtils.defaultIfEmpty(resultSet.getString("c_superpwd"), "");
                DeviceAuth deviceAuth = new DeviceAuth(deviceId, username, password, superUsername, superPassword);
                // After the group by there is one row per id; a NULL id would be stored under the
                // "" key.
                map.put(deviceId, deviceAuth);
            }
            return map;
        }
    }

}
