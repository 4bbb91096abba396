package com.brivolor.distributed;

import java.io.Serializable;

/**
 * Data that one engine replicates to another (DistributedEngine.setDatabaseData).
 */
public class ReplicationPacket implements Serializable
{
	private static final long serialVersionUID = 1L;
}
