package com.syvirel.biz.pivot.security;

import java.util.Comparator;

/**
 * Orders the roles of a user from the one of least precedence to the one of most precedence:
 * the context values of a role are merged over those of the roles before it.
 */
public interface IAuthorityComparator extends Comparator<String> {
}
