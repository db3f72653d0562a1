/*
 * Converts short language codes into values the app uses: resolveLanguage swaps "zh" for a string
 * resource, and toLocaleCode maps shorthand codes to locale identifiers.
 */
package com.tools.routine;

import com.zaltalin.stormofwar.AppActivity;
import com.zaltalin.stormofwar.R;

public class LocaleHelper {
		
	
	public static String resolveLanguage(String langCode) {
		// Matches "zh" in any letter case; every other code comes back unchanged.
		if (langCode.compareToIgnoreCase("zh") == 0) {
			return AppActivity.instance.getString(R.string.language);
		}

		return langCode;
	}
	
	public static String toLocaleCode(String languageCode)
	{
		// Matching is exact and case-sensitive, so an unlisted code such as "CN" or "es" falls
		// back to "en".
		String result = "en";
		
		if(languageCode.equals("cn"))
		{
			result = "zh_Hans";
		}
		else if(languageCode.equals("zh"))
		{
			result = "zh_Hant";
		}
		else if(languageCode.equals("jp"))
		{
			result = "ja";
		}
		else if(languageCode.equals("ger"))
		{
			result = "de";
		}
		else if(languageCode.equals("fr"))
		{
			result = "fr";
		}
		else if(languageCode.equals("kr")){
			result = "ko";
		} else if (languageCode.equals("it")) {
			result = "it";
		} else if (languageCode.equals("po")) {
			result = "pt";
		} else if (languageCode.equals("sp")) {
			result = "es";
		} else if (languageCode.equals("ru")) {
			result = "ru";
		}
		
		return result;
	}
}
