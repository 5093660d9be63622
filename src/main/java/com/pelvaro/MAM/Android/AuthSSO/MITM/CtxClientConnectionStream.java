/*
 * Lets one read wait on a background thread. startReading submits a worker that reads a single
 * byte from this stream, and the next read(byte[],int,int) blocks on that result, returns it as a
 * one-byte read, then clears it so later reads go straight to the parent stream. If the background
 * read fails, the worker closes the given server-side socket unless setClientOnly was called, and
 * the waiting read throws IOException.
 */
package com.pelvaro.MAM.Android.AuthSSO.MITM;

import com.pelvaro.worx.sdk.CtxLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class CtxClientConnectionStream extends NetworkInputStream {
	
	public static String TAG = "CtxClientConnectionStream";
	/**
	 * The pool is static, so all instances share 100 threads; each pending startReading holds one
	 * until its byte arrives or the read fails.
	 */
	private static ExecutorService exec = Executors.newFixedThreadPool(100);
    Future<Integer> readFuture=null;
    boolean clientOnly=false;
    
	class Worker implements Callable<Integer> {
		InputStream input;
	    Socket serverSocket;
    
	    public Worker(InputStream input, Socket serverSocket) {
	    	this.input = input;
	        this.serverSocket = serverSocket;
	    }
    
	    @Override
	    public Integer call() throws Exception {
	        int read=-1;
	        try {
	                read = input.read();
	                return read;
	        } catch (IOException e) {
	        	CtxLog.Detail(TAG,  "App closed connection source port:"+serverSocket.getPort() + "proxy port:" + serverSocket.getLocalPort() +"exception:"+e.getLocalizedMessage());
	        	try{
	        		if(!clientOnly)
		                serverSocket.close();
	            }catch(Exception e2) {
	            }
	            throw e;
	        }
	    }
	}
    
	public CtxClientConnectionStream(InputStream in) {
		super(in);
	}
	
	public void setClientOnly() {
		clientOnly=true;
	}
	
    @Override
    public int read(byte[] b,int off,int len) throws IOException, IndexOutOfBoundsException {
    	if(readFuture!=null)
    	{
            try {
    			int out = readFuture.get();
    			shutDown();
    			readFuture=null;
    			if(out==-1) return -1;
    			// Returns 1 whatever len is; e.g. a worker result of 200 is stored as (byte)200,
    			// that is -56.
    			b[off] = (byte)out;
    			return 1;
    		} catch (InterruptedException e) {
    			Thread.currentThread().interrupt();
    			throw new InterruptedIOException();
    		}catch (ExecutionException e) {
    			throw new IOException("");
    		}
    	}
    	return super.read(b,off,len);
    }
    
    
    public void shutDown() {
    	if(readFuture!=null) readFuture.cancel(true);
    	}

	public void startReading(Socket s){        
		readFuture = exec.submit(new Worker(this, s));       
	}    
}
