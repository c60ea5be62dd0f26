package com.cydevia.platform.persistence.internal.pe.idgenerator;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Keeps the last issued id of one counter on this node, guarded by a lock of this node.
 * IdGenerator creates it without the location of the counter, so the value is held in memory.
 */
class LocalLastIdStorage implements IdGenerator.ILastIdStorage
{
    private final Lock lock = new ReentrantLock();

    private volatile int lastId;

    @Override
    public void lock()
    {
        lock.lock();
    }

    @Override
    public void unlock()
    {
        lock.unlock();
    }

    @Override
    public int getLastId()
    {
        return lastId;
    }

    @Override
    public void setLastId(int id)
    {
        lastId = id;
    }
}
