/*
 * Parses a settings XML document with XMLHandler and keeps the resulting parallel name and value
 * lists. The no-argument constructor makes read open the bundled raw resource, while the string
 * constructor makes it parse the given text. Either way readFileFromLocal runs the SAX parse and
 * swaps in the handler's lists. Any failure is logged and leaves nom and valeur as they were,
 * which is empty for a fresh instance.
 */
package com.tellelin.avenger.xml;

import android.content.Context;

import com.pelvaro.work.log.Logger;
import com.tellelin.avenger.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class ParsingXML {

	private static Logger logger = new Logger( "ParsingXML");
	private ArrayList<String> nom = new ArrayList<String>();
	private ArrayList<String> valeur = new ArrayList<String>();
	private boolean ressourceIsStream = false;
	private String  xml =null ;
	
	public ParsingXML ( ) {
		ressourceIsStream = true;
	}
	public ParsingXML (String xmlConfwifi) {
		ressourceIsStream = false;
		xml = xmlConfwifi;
	}
	public   void read(Context context) {
		try {
			if (ressourceIsStream) {
				InputStream istream    = context.getResources().openRawResource(R.raw.ewsettings);    
				try {
					readFileFromLocal(  istream);
				} finally {
					istream.close();
				}
			} else {
				// getBytes uses the platform default charset, and a null string from the second
				// constructor throws here and is logged by the catch below.
				InputStream in = new ByteArrayInputStream(xml.getBytes());
				readFileFromLocal(  in);
			}                       
		}catch (Exception e) {
			logger.e("Parsing error", e);
		}
	}

	/**
	 * Does not close the stream it is given; read closes the resource stream itself.
	 */
	public  void  readFileFromLocal(InputStream istream) {
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// XMLHandler matches the local names, which only a namespace-aware parser reports
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();

			XMLReader xr = sp.getXMLReader();
			// External entities resolve to nothing, so the document cannot pull in outside content
			xr.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			XMLHandler handler = new XMLHandler();
			xr.setContentHandler(handler);
			xr.parse(new InputSource (istream));
			// parsedDataSet contains our data.
			ParsedDataSet parsedDataSet = handler.getParsedData();

			// These become the handler's own lists, replacing the previous ones rather than
			// appending to them.
			nom = parsedDataSet.getExtractedStringAtt(); 
			valeur = parsedDataSet.getExtractedStringVal();
		} catch (Exception e) {
			logger.e("Parsing error", e);
		}
	}

	public ArrayList<String> getNom() {
		return nom;
	}
	public void setNom(ArrayList<String> nom) {
		this.nom = nom;
	}
	public ArrayList<String> getValeur() {
		return valeur;
	}
	public void setValeur(ArrayList<String> valeur) {
		this.valeur = valeur;
	}
}
