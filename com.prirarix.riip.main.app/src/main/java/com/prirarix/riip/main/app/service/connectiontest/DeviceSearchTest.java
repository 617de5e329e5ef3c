/*
 * Probes one address for a device, tries to log in with each matching driver, and records the
 * outcome in the device store. run() pings the host, then for each filtered driver loads its
 * scripts into one shared CollectService, logs in, reads the device info and asks the plugin
 * loader for a plugin matching that model and version; the first driver that both logs in and
 * matches ends the loop. A logged-in device is inserted unless a record with the same address
 * exists, and a failed login still inserts a bare record. The result lands in searchState and is
 * posted on the event bus.
 */
package com.prirarix.riip.main.app.service.connectiontest;

import com.prirarix.riip.core.misc.DeviceInfo;
import com.prirarix.riip.core.service.CollectService;
import com.prirarix.riip.core.utils.URIUtil;
import com.prirarix.riip.main.app.domain.Customer;
import com.prirarix.riip.main.app.domain.DeviceState;
import com.prirarix.riip.main.app.dto.DeviceVo;
import com.prirarix.riip.main.app.service.DeviceService;
import com.prirarix.riip.main.app.service.connectiontest.event.SingleDeviceSearchTestFinisherEvent;
import com.prirarix.riip.plugin.domain.Driver;
import com.prirarix.riip.plugin.tool.service.PluginLoader;
import com.prirarix.riip.taskdispatcher.event.EventBusUtil;

