/*
 * Sends the user's accept or decline answer for the terms and conditions to the server as an
 * AsyncTask. It shows a progress dialog before the request and reports the outcome to the listener
 * on the UI thread. The form fields come from the constructor arguments and from the static
 * KernelService.termsAndConditionsDetails, which must already hold the terms' group, name and
 * version. If the dialog cannot be shown, the task sets a flag that skips both the request and the
 * callbacks.
 */
package com.tellelin.avenger.enroll;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.pelvaro.work.log.Logger;
import com.tellelin.avenger.R;
import com.tellelin.avenger.Util;
import com.tellelin.avenger.android.listener.TAndCAcceptanceResponseListener;
import com.tellelin.avenger.communication.KernelService;
import com.tellelin.avenger.communication.SimpleHttpClientFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class TermsAndConditionsResponseThread extends AsyncTask<Void, String, String>  {

	private static Logger logger = Logger.getLogger("TermsAndConditionsResponseThread");
    private Context context;
    private TAndCAcceptanceResponseListener listener;
    private boolean isTermsAccepted;
    private String baseURL;
    private String user;
    
    private final String Declined_Arg = "Decline";
    private final String Accepted_Arg = "Accept";
    
    private ProgressDialog progressDialog;
    /**
     * Set only in onPreExecute. When it is true, no request is sent and the listener is never
     * called.
     */
    private boolean isThreadCancelled = false;

    /**
     * This thread encapsulate the task of sending the TAndCAcceptance response.
     * It displays a progress bar till the response is successfully sent
     * wait for this thread to finish before you take future action.
     * @param isAccepted - true if user has accepted the T&C, false otherwise
     * @param listener - implementers of this TAndCAcceptanceResponseListener should register to recieve a call back on success or failure
     * @param baseURL
     * @param user
     */
    public TermsAndConditionsResponseThread(boolean isAccepted, TAndCAcceptanceResponseListener  listener, String baseURL, String user) {
        super();
        isTermsAccepted = isAccepted;
        // The listener must also be a Context, because it is used to show the progress dialog and
        // to read the device id. Otherwise this cast throws.
        context = (Context) listener;
        this.listener = listener;
        this.baseURL = baseURL;
        this.user = user;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        try{
            progressDialog = ProgressDialog.show(context,
                    context.getApplicationContext().getString(R.string.terms_and_conditions_title), context.getApplicationContext().getString(R.string.terms_and_conditions_progress_msg));
        } catch (Exception exception){
            // A failure here, for example a window that is already gone, cancels the whole task
            // silently.
            isThreadCancelled=true;
            exception.printStackTrace();
        }
    }
    
    @Override
    protected String doInBackground(final Void... params) {
        // Any exception from the request is swallowed, so null here means failure.
        String result= null;
        if(!isThreadCancelled){
            try{
                result = sendAcceptanceRequest(isTermsAccepted);
                logger.i("response="+result);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        if(!isThreadCancelled){
            try{
                if( progressDialog != null ){
                    progressDialog.dismiss();
                }
            } catch (Exception exception){
                exception.printStackTrace();
            }
            // Success is a plain substring match on "status":"OK" in the raw body. A null result,
            // a non-200 reply or any other body calls onResponseFailed.
            if(result!=null && result.contains("\"status\":\"OK\"")){
                listener.onResponseSent(isTermsAccepted, result);
            } else {
                listener.onResponseFailed(isTermsAccepted);
            }
        }
    }

    /**
     * Posts a URL-encoded form to baseURL plus /cxf/termsanswer. It returns the body on HTTP 200,
     * or null when the 200 reply has no entity, and rethrows any error after logging it.
     */
    public String sendAcceptanceRequest(boolean isAccepted) throws Exception
    {
        String result = null;

        String URL = baseURL + "/cxf/termsanswer"; 
        try
        {
            HttpClient hc = SimpleHttpClientFactory.get(false, 45);
            HttpPost postmethod = new HttpPost(URL);

            // a is "Accept" when isAccepted is true and "Decline" otherwise.
            String acceptanceArg = (isAccepted?Accepted_Arg:Declined_Arg);
            String wifiMacAddr = Util.getUniqueId(context);
            // Without a device id the request is not sent at all.
            if (wifiMacAddr == null) {
                throw new Exception("Error. Cannot generate unique device id.");
            }

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("a", acceptanceArg));
            logger.d("a="+acceptanceArg);
            nameValuePairs.add(new BasicNameValuePair("wifiMacAddr", wifiMacAddr));
            logger.d("wifiMacAddr="+wifiMacAddr);
            // Reads shared static state. If these fields were not filled in before the task runs,
            // the values sent will be whatever they currently hold.
            nameValuePairs.add(new BasicNameValuePair("group", KernelService.termsAndConditionsDetails.group));
            logger.d("group="+KernelService.termsAndConditionsDetails.group);
            nameValuePairs.add(new BasicNameValuePair("name", KernelService.termsAndConditionsDetails.name));
            logger.d("name="+KernelService.termsAndConditionsDetails.name);
            nameValuePairs.add(new BasicNameValuePair("version", KernelService.termsAndConditionsDetails.version));
            logger.d("version="+KernelService.termsAndConditionsDetails.version);
            nameValuePairs.add(new BasicNameValuePair("u", user));
            logger.d("u="+user);
            postmethod.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

            HttpResponse rp = hc.execute(postmethod);

            int sc = rp.getStatusLine().getStatusCode();
            // On a non-200 status, the body is consumed before the exception is thrown.
            if (sc != HttpStatus.SC_OK) {
                logger.i("Result is not ok. "+sc);
                logger.w("could not request " + URL);
                logger.w("return code: " + sc);
                rp.getEntity().consumeContent();
                throw new Exception();
            }
            logger.i("Result is ok.");
            HttpEntity entity = rp.getEntity(); 
            if (entity != null) {
                result = EntityUtils.toString(entity);
                logger.i(result);
            } 
        }
        catch(Exception e) {
            logger.e("", e);
            throw e; 
        }
        return result;
    }
    
}
