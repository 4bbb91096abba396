package com.brivolor.storage;

import com.brivolor.distributed.DistributedEngineInitializer;

/**
 * The settings of RemoteStorageEngine: the storage web service's host ("server[:port]") and path,
 * the folder that imports go under (captureQueue) with the folder type of their folders, and the
 * login. The password is written plain and replaced by its encrypted MD5 sum at the first start.
 */
public class RemoteStorageEngineInitializer extends DistributedEngineInitializer
{
	private static final long serialVersionUID = 1L;

	private String host = null;
	private String webServicePath = null;
	private String captureQueue = null;
	private String folderType = null;
	private String loginId = null;
	private String password = null;

	public RemoteStorageEngineInitializer()
	{
		super();
	}

	public RemoteStorageEngineInitializer(String engineName)
	{
		super(engineName);
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String value)
	{
		host = value;
	}

	public String getWebServicePath()
	{
		return webServicePath;
	}

	public void setWebServicePath(String value)
	{
		webServicePath = value;
	}

	public String getCaptureQueue()
	{
		return captureQueue;
	}

	public void setCaptureQueue(String value)
	{
		captureQueue = value;
	}

	public String getFolderType()
	{
		return folderType;
	}

	public void setFolderType(String value)
	{
		folderType = value;
	}

	public String getLoginId()
	{
		return loginId;
	}

	public void setLoginId(String value)
	{
		loginId = value;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String value)
	{
		password = value;
	}
}
