package com.mivorio.dev640835.app634878;

import android.content.Context;
import android.widget.Toast;

public class Market115881 {
	
	public void runIntent(Context context) {
		 Context app = context.getApplicationContext();
		 boolean amazonSearchMode = IntentUtils.isAmazonStore();
		 
		 if (amazonSearchMode) {
			 String searchTerm = app.getResources().getString(R.string.Market115881_sublink);
			 String id = IntentUtils.extractAppId(searchTerm);
			 // An empty id shows a toast instead of opening anything.
			 if (id.length() > 0) {
				 String marketUrl = "amzn://apps/" + id;
				 String webUrl = "http://www.amazon.com/gp/mas/dl/" + id;
				 
				 IntentUtils.openMarketUrl(context, marketUrl, webUrl);
			 }
			 else {
				 Toast toast = Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT);
				 toast.show();
			 }
		 }
		 else if (IntentUtils.isAndroidMarketAvailable()) {
			
	    	String destinationUrl = IntentUtils.getMarketUrl(context, app.getResources().getString(R.string.Market115881_sublink));
	    	
	    	if (destinationUrl != null && !destinationUrl.equals("")) {
	    		IntentUtils.openMarketUrl(context, destinationUrl, destinationUrl);
	    	}
		 }
		 else {
			 String destinationUrl = "market://" + app.getResources().getString(R.string.Market115881_sublink);
			 String webUrl;
			 if (app.getResources().getString(R.string.Market115881_sublink).startsWith("details?") ||
					 app.getResources().getString(R.string.Market115881_sublink).startsWith("developer?")) { 
				 webUrl = "http://play.google.com/store/apps/" + app.getResources().getString(R.string.Market115881_sublink);
			 }
			 else {
				 webUrl = "http://play.google.com/store/" + app.getResources().getString(R.string.Market115881_sublink);
			 }
			 
			 IntentUtils.openMarketUrl(context, destinationUrl, webUrl);
		 }
	}
}
