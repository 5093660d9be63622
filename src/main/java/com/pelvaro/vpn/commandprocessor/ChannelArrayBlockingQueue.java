/*
 * Backs a Channel with a bounded ArrayBlockingQueue. put blocks while the queue is full, take
 * blocks while it is empty, and interrupts reach the caller unchanged.
 */
package com.pelvaro.vpn.commandprocessor;

import java.util.concurrent.ArrayBlockingQueue;

class ChannelArrayBlockingQueue<T> implements Channel<T>{
    ArrayBlockingQueue<T> queue;

    /**
     * maxLength must be positive, or ArrayBlockingQueue throws IllegalArgumentException.
     */
    public ChannelArrayBlockingQueue(int maxLength) {
        queue = new ArrayBlockingQueue<T>(maxLength);
    }

    @Override
    public void put(T cmd) throws InterruptedException {
        try {
            queue.put(cmd);
        } catch (InterruptedException ex) {
            throw ex;
        }
    }

    @Override
    public T take() throws InterruptedException {
        try {
            return queue.take();
        } catch (InterruptedException e) {
            throw e;
        }
    }
}
