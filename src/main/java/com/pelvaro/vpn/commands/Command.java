package com.pelvaro.vpn.commands;

import android.util.Log;

import com.pelvaro.vpn.pool.PoolableObject;
import com.pelvaro.vpn.service.VpnConstants;

import java.util.Iterator;

public abstract class Command extends PoolableObject implements Runnable {
	/**
	 This flag can be used for timestamping the generated commands. 
	 */
	private long timeStamp = 0;
	
	/**
	 * Flag to enable generated Command copy to 1st outport 
	 */
	private boolean outPort1 = false;	   
	
	/**
	 * Flag to enable generated Command copy to 2nd outport
	 */
	private boolean outPort2 = false;
	
	private int m_iTunMode = VpnConstants.TUNNEL_TO_AG; 

	
	// Getters and Setters
	
	/**
	 * Gets the Command Timestamp
	 * @return
	 */
	public long getTimeStamp(){ 
		return timeStamp;
	}  
	
	/**
	 * Sets the Command Timestamp
	 * @param time
	 */
	public void setTimeStamp(long time){
		timeStamp = time; 
	}
	
	/** Clears the 1st and 2nd port copy flags*/
	public void clearOutports(){
		outPort1 = false;
		outPort2 = false;

	}
	
	/** 
 * Sets the 1st or second port for a copy of this command to be run in
 * @param port Either 1 or 2
 */
public void setOutport(int port) {
   if(1 == port){
	  outPort1 = true;   
   }else {
	 outPort2 = true;   
   }
   return;
}

/**
 * Checks if a copy of this command is to be run in a outport 
 * @param port : Either 1 or 2 for first and second outport
 */
public boolean isOutport(int port){
  if(1 == port){
	 return outPort1;
  }else {
	return outPort2;
  }
}


public int isTunMode() {
	return m_iTunMode;
}
public void setTunMode(int iTunMode) {
	this.m_iTunMode = iTunMode;
}

public final Command Copy()	{		
   return _Copy();
}
	 
	protected abstract Command _Copy();

	public Command dispatch(CommandAdapter adapter) {
		return this;
	}
	
	public void run() {
		Log.d("Command", "run");
		
	}
	/**
	 * The Iterator pattern is used for traversal of composite Command objects.
	 */
	public Iterator<Command> createIterator() {
		return NullIterator.nullIterator();
	}

	public void add(Command commandComponent) throws Exception {
		throw new Exception("");
	}

	public void remove(Command commandComponent) throws Exception {
		throw new Exception("");
	}

	public void clear() throws Exception {
		throw new Exception("");
	}
}
