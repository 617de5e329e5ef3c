/*
 * Builds, stores and uploads information-collection files. infoCollect makes one record per device
 * of a named customer, filling in device, default-user, local-host and customer details.
 * saveInfoCollect then writes the records as XML into a per-customer folder under the workspace.
 * infoCollectUpload posts such a file as a multipart request and reads the JSON reply, and the
 * import handler calls it directly after checking a file's format.
 */
package com.prirarix.riip.main.app.informationCollect.service;

import com.google.gson.Gson;
import com.prirarix.riip.main.app.domain.Customer;
import com.prirarix.riip.main.app.domain.User;
import com.prirarix.riip.main.app.dto.DeviceVo;
import com.prirarix.riip.main.app.dto.RpcResult;
import com.prirarix.riip.main.app.informationCollect.domain.InfoCollect;
import com.prirarix.riip.main.app.informationCollect.domain.InfoCollectList;
import com.prirarix.riip.main.app.informationCollect.utils.XmlUtils;
import com.prirarix.riip.main.app.service.CustomerService;
import com.prirarix.riip.main.app.service.DeviceService;
import com.prirarix.riip.main.app.service.UserService;
import com.prirarix.riip.main.app.utils.PropertiesUtil;
import com.prirarix.riip.plugin.tool.utils.MultipartRequest;
import com.prirarix.riip.taskdispatcher.utils.PathUtil;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.xml.bind.JAXBException;

import org.apache.commons.io.FileUtils;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class InfoCollectService {

	@Inject
	private DeviceService deviceService;
	
	@Inject
	private CustomerService customerService;
	
	@Inject
	private UserService userService;
	
	/**
	 * Posts the file as form field infoCollectFile to the infoCollect/upload path under the
	 * download base URL. Only a reply code of 200 counts as success, and only then is the file
	 * deleted when deleteFile is true. Any other code is thrown as a RuntimeException carrying the
	 * server's message.
	 */
	public void infoCollectUpload(File file,boolean deleteFile) throws IOException {
		// 上传服务器
		MultipartRequest multipart = new MultipartRequest(PropertiesUtil.DOWNLOAD_BASE_URL + "/infoCollect/upload", "utf-8");
		multipart.addFilePart("infoCollectFile", file);
		String response = multipart.finish();
		Gson gson = new Gson();
		RpcResult rpcResult = gson.fromJson(response, RpcResult.class);
		if (rpcResult.getCode() == 200) {
			if (deleteFile) {
				file.delete();
			}
		}else{
			throw new RuntimeException(rpcResult.getMessage());
		}
	}

	/**
	 * @Description: 信息采集
	 * @return 采集文件
	 */
	public File infoCollect(String customerName) throws Exception {
		List<InfoCollect> infoCollectList = new ArrayList<>();
		// 查询客户设备
		List<DeviceVo> deviceList = deviceService.selectAll();
		// Matches the customer name exactly. Every device needs a non-null customer name, because
		// equals is called on it.
		List<DeviceVo> customerDeviceList = deviceList.stream()
				.filter(device -> device.getCustomerName().equals(customerName)).collect(Collectors.toList());
		// Drops devices whose serial number is empty. The serial number must be non-null for the
		// same reason.
		customerDeviceList = customerDeviceList.stream().filter(device -> !device.getSerialNumber().equals(""))
				.collect(Collectors.toList());
		// When no device is left, no file is written and this message reaches the caller.
		if(customerDeviceList.size() == 0){
			throw new RuntimeException("没有可上传的设备信息！");
		}
		for (DeviceVo deviceVo : customerDeviceList) {
			InfoCollect infoCollect = new InfoCollect();
			// 设置设备信息
			infoCollect.setDeviceName(deviceVo.getName());
			infoCollect.setDeviceType(deviceVo.getType().getText());
			infoCollect.setDeviceModel(deviceVo.getModel());
			// The MAC field is always written as an empty string.
			infoCollect.setDeviceMac("");
			infoCollect.setDeviceSearialNumber(deviceVo.getSerialNumber());
			infoCollect.setDeviceSoftwareVersion(deviceVo.getSoftwareVersion());
			infoCollect.setDeviceHardwareVersion(deviceVo.getHardwareVersion());
			infoCollect.setDeviceIp(deviceVo.getIp());
			infoCollect.setConnectProtocol(deviceVo.getProtocol());
			infoCollect.setConnectPort(deviceVo.getPort());
			// 处理ID信息
			User user = userService.getDefaultUser();
			infoCollect.setProcessorName(user.getName());
			infoCollect.setProcessorId(user.getId());
			infoCollect.setProcessorCompany(user.getCompany());
			// Uses the local host address as the JVM resolves it. An UnknownHostException passes
			// up through throws Exception.
			infoCollect.setProcessorPcIp(InetAddress.getLocalHost().getHostAddress());
			// 查询客户信息
			Customer customer = customerService.selectByPrimaryKey(deviceVo.getCustomerId()); 
			infoCollect.setCustomerName(customer.getName());
			infoCollect.setCustomerCode(customer.getArchiveId());
			infoCollect.setCustomerContactPerson(customer.getContactPerson());
			infoCollect.setCustomerContactPersonPhone(customer.getContactPersonPhone());
			// 设备售后服务ID
			infoCollect.setCaseId("0");
			infoCollect.setInfoCollectDate(new Date());
			infoCollectList.add(infoCollect);
		}
		InfoCollectList infoCollectListObj = new InfoCollectList();
		infoCollectListObj.setInfoCollectList(infoCollectList);
		File infoCollectFile = saveInfoCollect(infoCollectListObj, customerName);
		return infoCollectFile;
	}

	/**
	 * @Description: 保存信息采集到本地，返回保存的文件
	 */
	public File saveInfoCollect(InfoCollectList infoCollectListObj, String customerName)
			throws IOException, JAXBException {
		// The name is a 14-digit timestamp plus the first 8 characters of a random UUID, for
		// example 14 digits followed by 3f2a9c1b, with no extension. The UUID part keeps two saves
		// in the same second from clashing.
		String date = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		// 生成文件名，日期+8位随机码
		String fileName = date + UUID.randomUUID().toString().substring(0, 8);
		// 根据客户名存入本地文件夹
		File infoCollectFile = new File(
				PathUtil.getWorkspaceDir() + "/InformationCollect/" + customerName + "/" + fileName);
		// Writing an empty string first creates the missing
		// workspace/InformationCollect/customerName folders, which the marshaller needs to already
		// exist. The customer name is used as a folder name exactly as given.
		FileUtils.write(infoCollectFile, "");
		// 写入XML文件中
		XmlUtils.javaToXml(infoCollectFile, infoCollectListObj);
		return infoCollectFile;
	}

	public void checkUpload() {
	}

}
