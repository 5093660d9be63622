package com.tellelin.avenger.agent;

import android.content.Context;

import com.tellelin.avenger.tunnel.TunnelMapper;

public class AgentInterfaceImplement {

    /**
     * Retrieve the destination hostname mapped to the given port
     *
     * @param ctx Context
     * @param port port to get the destination hostname
     * @return the destination hostname for the port
     */
    public String getDestHostName(Context ctx, int port){
        TunnelMapper map = new TunnelMapper(ctx);
        return map.getDestHostName(port);
    }
}
