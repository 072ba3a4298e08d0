/*
 * Opens the app's store page from one string resource, picking the link form by which store
 * IntentHelper reports; each branch passes an app-scheme link and a web link.
 */
package com.mivorio.dev638744.app785905;

import android.content.Context;
import android.widget.Toast;

public class Market243604 {

     public void runIntent(Context context) {
      Context applicationContext = context.getApplicationContext();
      String googlePlayLink = applicationContext.getResources().getString(R.string.Market243604_sublink);
      if (IntentHelper.isAmazonStore()) {
        String amazonId = IntentHelper.getAmazonId(googlePlayLink);
        // An empty id shows a short toast instead of opening anything.
        if (amazonId.length() > 0) {
          IntentHelper.openMarketLink(context, "amzn://apps/" + amazonId,"http://www.amazon.com/gp/mas/dl/" + amazonId);
        } else {
          Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
      } else  if (IntentHelper.isNokiaStore()) {
        String nokiaLink = IntentHelper.getNokiaLink(context, googlePlayLink);
        // A null or empty link opens nothing and shows no message.
        if (nokiaLink != null && !nokiaLink.equals("")) {
          IntentHelper.openMarketLink(context,nokiaLink,nokiaLink);
        }
      } else {

        if (googlePlayLink.startsWith("details?") || googlePlayLink.startsWith("developer?")) {

          IntentHelper.openMarketLink(context, "market://" + googlePlayLink, "http://play.google.com/store/apps/" + googlePlayLink);
        } else if (googlePlayLink.startsWith("dev?")) {

          IntentHelper.openMarketLink(context, "market://" + googlePlayLink, "https://play.google.com/store/apps/" + googlePlayLink);
        } else {
          IntentHelper.openMarketLink(context, "market://" + googlePlayLink, "http://play.google.com/store/" + googlePlayLink);
        }
      }

    }

}
