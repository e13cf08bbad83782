package com.galnera.z2h;

import java.util.concurrent.Callable;

/**
 * Run by the receiver once the service's reply has arrived; gives the reply's log.
 */
final class StringResultCallable implements Callable<String> {
	private final CSRNotificationServiceClient.ServiceResultReceiverString receiver;

	StringResultCallable(CSRNotificationServiceClient.ServiceResultReceiverString receiver)
	{
		this.receiver = receiver;
	}

	@Override
	public String call()
	{
		return receiver.log;
	}
}
