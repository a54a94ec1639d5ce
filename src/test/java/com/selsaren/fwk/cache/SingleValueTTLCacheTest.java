package com.selsaren.fwk.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selsaren.fwk.cache.impl.SingleValueTTLCache;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class SingleValueTTLCacheTest {

	@Test
	void valueExpiresAfterTtlAndOnInvalidate() throws InterruptedException {
		final AtomicInteger loads = new AtomicInteger();
		final SingleValueTTLCache<Integer> cache = new SingleValueTTLCache<>(loads::incrementAndGet, 50L);
		assertEquals(1, cache.get());
		assertEquals(1, cache.get());
		Thread.sleep(80L);
		assertEquals(2, cache.get());
		cache.invalidate();
		assertEquals(3, cache.get());

		final SingleValueTTLCache<Integer> never = new SingleValueTTLCache<>(loads::incrementAndGet, -1L);
		final int first = never.get();
		Thread.sleep(20L);
		assertEquals(first, never.get());
	}
}
