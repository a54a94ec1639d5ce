/*
 * Checks the server licence only when a request carries an X-ActiveUI-Version header with at least
 * one value. Null headers or no such header skip the check. A failing licence check throws a
 * forbidden error carrying the licence status. A valid licence without the UI flag throws a
 * payment-required error unless its environment is DEV.
 */
package com.selsaren.pivot.rest.impl;

import com.activeviam.lic.impl.ActiveViamLicense;
import com.activeviam.lic.impl.Licensing;
import com.selsaren.fwk.services.ForbiddenAccessException;
import com.selsaren.fwk.services.PaymentRequiredException;

import java.util.List;

import javax.ws.rs.core.HttpHeaders;

public class RestServiceUtils {

	private RestServiceUtils() {
	}

	/**
	 * Verifies the license if the client is ActiveUI.
	 *
	 * @param headers of the call.
	 */
	public static void checkUILicense(final HttpHeaders headers) {
		if (headers == null) {
			return;
		}

		final List<String> uiHeader = headers.getRequestHeader("X-ActiveUI-Version");
		// Only the first header value is read, and an empty value list counts the same as no
		// header.
		final String activeUIVersionHeader = uiHeader != null && !uiHeader.isEmpty() ? uiHeader.get(0) : null;
		if (activeUIVersionHeader != null) {
			final ActiveViamLicense license = Licensing.getLicense();
			if (!Licensing.checkLicence()) {
				throw new ForbiddenAccessException(license.getLicenseStatus());
			} else if (!license.getActiveUIEnabled()) {
				if (!"DEV".equals(license.getEnv())) {
					final String msg = "The license does not enable ActiveUI";
					throw new PaymentRequiredException(msg);
				}
			}
		}
	}

}
