/*
 * Plain holder that groups applications, an image base URL and raw PNG bytes.
 */
package com.pelvaro.work.deliveryservices.storeservice.results;

import com.pelvaro.work.database.Dao.Application;

import java.util.List;

public class IconDownloadResult {
    
    public List<Application> apps;
    public String imageBaseUrl;
    public byte[] pngData;
}
