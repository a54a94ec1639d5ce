/*
 * Publishes read-only details of the current license as a web service. Every getter calls
 * Licensing.getLicense() afresh and returns one of its fields, so values reflect whatever license
 * is loaded at call time, and this class caches nothing.
 */
package com.syvirel.biz.pivot.webservices.impl;

import com.activeviam.lic.impl.Licensing;
import com.syvirel.biz.pivot.webservices.ILicensingService;

import java.util.Date;

import javax.jws.WebService;

@WebService(name = "LicensingService", targetNamespace = "http://www.syvirel.com", endpointInterface = "com.syvirel.biz.pivot.webservices.ILicensingService", serviceName = "LicensingService")
public class LicensingService implements ILicensingService {
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getLicenseId() {
		return Licensing.getLicense().getId();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getHostname() {
		return Licensing.getLicense().getHostname();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getMacAddress() {
		return Licensing.getLicense().getMac();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getIPAddress() {
		return Licensing.getLicense().getIp();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer getCoreLimit() {
		return Licensing.getLicense().getCpuCount();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getEnvironment() {
		return Licensing.getLicense().getEnv();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Date getStartDate() {
		// The start value is wrapped in a java.util.Date, which reads it as milliseconds since the
		// epoch.
		return new Date(Licensing.getLicense().getStartDate());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Date getEndDate() {
		// Converted the same way as the start date.
		return new Date(Licensing.getLicense().getEndDate());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getLicenseStatus() {
		return Licensing.getLicense().getLicenseStatus();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] getBinary() {
		// Comes straight from Licensing as raw bytes rather than through the license object the
		// other getters read.
		return Licensing.getBinaryLicense();
	}

}
