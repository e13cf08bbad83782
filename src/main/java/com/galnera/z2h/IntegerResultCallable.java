package com.galnera.z2h;

import java.util.concurrent.Callable;

/**
 * Run by the receiver once the service's reply has arrived; gives the reply's resultCode.
 */
final class IntegerResultCallable implements Callable<Integer> {
	private final CSRNotificationServiceClient.ServiceResultReceiver receiver;

	IntegerResultCallable(CSRNotificationServiceClient.ServiceResultReceiver receiver)
	{
		this.receiver = receiver;
	}

	@Override
	public Integer call()
	{
		return receiver.resultCode;
	}
}
