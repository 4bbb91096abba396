package com.brivolor.storage;

import com.brivolor.distributed.DistributedEngine;

/**
 * Base type of the storage engines; LogServlet only declares a field of this type.
 */
public abstract class StorageEngine extends DistributedEngine
{
}
