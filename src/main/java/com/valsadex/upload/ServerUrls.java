package com.valsadex.upload;

public class ServerUrls{
	public static String getHost(){
	    String hostname = "www.feedserver.example";
	    
		return hostname;
	}
		
	public static String buildUrl(String endpoint) {
		String urlString = null;
		if (endpoint != null &&
				(endpoint.equals("sendFinal") || endpoint.equals("sendFeed") || endpoint.equals("sendChunkData")) ) {
			endpoint = endpoint.replaceAll("//+", "/");
			if(com.norletor.anyness.ServerUrls.getSiteUrl() != null){
				urlString = com.norletor.anyness.ServerUrls.getSiteUrl() + "/api/" +endpoint+ "/";
			}else if(FeedAgent.getInstance().isDebugMode()){
				urlString = "https://" +getHost()+ "/api/" +endpoint+ "/";
			}else{
				urlString = "http://" +getHost()+ "/api/" +endpoint+ "/";
			}
		}
		return urlString;
	}	
}
