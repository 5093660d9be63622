package com.pelvaro.work.deliveryservices;

import java.io.File;
import java.io.IOException;

import storeserver.StoreServer;

/**
 * The store stand-in on a free loopback port with its data folder; user CORP\alice, password s3cret.
 */
public class LoopbackStore extends StoreServer {
    public LoopbackStore() throws IOException {
        super(0, new File("stubs/storeserver/data"), "CORP\\alice", "s3cret");
    }
}
