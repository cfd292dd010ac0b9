/*
 * Looks up a localized string in the bundles whose locale exactly matches one of the requested
 * locales, tried in the caller's order. If none has the key, it tries the root bundle, and then
 * returns either null or the key itself.
 */
package com.drasatia.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class LocaleUtil {

	public static String getLocalizedString(String pClassName, String pResourceKey,
			List<Locale> pLocales, boolean pNullAllowed) {
		return getLocalizedString(pClassName, null, pResourceKey, pLocales,
				pNullAllowed);
	}

	public static String getLocalizedString(String pClassName, ClassLoader pClassLoader,
			String pResourceKey, List<Locale> pLocales, boolean pNullAllowed) {
		List<ResourceBundle> resourceBundles = new ArrayList<ResourceBundle>();
		// If any requested locale's bundle lookup throws MissingResourceException, the list stays
		// empty and the lookup goes straight to the root bundle.
		try {
			resourceBundles = getBundlesForRequestedLanguages(pClassName, pClassLoader,
					pLocales);
		} catch (MissingResourceException e) {}

		String localizedString = null;
		for (ResourceBundle localization : resourceBundles) {
			try {
				if ((localizedString = localization.getString(pResourceKey)) == null) {
					continue;
				} else {
					return localizedString;
				}
			} catch (MissingResourceException e) {}
		}
		if (localizedString == null) {
			try {
				ResourceBundle fallback = getResourceBundle(pClassName, pClassLoader,
						new Locale("", ""));
				localizedString = fallback.getString(pResourceKey);
			} catch (MissingResourceException e) {}
		}
		// With pNullAllowed false, a key found nowhere comes back as itself, e.g. "button.ok", so
		// callers get displayable text.
		return (pNullAllowed) ? localizedString : (localizedString == null) ? pResourceKey
				: localizedString;
	}

	private static List<ResourceBundle> getBundlesForRequestedLanguages(String pClassName,
			ClassLoader pClassLoader, List<Locale> pRequestedLanguages) {
		List<ResourceBundle> bundles = new ArrayList<ResourceBundle>();
		if (pRequestedLanguages == null) {
			return bundles;
		}

		for (Locale locale : pRequestedLanguages) {
			ResourceBundle localization = getResourceBundle(pClassName, pClassLoader, locale);
			// getBundle may return a fallback, such as the bundle for the parent or default
			// locale, and the exact-match check skips it; e.g. a request for fr_CA when only an fr
			// bundle exists adds nothing.
			if (locale.equals(localization.getLocale())) {
				bundles.add(localization);
			}
		}
		return bundles;
	}

	private static ResourceBundle getResourceBundle(String pClassName, ClassLoader pClassLoader,
			Locale pLocale) {
		if (pClassLoader == null) {
			return ResourceBundle.getBundle(pClassName, pLocale);
		}
		return ResourceBundle.getBundle(pClassName, pLocale, pClassLoader);
	}
}
