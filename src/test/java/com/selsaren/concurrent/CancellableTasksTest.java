package com.selsaren.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.selsaren.concurrent.cancellable.impl.MultiCancellableCountedCompleter;
import com.selsaren.concurrent.impl.BoundedAction;
import com.selsaren.concurrent.impl.BoundedTask;
import com.selsaren.concurrent.impl.RecursiveBoundedAction;
import com.selsaren.util.impl.CompletionSync;
import com.selsaren.util.impl.InterruptionUtil;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.RecursiveTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerArray;

import org.junit.jupiter.api.Test;

class CancellableTasksTest {

	final ForkJoinPool pool = new ForkJoinPool(4);

	@Test
	void boundedActionCoversEachIndexOnce() {
		final AtomicIntegerArray hits = new AtomicIntegerArray(1001);
		pool.invoke(new RecursiveBoundedAction(new BoundedAction(1001, 7) {
			@Override
			protected void execute(int from, int to) {
				// No range handed to execute is longer than the bound of 7.
				assertTrue(to - from <= 7);
				for (int i = from; i < to; i++) {
					hits.incrementAndGet(i);
				}
			}
		}));
		for (int i = 0; i < hits.length(); i++) {
			assertEquals(1, hits.get(i), "index " + i);
		}
	}

	@Test
	void boundedTaskMergesAllParts() {
		final BoundedTask<Long> sum = new BoundedTask<Long>(1000, 10) {
			@Override
			protected Long execute(int from, int to) {
				long s = 0;
				for (int i = from; i < to; i++) {
					s += i;
				}
				return s;
			}

			@Override
			protected Long merge(Long a, Long b) {
				return a + b;
			}
		};
		class Part extends RecursiveTask<Long> {
			final int from, to;
			Part(int from, int to) { this.from = from; this.to = to; }
			@Override
			protected Long compute() {
				try {
					// Each sub-range the task splits off runs as a new Part in the same pool.
					return sum.computeRange((a, f, t) -> new Part(f, t), from, to);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		}
		// 0 + 1 + ... + 999 = 999 * 1000 / 2 = 499500.
		assertEquals(999L * 1000 / 2, pool.invoke(new Part(0, 1000)));
	}

	@Test
	void syncWaitsForAllChildrenAndRethrowsFailure() {
		final AtomicInteger done = new AtomicInteger();
		final CompletionSync sync = new CompletionSync();
		for (int i = 0; i < 20; i++) {
			// The pending count is raised before each child is forked, so the sync cannot complete
			// before every child has finished.
			sync.addToPendingCount(1);
			pool.execute(child(sync, () -> done.incrementAndGet()));
		}
		sync.invoke();
		assertEquals(20, done.get());

		final CompletionSync failing = new CompletionSync();
		failing.addToPendingCount(1);
		pool.execute(child(failing, () -> { throw new IllegalStateException("boom"); }));
		// The child's failure is rethrown with its own type.
		assertThrows(IllegalStateException.class, failing::awaitCompletion);
	}

	@Test
	void cancellationStopsTasksSharingTheInterruptor() throws Exception {
		final CompletionSync sync = new CompletionSync();
		final CountDownLatch started = new CountDownLatch(1);
		final AtomicInteger ran = new AtomicInteger();
		sync.addToPendingCount(1);
		final CancellableCountedCompleter<Void> looping = child(sync, () -> {
			started.countDown();
			while (true) {
				// The loop ends only through this check throwing once the sync is cancelled.
				InterruptionUtil.checkInterruption();
				Thread.onSpinWait();
			}
		});
		pool.execute(looping);
		// Waiting for the start makes the cancel hit a task that is already running.
		started.await();
		sync.cancel(new IllegalStateException("stop"));
		assertThrows(IllegalStateException.class, sync::awaitCompletion);
		// A task created afterwards under the cancelled root does not run its work
		final CancellableCountedCompleter<Void> late = child(sync, ran::incrementAndGet);
		assertThrows(CancellationException.class, late::invoke);
		assertEquals(0, ran.get());
		// quietlyJoin waits without rethrowing, so the abnormal completion is checked by the
		// assertion below.
		looping.quietlyJoin();
		assertTrue(looping.isCompletedAbnormally());
	}

	@Test
	void multiCompleterCompletesEachParent() {
		final CompletionSync p1 = new CompletionSync(), p2 = new CompletionSync();
		final MultiCancellableCountedCompleter<Void> multi = new MultiCancellableCountedCompleter<Void>(p1) {
			@Override
			protected void computeSafely() {}
		};
		p1.addToPendingCount(1); // root completer
		// This second count is for p1 as an added parent, on top of its role as the constructor's
		// completer.
		p1.addToPendingCount(1);
		multi.addParent(p1);
		p2.addToPendingCount(1);
		multi.addParent(p2);
		pool.execute(multi);
		p1.invoke();
		p2.invoke();
		assertTrue(p1.isDone() && p2.isDone() && !p2.isCompletedAbnormally());
	}

	@Test
	void multiCompleterAddedBackWhileCompletingLeavesItsParents() {
		final CompletionSync parent = new CompletionSync();
		final AtomicInteger completions = new AtomicInteger();
		final MultiCancellableCountedCompleter<Void> multi = new MultiCancellableCountedCompleter<Void>(new CompletionSync()) {
			@Override
			protected void computeSafely() {}

			@Override
			protected void onRegularCompletion(CountedCompleter<?> caller) {
				// as a range-sharing retrieval whose other completion is under way
				if (completions.incrementAndGet() == 1) {
					// Adding itself back as a child raises the completer's pending count again.
					// The first tryComplete therefore leaves the parent open, and the second
					// completes it.
					CancellableCountedCompleterWithChildren.addChild(getCompleter(), this);
				}
			}
		};
		multi.addParent(parent);
		multi.tryComplete();
		assertFalse(parent.isDone());
		multi.tryComplete();
		assertTrue(parent.isDone());
	}

	static CancellableCountedCompleter<Void> child(CountedCompleter<?> parent, Runnable work) {
		return new CancellableCountedCompleter<Void>(parent) {
			@Override
			protected void computeSafely() {
				work.run();
			}
		};
	}

}
