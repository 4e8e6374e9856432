package com.syrivik.WhatsappLock;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
