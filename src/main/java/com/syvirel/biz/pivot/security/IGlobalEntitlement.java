package com.syvirel.biz.pivot.security;

/**
 * An entitlement that holds for every cube.
 */
public interface IGlobalEntitlement extends IEntitlement {
}
