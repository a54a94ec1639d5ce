package com.syvirel.fwk.format.impl;

import java.io.Serializable;
import java.util.Locale;

/**
 * Base of objects that work for a locale. A null locale means the default locale.
 */
public abstract class ALocalizable implements Serializable {

	private static final long serialVersionUID = -4580993385606575620L;

	protected final Locale locale;

	protected ALocalizable(Locale locale) {
		// Resolved once at construction, so a later change of the default locale does not affect
		// this object.
		this.locale = locale == null ? Locale.getDefault() : locale;
	}

	/** @return the locale */
	public Locale getLocale() {
		return locale;
	}

}
