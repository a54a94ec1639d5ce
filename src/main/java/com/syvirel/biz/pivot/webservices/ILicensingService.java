package com.syvirel.biz.pivot.webservices;

import java.util.Date;

import javax.jws.WebMethod;
import javax.jws.WebResult;
import javax.jws.WebService;

/**
 * Web service telling what the installed licence says.
 */
@WebService(name = "LicensingService", targetNamespace = "http://www.syvirel.com")
public interface ILicensingService {

	/** @return the id of the licence */
	@WebMethod
	@WebResult(name = "licenseId")
	String getLicenseId();

	/** @return the host the licence is bound to */
	@WebMethod
	@WebResult(name = "hostname")
	String getHostname();

	/** @return the MAC address the licence is bound to */
	@WebMethod
	@WebResult(name = "macAddress")
	String getMacAddress();

	/** @return the IP address the licence is bound to */
	@WebMethod(operationName = "getIPAddress")
	@WebResult(name = "ipAddress")
	String getIPAddress();

	/** @return the number of cores the licence allows */
	@WebMethod
	@WebResult(name = "coreLimit")
	Integer getCoreLimit();

	/** @return the environment of the licence */
	@WebMethod
	@WebResult(name = "environment")
	String getEnvironment();

	/** @return the first day of the licence */
	@WebMethod
	@WebResult(name = "startDate")
	Date getStartDate();

	/** @return the last day of the licence */
	@WebMethod
	@WebResult(name = "endDate")
	Date getEndDate();

	/** @return the status of the licence */
	@WebMethod
	@WebResult(name = "licenseStatus")
	String getLicenseStatus();

	/** @return the licence in its binary form */
	@WebMethod
	@WebResult(name = "binary")
	byte[] getBinary();
}
