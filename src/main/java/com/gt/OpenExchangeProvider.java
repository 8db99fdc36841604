/*
 * Fetches rates with a single request to api.url followed by api.token, then strips the
 * "disclaimer" and "license" members and returns the rest as compact JSON. Configuration comes
 * from rateshandler.config, loaded by the constructor into a static Properties that getRatesJson
 * reads, so construction must come first.
 */
package com.gt;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

import org.apache.log4j.Logger;

public class OpenExchangeProvider {
	private static Logger logger = Logger.getLogger(OpenExchangeProvider.class);
	/**
	 * Static and shared by all instances, and each construction reloads it.
	 */
	private static  final  Properties prop = new Properties();
	private static  final String propertyFilePath="rateshandler.config";
	public OpenExchangeProvider() throws IOException   {
		try{
			loadProperties();
		}catch(IOException  e){
			if( logger.isDebugEnabled() )e.printStackTrace();
			logger.info("Failed loading properties file in provider class: "+e.getMessage());
			throw e;
		}
	}
	
	private void loadProperties() throws IOException{
		InputStream fin = null;
		try{
			fin = new FileInputStream(propertyFilePath);
			prop.load(fin);
		}finally{
			if(fin != null)fin.close();
		} 
		
	}
	public   String getRatesJson() throws Exception   {
		try{			
			String url = prop.getProperty("api.url");
			if(url == null)throw new Exception("Missing configration[api.url] in config file.");
			
			String token = prop.getProperty("api.token");
			if(token == null)throw new Exception("Missing configration[api.token] in config file.");
			
			// The URL is plain concatenation, so api.url must already end with the text that
			// should precede the token.
			String json = getResponse(url+token);
	
			// Throws if the body is not a JSON object.
			JsonObject object  = new JsonParser().parse(json).getAsJsonObject();
			
			// Removing a member that is absent has no effect.
			object.remove("disclaimer");
			object.remove("license");
			return new Gson().toJson(object);
			
		} catch (IOException ioe){
			// IOExceptions are rethrown without a stack trace, while other exceptions print one at
			// debug level.
			throw ioe;
		}catch(Exception e){
			if( logger.isDebugEnabled() )e.printStackTrace();
			throw e;
		}
	}
	
	private String getResponse(String url) throws IOException, Exception{
		StringBuilder content=new StringBuilder();

		BufferedReader in=null; 
		try {
			 URL server = new URL(url);
			 URLConnection connection = server.openConnection();
			 in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
	         String result;
	         while ((result = in.readLine()) != null)content.append(result);
	         // Closing again in the finally block has no effect, and that block still closes the
	         // reader when reading throws.
	         in.close();
		}finally {
			if(in !=null)in.close();
		}
		return  content.toString();
	}
	
	/**
	 * Loads the configuration, fetches once, and logs the result.
	 */
	public static void main(String[] args) throws Exception   {
		OpenExchangeProvider provider = new OpenExchangeProvider();
		String ratesJson = provider.getRatesJson();
		 logger.info(ratesJson);
		
	}
}
