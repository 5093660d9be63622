package com.pelvaro.work.authmanager.networklocation;

/*
 * Network Location Discovery works with a beacon list and tries to
 * reach each beacon. So storing the status code/exception for each beacon 
 * query.
 */
class  SingleBeaconResult  
{
    public boolean bStatus = false;
    public int statusCode;
    public Exception e;
    public Beacon beacon;
    public String redirectLocation;
}
