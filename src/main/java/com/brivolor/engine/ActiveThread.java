package com.brivolor.engine;

/**
 * A thread working for a logged-in user; engines read the user from it for auditing.
 */
public class ActiveThread extends Thread
{
	private final String loginId;
	private final String remoteIPAddress;

	public ActiveThread(Runnable target, String loginId, String remoteIPAddress)
	{
		super(target);
		this.loginId = loginId;
		this.remoteIPAddress = remoteIPAddress;
	}

	public String getLoginId()
	{
		return loginId;
	}

	public String getRemoteIPAddress()
	{
		return remoteIPAddress;
	}
}
