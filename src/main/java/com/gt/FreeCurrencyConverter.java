/*
 * Builds a JSON string of currency rates by calling a remote service once per entry in a
 * configured list and merging the results into one "rates" object. The constructor loads
 * rateshandler.config into a static Properties, and getRatesJson reads api.url and
 * api.currency.list from it, so an instance must be constructed before rates are requested. Each
 * HTTP body is parsed by Gson into the nested private classes, and getCurrency turns its results
 * into "to":"val" pairs. The base is fixed to "USD" and the timestamp is the build time.
 */
package com.gt;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class FreeCurrencyConverter {
	private static Logger logger = Logger.getLogger(FreeCurrencyConverter.class);
	/**
	 * Static, so every instance loads into and reads from this one Properties object, and each
	 * later load overwrites keys of the same name.
	 */
	private static  final  Properties prop = new Properties();
	/**
	 * Relative path, resolved against the process working directory.
	 */
	private static  final String propertyFilePath="rateshandler.config";
	public FreeCurrencyConverter() throws IOException   {
		try{
			loadProperties();
		}catch(IOException  e){
			// The stack trace is printed only at debug level, and the exception is rethrown so
			// that construction fails.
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
	
	public   String getRatesJson() throws Exception {
		logger.info("Begin getting currencies from the provider ");
		try{			
			String url = prop.getProperty("api.url");
			if(url == null)throw new Exception("Missing configration[api.url] in config file.");
			
			String currencyList = prop.getProperty("api.currency.list");
			if(currencyList == null)throw new Exception("Missing configration[api.currency.list] in config file.");
			
			// Splitting "A:B" gives two parameters, which lead to requests to url+"A" and url+"B".
			String[] params = currencyList.trim().split(":");
			
			StringBuilder content=new StringBuilder();
			content.append("{");
			content.append("\"base\":\"USD\",");
			// Epoch milliseconds, written as a quoted string.
			content.append("\"timestamp\":\""+ new Date().getTime() +"\",");
			content.append("\"rates\":{");
			int i = 0;
			for(String param : params) {
				String response = getResponse(url+param); 
				ApiResponse apiResponse= new Gson().fromJson(response,ApiResponse.class);
				String currency = getCurrency(apiResponse);
				// A response with no results adds nothing, and i counts only the fragments
				// appended, so commas fall only between non-empty fragments.
				if(currency.isEmpty())continue;
				if(i > 0)content.append(",");
				content.append(currency);
				i++;
			}	
			content.append("}");
			content.append("}");
			logger.info("Finished getting currencies from the  provider ");
			return content.toString();
		}catch(Exception e){
			logger.error("Failed getting currencies from the provider "+e.getMessage());
			if( logger.isDebugEnabled() )e.printStackTrace(); 
			throw e;
		}
	}
	
	private String getCurrency(ApiResponse apiResponse){
		StringBuilder content = new StringBuilder();
		// Null or empty results give an empty string, which the caller skips.
		if(apiResponse.results!=null && apiResponse.results.size()>0){
			int i = 0;
			for(ResponseResult result : apiResponse.results.values()){
				// For example, to=EUR and val=0.9 give "EUR":"0.9", with the value quoted as text.
				content.append("\""+result.to+"\":"+ "\""+ result.val+"\"");
				i++;
				// The map size is compared with the running count, so a comma follows each pair
				// except the last.
				if(i !=apiResponse.results.size())content.append(",");
			}
		}
		return content.toString();
	}

	private String getResponse(String url) throws IOException, Exception{
		StringBuilder content = new StringBuilder();
		try {
			 URL server = new URL(url);
			 URLConnection connection = server.openConnection();
	         // Uses the platform default charset, and lines are joined without their line breaks.
	         BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
	         String result ;
	         while ((result = in.readLine()) != null)content.append(result);
	         in.close();
		} catch ( IOException  ioe){
			if( logger.isDebugEnabled() )ioe.printStackTrace();
			throw ioe;
		}catch(Exception e){
			if( logger.isDebugEnabled() )e.printStackTrace();
			throw e;
		}
		return  content.toString();
	}
	
	/**
	 * Gson fills these fields by name from the response, and only results is read afterwards.
	 */
	private class ApiResponse{
		@SuppressWarnings("unused")
		ResponseCount query;
		Map<String, ResponseResult> results;
		
	}
	private class ResponseCount{
		@SuppressWarnings("unused")
		int count;
		
	}
	private class ResponseResult{
		@SuppressWarnings("unused")
		String id;
		@SuppressWarnings("unused")
		String fr;
		@SuppressWarnings("unused")
		String to;
		@SuppressWarnings("unused")
		String val;
		
	}
	
	public static void main(String[] args) throws Exception   {
		FreeCurrencyConverter converter = new FreeCurrencyConverter();
		String ratesJson = converter.getRatesJson();
		logger.info( ratesJson );
		
	}
}
