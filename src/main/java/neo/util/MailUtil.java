/*
 * Checks that a string holds one or more comma-separated e-mail addresses, each matching one
 * regular expression; null or empty input fails.
 */
package neo.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class MailUtil {
    private static final Pattern EMAIL_PATTERN = Pattern.compile(
    		"^([a-zA-Z0-9_\\.\\-]+)(\\@)(([a-zA-Z0-9]+((\\-[a-zA-Z0-9])?))+\\.)+([a-zA-Z]{2,4})$");

	public static boolean isValidEmailAddress(String pEmailAddress) {
		if (StringUtils.isEmpty(pEmailAddress)) {
			return false;
		}

		String[] emailTokens = pEmailAddress.split(",");
		for (String emailToken : emailTokens) {
	        Matcher matcher = EMAIL_PATTERN.matcher(emailToken);
	        if (!matcher.matches()) {
	            return false;
	        }
		}

        return true;
    }
}
