package com.pelvaro.work.util.httputilities;

 /** 
 *  Holds the parameters to be used for establishing a TLS connection
 */
final class SSLConnectionParameters {

   static final String SSLV30 = "SSLv3";
   static final String TLSV10 = "TLSv1";
   
   /**
    * Only COM ciphers
    **/   
   static final String[] COM_MODEL = 
	   {
	   "TLS_RSA_WITH_AES_128_CBC_SHA", //Label:"TLS_RSA_WITH_AES_128_CBC_SHA", Acount:"RSA", Encryption:"AES(128)", MAC:"SHA1"
	   "TLS_RSA_WITH_AES_256_CBC_SHA" //Label: "TLS_RSA_WITH_AES_256_CBC_SHA", Acount:"RSA", Encryption:"AES(256)", MAC:"SHA1"
	   };

   /**
    * Only GOV ciphers
    **/   
   static final String[] GOV_MODEL = 
	   {
	   "DES-CBC3-SHA", //Label:"SSL_RSA_WITH_3DES_EDE_CBC_SHA", Account:"RSA", Encryption:"3DES(168)", MAC:"SHA1"
	   "SSL_RSA_WITH_3DES_EDE_CBC_SHA", //Label:"SSL_RSA_WITH_3DES_EDE_CBC_SHA", Account:"RSA", Encryption:"3DES(168)", MAC:"SHA1"
	   "TLS_RSA_WITH_AES_128_CBC_SHA", //Label:"TLS_RSA_WITH_AES_128_CBC_SHA", Acount:"RSA", Encryption:"AES(128)", MAC:"SHA1"
	   "TLS_RSA_WITH_AES_256_CBC_SHA" //Label: "TLS_RSA_WITH_AES_256_CBC_SHA", Acount:"RSA", Encryption:"AES(256)", MAC:"SHA1"
	   };

   
   /**
    * All ciphers
    **/
      static final String[] ALL_MODEL =
		      {
		      "DES-CBC3-SHA",
		      "SSL_RSA_WITH_3DES_EDE_CBC_SHA",
		      "TLS_RSA_WITH_AES_128_CBC_SHA",
		      "TLS_RSA_WITH_AES_256_CBC_SHA"
		      };

      
            
}
