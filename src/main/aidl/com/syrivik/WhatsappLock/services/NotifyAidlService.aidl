package com.syrivik.WhatsappLock.services;

interface NotifyAidlService {
	void callAppProtectStart(String packName);
	void callAppProtectStop(String packName);
	void notifyLockModeChange(int unlockMode);
	void notifyServiceStateChange(boolean isStartOn);
	void notifyNotificationChange(boolean isAppear);
}
