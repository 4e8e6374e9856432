/*
 * Base for tests that need a signed-up app (password 1234) and a running guard: JUnit calls signUp
 * before each test and stopGuard after it, so mGuard is set only in between.
 */
package com.syrivik.WhatsappLock;

import com.syrivik.WhatsappLock.services.LockGuardService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ServiceController;

/** After the first start, with the guard running and bound; destroyed after each test so its thread ends. */
public abstract class SignedUpWithGuard {

	protected ServiceController<LockGuardService> mGuard;

	@Before
	public void signUp() {
		Host.signedUp("1234");
		mGuard = Host.guard();
	}

	@After
	public void stopGuard() {
		mGuard.destroy();
	}
}
