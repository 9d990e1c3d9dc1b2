/*
 * Opens the store page held in the Market256513_sublink string. MarketUtils flags choose the link
 * scheme, and openLink gets a primary link and a fallback link.
 */
package com.velrovan.nikitalagurohani;

import android.content.Context;
import android.widget.Toast;

public class Market256513 {
	public void runIntent(Context context) {
		String sublink = context.getApplicationContext().getResources().getString(R.string.Market256513_sublink);
		
		String url;
		if (MarketUtils.isAmazon()) {
			// Open Amazon App Market
			url = MarketUtils.toAmazonPath(sublink);
			// An empty converted path opens nothing and shows a short toast instead.
			if(url.length() > 0) {
				MarketUtils.openLink(context, "amzn://apps/" + url, "http://www.amazon.com/gp/mas/dl/" + url);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (MarketUtils.isAlternateMarket()) {
			url = MarketUtils.getAlternateMarketLink(context, sublink);
			// A null or empty alternate link is skipped silently, with no toast.
			if (url != null && !url.equals("")) {
				MarketUtils.openLink(context, url, url);
			}
		} else {
			MarketUtils.openLink(context, "market://" + sublink, (sublink.startsWith("details?") || sublink.startsWith("developer?")) ?
								"http://play.google.com/store/apps/" + sublink : 
								sublink.startsWith("dev?") ? 
										"https://play.google.com/store/apps/" + sublink : 
										"http://play.google.com/store/" + sublink);
		}
	}
}