import java.net.InetAddress;
import java.net.URI;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceSearchTest implements Runnable {
    /**
     * Names must match DeviceSearch.SearchState, because run() converts by name with valueOf,
     * which throws on a missing constant.
     */
    public enum SearchState {ADD, EXIST, NOT_CONNECT, NOT_LOGIN};
    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceSearchTest.class);

    private String ip, protocol;
    private int port;
    private String username, password;
    private Customer customer;
    /**
     * Not set by the constructor; run() fills it with the plugin whose driver script is used for
     * the final device-info read.
     */
    private String pluginId;
    private String superPassword;

    /**
     * Null until run() finishes.
     */
    private SearchState searchState;

    private DeviceService deviceService;


    public DeviceSearchTest(String ip, String protocol, int port, String username, String password,String superpassword,
                            Customer customer, DeviceService deviceService) {
        this.ip = ip;
        this.protocol = protocol;
        this.port = port;
        this.username = username;
        this.password = password;
        this.superPassword=superpassword;
        this.customer = customer;
        this.deviceService = deviceService;
    }


    @Override
    public void run() {
            boolean isReachable = false;
            try {
                // Waits up to 1000 ms; a failed name lookup leaves isReachable false, so the else
                // branch below also yields NOT_CONNECT.
                isReachable = InetAddress.getByName(ip).isReachable(1000);
            } catch (Exception e) {
                searchState = SearchState.NOT_CONNECT;
            }
            boolean isLogined = false;
            if (isReachable) {
                CollectService collectService = null;
                try {
                    collectService = new CollectService(getURI());
                    List<Driver> temp= PluginLoader.getInstance().getDriverList();
                    // Keeps only drivers whose vendor is "prirarix", drops duplicates by equals,
                    // and orders them by Driver's natural ordering, which sets the order in which
                    // logins are tried.
                    List<Driver> drivers =temp.stream().filter(p -> p.getSupportedVendor().equals("prirarix")).distinct().sorted().collect(Collectors.toList());

                    // try each driver until login succeeds and a plugin matches the reported device
                    for (Driver driver : drivers) {
                        pluginId = PluginLoader.getInstance().getPluginByDriver(driver.getId());
                        isLogined = loginTest(pluginId, collectService);
                        // Runs even when the login just failed; an exception here leaves the loop
                        // and ends in the catch block as NOT_CONNECT.
                        DeviceInfo deviceInfo = collectService.getDeviceInfo(PluginLoader.getInstance().getDriver(pluginId).getScript());
                        String deviceModel=deviceInfo.getModel();
                        String hardware=deviceInfo.getHardwareVersion();
                        String software=deviceInfo.getSoftwareVersion();
                        String pluginId2 = PluginLoader.getInstance().findPlugin(deviceModel, hardware, software);
                        if (isLogined == true&&pluginId2!=null) {
                            pluginId=pluginId2;
                            break;
                        }
                    }
                    // Holds the result of the last driver tried, not of any driver; if logins
                    // succeeded but no plugin matched, pluginId stays the last driver's plugin.
                    if (isLogined == true) {
                        DeviceVo deviceVoSQL = deviceService.selectByColumnValue("URI","@" + ip+":");

                        if (deviceVoSQL==null){
                            DeviceVo deviceVo = new DeviceVo();
                            // Reads the info again with the chosen plugin's driver script, which
                            // may differ from the one used in the last loop pass.
                            DeviceInfo deviceInfo = collectService.getDeviceInfo(PluginLoader.getInstance().getDriver(pluginId).getScript());
                            deviceVo.setIp(ip);
                            deviceVo.setPort(port);
                            deviceVo.setProtocol(protocol);
                            deviceVo.setUsername(username);
                            deviceVo.setPassword(password);
                            deviceVo.setSuperPassword(superPassword);
                            deviceVo.setCustomerId(customer!=null?customer.getId():"");
                            deviceVo.setName(deviceInfo.getName());
                            deviceVo.setType(deviceInfo.getType());
                            deviceVo.setModel(deviceInfo.getModel());
                            deviceVo.setSerialNumber(deviceInfo.getSerialNumber());
                            deviceVo.setHardwareVersion(deviceInfo.getHardwareVersion());
                            deviceVo.setSoftwareVersion(deviceInfo.getSoftwareVersion());
                            deviceVo.setVendorId(deviceInfo.getVendorId());
                            // Replaces the type set from the device info with the plugin's
                            // supported device type.
                            deviceVo.setType(PluginLoader.getInstance().getPlugin(pluginId).getSupportedDeviceType());
                            deviceVo.setLastState(DeviceState.ONLINE);
                            deviceService.insert(deviceVo);
                            searchState = SearchState.ADD;
                        }
                        else{
                            searchState = SearchState.EXIST;
                        }
                    } else {
                        // A reachable host that refuses login is still stored, with no model data,
                        // in UNKNOWN state, and without the existence check done above.
                        DeviceVo deviceVo = new DeviceVo();
                        deviceVo.setIp(ip);
                        deviceVo.setPort(port);
                        deviceVo.setProtocol(protocol);
                        deviceVo.setUsername(username);
                        deviceVo.setPassword(password);
                        deviceVo.setSuperPassword(superPassword);
                        deviceVo.setCustomerId(customer!=null?customer.getId():"");
                        deviceVo.setLastState(DeviceState.UNKNOWN);
                        deviceService.insert(deviceVo);
                        searchState = SearchState.NOT_LOGIN;
                    }
                } catch (Exception exp) {
                    LOGGER.error("测试连接异常", exp);
                    searchState = SearchState.NOT_CONNECT;
                } finally {
                    // Logout runs on every path once the service was built, including after
                    // exceptions.
                    if (collectService != null) {
                        collectService.logout();
                    }
                }
            } else {
                searchState = SearchState.NOT_CONNECT;
            }
        // Posted on every path, so listeners get one event per run.
        EventBusUtil.getEventBus().post(new SingleDeviceSearchTestFinisherEvent(DeviceSearch.SearchState.valueOf(searchState.name())));

    }

    public URI getURI() throws Exception {
        // Carries the credentials and super password inside the URI and fixes the encoding to GBK.
        return new URIUtil.Builder(protocol, ip, port).setUsername(username).setPassword(password).setSuperPassword(superPassword).setEncoding("GBK").build();
    }

    /**
     * The header script must be loaded into the service before login runs the driver script on it.
     */
    public Boolean loginTest(String pluginId, CollectService collectService) throws Exception {
        String collectHeaderScript = PluginLoader.getInstance().getCollectHeaderScript(pluginId);
        String driverScript = PluginLoader.getInstance().getDriver(pluginId).getScript();
        collectService.loadHeaderScript(collectHeaderScript);
        return collectService.login(driverScript);
    }

    public SearchState getSearchState() {
        return searchState;
    }

    public void setSearchState(SearchState searchState) {
        this.searchState = searchState;
    }
}
