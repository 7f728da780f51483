/*
 * In-process binder that carries the activation service, so a client bound in the same process
 * gets the service object from getService.
 */
package com.brinetec.ttslib.engine;

import android.os.Binder;

/**
 * Binder of the activation service: hands the bound client the service itself.
 */
public class ActivationServiceBinder extends Binder {
	private final TTSServiceActivation service;

	ActivationServiceBinder(final TTSServiceActivation service) {
		this.service = service;
	}

	public TTSServiceActivation getService() {
		return service;
	}
}
